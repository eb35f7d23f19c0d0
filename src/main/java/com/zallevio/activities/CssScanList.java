/*
 * Lists the scan codes of the stops grouped under the current VStop and drives a scan, sign and
 * depart cycle for them. Codes come from an external or built-in scanner (request 19) or a key-in
 * dialog. Each matched code is scanned off, attached to a stop and recorded in lstScannedStopIds,
 * and the first scan on a stop arrives every current stop. A signature (request 16) is then
 * recorded on the scanned stops, which are temp-departed; once every current stop is signed, all
 * are departed. scanObjects, lstCurStopIds, lstScannedStopIds and curStop are shared by all these
 * steps, and back navigation is blocked while the stop is live and unsigned.
 */
package com.zallevio.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.comm.MobilSend;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.managers.CssScanObjectManager;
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
import com.zallevio.utils.ScanAll;
import com.zallevio.utils.UIUtility;
import com.zallevio.utils.VRetCode;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.ScanTool;
import com.zallevio.view.VItem;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CssScanList extends ListActivity {

	
	/**
	 * Serial numbers of the current VStop's stops that have orders, built once in init; null when
	 * there is no VStop or it lists no stops, and then the arrive, depart and all-signed loops do
	 * nothing.
	 */
	private List<String> lstCurStopIds = null;
	
	/**
	 * Snapshot of every scan object taken in initObjects; getItem searches it for codes that are
	 * not in the visible list, and it is not reloaded afterwards.
	 */
	private List<CssScanObjectManager>  allObjects = null;
	/**
	 * Filled by hasAllScanned with scan-on objects whose item has no exception status, then
	 * consumed and cleared by setUnscannedItemStatus.
	 */
	private List<CssScanObjectManager>  lstUnscanned = null;
	/**
	 * Objects this screen works on; removeScanObjects sets it back to null when the last one goes,
	 * so null means empty.
	 */
	private List<CssScanObjectManager>  scanObjects = null;
	/**
	 * Serials of stops with at least one scan or marked exception; the first entry picks the
	 * signature stop, and setSigner clears the list after signing.
	 */
	private List<String> lstScannedStopIds = null;
	/**
	 * Last scanned or typed code, read by scanned, scanOff, getItem and popWrongItem; scanned
	 * requires it to be non-null.
	 */
	private String _scancode;
	/**
	 * Re-read each time the key-in dialog opens; when true, a newline in the typed text submits
	 * the code at once.
	 */
	private boolean hasScanner;
	/**
	 * Gate for the finish override; it is set true only just before the finish calls in
	 * onBackPressed.
	 */
	private boolean okToFinish;
	/**
	 * Stop that scans without a current stop are attached to; chosen lazily through getCurStop and
	 * reset to null after each signing.
	 */
	private M4Stop curStop;
	/**
	 * Object whose row opened ItemDetail; onRestart reads it and then clears it.
	 */
	private CssScanObjectManager curItemScanObj;
	
	private ScanTool tool;
	
	/**
	 * Positive button of the key-in dialog, enabled only while the typed text is a valid code.
	 */
	private Button dialogOk;
	
	private EditText mEdit1;
	
	/**
	 * Current list adapter, or null when nothing is shown; getModel indexes into it, so row
	 * positions refer to the filtered list, not to scanObjects.
	 */
	private RowAdapter adp;
	private GridView grid;
	private CheckBox mShowCheckBox;
	
	private String label_item;
	private String label_itemscancode;
	
	/**
	 * Static, so taps add up across instances and it is never reset: after the third tap, each
	 * further tap opens the debug dialog.
	 */
	private static int dbgCount = 0;
	
	///////////////////////////////////////////////////////
	//item status
    private int selectedItemStatus;
    /**
     * Parallel with arrStatusTexts by index and built once per process by initItemStatus, because
     * both are static.
     */
    private static List<Integer> statusICodes;
    private static String[] arrStatusTexts;
    ///////////////////////////////////////////////////

    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {
        // Labels come from VLabel when it has a custom one and fall back to string resources when
        // it returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanon);
		
        TextView title = (TextView) findViewById(R.id.TextView01);
        String label = VLabel.getLabel("item", "item");
        if(label != null) {
        	label_item = label;
        }
        else {
        	label_item = getString(R.string.item_viewitem);
        }
		
        label_itemscancode = getString(R.string.item_scancode);
        label = VLabel.getLabel("item", "scancode");
        if(label != null) {
			label_itemscancode = label;
		}
        
        String titleStop = getString(R.string.item_title);
        label = VLabel.getLabel("stop", "items");
        if(label != null) {
        	titleStop = label;
        }
        title.setText(titleStop);
		
		// Registers this activity as VStop.curActivity; onRestart sets it again when the screen
		// comes back.
		VStop.curActivity = this;

		// init must run before the toolbar adapter is built, because its getView calls
		// hasAllTempDeparted, which reads lstCurStopIds.
		tool = new ScanTool(this);
        init();
        
        boolean scannerInstalled = VApplication.isScannerInsalled(this);
		
        // Only a warning: it appears when no external scanner app is installed and neither Scandit
        // nor ML Kit is enabled, and toScan still catches a missing scanner activity.
        if(!scannerInstalled && !M4Flag.useScandit() && !M4Flag.useMLKitForScanning()) {
        	new AlertDialog.Builder(this)
			.setTitle("No Scanner")
			.setIcon(android.R.drawable.ic_dialog_alert)   
			.setMessage("Please install Barcode Scanner + Simple app")
			.setCancelable(false)
			.setPositiveButton(R.string.btn_yes, null)   
			.show();

        }
		
        ///////////////////////////////////////////////////////////////////
        //toolbar: 16 = signature, 40 = key in, 19 = scan barcode
        int[] icon_ids = { 16, 40, 19};
		
        // The three arrays are parallel by index, and the ids 16 and 19 also act as the request
        // codes that toSign and toScan pass to startActivityForResult.
        String[] icon_texts = { getString(R.string.act_signature), 
								getString(R.string.act_keyin),
								getString(R.string.act_scanbarcode)};
		
        int[] icon_drawables = { R.drawable.m4moditem, 
								 R.drawable.m4keyin, 
								 R.drawable.m4barcode};
		
        ArrayList<ImageIconModel> items = new ArrayList<ImageIconModel>();
        for (int i = 0, size = icon_ids.length; i < size; i++) {
                items.add(new ImageIconModel(icon_ids[i], icon_texts[i],
                                icon_drawables[i], null));
        }
		
        grid = (GridView) findViewById(R.id.GridView01);
        // One column per icon keeps the toolbar on a single row.
        grid.setNumColumns(items.size());
        ImageIconAdapter adapter = new ImageIconAdapter(this, items) {

        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		final ImageIconHolder holder;
        		// The click listener is attached only when a cell is inflated; it reads the
        		// position from the icon's tag at click time because a recycled cell gets a new
        		// tag further down.
        		if (convertView == null) {
        			LayoutInflater inflater = getLayoutInflater();
        			convertView = inflater.inflate(R.layout.icon_cell, parent, false);
        			holder = new ImageIconHolder(convertView);
        			convertView.setTag(holder);

        			holder.mIcon.setTag(position);
        			holder.mIcon.setOnClickListener(new View.OnClickListener() {
        				public void onClick(View v) {
        					int position = (Integer) v.getTag();
        					ImageIconModel imageIconModel = getItem(position);
        		            int toid = imageIconModel.id;
        				
        		            switch(toid) {
        		            case 40:
        		            	popKeyin();
        		            	break;
        		            case 19:
        		            	toScan();
        		            	break;
        		            case 16:
        		            	toSign();
        		            	break;
        		            default:
        		            	break;
        		            }
        		        
        				}
        			});
        		}
        		else {
        			holder = (ImageIconHolder)convertView.getTag();
        			holder.mIcon.setTag(position);
        		}

        		
        		//model
        		final ImageIconModel model = getItem(position);
                // Every icon is disabled once all current stops are temp-departed or the current
                // M4Stop has departed; the signature icon also needs isOKToSign, i.e. a scanned
                // stop. grid.invalidateViews in onRestart re-evaluates this, and the local curStop
                // here hides the field of the same name.
                boolean status = true;

                M4Stop curStop = VStop.getCurM4Stop();
        		if(hasAllTempDeparted() || curStop.hasDeparted()) {
        			status = false;
        		}
        		if(model.id == 16 && status) {
        			status = isOKToSign();
        		}
        		//set
                holder.mTxt.setText(model.txt);
				holder.mIcon.setBackgroundResource(model.icon);
				holder.mTxt.setEnabled(status);
				holder.mIcon.setEnabled(status);
					
				return convertView;
        	}
        };
        grid.setAdapter(adapter);
        
        HelpDialog.showLogo(this, (ImageView) findViewById(R.id.help));
        
        ///////////////////////////////////////////////////////
        mShowCheckBox = (CheckBox) findViewById(R.id.checkBox1);
        // The listener is attached before setChecked(true), so if the box starts unchecked that
        // call runs refreshList and replaces the adapter set in init.
        mShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				refreshList();
			}
		}); 
        mShowCheckBox.setChecked(true);
        ////////////////////////////////////////////////////////////////////
        //debug data after three taps
        ImageView imgDbg = (ImageView)findViewById(R.id.img_dbg);
		if(imgDbg != null) {
			imgDbg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The counter is incremented before the check, so the dialog first opens on
					// the third tap.
					dbgCount++;
					if(dbgCount >= 3) {
						dbgData();
					}
				}
			});
		}
    }

    
/////////////////////////////////////////////////////////////////////////////
    @Override   
    public synchronized void onRestart() {   	
    	// Runs only the item block after a row tap opened ItemDetail, because curItemScanObj is
    	// set only there. An item that came back with an exception status (above OK) counts as
    	// handled: a scanned-off object is switched back to scan-on, and any other object is made
    	// sure to be in scanObjects. Its stop is then recorded as scanned, and all current stops
    	// are arrived if it has not arrived yet.
    	super.onRestart();

        if(VItem.curItem != null && curItemScanObj != null && VItem.curItem.getStatus() > M4RetCode.RCT_ICODE_OK) {
        	if(curItemScanObj.isScanOff()) {
        		curItemScanObj.scanOn();
        	}
        	else {
        		addScanObjects(curItemScanObj);
        	}
        	if(curStop == null) {
        		curStop = VItem.curItem.stop;
        	}
    		
        	addScanStops(VItem.curItem.stop);

        	//to arrive
        	M4Stop stop = VItem.curItem.stop;
        	if(stop != null && !stop.hasArrived()) {
        		arriveAll();
        	}
        }
        //update
        refreshList();
        
        if(grid != null) {
        	grid.invalidateViews();
        }
        
        // The shared VItem fields and curItemScanObj are cleared so a later restart does not apply
        // the same item again.
        VStop.curActivity = this;
        //things to be erased
        VItem.curItem = null;
        VItem.itemno  = 0;
        VItem.ItemCmd = 0;
        curItemScanObj = null;
    }
    
/////////////////////////////////////////////////////////////////////////////
    @Override   
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {   
    	// Only RESULT_OK is handled; a cancelled scan or signature changes nothing.
    	if (resultCode == RESULT_OK) {    
    		switch(requestCode) {
    			case 19:
    				if (intent == null) {
    					return;
    				}

    				String resultString = intent.getStringExtra("SCAN_RESULT");
                	if(resultString == null || ScanAll.IsValid(resultString)) {
                		return;
                	}

                	// isValid checks the format only under the Omni or CVS retail flags. A matched
                	// code loops back into the scanner until hasAllScanned is true and then opens
                	// the signature. An unmatched code is only announced when the stop enforces
                	// scan-add, and otherwise the user is offered to add it.
                	if(isValid(resultString)) {
                		_scancode = resultString;
                		
                		if(scanned("S")) {
	                    	if(hasAllScanned()) {
	                    		toSign();
	                    	}
	                    	else {
	                    		toScan();
	                    	}
                		}
                		else {
                			if(curStop != null && M4Flag.enforcedScanAdd(curStop)) {
                        		echoWrongItem();
                        	}
                        	else {
                        		popWrongItem();
                        	}
                		}
                	}
	                else {
	                	// An invalid format is announced and the scanner is reopened for another
	                	// try.
	                	echoInvalidScancode();
	                	
	                	toScan();
	                }
    			break;
    			// ///////////////////////////////////////////////////////////////////	
    			case 16:
                    // setSigner runs even without a file path, so the signer name is still
                    // recorded and the stops are still temp-departed.
                    if (intent != null) {
						String signer = intent.getStringExtra("signer");
						
						String filepath = intent.getStringExtra("filepath");
						
						if(filepath != null) {
							VMediaManger.saveSignature(filepath, signer);
						}
						
						setSigner(signer, filepath);
                    }
    				break;
    			default:
    				break;
    		}
    	}
    }
/////////////////////////////////////////////////////////////////
    @Override
    public synchronized void onBackPressed() {
    	// super.onBackPressed calls finish(), which the override ignores while okToFinish is
    	// false, so the branches below decide whether the screen closes.
    	super.onBackPressed();
		
    	// Scan state is saved before the decision, so it is kept even when a prompt keeps the
    	// screen open.
    	CssScanObjectManager.Update(scanObjects);
		
		okToFinish = false;
		// While the current stop is arrived and not departed, the screen closes only when every
		// current stop is signed; otherwise it prompts to sign if everything is scanned, or
		// prompts about the unscanned items.
		if(isLive()) {
			if(hasAllSigned()) {	
				okToFinish = true;
		    	finish();
		    }
			else if(hasAllScanned()) {
				popNotSigned();
			}
			else {
				popNotScanned();
			}
		}
		else {
			okToFinish = true;
	    	finish();
		}
    }
    
    @Override
    public synchronized void finish() {
		if(okToFinish) {
			super.finish();
		}
    }
    ////////////////private area//////////////
    //some initializations
    private synchronized void init() {
    	// Builds lstCurStopIds from the VStop's stops, skipping null stops and stops with no
    	// order, and then collects the objects to show.
    	curStop = null;
    	
    	VStop vstop = VStop.getCurStop();
    	if(vstop != null) {
        	List<M4Stop> lstCurStop = vstop.listStops();
    		if(lstCurStop != null) {
    			lstCurStopIds = new ArrayList<String>();
    			M4Stop stop;
    			for (Iterator iterator = lstCurStop.iterator(); iterator.hasNext();) {
    				stop = (M4Stop) iterator.next();
    				if(stop != null && !stop.hasNoOrder()) {
    					lstCurStopIds.add(stop.serialno);
    				}
    			}
    		}
    		// The adapter is set only when there is something to show, and the sort uses
    		// CssScanObjectManager's natural ordering. Sorting happens in place, so refreshList
    		// keeps this order, but objects added later are appended at the end.
    		initObjects();
    		
	    	if(scanObjects != null && scanObjects.size() > 0) {
    			//sort
    			Collections.sort(scanObjects);
		    	//adp
		        adp = new RowAdapter(scanObjects);
		        setListAdapter(adp);
		        
		        getListView().setSelectionFromTop(0, 0);
		        getListView().setScrollingCacheEnabled(false);
	    	}
    	}
    	
    	// Runs even when there is no VStop, so the exception-status choices are always prepared.
    	initItemStatus();
    }
    
    
    private synchronized boolean isLive() {
    	// Uses VStop.getCurM4Stop rather than lstCurStopIds and expects it to be non-null.
    	M4Stop stop = VStop.getCurM4Stop();
    	return stop.hasArrived() && !stop.hasDeparted();
    }
    
    private synchronized void initObjects() {
    	// An object on one of the current stops is listed if it is scan-on or scan-off, and a
    	// scanned-off one on a stop not yet temp-departed marks that stop as scanned, so signing
    	// stays enabled after reopening. An object with no stop is listed only if it is scan-on
    	// and not every current stop is temp-departed. Objects on other stops are skipped, and
    	// with lstCurStopIds null, hasAllTempDeparted returns true, so no stopless object is
    	// listed either.
    	scanObjects = null;
    	
		allObjects = CssScanObjectManager.Get();
		
		if(allObjects != null) {
			for (Iterator iterator = allObjects.iterator(); iterator.hasNext();) {
				CssScanObjectManager objs = (CssScanObjectManager) iterator.next();
				M4Stop stop = objs.getStop();
				
				if(stop != null && lstCurStopIds != null && lstCurStopIds.contains(stop.serialno)) {
	
					if(objs.isScanOn() || objs.isScanOff()) {
						addScanObjects(objs);
						
						if(objs.isScanOff() && !stop.hasTempDeparted()) {
							addScanStops(stop);
						}
					}
				}
				else {
					boolean b = stop == null && objs.isScanOn() && !hasAllTempDeparted();
					
					if(b) {
						addScanObjects(objs);
					}
				}
			}
		}
		
    }
    
    private synchronized void initItemStatus() {
    	// Built only once, because the arrays are static. The PN and OK codes are left out, so
    	// only exception codes can be chosen; for example, ItemRetCodes of OK, PN, A, B gives the
    	// codes A, B and their texts from VRetCode.
    	if(arrStatusTexts == null && M4RetCode.ItemRetCodes != null) {
    		List<String> allStatusTexts = new ArrayList<String>();
	        statusICodes = new ArrayList<Integer>();

	        int size = M4RetCode.ItemRetCodes.size();
	        int j;
	        for(int i = 0; i < size; i++) {
	        	j = M4RetCode.ItemRetCodes.get(i);
	        	if(j != M4RetCode.RCT_ICODE_PN && j != M4RetCode.RCT_ICODE_OK) {
	        		statusICodes.add(j);
		        	allStatusTexts.add(VRetCode.getStatusText(j));
		        }
	        }
	        arrStatusTexts = allStatusTexts.toArray(new String[allStatusTexts.size()]);
    	}
        // popItemStatus sets it to the preselected first status, and a row tap changes it.
        selectedItemStatus = 0;
    }
    
    private synchronized void addScanStops(M4Stop stop) {
    	// The list is created lazily and duplicates are skipped by serial; stop must not be null.
    	if(lstScannedStopIds == null) {
			lstScannedStopIds = new ArrayList<String>();
    	}
    	if(lstScannedStopIds.indexOf(stop.serialno) < 0) {
			lstScannedStopIds.add(stop.serialno);
		}
    }
    
    private synchronized void addScanObjects(CssScanObjectManager objs) {
    	// Null is ignored, and an object already present by equals is not added twice.
    	if(objs != null) {
    		if(scanObjects == null) {
    			scanObjects = new ArrayList<CssScanObjectManager>();
    		}
    		if(scanObjects.indexOf(objs) < 0) {
    			scanObjects.add(objs);
    		}
    	}
    }
    
    private synchronized void removeScanObjects(CssScanObjectManager objs) {
    	if(objs != null && scanObjects != null) {
    		int i = scanObjects.indexOf(objs);
    		
    		if(i >= 0) {
    			scanObjects.remove(i);
    			// An empty list becomes null so refreshList takes its clearing branch.
    			if(scanObjects.size() == 0) {
    				scanObjects = null;
    			}
    		}
    	}
    }
        
    //fresh
    private synchronized void refreshList() {
    	// Checked shows every object and unchecked hides scanned-off ones. A new adapter is built
    	// each time, and an empty filtered list leaves adp null, so the list shows nothing and
    	// getModel returns null. The guard skips all of this until the checkbox is bound.
    	if(scanObjects != null && mShowCheckBox != null) {
	    	adp = null;
	    	List<CssScanObjectManager> lst = new ArrayList<CssScanObjectManager>();
			
			for (Iterator iterator = scanObjects.iterator(); iterator.hasNext();) {
				CssScanObjectManager objs = (CssScanObjectManager) iterator.next();
				if (mShowCheckBox.isChecked()) {
					lst.add(objs);
				}
				else {
					if(!objs.isScanOff()) {
						lst.add(objs);
					}
				}
			}
			//adp
			if(lst.size() > 0) {
				adp = new RowAdapter(lst);
			}
			setListAdapter(adp);
    	}
    	else if(mShowCheckBox != null) {
    		adp = null;
    		setListAdapter(null);
    	}
    }
    
	private synchronized void toScan() {
		Intent intent;
		// Scandit wins over ML Kit, and the ZXing intent action is used only when neither flag is
		// set; every path returns through request code 19.
		if(M4Flag.useScandit()){
			intent = new Intent(this, ScanditScanner.class);
		}
		else if(M4Flag.useMLKitForScanning()) {
			intent = new Intent(this, MLKitScanActivity.class);
		}
		else {
			intent = new Intent("com.google.zxing.client.android.SCAN");
		}
		try {
			// The implicit ZXing intent throws ActivityNotFoundException when no installed app
			// handles it, and the toast replaces a crash.
			startActivityForResult(intent, 19);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
		}
	}
	
	private synchronized void toSign() {
		// The signature stop is the first scanned stop; isOKToSign guarantees a non-empty list
		// when the icon is enabled, because every code path that creates this list adds an entry
		// right away.
		if(lstScannedStopIds != null) {
			M4Stop stop = VStop.getStopBySerialno(lstScannedStopIds.get(0));
			Signature.setSignatureStop(stop);
		}
		
		Intent intent = new Intent(this, Signature.class);
		// Request 16 routes the result to the signer branch of onActivityResult.
		startActivityForResult(intent, 16);
	}
	
	//scan one
	public synchronized boolean scanned(String type) {
    	// Clears the tool's item status note, then finds the first listed object whose code equals
    	// _scancode exactly. An already scanned-off match is only announced; otherwise it is
    	// scanned off. The return value says whether any listed object matched, and callers treat
    	// false as a wrong item.
    	boolean found = false;
		
		tool.setItemStatusNote(null);
		if(scanObjects == null) {
			return found;
		}
		for (Iterator iterator2 = scanObjects.iterator(); iterator2.hasNext();) {
			CssScanObjectManager objs = (CssScanObjectManager) iterator2.next();
			String objScancode = objs.getScancode();
			
			if(_scancode.equals(objScancode)) {
				found = true;
				
				if(objs.isScanOff()) {
					echoScannedAlready();
				}
				else {
					echoScanned();
					scanOff(objs);
				}
				break;
			}
		}
		return found;
	
	}
	
	private synchronized void unScan(CssScanObjectManager unScanObj) {
		// Reverts the scan; an object that isNewPackage reports is removed from the list and
		// reported as DEL, any other object is reported as NOT, and the list is redrawn either
		// way.
		if(unScanObj != null) {
			unScanObj.unScan();
			String status = "NOT";
			//new package: delete it
			if(unScanObj.isNewPackage()) {
				removeScanObjects(unScanObj);
				status = "DEL";
			}
			//m4send
			MobilSend.ScanStatus(unScanObj.getStopId(), unScanObj.getItemId(), unScanObj.getScancode(), status);
			//refresh
			refreshList();
		}
	}
	
	private synchronized void setSigner(String name, String filepath) {		
		// Each scanned stop gets the signer and file, has its status recomputed from its items and
		// is temp-departed. The list, curStop and the signature stop are then reset so the next
		// scans start a new group, and once every current stop is signed all of them are departed.
		if(lstScannedStopIds != null) {
			M4Stop stop;
			for (Iterator iterator = lstScannedStopIds.iterator(); iterator.hasNext();) {
				String stopid = (String) iterator.next();
				if(stopid != null) {
					stop = VStop.getStopBySerialno(stopid);
					if(stop != null) {
						stop.setOneSigner(name, filepath);
					}
					setStatus(stop);
					
					tempDepart(stop);
				}
			}
		}
		Signature.setSignatureStop(null);
		lstScannedStopIds = null;
		curStop = null;
		if(hasAllSigned()) {
			departAll();
		}
	}
	
	private synchronized void scanOff(CssScanObjectManager objs) {
		// Chooses the stop for the object. With no stop, it is attached to curStop, picked lazily
		// as the first unsigned current stop. A stop among the current stops is kept and becomes
		// curStop if none is set. Any other stop is replaced by curStop, so a code scanned here
		// always ends up on a current stop.
		if(objs != null) {
			objs.scanOff();
			
			M4Stop stop = objs.getStop();
			if(stop == null) {
				if(curStop == null) {
					curStop = getCurStop();
				}
				stop = curStop;
				if(stop != null) {
					objs.setStop(stop.serialno);
				}
			}
			else if(lstCurStopIds != null && lstCurStopIds.contains(stop.serialno)) {
				if(curStop == null) {
					curStop = stop;
				}
			}
			else {
				if(curStop == null) {
					curStop = getCurStop();
				}
				stop = curStop;
				objs.setStop(stop.serialno);
			}		
			
			// Without an item id, ScanTool adds a new item for the stop and code, and the object
			// is linked to VItem.curItem's line number if that is set. An existing item is set
			// back to OK, which clears any earlier exception status.
			if(objs.getItemId() == null) {
				//to new item
				tool.doAddItem(stop, _scancode);
				//to set
				M4Item item = VItem.curItem;
				if(item != null) {
					objs.setItem(item.lineno);
				}
			}
			else {
				M4Item item = objs.getItem();
				if(item != null) {
					item.setStatus(M4RetCode.RCT_ICODE_OK);
				}
			}
			
			//remember the scanned stop and arrive
		    if (lstScannedStopIds == null) {
		    	lstScannedStopIds = new ArrayList<String>();
		    }
		    if(!lstScannedStopIds.contains(stop.serialno))
		    {
				lstScannedStopIds.add(stop.serialno);
			    if(!stop.hasArrived()) {
					arriveAll();
				}
		    }
		}
	}
    
    private synchronized void arriveAll() {
    	// One Date is shared by every stop, so all arrivals carry the same time; stops with no
    	// order are skipped and each arrival is reported through MobilSend.
    	if(lstCurStopIds != null) {
    		//arrive  for all
    		M4Stop stop;
    		Date date = new Date();

    		for (Iterator<String> iterator = lstCurStopIds.iterator(); iterator.hasNext();) {

    			stop = VStop.getStopBySerialno(iterator.next());
    			
    			if(stop != null && !stop.hasNoOrder()) {
    				stop.setTime(38, date, false);
        			stop.setStatus(-1, false);
        			
    				MobilSend.Arrive(stop);
    			}
    		}
    	}
    } 
    
    private synchronized void tempDepart(M4Stop stop) {
    	// setStatus runs after tempDepart so the stop's status reflects its items.
    	if(stop != null) {
    		stop.tempDepart();
    		setStatus(stop);
    	}
    }
    
    private synchronized boolean hasAllTempDeparted() {
    	// Returns true when lstCurStopIds is null or empty; otherwise it returns false at the
    	// first stop that has not temp-departed.
    	boolean b = true;
    	if(lstCurStopIds != null) {
    		for (Iterator<String> iterator = lstCurStopIds.iterator(); iterator.hasNext();) {
    			M4Stop stop = VStop.getStopBySerialno(iterator.next());
				
				if(!stop.hasTempDeparted()) {
					b = false;
					break;
				}
			}
    	}
		return b;
    }
    
    private synchronized void departAll() {
    	// The temp-departed flag is cleared before the real departure time is set; all stops share
    	// one Date and each departure is reported.
    	if(lstCurStopIds != null) {
    		//depart for all
    		M4Stop stop;
    		Date date = new Date();

    		for (Iterator<String> iterator = lstCurStopIds.iterator(); iterator.hasNext();) {

    			stop = VStop.getStopBySerialno(iterator.next());
    			
    			if(stop != null) {
    				stop.clearTempDeparted();
    				stop.setTime(39, date, false);
    				MobilSend.Depart(stop);
    			}
    		}
    	}    	
    }
    
    private synchronized void setStatus(M4Stop stop) {
    	// The stop is OK unless any item's status is above OK, and then it becomes IE; for
    	// example, items OK, OK and one exception give IE.
    	if(stop != null) {
    		int status = M4RetCode.RCT_ICODE_OK;
    		List<?> lstIte  = stop.getItems();
    		if(lstIte != null) {
    			for (Object item : lstIte) {
					if(((M4Item) item).getStatus() > M4RetCode.RCT_ICODE_OK) {
						status = M4RetCode.RCT_ICODE_IE;
						break;
					}
				}
    		}	
    		stop.setStatus(status, false);
    	}
    }
    
    private synchronized void setUnscannedItemStatus() {
    	// Relies on hasAllScanned having just filled lstUnscanned. Each remaining item gets the
    	// status chosen in popItemStatus, and its stop is recorded as scanned so the following
    	// toSign has a stop.
    	if(lstUnscanned != null) {
    		M4Stop stop;
    		M4Item item;
    		for (CssScanObjectManager objs : lstUnscanned) {
				stop = objs.getStop();
				
				item = objs.getItem();
				if(item != null) {
					item.setStatus(selectedItemStatus);
				}
				addScanStops(stop);
			}
    		lstUnscanned = null;
    	}
    }
    
    private synchronized M4Stop getCurStop() {
    	// Falls back to VStop's current M4Stop when no current stop is unsigned or lstCurStopIds
    	// is null; otherwise it picks the first unsigned stop in list order.
    	M4Stop stop = VStop.getCurM4Stop();
    	if(lstCurStopIds != null) {
    		M4Stop stp;
    		for (Iterator iterator = lstCurStopIds.iterator(); iterator.hasNext();) {
				stp = VStop.getStopBySerialno((String) iterator.next());
				
				if(stp != null && !stp.hasSigned()) {
					stop = stp;
					break;
				}
				
			}
    	}
    	return stop;
    }
    
    //////////////////////////////////////
    private synchronized boolean hasAllScanned() {
    	// Rebuilds lstUnscanned on every call. An object counts as outstanding when it has a stop
    	// id, is still scan-on, and its item is missing or has a status at or below OK; an item
    	// marked with an exception counts as done. Returns true when nothing is outstanding.
    	lstUnscanned = null;
		
		if(scanObjects != null) {
			for (CssScanObjectManager objs : scanObjects) {
				if(objs.getStopId() != null && objs.isScanOn()) {
					M4Item item = objs.getItem();
					if(item == null || item.getStatus() <= M4RetCode.RCT_ICODE_OK) {
						if(lstUnscanned == null) {
							lstUnscanned = new ArrayList<CssScanObjectManager>();
						}
						lstUnscanned.add(objs);
					}
				}
			}
		}
		return  lstUnscanned == null;
    }
    
    private synchronized boolean hasAllSigned() {
    	// Returns true when there are no current stops; stops that cannot be looked up are
    	// ignored.
    	boolean b = true;
		if(lstCurStopIds != null) {
			for (Iterator iterator = lstCurStopIds.iterator(); iterator.hasNext();) {
				M4Stop stop = VStop.getStopBySerialno((String) iterator.next());
				
				if(stop != null && !stop.hasSigned()) {
					b = false;
					break;
				}
			}
		}
		return b;
    }
        
    private synchronized boolean isOKToSign() {
    	// Non-null means at least one scanned stop, because the list is only created right before
    	// an add.
    	return lstScannedStopIds != null;
    }
    
    private synchronized boolean isValid(String scancode) {
    	// Only the Omni and CVS retail modes check the code format; every other mode accepts any
    	// string.
    	if(M4Flag.isOmni() || M4Flag.isCVSRetail()) {
			return OmniDefsManager.get().isValidScancode(scancode);
    	}
    	return true;
    }
    
    private synchronized void popKeyin() {
    	// Re-read each time so a scanner attached since the last dialog is noticed.
    	hasScanner = UIUtility.hasScanner();		
		
		LayoutInflater factory = getLayoutInflater();
		View view = factory.inflate(R.layout.keyin_2edit, null);

		((TextView)view.findViewById(R.id.ledit1)).setText(label_itemscancode);
		    	
    	mEdit1 = (EditText)view.findViewById(R.id.edit1);
    	// Every edit updates _scancode, and validity is always checked through OmniDefsManager
    	// here, unlike isValid. A scanner that types the code followed by a newline submits it at
    	// once and clears the field, which runs this watcher again with empty text. Otherwise the
    	// OK button follows validity.
    	mEdit1.addTextChangedListener(new TextWatcher() {
    		public synchronized void afterTextChanged(Editable s) {
    			_scancode = s.toString();
    			
    			boolean b = OmniDefsManager.get().isValidScancode(_scancode);
    			if(_scancode != null && _scancode.contains("\n") && hasScanner) {

    				_scancode = _scancode.replace("\n", "");
    				b = OmniDefsManager.get().isValidScancode(_scancode);
    				if(b) {
    					scanned("S");    							
    					mEdit1.setText("");
    				}
    			}
    			else {
    				dialogOk.setEnabled(b);
    			}
    	    }
    	    public void beforeTextChanged(CharSequence s, int start, int count, int after){}  
    	    public void onTextChanged(CharSequence s, int start, int before, int count){} 
    	});

		TextView ledit2 = (TextView)view.findViewById(R.id.ledit2);
    	TextView edit2 = (TextView)view.findViewById(R.id.edit2);
    	// Only the first field is used in this dialog.
    	ledit2.setVisibility(View.GONE);
    	edit2.setVisibility(View.GONE);
    	

				
		// The OK button calls scanned but ignores its result, so an unmatched typed code gets no
		// wrong-item prompt, unlike the scanner path.
		dialogOk = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.scanon_keyin))
		.setView(view)
		.setPositiveButton(R.string.btn_ok, new 
		DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						scanned("K");    							
					}
				}).show().getButton(DialogInterface.BUTTON_POSITIVE);
    	
    	// Starts disabled until the watcher sees a valid code.
    	dialogOk.setEnabled(false);
    }
    
    //dialog area
    private synchronized void popNotScanned() {
    	// Cannot be cancelled, so the user must either scan again or go on to mark the remaining
    	// items with an exception status.
    	String voice = getString(R.string.p_unscanitem_msg);
    	VSpeech.ringspeak(this, voice);
    	
        new AlertDialog.Builder(this)
        .setTitle(R.string.p_unscanitem_title)
        .setIcon(android.R.drawable.ic_dialog_alert)   
        .setMessage(voice)
        .setCancelable(false)
        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {   		   
            public void onClick(DialogInterface dialog, int whichButton)   
            {   
            	toScan();
            }		   	                   
        }) 
        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {   
            public void onClick(DialogInterface dialog, int whichButton) {   
            	popItemStatus();
            }   
         })   
         .show(); 
    }
    
    private synchronized void popItemStatus() {
    	// Preselects the first code to match the checked index 0; a tap maps the row index into
    	// the parallel statusICodes. Yes applies the status to the outstanding items and opens the
    	// signature, and there is no No button.
    	if(statusICodes != null && !statusICodes.isEmpty()) {
    		selectedItemStatus = statusICodes.get(0);
    	}
        new AlertDialog.Builder(this)
        .setTitle(R.string.p_itemstatus_title)
        .setSingleChoiceItems(arrStatusTexts, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	selectedItemStatus = statusICodes.get(whichButton);
            }   
         })
        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {   
	         public void onClick(DialogInterface dialog, int whichButton)   
	         {   
	        	setUnscannedItemStatus();
	         	toSign();
	         }	   
         })   
         .show();     
    }
    
    private synchronized void popWrongItem() {
    	// Yes looks the code up among all objects, including ones not listed here. A found object
    	// is added and scanned off, which moves it onto a current stop, and it is reported as OFF
    	// with the stop serial and item field, defaulting to "0" for both. A code that is not
    	// found changes nothing, and both buttons reopen the scanner.
    	String title = getString(R.string.p_wrongitem_title);
    	String msg = String.format(getString(R.string.p_wrongitem_msg), _scancode);
    	
    	VSpeech.ringspeak(this, title);
    	
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setIcon(android.R.drawable.ic_dialog_alert)   
        .setMessage(msg)
        .setCancelable(false)
        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {   		   
            public void onClick(DialogInterface dialog, int whichButton)   
            {   
            	//to new object. a)off b)new
                CssScanObjectManager objs = getItem();
                if(objs != null) {
                	addScanObjects(objs);
                	scanOff(objs);
                	String itemno = "0", 
					stopno =  "0";
			
					if(curStop != null) {
						stopno = curStop.serialno;
					}
					
					if(VItem.curItem != null) {
						VItem.curItem.setData(5, "UnMatchedPackage");
						itemno = VItem.curItem.getStringData(2);
					}
			
					MobilSend.ScanStatus(stopno, itemno, _scancode, "OFF");
                }
            	toScan();
            }		   	                   
        }) 
        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {   
            public void onClick(DialogInterface dialog, int whichButton) {   
            	toScan();
            }   
         })   
         .show(); 
    }
    
    private synchronized void popNotSigned() {
    	// Later only dismisses the dialog, so the screen stays open and back navigation prompts
    	// again.
    	String msg = getString(R.string.p_signature_msg);
    	VSpeech.ringspeak(this, msg);
    	
        new AlertDialog.Builder(this)
        .setTitle(R.string.act_signature)
        .setIcon(android.R.drawable.ic_dialog_alert)   
        .setMessage(msg)
        .setCancelable(false)
        .setPositiveButton(R.string.act_sign, new DialogInterface.OnClickListener() {   		   
            public void onClick(DialogInterface dialog, int whichButton)   
            {   
            	toSign();
            }		   	                   
        }) 
        .setNegativeButton(R.string.act_later, null) 
        .show(); 
    }

    private synchronized void popUnscan(final CssScanObjectManager unScanObj) {
    	// Cancelable, unlike the other prompts; only Yes reverts the scan.
    	String voice = String.format(getString(R.string.p_confirmunscan_voice), label_item);
    	String msg   = String.format(getString(R.string.p_confirmunscan_msg), label_item, unScanObj.getScancode());

    	VSpeech.ringspeak(this, voice);
    	
        new AlertDialog.Builder(this)
        .setTitle(R.string.p_confirmunscan_title)
        .setIcon(android.R.drawable.ic_dialog_alert)   
        .setMessage(msg)
        .setCancelable(true)
        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {   		   
            public void onClick(DialogInterface dialog, int whichButton)   
            {
                   
            	unScan(unScanObj);
            }		   	                   
        }) 
        .setNegativeButton(R.string.btn_no, null) 
        .show();   
    }
    
    //echo
    public synchronized void echoScanned() {
    	// Uses VSpeech.speak, while the prompts and echoInvalidScancode use ringspeak; the same
    	// text is also shown as a toast.
    	String voice = String.format(getString(R.string.scan_scanned), label_item);
    	VSpeech.speak(this, voice);	    	
    	
    	Toast toast = Toast.makeText(this, voice, Toast.LENGTH_SHORT);
    	toast.show();
    }
    
    public synchronized void echoScannedAlready() {
    	// Announces a code that matched an already scanned-off object, with the same voice and
    	// toast pattern as echoScanned.
    	String voice = String.format(getString(R.string.scan_scanned_already), label_item);
    	VSpeech.speak(this, voice);   
    	
    	Toast toast = Toast.makeText(this, voice, Toast.LENGTH_SHORT);
    	toast.show();
    }
    
    public synchronized void echoWrongItem() {
    	// Used when the stop enforces scan-add, so nothing is added, unlike popWrongItem.
    	String voice = getString(R.string.p_wrongitem_title);
    	VSpeech.speak(this, voice);   
    	
    	Toast toast = Toast.makeText(this, voice, Toast.LENGTH_SHORT);
    	toast.show();
    }
    
    public synchronized void echoInvalidScancode() {
    	// Uses ringspeak and the scan-code label so the rejected format stands out.
    	String voice = String.format(getString(R.string.scanon_incorrect), label_itemscancode);
    	VSpeech.ringspeak(this, voice);	    	
    	
    	Toast toast = Toast.makeText(this, voice, Toast.LENGTH_SHORT);
    	toast.show();
    }
    
    
/////////////////////////////private area/////////////////////////////////////////////////////////
	private synchronized CssScanObjectManager getItem() {
		// Searches the snapshot taken at init, not the live list, and returns the first exact
		// match; every object's scan code must be non-null.
		CssScanObjectManager rst = null;
		String scancode;
		if(allObjects != null) {
			for (Iterator iterator = allObjects.iterator(); iterator.hasNext();) {
				CssScanObjectManager objs = (CssScanObjectManager) iterator.next();
				
				scancode = objs.getScancode();
				if(scancode.equals(_scancode)) {
					rst = objs;
					break;
				}
			}
		}
		return rst;
    }
    
	private synchronized CssScanObjectManager getModel(int position)
    {
		// The position refers to the adapter's filtered list; returns null while no adapter is
		// set.
		CssScanObjectManager rst = null;
    	if(adp != null) {
    		rst = adp.getItem(position);
    	}
        return rst;
    }
    
    /////////////////////////////////////////////////////////////////////
    //scan objects of the current stops, for debugging
    private synchronized String dbgScanOff() {
    	// Reloads objects through Get() instead of using the cached snapshot, and returns null
    	// when none belong to the current stops, so dbgData shows "Empty".
    	StringBuffer sb  =  new StringBuffer();
    	
    	List<CssScanObjectManager> allObjects = CssScanObjectManager.Get();
		
		if(allObjects != null) {
			for (Iterator iterator = allObjects.iterator(); iterator.hasNext();) {
				CssScanObjectManager objs = (CssScanObjectManager) iterator.next();
				String stopno = objs.getStopId();
				if(stopno != null && lstCurStopIds.contains(stopno)){
					sb.append(objs.toString() + "\n");
				}
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
    }
    
    private synchronized void dbgData() {
    	String msg = dbgScanOff();
    	if(msg == null) {
    		msg = "Empty";
    	}
        new AlertDialog.Builder(this)
        .setTitle("ScanOff")
        .setMessage(msg)
        .show();
    }
    
    //////////////////
    /** Handles item clicks */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Only rows with an item open ItemDetail; the object is remembered so onRestart can act on
		// the status the detail screen sets.
		CssScanObjectManager objs = getModel(position);
		if(objs == null) {
			return;
		}
		M4Item item = objs.getItem();
		
		if(item != null) {
			curItemScanObj = objs;
			VItem.curItem = item;
			VItem.ItemCmd = 0;
			
			Intent i = new Intent(this, ItemDetail.class);
			startActivity(i);
		}
	}

    
	/**
     * Holds row views to facilitate table scrolling
     */
    public final class ItemRowHolder {
        /**
         * Looks up the row's views once so recycled rows skip findViewById.
         */
        public ItemRowHolder(View row) {
        	mCustomer     = (TextView)  row.findViewById(R.id.item_no);
        	mDesc	      = (TextView)  row.findViewById(R.id.item_desc);
        	mCode		  = (TextView)  row.findViewById(R.id.item_code_value);
        	mcheckbox 	  = (CheckBox)row.findViewById(R.id.checkBox1);
        }
        
        public TextView mCustomer;
        public TextView mDesc;
        public TextView mCode;
        public CheckBox mcheckbox;
    }
    
    /////////////////////////rowadapter////////////////////////////////////////
    
    public class RowAdapter extends ArrayAdapter<CssScanObjectManager> {
    	
        public RowAdapter( List<CssScanObjectManager> objs) {
            // Wraps the list it is given: scanObjects itself from init, or the filtered copy from
            // refreshList.
            super(CssScanList.this, R.layout.scancode_row, objs);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ItemRowHolder holder;

            /* Create each row */
            if (row == null) {
                // The checkbox listener is attached only when a row is inflated, and it reads the
                // position from the tag that is reset on every bind below.
                row = getLayoutInflater().inflate(R.layout.scancode_row, parent, false);
                holder = new ItemRowHolder(row);
                row.setTag(holder);
                
                holder.mcheckbox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view)
                    {
                        // The CheckBox has already toggled when onClick runs, so wasChecked holds
                        // the new state. While live, a scanned object stays checked until
                        // popUnscan confirms, and an unscanned one cannot be checked by a tap. For
                        // example, an unchecked row tapped while not live reads true and is set
                        // back to false.
                        CheckBox cb = (CheckBox) view;
                    	boolean wasChecked = cb.isChecked();
                    	if(isLive()) {
                    		int pos = Integer.parseInt(String.valueOf(view.getTag()));
                    		CssScanObjectManager objs = null;
                    		
                    		if(scanObjects != null) {
                    			objs = getModel(pos);
                    		}
                    		
                    		if(objs != null) {
	                    		if(objs.hasScanned()) {
	                    			cb.setChecked(true);
	                    			popUnscan(objs);
	                    		}
	                    		else {
	                    			cb.setChecked(false);
	                    		}
                    		} else {
                    			//default action
                    			cb.setChecked(!wasChecked);
                    		}
                    	}
                    	else {
                    		cb.setChecked(!wasChecked);
                    	}
                    }
                });
				
            } else {
                holder = (ItemRowHolder) row.getTag();
            }
            holder.mcheckbox.setTag(position);
            // Assumes a non-null object at every bound position.
            CssScanObjectManager objs = getModel(position);
            M4Stop stop = objs.getStop();
            String item_number = null;
            String destination = null;
            
			// A row is checked when its object is scanned off or, for an object with a stop, when
			// its item's status is above 0.
			boolean bchecked = false;
			if(objs.isScanOff()) {
				bchecked = true;
			}
			
			// Without a stop, the customer and destination texts are set to null and show nothing.
			if(stop != null) {
				destination = stop.getDesitnationScanCodeID();
                item_number = stop.getCustomerName();
                
                M4Item item = objs.getItem();
                boolean status = item != null && item.getStatus() > 0;
                
                if(!bchecked && status) {
                	bchecked = true;
                }
                
                if(item != null) {
                	item_number = item_number + "\n" + item.lineno;
                }
			}

			holder.mcheckbox.setChecked(bchecked);
			
			holder.mCustomer.setText(item_number);
			holder.mDesc.setText(destination);
			holder.mCode.setText(objs.getScancode());
			
			holder.mCustomer.setVisibility(View.VISIBLE);
			holder.mDesc.setVisibility(View.VISIBLE);
			
            return row;
        }
    }

	
}
