/*
 * Shows the scan list for the current stop group and drives scanning, manual key-in, signature and
 * departure for it. init builds scanObjects, with one ScanItem per item that needs a scan plus one
 * per added scancode, and refreshList filters that list into a RowAdapter according to the Show
 * Scanned box. Scans come in three ways: by broadcast while the screen is resumed, by scanner
 * activity results (request 19), or through the key-in dialog. Each path sets _scancode and then
 * calls scanned or scannedForCVSRetail, which marks the match through scanOff, records its stop id
 * in lstScannedStopIds and records arrival when the current stop has not yet arrived. endProcess
 * checks that everything is scanned and, when required, signed; departAll then sends the pending
 * arrival, added-item and depart messages, and the screen closes.
 */
package com.zallevio.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.comm.MobilSend;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.managers.CssScanManager;
import com.zallevio.managers.OmniDefsManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.utils.UIUtility;
import com.zallevio.utils.VRetCode;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VItem;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Most methods are synchronized on the activity. Much of the state they use sits in static fields
 * of VStop and VItem, such as curActivity, curStop, activeStop and curItem, which other screens
 * like ItemDetail and Signature also read and write.
 */
public class OmniScanList extends ListActivity {
	
	
	/**
	 * Counts taps on the debug image; it is static, so the count persists across instances of this
	 * screen, and from the third tap onward each tap opens dbgData.
	 */
	private static int dbgCount;
	
	public static final String SOURCE_TAG = "com.symbol.datawedge.source";
    /**
     * Extra key holding the decoded barcode text in the scan broadcast handled by
     * myBroadcastReceiver.
     */
    public static final String DATA_STRING_TAG = "com.symbol.datawedge.data_string";
    public static final String LABEL_TYPE_TAG = "com.symbol.datawedge.label_type";
    /**
     * Broadcast action that the receiver registered in onResume filters on.
     */
    public static final String BARCODE_READ_HANDLER_TAG = "com.cvsstore.picknpackmobile.action";
	
	/**
	 * Set by popKeyin from UIUtility.hasScanner(); when true, a newline in the key-in text is
	 * taken as the end of a hardware scan and triggers an immediate match.
	 */
	private boolean hasScanner;

	/**
	 * Caches the views of one list row and sets the row layout by mode. The status colour strip is
	 * aligned to the customer-name line on isCVSRetail pickup stops and to the tote line
	 * otherwise, and its bottom is aligned to the instructions line in isCVSRetail mode or to the
	 * status line otherwise.
	 */
	public final class ItemRowHolder {
		public TextView mCode;
		public TextView mStatus;
		public TextView mStatusColor;
		public TextView mToteID;
		public TextView mDeliveryCustName;
		public TextView mInstructions;
		public CheckBox mcheckbox;
		
		public ItemRowHolder(View row) {			
			mCode = (TextView)row.findViewById(R.id.item_code_value);
			mStatus = (TextView)row.findViewById(R.id.item_status_value);
			mStatusColor = (TextView)row.findViewById(R.id.item_status_color);
			mToteID = (TextView)row.findViewById(R.id.item_tote_id);
			mDeliveryCustName = (TextView)row.findViewById(R.id.item_delcustname);
			mInstructions = (TextView) row.findViewById(R.id.item_instructions);
			// Each branch removes the old ALIGN_TOP rule before adding the new one, so a layout
			// params object never carries two conflicting anchors.
			if (M4Flag.isCVSRetail() && VStop.getCurM4Stop().isPickup()) {
				mDeliveryCustName.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams r_params = (RelativeLayout.LayoutParams) mStatusColor.getLayoutParams();
				r_params.removeRule(RelativeLayout.ALIGN_TOP);
				r_params.addRule(RelativeLayout.ALIGN_TOP, R.id.item_delcustname);
				mStatusColor.setLayoutParams(r_params);
			} else {
				mDeliveryCustName.setVisibility(View.GONE);
				RelativeLayout.LayoutParams r_params = (RelativeLayout.LayoutParams) mStatusColor.getLayoutParams();
				r_params.removeRule(RelativeLayout.ALIGN_TOP);
				r_params.addRule(RelativeLayout.ALIGN_TOP, R.id.item_tote_id);
				mStatusColor.setLayoutParams(r_params);
			}
			
			if (M4Flag.isCVSRetail()) {
				mInstructions.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams r_params = (RelativeLayout.LayoutParams) mStatusColor.getLayoutParams();
				r_params.removeRule(RelativeLayout.ALIGN_BOTTOM);
				r_params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.item_instructions);
				mStatusColor.setLayoutParams(r_params);
			} else {
				mInstructions.setVisibility(View.GONE);
				RelativeLayout.LayoutParams r_params = (RelativeLayout.LayoutParams) mStatusColor.getLayoutParams();
				r_params.removeRule(RelativeLayout.ALIGN_BOTTOM);
				r_params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.item_status_value);
				mStatusColor.setLayoutParams(r_params);
			}
			
			mcheckbox = (CheckBox)row.findViewById(R.id.checkBox1);
			// Clicks never change scan state directly: the box is reset to the model's state, and
			// the only action is the unscan confirmation.
			mcheckbox.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					CheckBox mcb = (CheckBox)v;
					// The tag is the row position, which RowAdapter.getView sets on every bind, so
					// a recycled row resolves to its current model.
					int itemId = (Integer)v.getTag();
					ScanItem model = getModel(itemId);
					boolean live = isLive();
					// In live mode, tapping a scanned row keeps it checked and asks for
					// confirmation to unscan, and tapping an unscanned row unchecks it again, so
					// only a real scan can check a row.
					if (live) {
						if (model.isScanned()) {
							mcb.setChecked(true);
							popUnscan(model);
						} else {
							mcb.setChecked(false);
						}
					} else {
						// Outside live mode the box just mirrors isScanned.
						mcb.setChecked(model.isScanned());
					}
				}
		
			});
			
		}
		
	}
	
	/**
	 * Filled by hasAllScanned with the items still unscanned, null when all are scanned.
	 * setUnscannedItemStatus consumes this list and sets it back to null, so hasAllScanned must
	 * run first.
	 */
	private List<ScanItem> lstUnscanned=null;
	/**
	 * Every row source for the list: the items that need a scan plus the added scancodes. init
	 * rebuilds it, and unScan and addNewOrder change it.
	 */
	private List<ScanItem> scanObjects = null;
	/**
	 * Stop ids scanned during this visit, in first-scan order; toSign uses element 0 and setSigner
	 * applies the signature to each. A null list means nothing has been scanned yet, which
	 * isOKToSign relies on.
	 */
	private List<String> lstScannedStopIds = null;
	/**
	 * Current list adapter, null when the filtered list is empty; getModel and onListItemClick
	 * read rows through it.
	 */
	private RowAdapter adp;
	/**
	 * Set when setUnscannedItemStatus cancels a stop; departAll then calls refreshRouteList, which
	 * clears it.
	 */
	private boolean refreshRouteList = false;
	private GridView grid;
	private CheckBox mShowCheckBox;

	private String label_item;
	private String label_itemscancode;
	/**
	 * Uppercased scancode being processed; scanned, scannedForCVSRetail, popNewPackage and
	 * popWrongItem read this field rather than their argument, so callers set it first.
	 */
	private String _scancode;

	/**
	 * Status codes offered by popItemStatus, index-aligned with arrStatusTexts; both are static,
	 * built once and shared by all instances.
	 */
	private static List<Integer> statusICodes;
	private static String[] arrStatusTexts;
	/**
	 * Status given to unscanned items by setUnscannedItemStatus; initItemStatus resets it to 0 and
	 * popItemStatus sets it from statusICodes.
	 */
	private int selectedItemStatus;
	
	// Keyin dialog box
 	private EditText mEdit1;
 	/**
 	 * Positive button of the key-in dialog; it is assigned only after show(), and the text watcher
 	 * enables or disables it as the input changes.
 	 */
 	private Button dialogOk;
 	
 	/**
 	 * Handles scan broadcasts while the screen is resumed: it strips newlines, trims the text and
 	 * passes it to processScannedBarCode only when the arrival gate allows processing.
 	 */
 	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
       	 // Starts true, so if any lookup in the try block throws before the gate is computed, the
       	 // scan is still processed.
       	 boolean flagProcess = true;
       	 if ((intent.getAction()!=null) && (intent.getAction().contentEquals(BARCODE_READ_HANDLER_TAG))) {      		     		
             String dataString = intent.getStringExtra(DATA_STRING_TAG);
             dataString = dataString.replace("\n","").trim();
             
             try {
                VStop curStop = VStop.getCurStop();
                M4Stop _curM4Stop = VStop.getCurM4Stop();
                M4Stop _matchStop = curStop.getMatchStop(_curM4Stop);
                // A scan is accepted only while the current stop has not completed and no other
                // displayed stop is arrived but not departed.
                boolean toArrive = !(curStop.hasCompleted() || areThereOtherLiveStops());
                flagProcess = toArrive;
                // For a stop of istoptype 1 whose match stop has istoptype 2, the match stop must
                // also have departed; the command grid uses the same rule to enable its buttons.
                if ((_curM4Stop.istoptype==1) &&(_matchStop!=null) && (_matchStop.istoptype==2)) {
                	flagProcess = (toArrive && _matchStop.hasDeparted());
                }
             } catch (Exception e) { }
             
             if (flagProcess)  {
                // The current stop becomes the active stop before the scan is processed.
                VStop.activeStop = VStop.getCurStop();
                processScannedBarCode(dataString);
             }
          }
        }

     };
     
	/**
	 * Normalizes the scan with removeExtraChars, uppercases it and matches it against the list; a
	 * null after normalizing is ignored. A hit refreshes the rows and, on a delivery stop, may
	 * launch ID capture or signature. A miss offers to add the code when M4Flag.canScanAdd allows
	 * it and otherwise reports a wrong item.
	 */
	private void processScannedBarCode(String data) {
		String scanString = OmniDefsManager.get().removeExtraChars(data, null);
		if (scanString != null) {
			scanString = scanString.toUpperCase();
			if (isValid(scanString)) {
				_scancode = scanString;
				if (M4Flag.isCVSRetail() ? scannedForCVSRetail("S") : scanned("S")) {
					refreshList();
					if (VStop.getCurM4Stop().isDelivery()) {
						checkForSignIDPhoto(scanString);
					}
				} else if (M4Flag.canScanAdd(VStop.getCurM4Stop())) {
					popNewPackage();
				} else {
					popWrongItem();
				}
			} else {
				echoInvalidScancode();
				// The scanner activity is reopened unless isCVSRetail is set and DataWedge is
				// installed; in that case the next scan is awaited through the receiver.
				if (!M4Flag.isCVSRetail() || !VApplication.isDataWedgeInstalled(this)) {
					toScan();
				}
			}
		}
	}
	
	@Override
	public synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scanon_omni);
		TextView tv = (TextView)findViewById(R.id.TextView01);

		String t = null;
		// A label defined through VLabel overrides the string resource; the scancode label follows
		// the same rule, with the resource as the default.
		if ((t = VLabel.getLabel("item", "item")) != null) {
			label_item = t;
		} else {
			label_item = getString(R.string.item_viewitem);
		}		
		label_itemscancode = getString(R.string.item_scancode);
		if ((t = VLabel.getLabel("item", "scancode")) != null) {
			label_itemscancode = t;
		}
		
		// The current stop is loaded if needed before the title, customer name and init read it.
		if (VStop.getCurM4Stop()==null) VStop.initCurStop();
		
		String routeId = "";		
		// The route id is the third dash-separated part of the first route name, e.g. "A-B-C"
		// gives "C", so the name needs at least three parts.
		String pdid = M4Stop.RouteNames[0];		
		if (pdid != null) {
			String[] arrHeads = pdid.split("-");
			routeId = arrHeads[2];
		}		
		String title = VStop.getCurM4Stop().isPickup() ? 
				String.format(getString(R.string.omni_title_pickup), routeId) :
				String.format(getString(R.string.omni_title_delivery), routeId);		
		tv.setText(title);
		
		((TextView)findViewById(R.id.facility_name)).setText(VStop.getCurM4Stop().getCustomerName());
		
		VStop.curActivity = this;

		init();
		
        if (!VApplication.isScannerInsalled(this) && !M4Flag.useScandit()) {
           new AlertDialog.Builder(this)
            .setTitle("No Scanner")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage("Please install Barcode Scanner + Simple app. Scandit/DataWedge are not available on this device")
            .setCancelable(false)
            .setPositiveButton(R.string.btn_yes, null)
            .show();
        }
  	
		// 24: set as next, 16: signature, 40: key in, 19: scan barcode, 22: depart
		int[] arrCommands = { 
				24,
				16,
        		40,
        		19,				
        		22
				};
		String[] arrCaps = { 
				getString(R.string.act_setasnext),
				getString(R.string.act_signature),
				getString(R.string.act_keyin),
				getString(R.string.act_scanbarcode),				
				getString(R.string.btn_depart)				
				};		
		int[] arrIcons = {
				R.drawable.m4setnext,
				R.drawable.m4moditem,
				R.drawable.m4keyin,
				R.drawable.m4barcode2,
				R.drawable.m4process
		};		
		List<ImageIconModel> data = new ArrayList<ImageIconModel>();		
		// Commands 16 and 24 are hidden in isCVSRetail mode, and 19 is hidden too when DataWedge
		// is installed. arrCommands, arrCaps and arrIcons are read by the same index, so they must
		// stay in step.
		for (int i=0; i<arrCommands.length; i++) {
			if (arrCommands[i] == 16 && M4Flag.isCVSRetail()) continue;
			if (arrCommands[i] == 24 && M4Flag.isCVSRetail()) continue;
		    if (arrCommands[i] == 19 && M4Flag.isCVSRetail() && VApplication.isDataWedgeInstalled(this))
		    	continue;
			data.add(new ImageIconModel(arrCommands[i], arrCaps[i], arrIcons[i], null));
		}
		grid = (GridView)findViewById(R.id.GridView01);
		int modelSize = data.size();
		// One column per visible command; e.g. isCVSRetail with DataWedge leaves only 40 and 22,
		// so the grid has two columns.
		grid.setNumColumns(modelSize);
		
		grid.setAdapter(new ImageIconAdapter(this, data) {
				public View getView(int position, View convertView, ViewGroup parent) {
					ImageIconHolder holder;
					if (convertView==null) {
						convertView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
						holder = new ImageIconHolder(convertView);
						convertView.setTag(holder);
						// The click listener is created once per inflated cell and dispatches by
						// the position tag, which is reset whenever the cell is reused below.
						holder.mIcon.setTag(position);
						holder.mIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int pos = (Integer)v.getTag();
								final ImageIconModel model = getItem(pos);
								switch(model.id) {
								case 24:
									popSetAsNext(model);									
									break;									
								case 16:
									toSign();
									break;
								case 40:
									// Key-in, scan and depart each point VStop.activeStop at the
									// current stop before acting; set-as-next and signature do
									// not.
									VStop.activeStop = VStop.getCurStop();
									popKeyin();
									break;
								case 19:
									VStop.activeStop = VStop.getCurStop();
									toScan();
									break;
								case 22:
									VStop.activeStop = VStop.getCurStop();
									endProcess();									
									break;
								}
							} 
						});
					} else {
						holder = (ImageIconHolder)convertView.getTag();
						holder.mIcon.setTag(position);
					}
					ImageIconModel model = getItem(position);
					VStop curStop = VStop.getCurStop();					
					M4Stop _curM4Stop = VStop.getCurM4Stop();
					M4Stop _matchStop = curStop.getMatchStop(_curM4Stop);
					
					// Enablement is recomputed on every bind with the same arrival gate as the
					// scan receiver and then narrowed per command: signature needs isOKToSign,
					// depart needs the stop not yet departed, and set-as-next needs
					// toEnableSetNext.
					boolean enabled = !(curStop.hasCompleted() || areThereOtherLiveStops());
					if ((_curM4Stop.istoptype==1) &&(_matchStop!=null) && (_matchStop.istoptype==2)) {
						enabled = (enabled && _matchStop.hasDeparted());
					}				
									
					switch(model.id) {
					case 16:
						enabled = (enabled && isOKToSign());
						break;
					case 22:
						enabled = (enabled && !_curM4Stop.hasDeparted());
						break;
					case 24:
						enabled = (enabled && VStop.curStop.toEnableSetNext());
						break;
					}
					holder.mTxt.setText(model.txt);
					holder.mIcon.setBackgroundResource(model.icon);
					holder.mTxt.setEnabled(enabled);
					holder.mIcon.setEnabled(enabled);
					return convertView;
				}			
		});
			
		HelpDialog.showLogo(this, (ImageView)findViewById(R.id.help));
		
		// The Show Scanned box refilters the list on every change, switching between all rows and
		// only the unscanned ones.
		mShowCheckBox = (CheckBox)findViewById(R.id.checkBox1);
		mShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton v,
					boolean isChecked) {
				refreshList();				
			}			
		});
		mShowCheckBox.setText("Show Scanned");
		mShowCheckBox.setChecked(false);
		// A departed stop starts with the box checked; because the listener is already attached,
		// the change runs refreshList.
		if ((VStop.getCurM4Stop()!=null) && ((VStop.getCurM4Stop().hasDeparted())))
				mShowCheckBox.setChecked(true);
		
		// three taps on the debug image show the scan list
		ImageView iv3 = (ImageView) findViewById(R.id.img_dbg);
		if (iv3 != null) iv3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every tap increments the counter, and the scan-list dump opens once it reaches
				// three.
				dbgCount++;
				if(dbgCount>=3) dbgData();	
			}			
		});		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		
        // The receiver is registered only while the screen is in the foreground; onPause
        // unregisters it, so the two calls must stay paired.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        intentFilter.addAction(BARCODE_READ_HANDLER_TAG);
        registerReceiver(myBroadcastReceiver, intentFilter);					
	}
	
	@Override
	public synchronized void onPause() {
		super.onPause();
		unregisterReceiver(myBroadcastReceiver);
	}	
	
	@Override
	public synchronized void onRestart() {
		super.onRestart();
		
		// On return from ItemDetail, an item left with a status above RCT_ICODE_OK makes the group
		// arrive if its stop has not arrived, marks that stop RCT_ICODE_IE and then writes the
		// saved item status back.
		if (VStop.curActivity instanceof ItemDetail) {
			if (VItem.curItem != null) {
				int s = VItem.curItem.getStatus();
				M4Stop stop = VItem.curItem.stop;
				if (stop != null) {
					if (s > M4RetCode.RCT_ICODE_OK) {
						VStop.activeStop = VStop.getCurStop();
						if (!stop.hasArrived() && !stop.hasTempArrived()) {
							arriveAll(0);
						}
						stop.setStatus(M4RetCode.RCT_ICODE_IE, false);
						VItem.curItem.setStatus(s);						
					}
				}
			}
		}
		// The list and grid are rebuilt from the model because the item's status may have changed
		// on the detail screen.
		init();
		refreshList();
		
		if (grid != null) grid.invalidateViews();
		
		VStop.curActivity = this;
		// Clears the shared VItem selection so the next ItemDetail start comes from a fresh
		// onListItemClick.
		VItem.curItem = null;
		VItem.itemno = 0;
		VItem.ItemCmd = 0;
	}
	
	@Override
	public void onBackPressed() {		
		// Back leaves only when no stop in the group is live; otherwise a dialog asks the user to
		// finish scanning first.
		if (!isLive()) {
			super.onBackPressed();
		} else {
			int resId = M4Flag.isCVSRetail() ? R.string.p_cvsra_prompt_scan_completion 
				: R.string.p_prompt_scan_completion;
				new AlertDialog.Builder(this).setTitle(R.string.p_unfinished_scans)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(true)
				.setMessage(resId)
				.setPositiveButton(R.string.btn_ok, null)
				.show();
		}
	}	
		
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case 16: // signature
				if (intent != null) {
					String signerName = intent.getStringExtra("signer");
					String soundfile = intent.getStringExtra("filepath");
 					if (soundfile != null) VMediaManger.saveSignature(soundfile, signerName);
					// setSigner stamps each stop in lstScannedStopIds with the signer, updates its
					// status and temp-departs it.
					setSigner(signerName, soundfile);
					resetScanStops();
				}
				break;
	        case 19: // scan barcode
	        	/* handle scan result */
	            if (intent!=null) {
	            	String contents = intent.getStringExtra("SCAN_RESULT");	
		        	// The scanner result goes through the same normalize, validate and match steps
		        	// as a broadcast scan.
		        	String scanString = OmniDefsManager.get().removeExtraChars(contents, null);
		        	if (scanString != null) {
		        		scanString = scanString.toUpperCase();
		        		if (isValid(scanString)) {
		        			_scancode = scanString;
							boolean scanHit = M4Flag.isCVSRetail() ?	scannedForCVSRetail("S") : scanned("S");
							if (scanHit) {
								if (M4Flag.isCVSRetail() && VStop.getCurM4Stop().isDelivery()){
									checkForSignIDPhoto(scanString);
								}
			        		
			        			// After a hit the scanner reopens until hasAllScanned reports
			        			// nothing left, which gives a continuous scan loop.
			        			if (!hasAllScanned()) toScan();			        		
			        		} else if (M4Flag.canScanAdd(VStop.getCurM4Stop())) {
								popNewPackage();
							} else {
								popWrongItem();
							}		        		
		        		} else {
							echoInvalidScancode();
			        		// An invalid code is announced and the scanner reopened.
			        		toScan();
						}
		        	}
	            }	        		        		        		
	        	break;		
			case 74: // ID capture
				if (intent != null) {
					// IDCapture returns the scancode it was launched with and an unscan flag; if
					// several list items share that code, the last one becomes the match.
					boolean unscan = intent.getBooleanExtra("unscan", false);
					String scancode  = intent.getStringExtra("scancode");
					ScanItem match = null;
					for(ScanItem item : scanObjects) {
						if(scancode.equals(item.getScancode())) {
							match =  item;
						}
					}
					
					if(unscan &&  match!=null)  {
						unScan(match);
					} else {	
						// Otherwise the stop's signature requirement is checked again, and the
						// signature screen opens when SIG is required and no item in the list has
						// signed.
						String sigreq = match.getItem().stop.getSignatureIDPhotoReq();
						if (sigreq.contains("SIG")) {
							if (!match.hasStopSigned()) {
								startActivityForResult(new Intent(this, Signature.class), 16);
							}
						}
					}
				}				
				break;
			}
		}
	}
	
	/**
	 * Confirms, then makes the current stop active and redraws the grid so the command states are
	 * recomputed.
	 */
	private synchronized void popSetAsNext(final ImageIconModel model) {
		new AlertDialog.Builder(this).setTitle(R.string.stop_setasnext)
           .setIcon(android.R.drawable.ic_dialog_info)
           .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface di, int which) {
        		   VStop.setActive(VStop.curStop);
        		   model.enabled = false;
        		   grid.invalidateViews();
        	   }
           }).show();		
	}
	
	/**
	 * The depart path. In live mode it requires everything to be scanned, then (outside
	 * isCVSRetail) everything to be signed when a signature is required, before it departs and
	 * closes the screen. Outside live mode it only reports unscanned items. hasAllScanned also
	 * fills lstUnscanned, which the No button of popNotScanned passes to setUnscannedItemStatus.
	 */
	private synchronized void endProcess() {
		if (isLive()) {
			if (!hasAllScanned()) {
				popNotScanned();
			} else if ((M4Flag.requireSignature(VStop.getCurM4Stop().istoptype, null)) && (!hasAllSigned()) && (!M4Flag.isCVSRetail())) {
				popNotSigned();
			} else {
				departAll();
				finish();
			}
		} else {
			if (!hasAllScanned()) {
				popNotScanned();
			}
		}
	}
	
	/**
	 * Rebuilds scanObjects from the items of the current stop that need a scan, then merges in the
	 * stop's added item scancodes, sorts the list and refreshes it. scanObjects stays null when
	 * VStop.vstops is null or the stop has no such items and no added codes.
	 */
	public synchronized void init() {
		scanObjects = null;
		
		if (VStop.vstops != null) {
			M4Stop curM4Stop = VStop.getCurM4Stop();
			List<M4Item> items = curM4Stop.getItemsRequiredScan();
			
			int rcComplete = M4RetCode.RCT_ICODE_OK;
			
			List<String> lst = null;		
			if (items != null) { 
				scanObjects = new ArrayList<ScanItem>();
				lst = new ArrayList<String>();
				for(M4Item i : items) {			
					// items already marked OK count as scanned
					if (i.getStatus() == rcComplete) {	
						i.setScanned();
						if (!curM4Stop.hasArrived() && !curM4Stop.hasTempArrived()) {
							// Arrival uses the stop's getTime(38) value, not the current time,
							// when an already-OK item is found on a stop that has not arrived.
							arriveAll(i.stop.getTime(38));
						}
					} 
					
					ScanItem scanItem = new ScanItem(i);
					scanObjects.add(scanItem);
					
					// lst holds the normalized codes of the required items so that added scancodes
					// can be checked for duplicates below.
					lst.add(OmniDefsManager.get().removeExtraChars(scanItem.scancode,null));
					
					// When requireScanItem holds, scanned but unsigned items register their stop
					// so a later signature covers it.
					if(M4Flag.requireScanItem(curM4Stop)) {
						if(!scanItem.hasSigned() && scanItem.isScanned()) {
							this.addScanStops(scanItem.getStopId());
						}
					}				
				}
			}
			
			String[] extra = VStop.curStop.stop.getAddedItemScancodes();
			if (extra != null) {
				if (lst == null) lst = new ArrayList<String>();
				for(String code: extra) {
					// An added scancode that is also a required item is dropped from the added
					// list, and the matching item is scanned off instead; every other added code
					// becomes an item-less ScanItem.
					if (lst.contains(OmniDefsManager.get().removeExtraChars(code,null))) {
						VStop.curStop.stop.removeAddedScanCode(code);
						if (scanObjects != null) {
							for (ScanItem sci : scanObjects) {
								if (OmniDefsManager.get().removeExtraChars(code, null).equals(
										OmniDefsManager.get().removeExtraChars(sci.scancode, null))) scanOff(sci);
							}					
						}
					} else {
						addScanObjects(new ScanItem(code));
						lst.add(OmniDefsManager.get().removeExtraChars(code,null));
					}
				}			
			}		
				
			if (scanObjects != null && scanObjects.size() > 0) {	
				// Sorting uses ScanItem.compareTo, which orders by delivery customer name in
				// isCVSRetail mode and by scancode otherwise.
				Collections.sort(scanObjects);		
				refreshList();
				getListView().setSelectionFromTop(0,0);
				getListView().setScrollingCacheEnabled(false);
			}
		}
		// Runs whether or not a list was built, so selectedItemStatus is always reset to 0.
		initItemStatus();
	}
	
	// check for all serial stops
	private synchronized boolean areThereOtherLiveStops() {
		// Stops are compared by reference with getCurM4Stop(), so only another M4Stop object that
		// has arrived or temp-arrived and not departed counts.
		List<VStop> stops = VStop.getDisplayStops();
		M4Stop curM4Stop = null;
		if (stops != null) {
			for (VStop s: stops) {
				curM4Stop = s.get();
				if (curM4Stop != VStop.getCurM4Stop()) {
					if (curM4Stop.hasArrived() || curM4Stop.hasTempArrived()) {
						if (!curM4Stop.hasDeparted())
							return true;
					}
				}
			}
		}
		return false;
	}
	
	// true if any stop with orders in the current group has arrived but not departed
	private synchronized boolean isLive() {
		boolean bEnableCompleteProcess = false;		
		// Only the stops of the current group from listStops are checked; null entries and stops
		// with no order are skipped.
		List<M4Stop> stops = VStop.getCurStop().listStops();
		if (stops != null) {
			for (M4Stop s: stops) {
				if (s != null) {
					if (!s.hasNoOrder()) {
						if (s.hasTempArrived() || s.hasArrived()) {
							if (!s.hasDeparted()) {
								bEnableCompleteProcess = true;
								return bEnableCompleteProcess;
							}
						}
					}
				}
			}
		}
		return bEnableCompleteProcess;
    }
	
	private synchronized void initItemStatus() {
		// Built once while arrStatusTexts is null and only after M4RetCode.ItemRetCodes is loaded;
		// the PN, OK and SR codes are left out of the choices.
		if ( (arrStatusTexts == null) && (M4RetCode.ItemRetCodes != null)) {
			List<String> lst = new ArrayList<String>();
			statusICodes = new ArrayList<Integer>();
			int rcount = M4RetCode.ItemRetCodes.size();
			
			for (int i=0; i<rcount; i++) {				
				int rc = M4RetCode.ItemRetCodes.get(i);
				
				if ((rc==M4RetCode.RCT_ICODE_PN) || (rc==M4RetCode.RCT_ICODE_OK) || (rc==M4RetCode.RCT_ICODE_SR)) continue;
				
				statusICodes.add(rc);
				lst.add(VRetCode.getStatusText(rc));
			}
			arrStatusTexts = lst.toArray(new String[lst.size()]);
		}
		selectedItemStatus = 0;
	}
	
	private synchronized void addScanStops(String stopid) {
		// Adds a stop id only once, keeping first-seen order.
		if (lstScannedStopIds==null) lstScannedStopIds = new ArrayList<String>();		
		if (lstScannedStopIds.indexOf(stopid)<0) lstScannedStopIds.add(stopid);
	}
	
	private synchronized void resetScanStops() {		
		lstScannedStopIds = null;
	}
	
	private synchronized void addScanObjects(ScanItem obj) {
		// Duplicates are checked with indexOf, which uses equals; ScanItem does not override
		// equals, so only the same instance counts as a duplicate.
		if (obj != null) {
			if (scanObjects==null) scanObjects = new ArrayList<ScanItem>();
			if (scanObjects.indexOf(obj)<0) scanObjects.add(obj);
		}
	}
	
	private synchronized void removeScanObjects(ScanItem obj) {
		if (obj != null) {
			if (scanObjects!=null && scanObjects.indexOf(obj)>=0) {
				scanObjects.remove(obj);
			}
		}
	}
	
	private synchronized void refreshList() {
		// Nothing happens before the Show Scanned box exists; afterwards the adapter gets all rows
		// when the box is checked, or only those with isScanned false.
		if (scanObjects != null && mShowCheckBox != null) {
			boolean showall = mShowCheckBox.isChecked();
			List<ScanItem> lst = new ArrayList<ScanItem>();
			for (ScanItem obj: scanObjects) {			
				if (showall) {
					lst.add(obj);
				} else {
					if (!obj.isScanned()) lst.add(obj); //if it has not been scanned -- list it.
				}			
			}			
			// With no rows the adapter is set to null, so the list shows empty and getModel
			// returns null.
			adp = null;
			if (lst.size() > 0) {
				adp = new RowAdapter(lst);
			}			
			setListAdapter(adp);
		}
	}
	
	private synchronized void toScan() {
		// Picks the scanner: the DataWedge activity for isCVSRetail devices that have it, the
		// Scandit activity when M4Flag.useScandit is set, and otherwise the zxing scan intent. Any
		// result comes back as request 19.
		Intent intent = null;
		if( M4Flag.isCVSRetail() && VApplication.isDataWedgeInstalled(this)) {
			intent = new Intent(this, DataWedgeScanner.class);
		} else if (M4Flag.useScandit()) {			
			intent = new Intent(this, ScanditScanner.class);
		} else {
			intent = new Intent("com.google.zxing.client.android.SCAN");
		}		
		try {
			startActivityForResult(intent, 19);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
		}
	}
	
	private synchronized void toSign() {
		if (lstScannedStopIds != null) { //some items have already been scanned in this activity
			String primStopId = lstScannedStopIds.get(0); //the first scanned stop is used as the signature stop
			M4Stop m4stp = VStop.getStopBySerialno(primStopId);
			Signature.setSignatureStop(m4stp);
		}
		// Request code 16 routes the result to the signature branch of onActivityResult.
		startActivityForResult(new Intent(this, Signature.class), 16);	
	}
	
	/**
	 * Matches _scancode against the list: the first item wins whose normalized scancode is equal,
	 * or whose part after "+I" is equal. E.g. "X1+I55" and "Y9+I55" both give "55" after the
	 * split, so they match. A first scan is announced and reported to the server with mode ON for
	 * istoptype 2 and OFF otherwise; a repeat is only announced. Either way scanOff runs and the
	 * method returns true; with no match it returns false.
	 */
	public synchronized boolean scanned(String scancode) {
		ScanItem obj = null;
		String code = null;
		boolean mached = false;
		
		for (ScanItem o: scanObjects) {
			code = OmniDefsManager.get().removeExtraChars(o.getScancode(), null);
			mached = false;
			
			if (!_scancode.equals(code)) {
				// codes with the same item part after "+I" also match
				if (_scancode!=null && code!=null) {
					if (_scancode.contains("+I") && code.contains("+I")) {
						String[] itemno1 = _scancode.split("\\+I");
						String[] itemno2 = code.split("\\+I");
						if(itemno1.length > 1 && itemno2.length > 1 && itemno1[1].equals(itemno2[1])) mached = true;
					}
				}
			} else {
				mached = true;
			}
			
			if (mached) {				
				obj = o;
				break;
			}
		}
		if (obj != null) {
			boolean wasScanned = obj.isScanned();
			if (wasScanned) echoScannedAlready();
			else {
				echoScanned();
				try {
					String stopid = obj.getStopId() != null ? obj.getStopId() : VStop.getCurM4Stop().serialno;
					String addedmode = VStop.getCurM4Stop().istoptype == 2 ? "ON" : "OFF";
					// Send failures are caught so the scan is still recorded locally by scanOff.
					MobilSend.ScanStatus(stopid, null, obj.getScancode(), addedmode);
				} catch (Exception e) {
				}
			}
			// even when obj has been scanned, thats fine..
			scanOff(obj);
			return true;
		}
		return false;
	}
	
	/**
	 * Same flow as scanned, but the comparison is exact and unnormalized, with no "+I" rule; it
	 * stops at the first equal scancode and returns whether one was found.
	 */
	public synchronized boolean scannedForCVSRetail(String scancode) {
		ScanItem obj = null;		
		boolean matched = false;
		
		for (ScanItem item: scanObjects) {
			// the scancode is compared unchanged so the server receives the original code
			String code = item.getScancode();
			if (!_scancode.equals(code)) continue;
			obj = item;
			matched = true;			
			if (obj.isScanned()) {
				echoScannedAlready();
			} else {
				echoScanned();
				try {
					String stopid = obj.getStopId() != null ? obj.getStopId() : VStop.getCurM4Stop().serialno;
					String addedmode = VStop.getCurM4Stop().istoptype == 2 ? "ON" : "OFF";
					MobilSend.ScanStatus(stopid, null, obj.getScancode(), addedmode);
				} catch (Exception e) {
				}
			}
			// even when obj has been scanned, thats fine..
			scanOff(obj);
			break;
			
		}
		return matched;		
	}
	
	/**
	 * Applies the signature to each stop scanned in this visit: setSigner in isCVSRetail mode and
	 * setOneSigner otherwise, followed by a status update and a temporary departure.
	 */
	private synchronized void setSigner(String signer, String photoname) {
		if (lstScannedStopIds != null) {
			for (String sid: lstScannedStopIds) {
				if (sid !=null ) {					
					M4Stop stop = VStop.getStopBySerialno(sid);
					if (stop != null) {
						if (M4Flag.isCVSRetail()) 
							stop.setSigner(signer, photoname);
						else
							stop.setOneSigner(signer, photoname);
						setStatus(stop);
						tempDepart(stop);
					}
				}
			}
		}
		// Clears the signature stop and the scanned-stop list, so the next signature starts from
		// new scans.
		Signature.setSignatureStop(null);
		lstScannedStopIds = null;
	}

	/**
	 * Marks obj and its base item scanned with status RCT_ICODE_OK. The first time a stop id is
	 * seen it is recorded and arrival is stamped: for the whole group if the current stop has not
	 * arrived, or else by copying the temporary arrival time onto the item's stop. Added scancodes
	 * have neither a stop id nor a base item, so nothing changes for them.
	 */
	private synchronized void scanOff(ScanItem obj) {
		if (obj != null) {
			obj.scanned("S");
			M4Item item = obj.getBaseItem();
			if (item != null) {				
				item.setScanned();			
				item.setStatus(M4RetCode.RCT_ICODE_OK);
				String stopid = obj.getStopId();
				if (stopid != null) {
					if (lstScannedStopIds==null) lstScannedStopIds = new ArrayList<String>();
					if (!lstScannedStopIds.contains(stopid)) {
						lstScannedStopIds.add(stopid);
						// temporary arrival time recorded
						if (!VStop.getCurM4Stop().hasArrived() && !VStop.getCurM4Stop().hasTempArrived()) {							
							arriveAll(0);
						} else if (!item.stop.hasTempArrived()) {
							arriveStop(item.stop);
						}
					}
				}
			}
		}
	}
	
	// copies the current stop's temporary arrival time to the given stop
	private synchronized void arriveStop(M4Stop stop) {		
		if (VStop.getCurM4Stop().hasTempArrived()) stop.putExtraData("TempArrivalTime", VStop.getCurM4Stop().getExtraData("TempArrivalTime", false));		
	}
	
	/**
	 * Stamps TempArrivalTime on every ordered stop of the current group, using the current time
	 * when atime is 0 and otherwise atime read as epoch milliseconds.
	 */
	private synchronized void arriveAll(long atime) {		
		// If the start stop is not complete, CssScanManager completes it first. VStop.activeStop
		// is saved and put back around that call, and initCurStop reloads the current stop.
		if (!VStop.hasStartStopCompleted()) {
			VStop activestop = VStop.activeStop;
			CssScanManager.get().completeStart();
			VStop.activeStop = activestop;
			VStop.initCurStop();
		}
		
		List<M4Stop> stops = VStop.getCurStop().listStops();
		if (stops != null) {			
			Date d = new Date();
			for (M4Stop sp: stops) {
				if (sp != null) {
					if (!sp.hasNoOrder()) {
						if (atime == 0)
							sp.putExtraData("TempArrivalTime", sp.convertTime(d));
						else
							sp.putExtraData("TempArrivalTime", sp.convertTime(new Date(atime)));
					}
				}
			}
		}
	}
	
	/**
	 * Reverses arrival for each ordered stop of the group by setting local status -2, clearing the
	 * arrival times and undoing the signer, items and scans. unScan calls it once no scanned item
	 * and no added code is left.
	 */
	private synchronized void unArriveAll() {
		List<M4Stop> stops = VStop.getCurStop().listStops();
		if (stops != null) {					
			for (M4Stop sp: stops) {
				if (sp != null) {
					if (!sp.hasNoOrder()) {
						sp.setLocalStatus(-2, true);
						sp.tArrive = 0;
						sp.setTime(38, "");
						sp.putExtraData("TempArrivalTime", "");
						sp.clearSigner();
						sp.undoItems();
						sp.unScan();						
					}
				}
			}
		}
	}
	
	/**
	 * Marks the stop temporarily departed and recomputes its status from its items.
	 */
	private synchronized void tempDepart(M4Stop stop) {
		if (stop != null) {
			stop.tempDepart();
			setStatus(stop);
		}
	}
	
	/**
	 * Runs before departAll sends its depart messages. Arrived or temp-arrived stops get their
	 * temporary arrival time copied into time 38 and send an Arrive message. Stops with added scan
	 * codes send their items marked "Refused Item" through AddRegItem, and each added item
	 * scancode is sent through SelfDispatch.
	 */
	private synchronized void sendAllPendingPackets() {
		List<M4Stop> stops = VStop.getCurStop().listStops();
		if (stops != null) {			
			for (M4Stop sp: stops) {
				if (sp != null) {
					if (sp.hasArrived() || sp.hasTempArrived()) {
						sp.setTime(38, sp.getExtraData("TempArrivalTime", false), false);
						MobilSend.Arrive(sp);
					}					
				}
			}	
		}
		for (M4Stop sp: stops) {
			if (sp != null && sp.getAddedScanCodes() != null) {
				//loop through the items to send the refused ones
				List<M4Item> addeditemset = sp.getItems();
				for (M4Item item: addeditemset)
					if (item.getStringData(4).contains("Refused Item")) {				
						MobilSend.AddRegItem(item);
					}
			}
			if (sp != null && sp.getAddedItemScancodes() != null) {
				String[] addeditemset = sp.getAddedItemScancodes();
				for (String code: addeditemset) {
					MobilSend.SelfDispatch(sp, code);
				}
			}			
		}
	}
		
	/**
	 * Sends the pending packets first so arrivals precede departures, then clears temp-departed on
	 * every stop and sends Depart, all with the same timestamp, for each stop that has arrived.
	 */
	private synchronized void departAll() {		
		// send all pending packets before the depart events						
		sendAllPendingPackets();
		
		List<M4Stop> stops = VStop.getCurStop().listStops();
		if (stops != null) {			
			Date d = new Date();
			for (M4Stop sp: stops) {
				if (sp != null) {					
					sp.clearTempDeparted();
					if (sp.hasArrived()) {
						sp.setTime(39, d, false);
						MobilSend.Depart(sp);
					}
				}
			}	
			// The active stop is cleared once the group departs, and the route list is rebuilt if
			// setUnscannedItemStatus cancelled a stop.
			VStop.ClearActiveStop();
			if (this.refreshRouteList) {
				refreshRouteList();
			}
		}		
	}
	
	/**
	 * The stop becomes RCT_ICODE_OK unless any item has a status above it, in which case it
	 * becomes RCT_ICODE_IE; e.g. items OK, OK plus one exception status give RCT_ICODE_IE.
	 */
	private synchronized void setStatus(M4Stop s) {
		if (s != null) {
			int rc = M4RetCode.RCT_ICODE_OK;
			List<M4Item> items = s.getItems();
			if (items != null) {
				for (M4Item i: items) {
					if (i.getStatus() > M4RetCode.RCT_ICODE_OK) {
						rc = M4RetCode.RCT_ICODE_IE;
						break;
					} 					
				}
			}
			s.setStatus(rc, false);
		}
	}
	
	/**
	 * Works on lstUnscanned from the last hasAllScanned and clears it at the end. Stops of
	 * istoptype 2 are reset, reported NOT, cancelled and flagged for a route refresh. For
	 * istoptype 1 stops the group arrives if needed, the base item takes selectedItemStatus, the
	 * stop becomes RCT_ICODE_IE, NOT is sent and the stop id is queued for signing.
	 */
	private synchronized void setUnscannedItemStatus() {
		if (lstUnscanned != null) {
			for (ScanItem o: lstUnscanned) {				
				M4Item item = o.getBaseItem();
				M4Stop stop = o.getStop(); 
				
				if (!stop.hasArrived() && !stop.hasTempArrived() && stop.istoptype==1) {			
					arriveAll(0);						
				}
				// reset and cancel the stop, then remove it from the route
				if(stop.istoptype==2) {
					String route_id = VStop.curRouteName.getRouteId();
					if (!stop.hasNoOrder()) {
						stop.setLocalStatus(-2, true);
						stop.tArrive = 0;
						stop.tDepart = 0;
						stop.setTime(38, "");
						stop.putExtraData("TempArrivalTime", "");
						stop.clearSigner();
						stop.undoItems();
						stop.unScan();
					}
					refreshRouteList = true;
					try {MobilSend.ScanStatus(stop.serialno, null, o.getScancode(), "NOT");}
					catch (Exception e) { }
					MobilSend.removeStop(route_id, stop.serialno);
					VStop.cancelStop(stop);
				}
				if (item != null && stop.istoptype == 1) { //send status on pickup stop only
					item.setStatus(selectedItemStatus);
					stop.setStatus(M4RetCode.RCT_ICODE_IE, false);
					try {						
						MobilSend.ScanStatus(stop.serialno, null, o.getScancode(), "NOT");
						addScanStops(o.getStopId());
						
					}
					catch (Exception e) { }
				}
			}
			lstUnscanned = null;
		}
	}
	
	/**
	 * Puts back into VStop.vstops any stop of the current group that it lacks, re-sorting and
	 * re-initializing the route after each addition, then asks RouteList to resort itself.
	 */
	private synchronized void refreshRouteList() {
		refreshRouteList = false;
		
				
		List<M4Stop> stops = VStop.getCurStop().listStops();
		if (stops != null) {
			for (M4Stop m: stops) {
	    		if (m != null && VStop.vstops != null && !VStop.vstops.contains(new VStop(m))) {	    			
	    			VStop.vstops.add(new VStop(m));    			
	    			Collections.sort(VStop.vstops);    			
					VStop.InitRoute();
	    		}	    		
			}			
		}
		RouteList.toSortRouteList = true;
	}
	
	/**
	 * Besides answering, it rebuilds lstUnscanned, which setUnscannedItemStatus and
	 * getPrePopulatedKeyInValue read afterwards.
	 */
	private synchronized boolean hasAllScanned() {
		lstUnscanned = null;
		if (scanObjects != null) {
			for (ScanItem obj: scanObjects) {
				if (!obj.isScanned()) {
					if (lstUnscanned == null) lstUnscanned = new ArrayList<ScanItem>();
					lstUnscanned.add(obj);
				} 
			}
		}
		return lstUnscanned == null;
	}
	
	/**
	 * Returns true when no signature is required; otherwise it returns false as soon as one list
	 * item reports hasSigned false.
	 */
	private synchronized boolean hasAllSigned() {
		boolean flag = true;
		if (M4Flag.requireSignature(VStop.getCurM4Stop().istoptype, null)) {
			if (scanObjects != null) {
				for (ScanItem obj: scanObjects) {
					if (!obj.hasSigned()) {
						flag = false;
						break;
					}
				}
			}
		}
		return flag;
	}
	
	/**
	 * Enables the signature command. With no scan yet, the result turns true when any item in the
	 * group has status RCT_ICODE_PA, even if no signature is required.
	 */
	private synchronized boolean isOKToSign() {		
		boolean result = M4Flag.requireSignature(VStop.getCurM4Stop().istoptype, null) && (lstScannedStopIds != null);  //At least one scan operation has occurred.
		if (lstScannedStopIds == null) {
			// Return true if any items are marked as exception/additional
			List<M4Stop> stops = VStop.getCurStop().listStops();
			for (M4Stop s: stops) {
				if (s != null) {
					for (M4Item i: s.getItems()) {
						if (i.getStatus() == M4RetCode.RCT_ICODE_PA) result = true;
					}
				}				
			}
		}
		return result;
	}
	
	/**
	 * isCVSRetail mode accepts any code, Omni mode defers to OmniDefsManager, and any other mode
	 * accepts everything.
	 */
	private synchronized boolean isValid(String scancode) {
		boolean ok = true;
		if (M4Flag.isCVSRetail()) { // accept all scans
			ok = true;
		} else if (M4Flag.isOmni()) ok = OmniDefsManager.get().isValidScancode(scancode);
		return ok;
	}
	
	/**
	 * An added code counts as activity: the group arrives first if needed, then the server
	 * receives ADD under the current stop.
	 */
	private synchronized void reqNewOrder(String scancode) {
		if (scancode != null) {
			// item added instead of scanned, set to arrived if not yet arrived. 
			if (!VStop.getCurM4Stop().hasArrived() && !VStop.getCurM4Stop().hasTempArrived()) {
				arriveAll(0);
			}
			MobilSend.ScanStatus(VStop.getCurM4Stop().serialno, null, scancode, "ADD");
		}
	}
	
	private synchronized void popNewPackage() {
		// The code is copied into a final local so that a later scan, which changes _scancode,
		// cannot alter what the Yes handler adds.
		final String scancode = _scancode;
		String t = String.format(getString(R.string.p_newitem_title), label_item);
		String s = String.format(getString(R.string.p_newitem_msg), label_item.toLowerCase(), _scancode);
		VSpeech.ringspeak(this, t);
		new AlertDialog.Builder(this).setTitle(t)
           .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
           .setMessage(s)
           .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface di, int which) {
        		   logNewPackage(true);
        		   // The order matters: the code is stored on the stop, shown as an item-less row,
        		   // then reported, and reqNewOrder also records arrival.
        		   addNewOrder(scancode);
           		   refreshList();		   
           	   }
           }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface di, int which) {
        		   logNewPackage(false);
        	   }
           }).show();		
	}
	
	private synchronized void addNewOrder(String scancode) {
		VStop.getCurM4Stop().addItemScanCode(scancode);
		addScanObjects(new ScanItem(scancode));
		reqNewOrder(scancode);
	}
	
	private synchronized void logNewPackage(boolean addNew) {
	}
	
	/**
	 * Compares character by character up to the shorter length, e.g. "AB12" and "AB34" give "AB",
	 * and "AB" with "ABC" gives "AB"; a null argument throws IllegalArgumentException.
	 */
	private static synchronized String getLongestCommonPrefix(String a, String b) {
		  if (a == null || b == null) throw new IllegalArgumentException();
		  int lim = Math.min(a.length(), b.length());
		  for (int i = 0; i < lim; i++) if (a.charAt(i) != b.charAt(i)) return a.substring(0, i);
		  return a.substring(0, lim);
	}
		
	/**
	 * Prefills the key-in field with what the unscanned codes share: e.g. unscanned "AB12" and
	 * "AB34" give "AB", a single unscanned item gives its full code, and an empty string is
	 * returned when all are scanned.
	 */
	private synchronized String getPrePopulatedKeyInValue() {
		String str = "";
		if (!hasAllScanned()) {
			if (lstUnscanned != null) {
				str = lstUnscanned.get(0).getScancode();				
				if (lstUnscanned.size() > 1) {
					for (ScanItem sii : lstUnscanned) {
						str = getLongestCommonPrefix(str, sii.getScancode());
					}
				}
			}
		}
		return str;		
	}
	
	/**
	 * Opens the key-in dialog for typing a scancode or receiving input from a hardware scanner. A
	 * text watcher validates every edit and matches scanner input at once; the OK button matches
	 * the typed code, then offers signing, adding or the wrong-item notice.
	 */
	private synchronized void popKeyin() {
		hasScanner = UIUtility.hasScanner();
		View view = getLayoutInflater().inflate(R.layout.keyin_2edit, null);				
        ((TextView)view.findViewById(R.id.ledit1)).setText(label_itemscancode);		
        mEdit1 = ((EditText)view.findViewById(R.id.edit1));
        // The prefill is set before the watcher is attached, so it does not trigger the validation
        // below.
        mEdit1.setText(getPrePopulatedKeyInValue());

        mEdit1.setSelection(mEdit1.getText().length());
        
        mEdit1.addTextChangedListener(new TextWatcher() {
        	
        	public synchronized void afterTextChanged(Editable s) {
        		_scancode = s.toString().toUpperCase();
        		// Outside isCVSRetail, text with more than one "CX" keeps only the part from the
        		// last "CX"; e.g. "CX1CX2" splits into three parts and is cut to "CX2".
        		if(!M4Flag.isCVSRetail() && _scancode.split("CX").length > 2) {
        			_scancode = _scancode.substring(_scancode.lastIndexOf("CX"),_scancode.length());
        			// setText re-enters this watcher, but the trimmed text has at most one "CX"
        			// part, so the trim does not repeat.
        			mEdit1.setText(_scancode);
        			mEdit1.setSelection(mEdit1.getText().length());
        		}
        		boolean flagValid = M4Flag.isCVSRetail() || OmniDefsManager.get().isValidScancode(_scancode);

        		// a hardware scanner ends its input with a newline
        		if (_scancode!=null && _scancode.contains("\n") && hasScanner) {
        			// Scanner input is matched straight away and the field is cleared; the early
        			// return leaves the OK button as it was.
        			_scancode = _scancode.replace("\n","");
        			flagValid = M4Flag.isCVSRetail() || OmniDefsManager.get().isValidScancode(_scancode);
        			if (flagValid) {
							if (M4Flag.isCVSRetail()) {
								scannedForCVSRetail("S");
							} else {
								scanned("S");
							}
							mEdit1.setText("");
							if (M4Flag.isCVSRetail() && VStop.getCurM4Stop().isDelivery()) {
								checkForSignIDPhoto(_scancode);
							}
        			}
        			return;
        		}

        		dialogOk.setEnabled(flagValid);		        
        	}
		
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) { }
			
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
				
		  });
		
		TextView t = ((TextView)view.findViewById(R.id.ledit2));
		TextView v2 = ((TextView)view.findViewById(R.id.edit2));
		
		t.setVisibility(View.GONE);
		v2.setVisibility(View.GONE);
		
		dialogOk = new AlertDialog.Builder(this).setTitle(getString(R.string.scanon_keyin)).setView(view)
		           .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		        	   public void onClick(DialogInterface di, int which) {
		        		   // OK reads the field rather than the watcher's copy and normalizes it
		        		   // with removeExtraChars before matching.
		        		   _scancode = OmniDefsManager.get().removeExtraChars(mEdit1.getText().toString().toUpperCase(),null);
		        		    if (_scancode!=null && _scancode.contains("\n") && hasScanner) {
		        		   	_scancode = _scancode.replace("\n","");
		        		    }
		        		   boolean isOK = M4Flag.isCVSRetail() ? scannedForCVSRetail("S") : scanned("S");
		        		   if (isOK) {
		        			   if(M4Flag.isCVSRetail() && VStop.getCurM4Stop().isDelivery()) {
								   checkForSignIDPhoto(_scancode);
		        			   }
		        		   	// Outside isCVSRetail, once everything is scanned and signing is
		        		   	// allowed, the signature screen opens straight away.
		        		   	if (hasAllScanned() && isOKToSign() && !M4Flag.isCVSRetail()) {
		        		   		toSign();
		        		   	}		        		   	
		        	   	} else if (M4Flag.canScanAdd(VStop.getCurM4Stop())) {
							popNewPackage();
						} else {
							popWrongItem();
		        	   	}
		        	   	// The field is cleared after every OK so the dialog is ready for the next
		        	   	// code.
		        	   	mEdit1.setText(""); 
		        		refreshList();
		        	}
		           }).show().getButton(DialogInterface.BUTTON_POSITIVE);
		// The initial OK state follows isValid on the prefilled text, since the watcher has not
		// run yet.
		if(mEdit1.getText() == null) {
			dialogOk.setEnabled(false);
		} else {
			if(isValid(mEdit1.getText().toString().toUpperCase())) {
				dialogOk.setEnabled(true);
			} else {
				dialogOk.setEnabled(false);	
			}
		}
	}
	
	/**
	 * Warns about unscanned items, with a different message for isCVSRetail pickup and delivery
	 * stops. Yes resumes scanning; No on a pickup stop marks the unscanned items and departs, and
	 * on other stops asks for a status first.
	 */
	private synchronized void popNotScanned() {
		String t = null, s = null;
		if (M4Flag.isCVSRetail()) {
			int resId = R.string.p_cvsra_unscanitem_title;
			t = getString(resId);
			if (VStop.getCurM4Stop().istoptype == 2) {
				resId = R.string.p_cvsra_unscanitem_msg;
				s = getString(resId);
			} else {
				resId = R.string.d_cvsra_unscanitem_msg;
				s = getString(resId);
			}
		} else {
			int resId = R.string.p_unscanitem_title;
			t = getString(resId);
			resId = R.string.p_unscanitem_msg;
			s = getString(resId);
		}
		VSpeech.ringspeak(this, s);
		new AlertDialog.Builder(this).setTitle(t)
           .setIcon(android.R.drawable.ic_dialog_alert).setMessage(s).setCancelable(false)
           .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface di, int which) {
        		   // With DataWedge on an isCVSRetail device, Yes only closes the dialog and scans
        		   // keep arriving through the receiver.
        		   if ((M4Flag.isCVSRetail() && VApplication.isDataWedgeInstalled(OmniScanList.this)))
        			   return;
        		   toScan();
        	   }
           }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface di, int which) {
        		   if (VStop.getCurM4Stop()==null) VStop.initCurStop();
           		   // Pickup stops skip the status choice; setUnscannedItemStatus then uses
           		   // whatever selectedItemStatus holds.
           		   if (VStop.getCurM4Stop().isPickup()) {
           			   setUnscannedItemStatus();
       				   departAll();
           			   finish();
           		   } else {
           			   popItemStatus();
           		   }
           	   }
           }).show();	
	}
	
	private synchronized void popItemStatus() {
		// Defaults to the first choice, matching the preselected index 0; this needs
		// initItemStatus to have built a non-empty statusICodes.
		selectedItemStatus = statusICodes.get(0);
		new AlertDialog.Builder(this).setTitle(R.string.p_itemstatus_title)
		.setSingleChoiceItems(arrStatusTexts, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectedItemStatus = statusICodes.get(which);				
			}
		})
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		int resId = M4Flag.isCVSRetail() ? R.string.cvsra_item_confirmexception
					: R.string.item_confirmexception;
				new AlertDialog.Builder(OmniScanList.this).setTitle(R.string.alert_warning_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(resId)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					// After confirmation the chosen status is applied to the unscanned items and
					// endProcess runs again, rechecking the scans and signatures before departing.
					public void onClick(DialogInterface dialog, int which) {
						OmniScanList.this.setUnscannedItemStatus();
						OmniScanList.this.endProcess();
					}
				})
				.setNegativeButton(R.string.btn_no, null).show();
        	}
        })
        .show();
	}
	
	/**
	 * Announces and shows the unmatched _scancode; OK reopens the scanner except on isCVSRetail
	 * devices with DataWedge.
	 */
	private synchronized void popWrongItem() {
		String t = String.format(getString(R.string.p_wrongitem_title));
		String s = String.format(getString(R.string.omni_wrongitem_msg), _scancode);
		VSpeech.ringspeak(this, t);
		new AlertDialog.Builder(this).setTitle(t)
           .setIcon(android.R.drawable.ic_dialog_alert).setMessage(s).setCancelable(false)
           .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface di, int which) {
        		   if ((M4Flag.isCVSRetail() && VApplication.isDataWedgeInstalled(OmniScanList.this)))
        			   return;
        		   toScan(); 
        	   }
           }).show();
	}
	
	/**
	 * Asks for the missing signature; Sign opens the signature screen and Later just closes the
	 * dialog.
	 */
	private synchronized void popNotSigned() {
		int resId = R.string.p_signature_msg;
		String t = getString(resId);
		VSpeech.ringspeak(this, t);
		
		new AlertDialog.Builder(this).setTitle(R.string.act_signature)
           .setIcon(android.R.drawable.ic_dialog_alert).setMessage(t).setCancelable(false)
           .setPositiveButton(R.string.act_sign, new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface di, int which) {
        		   toSign();
        	   }
           }).setNegativeButton(R.string.act_later, null).show();
	}	
	
	/**
	 * Confirms before unScan resets the item and its stop.
	 */
	private synchronized void popUnscan(final ScanItem obj) {
		String t = String.format(getString(R.string.p_confirmunscan_voice), label_item);
		String s = String.format(getString(R.string.p_confirmunscan_msg), label_item.toLowerCase(), obj.getScancode());		
		VSpeech.ringspeak(this, t);
		new AlertDialog.Builder(this).setTitle(R.string.p_confirmunscan_title)
           .setIcon(android.R.drawable.ic_dialog_alert).setMessage(s).setCancelable(true)
           .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface di, int which) {
        		   unScan(obj);        		        		   
        	   }
           }).setNegativeButton(R.string.btn_no, null).show();
	}
		
	public synchronized void echoScanned() {
		String s = String.format(getString(R.string.scan_scanned), label_item);
		VSpeech.speak(this, s);
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();		
	}
	
	public synchronized void echoScannedAlready() {
		String s = String.format(getString(R.string.scan_scanned_already), label_item);
		VSpeech.speak(this, s);
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();			
	}
	
	public synchronized void echoWrongItem() {
		String s = getString(R.string.p_wrongitem_title);
		VSpeech.speak(this, s);
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();	
	}
	
	public synchronized void echoInvalidScancode() {
		String s = String.format(getString(R.string.scanon_incorrect), label_itemscancode);
		VSpeech.ringspeak(this, s);
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();	
	}
	
	/**
	 * Looks a row up in the current adapter, so the position must refer to the filtered list.
	 */
	private synchronized ScanItem getModel(int position) {
		if (adp != null) {
			return adp.getItem(position);
		}
		return null;
	}
		
	/**
	 * Binds one filtered ScanItem per row, using the data of the M4Item when there is one and the
	 * fields stored on the ScanItem for added codes.
	 */
	public class RowAdapter extends ArrayAdapter<ScanItem> {
		public RowAdapter(List<ScanItem> data) {
			super(OmniScanList.this, R.layout.scanitemlistomni_row, data);
		}
		
		public synchronized View getView(int position, View convertView, ViewGroup parent) {
			ItemRowHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.scanitemlistomni_row, parent, false);
				holder = new ItemRowHolder(convertView);
				convertView.setTag(holder);		
			} else {
				holder = (ItemRowHolder)convertView.getTag();				
			}
			// Reset on every bind so the checkbox listener in ItemRowHolder resolves the row's
			// current model.
			holder.mcheckbox.setTag(position);
			ScanItem model = getModel(position);					
			M4Item item = model.getItem();			
			if (item != null) {
				int status = item.getStatus();
				// The tote column shows the stop's ToteID extra in Omni mode and the stop ticket
				// in isCVSRetail mode.
				if (M4Flag.isOmni()) { //using tote id
					holder.mToteID.setText(item.stop.getExtraData("ToteID", false));
				}
				if (M4Flag.isCVSRetail()) {
					holder.mToteID.setText(item.stop.ticket);
				}
				
				//Pickup Stop: need to match each item, return the delivery facility name for the screen
				if (M4Flag.isCVSRetail() && VStop.getCurM4Stop().isPickup() && VStop.getCurStop() != null && VStop.getCurStop().getMatchStop(item.stop) != null) {
						holder.mDeliveryCustName.setText(VStop.getCurStop().getMatchStop(item.stop).getCustomerName());
				} else {
					holder.mDeliveryCustName.setText("");
				}
				
				if (M4Flag.isCVSRetail()) {
					String instructions = item.stop.getStringData(25) 
							+ " " + item.stop.getStringData(26);
					holder.mInstructions.setText(instructions);
				} else {
					holder.mInstructions.setText("");
				}
				
				// An item without a scancode shows a placeholder instead of an empty code.
				holder.mCode.setText((item.hasScancode()) ? model.scancode : "*** no scancode ***");
				
				holder.mStatusColor.setBackgroundResource(VRetCode.getStatusColor(status));

				holder.mcheckbox.setChecked(model.isScanned());				
				// The status text is shown only once the row counts as scanned.
				holder.mStatus.setText((model.isScanned()) ? VRetCode.getStatusText(item.getStatus()) : "");
			} else { //item is null! ie: has been newly added and is not a known omniscancode
				holder.mToteID.setText(model.getToteID());
		
				//Pickup Stop: need to match each item, return the delivery facility name for the screen
				if (M4Flag.isCVSRetail() && VStop.getCurM4Stop().isPickup()) {
						holder.mDeliveryCustName.setText(model.getDelCustName());
				} else {
					holder.mDeliveryCustName.setText("");
				}
				
				if (M4Flag.isCVSRetail()) {
					holder.mInstructions.setText(model.getInstructions());
				} else {
					holder.mInstructions.setText("");
				}
					
				holder.mCode.setText(model.getScancode());
				
				// Added codes always show the OK colour, a checked box and the added status text.
				holder.mStatusColor.setBackgroundResource(VRetCode.getStatusColor(M4RetCode.RCT_ICODE_OK));
				holder.mcheckbox.setChecked(true);
				holder.mStatus.setText(R.string.scanitem_addstatus);
			}
			return convertView;	
		}
	}
	
	@Override
	public synchronized void onListItemClick(ListView list, View arg1, int position, long id) {
		ScanItem model = adp.getItem(position);		
		M4Item item = model.getItem();
                if (item != null && !item.getStringData(4).contains("Refused Item")) {
                    VItem.curItem = item;
                    VItem.ItemCmd = 0;
                    startActivity(new Intent(this, ItemDetail.class));
                }
	}
	
	/**
	 * Shows the dbgScanList dump, or "Empty" when the list has no rows.
	 */
	private synchronized void dbgData() {
		String data=dbgScanList();
		if (data==null) data = "Empty";
		new AlertDialog.Builder(this).setTitle("OmniScanList").setMessage(data).show();
	}
	
	/**
	 * One line per ScanItem from its toString, or null when there is none.
	 */
	private synchronized String dbgScanList() {
		StringBuffer buf = new StringBuffer();		
		if (scanObjects != null) {			
			
			for (ScanItem si : scanObjects) {
				buf.append(si.toString() + "\n");
			}
			
		}
		if (buf.length()>0) return buf.toString();
		else return null;
	}
	
	/**
	 * Reverses a scan. An item marked "Refused Item" is simply removed from its stop and from the
	 * list. Any other item goes back to status -1, its stop's arrival, signer, scans and refused
	 * items are reset, DEL is sent, and the group is unarrived when nothing else is scanned. init
	 * then rebuilds the list.
	 */
	private synchronized void unScan(ScanItem obj) {
		if (obj != null) {				
			M4Item item = obj.getItem();		
			if (item != null) {
				if (item.getStringData(4).contains("Refused Item")) {
					item.stop.removeItem(item.lineno);
					removeScanObjects(obj);
					refreshList();
					return;
				} else {
					
					item.unScanned();
					item.setStatus(-1);
				
					M4Stop stp = item.stop;
					
					if (stp != null) {
						stp.setLocalStatus(-2, true);
						stp.tArrive = 0;
						stp.setTime(38, "");
						stp.putExtraData("TempArrivalTime", "");
						stp.clearSigner();
						stp.undoItems();
						stp.unScan();		
					
						ArrayList<String> linenos = null;
						List<M4Item> items = stp.getItems();					
						for (M4Item i: items) {
							// refused items are removed together with their added scancode
							if (i.getStringData(4).contains("Refused Item")) {
								if (linenos == null) linenos = new ArrayList<String>();
								linenos.add(i.lineno);
								stp.removeAddedScanCode(i.getScancode());
								ScanItem itemtoremove = new ScanItem(i);
								removeScanObjects(itemtoremove);													
							}
						}
						
						if (linenos != null) {
							for (String lineno: linenos) {
								stp.removeItem(lineno);
							}						
						}
					}
					
					// When a scan method is required, the item's scan method is reset to a single
					// space.
					if (M4Flag.requireScanMethod()) { //reset scan method to <null> space
						item.setScanMethod(" ");					
					}
				}				
			}		
			
			String sid = obj.getStopId();
			
			// Added codes have no stop id, so they leave both the list and the stop's added
			// scancodes, and DEL is sent under the current stop.
			if (sid == null) { 				
				removeScanObjects(obj);
				VStop.getCurM4Stop().removeItemScanCode(obj.scancode);
				try {MobilSend.ScanStatus(VStop.getCurM4Stop().serialno, null, obj.getScancode(), "DEL");}
				catch (Exception e) { }
			} else {
				try {MobilSend.ScanStatus(sid, null, obj.getScancode(), "DEL");} catch (Exception e) { }
			}			
			
			/* Update List of scanned stop ids */
			if (sid != null) {
				if(lstScannedStopIds != null && lstScannedStopIds.contains(sid)) {
					lstScannedStopIds.remove(sid);
				}
			}
			// stops with only added scancodes and no scanned item are not unarrived
			int scanItems = 0;
			for (ScanItem si : scanObjects) {
				if (si.isScanned()) scanItems = scanItems + 1;
			}
			if (VStop.curStop.stop.getAddedItemScancodes()==null && scanItems==0) unArriveAll();			
			
			// init rebuilds scanObjects from the model so the rows match the reset state.
			init();
		}		
	}	
	
	/**
	 * One list row: either a required M4Item, or an added scancode with no item or stop id.
	 */
	public class ScanItem implements Comparable<ScanItem> {		
		public String scancode;
		public M4Item item;
		public String stopId;
		public String toteID;
		public String instructions;
		public String delCustName;
		
		public ScanItem(String scancode) {
			this.scancode = scancode;
		}
		
		public ScanItem(M4Item item) {
			this.scancode = item.getScancode();
			// stopId is the item's serialno, which getStop uses to look up the stop.
			this.stopId = item.serialno;
			this.item = item;
			if (M4Flag.isOmni())
				this.toteID = item.stop.getExtraData("ToteID", false);
			if (M4Flag.isCVSRetail())
				this.toteID = item.stop.ticket;
			if (M4Flag.isCVSRetail()) {
				this.instructions = item.stop.getStringData(25) + " " + item.stop.getStringData(26);
			} else {			
				this.instructions = "";
			}
			// The delivery customer name is filled only on pickup stops that have a match stop;
			// for other stops it is an empty string, and added codes leave it null.
			if (VStop.getCurM4Stop().isPickup() && VStop.curStop != null && VStop.curStop.getMatchStop(item.stop)!=null) {
					this.delCustName = VStop.curStop.getMatchStop(item.stop).getCustomerName();
			} else {
				this.delCustName = "";
			}
		}
		
		/**
		 * Marks the base item of the stop, rather than item, as scanned with status RCT_ICODE_OK,
		 * sets the stop to OK and records the scan method when one is required.
		 */
		public synchronized void scanned(String method) {
			M4Item o = getBaseItem();
			if (o != null) {
				o.setScanned();
				o.setStatus(M4RetCode.RCT_ICODE_OK);
				M4Stop stop = getStop();
				if (stop != null) {
					stop.setStatus(M4RetCode.RCT_ICODE_OK, false); // * change status icode of stops also
				}
				if (M4Flag.requireScanMethod()) o.setScanMethod(method);
			}
		}
		
		public synchronized String getToteID() {
			return toteID;
		}
		
		public synchronized String getInstructions() {
			return instructions;
		}
		

		public synchronized String getDelCustName() {
			return delCustName;
		}
		
		public synchronized String getScancode() {
			return scancode;
		}		
		
		/**
		 * Added codes (no item) always count as scanned, and so do items with a status above
		 * RCT_ICODE_OK.
		 */
		public synchronized boolean isScanned() {
			M4Item i = getItem();
			return ((i == null) || (i.isScanned()) || (i.getStatus() > M4RetCode.RCT_ICODE_OK));
		}
		
		// not signed only when the stop has no signature and the base item is unscanned-OK or PA
		public synchronized boolean hasSigned() {
			boolean signed = true;
			
			M4Item i = getBaseItem();
			if(i!=null) {
				
				// A stop that has signed makes the item count as signed whatever its status.
				M4Stop stop = VStop.getStopBySerialno(this.stopId);
				if(stop != null && stop.hasSigned()) {
					return true;
				}				
				
				if (i.getStatus() <= M4RetCode.RCT_ICODE_OK || i.getStatus() == M4RetCode.RCT_ICODE_PA) {
					signed = false;
				}
				
			} 
			return signed;
		}	
		
		// true if any item in the list has been signed
		public synchronized boolean hasStopSigned() {
			// Scans every ScanItem in the activity's list, not just those on this item's stop.
			for(ScanItem si : scanObjects) {
				if(si.hasSigned()) {
					return true;
				}				
			}			
			
			return false;
		}
		
		public synchronized M4Stop getStop() {
			M4Stop stop = null;
			if (stopId != null) { 
				stop = VStop.getStopBySerialno(stopId);
			}			
			return stop;
		}
		
		public synchronized String getStopId() {
			return stopId;
		}
		
		/**
		 * Returns the first item of the stop found by stopId, which is not necessarily this
		 * ScanItem's own item; it is null for added codes.
		 */
		public synchronized M4Item getBaseItem() {
			M4Item base = null;			
			M4Stop stop = getStop();
			if (stopId != null) {
				List<M4Item> items = stop.getItems();
				if (items != null && items.size() > 0) base = items.get(0);
			}			
			return base;
		}
		
		
		public synchronized M4Item getItem() {
			return item;
		}
		
		/**
		 * In isCVSRetail mode rows are ordered by delivery customer name, falling back to scancode
		 * when either name is null; in other modes they are ordered by scancode.
		 */
		public int compareTo(ScanItem other) {
			String text1 = null;
			String text2 = null;
			if(M4Flag.isCVSRetail()) {
				text1 = this.delCustName;
				text2 = other.delCustName;
				if(text1 != null && text2 != null) {
					return text1.compareTo(text2);
				}
			} else {
				return this.scancode.compareTo(other.scancode);
			}
			
				return this.scancode.compareTo(other.scancode);
		}
		
		/**
		 * Item rows read as "<stopId> rc=<stop status> itemrc=<item status> <code>", with stop
		 * status -2 when the stop is not found; added codes read as "*** New ***" followed by the
		 * code.
		 */
		public String toString() {
			String str = null;
			M4Item i = getItem();
			if (i != null) {
				int itemRC = i.getStatus();
				M4Stop stp = getStop();
				int stopRC = -2;
				if (stp != null) {
					stopRC = stp.getStatus();
				}
				String code = scancode;
				if (code == null) code = "*";
				str = stopId + " rc=" + stopRC + " itemrc="+itemRC + " " + code;
			} else {
				str = "*** New ***" + this.scancode;
			}
			return str;
		}
	}
	
	/**
	 * For each list item with this exact scancode, checks the stop's requirement: ID capture comes
	 * first when "ID" is required and no usable ID number is stored, otherwise the signature
	 * screen opens when "SIG" is required and nothing in the list has signed.
	 */
	public synchronized void checkForSignIDPhoto(String scancode) {
		boolean sign = false; 
		boolean captureID = false;
		for (ScanItem o: scanObjects) {
			if (scancode.equals(o.getScancode())) {
				String sigreq = o.getItem().stop.getSignatureIDPhotoReq();
				String idNumber = o.getItem().stop.getIdNumber();
				// An ID number of two characters or fewer counts as missing; e.g. "12" triggers
				// capture and "123" does not.
				captureID = (idNumber == null || idNumber.trim().length()<=2) ? false:true;
				sign = o.hasStopSigned();	

				if (sigreq.contains("ID") && !captureID) {
					Intent intent = new Intent(this, IDCapture.class);
					intent.putExtra("scancode", scancode);
					startActivityForResult(intent, 74);
					// The signature check is skipped for this item; the request-74 branch of
					// onActivityResult asks for the signature after capture.
					continue;
				}
				if (sigreq.contains("SIG")) {
					if (!sign) {
						startActivityForResult(new Intent(this, Signature.class), 16);
					}
				}
			}
		}						
	}
}
