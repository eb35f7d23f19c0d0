/*
 * Shows the loaded route's stops as a list with a bar of action icons, working almost entirely
 * through static state on VStop (vstops, curStop, activeStop, curActivity, curRouteList). onCreate
 * builds a RowAdapter over a copy of VStop.getDisplayStops() and the icon grid; it calls finish()
 * when no route is loaded. Tapping a row first stores the stop in VStop.curStop, then opens a
 * detail screen, a ticket-selection dialog or a bus-stop count dialog. The two Handler callbacks
 * insert any stop split off during ticket selection and set splitStop, which onRestart turns into
 * a re-sort. sortRouteList sorts VStop.vstops and then calls redisplay, which reloads the adapter.
 * The static toSortRouteList flag asks for that sort at the next create, restart or bus-stop
 * completion.
 */
package com.zallevio.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.db.FormManager;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RouteList extends ListActivity
{
	/**
	 * Pending-sort request that can be set from outside and also by onRestart when a split
	 * happened; onCreate, onRestart and doneBusStop check it, and sortRouteList clears it before
	 * sorting.
	 */
	public static boolean toSortRouteList = false;
	/**
	 * Set just before a directions or navigation screen is launched and cleared when request 29
	 * returns or the activity restarts.
	 */
	public static boolean inDirection = false;

	/**
	 * Latest raw text of the bus-stop pickup and drop-off fields; they stay null until the user
	 * edits a field, and doneBusStop then substitutes "0".
	 */
	private String pickCount;
	private String dropCount;
	/**
	 * Positive button of the bus-stop dialog, assigned only after the dialog is shown; the text
	 * watchers enable it when their field holds a valid count.
	 */
	Button			dialogOk;
	/**
	 * Icon bar whose cells recompute their enabled state in getView, so onRestart and redisplay
	 * invalidate it to refresh those states.
	 */
	GridView grid;
	
    /**
     * Stays null when onCreate gets no display stops; every use below checks for null first.
     */
    RowAdapter adp;
    
	/**
	 * Prefix for a single-ticket row, e.g. "Ticket:" followed by the ticket; ticketLabels is used
	 * for multi-ticket rows and is followed by " (n)".
	 */
	private String ticketLabel;
	private String ticketLabels;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routelist);

        // Registers this instance in VStop's statics; sortRouteList later passes VStop.curActivity
        // to AlertStopUpdate.
        VStop.curActivity  = this;
        VStop.curRouteList = this;

        // The whole screen depends on a loaded route; without one the else branch finishes the
        // activity at once.
        if (VStop.vstops != null)
        {
        	ImageView mHelp = (ImageView)this.findViewById(R.id.help);
        	mHelp.setOnClickListener(new View.OnClickListener() 
        	{
				@Override
				public void onClick(View v) 
				{
				    HelpDialog.showRouteIcon(RouteList.this, R.string.help_route); 
				}
			});
        	
            ImageView mLogo = (ImageView)this.findViewById(R.id.logo);

            // Profile flags swap the logo and title background, with each view null-checked before
            // it is changed.
            if (M4Flag.isFlash()) 
            {
            	if(mLogo != null) {
            		mLogo.setImageResource(R.drawable.img_fedexorange_med);
            	}
            	View mTitle_bg = findViewById(R.id.title_bg);
            	if (mTitle_bg != null) {
            		mTitle_bg.setBackgroundResource(R.drawable.m4bg_title_grey);
            	}
            }
            else if (M4Flag.isYRC())
            {
            	if (mLogo != null)
            		mLogo.setImageResource(R.drawable.logo_yrc);
            }

            // Builds both labels from the VLabel text: a label "Order" gives "Order:" and "Orders:
            // " followed by the route_multi string; the string resources are used otherwise.
            VLabel vlabel = new VLabel("stop", "ticket");
            if (vlabel != null && vlabel.label != null)
            {
		        ticketLabel = vlabel.label + ":";
		        ticketLabels = vlabel.label + "s" + ":" + " " + getString(R.string.route_multi);
            }
            else
            {
	            ticketLabel = getString(R.string.route_ticket);
	            ticketLabels = getString(R.string.route_multitickets);
            }
            
            // This profile overrides whichever labels were chosen above with the container-tag
            // strings.
            if (M4Flag.isCardinalHealth())
            {
	            ticketLabel = getString(R.string.stop_container_tag);
	            ticketLabels = getString(R.string.stop_containers_tag) + " " + getString(R.string.route_multi);
            }

            // Falls back to the route_empty string; a loaded route replaces it with the current
            // route's display name.
            String title = getString(R.string.route_empty);
            if (VStop.vstops != null)
            {
            	title = VStop.curRouteName.routeDisplayName;

	            // The adapter is built only once per activity instance, over a new ArrayList, so
	            // the adapter's clear/add in redisplay never alters the list returned by
	            // getDisplayStops.
	            if (adp == null)
	            {
	                List<VStop> displayVStops = VStop.getDisplayStops();
	                if (displayVStops != null)
	                {
	                	ArrayList<VStop> models = new ArrayList<VStop>();
		            	models.addAll(displayVStops);
		                adp = new RowAdapter(models);
	                }
	            }
	            if (adp != null)
	            {
		            setListAdapter(adp);
		            // Runs a sort requested before this screen was created; sortRouteList also
		            // reloads the adapter.
		            if (toSortRouteList)
		            {
		            	sortRouteList(null);
		            }

		            // Scrolls so the row at index VStop.topStop() sits at the top of the list.
		            int pos = VStop.topStop();
		            getListView().setSelectionFromTop(pos, 0);

	            	// The geofence is set up only when there is something to show.
	            	VGeoFence.InitGeoFence();	
	            }
            }
         
        	TextView mTitle = (TextView)this.findViewById(R.id.TextView01);
            mTitle.setText(title);
            // Tapping the title opens one of three debug views, chosen by profile flags; when none
            // applies and debugging is off, nothing happens.
            mTitle.setOnClickListener(new View.OnClickListener() 
            {
				@Override
				public void onClick(View v) 
				{
					if (M4Flag.isAmazonLH())
					{
						AmazonDefs.get().dbgInfo(RouteList.this);
					}
					else if (M4Flag.isLW())
					{
						LWDefs.dbgLWStops(RouteList.this);
					}
					else if (M4Flag.enableDebug())
					{
						dbgRouteList();
					}
				}
			});

            // Parallel arrays indexed together by i; each id doubles as the request code for
            // startActivityForResult and as the case label in the icon click switch and
            // onActivityResult.
            int cmdIds[] = {	29, 
      						27, 
      						25, 
      						17, 
      						28,
      						33 };

            String cmdNames[] = {	getString(R.string.act_map), 
                					getString(R.string.act_break), 
                					getString(R.string.act_forms), 
                					getString(R.string.act_picture), 
                					getString(R.string.act_message), 
                					getString(R.string.act_current) };
            
            int cmdIcons[] = {	R.drawable.m4map, 
                    				R.drawable.m4addbreak, 
                    				R.drawable.m4form, 
                    				R.drawable.m4camera,
                    				R.drawable.m4mail, 
                    				R.drawable.img_star };
            
            // Null entries mark icons handled by their own case (forms, current stop) rather than
            // by launching a class.
            Class<?> cmds[] = {	Directions.class, 
            							LongBreakStop.class, 
            							null, 
            							TakePicture.class, 
            							SelectMessages.class, 
            							null };
        	
            ArrayList<ImageIconModel> iconmodels = new ArrayList<ImageIconModel>();
        	// Only ids 27 and 25 get a computed enabled flag here: 27 needs a form named "Break"
        	// and 25 needs at least one "R" form, or FormsLW_DVIR.enabled() under the flag; the
        	// rest use the default constructor.
        	for (int i=0; i<cmdNames.length; i++)
    		{
    			if (cmdIds[i] == 27)
    			{
    				FormManager formMgr = new FormManager();
    				boolean enabled = (formMgr.getForm("Break") != null);
    				iconmodels.add(new ImageIconModel(cmdIds[i], cmdNames[i], cmdIcons[i], cmds[i], enabled));
    			}
    			else if (cmdIds[i] == 25)
    			{
    				boolean enabled = (SelectForm.getFormCount("R") != 0);
    				if (M4Flag.isLW()) 
    					enabled = FormsLW_DVIR.enabled();
    				iconmodels.add(new ImageIconModel(cmdIds[i], cmdNames[i], cmdIcons[i], cmds[i], enabled));
    			}
    			else
    				iconmodels.add(new ImageIconModel(cmdIds[i], cmdNames[i], cmdIcons[i], cmds[i]));
    		}
            
    		grid = (GridView)this.findViewById(R.id.icon_activity);
    		// One column per icon puts all six in a single row.
    		grid.setNumColumns(iconmodels.size());
    		// Overrides getView so each cell is inflated once and its click listener is attached
    		// once, while the position on the icon's tag is updated on reuse.
    		grid.setAdapter(new ImageIconAdapter(this, iconmodels)
    		{
    			public View getView(int position, View convertView, ViewGroup parent)
    			{
    				View rowView = convertView;
    				ImageIconHolder tag;

                    if (convertView == null) 
                    {
                    	rowView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
                    	tag = new ImageIconHolder(rowView);
                        	rowView.setTag(tag);
                    	// The listener reads the position from the view's tag rather than
                    	// capturing it, because a recycled cell may later show another position
                    	// (see the else branch).
                    	tag.mIcon.setTag(Integer.valueOf(position));
                        	tag.mIcon.setOnClickListener(new View.OnClickListener() 
                        	{
    						@Override
    						public void onClick(View v) 
    						{
                    			int pos = (Integer)v.getTag();
                    			ImageIconModel model = getItem(pos);
                    			switch (model.id)
                    			{
	                    			// Id 25 opens either the forms activity or a SelectForm dialog
	                    			// over "R" forms, depending on the same flag used for its
	                    			// enabled state.
	                    			case 25: 
	                    					if (M4Flag.isLW()) {
	                    						startActivity(new Intent(v.getContext(), FormsLW_DVIR.class));
	                    					} else {
	                    						new SelectForm(v.getContext(), "R"); 		
	                    					}
	                    			break;
	                    			case 28: new SelectMessages(v.getContext()); break;
	                    				// The picture screen is started for a result with reftype
	                    				// 0; onActivityResult case 17 saves and posts the returned
	                    				// file.
	                    				case 17: 
									{
										Intent intent = new Intent(v.getContext(), model.cmd);
										intent.putExtra("reftype", 0);
										startActivityForResult(intent, model.id);
									}
									break;
	                    			// Id 33 scrolls to the top stop only while a stop is active;
	                    			// otherwise it scrolls to index 0.
	                    			case 33:
	                    			{
	                    				int idx = 0;
	                    				if (VStop.activeStop != null) 
	                    					idx = VStop.topStop();
	                    				getListView().setSelectionFromTop(idx, 0);
	                    			}
	                    			break;
	                    			
	                    			// Prefers the Directions activity, whose result returns as
	                    			// request 29; otherwise it fires a navigation URI at
	                    			// VDestination's destination, and does nothing when there is
	                    			// no destination.
	                    			case 29:
	                    			{
	                    				if (Directions.isCopilotAvailable(RouteList.this))
	                    				{
	                    					inDirection = true;
	                    					Intent intent = new Intent(v.getContext(), model.cmd);
	    									startActivityForResult(intent, model.id);
	                    				}
	                    				else
	                    				{
	                    					M4Stop destStop = VDestination.getDestination();
	                    					if (destStop != null)
	                    					{
	    		                				inDirection = true;

	                        					// Uses the coordinates from fields 36 and 37 when
	                        					// coordinates are enabled; otherwise it joins the
	                        					// address parts with "+", e.g. "q=12+Main
	                        					// St+Springfield+IL+62701".
	                        					if( M4Flag.useLatLon())
	                        					{
	                        						String lat = destStop.getStringData(36);
	                        						String lon = destStop.getStringData(37);
	                        						lon = "-" + lon;
		                                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
		                                        Uri.parse("google.navigation:q="+lat + "," +lon)));
	                        					}
	                        					else
	                        					{
			                                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
			                                        Uri.parse("google.navigation:q="+VDestination.houseNumber+"+"+VDestination.street+"+"+VDestination.city+"+"+VDestination.state+"+"+VDestination.zipcode)));
	                        					}
	                    					}
	                    				}
	                    			}
	                    			break;

	                    			// Reached by ids 27 and 29, and by 17, 28 and 33 after their
	                    			// case bodies fall through; it opens model.cmd when one is
	                    			// set.
	                    			default: 
                    				if (model.cmd != null)
                    					startActivity(new Intent(v.getContext(), model.cmd)); 
                    				break;
                    			}
                        			}
    						});
    				}
    				else
    				{
    					tag = (ImageIconHolder)rowView.getTag();
    					tag.mIcon.setTag(Integer.valueOf(position));
                    }
                    
        			// Ids 29 and (under the flag) 25 recompute enabled and text on every bind and
        			// write them back into the model, which is why invalidating the grid refreshes
        			// them.
        			ImageIconModel model = getItem(position);
        			
    				if (model.id == 29)
    				{
    					model.enabled = VDestination.isAvailable();
    				}
    				else if (model.id == 25 && M4Flag.isLW()) 
    				{
    					model.enabled = FormsLW_DVIR.enabled();
    					model.txt = getString(R.string.lw_forms);
    				}
                    
                    tag.mTxt.setText(model.txt);	
                    tag.mIcon.setBackgroundResource(model.icon);
                    tag.mTxt.setEnabled(model.enabled);
                    tag.mIcon.setEnabled(model.enabled);
        			
                    return(rowView);
    			}
    		});
        }
        else
        {
        	finish();
        }
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// The stop is stored in VStop.curStop before anything is launched, because the dialogs,
		// callbacks and screens below read it from there.
		VStop model = getModel(position);
		VStop.curStop = model;
		// For a multi-ticket stop, one that has started or completed goes straight to
		// MultiTickets; an untouched one opens a profile-specific ticket-selection dialog whose
		// Handler decides the next screen.
		if (model.stop.numTickets > 1)
		{
			if (model.hasCompleted())
			{
	    			startActivity(new Intent(v.getContext(), MultiTickets.class)); 
	    		}
			else if (model.hasStarted())
			{
	    			startActivity(new Intent(v.getContext(), MultiTickets.class)); 
	    		}
			else
			{
				VStop.vstops.indexOf(VStop.curStop);
				if (VStop.isFXO() || M4Profile.isCourier())
					new SplitTicketsFlash(this, null, selectTicketCallback);
				else if (M4Flag.isJoerns())
					SelectListTickets.get(VStop.curStop).popSelectSubTickets(this, getString(R.string.jrn_multitickets_title), JRNSelectTicketCallback);
				else
					new SelectTickets(this, null, selectTicketCallback);
	    		}
		}
		else
		{
			// A single-ticket stop of types 1, 2, 7, 8 or 9 opens StopDetail, and any other
			// non-bus stop opens ActionList; a bus stop opens the count dialog only while tArrive
			// is 0.
			if (model.stop.istoptype == 1 || 
				model.stop.istoptype == 2 ||
				model.stop.istoptype == 7 ||
				model.stop.istoptype == 8 ||
				model.stop.istoptype == 9 )
			{
				startActivity(new Intent(v.getContext(), StopDetail.class));
			}
			else
			{
				if (VStop.curStop.stop.isBusStop())
				{
					if (VStop.curStop.stop.tArrive == 0)
						doBusStop();
				}
				else 
				{
					startActivity(new Intent(v.getContext(), ActionList.class));
				}
			}
		}
	}
	
	/**
	 * Reads from the activity's list adapter, which is adp; RowAdapter.getView uses this too.
	 */
	private VStop getModel(int position)
	{
		return(((RowAdapter)getListAdapter()).getItem(position));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes match the ids passed to startActivityForResult (29, 17), plus 19, which
		// returns a "scancodes" barcode list.
		switch (requestCode)
		{
			// Marks the tickets matching the scanned barcodes and passes any unmatched barcodes to
			// SelectTickets; with no data the list stays null.
			case 19: 
			{
				ArrayList<String> lstInvalidBarcodes = null;
				if (data != null)
				{
					ArrayList<String> lBarcodes = data.getStringArrayListExtra("scancodes");
					if (lBarcodes != null) lstInvalidBarcodes = VStop.curStop.stop.getTicketsByBarcodes(lBarcodes);
				}
				new SelectTickets(this, lstInvalidBarcodes, selectTicketCallback);
			}
			
			break;

			// Shows the error string returned by the directions screen in an alert when it is
			// non-empty.
			case 29: 
			inDirection = false;
			if (data != null) 
			{
				String errMsg = data.getStringExtra("Copilot");
				if (errMsg.length() > 0) 
				{
					new AlertDialog.Builder(this) 
		    		.setTitle(R.string.directions_err_title) 
		    		.setIcon(android.R.drawable.ic_dialog_alert)
		    		.setMessage(errMsg) 
		    		.setNeutralButton(R.string.btn_ok, null)
		    		.show(); 
				}
			}
			break;
			// Saves the returned file path and comments as media for posting; a null result (e.g.
			// cancelled) does nothing.
			case 17: 
			{
				if (data != null)
					{
					String filePath = data.getStringExtra("filepath");
					String comments = data.getStringExtra("comments");
					VMedia.saveMedia(filePath, comments);
					VMedia.postMedia(null);
					}
				}
			break;
		}
	}
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();

        // Another screen may have taken over VStop.curActivity, so this activity registers itself
        // again when it comes back.
        VStop.curActivity  = this;
        VStop.curRouteList = this;
		inDirection = false;

		// A split during ticket selection added a stop, so returning from it triggers a full
		// re-sort.
		if (VStop.curStop != null)
		{
			if (splitStop) toSortRouteList = true;
		}

        // A sort reloads the adapter; otherwise the rows are only rebound, which picks up status
        // changes made on the other screens.
        if (adp != null)
        {
        		if (toSortRouteList)
	        	{
				sortRouteList(null);
			}
			else
	        	{
	        		adp.notifyDataSetChanged();
	        	}
			int top = VStop.topStop();
			getListView().setSelectionFromTop(top, 0);
		}
       	grid.invalidateViews();
	}
	
    /**
     * Synchronized with sortRouteList. It replaces the adapter's contents with the current display
     * stops, in order; a null result leaves the list empty, and the grid is refreshed too.
     */
    public synchronized void redisplay()
    {
    		if (adp != null)
    		{
    			adp.clear();
    			List<VStop> shownVStops = VStop.getDisplayStops();
    			if (shownVStops != null)
    			{
    				for (VStop vstop : shownVStops)
    				{
    					adp.add(vstop);
    				}
    			}
    		}

    		if (adp != null)
    		{
    			adp.notifyDataSetChanged();
		int top = VStop.topStop();
		getListView().setSelectionFromTop(top, 0);
    		}
    		
		if (grid != null)
		{
			grid.invalidateViews();
		}
    }
    
	/**
	 * Clears the request flag first, even when adp is null. It sorts VStop.vstops by its natural
	 * ordering when there is more than one stop, then refreshes and redisplays. Any exception is
	 * printed and swallowed, so a failure leaves whatever state was reached.
	 */
	public synchronized void sortRouteList(Vector<M4Stop> m4stops)
	{
		try
		{
			toSortRouteList = false;	
	    
			// Saved so that a change of top stop can be detected after the sort.
			VStop prevTopStop = VStop.getTopStop();

			if (adp != null)
			{
				if (VStop.vstops != null)
				{
					if (VStop.vstops.size() > 1)
					{
						Collections.sort(VStop.vstops);
					}
				}
				
				VStop.refresh();

				redisplay();

				VStop curTopStop = VStop.getTopStop();

				// The ETA alert needs a non-null m4stops, a top stop that is a different object
				// after the sort, and the alert flag; calls here pass null, so they never alert.
				if (m4stops != null && prevTopStop != null && curTopStop != null &&
					 prevTopStop != curTopStop && M4Flag.alertStopETA())
				{
		        	Vector<M4Stop> etaStops = new Vector<M4Stop>();
				etaStops.add(curTopStop.stop);
				if (VStop.curActivity != null)
				{
					new AlertStopUpdate(VStop.curActivity, 1, etaStops);
				}
			}
		}
	} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
    
	/**
	 * Binds each VStop to a route_row view, caching child views in a RowHolder kept as the row's
	 * tag.
	 */
	class RowAdapter extends ArrayAdapter<VStop>
	{
		RowAdapter(ArrayList<VStop> models)
		{
			super(RouteList.this, R.layout.route_row, models);
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			RowHolder tag;

            if (convertView == null) 
            {
            		LayoutInflater inflater = getLayoutInflater();
    			rowView = inflater.inflate(R.layout.route_row, parent, false);
            	tag = new RowHolder(rowView);
                rowView.setTag(tag);
            	}
            else
            {
            	tag = (RowHolder)rowView.getTag();
            }
            
            VStop model = getModel(position);

            // istoptype and getTypeStatus() index directly into the icon and colour arrays, so
            // their values must lie within those arrays.
            int icon = VStop.TYPEICONS[model.stop.istoptype];
            tag.mRouteType.setBackgroundResource(icon);

            icon = VStop.TYPECOLORS[model.stop.getTypeStatus()];
            tag.mRouteTypeColor.setBackgroundResource(icon);

            // INVISIBLE rather than GONE keeps the multi-ticket marker's space, so rows stay
            // aligned.
            int visibleMultiple = View.VISIBLE;
            if (model.stop.numTickets <= 1) visibleMultiple = View.INVISIBLE;

            // Field 9 is the stop name; a grouped order with several tickets shows the group_stop
            // text instead.
            String name = model.stop.getStringData(9);
            if (model.stop.isFXOOrder() && model.stop.numTickets > 1) 
            	name = getString(R.string.group_stop);
            tag.mName.setText(name);
            tag.mAddr.setText(model.stop.getAddress());
            	
            // Only month and day of month are compared with today; on a match the date line is
            // hidden.
            Date today = new Date(System.currentTimeMillis());
            if (model.stop.stopDate.getMonth() == today.getMonth() && model.stop.stopDate.getDate() == today.getDate())
            {
                	tag.mDate.setVisibility(View.GONE);
            }
            else
            {
	        		tag.mDate.setText(getString(R.string.route_date) + " " + model.stop.sDate);
	        		tag.mDate.setVisibility(View.VISIBLE);
	    		}
            int showOversized = model.stop.isOversizedShipment() ? View.VISIBLE : View.GONE;
            tag.mOvsersized.setVisibility(showOversized);
            
            // Arrival and departure come from fields 38 and 39, the same fields doneBusStop
            // stamps; whether their strings are empty decides the status text below.
            String window = model.stop.getTimeWindow();
            String ticket;
            String eta = model.stop.sEta;
            String arrTime = M4Util.toTime(model.stop.getStringData(38));
            String depTime = M4Util.toTime(model.stop.getStringData(39));
            int resTicket;
            int resTime;

            tag.mWindow.setText(getString(R.string.route_window) + " " + window);
            // mTime starts hidden on every bind, so a recycled row shows it only where a branch
            // below makes it visible.
            tag.mTime.setVisibility(View.GONE);
            switch (model.stop.istoptype)
            {
                // Type 0: the transit profile shows the vehicle from field 34 and a confirmed
                // time; other profiles show the trailer or trip label with getInfo(34) and a
                // hooked time. Until status is RCT_ICODE_OK, every profile shows the ETA.
                case 0:
                	{
                	if (M4Profile.isTransit())
            		{
		                tag.mTicket.setVisibility(View.VISIBLE);
		                tag.mTicket.setText(getString(R.string.route_vehicle) + " " + model.stop.getStringData(34));
	                    tag.mMultiTickets.setVisibility(View.INVISIBLE);
		                if (model.stop.getStatus() == M4RetCode.RCT_ICODE_OK)
		                    tag.mStatus.setText(getString(R.string.stop_status_confirmed) + " " + depTime);
		                else
		                    tag.mStatus.setText(getString(R.string.route_eta) + " " + eta);
	                }
	            	else
	                {
	                	resTicket = M4Flag.isLW() ? R.string.route_trip : R.string.route_trailer;
	                	resTime = M4Flag.isLW() ? R.string.stop_status_hooked_lw : R.string.stop_status_hooked;

		                tag.mTicket.setVisibility(View.VISIBLE);
		                tag.mTicket.setText(getString(resTicket) + getInfo(34, model));
		                tag.mTicket.setText(getString(resTicket) + " " + getInfo(34, model));
	                    tag.mMultiTickets.setVisibility(View.INVISIBLE);
		                if (model.stop.getStatus() == M4RetCode.RCT_ICODE_OK)
		                    tag.mStatus.setText(getString(resTime) + " " + depTime);
		                else
		                    tag.mStatus.setText(getString(R.string.route_eta) + " " + eta);
	                }
	                break;
                }

                // Types 1 and 2 show the ticket text, with a trailer block appended under one
                // flag. Status -2 shows the ETA and -1 the arrival. Otherwise a departure time
                // uses displayStatusText, an arrival time alone shows the arrival, and with
                // neither the ETA is shown.
                case 1:
                	if (M4Flag.isAmazonLH())
                	{
                	ticket = getDisplayTicket(model.stop) + "\n" + getString(R.string.route_trailer) + getInfo(34, model);
                	}
                	else
                	{
                		ticket = getDisplayTicket(model.stop);
                	}
	                tag.mTicket.setText(ticket);
                    tag.mMultiTickets.setVisibility(visibleMultiple);
	                tag.mTicket.setVisibility(View.VISIBLE);
                    switch (model.stop.getStatus())
                    {
                        case -2: tag.mStatus.setText(getString(R.string.route_eta) + " " + eta); break;
                        case -1: tag.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrTime); break;
                        default: 
                        	if (depTime.length() > 0)
                        		displayStatusText(tag, model.stop, arrTime, depTime);
                        	else if (arrTime.length() > 0)
                        		tag.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrTime);
                        	else
                        		tag.mStatus.setText(getString(R.string.route_eta) + " " + eta);
                        	break;
                    }
                	break;
	            
                case 2:
                	if (M4Flag.isAmazonLH())
                	{
                	ticket = getDisplayTicket(model.stop) + "\n" + getString(R.string.route_trailer) + getInfo(34, model);
                	}
                	else
                	{
                		ticket = getDisplayTicket(model.stop);
                	}
	                tag.mTicket.setText(ticket);
                    tag.mMultiTickets.setVisibility(visibleMultiple);
	                tag.mTicket.setVisibility(View.VISIBLE);
                    switch (model.stop.getStatus())
                    {
                        case -2: tag.mStatus.setText(getString(R.string.route_eta) + " " + eta); break;
                        case -1: tag.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrTime); break;
                        default:
                        	if (depTime.length() > 0)
                        	{
                        		// Under this flag a departed type-2 stop shows a pickup line with
                        		// the departure time instead of the arrival and departure pair.
                        		if (M4Flag.isPizzaHut()) {
                        			tag.mStatus.setText(getString(R.string.stop_status_pickup) + " " + depTime);
                        		} else { 
                        			displayStatusText(tag, model.stop, arrTime, depTime);
                        		}
                        	}
                        	else if (arrTime.length() > 0)
                        		tag.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrTime);
                        	else
                        		tag.mStatus.setText(getString(R.string.route_eta) + " " + eta);
                        	break;
                    }
                	break;

                // Type 3 has no ticket line; once OK it shows began and ended times, or a single
                // departed line for transit.
                case 3: 
	                tag.mTicket.setVisibility(View.GONE);
	                tag.mMultiTickets.setVisibility(View.INVISIBLE);
	                if (model.stop.getStatus() == M4RetCode.RCT_ICODE_OK)
	                {
	                	if (M4Profile.isTransit())
	                		tag.mStatus.setText(getString(R.string.stop_status_departed) + " " + depTime);
	                	else
	                	{
	                    tag.mTime.setVisibility(View.VISIBLE);
	                    tag.mTime.setText(getString(R.string.stop_status_began) + " " + arrTime);
	                    tag.mStatus.setText(getString(R.string.stop_status_ended) + " " + depTime);
	                }
            	}
            	else
            	{
                    switch (model.stop.getStatus())
                    {
                        case -2: tag.mStatus.setText(getString(R.string.route_eta) + " " + eta); break;
                        case -1: tag.mStatus.setText(getString(R.string.stop_status_began) + " " + arrTime); break;
                        default: tag.mStatus.setText(getString(R.string.route_eta) + " " + eta); break;
                    }
                	}
            		break;

                // Type 4 follows type 0 but shows the dropped wording.
                case 4:
                	{
	                	if (M4Profile.isTransit())
	                	{
			                tag.mTicket.setVisibility(View.VISIBLE);
			                tag.mTicket.setText(getString(R.string.route_vehicle) + " " + model.stop.getStringData(34));
	                    tag.mMultiTickets.setVisibility(View.INVISIBLE);
			                if (model.stop.getStatus() == M4RetCode.RCT_ICODE_OK)
			                    tag.mStatus.setText(getString(R.string.stop_status_confirmed) + " " + depTime);
			                else
			                    tag.mStatus.setText(getString(R.string.route_eta) + " " + eta);
	                }
	            	else
	                {
	                	resTicket = M4Flag.isLW() ? R.string.route_trip : R.string.route_trailer;

		                tag.mTicket.setVisibility(View.VISIBLE);
		                tag.mTicket.setText(getString(resTicket) + getInfo(34, model));
	                    tag.mMultiTickets.setVisibility(View.INVISIBLE);
			      	resTime = M4Flag.isLW()? R.string.stop_status_dropped_lw : R.string.stop_status_dropped;
		                if (model.stop.getStatus() == M4RetCode.RCT_ICODE_OK)
		                    tag.mStatus.setText(getString(resTime) + " " + depTime);
		                else
		                    tag.mStatus.setText(getString(R.string.route_eta) + " " + eta);
	                }
	                break;
	                }

                // Type 5 has no ticket line; once OK it shows arrival and departure under
                // StartFinishArrDept, or otherwise a started line with the departure time.
                case 5:
	                tag.mTicket.setVisibility(View.GONE);
	                tag.mMultiTickets.setVisibility(View.INVISIBLE);
	                if (model.stop.getStatus() == M4RetCode.RCT_ICODE_OK)
	                {
	                	if (M4Flag.StartFinishArrDept())
	                	{
		                	if (depTime != null && depTime.length() > 0)
		                	{
		                        tag.mTime.setText(getString(R.string.stop_status_arrived) + " " + arrTime);
		                        tag.mTime.setVisibility(View.VISIBLE);
		                        tag.mStatus.setText(getString(R.string.stop_status_departed) + " " + depTime);
		                	}
		                	else if (arrTime != null && arrTime.length() > 0)
		                	{
		                        tag.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrTime);
		                	}
	                	}
	                	else
	                	{
	                		tag.mStatus.setText(getString(R.string.stop_status_started) + " " + depTime);
	                	}
	                }
	                else
	                {
	                    tag.mStatus.setText(getString(R.string.route_eta) + " " + eta);
	                }
	            	break;

                // Type 6 shows the finished time once OK, and the ETA before that.
                case 6:
                    tag.mTicket.setVisibility(View.GONE);
	                tag.mMultiTickets.setVisibility(View.INVISIBLE);
                    if (model.stop.getStatus() == M4RetCode.RCT_ICODE_OK)
                    	tag.mStatus.setText(getString(R.string.stop_status_finished) + " " + depTime);
                    else
	                    tag.mStatus.setText(getString(R.string.route_eta) + " " + eta);
                	break;

                // Types 7 and 8 share the type-1 layout without the trailer block.
                case 7:
                case 8:
	                tag.mTicket.setText(getDisplayTicket(model.stop));
                    tag.mMultiTickets.setVisibility(visibleMultiple);
	                tag.mTicket.setVisibility(View.VISIBLE);
                    switch (model.stop.getStatus())
                    {
                        case -2: tag.mStatus.setText(getString(R.string.route_eta) + " " + eta); break;
                        case -1: tag.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrTime); break;
                        default: 
                        	if (depTime.length() > 0)
                        		displayStatusText(tag, model.stop, arrTime, depTime);
                        	else if (arrTime.length() > 0)
                        		tag.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrTime);
                        	else
                        		tag.mStatus.setText(getString(R.string.route_eta) + " " + eta);
                        	break;
                    }
                	break;
                // Type 9 shows arrival and departure once OK; otherwise -1 shows the arrival and
                // other statuses show the ETA.
                case 9: 
	                tag.mTicket.setVisibility(View.GONE);
	                tag.mMultiTickets.setVisibility(View.INVISIBLE);
	                if (model.stop.getStatus() == M4RetCode.RCT_ICODE_OK)
	                {
	                    tag.mTime.setVisibility(View.VISIBLE);
	                    tag.mTime.setText(getString(R.string.stop_status_arrived) + " " + arrTime);
	                    tag.mStatus.setText(getString(R.string.stop_status_departed) + " " + depTime);
	                }
	                else
	                {
	                    switch (model.stop.getStatus())
	                    {
	                        case -2: tag.mStatus.setText(getString(R.string.route_eta) + " " + eta); break;
	                        case -1: tag.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrTime); break;
	                        default: tag.mStatus.setText(getString(R.string.route_eta) + " " + eta); break;
	                    }
	                }
                	break;
                default:
                	break;
            }
            
            // Four indicator slots are filled from JRNExtraData only under one flag; a slot with
            // no entry, or with resource 0, is hidden, so the list [a, b] shows slots 0 and 1 and
            // hides slots 2 and 3.
            TextView mIcons[] = new TextView[4];
            mIcons[0] = tag.mPriority1;
            mIcons[1] = tag.mPriority2;
            mIcons[2] = tag.mPriority3;
            mIcons[3] = tag.mPriority4;
            
            List<Integer> indicators = null;
            
            if(M4Flag.isJoerns()){
            	indicators = JRNExtraData.showIndicators(model.stop);
            }

            for(int i = 0; i< 4; i++){
            	TextView mIcon = mIcons[i];
            	int iconRes = 0;
            	
            	if (indicators !=null && i < indicators.size()){
            		iconRes = indicators.get(i);
            	}
            	mIcon.setVisibility(iconRes>0? View.VISIBLE: View.GONE);
	            if (iconRes > 0) mIcon.setBackgroundResource(iconRes);
            }
            
            // A priority above 0 takes the icon slot first, then non-null secure notes; with
            // neither the slot is hidden.
            if(model.stop.priority > 0){
            	tag.mPriority.setBackgroundResource(model.getPriorityIcon(model.stop.priority));
            	tag.mPriority.setVisibility(View.VISIBLE);
            }
            else if(model.stop.getSecureNotes() !=null){
            	tag.mPriority.setBackgroundResource(R.drawable.jrn_notes);
            	tag.mPriority.setVisibility(View.VISIBLE);
            }
            else
                tag.mPriority.setVisibility(View.GONE);
			
            tag.mRouteStatusImage.setBackgroundResource(model.getStatusIcon());
            tag.mRouteStatusColor.setBackgroundResource(model.getStatusColor(true));
		    
            // An order-type icon of 0 means none, so the view is hidden; the order name shows only
            // for orderType 4 when showOrderType allows it.
            if (model.getOrderTypeIcon(model.stop.orderType) == 0)
                tag.mOrder.setVisibility(View.GONE);
		    else
            {
                tag.mOrder.setBackgroundResource(model.getOrderTypeIcon(model.stop.orderType));
			    tag.mOrder.setVisibility(View.VISIBLE);
		    }

            if (model.stop.orderType == 4 && M4Flag.showOrderType(model.stop))
            {
                tag.mOrderName.setText(model.stop.getOrderType());
                tag.mOrderName.setVisibility(View.VISIBLE);
            }
            else
                tag.mOrderName.setVisibility(View.GONE);

            tag.mReservation.setVisibility(model.stop.isReservation() ? View.VISIBLE : View.INVISIBLE);

            // The background is reset on every bind, so a recycled row keeps no earlier
            // background.
            rowView.setBackgroundResource(android.R.color.background_light);
            if (model.stop.hasAttachment())
            {
            	tag.mRouteAttachment.setVisibility(View.VISIBLE);
            	tag.mRouteAttachment.setBackgroundResource(R.drawable.img_attachment);
            }
            else
            {
            	tag.mRouteAttachment.setVisibility(View.GONE);
            }
            
            // The load icon applies only to hook or pickup stops, with full checked before empty;
            // in every other case it is hidden.
            int iconId = 0;
            if (model.stop.isHook() || model.stop.isPickup())
            {
            		if (model.stop.isFullLoad())
            		{
                		iconId = R.drawable.img_full;
                }
            		else
            		if (model.stop.isEmptyLoad())
            		{
                		iconId = R.drawable.img_empty;
            		}
            }
            if (iconId == 0)
            {
            		tag.mLoadType.setVisibility(View.GONE);
            }
            else
	        {
	        		tag.mLoadType.setVisibility(View.VISIBLE);
	        		tag.mLoadType.setBackgroundResource(iconId);
	        }

            return(rowView);
		}
	}
	
	/**
	 * Holds the child views found once per inflated row, so getView does not search the layout on
	 * each bind.
	 */
	final class RowHolder
	{
		View 	mRouteTypeColor;
		ImageView mRouteType;
		
		View 	mRouteStatusColor;
		TextView mRouteStatusImage;
		
		TextView mRouteAttachment;
		TextView mLoadType;
		
		TextView mPriority1;
		TextView mPriority2;
		TextView mPriority3;
		TextView mPriority4;
		
		TextView mPriority;
		TextView mName;
		TextView mAddr;
		TextView mTicket;
		TextView mMultiTickets;
		TextView mStatus;
		TextView mDate;
		TextView mWindow;
		TextView mTime;
		TextView mOrderName;
		TextView mOrder;
		TextView mReservation;
		TextView mOvsersized;
		
		RowHolder(View base)
		{
			mRouteTypeColor = base.findViewById(R.id.route_type_color);
			mRouteType = (ImageView) base.findViewById(R.id.ImageView01);
			
			mRouteStatusColor = base.findViewById(R.id.route_status_color);
			mRouteStatusImage = (TextView) base.findViewById(R.id.route_status_image);
			
			mRouteAttachment = (TextView) base.findViewById(R.id.route_attachment);
			mLoadType = (TextView) base.findViewById(R.id.loadType);
			
			mPriority1 = (TextView) base.findViewById(R.id.route_priority1);
			mPriority2 = (TextView) base.findViewById(R.id.route_priority2);
			mPriority3 = (TextView) base.findViewById(R.id.route_priority3);
			mPriority4 = (TextView) base.findViewById(R.id.route_priority4);

			mPriority =	(TextView) base.findViewById(R.id.route_priority);
			mName =		(TextView) base.findViewById(R.id.TextView06);
			mAddr =		(TextView) base.findViewById(R.id.TextView07);
			mTicket =	(TextView) base.findViewById(R.id.TextView08);
			mDate =		(TextView) base.findViewById(R.id.TextView05);
			mWindow =	(TextView) base.findViewById(R.id.TextView09);
			mTime = 		(TextView) base.findViewById(R.id.TextView10);
			mMultiTickets =	(TextView) base.findViewById(R.id.TextView11);

			mStatus =	(TextView) base.findViewById(R.id.TextView12);
			
			mOrderName = (TextView) base.findViewById(R.id.route_ordername);
			mOrder = (TextView) base.findViewById(R.id.route_order);
			
			mReservation = (TextView) base.findViewById(R.id.reservation);
            mOvsersized = (TextView) base.findViewById(R.id.oversized);
		}

   	}

	/**
	 * A cancelled stop, or one with either rescheduled code, gets a single status line with the
	 * departure time; any other status shows arrival in mTime (made visible) and departure in
	 * mStatus.
	 */
	private void displayStatusText(RowHolder tag, M4Stop stop, String arrTime, String depTime) 
	{
		if (stop.getStatus() == M4RetCode.RCT_ICODE_CN)
		{
	        tag.mStatus.setText(getString(R.string.stop_status_cancelled) + " " + depTime);
		}
		else
		if (stop.getStatus() == M4RetCode.RCT_ICODE_RS || stop.getStatus() == M4RetCode.RCT_ICODE_R3)
		{		
		    tag.mStatus.setText(getString(R.string.stop_status_rescheduled) + " " + depTime);
		}
		else
		{
        	tag.mTime.setText(getString(R.string.stop_status_arrived) + " " + arrTime);
        	tag.mTime.setVisibility(View.VISIBLE);
        	tag.mStatus.setText(getString(R.string.stop_status_departed) + " " + depTime);
		}
	}

	/**
	 * Returns null for a null stop. A multi-ticket stop gives ticketLabels plus the count, e.g.
	 * "... (3)"; otherwise it gives ticketLabel, a space and the ticket, which is the scan code
	 * under one profile.
	 */
	private String getDisplayTicket(M4Stop stop) 
	{
		String displayTicket = null;
		if (stop != null)
		{
			String sTicket = stop.ticket;
	        String replaceTicket = null;
            
			// Field 7 holding exactly two comma-separated parts, such as "123,456", adds a
			// "Replaces: 456" line; "1,2,3" or "123" adds nothing.
			if (M4Flag.isAmazonLH())
			{
				String ticket = stop.getStringData(7);
				if (ticket != null)
				{
					if (ticket.contains(","))
					{
						String tickets[] = ticket.split(",");
						if (tickets != null && tickets.length == 2)
						{
							replaceTicket = tickets[1];
						}
					}
				}
			}
	        if (M4Flag.isCardinalHealth())
	        {
	        	sTicket = stop.getScanCode();
	        }
	        if (stop.numTickets > 1)
	        	displayTicket = ticketLabels + " (" + stop.numTickets + ")";
	        else
	        	displayTicket = ticketLabel + " " + sTicket;
	        
	        if (replaceTicket != null && replaceTicket.length() > 0)
	        {
	        	displayTicket += "\n" + "Replaces: " + replaceTicket;
	        }
		}
		return(displayTicket);
	}
	
	/**
	 * Returns the raw field value, except under one flag, where it builds a block: the trailer
	 * text, then Seal, VRID and Dock/Loc lines.
	 */
	private String getInfo(int info, VStop vstop) 
	{
		String infoData = vstop.stop.getStringData(info);
		M4Stop stop = vstop.stop;
		if (M4Flag.isAmazonLH())
		{
			String trailer = AmazonTrailers.get().getDisplayTrailers(vstop);
			String sealNumber = stop.getExtraData("SealNumber",false);
			String trailerLocation = stop.getExtraData("TrailerLocation",false);
			String vrid = stop.getExtraData("VRID",false);
			// Missing extras become empty strings, so all three lines are appended, some with
			// empty values.
			if (vrid == null) vrid = "";
			if (sealNumber == null) sealNumber = "";
			if (trailerLocation == null) trailerLocation = "";
			StringBuffer sb = new StringBuffer();
			sb.append(" " + trailer);
			if (sealNumber != null) 
			{
				sb.append("\n" + "Seal:" + " " + sealNumber);
			}
			if (vrid != null)
			{
				sb.append("\n" + getString(R.string.stop_vrid) + ":" + " " + vrid);
			}
			if (trailerLocation != null) 
			{
				sb.append("\n" + "Dock/Loc:" + " " + trailerLocation);
			}
			infoData = sb.toString();
		}
		return(infoData);
		}
    
    /**
     * Accepts a string only when it is non-empty after trimming and Integer.parseInt of the
     * untrimmed text gives 0 or more: "0" and "12" pass, while "", "-3", " 5", "abc" and values
     * beyond int range fail.
     */
    private boolean isValidCount(String sCount)
    {
    		boolean valid = false;
    		if (sCount != null && sCount.trim().length() > 0)
    		{
    			int count = 0;
    			try
    			{
    				count = Integer.parseInt(sCount);
    			} 
    			catch (Exception e)
    			{
    				count = -1;
    			}
    			if (count >= 0)
    			{
    				valid = true;
    			}
    		}
    		return(valid);
    }

    /**
     * Builds a dialog with numeric pickup and drop-off fields whose OK button starts disabled.
     * Each watcher checks only its own field, so the most recently edited field decides whether OK
     * is enabled. OK calls doneBusStop.
     */
    private void doBusStop()
    {
		final LayoutInflater factory = getLayoutInflater();
		final View vkeyin = factory.inflate(R.layout.keyin_2edit, null);

		TextView lEdit1 = (TextView)vkeyin.findViewById(R.id.ledit1);
		lEdit1.setText(R.string.tsc_pickup);
		
		EditText mEdit1 = (EditText)vkeyin.findViewById(R.id.edit1);
		mEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);
		mEdit1.addTextChangedListener(new TextWatcher() 
		{
	    	        @Override
	    	        public void onTextChanged(CharSequence s, int start, int before, int count) 
	    	        {
	    	        }
		
	    	        @Override
	    	        public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	    	        {
	    	        }
		
	    	        @Override
	    	        public void afterTextChanged(Editable s) 
	    	        {
	    	        		pickCount = s.toString();
                dialogOk.setEnabled(isValidCount(pickCount));
		}
	    });

		TextView lEdit2 = (TextView)vkeyin.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView)vkeyin.findViewById(R.id.edit2);
		lEdit2.setText(R.string.tsc_dropoff);
		mEdit2.setInputType(InputType.TYPE_CLASS_NUMBER);
		mEdit2.addTextChangedListener(new TextWatcher() 
		{
	    	        @Override
	    	        public void onTextChanged(CharSequence s, int start, int before, int count) 
	    	        {
	    	        }
		
	    	        @Override
	    	        public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	    	        {
	    	        }
		
	    	        @Override
	    	        public void afterTextChanged(Editable s) 
	    	        {
	    	        	dropCount = s.toString();
                dialogOk.setEnabled(isValidCount(dropCount));
		}
	    });
        
    	// getButton is called after show() because the dialog's buttons are not available before
    	// then; it must also run before any edit, since the watchers dereference dialogOk.
    	dialogOk = new AlertDialog.Builder(this)
    					.setTitle(VStop.curStop.stop.getStringData(9))
					.setView(vkeyin)
            			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() 
            			{
            				public void onClick(DialogInterface dialog, int whichButton) 
            				{
                    	            doneBusStop();
            				}
            			}
            			).show().getButton(AlertDialog.BUTTON_POSITIVE);
    	dialogOk.setEnabled(false);
    }

    /**
     * Records the bus stop in one step. One Date stamps both arrival (38) and departure (39); the
     * arrival is sent, the status set to OK and the counts stored as signer text, then the
     * departure is sent. The active stop is then cleared and the list refreshed.
     */
    private void doneBusStop()
    {
    		if (pickCount == null) pickCount = "0";
    		if (dropCount == null) dropCount = "0";

    		Date date = new Date();

    	    VStop.curStop.stop.setTime(38, date);
    		MobilSend.Arrive(VStop.curStop.stop);
    		VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_OK);
    		
    		// Missing counts were set to "0" above, so pickup "3" with an untouched drop-off field
    		// gives "P:3,D:0".
    		String count = "P" + ":" + pickCount + "," + "D" + ":" + dropCount;
    		VStop.curStop.stop.setSigner(count, null);
    		
    		VStop.curStop.stop.setTime(39, date);
    		MobilSend.Depart(VStop.curStop.stop);
    	
		VStop.activeStop = null;

    	if (adp != null)
    	{
    		if (toSortRouteList)
        	{
    			sortRouteList(null);
    		}
    		else
        	{
        		adp.notifyDataSetChanged();
        	}
    		getListView().setSelectionFromTop(VStop.topStop(), 0);
    	}
    }

	/**
	 * arg1 is -1 when no stop was split off; otherwise it is the index in VStop.vstops of the new
	 * VStop, which is inserted into the adapter at that same index.
	 */
	private Handler selectTicketCallback = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			int idx = msg.arg1;
			splitStop = false;
			if (idx == -1)
			{
				startActivity(new Intent(RouteList.this, MultiTickets.class));
	}
			else
			{
				// Marks the split so that onRestart re-sorts the full list when the user comes
				// back.
				splitStop = true;
				adp.insert((VStop)VStop.vstops.elementAt(idx), idx);
				if (M4Flag.isPizzaHut() && VStop.vstopUnSelected != null) {
					M4Stop ustop = VStop.vstopUnSelected.stop;
					int numTickets = ustop.numTickets;
				}
				// The next screen depends on how many tickets remain on the current stop after the
				// split.
				if (VStop.curStop.stop.numTickets > 1)
				{
					startActivity(new Intent(RouteList.this, MultiTickets.class));
				}
				else
				{
					startActivity(new Intent(RouteList.this, StopDetail.class));
				}
			}
        }
	};
	
	/**
	 * Set by the two selection callbacks and read in onRestart.
	 */
	private boolean splitStop = false;
	
	/**
	 * Handles the tickets picked from the Joerns multi-ticket list and splits
	 * them off the current stop when only part of them was selected.
	 */
	private Handler JRNSelectTicketCallback = new Handler() 
	{
		// arg1 is the number of tickets selected, and 0 does nothing beyond marking selection
		// done. When every ticket is selected idx stays -1 and MultiTickets opens. Otherwise the
		// stop's selection is cleared, the chosen tickets are marked, and doSplitTickets returns
		// the index of the new stop. For example, 2 of 5 tickets splits the stop, while 5 of 5
		// does not.
		public void handleMessage(Message msg) 
		{
			int numSelectedTickets = msg.arg1;

			VStop.curStop.doneSelectTickets = true;
			splitStop = false;

			if(numSelectedTickets > 0)
				{
				int idx = -1;
				if (numSelectedTickets != VStop.curStop.stop.numTickets)
					{
					List<M4Stop> stops = SelectListTickets.get(VStop.curStop).getSelectedTickets();
					VStop.curStop.stop.updateSelectedTickets(null);
					for(M4Stop stop: stops){
						VStop.curStop.stop.updateSelectedTickets(stop.ticket, true);	
					}
				
					idx = VStop.curStop.doSplitTickets();
				}
								
				if (idx == -1)
					{
					startActivity(new Intent(RouteList.this, MultiTickets.class));
				}
				else
					{
					splitStop = true;
					adp.insert((VStop)VStop.vstops.elementAt(idx), idx);
					if (VStop.curStop.stop.numTickets > 1)
					{
						startActivity(new Intent(RouteList.this, MultiTickets.class));
					}
					else
					{
						startActivity(new Intent(RouteList.this, StopDetail.class));
						}
					}
				}				
			}

		
	};	
	
	/**
	 * Builds one entry per stop, for example "07 P 1234 2" then a tab and "A *" (arrived, not
	 * departed). Route extra data is appended after the entries, and the dialog opens only when
	 * the text is non-empty.
	 */
	private void dbgRouteList()
	{
		if (VStop.vstops != null)
		{
			StringBuffer sb = new StringBuffer();
			for (VStop vstop1: VStop.vstops)
			{
				M4Stop lstop = vstop1.stop;
				String  dropno = lstop.getStringData(3);
				String  serialno = lstop.serialno;
				int numTickets = lstop.numTickets;
				// Takes the first character of field 23, if any.
				String type = lstop.getStringData(23);
				type = (type.length() > 0) ? type.substring(0, 1) : type;
				String flagArrive, flagDepart;
				if (lstop.tArrive > 0)
					flagArrive = "A";
				else
					flagArrive = "*";
				if (lstop.tDepart > 0)
					flagDepart = "D";
				else
					flagDepart = "*";
				sb.append(String.format("%s %s %s %d\n"+"\t"+"%s %s\n", dropno, type, serialno, numTickets, flagArrive, flagDepart));
			}
			
			String extraData = dbgExtraData();
			if(extraData != null){
				sb.append(extraData);
			}
			
			if (sb.length() > 0) new AlertDialog.Builder(this).setTitle("RouteList").setMessage(sb.toString()).show();
		}
	}
	
	/**
	 * Lists the "ROUTE_" extra data as "name=value" lines in the map's key order, with null values
	 * shown as empty; it returns null when there is no such data.
	 */
	private String dbgExtraData()
	{
	    String extra = null;
	    
		M4ExtraData RouteExtraData = M4ExtraData.getExtraData("ROUTE_");

		if(RouteExtraData != null && RouteExtraData.data != null){
			StringBuffer sb = new StringBuffer();
			sb.append("Route Extra Data:");
			Map<String, String> extraData = RouteExtraData.data;
			for (String name : extraData.keySet()){
				String data = extraData.get(name);
				if(data == null){
					data="";
				}
				sb.append(String.format("\n%s=%s", name, data));
			}
			extra = sb.toString();
		}

		return extra;
	}
}
