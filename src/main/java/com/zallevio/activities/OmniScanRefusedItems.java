/*
 * Shows the refused items of the current stop as a list and lets the driver add more by camera
 * scan or keyed entry, each new code becoming a new item on the stop. onCreate builds the title
 * and a three-command grid, and init collects the stop's items whose data holds "Refused Item"
 * into scanObjects, which backs RowAdapter through refreshList. Scan results from onActivityResult
 * and keyed codes from popKeyin both land in _scancode and go through scanned, which either
 * reports a duplicate or calls addItem. Tapping a row's checkbox opens popUnscan, whose Yes
 * removes the item from the stop and from the list.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.managers.OmniDefsManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemID;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.utils.UIUtility;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VItem;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Lists the refused items of the current stop and lets the driver scan or key in more.
 */
public class OmniScanRefusedItems extends ListActivity  {

	/**
	 * Positive button of the key-in dialog; afterTextChanged enables it only while the field holds
	 * text.
	 */
	private Button dialogOk;
	/**
	 * Item and scancode labels, taken from VLabel when it has them and otherwise from string
	 * resources; used in the spoken and toast messages.
	 */
	private String label_item, label_itemscancode;

    /**
     * Rows shown in the list; null until init runs, then wrapped by RowAdapter, so adds and
     * removes here show after refreshList.
     */
    private List<ScanItem> scanObjects = null;
    private RowAdapter adp;

	private CheckBox mShowCheckBox;

	/**
	 * Code being processed; set by a scan result or the key-in field before scanned reads it.
	 */
	private String _scancode;
	private EditText mEdit1;
	/**
	 * Read from UIUtility.hasScanner each time the key-in dialog opens; only when true does a
	 * trailing newline submit the code at once.
	 */
	private boolean hasScanner;
	/**
	 * Current item from VItem; its stop is where items are read, added and removed.
	 */
	private M4Item item ;
	private GridView grid;
	/**
	 * Static, so taps on the hidden debug image add up across instances of this screen and are
	 * never reset.
	 */
	private static int dbgCount = 0;


	@Override
	public synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanon_omni);
		TextView omniHead = (TextView)findViewById(R.id.TextView01);
		
		String label = VLabel.getLabel("item", "item");	
		if (label != null) {
			label_item = label;
		} else {
			label_item = this.getString(R.string.item_viewitem);
		}
		label_itemscancode = getString(R.string.item_scancode);
		label = VLabel.getLabel("item", "scancode");
		if(label != null) {
			label_itemscancode = label;
		}
		item = VItem.curItem;
		String stopName = "";
		// The stop name is the third dash-separated part of the first route name, so a non-null
		// name needs at least two dashes; example: "A-B-C" gives "C".
		String curStopName = M4Stop.RouteNames[0];
		if(curStopName != null) {
			String[] temp = curStopName.split("-");
			stopName = temp[2];
		}

		String titleStr;
		if(VStop.getCurM4Stop().isPickup()) {
			titleStr = String.format(getString(R.string.omni_title_pickup), stopName);
		} else {
			titleStr = String.format(getString(R.string.omni_title_delivery), stopName);
		}
		omniHead.setText(titleStr);

		TextView tv = (TextView)findViewById(R.id.facility_name);
		tv.setText(VStop.getCurM4Stop().getCustomerName());

		// Registers this screen as VStop's current activity, as onRestart does again.
		VStop.curActivity = this;
		// init reads item.stop, so it must run after item is set above.
		init();

		// Warns only when neither the external scanner app nor the Scandit scanner is available;
		// the dialog has no action beyond closing.
		if (!VApplication.isScannerInsalled(this) && !M4Flag.useScandit()) {
	        new AlertDialog.Builder(this)
	        .setTitle("No Scanner")
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setMessage("Please install Barcode Scanner + Simple app")
	        .setCancelable(false)
	        .setPositiveButton(R.string.btn_yes, null).show();	    
		}
		
		// Command ids for the grid; the click handler switches on them, and 19 is also the request
		// code toScan and onActivityResult use. The three arrays are read by the same index, so
		// they must keep the same length and order.
		int[] cmdIds = { 40, 19, 22 };
		String[] strs = { getString(R.string.act_keyin), getString(R.string.act_scanbarcode), getString(R.string.btn_confirm) };
		
		int[] which_icon = {R.drawable.m4keyin, R.drawable.m4barcode, R.drawable.m4process};
		
		ArrayList<ImageIconModel> icon_array = new ArrayList<ImageIconModel>();
		for (int i = 0; i < cmdIds.length; i++) {
			icon_array.add(new ImageIconModel(cmdIds[i], strs[i], which_icon[i], null));
		}
		grid = (GridView) findViewById(R.id.GridView01);
		// One column per command puts all cells in a single row.
		grid.setNumColumns(icon_array.size());
		grid.setAdapter(new ImageIconAdapter(this, icon_array){
			/*
			 * menu cells, the click listener lives here
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageIconHolder holder = null;
				if(convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
					holder = new ImageIconHolder(convertView);
					convertView.setTag(holder);
					holder.mIcon.setTag(position); // data
					/*
					 * buttons listener actions here, could live in the adapter maybe??
					 */
					holder.mIcon.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int position = (Integer) v.getTag();
							ImageIconModel im = getItem(position);
							switch(im.id) {
							case 40: // keyin
								popKeyin();
								break;
							case 19: // scan
								toScan();
								break;
							case 22:
								endProcess();
								break;
							}
						}
					});
				} else {
					holder = (ImageIconHolder) convertView.getTag();
					// Recycled cell: refresh the tag so the existing listener acts on the new
					// position.
					holder.mIcon.setTag(position); // data
				}
				ImageIconModel im = getItem(position);
				holder.mTxt.setText(im.txt);
				holder.mIcon.setBackgroundResource(im.icon);
				holder.mTxt.setEnabled(true);
				holder.mIcon.setEnabled(true);
				return convertView;
			}
		});

		HelpDialog.showLogo(this, (ImageView) findViewById(R.id.help));
		mShowCheckBox = (CheckBox) findViewById(R.id.checkBox1);
		mShowCheckBox.setVisibility(View.INVISIBLE);
		
		/*
		 * debugging, hidden button, 3 clicks show dbgData
		 */
		ImageView dbg = (ImageView) findViewById(R.id.img_dbg);
		if(dbg != null) {
			dbg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dbgCount++;
					// Fires on the third tap and on every tap after it.
					if(dbgCount >= 3) {
						dbgData();
					}
				}
			});
		}
	}

	@Override
	public synchronized void onRestart() {
		super.onRestart();
		// Redraws the list with rows added or removed while another activity, such as the scanner,
		// was on top.
		refreshList();
		if(grid != null) // first time
			grid.invalidateViews();
		VStop.curActivity = this;
	}
	
	@Override
	public void onBackPressed() {
		endProcess();
	}
	

	/*
	 * get scanresult from scancode 19.
	 */
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results for request 19 are handled; a cancelled scan ends the scan loop because
		// toScan is not called again.
		if (resultCode == RESULT_OK && requestCode == 19) {
			if (data != null) {
				String contents = data.getStringExtra("SCAN_RESULT");
				// Applies the same "|" removal that scanned uses on row codes, and upper-cases
				// like keyed entry, so both sides compare alike.
				String barcode = OmniDefsManager.get().removeExtraChars(contents, "|");
				if (barcode != null) {
					_scancode  = barcode.toUpperCase();
					scanned();
					// Reopens the scanner straight away so several codes can be scanned in a row.
					toScan();
				}
			}
		}
	}
	
	private synchronized void endProcess() {
	      this.finish();
	}


	/*
	 * Set Up List
	 */
	public synchronized void init() {
		// Keeps only items whose data field 4 contains "Refused Item", the description addItem
		// gives new items.
		scanObjects = new ArrayList<ScanItem>();
		for(M4Item vitem : item.stop.getItems()) {
			if(vitem.getStringData(4).contains("Refused Item")) {
				ScanItem sitem = new ScanItem(vitem);
				scanObjects.add(sitem);
			}
		}
		if(scanObjects != null && scanObjects.size() > 0) {
			// Sorted by scancode through ScanItem.compareTo; later adds are appended at the end
			// and not re-sorted.
			Collections.sort(scanObjects);
			refreshList();
			getListView().setSelectionFromTop(0, 0);
			getListView().setScrollingCacheEnabled(false);
		}
	}

	private synchronized void removeScanObjects(ScanItem item) {
		if(item == null || scanObjects == null)
			return;

		// ScanItem does not override equals, so only the same instance is found and removed.
		int ii = scanObjects.indexOf(item);
		if(ii >= 0) {
			scanObjects.remove(item);
		}
	}

	private synchronized void refreshList() {
        if (scanObjects != null) {
        	// An empty list gets a null adapter so no rows show; getModel then returns null.
        	adp = null;
        	if(scanObjects.size() > 0) {
        		adp = new RowAdapter(scanObjects);
        	}
            setListAdapter(adp);
        }
	}

	private synchronized void toScan() {
		Intent intent;
		// Picks the Scandit activity when the flag says so, else the zxing SCAN intent; both
		// answer to request code 19.
		if(M4Flag.useScandit()){ 
			intent= new Intent(this, ScanditScanner.class);
		}else {
			intent = new Intent("com.google.zxing.client.android.SCAN");
		} 
		try {
			startActivityForResult(intent, 19);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * phone doing the scanning
	 */
    // Was scanned, do processing
	public synchronized boolean scanned() {
		boolean found = false;
		if(scanObjects != null) {
			for (ScanItem runItem : scanObjects) { // search for matching scancode
				// Row codes have "|" removed before comparing; example: _scancode "AB12" matches a
				// row whose code is "AB|12", and the search stops at the first match.
				String qrcode = OmniDefsManager.get().removeExtraChars(runItem.getScancode(), "|");
				if(_scancode.equals(qrcode)) {
					found = true;
					echoScannedAlready();
					break;
				}
			}
		}
		// An unknown code is announced, recorded on the stop and added as a new refused item, so
		// scanning it again reports already scanned.
		if(!found) { // scanned code was not found in the list
			echoScanned();
			if(scanObjects == null)
				scanObjects = new ArrayList<ScanItem>();
			item.stop.setAddedScanCode(_scancode);
            /*
             * Add New Item to Delivery
             */
			addItem(_scancode);
		}
		// True means the code was already listed; the callers shown ignore the result.
		return found;
	}
	
	
	private synchronized void addItem(String scancode) {
		// The local item below shadows the field; from there on it is the stop's last item, not
		// VItem.curItem.
		M4Stop stop = item.stop;
		// Needs at least one item on the stop: with none, get(itemno - 1) is get(-1) and throws.
		int itemno = stop.getItems().size(); 
		VItem.itemno = itemno;
		// Sorting first makes the last element the highest in M4Item's ordering, whose line number
		// is then increased.
		Collections.sort(stop.getItems());
		M4Item item = stop.getItems().get(itemno - 1);
        // Next line number, zero-padded to three digits; example: last lineno "007" gives 7 + 1 =
        // 8, formatted "008". A non-numeric lineno throws NumberFormatException.
        String lineno = String.format("%03d", Integer.valueOf(Integer.valueOf(item.lineno) +1));        
		String[] fields = getDefaultData(stop.serialno, lineno, stop.ticket, "Refused Item", scancode, "");
		
		// The new item gets status 3, is marked scanned, then is wrapped as a row and appended to
		// scanObjects, which must be non-null here.
		M4Item newitem = M4Item.AddItem(stop, fields);
		newitem.setStatus(3);
		newitem.setScanned();
		ScanItem scanItem = new ScanItem(newitem);
		scanObjects.add(scanItem);
		// fields[2] is the new line number.
		M4ItemID.setItemId("", stop.serialno, fields[2]);
		stop.initItems();
	}

	/**
	 * Builds the field array for M4Item.AddItem in a fixed order, so each value's position
	 * matters; addItem reads the line number back from index 2.
	 */
	private synchronized String[] getDefaultData(String serialno, String lineno,
			String ticket, String description, String scancode, String userComments) {

		String qty = "1.0";
		String code = "0";
		String wt = "0.0";
		String comments = " ";
		String facility_name = " ";
		String ord_qty = "1.0";
		String vol = "0.0";
		String scancode1 = " ";

		// 0, serialno, lineno, ticket, code/name, cust_partno/comments,qty

		String[] fields = { code, serialno, lineno, ticket, description, // comments
				scancode, // cust partno is scancode so it looks good in parent table
				qty, // pkg_qty
				scancode, // scancode same as cust_partno
				ord_qty, // qty_ordered
				userComments, // comments - user added
				wt, // wt
				vol, // vol
				comments, // picture_url
				facility_name, //product_url
				"1.0", // qty served
			scancode1	// product url
		};
		return fields;
	}

	private synchronized void popKeyin() {
		hasScanner = UIUtility.hasScanner();

		View txtEntryView1 = this.getLayoutInflater().inflate(R.layout.keyin_2edit, null);

		TextView tv = (TextView) txtEntryView1.findViewById(R.id.ledit1);
		tv.setText(label_itemscancode);

		mEdit1 = (EditText) txtEntryView1.findViewById(R.id.edit1);
		// Puts the cursor after any text already present.
		mEdit1.setSelection(mEdit1.getText().length());
		mEdit1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public synchronized void afterTextChanged(Editable s) {
				_scancode = s.toString().toUpperCase();
				if(!M4Flag.isCVSRetail())
				{ // if more than one two character sequence of "CX", only take last sequence of "CX"
					// split drops trailing empty strings, so more than two parts means at least
					// two "CX" with text after the first; example: "CX12CX34" splits into "",
					// "12", "34" and is cut to "CX34".
					if (_scancode.split("CX").length > 2) {
						_scancode = _scancode.substring(_scancode
								.lastIndexOf("CX"), _scancode.length());
						// setText fires this listener again, but "CX34" splits into only two
						// parts, so the trim does not repeat.
						mEdit1.setText(_scancode);
						mEdit1.setSelection(mEdit1.getText().length());
					}
				}

				// A newline from a hardware scanner submits without pressing OK and clears the
				// field for the next scan; clearing fires the listener again with empty text,
				// which disables OK.
				if (_scancode != null && _scancode.contains("\n") && hasScanner) // scanner ends input with a newline
				{
					_scancode = _scancode.replace("\n", "");
					scanned();
					refreshList();
					mEdit1.setText("");
				} else {
					// dialogOk is assigned when the dialog is shown, before any typing can reach
					// here.
					dialogOk.setEnabled(_scancode.length() > 0);
				}
			}
		});

		TextView ch = (TextView) txtEntryView1.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView) txtEntryView1.findViewById(R.id.edit2);
		// Only the first field of the two-field layout is used.
		ch.setVisibility(View.GONE);
		mEdit2.setVisibility(View.GONE);

		dialogOk = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.scanon_keyin))

		.setView(txtEntryView1)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// OK reads the field again and strips a newline only when a scanner is
					// present, then processes the code like a scan.
					_scancode = mEdit1.getText().toString().toUpperCase();
					if (_scancode != null && _scancode.contains("\n") && hasScanner)
					{
						_scancode = _scancode.replace("\n", "");
					}
					scanned();
					mEdit1.setText(""); // for if they need multiples	
					refreshList();
				}
			}).show().getButton(android.app.AlertDialog.BUTTON_POSITIVE);
		// OK starts disabled until the field has text.
		dialogOk.setEnabled(false);
	}

	/*
	 * De-Assigning an item
	 */
	private synchronized void popUnscan(final ScanItem unScanObj) {
		// Speaks a short confirmation and shows a fuller message naming the code; removal happens
		// only on Yes.
		String confirmMessage = String.format(this.getString(R.string.p_confirmunscan_voice), label_item);
		String confirmMessage2 = String.format(this.getString(R.string.p_confirmunscan_msg), label_item.toLowerCase(), unScanObj.getScancode());

		VSpeech.ringspeak(this, confirmMessage);
		new AlertDialog.Builder(this).setTitle(R.string.p_confirmunscan_title).setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(confirmMessage2).setCancelable(true)
		.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				unScan(unScanObj);
			}
		}).setNegativeButton(R.string.btn_no, null).show();
	}

	public synchronized void echoScanned() {
		String scannedMessage = String.format(getString(R.string.scan_scanned), label_item);
		VSpeech.speak(this, scannedMessage);
		Toast.makeText(this, scannedMessage, Toast.LENGTH_SHORT).show();
	}

	public synchronized void echoScannedAlready() {

		String scannedAlready = String.format(getString(R.string.scan_scanned_already), label_item);
		VSpeech.speak(this, scannedAlready);
		Toast.makeText(this, scannedAlready, Toast.LENGTH_SHORT).show();
	}

	public synchronized void echoWrongItem() {
		String wrongTitle = getString(R.string.p_wrongitem_title);
		VSpeech.speak(this, wrongTitle);
		Toast.makeText(this, wrongTitle, Toast.LENGTH_SHORT).show();
	}

	public synchronized void echoInvalidScancode() {
		String scancodeMessage = String.format(getString(R.string.scanon_incorrect), label_itemscancode);

		// Uses ringspeak, as popUnscan does, where the other echo methods use speak.
		VSpeech.ringspeak(this, scancodeMessage);
		Toast.makeText(this, scancodeMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * holder pattern, there are some interactions on UI
	 */
	public final class ItemRowHolder {

		public TextView mCode;
		public TextView mStatusColor;
		public TextView mStatus;
		public TextView mToteID;
		public CheckBox mcheckbox;

		/**
		 * Holds one row's views and attaches the checkbox listener once, when the row view is
		 * first created.
		 */
		public ItemRowHolder(View row) {
			mCode = (TextView) row.findViewById(R.id.item_code_value);
			mStatus = (TextView) row.findViewById(R.id.item_status_value);
			mStatusColor = (TextView) row.findViewById(R.id.item_status_color);
			mToteID = (TextView) row.findViewById(R.id.item_tote_id);
			mcheckbox = (CheckBox) row.findViewById(R.id.checkBox1);

			mcheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
				    // Position comes from the tag RowAdapter.getView sets each time the row is
				    // bound.
				    int position = (Integer) v.getTag();
				    ScanItem vitem = getModel(position);
					// isScanned returns true for every ScanItem, so a tap keeps the box checked
					// and always asks to unscan.
					boolean scanned = vitem.isScanned();
					if(scanned) { // unscan this item
						cb.setChecked(true);
						popUnscan(vitem);
					} else {
						cb.setChecked(false);
					}
				}
			});
		}
	}

	/**
	 * holder pattern
	 */
    public class RowAdapter extends ArrayAdapter<ScanItem> {
		public RowAdapter(List<ScanItem> scanObjects) {
			super(OmniScanRefusedItems.this, R.layout.scanitemlistomni_row, scanObjects);
		}
				
		@Override
		public synchronized View getView(int position, View convertView, ViewGroup parent) {
			ItemRowHolder holder = null;
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.scanitemlistomni_row, parent, false);
				holder = new ItemRowHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemRowHolder) convertView.getTag();
			}
			holder.mcheckbox.setTag(position); // data
			ScanItem vitem = getModel(position);
			// The tote id comes from the stop, so every row shows the same value.
			holder.mToteID.setText(item.stop.getExtraData("ToteID", false));
			holder.mCode.setText(vitem.scancode);
			// Every row shows red with the fixed "Package Refused" status.
			holder.mStatusColor.setBackgroundResource(R.drawable.red);
			boolean isScanned = vitem.isScanned();
			holder.mcheckbox.setChecked(isScanned);
			String statusLabel = "Package Refused";
			holder.mStatus.setText(statusLabel);
			return convertView;
		}
	}
	
	/**
	 * one row of the list, wraps M4Item data
	 */
	public class ScanItem implements Comparable<ScanItem> {
		public String scancode;
		public M4Item item;
		public String stopId;
		public String toteID;
		
		public ScanItem (String scancode) {
			this.scancode = scancode;
		}
		
		/**
		 * Copies scancode, stop serial number and tote id at creation; later changes to the item
		 * do not reach these fields.
		 */
		public ScanItem (M4Item item) {
			scancode = item.getScancode();
			stopId = item.serialno;
			this.item = item;
			toteID = item.stop.getExtraData("ToteID", false);
		}
		
		public synchronized String getToteID() {
			return toteID;
		}
		
		public synchronized String getScancode() {
			return scancode;
		}
		
		public synchronized boolean isScanned() {
			return true;
		}
		
		public synchronized M4Stop getStop() {
			// Looks the stop up by serial number on each call; null when none was set, as with the
			// scancode-only constructor.
			return stopId != null ? VStop.getStopBySerialno(stopId) : null;
		}
		
		public synchronized String getStopId() {
			return stopId;
		}
		
		public synchronized M4Item getItem() {
			return item;
		}
		
		//sorted by scancode
		public int compareTo(ScanItem other) {
			// Case-sensitive order by scancode; both scancodes must be non-null.
			return this.scancode.compareTo(other.scancode);
		}
		
		public String toString() {
			String ret = null;
			M4Item vitem = getItem();
			if(vitem != null) {
				int item_rc = vitem.getStatus();
				// Stays -2 in the text when the stop cannot be found.
				int stop_rc = -2;
				M4Stop stop = getStop();
				if(stop != null) {
					stop_rc = stop.getStatus();
				}
				String code = scancode;
				if(code == null)
					code = "*";
				// Example output: "S1 rc=0 itemrc=3 AB12".
				ret = stopId + " rc=" + stop_rc + " itemrc=" + item_rc + " " + code;
			} else {
				ret = "*** New ***" + this.scancode;
			}
			return ret;
		}
	}
		
	private synchronized ScanItem getModel(int position) {
		// Null when no adapter is set, that is when the list is empty.
		return adp != null ? adp.getItem(position) : null;
	}

	/*
	 * debugging display
	 */
	private synchronized String dbgScanList() {
		StringBuffer buf = new StringBuffer();
		if(scanObjects != null) {
			for(ScanItem scanItem : scanObjects) {
				buf.append(scanItem.toString() + "\n");
			}
		}
		// Null for an empty list lets dbgData show "Empty".
		return buf.length() > 0 ? buf.toString() : null;
	}
	
	
	private synchronized void dbgData() {
		String alt = dbgScanList();
		if(alt == null)
			alt = "Empty";

		new AlertDialog.Builder(this).setTitle("OmniScanList").setMessage(alt).show();
	}

	private synchronized void unScan(ScanItem scanObj) {
		if(scanObj != null) {
			M4Stop stop = item.stop;
			// Removes the item by its line number and forgets the added scancode, then drops the
			// row and redraws; getItem must be non-null, as it is for rows built from an M4Item.
			item.stop.removeItem(scanObj.getItem().lineno);	
			stop.removeAddedScanCode(scanObj.scancode);
			removeScanObjects(scanObj);
			refreshList();
		}
	}
}
