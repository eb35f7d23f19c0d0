/*
 * Lets the user confirm each ticket of the current stop (VStop.curStop) by barcode scan, key-in or
 * NFC read. Scanner and NFC codes are normalised into _scancode by isValidScancode, and key-in
 * codes by isValidKeyinCode; scanned() then marks the matching M4Stop with the method held in
 * scanMethod and refreshes the list. Both fields must be set before scanned() runs. On finish, if
 * the scan action was allowed and no shown ticket is left unscanned, the stop is marked complete
 * and the current stop pointer advances.
 */
package com.zallevio.ui;

import android.app.Activity;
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

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.util.ArrayList;

public class ScanStopList extends ListActivity {
	RowAdapter adp;
	ArrayList<M4Stop> stops;
	CheckBox mShowCheckBox;
	VNFCTag nfc;
	boolean hasNFC;
	
	/**
	 * Set once in onCreate; only when true does finish() record the result on the stop.
	 */
	boolean isValidAction;
	/**
	 * Last command used (40 key-in, 19 scan, 55 NFC); the error dialogs relaunch the scanner only
	 * when it is 19.
	 */
	int curAction;
	
	String scanMethod;
	/**
	 * Normalised code that scanned() matches against each ticket's scan code.
	 */
	String _scancode;
	
	/**
	 * Positive button of the open key-in dialog, enabled only while the typed text matches a
	 * ticket.
	 */
	Button dialogOk;
	
	String label_scanobject;
	String label_stopscancode;
	
	boolean cancelScanStop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scanon);
       
        TextView mTitle = (TextView) findViewById(R.id.TextView01);
        mTitle.setText(R.string.act_scanstop);
        
        // Scanning counts only for action 46 on an uncompleted stop whose status is at most 0 or
        // RCT_ICODE_IE.
        isValidAction = VStop.curStop.isValidAction(46) && !VStop.curStop.hasCompleted() && (VStop.curStop.stop.getStatus()<=0 || VStop.curStop.stop.getStatus()==M4RetCode.RCT_ICODE_IE );
		
        label_scanobject = getString(R.string.stop_scancode);
        String label = VLabel.getLabel("stop", "scan");
        if ( label!=null ) {
        	label_scanobject = label;
        }
        label_stopscancode = getString(R.string.stop_scancode);
        label = VLabel.getLabel("stop", "scancode");
        if ( label!=null ) {
        	label_stopscancode = label;
        }		
		VStop.curActivity = this;

        // init must run before the checkbox is set below, because refreshList iterates the stops
        // list that init builds.
        init();
        
        initNFC();
        // 40 = key in, 19 = barcode scan
        int[] cmdIds = new int[] { 40, 19 };
        String[] cmdNames = new String[2];
        cmdNames[0] = getString(R.string.act_keyin);
        cmdNames[1] = getString( R.string.act_scanbarcode );
        int[] cmdIcons = new int[]{ R.drawable.m4keyin,R.drawable.m4barcode };
		
		ArrayList<ImageIconModel> cmdmodels = new ArrayList<ImageIconModel>();
		for ( int ii = 0; ii<cmdNames.length; ii++ ) {
			boolean enable = true;
			// Without a scanner app installed, only key-in (40) stays enabled.
			if ( cmdIds[ii]!=40 && !VApplication.isScannerInsalled(this) ) {
				enable = false;
			}
			cmdmodels.add( new ImageIconModel( cmdIds[ii], cmdNames[ii], cmdIcons[ii], null, enable ) );
		}

		// The NFC cell is appended third, so the grid has two or three columns.
		if ( hasNFC ) {
			cmdmodels.add(new ImageIconModel( 55, getString(R.string.act_nfc), R.drawable.img_nfc, null, true ) );
		}
		
		GridView grid = (GridView) findViewById(R.id.GridView01);
		grid.setNumColumns(cmdmodels.size());
		grid.setAdapter(new ImageIconAdapter(this, cmdmodels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageIconHolder tag = null;
                View rowView = convertView;
                // The click listener is attached only when a cell is first inflated; on reuse just
                // the position tag is refreshed, so a click reads the current position.
                if (convertView == null) {
                    rowView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
                    tag = new ImageIconHolder(rowView);
                    rowView.setTag(tag);
                    tag.mIcon.setTag(Integer.valueOf(position));
                    tag.mIcon.setOnClickListener(new View.OnClickListener(){
    					public void onClick(View v) {
    						final int pos = (Integer)v.getTag();
    						ImageIconModel model = getItem(pos);
    						curAction = model.id;
    						switch ( model.id ) {
    						case 40:
    							popKeyin();
    							break;
    						case 19:
    							toScan();
    							break;
    						// NFC only shows a hint here; the actual tag arrives through
    						// onNewIntent and getTag.
    						case 55:
    							Toast.makeText(ScanStopList.this, R.string.scanon_nfc_scan_container, Toast.LENGTH_LONG).show();
    							break;
    						}
    					}
                    });
                }else {
                    tag = (ImageIconHolder) rowView.getTag();
                    tag.mIcon.setTag(Integer.valueOf(position));
                }
                ImageIconModel model = getItem(position);
                tag.mTxt.setText(model.txt);
                tag.mTxt.setEnabled(model.enabled);
				tag.mIcon.setEnabled( model.enabled );
				tag.mIcon.setBackgroundResource(model.icon);
                
				return rowView;
            }
			
		});

        ImageView mHelp = (ImageView) findViewById(R.id.help);
        HelpDialog.showLogo(this, mHelp);
        
        mShowCheckBox=(CheckBox) findViewById(R.id.checkBox1);
        mShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				refreshList();
			}
		});
        
        // Starts in show-all mode; the change listener rebuilds the list through refreshList.
        mShowCheckBox.setChecked(true);
    }
    @Override
    protected void onPause() {
        super.onPause();
		// NFC dispatch is enabled only between onResume and onPause.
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
        getTag(intent);
    }
    @Override
    public void finish() {
    	// Completion is recorded only if no shown row is unscanned. If there is no adapter,
    	// getUnscanned returns 0, so this branch runs too.
    	if ( isValidAction )	{
			int unScanned = getUnscanned();
	    	if ( unScanned==0 ) {
				VStop.curStop.setActionState(46,1);
				VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_OK);
				VStop.curStop.setActionState(14,1);
				VStop.curStop.setPrevNext();
	    	}
		}
    	super.finish();
    }
    
	
	public void init() {
		if ( VStop.vstops!=null) {
	        stops=new ArrayList<M4Stop>();
			M4Stop stop = VStop.curStop.stop;
			int num = stop.numTickets;
			for ( int ii=0; ii<num; ii++) {
				// The first ticket is the stop itself, and ticket ii is stops.elementAt(ii-1). For
				// example, numTickets 3 gives curStop.stop, element 0 and element 1.
				if ( ii>0 )	stop = VStop.curStop.stop.stops.elementAt(ii-1);
				stops.add(stop);
			}
			if ( stops.size()>0 ) {
				adp = new RowAdapter(stops);
				setListAdapter(adp);
	            
				getListView().setSelectionFromTop(0, 0);
			}
		}
	}
	private void initNFC() {
		nfc = new VNFCTag(this);
		hasNFC = nfc.hasNFC(this);
	}
    private void refreshList() {
		ArrayList<M4Stop> showStops = new ArrayList<M4Stop>();
    	// Checked shows every ticket; unchecked keeps only those not yet scanned.
    	for ( int ii=0; ii<stops.size(); ii++ ) {
    		if ( mShowCheckBox.isChecked() ) {
    			showStops.add(stops.get(ii));
    		}
    		else if (!mShowCheckBox.isChecked() && !stops.get(ii).isScanned() ) {
    			showStops.add(stops.get(ii));
    		}
    	}
		adp = new RowAdapter(showStops);
		setListAdapter(adp);
    }
	private void toScan() {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		startActivityForResult(intent, 19);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( resultCode==Activity.RESULT_OK ) {
			switch ( requestCode ) {
			case 19:
				if ( data!=null ) {
					String code = data.getStringExtra("SCAN_RESULT");
					if ( code!=null ) {
						// A scan-all code marks every row scanned and closes the screen.
						if ( ScanAll.IsValid(code) ) {
							scanAll();
							finish();
						}else if ( isValidScancode(code) ) {
							scanMethod="S";
							// After a match the scanner is relaunched while tickets remain; a
							// mismatch instead shows popNotFound, whose OK relaunches it.
							if ( scanned() ) {
								if ( getUnscanned()>0 ) {
									toScan();
								}else finish();
							}
						}else {
							popInvalid(code);
						}
					}
				}
				break;
			}
		}
	}
    public boolean scanned() {
    	boolean found = false;
		int idx = -1;
		int num = stops.size();
		// Searches the full stops list, not only the shown rows, and stops at the first match
		// because idx becomes non-negative.
		for ( int ii=0; idx<0 && ii<num; ii++ ) {
			M4Stop lstop = stops.get(ii);
			if (lstop.getScanCode()!=null && lstop.getScanCode().equals(_scancode) ) {
				idx = ii;
				lstop.scanned(scanMethod);
			}
		}
		if ( idx>=0 ) {
			// In hide-scanned mode the list is rebuilt so the matched row disappears; otherwise
			// the row just redraws its checkbox.
			if ( !mShowCheckBox.isChecked() ) {
				refreshList();
			}else adp.notifyDataSetChanged();
			
			// The toast appears only when more remain; the last match is handled by the caller
			// finishing.
			if ( getUnscanned()>0 ) {
				echoFound();
			}
			found = true;
		}else {
			popNotFound();
		}
		return found;
    }
    
    /**
     * Counts over adapter rows, i.e. the shown list. Example: three rows shown, two scanned, gives
     * 3 - 2 = 1.
     */
    private int getUnscanned() {
    	int num = 0;
    	if ( adp!=null ) {
    		num = adp.getCount();
    	}
    	int numUnchecked = num;
    	for ( int ii=0; ii<num; ii++ ) {
    		if ( getModel(ii).isScanned() )	numUnchecked--;
    	}
    	return numUnchecked;
    }
    private void popNotFound() {
		String title = label_stopscancode+" "+getString(R.string.stopscancode_notmatch);
		String msg = _scancode;

		VSpeech.ringspeak(this, title);
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(msg)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (curAction==19) {
				toScan();
			}
		}
		})
		.show();
    }

	//keyin
	private void popKeyin() {
		View vkeyin = getLayoutInflater().inflate(R.layout.keyin_2edit, null);
		TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
		lEdit1.setText(label_stopscancode);
		TextView mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
		mEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);
		mEdit1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String code = s.toString();
				boolean isValid = isValidKeyinCode(code);
				dialogOk.setEnabled(isValid);
			}
		});
		
		TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
		lEdit2.setVisibility(View.GONE);
		mEdit2.setVisibility(View.GONE);
		dialogOk = new AlertDialog.Builder( ScanStopList.this )
		.setTitle( getString(R.string.scanon_keyin))
		.setView(vkeyin)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	scanMethod="K";
            	// The match result is ignored; the dialog reopens while tickets remain, including
            	// after a not-found alert.
            	scanned();
            	if ( getUnscanned()>0 ) {
            		popKeyin();
            	}else finish();
            }
        })
		.show().getButton(AlertDialog.BUTTON_POSITIVE);
		dialogOk.setEnabled(false);
	}
	//NFC
	private void getTag(final Intent intent) {
		synchronized ("NFCTag") {
			// Set first so an error dialog's OK does not relaunch the barcode scanner.
			curAction = 55;
			String tag = nfc.getTag(intent);
			if ( tag!=null ) {
				if ( isValidScancode(tag) ) {
					if ( scanned() ) {
						if ( getUnscanned()==0 ) {
							finish();
						}
					}
				}else
					popInvalid(tag);
			}
		}
	}
	private void scanAll() {
		if ( adp!=null ) {
			int num = adp.getCount();
			for ( int ii=0; ii<num; ii++ ) {
				// Rows marked this way get a null scan method.
				getModel(ii).scanned(null);
			}
			adp.notifyDataSetChanged();
		}
	}
	private boolean isValidScancode(String code) {
		boolean valid = false;
		// Returns false for null or blank input, or when the M4Flag check fails.
		if ( code==null || code.trim().length()<=0 || !M4Flag.isCardinalHealth() ) {
			return valid;
		}
		// A raw code must start with 'C' and split on '|' into exactly three parts; parts two and
		// three are joined with '-'. For example, "C|123|4" becomes "123-4".
		if ( code.charAt(0) == 'C' ) {
			String[] scancodes = M4Util.splitString(code, "|");
			if ( scancodes!=null && scancodes.length==3 ) {
				_scancode = scancodes[1]+"-"+scancodes[2];
				valid = true;
			}
		}
		return valid;
	}
	private boolean isValidKeyinCode(String code) {
		boolean valid = false;
		if ( code==null || code.trim().length()<=0 || !M4Flag.isCardinalHealth() ) {
			return valid;
		}
		// Typed digits must equal the part before '-' of a ticket's scan code; _scancode takes the
		// full code. The loop does not stop, so the last matching ticket wins. For example, typing
		// "123" matches "123-4".
		int num = stops.size();
		for ( int ii=0; ii<num; ii++ ) {
			String scancode = stops.get(ii).getScanCode();
			String[] scancodes = M4Util.splitString(scancode, "-");
			if ( scancodes!=null &&  scancodes.length==2 && scancodes[0].equals(code)) {
				_scancode = scancode;
				valid = true;
			}
		}
		return valid;
	}
	private void echoFound(){
		String msg = String.format(getString(R.string.scanon_found), label_stopscancode);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
    private void popInvalid(String code) {
		String title = String.format(getString(R.string.scanon_incorrect), label_stopscancode);
		String msg = code;
		
		VSpeech.ringspeak(this, title);
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(msg)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (curAction==19) {
				toScan();
			}
		}
		})
		.show();
    }

    /**
     * Reads from the adapter, so positions refer to the currently shown list.
     */
    private M4Stop getModel(int position) {
        return(adp.getItem(position));
    }
    
    final class ItemRowHolder {
		TextView mItemNo;
		TextView mDescription;
		CheckBox mcheckbox;
        /**
         * Tapping the row checkbox resets it to the model's scanned state, so it cannot be toggled
         * by hand.
         */
        ItemRowHolder(View base) {
        	mItemNo = (TextView) base.findViewById(R.id.item_no);
        	mDescription = (TextView) base.findViewById(R.id.item_desc);
        	mcheckbox=(CheckBox) base.findViewById(R.id.checkBox1);
        	mcheckbox.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					CheckBox ckb = (CheckBox)v;
					int pos = (Integer)v.getTag();
					ckb.setChecked(getModel(pos).isScanned());
				}
        	});
        }	
     };
     class RowAdapter extends ArrayAdapter<M4Stop> {
        RowAdapter(ArrayList<M4Stop> models) {
            super(ScanStopList.this, R.layout.scanstop_row, models);
        }
        public View getView(int position, View convertView,	ViewGroup parent) {
            ItemRowHolder tag = null;
            View rowView = convertView;
            if (convertView == null) {
            	rowView = getLayoutInflater().inflate(R.layout.scanstop_row, parent, false);
                tag = new ItemRowHolder(rowView);
                rowView.setTag(tag);
            	
            }
            else {
            	tag = (ItemRowHolder) rowView.getTag();
            }
            // The position is retagged on each bind so the checkbox listener reads the row it now
            // shows.
            tag.mcheckbox.setTag(Integer.valueOf(position));
            M4Stop model = getModel(position);
    		tag.mItemNo.setText(model.ticket);
			// Data field 9 of the stop is shown as the row description.
			tag.mDescription.setText(model.getStringData(9));
			tag.mcheckbox.setChecked(model.isScanned());
            return(rowView);
        }
    }
}
