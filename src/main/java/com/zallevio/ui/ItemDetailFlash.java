/*
 * Shows the item held in VItem.curItem with its code, description, scancode, instructions and
 * ordered weight, and lets the user change it only while isOkToModify holds. initView builds the
 * status spinner and the weight watcher; their listeners update the selection and sActualWeight
 * fields, and finish writes the final status and, if edited, the weight back to the item. A grid
 * of four icons starts a photo, a label print, a keyed-in code or a barcode scan. Each icon's id
 * is also the request code that onActivityResult switches on. A matching scan, here or through
 * validateItem, marks the item scanned and rebuilds the view.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Implements ItfScanItem so the ScanTool built in onCreate, which receives this activity as its
 * ItfScanItem, can reach validateItem.
 */
public class ItemDetailFlash extends Activity implements ItfScanItem {

	private M4Item item;

	/**
	 * Reason texts from M4RetCode.getReasons for the item's stop, filled by init; getStatusText
	 * indexes it and the two-entry spinner takes entry 1.
	 */
	private String[] itemResaons;

	/**
	 * Spinner entries: one when the status can't be chosen, two when the stop allows picking
	 * between the default status and reason 1.
	 */
	String[] itemCodes;

	EditText mQtyDel;

	TextView mScanCode;

	/**
	 * Spinner index chosen; 0 keeps the default status, anything else makes finish derive a reason
	 * code with M4RetCode.getICode.
	 */
	int selection;

	Spinner spinner;

	ArrayAdapter<String> adapter;
	
	GridView grid;
	
	ArrayList<ImageIconModel> models;
	
	ScanTool tool;
	
	/**
	 * Scancode read at create time; null keeps the key-in and scan icons disabled.
	 */
	String itemScancode;

	/**
	 * Cached result of isOkToModify from initView; when false, finish writes nothing back.
	 */
	boolean okToModity;

	private String sActualWeight;

	/**
	 * Set by the weight watcher; finish copies sActualWeight into the item only when this is true.
	 */
	boolean saveActualWeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.itemdetail_flash);
		VStop.curActivity = this;

		// Every later method reads this field, so VItem.curItem must be set before this activity
		// starts.
		item = VItem.curItem;

		tool = new ScanTool(this, this);
		String label;
		// Label
		TextView lTitle = (TextView) findViewById(R.id.item_title);
		TextView lCode = (TextView) findViewById(R.id.item_code);
		TextView mCode = (TextView) findViewById(R.id.item_code_value);
		TextView mDesc = (TextView) findViewById(R.id.item_desc_value);
		TextView lScanCode = (TextView) findViewById(R.id.item_scancode);

		mScanCode = (TextView) findViewById(R.id.item_scancode_value);

		TextView mWeight = (TextView) findViewById(R.id.item_qtyordered_value);
		mQtyDel = (EditText) findViewById(R.id.item_qty_value);

		TextView lInstr = (TextView) findViewById(R.id.item_instr);
		TextView mInstr = (TextView) findViewById(R.id.item_instr_value);

		TextView lStatus = (TextView) findViewById(R.id.item_status);

		// translatable label
		label = getString(R.string.item_viewitem);
		// A label from VLabel replaces the resource string when present; otherwise the resource
		// text stays.
		String labelX = VLabel.getLabel("item", "item");
		if (labelX != null)
			label = labelX;
		label = label + " - " + item.getStringData(2);
		lTitle.setText(label);

		label = VLabel.getLabel("item", "code");
		if (label != null)
			lCode.setText(label);

		String code = item.getStringData(3);
		mCode.setText(code);

		mDesc.setText(item.getStringData(4));

		label = VLabel.getLabel("item", "scancode");
		if (label != null)
			lScanCode.setText(label);

		itemScancode = item.getScancode();
		mScanCode.setText(itemScancode);

		label = VLabel.getLabel("item", "instructions");
		if (label != null)
			lInstr.setText(label);

		mInstr.setText(item.getStringData(5));

		mWeight.setText(item.getValue(9));

		sActualWeight = item.getActualWeight();

		mQtyDel.setText(sActualWeight);

		label = VLabel.getLabel("item", "status");
		if (label != null)
			lStatus.setText(label);

		spinner = (Spinner) findViewById(R.id.Spinner01);
		// initView needs spinner, mQtyDel and item already set.
		initView();

		// Icon: take photo, print label, key in, scan barcode
		int[] cmdIds = new int[] { 17, 54, 40, 19, };

		String[] cmdNames = new String[] {
				getString(R.string.act_picture),
				getString(R.string.act_print),
				getString(R.string.act_keyin),
				getString(R.string.act_scanbarcode), };

		int[] cmdIcons = { R.drawable.m4camera, R.drawable.m4print,
				R.drawable.m4keyin, R.drawable.m4barcode };
		
		// Only the photo command has a class; key in, print and scan are handled by id in the
		// click listener, so their null class is never used to start an activity.
		Class[] cmds = new Class[] {
				TakePicture.class, null, null, null}; 

		models = new ArrayList<ImageIconModel>();
		for (int ii=0; ii<cmdNames.length; ii++)
			models.add(new ImageIconModel(cmdIds[ii], cmdNames[ii],cmdIcons[ii], cmds[ii]));

		grid = (GridView) findViewById(R.id.icon_activity);
		// One column per command so all four icons sit in one row.
		grid.setNumColumns(models.size());

		grid.setAdapter(new ImageIconAdapter(this, models) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = convertView;
				ImageIconHolder tag;
				// reuse views
				if (rowView == null) {
					rowView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
					// configure view holder
					tag = new ImageIconHolder(rowView);
					rowView.setTag(tag);

					// set a tag to identify each thumbnail (so we can start
					// the right activity in the listener
					tag.mIcon.setTag(Integer.valueOf(position));
					// make thumbnail clickable
					tag.mIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// retrieve position tag
							int pos = (Integer) v.getTag();
							// get the corresponding action
							ImageIconModel model = getItem(pos);
							// Any id other than 40, 54 and 19 starts model.cmd with reftype 2, and
							// its result returns to onActivityResult under the same id.
							switch (model.id) {
							case 40:
								tool.popKeyin();
								break;
							case 54:
								popPrint();
								break;
							case 19:
								toScan();
								break;
							default:
								Intent data = new Intent(v.getContext(), model.cmd);
								data.putExtra("reftype", 2);
								startActivityForResult(data, model.id);
								break;
							}
						}
					});
				} else {
					tag = (ImageIconHolder) rowView.getTag();
				}

				// update according to model
				ImageIconModel model = getItem(position);
				tag.mTxt.setText(model.txt);
				tag.mIcon.setBackgroundResource(model.icon);
				// key in and scan only while the item can still be scanned
				if (model.id == 40 || model.id == 19){
					// Recomputed on every redraw: enabled only with a scancode, a modifiable item
					// and no scan yet, which overrides the flag updScanCmds sets.
					model.enabled = (itemScancode != null && isOkToModify() && !item.isScanned());
				}
				// enable the view
				tag.mTxt.setEnabled(model.enabled);
				tag.mIcon.setEnabled(model.enabled);
				return rowView;
			}
		});

		ImageView mHelp = (ImageView) findViewById(R.id.help);
		mHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dbgExtraData();
			}
		});
		HelpDialog.showLogo(this, mHelp);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Photo result: the path and comments go to VMedia and the item is flagged as having a
		// photo; a result with no data changes nothing.
		case 17:
			if (data != null) {
				String filePath = data.getStringExtra("filepath");
				String comments = data.getStringExtra("comments");
				VMedia.saveMedia(filePath, comments);
				// update
				item.setPhoto();
			}
			break;
		case 19:
			if (data != null) {
				String scancode = data.getStringExtra("SCAN_RESULT");
				if (scancode != null) {
					// Newlines are stripped first, so a result of "ABC\n" matches a scancode of
					// "ABC".
					scancode = scancode.replaceAll("\n", "");
					// Accepted when it equals the item's scancode or ScanAll.IsValid approves it.
					if (scancode.equals(item.getScancode())
							|| ScanAll.IsValid(scancode)) {
						// update ourself
						item.setStatus(M4RetCode.RCT_ICODE_OK);
						item.setScanned();
						tool.popupScanned();
						// initView rebuilds the spinner entries now that isScanned is true.
						initView();
						updScanCmds();						
					} else {
						tool.popupNotMatch();
					}
				}
			}
			break;
		case 54:
			if (data != null) {
				// Here the scanned barcode is the printer address; storing it and printing at once
				// completes the setup begun in popPrint.
				String printerAddr = data.getStringExtra("SCAN_RESULT");
				if (printerAddr != null) {
					FXOPrintLabel.get().setPrinterAddr(printerAddr);
					doPrint();
				}
			}
			break;
		}
	}

	public void finish() {
		// The item is updated after super.finish; the writes go to the shared item object, not to
		// this screen.
		super.finish();
		if (okToModity) {
			// Precedence: a non-zero pick gives a reason code, else a scanned item gets
			// RCT_ICODE_OK, else a status of RCT_ICODE_PN becomes -2. E.g. selection 1 on an
			// unscanned item stores getICode(1, stop, 1).
			if (this.selection != 0)
			{
				int iCode = M4RetCode.getICode(1,
						item.stop, selection);
				item.setStatus(iCode);
			} else if (item.isScanned()) {
				item.setStatus(M4RetCode.RCT_ICODE_OK);
			} else if (this.selection == 0
					&& item.getStatus() == M4RetCode.RCT_ICODE_PN) {
				item.setStatus(-2);
			}
			if (saveActualWeight)
				item.setActualWeight(sActualWeight);
		}
	}

	private void init() {
		// Reasons are fetched for type 1 and the item's stop, matching the calls in finish and
		// getStatusText.
		itemResaons = M4RetCode
				.getReasons(1, item.stop);
	}

	private boolean isOkToModify() {
		boolean isOKToModify = false;
		boolean isActive = false;

		// Active means the item's stop is the active stop itself or appears in its stops list.
		if (item.stop == VStop.activeStop.stop)
			isActive = true;
		else if (VStop.activeStop.stop.stops != null
				&& VStop.activeStop.stop.stops.indexOf(item.stop) >= 0)
			isActive = true;

		// Also needs the active stop started and the item's stop status at most RCT_ICODE_OK or
		// equal to RCT_ICODE_IE.
		if (isActive && VStop.activeStop.hasStarted())
			if (item.stop.getStatus() <= M4RetCode.RCT_ICODE_OK
					|| item.stop.getStatus() == M4RetCode.RCT_ICODE_IE)
				isOKToModify = true;
		return isOKToModify;
	}

	private void toScan() {
		// The scan result returns as request 19 with the code in SCAN_RESULT; if no app handles
		// the intent, a toast is shown instead.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		try {
			startActivityForResult(intent, 19);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
		}
	}

	private void initView() {
		// init runs first so getStatusText has the reasons.
		init();
		okToModity = isOkToModify();
		if (okToModity) {
			// The watcher is attached only when the item can be changed; otherwise the field is
			// made unfocusable.
			mQtyDel.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					float fvalue = toFloat(s.toString());
					// Keeps the weight below 1000 by dropping the last typed char: "999" plus "9"
					// gives "9999", trimmed to "999", stored as "999.00".
					if (fvalue >= 1000) // truncate when >= 1000
					{
						// truncate each digit entered after valid limit
						s.replace(s.length() - 1, s.length(), "");
						// replace current fvalue with truncated string
						fvalue = toFloat(s.toString());
					}
					// US locale keeps the decimal separator a dot; unparseable text becomes "0.00"
					// through toFloat.
					sActualWeight = String.format(Locale.US, "%.2f", fvalue);
					saveActualWeight = true;
				}
			});
		} else {
			mQtyDel.setFocusable(false);
		}
		if (okToModity) {
			// Two choices only for stop type 2 when the stop isn't both a center and a flash stop.
			if (item.stop.istoptype == 2
					&& (!FlashDefs.isCenter(item.stop) || !item.stop
							.isFlashStop()))
			{
				itemCodes = new String[2];
				itemCodes[0] = getStatusText(item.getStatus());
				itemCodes[1] = itemResaons[1];
				// Entry 0 shows OK when scanned or on a static run, else the text for -2; a
				// current status of RCT_ICODE_PN preselects entry 1.
				if (item.getStatus() == M4RetCode.RCT_ICODE_PN) {
					if (item.isScanned() || item.stop.isStaticRun())
						itemCodes[0] = getStatusText(M4RetCode.RCT_ICODE_OK);
					else
						itemCodes[0] = getStatusText(-2);
					selection = 1;
				} else {
					if (item.isScanned() || item.stop.isStaticRun())
						itemCodes[0] = getStatusText(M4RetCode.RCT_ICODE_OK);
					else
						itemCodes[0] = getStatusText(-2);
					selection = 0;
				}
			} else
			{
				itemCodes = new String[1];
				itemCodes[0] = getStatusText(item.getStatus());
			}
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, itemCodes);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> spinner, View arg1,
						int selected, long id) {
					// Picking entry 1 stores RCT_ICODE_PN at once; entry 0 stores OK or -2, with
					// the static-run test here reading VStop.curStop rather than item.stop.
					selection = selected;
					if (selection == 1) {
						item.setStatus(M4RetCode.RCT_ICODE_PN);
					} else {
						item.setStatus((item.isScanned() || VStop.curStop.stop
								.isStaticRun()) ? M4RetCode.RCT_ICODE_OK
								: -2);
					}
					// Reloading the weight from the item replaces typed text, and setText also
					// fires the weight watcher, which sets saveActualWeight.
					sActualWeight = item.getActualWeight();
					mQtyDel.setText(sActualWeight);
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		} else {
			// Read-only case: one entry with the current status and a disabled spinner.
			String[] errCodes = { getStatusText(item.getStatus()) };
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, errCodes);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setEnabled(false);
		}
		// selection stays 0 unless set above, so the default entry shows.
		spinner.setSelection(selection);
	}

	private String getStatusText(int iCode) {
		// Falls back to "None" when the code has no reason index or the reasons weren't loaded.
		String txt = "None";
		int sel = M4RetCode.getSelection(1, item.stop,
				iCode);
		if (sel >= 0) {
			if (itemResaons != null)
				txt = itemResaons[sel];
		}
		return txt;
	}

	private void popPrint() {
		// Without a usable printer, the dialog asks to scan the printer's address; that scan
		// returns as request 54 and prints from there.
		if (!FXOPrintLabel.get().isOKToPrint()) {
			// if no printer, ask for address and setup
			new AlertDialog.Builder(this)
					.setTitle(R.string.item_printer_address)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.item_printer_address_msg)
					.setPositiveButton(R.string.act_scanbarcode,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											"com.google.zxing.client.android.SCAN");
									try {
										startActivityForResult(intent,
												54);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(ItemDetailFlash.this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
									}
								}
							}).show();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.item_printlabel)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.item_printlabel_msg)
					.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									doPrint();
								}
							}).show();
		}
	}

	private void doPrint() {
		// print
		boolean printed = FXOPrintLabel.get().printLabel(item);
		// A failed print shows an error dialog; success shows nothing.
		if (!printed) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.item_printlabel_err)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.item_printlabel_missing)
					.setPositiveButton(R.string.btn_ok, null).show();
		}
	}

	/**
	 * Compares pack numbers of this item and the scanned one; on a match the item is marked OK,
	 * scanned and checked and the view rebuilt. Returns true either way.
	 */
	public boolean validateItem(ScanItemFlash sitem) {
		ScanItemFlash scanItem = new ScanItemFlash(item);
		if (scanItem.packno.equals(sitem.packno)) {
			// update ourself
			item.setStatus(M4RetCode.RCT_ICODE_OK);
			item.setScanned();
			item.checked();
			tool.popupScanned();
			initView();
			updScanCmds();						
		} else {
			tool.popupNotMatch();
		}
		return true;
	}
	
	/**
	 * Flags key-in and scan as enabled and redraws the grid; getView then recomputes these two
	 * flags itself.
	 */
	private void updScanCmds(){
		for (ImageIconModel cmd : models)
			if (cmd.id == 40 || cmd.id == 19)
				cmd.enabled = true;
		grid.invalidateViews();
	}

	/**
	 * Null or unparseable text such as "abc" gives 0 instead of throwing.
	 */
	private float toFloat(String s) {
		float fvalue = 0.0f;
		if (s != null) {
			try {
				fvalue = Float.valueOf(s);
			} catch (Exception e) {
			}
		}
		return fvalue;
	}

	// show the item data and its extra data
	private void dbgExtraData() {

		if (item != null) {
			// Lists name, code, description, scancode and each extra-data entry, null values shown
			// as empty, in an alert dialog.
			StringBuffer sb = new StringBuffer(
					"Item=" + item.getStringData(2) + "\n");
			sb.append("Code=" + item.getStringData(3) + "\n");
			sb.append("Desc=" + item.getStringData(4) + "\n");
			sb.append("Scancode=" + item.getScancode() + "\n");
			sb.append("Extra Data -----\n");
			if (item.itemExtraData != null) {
				Map<String, String> extraData = item.itemExtraData.data;
				if (extraData != null) {
					for (String name : extraData.keySet()) {
						String data = extraData.get(name);
						if (data == null)
							data = "";
						sb.append(String.format("%s=%s\n", name, data));
					}
				}
			}
			if (sb.length() > 0) {
				new AlertDialog.Builder(this).setTitle("Item Data")
						.setMessage(sb.toString()).show();
			}
		}

	}

}
