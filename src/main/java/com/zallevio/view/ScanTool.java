/*
 * Supports item scanning for the current stop, which it reads from the static VStop.curStop and
 * VItem.curItem to prefill shipment, tracking and date. Scanned or keyed codes are split by
 * FlashDefsManager.getDefs and become a ScanItemFlash when the field count, type and field checks
 * agree. The key-in dialog only lets its OK button work once the typed package passes the same
 * validator. Items are added or re-coded on a stop and reported through MobilSend. doAddItem must
 * run before getDefaultItemData, and setItemStatusNote before doAddItem, because they share the
 * toStop and itemStatusNote fields.
 */
package com.zallevio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.comm.MobilSend;
import com.zallevio.interfaces.ItfScanItem;
import com.zallevio.managers.FlashDefsManager;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.utils.ScanItemFlash;
import com.zallevio.utils.VSpeech;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * 
 * ScanTool.java
 * 
 * Define Scanning Filters and reset StopItem Data
 * 
 */
public class ScanTool
{
	public static final int layout_add = R.layout.scanitemadd_flash;
	public static final int layout_keyin = R.layout.scanitemkeyin_flash;
	
	private Activity activity;
	public ItfScanItem itemProcess;
	
	/**
	 * Field validator used by validateKeyin and isValidScancode; only the two-argument constructor
	 * creates it, so those methods need that constructor.
	 */
	public FlashDefsManager fxo;
	public String scanType;
	public String curShipment;
	public String curPkgTrk;
	/**
	 * Set only when the current stop's scan type is "FXF"; it reorders characters 4-5, 6-7 and 2-3
	 * of the M4Util.Dttm string, so a string starting "abcdefgh" gives "efghcd".
	 */
	public String curDate;
	
	/**
	 * Key-in values collected by popKeyin and its text watcher, and read when OK is pressed.
	 */
	public String keyinShipment;
	public String keyinPackage;
	public String keyinDate;
	
	/**
	 * While non-null, it is copied onto every item doAddItem adds.
	 */
	private String itemStatusNote;
	/**
	 * Set by doAddItem and read by getDefaultItemData.
	 */
	private M4Stop toStop;
	/**
	 * Positive button of the latest key-in dialog; it stays null until popKeyin has run, so
	 * validateKeyin depends on that call.
	 */
	public Button dialogOk;

	/**
	 * Constructor
	 * @param activity
	 * @param itemProcess
	 */
	public ScanTool(Activity activity, ItfScanItem itemProcess)
	{
		this.activity = activity;
		this.itemProcess = itemProcess;
		
		this.fxo = new FlashDefsManager();
		if(VStop.curStop!=null) {
			
			// The shipment defaults to the current stop's, and the tracking number to the current
			// item's when there is one.
			this.curShipment = VStop.curStop.stop.getShipment();
			this.curPkgTrk = (VItem.curItem!=null ?  VItem.curItem.getPkgTrk() : null);
			
			if (VItem.curItem!=null) {
				String [] defs = FlashDefsManager.getDefs(VItem.curItem.getScancode());
				if (defs != null) {
					// For "FXA" codes the second field is a tracking number, not a shipment, so
					// only other types override the shipment.
					if (!defs[0].equals("FXA")) {
						this.curShipment = defs[1];
					}
				}
			}
			
			String dttm = M4Util.Dttm(new Date().getTime());
			this.scanType = (VStop.curStop!=null ? VStop.curStop.stop.getScanType() : null);
			if (this.scanType!=null && this.scanType.equals("FXF"))
					this.curDate = dttm.substring(4, 6) + dttm.substring(6, 8) + dttm.substring(2, 4);
		}
	}
	
	/**
	 * Constructor
	 * @param activity
	 */
	public ScanTool(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Trigger popup for Keyin input
	 */
	synchronized public void popKeyin()
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		View alertView = inflater.inflate(ScanTool.layout_keyin, null);
		
		TextView trackingEdit = (TextView)alertView.findViewById(R.id.edit1);
				 // Prefills the tracking field from the current item's tracking number, if any.
				 trackingEdit .setText(curPkgTrk);
		
		TextView packacgeEdit = (TextView)alertView.findViewById(R.id.edit2);

				 // Each edit of the package field stores the text and re-checks whether OK may be
				 // enabled.
				 packacgeEdit.addTextChangedListener(new TextWatcher() {
					 
						public void afterTextChanged(Editable s) {
							
							keyinPackage = s.toString();
							validateKeyin();
						}
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
				 });
				 
		// Before Honeycomb, the package field's context menu is emptied, so no menu entries are
		// offered.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) 
				packacgeEdit.setOnCreateContextMenuListener(
							new OnCreateContextMenuListener() {
						 
                             public void onCreateContextMenu(ContextMenu   menu, 
                        		                              View          v,
                        		                       final ContextMenuInfo menuin) {
                            	 menu.clear();
                            	 return;
                             }
                        });
				 
           AlertDialog dialog = new AlertDialog.Builder(activity)
		   		  	  .setTitle(activity.getString(R.string.scanitem_keyin))
		   		  	  .setView(alertView)
		 		      .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		 		             public void onClick(DialogInterface dialog, int whichButton) {
		 		            	
								// Builds the item from the scan type and the key-in fields and
								// hands it to the ItfScanItem callback.
								ScanItemFlash newscan = new ScanItemFlash(scanType, keyinShipment, keyinPackage, keyinDate);
								itemProcess.validateItem(newscan);
		 		             }
		 		         } 
		 		      )
		   		      .show();
		   	
           // The button is taken after show(), because AlertDialog creates its buttons only when
           // the dialog is shown.
           dialogOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
           // OK stays disabled until the package text passes validateKeyin.
           dialogOk.setEnabled(false);
           
           // These can be set after show(), since they are read only when OK is clicked.
           keyinDate = curDate;
           keyinShipment = curShipment;
	}

	/**
	 * Filter Keyin input
	 */
	synchronized public void validateKeyin()
	{
		// Runs on every package edit and enables OK exactly when the validator accepts the text.
		boolean validated = fxo.isValidKeyin(keyinPackage);
		dialogOk.setEnabled(validated);
	}
			
	/**
	 * Validating Scancode
	 * @param scancode
	 * @param reference
	 * @return
	 */
	synchronized public ScanItemFlash isValidScancode(String scancode, String reference) 
	{
		ScanItemFlash scanItem = null;
		// Null or longer than 34 characters yields no item.
		if (scancode!=null && scancode.length()<=34) {
			String [] defs = FlashDefsManager.getDefs(scancode);
			// Four fields are accepted only for "FXF" with a valid shipment and tracking; the date
			// field is not checked.
			if(defs!=null && defs.length==4) {
				
				String type 	  = defs[0];
				String shipment   = defs[1];
				String trackID 	  = defs[2];
				String date 	  = defs[3];
				
				if (type!=null && type.equals("FXF")  &&
						fxo.isValid(type, shipment) && 
						fxo.isValid(type, trackID)) {
					scanItem = new ScanItemFlash(type, shipment, trackID, date);
				}
				
				
			} else {
				// Three fields are accepted for "FXP", "FXO" or "FXA" when tracking and date both
				// pass.
				if (defs!=null && defs.length==3) {
					String type =  defs[0];
					String trackID = defs[1];
					String date = defs[2];
					if (type!=null && 
							(type.equals("FXP") || type.equals("FXO") || type.equals("FXA")) && 
							fxo.isValid(type, trackID) &&  
							fxo.isValid(type, date)) {
						scanItem = new ScanItemFlash(type, trackID, date, null);
					}
				} else 
				
					if (defs!=null && defs.length==2) {
					
						String type =  defs[0];
						String trackID = defs[1];
						
						// Two fields are accepted only for "FXA" with a 12-character tracking
						// number; the caller's reference fills the remaining value.
						if (type!=null && type.equals("FXA") && (trackID.length()==12)){
							scanItem = new ScanItemFlash(type, reference, trackID);
						}
					}					
				}
			}
		
		// Null when no branch matched.
		return scanItem;
	}
	
	/**
	 * Notification for Does Not Match
	 */
	public void popupNotMatch()
	{
		Toast.makeText(activity, R.string.scanitem_code_notmatch, Toast.LENGTH_LONG).show();
	}

	/**
	 * Notification for Does Not Found
	 */
	public void popupNotFound()
	{	
		Toast.makeText(activity, R.string.scanitem_code_notfound, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Notification for Invalid Scancode
	 */
	public void popupInvalid()
	{
		Toast.makeText(activity, R.string.scanitem_err, Toast.LENGTH_LONG).show();
	}
	
	public void popupScanned()
	{
	}
		
	/**
	 * Trigger popup for a send order request
	 */
	synchronized public void popReqSendOrder(final  String  ackMsg, 
			 							 		   final Handler popCb)
	{	
		// The voice prompt is spoken first, then a non-cancelable dialog shows the text with the
		// acknowledgement appended.
		String msg = activity.getString(R.string.voice_reqsendorder);
			
		VSpeech.speak(activity, msg);
				
		msg = activity.getString(R.string.msg_reqsendorder) + " " + ackMsg;
		String msg2 = "Ack to call dispatcher " + ackMsg;
		
		new AlertDialog.Builder(activity)
		                .setTitle(R.string.title_reqsendorder)
		                .setMessage(msg)
         		        .setIcon(android.R.drawable.ic_dialog_alert)
         		        .setCancelable(false)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
	                			         @Override
	                			         public void onClick(DialogInterface dialog, int which) {
	                			        	 // Needs VStop.curStop to be set when OK is clicked;
	                			        	 // the call logs the acknowledgement against that
	                			        	 // stop, then posts an empty message to the caller's
	                			        	 // handler.
	                			        	 MobilSend.Debug(VStop.curStop.stop, msg2);
	                			        	 popCb.sendMessage(popCb.obtainMessage());
	                			        	 
	                			         }
                			         })
                        .show();
	}
		
	/**
	 * Filter for JavaScan code
	 * @param scancode
	 * @return
	 */
	synchronized public boolean isJSOmniScancode(String scancode) {
		
		boolean result = false;
		if (scancode!=null) {
			
			String [] parts = scancode.split("\\+");
			// True for input such as "CX1+A+B" (three parts); split drops trailing empty parts, so
			// "CX+A+" gives two parts and false.
			if (parts!=null && scancode.startsWith("CX") && parts.length>=3)
						result = true;
		}	
		
		return result;
	}
	
	/**
	* Reform redundant JavaScan code into recognized Scancode
	 * @param scancode
	 * @return
	 */
	synchronized public String getJSFilteredScancode(String scancode) {
		
		String result = null;
		if (scancode!=null) {
			
			// Only the second "+" part changes: it keeps the text before its first "-" and then
			// adds "-". "CX1+AB-12+Z" becomes "CX1+AB-+Z", and "CX+A+" becomes "CX+A-" because the
			// trailing empty part is dropped.
			String [] parts = scancode.split("\\+");
			if (parts!=null) {
			
					StringBuffer nscancode = new StringBuffer();
					int length = parts.length;
					for (int i=0; i<length; i++) {
						
						String part = parts[i];
						if (i==1) {
							String [] parts2 = part.split("-");
							if (parts2!=null)
								if (parts2.length>0)
										part = parts2[0] + "-";
						}
			
						if (i>0) nscancode.append("+");
						nscancode.append(part);
					}
					result = nscancode.toString();
			}
		}

		return result;
	}
	
	/**
	 * Set StopItem Note
	 * @param itemStatusNote
	 */
	synchronized public void setItemStatusNote(String itemStatusNote)
	{
		this.itemStatusNote = itemStatusNote;
	}

	/**
	 * Get StopItem Note
	 */
	synchronized public String getItemStatusNote()
	{
		return this.itemStatusNote;
	}
	
	/**
	 * Get default StopItem values
	 * @param scancode
	 * @param number
	 * @return
	 */
	synchronized public String[] getDefaultItemData(String scancode, int number)
	{
		// Pads the item number to three digits: 7 gives "007", while 1234 stays "1234".
		String items = String.format("%03d", number);
		// Reads toStop, so doAddItem must have stored the stop first.
		String wt1 = this.toStop.getStringData(7);
		
		String[] serparm = new String [] { 
 			/* 0 */ "0",
 			/* 1 */ this.toStop.serialno,
 			/* 2 */ items,
 			/* 3 */ wt1,
 			/* 4 */ " ",
 			/* 5 */ " ",
 			/* 6 */ "1.0",
 			/* 7 */ scancode,
 			/* 8 */ "1.0",
 			/* 9 */ "0.0",
 			/* 10 */ "0.0",
 			/* 11 */ "0.0",
 			/* 12 */ " ",
 			/* 13 */ " ",
 			/* 14 */ "1.0",
 			/* 15 */ "0",
 		};
 
		return serparm;
	}

	/**
	 * Add StopItem
	 * @param scancode
	 * @return
	 */
	synchronized public M4Item doAddItem(M4Stop toStop, String scancode) 
	{  	  
		M4Item addedItem = null;
		
		// The stop is stored before the null check so that getDefaultItemData sees it.
		this.toStop = toStop;
		if (this.toStop==null) return addedItem;
		
		if (scancode==null || scancode.trim().length()<=0) return addedItem;
				
		List<M4Item> items = this.toStop.getItems();
		if (items!=null) {
				// try to fill first unscanned item
				if (items.size()==1) {
			    	
					M4Item firstItem = items.get(0);
					if (!firstItem.hasScancode()) {
						M4Item.ReplaceItem(0, firstItem, getDefaultItemData(scancode, 1));
						addedItem = firstItem;
						addedItem.setStatus(0);
						MobilSend.ModifyRegItem(addedItem);
				    }
				}
		}
  	  
		// Otherwise a new item is numbered one past the current count: three items give "004", and
		// a null list gives "001".
		if (addedItem==null) {
					 addedItem = M4Item.AddItem(
			    				this.toStop,
			    				getDefaultItemData(scancode, (items!=null ? items.size() : 0) + 1)
			    		   );
					 
					 addedItem.setStatus(0);
					 MobilSend.AddRegItem(addedItem);
		}

		if (this.itemStatusNote!=null) {
							addedItem.setStatusNote(this.itemStatusNote);
							MobilSend.ItemEDI8(addedItem, "StatusNote");
		}
		
		// Every path marks the item scanned with method "S" and makes it the current item.
		addedItem.setScanMethod("S");
		addedItem.setScanned();
		VItem.curItem = addedItem;
		
		return addedItem;
	}
	
	/**
	 * Reset StopItem Scancode
	 * @param newItemScancode
	 */
	synchronized public void replaceItemScancode(M4Item modItem, String newItemScancode)
	{
		// A null item or a blank code leaves the item and the current item unchanged.
		if (modItem==null) return;
		
		if (newItemScancode==null || newItemScancode.trim().length()<=0) return; 

		modItem.setScanCode(newItemScancode);
		MobilSend.ModifyRegItem(modItem);
		VItem.curItem = modItem;
	}

	/**
	 * Collect the stop and its sub-stops whose destination scancode id appears in the tracking number
	 * @param parentStop
	 * @param uTrackingNumber
	 * @return
	 */
	synchronized public List<M4Stop> getJSMatchedStops(M4Stop parentStop, String uTrackingNumber)
	{
		List<M4Stop> matchedStops = null;
		
		if (uTrackingNumber==null || parentStop==null) 
				return matchedStops;
		
		String dScanCode;
		
			   dScanCode = parentStop.getDesitnationScanCodeID();
		// An ID ending in "-+" is cut to end in "-", so "AB-+" matches the filtered form
		// "CX1+AB-+Z".
		if (dScanCode!=null && dScanCode.endsWith("-+"))
				dScanCode = dScanCode.substring(0, dScanCode.length()-1);
		
		if (dScanCode!=null && uTrackingNumber.contains(dScanCode)) {
				matchedStops = new ArrayList<M4Stop>();
				matchedStops.add(parentStop);
		}
		
		// Only direct sub-stops are checked, not deeper levels; the result stays null when nothing
		// matches.
		if (parentStop.stops!=null)
			
			for (M4Stop m4Stop : parentStop.stops) {
				if (m4Stop!=null) {
					
								dScanCode = m4Stop.getDesitnationScanCodeID();
							if (dScanCode!=null && dScanCode.endsWith("-+"))
								dScanCode = dScanCode.substring(0, dScanCode.length()-1);
							if (dScanCode!=null && uTrackingNumber.contains(dScanCode)) {
								if (matchedStops==null) matchedStops = new ArrayList<M4Stop>();
								matchedStops.add(m4Stop);
							}
				}
			}
		
		return matchedStops;
	}
	
	/**
	 * Get Unmasked delivery Stops 
	 * @param matchedStops
	 * @return
	 */
	synchronized public List<M4Stop> getDeliveryStops(List<M4Stop> matchedStops)
	{
		List<M4Stop> deliveredStops = null;
		if (matchedStops!=null)
			for (M4Stop cStop : matchedStops) {
			
			   // Each matched stop is mapped through the current stop, so VStop.curStop must be
			   // set whenever the list is non-empty; stops with no match are dropped, and an
			   // all-miss result is null.
			   M4Stop deliveryStop = VStop.curStop.getMatchStop(cStop);
			   if (deliveryStop!=null) {
				   if (deliveredStops==null)
					   deliveredStops = new ArrayList<M4Stop>();
				   deliveredStops.add(deliveryStop);
			   }
		}
		
		return deliveredStops;
		
	}
}
