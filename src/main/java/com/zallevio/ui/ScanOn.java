/*
 * Builds a check-off screen where the user confirms each expected object by scanning a barcode,
 * keying in its code or reading an NFC tag. init collects the objects from VStop.vstops into
 * scanObjects: stop scan codes when scanType is 1, unscanned delivery items when it is 2.
 * RowAdapter lists them, or only the unchecked ones while the checkbox is cleared. The scan,
 * key-in and NFC paths set _scancode before calling scanned, which marks the first object with
 * that code. finish is overridden: it saves progress to the SCANON extra data, marks it done when
 * nothing is left, and otherwise asks the user before closing.
 */
package com.zallevio.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.List;

public class ScanOn extends ListActivity {
	/**
	 * When true, getUnscanned reports zero unscanned objects whatever the list holds.
	 */
	boolean 		doneScanOn;
	/**
	 * Set by the not-scanned dialog so that the following finish call closes the screen instead of
	 * showing that dialog again.
	 */
	boolean			cancelScanOn;
    RowAdapter 		adp;
    M4ExtraData 	scanonExtraData;
    /**
     * Full list of objects to confirm; the adapter may hold a filtered copy of it instead.
     */
    ArrayList<VScanObject> scanObjects = new ArrayList<VScanObject>();
    
    /**
     * Code last accepted by isValidScan or isValidKeyin; scanned matches objects against it.
     */
    String	_scancode;
    String	label_scanobject;
    String	label_scancode;
    /**
     * Last command used (19, 40 or 55); the not-found and invalid dialogs reopen the scanner only
     * when it is 19.
     */
    int curAction;
    /**
     * Positive button of the current key-in dialog, toggled by the text watcher as the typed code
     * is validated.
     */
    Button dialogOk;
    private boolean		hasNFC;
    /**
     * 1 selects stops and 2 selects items; any other value leaves the labels null and collects no
     * objects.
     */
    private int			scanType;
    private VNFCTag		nfc;
    CheckBox mShowCheckBox;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanon);
        VStop.curActivity = this;
        // Must run before the grid is built, because hasNFC is only set by initNFC inside init.
        init();

		// 40 = key in, 19 = scan barcode
		final int[] cmdIds   = new int[] {40, 19};
		String[] cmdNames = new String[] {getString(R.string.act_keyin), getString(R.string.act_scanbarcode)};
		final int[] cmdIcons = new int[] {R.drawable.m4keyin, R.drawable.m4barcode};
		ArrayList<ImageIconModel> cmdmodels  = new ArrayList<ImageIconModel>();

		for (int ii=0; ii<cmdNames.length; ii++) {
			// Key-in is always enabled; the scan command is enabled only when VApplication reports
			// a scanner app installed.
			boolean z = (cmdIds[ii] == 40) ? true : VApplication.isScannerInsalled(this);
			cmdmodels.add(new ImageIconModel(cmdIds[ii], cmdNames[ii], cmdIcons[ii], null, z));
		}
    	//NFC
		if (hasNFC)
			cmdmodels.add(new ImageIconModel(55, getString(R.string.act_nfc), R.drawable.img_nfc, null, true));
		//end NFC

		GridView grid = (GridView)findViewById(R.id.GridView01);
		// One column per command keeps all icons in a single row, two or three depending on NFC.
		grid.setNumColumns(cmdmodels.size());
		grid.setAdapter(
				new ImageIconAdapter(this, cmdmodels) {
					public View getView(int position, View convertView, ViewGroup parent) {
						View rowView = convertView;
						ImageIconHolder tag;
						if (convertView==null) {
							rowView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
							tag = new ImageIconHolder(rowView);
							rowView.setTag(tag);
							// The click listener reads the position from this tag, so the tag is
							// refreshed again when a recycled cell is rebound.
							tag.mIcon.setTag(Integer.valueOf(position));
							tag.mIcon.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
					   				int pos = (Integer)v.getTag();
					   				ImageIconModel model = getItem(pos);
									curAction = model.id;
									switch(model.id) {
									case 19: 
										toScan();
										break;
									case 40:
										popKeyin();
										break;
									case 55:
										// The NFC icon only shows a hint; actual tag reads arrive
										// through onNewIntent.
										Toast.makeText(ScanOn.this, R.string.scanon_nfc_scan_container, Toast.LENGTH_LONG).show();
										break;
									}
								}
							});
						}
						else {
							tag = (ImageIconHolder)rowView.getTag();
							tag.mIcon.setTag(Integer.valueOf(position));
						}
			   			ImageIconModel model = getItem(position);
			   			tag.mTxt.setText(model.txt);
			   			tag.mTxt.setEnabled(model.enabled);
			   			tag.mIcon.setEnabled(model.enabled);
			   			tag.mIcon.setBackgroundResource(model.icon);
					    return rowView;
					 }
		});
		
        ImageView mHelp = (ImageView)findViewById(R.id.help);
        HelpDialog.showLogo(this, mHelp);
        mShowCheckBox = (CheckBox)findViewById(R.id.checkBox1);
        mShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshList();
			}
    	});
        // Checked means every object is listed; if this changes the state, the listener rebuilds
        // the adapter through refreshList.
        mShowCheckBox.setChecked(true);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// NFC reading is switched on only while the activity is in the foreground; nfc is created
    	// in init during onCreate.
    	nfc.disable();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	nfc.enable();
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// NFC tags are delivered to this activity as new intents.
		getTag(intent);

	}
    
    private void init() {
        TextView mTitle = (TextView)findViewById(R.id.TextView01);
        String title = getString(R.string.act_scanon);
        String label = VLabel.getLabel("main","scanon");
        if (label != null) title = label;
        mTitle.setText(title);
        
        // get scan data
        scanType = M4Flag.getScanObjectType();
        // May return null when no SCANON record exists; later steps accept that.
        scanonExtraData = getScanonExtraData();

        if (scanType == 1) {
            label_scanobject = getString(R.string.stop_scancode);
            label = VLabel.getLabel("stop","scan"); 
            if (label != null) label_scanobject = label;
            label_scancode = getString(R.string.stop_scancode);
            label = VLabel.getLabel("stop","scancode"); 
            if (label != null) label_scancode = label;
        }
        else if (scanType == 2) {
           	label_scanobject = getString(R.string.item_viewitem);
            label = VLabel.getLabel("item","item");
            if (label != null) label_scanobject = label;
            label_scancode = getString(R.string.item_scancode);
            label = VLabel.getLabel("item","scancode"); 
            if (label != null) label_scancode = label;
        }
        VScanObject.Init(scanonExtraData);
        
        initObjects();
        //NFC
    	initNFC();
    	//end NFC
    }
//NFC
    private void initNFC() {
    	nfc = new VNFCTag(this);
		hasNFC = nfc.hasNFC(this);
	}
//end NFC
    public void initObjects() {
        // If there are no stops nothing is built and adp stays null, so getUnscanned returns 0.
        if(VStop.vstops!=null){
            scanObjects = new ArrayList<VScanObject>();
            
			int numStops = VStop.vstops.size();
			 
			for (int jj=0;jj<numStops;jj++){
	        	M4Stop stop = VStop.vstops.elementAt(jj).stop;
	        	
	        	int numTickets = stop.numTickets;

	        	// Ticket 0 is the stop itself and ticket ii is stop.stops[ii-1]; with numTickets 3
	        	// that is stop, stops[0], stops[1].
	        	for (int ii=0;ii<numTickets;ii++){
	        		M4Stop lstop = stop;
	        		if (ii > 0) lstop = stop.stops.elementAt(ii-1);
	        		VScanObject scanObj = null;
	        		boolean validType = false;

	        		switch (scanType) {
		       		case 1 :
		        		if (lstop.getScanCode() != null) {
		        			scanObj = new VScanObject(lstop);
		        			// Matching goes through VScanObject's equals. When an equal object is
		        			// already listed it is removed and the code handed to VScanObject.Add,
		        			// so a second equal code drops the entry and a third adds it back.
		        			int	idx = scanObjects.indexOf(scanObj);
		    				if (idx < 0)	// no duplicate
		    					scanObjects.add(scanObj);
		       				else {
		    					scanObjects.remove(idx);
		    					VScanObject.Add(scanObj.scancode);
		    				}
		    			}
		        		break;
		       		case 2 :
						// Only delivery stops contribute items, and an item equal to one already
						// listed is skipped.
						if (lstop.isDelivery())
							validType = true;
		        		if (validType) {
		            		List<M4Item> items = lstop.getUnscannedItems();
		           			if (items != null)
		            			for (M4Item item : items) {
		            				scanObj = new VScanObject(item);
		        	    			int	idx = scanObjects.indexOf(scanObj);
		        		    		if (idx < 0)	// no duplicate
		        		    			scanObjects.add(scanObj);
		            			}
		        		}
		        		break;
	        		}
	        	}
			}
			// With nothing to confirm the screen closes at once; finish then sees adp null, counts
			// zero unscanned and marks the scan-on done.
			if (scanObjects.size() > 0) {
				adp=new RowAdapter(scanObjects);
				this.setListAdapter(adp);
	        	this.getListView().setSelectionFromTop(0,0);
			}
			else {
	        	this.finish();
			}	
        }   	
    }
    
    /**
     * Progress is saved before deciding. With 2 unscanned and no cancel, it shows the not-scanned
     * dialog instead of closing; with 0 it records DONE and closes.
     */
    public void finish() {
		int numUnscanned = getUnscanned();
		VScanObject.Save(scanonExtraData);
    	if (numUnscanned > 0) {
	    	if (cancelScanOn)
	    		super.finish();
	    	else popNotScanned(numUnscanned);
    	}
    	else {
        	setScanonCompleted();
    		super.finish();
    	}
    } 

    /**
     * Rebuilds the adapter from scanObjects: all of them when the box is checked, only unchecked
     * ones when it is cleared. Adapter positions, getModel and getUnscanned all refer to this
     * displayed list afterwards.
     */
    private void refreshList(){
    	ArrayList<VScanObject> showItems = new ArrayList<VScanObject>();
    	for(int ii=0;ii<scanObjects.size();ii++){
    		if(mShowCheckBox.isChecked()){
    			showItems.add(scanObjects.get(ii));
    		}else if(!mShowCheckBox.isChecked() && !scanObjects.get(ii).checked())
    			showItems.add(scanObjects.get(ii));
    	}
		adp=new RowAdapter(showItems);
		this.setListAdapter(adp);
    }
    
    private void toScan() {
        // Starts an external scanner app; request code 19 is matched in onActivityResult, which
        // reads SCAN_RESULT.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        startActivityForResult(intent, 19);
    }
       
    /**
     * If the stored SCANONROUTE differs from the profile's CRT value, the route is updated and
     * saved codes and status are dropped. When SCANONROUTE is absent nothing is cleared.
     */
    private M4ExtraData getScanonExtraData() {
    	M4ExtraData extraScanon = M4ExtraData.getExtraData("SCANON");
    	if (extraScanon != null) {
    		String curRouteName = M4Profile.getData("CRT");
    		String route = extraScanon.getData("SCANONROUTE");
    		if (route!=null && !route.equals(curRouteName)){
    			extraScanon.putData("SCANONROUTE", curRouteName);
    			extraScanon.delete("SCANONCODES");
    			extraScanon.delete("SCANONSTATUS");
    		}
    	}
    	return extraScanon;
    	
    }
    
    /**
     * Writes DONE into the loaded record, or creates a SCANON record holding it when none was
     * loaded.
     */
    private void setScanonCompleted() {
    	if (scanonExtraData != null)
       		scanonExtraData.putData("SCANONSTATUS", "DONE");
    	else
    		M4ExtraData.add("SCANON", "SCANONSTATUS", "DONE");
    }

	/**
	 * Only request 19 is handled. A code accepted by ScanAll.IsValid marks every listed object;
	 * otherwise a valid code that matches reopens the scanner while anything remains, or shows the
	 * all-scanned dialog.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   switch (requestCode) {
	   case 19:
		   if (resultCode == RESULT_OK) {
	        	if (data != null) {
	        		String code = data.getStringExtra("SCAN_RESULT");  
	        		if (code != null) { 
						if (ScanAll.IsValid(code)) {
							scanAll();
	        			}
						else if (isValidScan(code)) {
							if (scanned("S")) {
								if (getUnscanned() > 0)
									toScan();
								else
									popAllScanned();
							}
						}
						else popInvalid(code);
	        		}
	        	}
		   }
		   break;
	   }
    }

	
	/**
	 * Stops at the first object whose code equals _scancode. An already-checked object only
	 * triggers a notice; otherwise it is checked with the method tag, "S" for scans and "K" for
	 * key-in. Returns false after showing the not-found dialog.
	 */
	public boolean scanned(String method) {
		boolean found = false;
		int idx = -1, num = scanObjects.size();
		for (int ii=0; (idx<0) && (ii < num); ii++) {
			VScanObject obj = scanObjects.get(ii);
			if (obj.scancode.equals(_scancode)) {
				idx = ii;
				if (obj.checked())
					echoScannedAlready();
				else{
					obj.checked(method);}
			}
		}
		// A filtered list must be rebuilt so the newly checked row disappears; an unfiltered list
		// only needs redrawing.
		if (idx >= 0) {
			if(!mShowCheckBox.isChecked())
				refreshList();
			else
				adp.notifyDataSetChanged();
			found = true;
		}
		else popNotFound();
		return found;
	}
	
	/**
	 * Counts unchecked rows in the current adapter, so a filtered view counts only displayed rows.
	 * Example: 5 rows with 2 checked gives 3.
	 */
	private int	getUnscanned() {
		int num = 0, numUnchecked = 0;
		
		if (!doneScanOn) {
	    	if (adp != null) 
	         	num = adp.getCount();
	    	numUnchecked = num;
	    	for (int ii=0; ii < num; ii++) {
	        	VScanObject item = getModel(ii);
	        	if (item.checked())
	           		numUnchecked--;
	    	}
	    }
		return numUnchecked;
	}

	private void popAllScanned() {
		String title = String.format(getString(R.string.scanon_all), label_scanobject);
		
		VSpeech.ringspeak(this, title);
        new AlertDialog.Builder(this)
                .setTitle(title)
		        .setIcon(android.R.drawable.ic_dialog_info)
			    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                		// Both OK and cancel call finish, which with nothing left records DONE.
                		ScanOn.this.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
                		ScanOn.this.finish();
					}
                })
                .show();
	}
	
	private void popNotFound() {
		String title = String.format(getString(R.string.scanon_notfound), label_scanobject);
		String msg = "\t" + _scancode;
		
		VSpeech.ringspeak(this, title);
        new AlertDialog.Builder(this)
                .setTitle(title)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setMessage(msg)
			    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                		// Reopens the scanner only when the failed code came from a camera scan,
                		// not from key-in or NFC.
                		if (curAction == 19) toScan();
                    }
                })
                .show();
	}
	private void popNotScanned(int numUnscanned) {
		String title = String.format(getString(R.string.scanon_notscanned), label_scanobject);
		// The message then lists the description and code of each unchecked displayed row.
		StringBuffer msg = new StringBuffer(String.format(getString(R.string.scanon_notscanned_msg), numUnscanned, label_scanobject.toLowerCase()));
		
		VSpeech.ringspeak(this, msg.toString());
    	int num = adp.getCount();
    	for (int ii=0; ii < num; ii++) {
    		VScanObject scanObj = getModel(ii);
        	if (!scanObj.checked())
       			msg.append("\n"+scanObj.desc+"\n    "+scanObj.scancode);
    	}
        new AlertDialog.Builder(this)
                .setTitle(title)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setMessage(msg.toString())
			    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
               			// Ensures finish closes the screen rather than reopening this dialog.
               			cancelScanOn = true;
                		ScanOn.this.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
                		cancelScanOn = true;
                		ScanOn.this.finish();
					}
                })
                .show();
	}	
    private void popKeyin() {
    	// Reuses a two-field layout and hides the second field.
    	View	vkeyin = getLayoutInflater().inflate(R.layout.keyin_2edit, null);
	    TextView lEdit1 = (TextView)vkeyin.findViewById(R.id.ledit1); 
	    lEdit1.setText(label_scancode);
	    TextView mEdit1 = (TextView)vkeyin.findViewById(R.id.edit1);
	    // Under this flag the field takes digits only.
	    if (M4Flag.isCardinalHealth())
	        mEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);
	    mEdit1.addTextChangedListener(new TextWatcher() {
	    	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    	// OK is enabled only while the typed text matches a listed code; a match also sets
	    	// _scancode.
	    	public void afterTextChanged(Editable s) {
                String code = s.toString();
                boolean isValid = isValidKeyin(code);
                dialogOk.setEnabled(isValid);
	    	}		    	
		});
	    
	    TextView lEdit2 = (TextView)vkeyin.findViewById(R.id.ledit2);
	    TextView mEdit2 = (TextView)vkeyin.findViewById(R.id.edit2);
	    lEdit2.setVisibility(View.GONE);
	    mEdit2.setVisibility(View.GONE);
	    
        dialogOk = new AlertDialog.Builder(this) 
        .setTitle(getString(R.string.scanon_keyin))
	     .setView(vkeyin)
	     .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	// scanned uses the _scancode set by the last successful validation.
            	scanned("K");
        		if (getUnscanned() == 0) popAllScanned();
             }
         })
         .show().getButton(AlertDialog.BUTTON_POSITIVE);
        // The button exists only once the dialog is shown, so it is disabled after show until
        // valid text is typed.
        dialogOk.setEnabled(false);
    }

	private void getTag(Intent intent) {
		// curAction 55 keeps the error dialogs from reopening the scanner. A matching tag that
		// leaves nothing unscanned calls finish directly, without the all-scanned dialog.
		synchronized ("NFCTag") {
			curAction = 55;
			String tag = nfc.getTag(intent);
			if (tag !=  null)	{
				if (isValidScan(tag)) {
					if (scanned("S")) {
						if (getUnscanned() == 0)
							finish();
					}
				}
				else popInvalid(tag);
			}
		}
	}

   	/**
   	 * Marks every displayed row with "S"; under the filter these are the rows still unchecked.
   	 */
   	private void scanAll() {
   		if (adp != null) {
	    	int num = adp.getCount();
	    	for (int ii=0; ii < num; ii++)
	        	getModel(ii).checked("S");
			adp.notifyDataSetChanged();
   		}
	}    	

    /**
     * Accepts any non-blank code, except with scanType 1 under the M4Flag check, where the code
     * must start with 'C' and split on '|' into exactly three parts. Example: parts C, 123 and 45
     * give _scancode 123-45. _scancode holds the raw code even when the result is false.
     */
    private boolean isValidScan(String code) {
    	boolean valid = false;
    	if (code != null) {
    		if (code.trim().length() > 0) {
    			_scancode = code;
    			if (scanType == 1 && M4Flag.isCardinalHealth()) {
    				if (code.charAt(0) == 'C') {
    					String[] scancodes = M4Util.splitString(code, "|");
    					if (scancodes != null && scancodes.length == 3) {
    						_scancode = scancodes[1] + "-" + scancodes[2];
    						valid = true;
    					}
    				}
    			}
    			else valid = true;
    		}
    	}
    	return valid;
    }
    
    /**
     * Searches the full scanObjects, not the filtered view. Under the flag a typed code matches
     * the part before '-', so 123 matches stored 123-45; otherwise the match must be exact. On a
     * match _scancode becomes the stored code.
     */
    private boolean isValidKeyin(String code) {
    	boolean valid = false;
    	if (code != null) {
    		if (code.trim().length() > 0) {
    			int num = scanObjects.size();
                for (int ii=0; ii<num; ii++) {
                	String lscancode = scanObjects.get(ii).scancode;
                	if (scanType == 1 && M4Flag.isCardinalHealth()) {
    					String[] scancodes = M4Util.splitString(lscancode, "-");
                		if (scancodes != null && scancodes.length == 2) {
                			if (code.equals(scancodes[0])) {
                				_scancode = lscancode;
                				return true;
                			}
                		}
                	}
                	else {
	                	if (lscancode.equals(code)) {
	                		_scancode = lscancode;
	                		return true;
	                	}
                	}
                }
    		}
    	}
        return valid;
    }

    /**
     * Speaks the notice and shows it briefly; the object stays checked.
     */
    public void echoScannedAlready() {
    	String msg = String.format(getString(R.string.scan_scanned_already), label_scanobject); 
		VSpeech.speak(this, msg);
	    Toast.makeText(this,	msg, Toast.LENGTH_SHORT).show();
    }

	private void popInvalid(String scancode) {
		// The title uses the code label, while other dialogs use the object label.
		String title = String.format(getString(R.string.scanon_incorrect), label_scancode);
		
		VSpeech.ringspeak(this, title);
        new AlertDialog.Builder(this)
                .setTitle(title)
		        .setIcon(android.R.drawable.ic_dialog_alert)
			    .setMessage(scancode)
			    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                		if (curAction == 19) toScan();
                    }
                })
                .show();
	}
	/**
	 * Reads from the current adapter, so position is a displayed position.
	 */
	private VScanObject getModel(int position) {
		return(adp.getItem(position));
	}
	
    /**
     * Caches one row's views; the code label falls back to a default when label_scancode is null.
     */
    final class ItemRowHolder {
		TextView	mItemNo;
		TextView	mDescription;
		TextView	mCode;
		CheckBox mcheckbox;		

		ItemRowHolder(View base) {
			mItemNo = (TextView)base.findViewById(R.id.item_no);
			mDescription = (TextView)base.findViewById(R.id.item_desc);
			TextView lCode = (TextView)base.findViewById(R.id.item_code); 
		    if (label_scancode != null)
				lCode.setText(label_scancode+":");
			else
				lCode.setText(getString(R.string.item_code)+":");
			mCode = (TextView)base.findViewById(R.id.item_code_value);
			mcheckbox = (CheckBox)base.findViewById(R.id.checkBox1);
			// Tapping the box resets it to the model's state, so rows change only through scanning
			// or key-in.
			mcheckbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		   				CheckBox ckb = (CheckBox)v;
		   				int pos = (Integer)v.getTag();
		   				VScanObject itm = getModel(pos);
		   				ckb.setChecked(itm.checked());
				}						 
			});						
		}
	}
    
	/**
	 * Binds VScanObject rows, reusing recycled views through ItemRowHolder.
	 */
	class	RowAdapter extends ArrayAdapter<VScanObject> {
		RowAdapter(ArrayList<VScanObject> models) {
		    super(ScanOn.this, R.layout.scanon_row, models);
		}

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View rowView = convertView;
			ItemRowHolder tag;
			if (convertView==null) {
		   		rowView = getLayoutInflater().inflate(R.layout.scanon_row, parent, false);
		   		tag = new ItemRowHolder(rowView);
		   		rowView.setTag(tag);
		   	}
		   	else {
		   		tag = (ItemRowHolder)rowView.getTag();
			}
			// Refreshed on every bind because recycled rows move to new positions.
			tag.mcheckbox.setTag(Integer.valueOf(position)); 
			
			VScanObject model = getModel(position);
			tag.mItemNo.setText(model.id);
			tag.mDescription.setText(model.desc);
			tag.mCode.setText(model.scancode);
			tag.mcheckbox.setChecked(model.checked());
			return(rowView);
    	}
	}

}
