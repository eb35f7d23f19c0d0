/*
 * Runs the home screen of a route app: it builds a two-column grid of action tiles, keeps a route
 * summary panel current, and hosts the Handlers that react to server events. onCreate picks one of
 * three parallel id/label/icon/target layouts from profile and M4Flag checks, filters them into
 * ImageIconModel tiles, and registers the handlers with MobilReceive and PrecallService. The
 * adapter's getView rewrites each tile's text, icon, target and enabled state on every bind, so
 * callbacks refresh the screen by calling grid.invalidateViews(). The stop-update handler records
 * the next stop before re-sorting the route and compares afterwards to find sequence changes.
 * State is shared through static fields here (ctx, eventState, offlineProcess) and in VStop, and
 * finish() only proceeds once isOkToFinish is set.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.comm.ApiClient;
import com.zallevio.comm.MobilReceive;
import com.zallevio.comm.MobilSend;
import com.zallevio.db.ExtraDataManager;
import com.zallevio.db.ItemManager;
import com.zallevio.db.StopManager;
import com.zallevio.dialogs.AlertNewMessage;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.dialogs.SelectForm;
import com.zallevio.dialogs.SelectMessages;
import com.zallevio.dialogs.UnplannedPickup;
import com.zallevio.managers.DownloadRouteManger;
import com.zallevio.managers.LogoutManager;
import com.zallevio.managers.OmniDefsManager;
import com.zallevio.managers.TBDefs;
import com.zallevio.managers.VActionManager;
import com.zallevio.managers.VTripManager;
import com.zallevio.model.M4CanMsg;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.services.PrecallService;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.ui.VHookDrop;
import com.zallevio.utils.Events;
import com.zallevio.utils.Offline;
import com.zallevio.utils.RingTone;
import com.zallevio.utils.ScanRoute;
import com.zallevio.utils.UIUtility;
import com.zallevio.utils.VCanMsg;
import com.zallevio.utils.VMessage;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.AlertStopUpdate;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends Activity {
	/**
	 * finish() is a no-op while this is false. Only forceExit and a confirmed logout set it, so
	 * other finish() calls leave the home screen open.
	 */
	private boolean isOkToFinish = false;
	/**
	 * When true, tapping the Messages tile runs doDump before the message list opens.
	 */
	private boolean DUMP_ROUTE = false;
	/**
	 * Form type passed to SelectForm from the Forms tile. isOKStartRoute resets it to "R" on every
	 * call and sets "X" while the first stop's start-of-route form is outstanding.
	 */
	private String formType = "R";
	/**
	 * False between onPause and onResume. While it is false, a finished manual download refreshes
	 * the screen directly instead of showing a dialog, and logout messages are ignored.
	 */
	private boolean sendMsgToHandler = true;
    /**
     * Milliseconds the alert handlers sleep before opening a popup. The sleep blocks the thread
     * that runs the Handler.
     */
    private int delay = 500;
	/**
	 * Copied from arg2 of each stop-update message. A value of 1 forces the cancel alert even when
	 * cancel alerts are turned off.
	 */
	private int nextStopCancelled = 0;
	
	/**
	 * Receives download completion. An auto download is acknowledged and closed, and then mode
	 * definitions are loaded. A manual download shows a dialog when the screen is visible, or
	 * otherwise refreshes at once. Per-mode cleanup runs in both cases.
	 */
	private Handler downloadComplete = new Handler() {
		@Override
		public synchronized void handleMessage (Message msg) {
			// This branch is reached after doAutoDownloadRoute, which onCreate starts when auto
			// download is allowed and no route name is set yet.
			if (DownloadRouteManger.isAutoDownload()) {
				MobilSend.ackNewStop(null);
				DownloadRouteManger.get().doneAutoDownloadRoute();
				if (M4Flag.isOmni() || M4Flag.isCVSRetail()) {
					OmniDefsManager.get().init(MainActivity.this);
				} else if (M4Flag.isTB()) {
					TBDefs.get().init(MainActivity.this);
				}
			} else {
				// When visible, acknowledgement and refresh are deferred to the dialog's OK
				// button. When paused, the same three steps run immediately.
				if (sendMsgToHandler) {
					// A null obj gives a dialog with an empty message.
					String downloadMessage = msg.obj != null ? (String)msg.obj: "";
					new AlertDownloadComplete(downloadMessage);
				} else {
					showDownload(false);
					showRouteInfo();
					MobilSend.ackNewStop(null);
				}
			}
			
			if (M4Flag.isFlash()) {
				// After any download in this mode, the list built by updateDeletedSerialNosList is
				// cleared.
				M4Profile.setData("DELETEDSNOSLIST", null, true);
			}
			
			// Resets the load-out list entry under the "ROUTE_" record to null. An existing key is
			// replaced, otherwise the key is added. Nothing happens when there is no "ROUTE_"
			// record at all.
			if (M4Flag.isMacy()) {
				M4ExtraData et = M4ExtraData.getExtraData("ROUTE_");
				if (et != null) {
					if (et.getData("SNOLNOLOADOUTLIST") != null) {
						new ExtraDataManager().replace("ROUTE_", "SNOLNOLOADOUTLIST", null);
					} else {
						M4ExtraData.add("ROUTE_", "SNOLNOLOADOUTLIST", null);
					}
				}
			}
		}
	};
	
	/**
	 * Static copy of the most recently created instance. The static SendCallAheadStatus task and
	 * the checklist date dialogs use it where no instance is in scope.
	 */
	private static Context ctx;
	/**
	 * When the server is in error and this is non-null, the download tile turns into Scan Route.
	 * When the server is not in error and this is non-null, the download tile is disabled.
	 */
	public static Offline offlineProcess;	
	/**
	 * 1 means the next Event tap starts an event, and 0 means an event is running. It is static,
	 * so it survives recreation of the activity, and only doEvent flips it.
	 */
	private static int eventState = 1;
	/**
	 * Refreshed from profile key "EVT" each time the Event tile is bound, and sent by doEvent for
	 * non-courier profiles.
	 */
	private String eventID;
	private GridView grid;
    /**
     * Set by doScanRoute and read in onActivityResult, which delivers the scanner result back to
     * it.
     */
    private ScanRoute scanRoute;
	
	@Override
	public void onPause () {
		// Marks the screen as hidden so downloadComplete and logoutCallback change their behavior
		// until onResume.
		sendMsgToHandler = false;
		super.onPause();
	}
	
	@Override
	public void onResume () {
	    try {
    		// On API 30 and above, devices whose manufacturer or model matches these constants
    		// refresh the panel and grid here in onResume. Other devices get that refresh in
    		// onRestart.
    		if(Build.VERSION.SDK_INT >= 30) {
    			final String SAMSUNG = "samsung";
    			final String SAMSUNG_MODEL = "SM";
    			final String PANASONIC = "panasonic";
    			final String PANASONIC_MODEL = "FZ";
    	
    			if(Build.MANUFACTURER.equalsIgnoreCase(SAMSUNG) || Build.MODEL.contains(SAMSUNG_MODEL) ||
    				Build.MANUFACTURER.equalsIgnoreCase(PANASONIC) || Build.MODEL.contains(PANASONIC_MODEL)) {
    				// VStop.curActivity is the screen that the callbacks below refresh and use as
    				// the host for popups.
    				VStop.curActivity = this;
    				// Refresh the route info and the action grid
    				showRouteInfo();  
    				// The empty catch also absorbs failures such as grid being null when onCreate
    				// left early through forceExit.
    				grid.invalidateViews();
    			}  
    		}		
	    } catch(Exception ignore){}
	
		// Set before super.onResume so that messages handled after resuming see the screen as
		// visible again.
		sendMsgToHandler = true;
		super.onResume();
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.mainactivity);
        
        // begin: instance variable initialization
        ctx = this;
        // Makes this screen the target of the callback refreshes and alerts from the start.
        VStop.curActivity = this;
        // end: instance variable initialization
        
        // begin: handler initialization
        if (M4Profile.getData("CLI") == null) VApplication.toEndApplication = true;
        // Leaves before any callback registration or grid setup, so grid stays null for this
        // instance. This happens when the profile has no "CLI" value or an exit was already
        // requested.
        if (VApplication.toEndApplication) {
        	forceExit();
        	return;
        }
        // Hands each of this instance's Handlers to MobilReceive; every handler is defined further
        // down in this class.
        MobilReceive.setDownloadCallback(downloadComplete);
        MobilReceive.setNewMessageCallback(newMessageCallback);
        MobilReceive.setUpdateStopCallback(updateStopCallback);
        MobilReceive.setRemoveItemCallback(removeItemCallback);
        MobilReceive.setUncompleteStopCallback(uncompleteStopCallback);
        MobilReceive.setGeneralCallback(generalCallback);
        // Registers the weakly referencing precall handler, which shows the call-ahead
        // Yes/No/Snooze dialog.
        PrecallService.setPrecallCallback(customerPrecallCallback);
        // Macy's call-ahead prompts, answered through ApiClient's callahead service
        if (M4Flag.isMacy())
        	startService(new Intent(this, PrecallService.class));
        // end: handler initialization
        
        // action ids of the grid cells
        int ids[];
        // ids, labels, pictures and gotos are parallel arrays: entry i of each describes the same
        // tile, so any edit must keep their lengths and order aligned.
        String labels[];
        int pictures[];
		Class gotos[];
        // There are three layouts: 8 tiles when FLG bit 8 is set, 9 tiles otherwise, and 9
        // different tiles in the mode pair tested here. Every layout starts with id 30, the
        // download tile.
        if (!M4Flag.isOmni() && !M4Flag.isCVSRetail()) {
            // With the FLG bit set, self dispatch replaces the checklist tiles.
            if (M4Profile.isSet("FLG", 8)) {
            	ids = new int[]{30, 28, 31, 36, 35, 48, 32, 25};
                labels = new String[]{getString(R.string.act_chooseroute), getString(R.string.act_messages), getString(R.string.act_route), getString(R.string.act_trailers), getString(R.string.act_selfdispatch), getString(R.string.act_event), getString(R.string.act_logout), getString(R.string.act_forms)};
            	pictures = new int[]{R.drawable.m4downloadroute, R.drawable.m4mail, R.drawable.m4route, R.drawable.m4addtrailer, R.drawable.m4selfdispatch, R.drawable.m4startevent, R.drawable.m4logout, R.drawable.m4form};
            	gotos = new Class[]{DownloadRouteManger.class, SelectMessages.class, RouteList.class, SwitchTrailer.class, SelfDispatch.class, MainActivity.class, LogoutManager.class, SelectForm.class};
            } else {
            	ids = new int[]{30, 28, 31, 36, 25, 48, 70, 71, 32};
                labels = new String[]{getString(R.string.act_chooseroute), getString(R.string.act_messages), getString(R.string.act_route), getString(R.string.act_trailers), getString(R.string.act_forms), getString(R.string.act_event), getString(R.string.act_itemchecklist), getString(R.string.act_cancelreschedlist), getString(R.string.act_logout)};
            	pictures = new int[]{R.drawable.m4downloadroute, R.drawable.m4mail, R.drawable.m4route, R.drawable.m4addtrailer, R.drawable.m4form, R.drawable.m4startevent, R.drawable.m4scanon, R.drawable.m4scanon, R.drawable.m4logout};
            	gotos = new Class[]{DownloadRouteManger.class, SelectMessages.class, RouteList.class, SwitchTrailer.class, SelectForm.class, MainActivity.class, LoadOutCheckList.class, LoadInCheckList.class, LogoutManager.class};
            }
        } else {
        	// 72 opens TripSummary. 73 (help) points at MainActivity, but its click case does
        	// nothing.
        	ids = new int[]{30, 28, 31, 36, 35, 48, 72, 73, 32};
            labels = new String[]{getString(R.string.act_chooseroute), getString(R.string.act_messages), getString(R.string.act_route), getString(R.string.act_trailers), getString(R.string.act_selfdispatch), getString(R.string.act_event), getString(R.string.act_tripsumm), getString(R.string.act_help), getString(R.string.act_logout)};
        	pictures = new int[]{R.drawable.download, R.drawable.message_icon, R.drawable.currentroute_icon, R.drawable.m4addtrailer, R.drawable.selfdispatch, R.drawable.m4startevent, R.drawable.m4startform, R.drawable.m4form, R.drawable.m4logout};
        	gotos = new Class[]{DownloadRouteManger.class, SelectMessages.class, RouteList.class, SwitchTrailer.class, SelfDispatch.class, MainActivity.class, TripSummary.class, MainActivity.class, LogoutManager.class};					
        }
        grid = (GridView) findViewById(R.id.GridView01);
        
        ArrayList<ImageIconModel> taskModels = new ArrayList<ImageIconModel>();
        boolean okToShow;
        boolean enabled;
        // Decides okToShow and enabled for each array slot. Id 30's slot may be rewritten into a
        // different action before the model is built.
        for (int i = 0; i < ids.length; i++) {
        	enabled = true;
        	okToShow = true;
			// Self dispatch is enabled only when profile "CRT" (the current route value) is
			// non-empty. It is disabled in one mode once a finish stop has departed, and hidden
			// entirely in another.
			if (ids[i] == 35) { // self dispatch
				String currentRoute = M4Profile.getData("CRT"); 
			    enabled = (currentRoute.length() != 0);
				
				if (M4Flag.isOmni() && isFinishCompleted()) {
					enabled = false;
				}
				
				if (M4Flag.isCVSRetail()) {
					enabled = false;
				}
				
				okToShow = !M4Flag.isCVSRetail();
			} else if (ids[i] == 70) { // item checklist
				// In the checklist mode, the tile stays visible but disabled while a download runs
				// or no stops are loaded. Outside that mode it is hidden.
				if (M4Flag.isMacy() && (M4Profile.inDownload() || VStop.vstops == null)) {
					okToShow = true;
					enabled = false;
				} else {
					okToShow = M4Flag.isMacy();
					enabled = okToShow;
				}
			} else if (ids[i] == 71) { // cancel / reschedule list
				okToShow = M4Flag.isMacy();
				enabled = okToShow;
			} else if (ids[i] == 28) { // messages
				okToShow = !M4Flag.isCVSRetail();
				enabled = okToShow;
            } else if (ids[i] == 25) { // forms
                // Forms is disabled for LW profiles, or when there are no "R" forms. getView
                // recomputes enabled on every bind.
                enabled = !M4Flag.isLW() && SelectForm.getFormCount("R") != 0;
            } else if ((ids[i] == 72) || (ids[i] == 73)) { // trip summary, help
            	okToShow = M4Flag.isCVSRetail();
            	enabled = okToShow;
            } else if (ids[i] == 36) { // trailers
            	// Visibility comes from the configuration flag. Enabled needs either an
            	// add-trailer or a switch-trailer action to be available.
            	okToShow = M4Flag.isOKAddSwitchTrailer();
            	enabled = VHookDrop.okAddTrailer() || VHookDrop.okSwitchTrailer();
            } else if (ids [i] == 48) { // event
            	// The Event tile keeps its default visibility and enabled state unless the profile
            	// has no event.
            	if (!M4Profile.hasEvent()) {
	            	okToShow = false;
	            }
			} else if (ids[i] == 30) { // download route
        		// Server in error with offline processing: the slot becomes Scan Route (id 49),
        		// handled by doScanRoute and onActivityResult. Server in error without it: the
        		// download tile is shown disabled.
        		if (VApplication.isServerError()) {
        			if (offlineProcess != null) {
        				okToShow = true;
        				ids[i] = 49;
        				labels[i] = getString(R.string.act_scanroute);
        				pictures[i] = R.drawable.m4barcode;
        				gotos[i] = MainActivity.class;
        				enabled = true;
        			} else {
        				okToShow = true;
        				enabled = false;
        			}
        		} else {
        			// Download is allowed only while no offline process is active.
        			if (offlineProcess == null) enabled = true; else enabled = false;
        				
        			// Courier profiles get an Event tile in this slot instead of the download
        			// tile. The enabled value computed just above still applies.
        			if (M4Profile.isCourier()) {
        				ids [i] = 48;
            			labels[i] = getString(R.string.act_event);
            			pictures [i] = R.drawable.m4startevent;
            			gotos [i] = MainActivity.class;
            		}
        		}	           
        	}
            // Hidden slots are skipped, so adapter positions can differ from array indexes. Slot 0
            // is never hidden, which is what lets showDownload treat item 0 as the download tile.
            if (okToShow) {
                taskModels.add(new ImageIconModel(
                	ids[i], 
                	labels[i],
                    pictures[i], 
                    gotos[i], 
                    enabled
                )); 
            }
        }
        
        // Appended after all other tiles, without an enabled value; getView sets it from
        // VStop.hasUnplannedPickups().
        if (M4Flag.UnplannedPickup()) {
			taskModels.add(new ImageIconModel(
				42, 
				getString(R.string.act_unplannedpickup),
	            R.drawable.m4unplanpu, 
	            UnplannedPickup.class
	        ));
        }
        
        grid.setNumColumns(2);
        // The anonymous adapter overrides getView so each bind recomputes tile state from the
        // current route.
        grid.setAdapter(new ImageIconAdapter(this, taskModels){
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
		        View row = convertView;
		        ImageIconHolder holder = null;
		
	            // The click listener is attached only when a row is first inflated. Recycled rows
	            // keep it, so the listener reads the position from the icon's tag instead of
	            // capturing it.
	            if (row==null) {
	                LayoutInflater inflater=MainActivity.this.getLayoutInflater();
		            row=inflater.inflate(R.layout.activity_cell, parent, false);
		
		            holder=new ImageIconHolder(row);
		            row.setTag(holder);
	                
	        		holder.mIcon.setTag(Integer.valueOf(position));
	                
	                holder.mIcon.setOnClickListener(new View.OnClickListener() {
	                	@Override
	                	public void onClick(View v) {
		                    int index = (Integer)v.getTag();
		                    ImageIconModel task = getItem(index);
		                    // A tile whose cmd is null ignores taps. The help tile has a cmd, so
		                    // it reaches the switch and its empty case.
		                    if (task.cmd != null) {
			                    switch (task.id) {
				                    case 30: // download route
				                    	DownloadRouteManger.get().downloadRoute(v.getContext());
				                    	break;
			                        case 31: // route
			                        	// While a download is running, Route only shows the
			                        	// in-progress dialog.
			                        	if (M4Profile.inDownload()) {
			                        		popDownloadInProgress();
			                        	}
			                        	else {
			                    			// A setup problem only raises a toast; navigation
			                    			// continues below.
			                    			if (checkSetup() != null) {
			                    				Toast.makeText(MainActivity.this, R.string.error_exitapp, Toast.LENGTH_LONG).show();
			                    			}
			                        		 
 	                    			    	// In the checklist mode, the route list opens only
 	                    			    	// when "RTIDCHKLISTDONE" contains both the current
 	                    			    	// route id and "-Y"; otherwise a prompt to finish the
 	                    			    	// checklist appears. The two contains checks are
 	                    			    	// separate, so a value of "R12-Y" passes for route
 	                    			    	// "R12".
 	                    			    	if (M4Flag.isMacy()) {
					                    		M4ExtraData et = M4ExtraData.getExtraData("ROUTE_");
	                    			    		// A null route id becomes "", which every string
	                    			    		// contains.
	                    			    		String routeId = (VStop.curRouteName.getRouteId() != null) ? VStop.curRouteName.getRouteId().trim() : "";
	                    			    		String RTIDCHKLISTDONE = (et != null) ? et.getData("RTIDCHKLISTDONE") : "";
	                    			    		    	
	                            				if (RTIDCHKLISTDONE == null || !RTIDCHKLISTDONE.contains(routeId) || !RTIDCHKLISTDONE.contains("-Y")) {
	                            					popCompleteCheckList();
	                            				} else {
	                            					startActivity(new Intent(v.getContext(), task.cmd));
	                            				}
					                    	} else if(VStop.vstops != null) {
					                    		startActivity(new Intent(v.getContext(), task.cmd));
					                    	}
			                        	}
			                            break;
	                        case 25: // forms
	                    		// formType holds whatever isOKStartRoute set during the latest
	                    		// bind.
	                    		new SelectForm(v.getContext(), formType);
	                    		break;
	                    	case 28: // messages
	                    		if (DUMP_ROUTE) {
	                    			doDump();
	                    		}
	                    		new SelectMessages(v.getContext());
	                        	break;		                        	
	                    	case 48: // event
	                			doEvent();
	                    		break;
	                    	case 42: // unplanned pickup
	                    		new UnplannedPickup(v.getContext());
	                    		break;
	                        case 32: // logout
	                        	new LogoutManager(v.getContext(), logoutCallback);
	                        	break;
	                        case 49: // scan route
	                        	doScanRoute();
	                        	break;
	                    	case 70: // item checklist
	                    		// Ignored during a download or when no stops are loaded. Otherwise
	                    		// a date-range dialog opens, and its OK button starts the
	                    		// checklist activity.
	                    		if (M4Profile.inDownload() || VStop.vstops == null) {
	                    			//do nothing
	                    		} else {
	                    			LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
                    				final View dpview = inflater.inflate(R.layout.datepickers, null);
                    				final DatePicker dpbegin = (DatePicker)dpview.findViewById(R.id.datePicker1);
                    				final DatePicker dpend = 	(DatePicker)dpview.findViewById(R.id.datePicker2);
	                    				
                    				new AlertDialog.Builder(ctx)
                					.setTitle(R.string.date_picker_title)
                					.setView(dpview)
                					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                					    public void onClick(DialogInterface dialog, int whichButton) {
                					    	// clear() zeroes the time fields, so the comparison
                					    	// below looks only at year, month and day.
                					    	java.util.Calendar begin = java.util.Calendar.getInstance();
                					    	begin.clear();
                					    	begin.set(dpbegin.getYear(), dpbegin.getMonth(), dpbegin.getDayOfMonth());
                					    	java.util.Calendar end = java.util.Calendar.getInstance();
                					    	end.clear();
                					    	end.set(dpend.getYear(), dpend.getMonth(), dpend.getDayOfMonth());
                					    	// A begin date after the end date shows an error and
                					    	// opens nothing. Equal dates are accepted.
                					    	if (begin.after(end)) {
                    							new AlertDialog.Builder(MainActivity.this)
										            .setIcon(android.R.drawable.ic_dialog_alert)
										            .setTitle(R.string.date_picker_err_title)
										            .setMessage(R.string.date_picker_err_msg)
				                					.setNeutralButton(R.string.main_dlg_ok, null)
				                					.show();
                					    	} else {
	                    				        // DatePicker months are zero-based, hence the +1;
	                    				        // month index 2 is written as "03". The dates are
	                    				        // sent as "begindate"/"enddate" extras in yyyy-MM-dd
	                    				        // form.
	                    				        String begindate = String.format("%04d-%02d-%02d", dpbegin.getYear(), dpbegin.getMonth() + 1, dpbegin.getDayOfMonth());
	                    				        String enddate = String.format("%04d-%02d-%02d", dpend.getYear(), dpend.getMonth() + 1, dpend.getDayOfMonth());
	    				        				Intent newintent = new Intent(v.getContext(), task.cmd);
	    				        				newintent.putExtra("begindate", begindate);
	    				        				newintent.putExtra("enddate", enddate);
	    				        				startActivity(newintent);
                					    	}
                				        }
	                	            })
	                            	.create().show();
	                    		}
	                    		break;
	                    	case 71: // cancel / reschedule list
	                    		{
	                    			// The same date-range flow as the item checklist, but without
	                    			// the download or loaded-stops guard.
	                    			LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
                    				final View dpview = inflater.inflate(R.layout.datepickers, null);
                    				final DatePicker dpbegin = (DatePicker)dpview.findViewById(R.id.datePicker1);
                    				final DatePicker dpend = 	(DatePicker)dpview.findViewById(R.id.datePicker2);
	                    				
                    				new AlertDialog.Builder(ctx)
                					.setTitle(R.string.date_picker_title)
                					.setView(dpview)
                					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                					    public void onClick(DialogInterface dialog, int whichButton) {
                					    	java.util.Calendar begin = java.util.Calendar.getInstance();
                					    	begin.clear();
                					    	begin.set(dpbegin.getYear(), dpbegin.getMonth(), dpbegin.getDayOfMonth());
                					    	java.util.Calendar end = java.util.Calendar.getInstance();
                					    	end.clear();
                					    	end.set(dpend.getYear(), dpend.getMonth(), dpend.getDayOfMonth());
                					    	if (begin.after(end)) {
                    							new AlertDialog.Builder(MainActivity.this)
										            .setIcon(android.R.drawable.ic_dialog_alert)
										            .setTitle(R.string.date_picker_err_title)
										            .setMessage(R.string.date_picker_err_msg)
				                					.setNeutralButton(R.string.main_dlg_ok, null)
				                					.show();
                					    	} else {
	                    				        String begindate = String.format("%04d-%02d-%02d", dpbegin.getYear(), dpbegin.getMonth() + 1, dpbegin.getDayOfMonth());
	                    				        String enddate = String.format("%04d-%02d-%02d", dpend.getYear(), dpend.getMonth() + 1, dpend.getDayOfMonth());
	    				        				Intent newintent = new Intent(v.getContext(), task.cmd);
	    				        				newintent.putExtra("begindate", begindate);
	    				        				newintent.putExtra("enddate", enddate);
	    				        				startActivity(newintent);
                					    	}
                				        }
	                	            })
	                            	.create().show();
	                    		}
	                    		break;
	                    	case 73: // help
	                    		break;
	                    	default:
	                    		// Tiles with no special case, such as messages variants, trailers,
	                    		// self dispatch and trip summary, just start their target class.
	                    		startActivity(new Intent(v.getContext(), task.cmd));
	                    		break;
		                    }
	                    }	                        
	                }
	            });
	        } else
	            holder=(ImageIconHolder)row.getTag();
	        
	        // Retagged on every bind, so a recycled row's listener resolves the position it now
	        // shows.
	        holder.mIcon.setTag(Integer.valueOf(position));

	        // The switch writes its changes into the model itself. For example, the route tile
	        // keeps ScanOn as its cmd until a later bind switches it back.
	        ImageIconModel task = getItem(position);	        
	        switch (task.id) {
		        case 30: // download route
                    // Outside a download, the text is left as showDownload last set it.
                    if (M4Profile.inDownload()) {
                        task.txt = (VStop.curRouteName != null)?
                                getString(R.string.main_download_inprogress) + "\n" + VStop.curRouteName.getRouteDisplayName():
                                getString(R.string.main_download_inprogress);
                    }
	                break;
	            case 31: // route
	            	// While scan-on is still required, the route tile becomes Scan On. It is
	            	// disabled without a route name and otherwise follows isOKStartRoute.
	            	if (requireScanOn()) {
	            		String scanon = getString(R.string.act_scanon);
	            		String scanonLabel = VLabel.getLabel("main", "scanon");
	            		task.txt = (scanonLabel != null) ? scanonLabel: scanon;
	            		task.icon = R.drawable.m4scanon;
	            		task.cmd = ScanOn.class;
	            		
	            		if (VStop.curRouteName == null) {
	            			task.enabled = false;
	            		} else {
	            			task.enabled = isOKStartRoute();
	            		}
	            	} else {
	                	task.txt = getString(R.string.act_route);
	            		if (M4Flag.isOmni() || M4Flag.isCVSRetail()) {
	            			task.icon = R.drawable.currentroute_icon;
	            		} else {
	            			task.icon = R.drawable.m4route;
	            		}
	            		task.cmd = RouteList.class;
	            		// Route needs loaded stops, no download in progress, and isOKStartRoute to
	            		// be true.
	            		if (M4Profile.inDownload() || VStop.vstops == null) {
		                    task.enabled = false;
		                } else {
		                	task.enabled = isOKStartRoute();
		                }
	            	}
	                break;
	            case 25: // forms
                	// Until the start-of-route form is submitted, this tile becomes the pre-trip
                	// form, enabled only when an "X" form exists. isOKStartRoute has set formType
                	// to "X" by then, and a tap passes that on to SelectForm.
                	if (!isOKStartRoute()) {
                		task.txt = "Pre-Trip Inspection";
                		task.icon = R.drawable.m4startform;
                		task.enabled = SelectForm.getFormCount("X") > 0;
                	} else {
                		String forms = getString(R.string.act_forms);
                		String formsLabel = VLabel.getLabel("main", "forms");
                		task.txt = (formsLabel != null) ? formsLabel: forms;
                		if (M4Flag.isOmni() || M4Flag.isCVSRetail()) {
                			task.icon = R.drawable.form_icon;
                		} else {
                			task.icon = R.drawable.m4form;
                		}
                		task.enabled = SelectForm.getFormCount("R") > 0;
                	}
	            	break;
	            case 35: // self dispatch
	            	// Rechecks the "CRT" rule from onCreate on every bind, because the current
	            	// route can change after startup.
	            	if (M4Profile.getData("CRT").length() > 0) {
	            		task.enabled = true;
	            	} else {
	            		task.enabled = false;
	            	}
	            	if (M4Flag.isOmni() && isFinishCompleted()) {
	            		task.enabled = false;
	            	}
	            	break;
	        	case 48: // event
                    // The label shows a start or ready text while eventState is 1, and a stop or
                    // done text while it is 0. Courier profiles get the texts without the event
                    // id.
                    eventID = M4Profile.getData("EVT");
	            	if (eventState == 1) {
	            		task.txt = (M4Profile.isCourier()) ? getString(R.string.actevent_ready): getString(R.string.actevent_start) + " " + eventID;
	            		task.icon = R.drawable.m4startevent;
	            	} else {
	                	task.txt = (M4Profile.isCourier()) ? getString(R.string.actevent_done): getString(R.string.actevent_stop) + " " + eventID;
	            		task.icon = R.drawable.m4stopevent;
	            	}
	            	break;
		        case 36: // trailers
		        	task.enabled = VHookDrop.okAddTrailer() || VHookDrop.okSwitchTrailer();
		        	break;
	        	case 42: // unplanned pickup
	        		task.enabled = VStop.hasUnplannedPickups();
	        		break;
	        	case 49: // scan route
	                // Scan Route is disabled only while the route is partly processed, meaning
	                // some but not all stops have arrived.
	                if (hasRouteProcessed()) {
	                    task.enabled =   false;
	                } else {
	                	task.enabled = true;
	                }
	                break;
	        	case 70: // item checklist
	        		task.txt = getString(R.string.act_itemchecklist);
	        		task.icon = R.drawable.m4scanon;
	        		task.cmd = LoadOutCheckList.class;
	        		// Disabled during a download or without stops. Otherwise it is enabled only in
	        		// the checklist mode, and the previous value is kept outside it.
	        		if (M4Profile.inDownload() || VStop.vstops == null) {
	        			task.enabled = false;
	        		} else {
	        			if (M4Flag.isMacy()) {
	        				task.enabled = true;
	        			}
	        		}
	        		break;
	        	case 71: // cancel / reschedule list
	        		task.txt = getString(R.string.act_cancelreschedlist);
	        		task.icon = R.drawable.m4scanon;
	        		task.cmd = LoadInCheckList.class;
	        		if (M4Flag.isMacy()) {
	        			task.enabled = true;
	        		}
	        		break;
	        }
	
	        // The row's text and icon are both enabled or disabled to match the model.
	        holder.mTxt.setText(task.txt);
	        holder.mIcon.setBackgroundResource(task.icon);
	        holder.mTxt.setEnabled(task.enabled);
	        holder.mIcon.setEnabled(task.enabled);
	
	        return row;
	    }
	});
        
        // Fills the summary panel once the grid exists.
        showRouteInfo();
        
        // In one client mode the help icon opens a web page in the browser; in the others the tap
        // does nothing. HelpDialog.showLogo is then given the same view.
        ImageView help = (ImageView) findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if (M4Flag.isFlash()) {
        			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.courier.example/us")));
        		}
        	}
        });
        HelpDialog.showLogo(this, help);
        
        ((ImageView) findViewById(R.id.ImageView01)).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Shows the app name and version strings in a plain info dialog.
        		String appName = getString(org.apache.R.string.app_name);
        		String version = getString(R.string.home_version_title) + " " + getString(R.string.home_version);
        		new AlertDialog.Builder(MainActivity.this)
        			.setTitle(appName)
        			.setIcon(android.R.drawable.ic_menu_info_details)
        			.setMessage(version)
        			.show();
        	}
        });
        
        // With no current route name, an auto download starts and finishes in downloadComplete's
        // auto branch. With a route already loaded, the mode definitions are loaded directly.
        if (M4Flag.canAutoDownload()) {
        	if (!VStop.hasCurRouteName()) {
        		DownloadRouteManger.get().doAutoDownloadRoute(this);
        	} else if (M4Flag.isOmni() || M4Flag.isCVSRetail()) {
        		OmniDefsManager.get().init(this);
        	} else if (M4Flag.isTB()) {
        		TBDefs.get().init(this);
        	}
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);
	   // Request code 49 matches the Scan Route tile. The result goes to the ScanRoute created in
	   // doScanRoute, and a null result or missing scanner is ignored.
	   switch(requestCode) {
           case 49: // scan route
               if (null!=data) {
                   if (scanRoute!=null) scanRoute.postScan(data);
               }
               break;
           default:
               break;
	   }
	}

	/**
	 * Rewrites adapter item 0, the download slot, to show progress text or the normal label.
	 * Starting a download also blanks the route panel.
	 */
	public synchronized void showDownload (boolean status) {
		InfoModel im = new InfoModel();
		ImageIconAdapter iia = (ImageIconAdapter) grid.getAdapter();
		ImageIconModel iim = iia.getItem(0);
		if (status) {
            if (VStop.curRouteName != null) {
                iim.txt = getString(R.string.main_download_route) + " " + VStop.curRouteName.getRouteDisplayName() + "...";
            } else {
                iim.txt = getString(R.string.main_download_inprogress);
            }
			im.clear();
		} else {
			iim.txt = getString(R.string.act_chooseroute);
		}
		grid.invalidateViews();
	}
	
	public synchronized void refreshView () {
		grid.invalidateViews();
	}
	
	/**
	 * Clears the panel first, so with no display stops the title keeps its placeholder text and
	 * the counts stay blank.
	 */
	public synchronized void showRouteInfo () {
		InfoModel im = new InfoModel();
		im.clear();
		im.init();
	}
	
	/**
	 * If an event is running (eventState 0), it is stopped before isOkToFinish allows finish() to
	 * close the screen.
	 */
	public synchronized void forceExit () {
		if (M4Profile.hasEvent() && eventState == 0)
			doEvent(); 
		isOkToFinish = true;
		finish();
	}
	
	@Override
	public void onRestart () {
		super.onRestart();
		// Becomes the callback target again when the user returns from another screen, then
		// refreshes the panel and grid.
		VStop.curActivity = this;
		showRouteInfo();
		grid.invalidateViews();
 	}
	
	@Override
	public void finish () {
		// Calls made while isOkToFinish is false are swallowed, so this screen stays open.
		if (isOkToFinish) {
			resetDemo();
			updateStopCallback = null;
			super.finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a real finish ends the app; a recreation such as a rotation does not.
		if (this.isFinishing()) {
			VApplication.endApp();
		}
	}
	
	/**
	 * Makes a fresh scanner each time; its result comes back through onActivityResult with code
	 * 49.
	 */
	private synchronized void doScanRoute() {
        this.scanRoute = new ScanRoute(this);
        this.scanRoute.preScan();
	}
	
	// begin: callback process
	private static synchronized String getNextStopSerialNo() {
		List<VStop> vstops = VStop.getDisplayStops();
		
		VStop activeStop = VStop.getActiveStop();
		String nextStopSerialNo = "";
		int index = 1;
		try {
			if (activeStop != null) {
				if (activeStop.stop.hasArrived() && !activeStop.stop.hasDeparted()) {
					index = vstops.indexOf(activeStop) + 1;
				} else {
					index = vstops.indexOf(activeStop);
				}
			}
			
			if (index < 0) {
				for (VStop vs : vstops) {
					Vector<M4Stop> stops = vs.stop.stops;
					if (stops != null) {							
						for (M4Stop s2: stops) {
							if (s2.serialno.equals(activeStop.stop.serialno)) {
								index = vstops.indexOf(vs);
							}
						}
					}
				}
			}
			nextStopSerialNo = vstops.get(index).stop.serialno;
		} catch (Exception e) {
			nextStopSerialNo = "";
		}
		
		return nextStopSerialNo;
	}

    /**
     * Uses the same position rules as getNextStopSerialNo, then returns the serial of that display
     * stop plus the serials of its grouped stops. The list is sorted so it can be compared with
     * equals regardless of order, and the method returns null on any failure.
     */
    private static synchronized List<String> getAllNextStopSerialNos() {
        List<VStop> vstops = VStop.getDisplayStops();

        VStop activeStop = VStop.getActiveStop();

        int index = 1;
        try {
            if (activeStop != null) {
                if (activeStop.stop.hasArrived() && !activeStop.stop.hasDeparted()) {
                    index = vstops.indexOf(activeStop) + 1;
                } else {
                    index = vstops.indexOf(activeStop);
                }
            }

            if (index < 0) {
                for (VStop vs : vstops) {
                    Vector<M4Stop> stops = vs.stop.stops;
                    if (stops != null) {
                        for (M4Stop s2: stops) {
                            if (s2.serialno.equals(activeStop.stop.serialno)) {
                                index = vstops.indexOf(vs);
                            }
                        }
                    }
                }
            }

            M4Stop currentStop = vstops.get(index).stop;
            Vector<M4Stop> allNextStops = vstops.get(index).stop.stops;

            List<String> nextSerialNos = new ArrayList<String>();
            nextSerialNos.add(currentStop.serialno);

            if (allNextStops != null) {
                for (M4Stop s: allNextStops) {
                    nextSerialNos.add(s.serialno);
                }
            }

            Collections.sort(nextSerialNos);

            return nextSerialNos;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

	/**
	 * Chooses which updated stops count as a sequence change. The position comes from
	 * VStop.getTopStop() and the in-progress test from VStop.getCurStop(). It returns null when
	 * nothing qualifies, or whatever was collected before an exception.
	 */
	public static synchronized Vector<M4Stop> getUpdatedStops(Vector<M4Stop> updStops, String beforeNextStopSerialNo, List<String> allNextStopSerialNos) {
		Vector<M4Stop> updatedStops = null;	// stops for alert
		VStop activeStop = VStop.getCurStop();
		VStop nextStop = VStop.getTopStop();
		List<VStop> vstops = VStop.getDisplayStops();
		
		try {
			int index = 1;
			if (nextStop != null) {
				if (nextStop.stop.hasArrived() && !nextStop.stop.hasDeparted()) { // nextStop is arrived and not departed
					index = vstops.indexOf(nextStop) + 1;   // plus one from the nextStop index
				} else { 
					index = vstops.indexOf(nextStop);  	    // same as nextStop index
				}
			}			
			
			if (index < 0) {
				for (VStop vs : vstops) {
					Vector<M4Stop> stops = vs.stop.stops;
					if (stops != null) {							
						for (M4Stop s2: stops) {
							if (s2.serialno.equals(nextStop.stop.serialno)) {
								index = vstops.indexOf(vs);
							}
						}
					}
				}
			}
			
			M4Stop currentStop = vstops.get(index).stop; // get current next stop
			Vector<M4Stop> allNextStops =  vstops.get(index).stop.stops;  // get all next stops of next stop
			
			// When the next stop changed, or there was none before, and no stop is in progress,
			// this collects updates that are the new next stop, one of its grouped stops, or the
			// previous next stop.
			if (!currentStop.serialno.equals(beforeNextStopSerialNo) || beforeNextStopSerialNo.equals("")) { // next stop has been changed, update the list
				if (activeStop == null || !activeStop.stop.hasArrived() || activeStop.stop.hasDeparted()) {
					for (int i = 0; i < updStops.size();i++) {
						if ((allNextStops != null && allNextStops.contains(updStops.get(i))) || currentStop.serialno.equals(updStops.get(i).serialno) || (beforeNextStopSerialNo != null & beforeNextStopSerialNo.equals(updStops.get(i).serialno))) {
							if (updatedStops == null) updatedStops = new Vector<M4Stop>();
							updatedStops.add(updStops.get(i));
						}
					}					
					// Setting vstops to null skips the second check below once the first one found
					// something.
					if (updatedStops != null && updatedStops.size() >= 1) vstops = null;
				} 
			}
			
			// Second check: the next stop stayed the same, but its sorted group changed. Example:
			// a group of [A,B] before and [A,C] after, with C among the updates, collects C; an
			// update to B would match the old group and be collected too.
			if (vstops != null) {
				List<String> tempNextSerialNos = new ArrayList<String>();
				tempNextSerialNos.add(currentStop.serialno);

				if (allNextStops != null) {
					for (M4Stop s: allNextStops) {
						tempNextSerialNos.add(s.serialno);
					}
				}
				Collections.sort(tempNextSerialNos);

				if (!tempNextSerialNos.equals(allNextStopSerialNos) && (activeStop == null || !activeStop.stop.hasArrived() || (activeStop.stop.hasDeparted()))) {
					for (int k = 0; k < updStops.size();k++) {
						if (tempNextSerialNos.contains(updStops.get(k).serialno)|| (allNextStopSerialNos != null && allNextStopSerialNos.contains(updStops.get(k).serialno))) {
							if (updatedStops == null) {
								updatedStops = new Vector<M4Stop>();
							}
							updatedStops.add(updStops.get(k));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return updatedStops;
	}

	public static synchronized void sendCallAheadStatus(String serialNoList, String status) {
		// Fire-and-forget: the task result is never used.
		new SendCallAheadStatus().execute(serialNoList, status);
	}

	public static class SendCallAheadStatus extends AsyncTask<String,  Void, String>  {

		/**
		 * The private constructor limits creation to sendCallAheadStatus within this file.
		 */
		private SendCallAheadStatus() {}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params) {
			try {
				// The call is made only when "UDPURL" contains "http". params are a
				// comma-separated serial list and a status ("call" or "cancel" from the precall
				// dialog).
				if (params != null && params[0] != null && params[1] != null && M4Profile.getData("UDPURL").contains("http")) {
					String serialNos = params[0];
					String status = params[1];
					ApiClient client = new ApiClient(M4Profile.getData("UDPURL"), ctx);
					client.sendCallAheadStatus(null, M4Profile.getData("CLI"), MobilSend.CSS_PhoneNumber, serialNos, status);
				}
			} catch (Exception e) {
				// Any failure returns the string "null" instead of throwing.
				return "null";
			}
			return "success";
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Returns true only when some, but not all, stops have tArrive > 0. Example: 5 stops with 2
	 * arrived gives true, while 0 or 5 arrived gives false, as does a missing route.
	 */
	private synchronized boolean hasRouteProcessed () {
		Vector<VStop> vstops = VStop.vstops;
	    boolean processed = false;
		if (vstops != null) {
			int stopcount =  vstops.size();
			int tc = 0;
			for (int i = 0 ; i < stopcount ; i++) {
				VStop vs = vstops.elementAt(i);
				if (vs.stop.tArrive > 0) {
					tc++;
					processed = true;
				}
			}
			if (processed) {
				if (tc == stopcount) {
					processed = false;
				}
			}					
		}
		return processed;
	}
	
	/**
	 * Handles stop updates. arg1 is the alert type (0 new, 1 ETA, 3 cancel, 4 uncomplete, per the
	 * speech cases), obj is the updated M4Stop vector, and arg2 is the next-stop-cancelled flag.
	 */
	private Handler updateStopCallback = new Handler () {
		@Override
		public synchronized void handleMessage (Message msg) {
			int alertType = msg.arg1;
			Vector<M4Stop> updatedStops = (msg.obj != null)? (Vector<M4Stop>)msg.obj: null;			
			nextStopCancelled = msg.arg2;
			
			// Both values must be read before sorting, because getUpdatedStops compares them with
			// the order after sortRouteList.
			String beforeNextStopSerialNo = getNextStopSerialNo();
			List<String> beforeAllNextStopSerialNos = getAllNextStopSerialNos();

			RouteList.toSortRouteList = true;
			
			// Re-sorts the open route list using the updates, or rebuilds the route when no list
			// screen exists.
			if (VStop.curRouteList != null) {
                VStop.curRouteList.sortRouteList(updatedStops);
            } else {
				VStop.InitRoute();
			}
			
			// get only changed stops accounting for FXO sequence information.
			Vector<M4Stop> orderChangedUpdatedStops = null;			
			// Sequence change detection runs only when VStop.isFXO() holds and updates came with
			// the message.
			if (VStop.isFXO() && updatedStops != null) {
				orderChangedUpdatedStops = getUpdatedStops(updatedStops, beforeNextStopSerialNo, beforeAllNextStopSerialNos);			
			}
			
			// refresh screen and alert updates, cancel and sequence change if applicable
			if (VStop.curActivity != null) {
				if (VStop.curActivity instanceof MainActivity) {
					grid.invalidateViews();
					showRouteInfo();
				} else if (VStop.curActivity instanceof RouteList) {
					RouteList rl = (RouteList)VStop.curActivity;
					if (M4Flag.isFlash()) rl.redisplay();
				} else if (VStop.curActivity instanceof ScanOn) {
					((ScanOn)VStop.curActivity).initObjects();
				} else if (VStop.curActivity instanceof StopDetail) {
					((StopDetail)VStop.curActivity).refreshView();
					// A cancel seen on the stop detail screen, with cancel alerts off, is handled
					// here. If an update popup is already showing, the stop's serial is recorded.
					// Otherwise, if that stop was among the updates, the screen closes and
					// RouteList opens with CLEAR_TOP.
					if (alertType == 3 && !M4Flag.alertStopCancel() && VStop.isFXO()) {  
						M4Stop sd = ((StopDetail)VStop.curActivity).getCurProcessStop();
						
						if (sd != null) {
	                		if (AlertStopUpdate.inPopup) {
	                			updateDeletedSerialNosList(sd);
	                		}		                	
	                		else {
			                	if (updatedStops != null) {
				                	if (updatedStops.indexOf(sd) >= 0) {
				                		VStop.curActivity.finish();
		                        		Intent intent = new Intent(getApplicationContext(), RouteList.class);
		                        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                        		startActivity(intent);				                		
				                	}
			                	}	 	                		
	                		}
						}
						
					}											
				} else if (VStop.curActivity instanceof MultiTicketsActivity && VStop.curStop != null) { // refresh multi
					// May split a multi-ticket current stop before the screen redraws; see
					// checkMultiTickets.
					checkMultiTickets(updatedStops);
					MultiTicketsActivity mt = (MultiTicketsActivity)VStop.curActivity;
					mt.refreshView();
				} else if (VStop.curActivity instanceof ItemEditList && VStop.curStop != null) {
					checkMultiTickets(updatedStops);
					ItemEditList iel = (ItemEditList)VStop.curActivity;
					iel.initItems();
				} else if (VStop.curActivity instanceof ScanItemListFlash) {
					checkMultiTickets(updatedStops);
					ScanItemListFlash silf = (ScanItemListFlash)VStop.curActivity;
					silf.initItems();
					// Uses the same cancel rule as the stop detail screen, but applies without the
					// VStop.isFXO() condition.
					if (alertType == 3 && !M4Flag.alertStopCancel()) {  
						M4Stop updatedStop = ((ScanItemListFlash)VStop.curActivity).getCurProcessStop();
						
						if (updatedStop != null) {
	                		if (AlertStopUpdate.inPopup) {
                			    updateDeletedSerialNosList(updatedStop);
	                	        } else {
			                	if (updatedStops != null) {
				                	if (updatedStops.indexOf(updatedStop) >= 0) {
				                		VStop.curActivity.finish();
					        		    Intent intent = new Intent(getApplicationContext(), RouteList.class);
						        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        	startActivity(intent);
				                	}
			                	}	 	                		
	                		}
						}
					}
				} else if (VStop.curActivity instanceof ScanItemList && VStop.curStop != null) {
					checkMultiTickets(updatedStops);
					ScanItemList sil = (ScanItemList)VStop.curActivity;
					sil.init();
				} else if (VStop.curActivity instanceof ItemDetailFlash) {
					if (alertType == 3 && !M4Flag.alertStopCancel()) {  
						M4Stop updatedStop = ((ItemDetailFlash)VStop.curActivity).getCurProcessStop();
						
						if (updatedStop != null) {
	                		if (AlertStopUpdate.inPopup) {
                			    updateDeletedSerialNosList(updatedStop);
	                	        } else {
			                	if (updatedStops != null) {
				                	if (updatedStops.indexOf(updatedStop) >= 0) {
				                		VStop.curActivity.finish();
					        		    Intent intent = new Intent(getApplicationContext(), RouteList.class);
						        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        	startActivity(intent);
				                	}
			                	}	 	                		
	                		}
						}
					}
				} else if (VStop.curActivity instanceof ActionList) {
					// A cancel on the action list closes it when its stop was cancelled; see
					// checkToCancelAction.
					if (alertType == 3 && !M4Flag.alertStopCancel()) { 
						checkToCancelAction(updatedStops);
					}
				} else if (VStop.curActivity instanceof OmniScanList && VStop.getCurStop() != null) {
					OmniScanList o = (OmniScanList) VStop.curActivity;
					o.init(); //refresh
				}														

				if (updatedStops != null) {
					if (VStop.curActivity != null) {
						// The update alert shows for new stops when new-stop alerts are on, and
						// for cancels when cancel alerts are on or the next stop itself was
						// cancelled.
						boolean toAlert = (((alertType == 0) && M4Flag.alertStopNew())
								|| ((alertType == 3) && M4Flag.alertStopCancel())
								|| ((alertType == 3) && (nextStopCancelled == 1)));
						
						if (toAlert) {
							// The sticky event is posted before the pause and popup so that
							// subscribers can pick it up later.
							if (M4Flag.isFlash()) EventBus.getDefault().postSticky(new Events.DownloadNewRoute());
			                try {
				                Thread.sleep(delay); 
			                } catch (InterruptedException e) {
				                e.printStackTrace();
			                }
			                new AlertStopUpdate(VStop.curActivity, alertType, updatedStops);
			                switch (alertType) {
			                    case 0: // new stop
			        		        VSpeech.speak(MainActivity.this, getString(R.string.stop_newstop_title));
			        		        break;
			        	        case 1: // ETA update
		        		            VSpeech.speak(MainActivity.this, getString(R.string.stop_update_eta_title));
		        		            break;
			        	        case 3: // cancel
		        		            VSpeech.speak(MainActivity.this, getString(R.string.stop_cancel_title));
		        		            break;
			                    case 4: // uncomplete
		        		            VSpeech.speak(MainActivity.this, getString(R.string.stop_uncomplete_title));
		        		            break;
			                    default:
			                    	break;
			        		}
						}	
					}
				}

				// The sequence change alert (type 5) is separate from the update alert, so one
				// message can raise both.
				if (updatedStops != null) {
					if (VStop.isFXO()) {
						if (orderChangedUpdatedStops != null) {
							EventBus.getDefault().postSticky(new Events.DownloadNewRoute());
							
			                try {
				                Thread.sleep(delay);  
			                } catch(InterruptedException e){
				                e.printStackTrace();
			                }
							new AlertStopUpdate(VStop.curActivity, 5, orderChangedUpdatedStops);
			        		VSpeech.speak(MainActivity.this, getString(R.string.stop_seqchange_title));
						}
					}
				}
				
				if (VStop.curActivity instanceof RouteList) {
					RouteList rl = VStop.curRouteList;
					// The route list gets its ETA popup check, even when updatedStops is null.
					if (rl != null) rl.popAlertETA(updatedStops);
				}
				
			}									
		}
		
	};
	
	/**
	 * Appends to the comma-separated "DELETEDSNOSLIST" profile value. Example: with no value it
	 * becomes "S1", and a second call makes it "S1,S2".
	 */
	private static void updateDeletedSerialNosList(M4Stop sd) {
        String dsnoslist = M4Profile.getData("DELETEDSNOSLIST");
        if (dsnoslist != null) {
        	dsnoslist += "," + sd.serialno;
            M4Profile.setData("DELETEDSNOSLIST", dsnoslist, true);
        } else {
            M4Profile.setData("DELETEDSNOSLIST", sd.serialno, true);
        }
	}
	
 	/**
 	 * msg.obj carries the raw message text. A parsed message is acknowledged using its field 1,
 	 * and the alert is then opened on the current screen even when parsing returned null.
 	 */
 	private Handler newMessageCallback = new Handler () {
		@Override
		public synchronized void handleMessage (Message msg) {
			VMessage m = VMessage.add((String)msg.obj);
			if (m != null) {
				MobilSend.ackNewMsgDelivery(m.message.getStringData(1));
			}
			if (VStop.curActivity != null) {				
                try {
	                Thread.sleep(delay);  
                } catch(InterruptedException e){
                	e.printStackTrace();
                }
                new AlertNewMessage(VStop.curActivity, m);
			}
		}
	};
	
	/**
	 * Redraws the item scan list or the route list after an item is removed; other screens are not
	 * touched.
	 */
	private Handler removeItemCallback = new Handler () {
		@Override
		public synchronized void handleMessage (Message msg) {

			if (VStop.curActivity != null) {
				if (VStop.curActivity instanceof ScanItemListFlash) {
					ScanItemListFlash silf = (ScanItemListFlash) VStop.curActivity;
					if (silf != null) silf.initDisplay();
				} else if (VStop.curActivity instanceof RouteList) {
					RouteList rl = (RouteList)VStop.curActivity;
					rl.redisplay();
				}
			}
		}
	};

	/**
	 * When the current stop has neither started nor completed and is among the updates, its
	 * tickets are split. If the current ticket is still selected, the split stop goes after the
	 * current one. Otherwise it goes before it, and curStop moves to the newly inserted stop.
	 */
	private synchronized void checkMultiTickets(Vector<M4Stop> updatedStops) {
		if (VStop.curStop == null || VStop.curStop.stop == null) VStop.initCurStop();
		
		if (!VStop.curStop.hasCompleted() && !VStop.curStop.hasStarted()) {
            if (updatedStops != null) {
                if (updatedStops.indexOf(VStop.curStop.stop) >= 0) {
    				// split the tickets and place the split stop next to the current stop
    				M4Stop tmp = VStop.curStop.stop.splitTickets();
    				if (tmp != null) {
    					if (VStop.curStop.stop.isTicketSelected(VStop.curStop.stop.ticket)) {
    						VStop.insertAfter(VStop.curStop, tmp);
    					} else {
    						int pos = VStop.insertBefore(VStop.curStop, tmp);
    						VStop.curStop = VStop.vstops.elementAt(pos);
    					}
    				}
                }
            }
		}
	}
	
	/**
	 * If the action list's stop was cancelled, sets the action id to 3 and closes that screen.
	 */
	private synchronized void checkToCancelAction(Vector<M4Stop> updatedStops) { 
		M4Stop updatedStop = ((ActionList)VStop.curActivity).getCurProcessStop();
		
		if (updatedStop != null) {
			if (updatedStops != null) {
				if (updatedStops.indexOf(updatedStop) >= 0) {
            		VActionManager.CurActId = 3;
            		VStop.curActivity.finish();
				}
			}	 	                		
		}		
	}
	
	/**
	 * Alerts when new-stop alerts are on, then always clears the active stop and re-sorts so the
	 * uncompleted stops return to the route order.
	 */
	private Handler uncompleteStopCallback = new Handler () {
		@Override
		public synchronized void handleMessage (Message msg) {
			int alertType = msg.arg1;
			Vector<M4Stop> uncompletedStops = (msg.obj != null)? (Vector<M4Stop>)msg.obj: null;
			
			if (uncompletedStops != null && VStop.curActivity != null && M4Flag.alertStopNew()) {
				if (M4Flag.isFlash()) EventBus.getDefault().postSticky(new Events.DownloadNewRoute());
		        try {
			        Thread.sleep(delay);  
		        } catch(InterruptedException e){
			        e.printStackTrace();
		        }
		        new AlertStopUpdate(VStop.curActivity, alertType, uncompletedStops);
			}
					                
            RouteList.toSortRouteList = true;
            VStop.activeStop = null;
            
            if (VStop.curRouteList != null) VStop.curRouteList.sortRouteList(null);
            
			if (VStop.curActivity != null) {
				if (VStop.curActivity instanceof ActionList) {
					ActionList al = (ActionList) VStop.curActivity;
					al.redisplay();
				}
			}									
		}
	};
	
 	/**
 	 * arg1 of 1 aborts the app; any other value is ignored.
 	 */
 	private Handler generalCallback = new Handler () {
		@Override
		public synchronized void handleMessage (Message msg) {
			
			switch (msg.arg1) {
				case 1: // abort
					abort();
					break;
				default:
					break;
			}
			
		}
	};
 	
    /**
     * Created with this instance, but it holds only a weak reference to it.
     */
    private final CustomerPrecallHandler customerPrecallCallback = new CustomerPrecallHandler(this);
    
    /**
     * The static nested class keeps no implicit reference to the activity. A message for a closed
     * activity, or one arriving when no screen is current, is dropped.
     */
    public static class CustomerPrecallHandler extends Handler {
        // Using a weak reference means you won't prevent garbage collection
        private final WeakReference<MainActivity> mActivity;

        public CustomerPrecallHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = mActivity.get();
            if (activity != null && VStop.curActivity != null) {
                try {
                    // Brings the app forward and waits 500 ms before building the dialog on the
                    // current screen.
                    UIUtility.bringAppToForeground(activity);
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                final VStop vstop = (VStop) msg.obj;
                String popupMsg = String.format(activity.getString(R.string.stop_customer_precall_msg), vstop.stop.getCustomerName(), vstop.stop.getTicket());
                // A stop holds numTickets tickets. Index 0 is the stop itself and index m is
                // stops[m-1]. Each ticket is marked "POPUP" while the prompt is open.
                int count = vstop.stop.numTickets;
                for (int m = 0; m < count; m++) {
                    M4Stop mStop = vstop.stop;
                    if (m != 0) mStop = mStop.stops.elementAt(m - 1);
                    mStop.putExtraData("CallAhead", "POPUP");
                }

                AlertDialog alert = new AlertDialog.Builder(VStop.curActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.stop_customer_precall_title)
                        .setMessage(popupMsg)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int count = vstop.stop.numTickets;
                                // Builds a comma list of ticket serials, for example "S0,S1,S2"
                                // for three tickets. Each ticket is marked "Y" and the list is
                                // sent as "call".
                                String serialNos = "";
                                for (int m = 0; m < count; m++) {
                                    M4Stop mStop = vstop.stop;
                                    if (m != 0) mStop = mStop.stops.elementAt(m - 1);
                                    mStop.putExtraData("CallAhead", "Y");
                                    if (serialNos.equals("")) {
                                        serialNos = serialNos.concat(mStop.serialno);
                                    } else {
                                        serialNos = serialNos.concat("," + mStop.serialno);
                                    }
                                }
                                sendCallAheadStatus(serialNos, "call");
                            }})
                        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int count = vstop.stop.numTickets;
                                String serialNos = "";
                                for (int m = 0; m < count; m++) {
                                    M4Stop mStop = vstop.stop;
                                    if (m != 0) mStop = mStop.stops.elementAt(m - 1);
                                    // Marks each ticket "C" and sends the same serial list with
                                    // status "cancel".
                                    mStop.putExtraData("CallAhead", "C");
                                    if (serialNos.equals("")) {
                                        serialNos = serialNos.concat(mStop.serialno);
                                    } else {
                                        serialNos = serialNos.concat("," + mStop.serialno);
                                    }
                                }
                                sendCallAheadStatus(serialNos, "cancel");
                            }})
                        .setNeutralButton(R.string.btn_snooze, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Date today = new Date();
                                int count = vstop.stop.numTickets;
                                for (int m = 0; m < count; m++) {
                                    M4Stop mStop = vstop.stop;
                                    if (m != 0) mStop = mStop.stops.elementAt(m - 1);
                                    // Snooze stores "SNOOZE-" plus the current epoch milliseconds
                                    // on each ticket and sends nothing to the server.
                                    mStop.putExtraData("CallAhead", String.format("SNOOZE-%d", today.getTime()));
                                }
                            }})
                        .setCancelable(false)                                                        
                        .create();

                // The dialog can be dismissed only through one of its three buttons.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        }
    }

	/**
	 * Ignored while the screen is paused. On arg1 == 1, it opens the login screen (a web view in
	 * one mode), stops a running event, cleans up the trip and finishes, with isOkToFinish set so
	 * finish() goes through.
	 */
	private Handler logoutCallback = new Handler () {
		@Override
		public synchronized void handleMessage (Message msg) {
			if (sendMsgToHandler) {
				if (msg.arg1 == 1) {
	       			if (M4Flag.isFlash())
	       				startActivity(new Intent(MainActivity.this, WebViewActivity.class));
	       			else 
	       				startActivity(new Intent(MainActivity.this, Login.class));
             		
	       			isOkToFinish = true;
	       			if (M4Profile.hasEvent() && eventState == 0) 
	       				doEvent(); 
	       			VTripManager.get().cleanup();
	 			    finish();
				}
			}
		}
	};
	// end: callback process
	
	public class AlertDownloadComplete {
	    /**
	     * Ring tone made when the dialog opens. It stays null if construction fails, and OK stops
	     * it.
	     */
	    private RingTone _dowloadDoneRing;    

   		public AlertDownloadComplete(String msg) {
   			try {
   				_dowloadDoneRing = new RingTone(MainActivity.this);
   			} catch (Exception e) {}
   	
   			new AlertDialog.Builder(MainActivity.this)
				.setIcon(android.R.drawable.ic_dialog_info)
   				.setTitle(R.string.act_chooseroute)
   				.setMessage(msg)
   				.setCancelable(false)
   				.setNeutralButton(R.string.main_dlg_ok, new DialogInterface.OnClickListener() {
       				// OK performs the deferred steps from downloadComplete: restore the tile
       				// label, refresh the panel, and acknowledge. It then refreshes the route list
       				// or loads mode definitions.
       				public synchronized void onClick(DialogInterface dialog, int which) {
       					if (_dowloadDoneRing != null) _dowloadDoneRing.stop();
       					showDownload(false);
       					showRouteInfo();
       					MobilSend.ackNewStop(null);
       					if (VStop.curActivity != null && VStop.curActivity instanceof MainActivity) {
       						try {
	   							// On API 30 and above, devices matching these strings relaunch
	   							// this screen with CLEAR_TOP.
	   							if(Build.VERSION.SDK_INT >= 30 && (Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.MODEL.contains("SM"))) {
	   								Intent intent = new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   								ctx.startActivity(intent);
	   							}
   							} catch(Exception ignore) {}
       					}
       					if (VStop.curActivity != null && VStop.curActivity instanceof RouteList) { // refresh
       						RouteList rl = (RouteList) VStop.curActivity;
       						rl.redisplay();
       					} else if (M4Flag.isTB()) {
       						TBDefs.get().init(MainActivity.this);
   						} else if (M4Flag.isOmni() || M4Flag.isCVSRetail()) {
   							OmniDefsManager.get().init(MainActivity.this);
   						}
       				}
       			}).show();
   	
   		}   				
    }
	
	/**
	 * Wraps the six summary TextViews. Each new instance looks them up again, and it is built
	 * fresh for every use.
	 */
	public final class InfoModel {
    	public TextView infoTitle;
    	public TextView nextStop;
    	public TextView eta;
    	public TextView totalStop;
    	public TextView completedStop;
    	public TextView remainingStop;

		public InfoModel () {
    		infoTitle = (TextView)MainActivity.this.findViewById(R.id.route_info);
    		nextStop = (TextView)MainActivity.this.findViewById(R.id.TextView11);
    		eta = (TextView)MainActivity.this.findViewById(R.id.TextView12);
    		totalStop = (TextView)MainActivity.this.findViewById(R.id.TextView03);
    		completedStop = (TextView)MainActivity.this.findViewById(R.id.TextView04);
    		remainingStop = (TextView)MainActivity.this.findViewById(R.id.TextView08);
		}

		public void clear () {
    		// Only the title gets placeholder text; the other fields are set to a single space.
    		infoTitle.setText(getString(R.string.main_label_route) + " " + getString(R.string.main_label_route2));
    		nextStop.setText(" ");
    		eta.setText(" ");
    		totalStop.setText(" ");
    		completedStop.setText(" ");
    		remainingStop.setText(" ");
		}
		
		/**
		 * Leaves the panel unchanged when there are no display stops. The next stop is the active
		 * stop, or the first display stop if none is active, and its name field (index 9) and ETA
		 * are shown only while uncompleted stops remain. Example: 10 stops with 4 completed shows
		 * 10, 4 and 6.
		 */
		public synchronized void init () {
			int completeCount = 0;
			List<VStop> vstops = VStop.getDisplayStops();
			if (vstops != null) {
				int count = vstops.size();
	    		infoTitle.setText(VStop.curRouteName.getRouteDisplayName());
	    		M4Stop ns = null;
	    		VStop stop = VStop.activeStop;
	    		if (stop != null) {
		    		ns = stop.stop;
	    		} else if (vstops.size() > 0) {
	    			stop = vstops.get(0);
		    		ns = stop.stop;
	    		}
	    		VStop s;
	    		for (int i = 0; i < count; i++) {
	    			s = vstops.get(i);
	    			if (s != null && s.hasCompleted()) completeCount++;
	    		}	

	    		if (ns != null && count - completeCount > 0) {
		    		nextStop.setText(ns.getStringData(9));
		    		eta.setText(ns.sEta);	    			
	    		}
	    		totalStop.setText(String.valueOf(count));
	    		completedStop.setText(String.valueOf(completeCount));
	    		remainingStop.setText(String.valueOf(count - completeCount));
			}
		}
    }
	
	/**
	 * Sends the at-store notice on a new background thread and only prints any Throwable it
	 * catches.
	 */
	private synchronized void doAtStore() {
		new Thread (new Runnable() {
			public void run() {
				try {
					MobilSend.AtStore();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Sends the current state, not the toggled one. Courier profiles send on a background thread;
	 * others send through MobilSend.Event on the calling thread. The state then flips between 1
	 * and 0 and the grid redraws, which swaps the Event tile label.
	 */
	private synchronized void doEvent () {
		final int curEvent = eventState;
			
		if (M4Profile.isCourier()) {
			Thread trd = new Thread() {
				public void run () {
					MobilSend.RequestSend(curEvent);
				}
			};
			trd.start();
		} else {
			MobilSend.Event(eventID, curEvent);
		}

		eventState = (curEvent == 1)? 0: 1;
		if (grid != null) grid.invalidateViews();
	}

	/**
	 * Returns false only when the route has not started, a route form is required, and the first
	 * stop has no submitted form. In that case formType becomes "X". getView calls this during
	 * binds, so formType follows the latest bind.
	 */
	private synchronized boolean isOKStartRoute () {
		boolean ok = true;
		boolean started = hasRouteProcessed();
		formType = "R";
		
		if (!started) {
			if (M4Flag.requireRouteForm()) {
				Vector <VStop> vstops = VStop.vstops;
				if (vstops != null) {
					VStop s = vstops.get(0);
					ok = s != null && s.stop.hasFormSubmitted();
					if (!ok) formType = "X";
				}
			}
		}
		
		return ok;
	}
	
    public synchronized void doneStartForm () {
        grid.invalidateViews();
    }         
	
	/**
	 * Returns true when scan-on is required and not marked done, the first stop has not arrived,
	 * and some ticket is unscanned (object type 1) or has unscanned items (type 2). Other object
	 * types never require it. The outer loop stops at the first stop that qualifies.
	 */
	private synchronized boolean requireScanOn () {
		int scanObject;
		boolean status = false;

		if (M4Flag.requireScanOn() && !isScanonCompleted()) {
			scanObject = M4Flag.getScanObjectType();
			Vector<VStop> vstops = VStop.vstops;
			if (vstops != null && vstops.elementAt(0).stop.tArrive == 0) {
				int vstopcount = VStop.vstops.size();
				for (int i = 0 ; !status && i < vstopcount ; i++) {
					M4Stop s = VStop.vstops.elementAt(i).stop;
					int multicount = s.numTickets;
					for (int j = 0 ; j < multicount ; j++) {
						M4Stop mStop = s;
						if (j > 0) mStop = mStop.stops.elementAt(j - 1);
						
						switch (scanObject) {
						case 1: // stop scan
							if (mStop != null && !mStop.isScanned())
								status = true;
							break;
						case 2: // item scan
							if (mStop != null && mStop.getUnscannedItemCount() > 0)
								status = true;
							break;
						}
					}
				}
			}
		}
		
		return status;
	}
	
	/**
	 * Scan-on counts as complete only when the "SCANON" record's "SCANONSTATUS" equals "DONE".
	 */
	private synchronized boolean isScanonCompleted () {
		boolean completed = false;
		M4ExtraData et = M4ExtraData.getExtraData("SCANON");
		if (et != null) {	
			String status = et.getData("SCANONSTATUS");
			if (status != null && status.equals("DONE")) {
				completed = true;
			}
		}
		
		return completed;
	}
	
	/**
	 * Returns true when any finish stop in the route has departed.
	 */
	private synchronized boolean isFinishCompleted () {
	    boolean FINISHCompleted = false;
		Vector<VStop> vstops = VStop.vstops;
	    
		if (vstops != null) {
			int stopcount =  vstops.size();
			VStop vs = null;
			for (int i = 0 ; i < stopcount ; i++) {
				vs = vstops.elementAt(i);
	        	if (vs.stop.isFinishStop() && vs.stop.hasDeparted()) {
	        		FINISHCompleted = true;
	        	}
			}	
		}			
		
		return FINISHCompleted;
	}
	
	private synchronized void resetDemo () {
	}
	
	/**
	 * Returns null outside the checked mode, or when nothing is missing. Otherwise it lists the
	 * missing settings, but its caller only tests for null and shows a fixed toast.
	 */
	private synchronized String checkSetup () {
		StringBuffer sb = null;
		String errmsg = null;
		
		if (M4Flag.isFlash()) {
			sb = new StringBuffer();
			if (!M4Flag.showUnarrive() || !M4Flag.showRedo()) {
				sb.append("\nSet config pos(37)=3");
			}
			List<M4CanMsg> cmlist = VCanMsg.listCanMessages();
			if (cmlist != null) {
				boolean FreeFormFound = false;
				// Looks for a canned message whose name (field 2) is exactly "Free Form".
				for (M4CanMsg cm : cmlist) {
					String name = cm.getStringData(2);
					if (name != null && name.equals("Free Form")) {
						FreeFormFound = true;
						break;
					}
				}
				if (!FreeFormFound) {
					sb.append("\nAdd Free Form to canned message table");
					sb.append("\n" + cmlist.toString());
				}
			}

			if (sb.length() > 0) errmsg = sb.toString();
		}
		
		return errmsg; 
	}

	private synchronized void popCompleteCheckList() { 
		String caption = getString(R.string.main_complete_checklist);
    	new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
	        .setTitle(caption)
            .setNeutralButton(R.string.main_dlg_ok, null)
            .show();
	}
	
	private synchronized void popDownloadInProgress() { 
		// Includes the route's display name when one is known.
		String caption = (VStop.curRouteName != null) ? 
		   getString(R.string.main_download_route) + " " + VStop.curRouteName.getRouteDisplayName() + "...":
		   getString(R.string.main_download_inprogress);
    	new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
	        .setTitle(caption)
            .setNeutralButton(R.string.main_dlg_ok, null)
            .show();
	}
	
	private synchronized void doDump() {
     	new StopManager().stops();
    	new ItemManager().items();
	}
		
	/**
	 * Collects every unacknowledged stop into a single type 0 alert on the current screen. Nothing
	 * happens when new-stop alerts are off or every stop is acknowledged.
	 */
	public synchronized void alertNewStops () {
		Vector <M4Stop> stops = null;
		if (VStop.vstops != null && M4Flag.alertStopNew()) {
			int svsize = VStop.vstops.size();
			for (int i = 0; i < svsize; i++) {
				M4Stop s = VStop.vstops.get(i).stop;
				if (!s.hasAcknowledged()) {
					if (stops == null) stops = new Vector<M4Stop>();
					stops.add(s);
				}
			}
			if (stops != null) {
				new AlertStopUpdate(VStop.curActivity, 0, stops);
			}
		}
	}
	
	/**
	 * Clears the route and aborts the app state before forceExit, which stops a running event and
	 * closes the screen.
	 */
	private synchronized void abort () {
		Toast.makeText(MainActivity.this, R.string.system_abort, Toast.LENGTH_LONG).show();
		VStop.ClearRoute();
		VApplication.Abort();
		forceExit();
	}

}
