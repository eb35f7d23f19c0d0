/*
 * Shows and edits one stop item: onCreate reads the item from VItem.curItem, wraps its extra data
 * and status codes in JRNExtraData and JRNRetCode, fills every label and value, and hides the
 * fields VItem.toShowField turns off. User actions all change item and then recompute the
 * permission flags and redraw the status spinner and the icon grid. These actions are barcode
 * scans returned through onActivityResult, typed quantities, spinner choices, reset and print. The
 * flags are okModify, isOKScan, isOKEditQty and isOKSetStatus. A service exchange takes two
 * alternating scans counted in svcExcScanCount, and O2 tank numbers are scanned or typed. finish()
 * closes the screen only after isOkToFinish accepts the collected values, then pushes the stop
 * status.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemDetailJRN extends Activity {

	/**
	 * Request codes for the two O2 tank scans; onActivityResult routes on them and popErrorO2Tank
	 * hands them back to doScan, so they must stay distinct from the grid's 17 and 19.
	 */
	private static final int SCAN_O2TankPickup  = 20;
	private static final int SCAN_O2TankDropOff = 21;

	boolean isOKScan = false;
	/**
	 * True lets the spinner list every status of the stop activity and be enabled; false locks it
	 * to the item's current status. isOkToModify, the quantity watcher, the scan handlers and
	 * reset all set it.
	 */
	boolean isOKSetStatus = false;
	boolean isOKEditQty = false;
	/**
	 * Set by isOkToModify when the item's stop is in the active stop's ticket chain; finish()
	 * pushes the stop status only when it is true.
	 */
	boolean isValidStop = false;
	/**
	 * Serial number from the extra data, trimmed, and null when blank; isValidScan declares a
	 * local with the same name that hides this field.
	 */
	String itemScancode;
	boolean okModify = false;

	ImageButton btnO2Pickup;
	TextView lO2Pickup;
	EditText mO2Pickup;

	ImageButton btnO2Dropoff;
	TextView lO2Dropoff;
	EditText mO2Dropoff;
	
	/**
	 * Raised by any status change (spinner, scan, reset); finish() uses it to decide whether the
	 * stop status must be recomputed.
	 */
	boolean updateStopStatus = false;
	private M4Item item;
	String curStopActivity;
	/**
	 * Refreshed as a side effect of isOkToPrint, so the print handlers read a current value only
	 * after that method has run.
	 */
	String printCode;
	String label_qtydel;
	String label_status;
	String label_itemscancode;
	String label_statusNote;
	TextView lScanCode;
	TextView mScanCode;
	TextView lQtyDel;
	/**
	 * Text of the delivered-quantity field; blank means no quantity entered.
	 */
	private String sQtyDel;
	EditText mQtyDel;
	/**
	 * Mismatch lines built in popScanError, without the trailing question; scannedErrorSave copies
	 * them into the status note.
	 */
	private String errScanMsg;

	JRNExtraData jrnExtraData;
	JRNRetCode jrnRetCode;
	String label_item;
	/**
	 * Status codes as strings, parallel to the spinner entries; the spinner listener maps a
	 * selected position through this list, and updateRetCode rebuilds both.
	 */
	List<String> statusICodes = null;

	Spinner spinner;
	GridView grid;

	TextView lSvcPickup;
	EditText mSvcPickup;
	/**
	 * Only 0 or 1: the number of service exchange scans taken in the current pair; initSvcExchange
	 * resets it and doSvcExchange toggles it.
	 */
	private int svcExcScanCount = 0;
	EditText mStatusNote;
	TextView lStatusNote;
	/**
	 * Current status note, kept null rather than blank so the required-note check in isOkToFinish
	 * can test for null.
	 */
	String statusNote;
	boolean saveQtyDel;

	/**
	 * Kept so initQtyDel can detach the previous watcher before setting text and attaching a new
	 * one; without it watchers would pile up and setText would fire them.
	 */
	private TextWatcher textWatchCallback;
	Button dialogOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemdetail);
		// Publishes this screen as the current activity before any other setup runs.
		VStop.curActivity = this;

		// VItem.curItem must already be set by the caller; item.stop is read right away, so a null
		// item fails here.
		item = VItem.curItem;
		curStopActivity = item.stop.getOrderType();
		statusNote = item.getStatusNote();

		// jrnRetCode must exist before isOkToModify runs, and okModify must be computed before
		// isOKToScan and isOKToEditQty because both read it; isOkToModify also sets isValidStop
		// and isOKSetStatus.
		jrnExtraData = new JRNExtraData(item);
		jrnRetCode = new JRNRetCode(curStopActivity);
		okModify = isOkToModify();
		isOKScan = isOKToScan();
		isOKEditQty = isOKToEditQty();

		// The debug image is optional in the layout, hence the null check; tapping it dumps the
		// item's extra data.
		ImageView dbg = (ImageView) findViewById(R.id.item_dbg);
		if (dbg != null) {
			dbg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dbgExtraData();
				}
			});
		}
		
		TextView lTitle = (TextView) findViewById(R.id.item_title);
		TextView mOwner = (TextView) findViewById(R.id.jrn_owner);

		TextView lCode = (TextView) findViewById(R.id.item_code);
		TextView mCode = (TextView) findViewById(R.id.item_code_value);

		TextView lDesc = (TextView) findViewById(R.id.item_desc);
		TextView mDesc = (TextView) findViewById(R.id.item_desc_value);

		TextView lPieces = (TextView) findViewById(R.id.item_pieces);
		TextView mPieces = (TextView) findViewById(R.id.item_pieces_value);

		lScanCode = (TextView) findViewById(R.id.item_scancode);
		mScanCode = (TextView) findViewById(R.id.item_scancode_value);

		TextView lQtyOrdered = (TextView) findViewById(R.id.item_qtyordered);
		TextView mQtyOrdered = (TextView) findViewById(R.id.item_qtyordered_value);

		lQtyDel = (TextView) findViewById(R.id.item_qty);
		mQtyDel = (EditText) findViewById(R.id.item_qty_value);

		TextView lInstr = (TextView) findViewById(R.id.item_instr);
		TextView mInstr = (TextView) findViewById(R.id.item_instr_value);

		TextView lWeight = (TextView) findViewById(R.id.item_weight);
		TextView mWeight = (TextView) findViewById(R.id.item_weight_value);

		TextView lVolume = (TextView) findViewById(R.id.item_volume);
		TextView mVolume = (TextView) findViewById(R.id.item_volume_value);

		TextView lUnit = (TextView) findViewById(R.id.item_unit);
		TextView mUnit = (TextView) findViewById(R.id.item_unit_value);

		TextView lUnitType = (TextView) findViewById(R.id.item_unittype);
		TextView mUnitType = (TextView) findViewById(R.id.item_unittype_value);

		TextView lStatus = (TextView) findViewById(R.id.item_status);
		TextView lExtra = (TextView) findViewById(R.id.item_extra);
		TextView mExtra = (TextView) findViewById(R.id.item_extra_value);

		lStatusNote = (TextView) findViewById(R.id.item_statusnote);
		mStatusNote = (EditText) findViewById(R.id.item_statusnote_value);

		lSvcPickup = (TextView) findViewById(R.id.jrn_svcpickup);
		mSvcPickup = (EditText) findViewById(R.id.jrn_svcpickup_value);

		lO2Pickup = (TextView) findViewById(R.id.jrn_o2pickup);
		btnO2Pickup = (ImageButton) findViewById(R.id.jrn_o2pickup_scan);
		mO2Pickup = (EditText) findViewById(R.id.jrn_o2pickup_value);

		lO2Dropoff = (TextView) findViewById(R.id.jrn_o2dropoff);
		btnO2Dropoff = (ImageButton) findViewById(R.id.jrn_o2dropoff_scan);
		mO2Dropoff = (EditText) findViewById(R.id.jrn_o2dropoff_value);

		// Set Attribute Values
		{
			String label = null;
			label_item = getString(R.string.item_viewitem);
			label = VLabel.getLabel("item", "item");
			if (label != null) {
				label_item = label;
			}
			// Title is the item label, which is the VLabel override or the string resource,
			// followed by the item's string field 2.
			label = label_item+" - "+item.getStringData(2);
			lTitle.setText(label);

			label = VLabel.getLabel("item", "code");
			if (label != null) {
				lCode.setText(label);
			}
			// The material code is both displayed and used below to pick the pieces label.
			String code = jrnExtraData.getMaterialCode();
			mCode.setText(code);

			label = VLabel.getLabel("item", "description");
			if (label != null) {
				lDesc.setText(label);
			}
			if (VItem.toShowField(11))
				mDesc.setText(item.getStringData(4));
			else
				mDesc.setVisibility(View.GONE);

			// Pieces label precedence: a VLabel override wins; otherwise a volume-pickup code
			// switches to the bills string; otherwise the pieces string stays.
			if (VItem.toShowField(3)) {
				label = getString(R.string.item_pieces);
				String str = VLabel.getLabel("item", "pieces");
				if (str != null) {
					label = str;
				} else if (M4Item.isVolumePickup(code)) {
					label = getString(R.string.item_bills);
				}
				lPieces.setText(label);
				mPieces.setText(jrnExtraData.getValuationType());
			} else {
				lPieces.setVisibility(View.GONE);
				mPieces.setVisibility(View.GONE);
			}

			// A serial of "  " trims to empty and becomes null, so later code can test blank
			// serials with a single null check.
			itemScancode = jrnExtraData.getSerialno();
			if (itemScancode != null) {
				itemScancode = itemScancode.trim();
				if (itemScancode.length() == 0)
					itemScancode = null;
			}
			// The scan-code value is read-only (not focusable); a tap starts scan request 19, but
			// only when the item requires a scancode edit and scanning was allowed when the screen
			// opened.
			if (VItem.toShowField(2)) {
				label_itemscancode = VLabel.getLabel("item", "scancode");
				if (label_itemscancode != null) {
					lScanCode.setText(label_itemscancode);
				} else {
					label_itemscancode = getString(R.string.item_scancode);
				}
				mScanCode.setText(itemScancode);
				mScanCode.setFocusable(false);
				if (item.requireEditScancode()) {
					TextView fScanCode = (TextView) findViewById(R.id.item_scancode_flag);
					fScanCode.setVisibility(View.VISIBLE);
					if (isOKScan) {
						mScanCode.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								doScan(19);
							}
						});
					}
				}
			} else {
				lScanCode.setVisibility(View.GONE);
				mScanCode.setVisibility(View.GONE);
			}

			// The delivered quantity is shown only when the ordered quantity is. Its label keeps
			// the layout text unless overridden, gains the unit of measure, and is stored in
			// label_qtydel so initQtyDel can restore it.
			if (VItem.toShowField(0)) {
				label = VLabel.getLabel("item", "ordered");
				if (label != null) {
					lQtyOrdered.setText(label);
				}
				if (VItem.toShowField(1)) {
					label_qtydel = lQtyDel.getText().toString();
					label = VLabel.getLabel("item", "qtydel");
					if (label != null)
						label_qtydel = label;
					label_qtydel += (" " + jrnExtraData.getUnitOfMeasure());
					lQtyDel.setText(label_qtydel);
				} else {
					lQtyDel.setVisibility(View.GONE);
					mQtyDel.setVisibility(View.GONE);
				}
				mQtyOrdered.setText(item.getStringData(6));
			} else {
				lQtyOrdered.setVisibility(View.GONE);
				mQtyOrdered.setVisibility(View.GONE);
				lQtyDel.setVisibility(View.GONE);
				mQtyDel.setVisibility(View.GONE);
			}

			// Instructions are hidden both when the field is switched off and when the text is
			// null or only whitespace.
			String instructions = item.getStringData(5);
			if (!VItem.toShowField(7)
					|| (instructions == null || instructions.trim().length() <= 0)) {
				lInstr.setVisibility(View.GONE);
				mInstr.setVisibility(View.GONE);
			} else {
				label = VLabel.getLabel("item", "instructions");
				if (label != null) {
					lInstr.setText(label);
				}
				mInstr.setText(instructions);
			}

			// The weight slot shows the owner equipment name, and only for customer items. A
			// non-blank name also fills the owner line as item label, weight label, then the name.
			if (VItem.toShowField(4)) {
				label = VLabel.getLabel("item", "weight");
				if (label != null)
					lWeight.setText(label);
				String weight = null;
				if (jrnExtraData.isCustomer()) {
					weight = jrnExtraData.getOwnerEqName();
				}
				mWeight.setText(weight);
				if (jrnExtraData.isCustomer() && weight != null
						&& weight.trim().length() > 0) {
					mOwner.setVisibility(View.VISIBLE);
					mOwner.setText(label_item + " " + lWeight.getText() + ": " + weight);
				}
			} else {
				lWeight.setVisibility(View.GONE);
				mWeight.setVisibility(View.GONE);
			}

			if (VItem.toShowField(5)) {
				label = VLabel.getLabel("item", "cube");
				if (label != null)
					lVolume.setText(label);
				mVolume.setText(item.getValue(10));
			} else {
				lVolume.setVisibility(View.GONE);
				mVolume.setVisibility(View.GONE);
			}

			if (VItem.toShowField(6)) {
				label = VLabel.getLabel("item", "units");
				if (label != null)
					lUnit.setText(label);
				mUnit.setText(item.getValue(11));
				mUnitType.setText(item.getStringData(13));
				if (VItem.toShowField(8)) {
					label = VLabel.getLabel("item", "unittype");
					if (label != null)
						lUnitType.setText(label);
					mUnitType.setText(item.getStringData(13));
				} else {
					lUnitType.setVisibility(View.GONE);
					mUnitType.setVisibility(View.GONE);
				}
			} else {
				lUnit.setVisibility(View.GONE);
				mUnit.setVisibility(View.GONE);
				lUnitType.setVisibility(View.GONE);
				mUnitType.setVisibility(View.GONE);
			}

			// Status
			label = VLabel.getLabel("item", "status");
			// The status label defaults to the layout text, and a VLabel override replaces it.
			label_status = lStatus.getText().toString();
			if (label != null) {
				lStatus.setText(label);
				label_status = label;
			}
			spinner = (Spinner) findViewById(R.id.Spinner01);
			// A selected position is mapped through statusICodes to a status code, written to the
			// item, and update() then recomputes flags and redraws the grid.
			spinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> spinner,
								View arg1, int selected, long id) {
							int iCode = Integer.valueOf(statusICodes
									.get(selected));
							updateStopStatus = true;
							item.setStatus(iCode);
							update();
						}

						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
			// Must follow the spinner assignment above, because updateRetCode installs the
			// spinner's adapter and selection.
			updateRetCode();

			// Runs after the scan-code setup because it may relabel and refill the scan-code field
			// for a service exchange.
			initSvcExchange(reqSvcExchange());
			initO2Tank(jrnExtraData.showO2Tanks());

			lStatusNote.setVisibility(View.VISIBLE);
			mStatusNote.setVisibility(View.VISIBLE);
			label = VLabel.getLabel("item", "statusnote");
			if (label != null) {
				lStatusNote.setText(label);
			}
			// Normalizes the note so whitespace-only text is stored as null.
			mStatusNote.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					statusNote = null;
					if (s != null) {
						statusNote = s.toString();
					}
					if (statusNote != null
							&& statusNote.trim().length() == 0) {
						statusNote = null;
					}
				}
			});
			// The note is filled after the watcher is attached, so the watcher normalizes the
			// stored value too.
			if (statusNote != null) {
				mStatusNote.setText(statusNote);
			}
			mStatusNote.setFocusable(okModify);

			// Runs after updateRetCode so its status-based choices see the spinner already set up.
			initQtyDel();

			lExtra.setVisibility(View.GONE);
			mExtra.setVisibility(View.GONE);

			// The alternative-products spinner appears only when the extra data lists
			// alternatives.
			String[] altProds = jrnExtraData.getAltProds();
			if (altProds != null) {
				Spinner mAltProd = (Spinner) findViewById(R.id.Spinner02);
				ArrayAdapter<String> adpAltProd = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item, altProds);
				adpAltProd
						.setDropDownViewResource(android.R.layout.simple_list_item_1);
				mAltProd.setAdapter(adpAltProd);
				mAltProd.setVisibility(View.VISIBLE);
			}
		}

		{
			// The four arrays are parallel and indexed together; each id doubles as the request
			// code passed to startActivityForResult. Reset (56) has no activity class because the
			// click handler calls reset() directly, and only the scan entry takes isOKScan as its
			// enabled flag.
			int[] cmdIds = { 28, 17, 19, 56 };
			String[] cmdNames = { getString(R.string.act_messages),
					getString(R.string.act_picture),
					getString(R.string.act_scanbarcode),
					getString(R.string.act_reset) };
			int[] cmdIcons = { R.drawable.m4mail, R.drawable.m4camera,
					R.drawable.m4barcode, R.drawable.m4reset };
			Class<?>[] cmds = { SelectMessages.class, TakePicture.class,
					TakeBarcode.class, null };
			ArrayList<ImageIconModel> models = new ArrayList<ImageIconModel>();
			for (int ii = 0; ii < cmdNames.length; ii++) {
				if (cmdIds[ii] == 19)
					models.add(new ImageIconModel(cmdIds[ii], cmdNames[ii],
							cmdIcons[ii], cmds[ii], isOKScan));
				else
					models.add(new ImageIconModel(cmdIds[ii], cmdNames[ii],
							cmdIcons[ii], cmds[ii]));
			}
			// Print (54) is added only on pickup stops; its enabled state comes from isOkToPrint,
			// which also refreshes printCode.
			if (VStop.curStop.stop.isPickup()) {
				models.add(new ImageIconModel(54, getString(R.string.act_print),
						R.drawable.m4print, VPrinter.class, isOkToPrint()));
			}
			grid = (GridView) findViewById(R.id.icon_activity);
			// One column per command keeps all icons in a single row.
			grid.setNumColumns(models.size());
			grid.setAdapter(new ImageIconAdapter(this, models) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// The click listener is attached once per newly inflated cell. The cell
					// position lives in the icon's tag and is refreshed when a cell is reused, so
					// a click always reads the current position.
					View rowView = convertView;
					ImageIconHolder tag;
					if (convertView == null) {
						rowView = getLayoutInflater().inflate(
								R.layout.icon_cell, parent, false);
						tag = new ImageIconHolder(rowView);
						rowView.setTag(tag);
						tag.mIcon.setTag(position);
						tag.mIcon.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								int pos = (Integer) v.getTag();
								ImageIconModel model = getItem(pos);
								switch (model.id) {
								// Scan (19) and the default branch both start the model's activity
								// with reftype 2; the result returns to onActivityResult under the
								// model id.
								case 19: {
									Intent data = new Intent(v.getContext(),
											model.cmd);
									data.putExtra("reftype", 2);
									startActivityForResult(data, model.id);
								}
									break;
								case 28: {
									new SelectMessages(v.getContext());
								}
									break;
								case 54: {
									// printCode was set by the isOkToPrint call made while this
									// cell was bound.
									if (printCode != null) {
										VPrinter.get().print(ItemDetailJRN.this, printCode, item.getStringData(4));
									}
								}
									break;
								case 56:
									reset();
									break;
								default:
									Intent data = new Intent(v.getContext(),
											model.cmd);
									data.putExtra("reftype", 2);
									startActivityForResult(data, model.id);
								}
							}
						});
					} else {
						tag = (ImageIconHolder) rowView.getTag();
						tag.mIcon.setTag(position);
					}
					ImageIconModel model = getItem(position);
					tag.mTxt.setText(model.txt);
					tag.mIcon.setBackgroundResource(model.icon);
					// Enabled state is recomputed from live flags on every bind for print, scan
					// and reset; invalidateViews after a state change re-runs this.
					if (model.id == 54) {
						boolean enabled = isOkToPrint();
						tag.mTxt.setEnabled(enabled);
						tag.mIcon.setEnabled(enabled);
					} else if (model.id == 19) {
						tag.mTxt.setEnabled(isOKScan);
						tag.mIcon.setEnabled(isOKScan);
					} else if (model.id == 56) {
						tag.mTxt.setEnabled(okModify);
						tag.mIcon.setEnabled(okModify);
					} else {
						tag.mTxt.setEnabled(model.enabled);
						tag.mIcon.setEnabled(model.enabled);
					}
					return rowView;
				}
			});
		}
		//
		// Set Logo
		//
		{
			ImageView mHelp = (ImageView) findViewById(R.id.help);
			mHelp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
			HelpDialog.showLogo(this, mHelp);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes match the grid ids and the O2 constants; results with no data intent are
		// ignored.
		switch (requestCode) {
		case 19:
			if (data != null) {
				String scanFormat = data.getStringExtra("format");
				String scanText = getScanText(data.getStringExtra("contents"), scanFormat);
				// While the item is in a service-exchange status the scan skips validation. The
				// code parses it with getScannedValues and passes jrnExtraData.scannedScancode to
				// the exchange pair.
				if (scanText != null && jrnRetCode.isSvcExchange(item.getStatus())) {
					jrnExtraData.getScannedValues(scanText);
					scanText = jrnExtraData.scannedScancode;
					doSvcExchange(scanText);
				} else {
					if (scanText != null) {
						// A null map means the scan passed; a passing code is still rejected when
						// another item of the stop already holds it.
						Map<String, String> errFields = isValidScan(scanText);
						if (errFields == null) {
							if (existScancode()) {
								popDupScan();
							} else {
								popScanned();
							}
						} else {
							popScanError(errFields);
						}
					} else {
						// Reached when getScanText returns null, for example a CODE_128 scan that
						// fails its shape check.
						echoInvalidScancode();
					}
				}
			}
			break;
		case 17:
			if (data != null) {
				String filePath = data.getStringExtra("filepath");
				String comments = data.getStringExtra("comments");
				// A returned photo is saved with its comments and the item is flagged as having a
				// photo.
				VMedia.saveMedia(filePath, comments);
				item.setPhoto();
			}
			break;
		case SCAN_O2TankPickup:
		case SCAN_O2TankDropOff:
			if (data != null) {
				String format = data.getStringExtra("format");
				String scanText = getScanText(data.getStringExtra("contents"), format);
				// Scans under six non-space characters get an error dialog offering a rescan;
				// valid ones are announced and stored for the matching side.
				if (isValidO2Tank(scanText)) {
					echoO2TankScanned(requestCode);
					saveO2Tank(requestCode, scanText);
				} else {
					popErrorO2Tank (requestCode, scanText);
				}
			}
			break;
		}
	}

	public void finish() {
		// isOkToFinish can show dialogs and refuse, leaving the screen open. The stop status is
		// pushed after super.finish(), and only for a valid stop with a recorded change.
		if (isOkToFinish()) {
			super.finish();
			// Update Status
			if (isValidStop && updateStopStatus) {
				JRNRetCode.SetStopStatus(VStop.curStop);
			}
		}
	}

	/**
	 * Checks run only when the item is modifiable, in this order: service exchange, O2 tanks,
	 * status note. A later check runs only while earlier ones passed.
	 */
	private boolean isOkToFinish() {
		boolean okToFinish = true;
		if (okToFinish) {
			if (okModify) {
				if (reqSvcExchange()) {
					// A count of 1 means only half of an exchange pair was scanned, so the user is
					// prompted for the other scan.
					if (svcExcScanCount != 0) {
						popSvcExchangeScan(null);
						okToFinish = false;
					} else {
						String svcInstalled = jrnExtraData.getSvcInstalled();
						String svcPicked = jrnExtraData.getSvcPickedUp();
						if (svcInstalled == null
								|| svcInstalled.length() == 0 || svcPicked == null
								|| svcPicked.length() == 0) {
							// A missing installed or picked-up value re-shows the exchange fields,
							// which prompts for a pickup scan when none exists.
							okToFinish = false;
							initSvcExchange(true);
						} else {
							item.setScanCode(svcInstalled);
						}
					}
				}
				// Pickup is checked unless the stop activity is "DLV", and dropoff unless it is
				// "PKP". Each side must be non-empty and at least six characters. For example, an
				// "SVC" stop with pickup "12345" fails the length test and gets the pickup error
				// dialog.
				if (okToFinish && requireO2Tank(item.getStatus())) {
					boolean errPickup = false;
					boolean errDropoff = false;
					if (!curStopActivity.equals("DLV")) {
						String code = jrnExtraData.getO2Pickup();
						if (code == null || code.length() == 0)
							errPickup = true;
						else
							errPickup = false;
						if (errPickup)
							okToFinish = false;
						else
							okToFinish = true;
						if (okToFinish && code.length() < 6) {
							okToFinish = false;
							popErrorO2Tank (SCAN_O2TankPickup, code);
						}
					}
					// errDropoff is still computed when pickup failed, so the required dialog can
					// list both sides; the length test runs only while okToFinish holds.
					if (!curStopActivity.equals("PKP")) {
						String code = jrnExtraData.getO2Dropoff();
						if (code == null || code.length() == 0)
							errDropoff = true;
						else
							errDropoff = false;
						if (okToFinish) {
							if (errDropoff)
								okToFinish = false;
							else
								okToFinish = true;
							if (okToFinish && code.length() < 6) {
								okToFinish = false;
								popErrorO2Tank (SCAN_O2TankDropOff, code);
							}
						}
					}
					if (errPickup || errDropoff) {
						popO2TankRequired(errPickup, errDropoff);
					}
				}
				if (okToFinish) {
					// requireStatusNote decides from the item whether a note is mandatory; a null
					// note refuses the finish and shows the note label as the message.
					if (jrnRetCode.requireStatusNote(item)) {
						if (statusNote == null) {
							okToFinish = false;
							new AlertDialog.Builder(this)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle(R.string.item_required)
									.setMessage(lStatusNote.getText())
									.setCancelable(true)
									.setPositiveButton(R.string.btn_ok, null)
									.show();
						}
					}
				}
				// The note is saved to the item even when finishing is refused, and a non-null
				// note is added to the user dictionary.
				item.setStatusNote(statusNote);
				if (statusNote != null)
					VUserDictionary.add(this, statusNote);
			}
		}
		return okToFinish;
	}

	private void initQtyDel() {
		// Detaching first keeps the setText below from firing the old watcher and changing the
		// item's status.
		if (textWatchCallback != null) {
			mQtyDel.removeTextChangedListener(textWatchCallback);
			textWatchCallback = null;
		}
		sQtyDel = String.valueOf(item.getQtyDel());
		// A status that jrnRetCode calls not done shows a blank quantity when no scancode edit is
		// required, so the user types a fresh value.
		if (jrnRetCode.isNotDone(item.getStatus()) && !item.requireEditScancode()) {
			sQtyDel = "";
		}
		if (label_qtydel != null)
			lQtyDel.setText(label_qtydel);
		else
			lQtyDel.setText(R.string.item_qty);
		mQtyDel.setText(sQtyDel);
		// The watcher is attached only when the item is modifiable and its quantity editable;
		// otherwise the field cannot take focus.
		if (okModify && isOKEditQty) {
			if (textWatchCallback == null)
				textWatchCallback = new TextWatcher() {
					// Status follows the typed text. If ordered is "4", typing "4" gives STATUS_OK
					// and "3.5" gives STATUS_OKCHANGE. Typing "0" or "abc" parses to 0 and gives
					// -1, and blank gives -1 with quantity 0. The spinner is then reopened to
					// every status.
					public void afterTextChanged(Editable s) {
						sQtyDel = s.toString();
						sQtyDel = sQtyDel.trim();
						saveQtyDel = sQtyDel.length() > 0;
						int iCode = -1;
						if (saveQtyDel) {
							float fQtyDel = getFloat(sQtyDel);
							if (fQtyDel > 0) {
								float fQty = getFloat(item.getStringData(6));
								if (fQtyDel == fQty) {
									iCode = jrnRetCode.STATUS_OK;
								} else {
									iCode = jrnRetCode.STATUS_OKCHANGE;
								}
							}
							item.setStatus(iCode);
							item.setQtyDel(fQtyDel);
							item.checked();
						} else {
							item.setStatus(iCode);
							item.setQtyDel(0);
							item.checked();
						}
						isOKSetStatus = true;
						updateRetCode();
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}
				};
			mQtyDel.addTextChangedListener(textWatchCallback);
			mQtyDel.selectAll();
			mQtyDel.setFocusable(true);
		} else {
			mQtyDel.setFocusable(false);
		}
	}

	private void popPrint() {
		// isOkToPrint also refreshes printCode, which the Yes button prints with the item's string
		// field 4.
		if (isOkToPrint()) {
			String msg = getString(R.string.item_askprint);
			VSpeech.speak(this, msg);
			new AlertDialog.Builder(this)
					.setTitle(R.string.item_print)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.item_askprint)
					.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									VPrinter
											.get()
											.print(
													ItemDetailJRN.this,
													printCode,
													item
															.getStringData(4));
								}

							}).setNegativeButton(R.string.btn_no, null).show();
		}
	}

	/**
	 * Only "CODE_128" scans are reshaped; any other or missing format passes through. A CODE_128
	 * text must exceed 23 characters and start with "01", with "21V" first found at index 16 or
	 * later. If "21V" sits at 18, the result is the text from index 20, which starts with "V". Any
	 * other CODE_128 text gives null.
	 */
	private String getScanText(String scanText, String format) {
		String validScanText = scanText;
		if (scanText != null && format != null) {
			if (format.equals("CODE_128")) {
				validScanText = null;
				if (scanText.length() > 23 && scanText.startsWith("01")) {
					int pos = scanText.indexOf("21V");
					if (pos >= 16)
						validScanText = scanText.substring(pos + 2);
				}
			}
		}
		return validScanText;
	}

	/**
	 * Returns null when the scan is accepted. Otherwise it maps field names to
	 * "expected|scanned|". One entry keyed by the scan-code label with a null value means the tag
	 * could not be parsed.
	 */
	private Map<String, String> isValidScan(String scanText) {
		Map<String, String> errFields = null;
		String[] scannedValues = jrnExtraData.getScannedValues(scanText);
		String itemScancode = item.getScancode();
		// With no parsed values, "DLV" stops always fail. Other stops fail only when the item
		// already has a scancode different from the scanned one, so an item with no scancode
		// accepts it.
		if (scannedValues == null) {
			if (curStopActivity.equals("DLV")) {
				errFields = new HashMap<String, String>();
				errFields.put(label_itemscancode, null);
			} else {
				if (itemScancode != null
						&& !itemScancode.equals(jrnExtraData.scannedScancode)) {
					errFields = new HashMap<String, String>();
					String displayItemScancode = (itemScancode == null ? " "
							: itemScancode);
					errFields.put(label_itemscancode,
							displayItemScancode + "|" + scanText + "|");
				}
			}
		} else {
			if (curStopActivity.equals("DLV")) {
				String[] validValues = jrnExtraData.getValidateValues();
				if (scannedValues != null && validValues != null) {
					String name, validValue, scanValue;
					// Each validate attribute is compared position by position. Attribute 17 is
					// checked only when its expected value is non-empty and the valuation type is
					// "CUSTOMER", and attribute 18 is never checked. A null on either side counts
					// as a mismatch.
					for (int ii = 0; ii < JRNExtraData.MAX_ValidateIDs; ii++) {
						if (JRNExtraData.ValidateAttrs[ii] == 17) {
							String value = validValues[ii];
							String valuationType = jrnExtraData
									.getValuationType();
							if (value == null || value.length() == 0
									|| !"CUSTOMER".equals(valuationType))
								continue;
						}
						if (JRNExtraData.ValidateAttrs[ii] == 18)
							continue;
						if (validValues[ii] == null
								|| scannedValues[ii] == null
								|| !validValues[ii]
										.equals(scannedValues[ii])) {
							{
								name = JRNExtraData.ItemAttrs[JRNExtraData.ValidateAttrs[ii]];
								validValue = (validValues[ii] != null ? validValues[ii]
										: "");
								scanValue = (scannedValues[ii] != null ? scannedValues[ii]
										: "");
							}
							// A mismatch on attribute 17 is reported under the next attribute's
							// name and values (index ii + 1).
							if (JRNExtraData.ValidateAttrs[ii] == 17) {
								name = JRNExtraData.ItemAttrs[JRNExtraData.ValidateAttrs[ii + 1]];
								validValue = validValues[ii + 1];
								scanValue = (scannedValues[ii + 1] != null ? scannedValues[ii + 1]
										: "");
							}
							if (errFields == null)
								errFields = new HashMap<String, String>();
							errFields.put(name, validValue + "|" + scanValue
									+ "|");
						}
					}
				}
			} else {
				// Non-"DLV" stops compare only the scanned scancode against the item's existing
				// one.
				if (itemScancode != null
						&& !itemScancode.equals(jrnExtraData.scannedScancode)) {
					String s = (itemScancode == null ? " " : itemScancode);
					errFields = new HashMap<String, String>();
					errFields.put(label_itemscancode, s + "|"
							+ jrnExtraData.scannedScancode + "|");
				}
			}
		}
		return (errFields);
	}

	/**
	 * True only on non-"DLV" stops for an item with no scancode; popScanned then saves the scan
	 * with STATUS_OKCHANGE instead of STATUS_OK.
	 */
	private boolean isValidScanChng() {
		String itemScancode = item.getScancode();
		if (curStopActivity.equals("DLV"))
			return false;
		else if (itemScancode == null)
			return true;
		else
			return false;
	}

	/**
	 * Compares the scanned code against every other item of the current stop, stopping at the
	 * first match; false when nothing was scanned or the stop has no item list.
	 */
	private boolean existScancode() {
		boolean exist = false;
		if (jrnExtraData.scannedScancode != null) {
			List<M4Item> items = VStop.curStop.stop.getAllItems();
			if (items != null) {
				int num = items.size();
				M4Item litem;
				String itemScanCode;
				for (int ii = 0; !exist && ii < num; ii++) {
					litem = items.get(ii);
					if (!item.equals(litem)) {
						itemScanCode = litem.getScancode();
						if (itemScanCode != null
								&& jrnExtraData.scannedScancode.equals(itemScanCode)) {
							exist = true;
						}
					}
				}
			}
		}
		return (exist);
	}

	/**
	 * Keeps the scancode field, the item and the display in step.
	 */
	private void saveScancode(String code) {
		scancode = code;
		item.setScanCode(scancode);
		mScanCode.setText(scancode);
	}

	/**
	 * Locks the spinner to the new OK status (isOKSetStatus false) and marks the stop for a status
	 * update.
	 */
	private void scannedOK() {
		saveScancode(jrnExtraData.scannedScancode);
		item.setStatus(jrnRetCode.STATUS_OK);
		item.checked();
		updateStopStatus = true;
		isOKSetStatus = false;
		updateRetCode();
	}

	/**
	 * Completes an exchange pair: the installed code becomes the item's scancode; the status and
	 * spinner are left as they are.
	 */
	private void svcExchangeScannedOK() {
		String scanCode = jrnExtraData.getSvcInstalled();
		item.setScanCode(scanCode);
		item.checked();
		updateStopStatus = true;
		isOKSetStatus = false;
	}

	private void scannedErrorSave() {
		saveScancode(jrnExtraData.scannedScancode);
		if (errScanMsg != null) {
			// "A differs\nB differs\n" becomes "A differs, B differs, ", trims to "A differs, B
			// differs," and loses the final comma. Setting the note field also fires its watcher,
			// so statusNote follows.
			errScanMsg = errScanMsg.replaceAll("\n", ", ").trim();
			if (errScanMsg.charAt(errScanMsg.length() - 1) == ',')
				errScanMsg = errScanMsg
						.substring(0, errScanMsg.length() - 1);
			mStatusNote.setText(errScanMsg);
			item.setStatusNote(errScanMsg);
		}
		item.setStatus(jrnRetCode.STATUS_OKCHANGE);
		item.checked();
		updateStopStatus = true;
		isOKSetStatus = false;
		updateRetCode();
	}

	String scancode;

	/**
	 * Discards the scan: status -1, scan flag cleared, serial restored, and the spinner reopened
	 * so a status can be picked by hand.
	 */
	private void scannedErrorNoSave() {
		item.setStatus(-1);
		item.unScanned();
		clearScancode();
		updateStopStatus = true;
		isOKSetStatus = true;
		updateRetCode();
	}

	/**
	 * Results come back through onActivityResult under scanType as the request code.
	 */
	private void doScan(int scanType) {
		Intent data = new Intent(this, TakeBarcode.class);
		data.putExtra("reftype", 2);
		startActivityForResult(data, scanType);
	}

	private void update() {
		// Flags must be recomputed in this order, since isOKToScan and isOKToEditQty read
		// okModify.
		okModify = isOkToModify();
		isOKScan = isOKToScan();
		isOKEditQty = isOKToEditQty();
		// A modifiable item whose quantity cannot be edited is set to a quantity of 1, and the
		// field is rebuilt.
		if (okModify && !isOKEditQty) {
			item.setQtyDel(1);
			initQtyDel();
		}
		mStatusNote.setFocusable(okModify);
		// The exchange fields are set up again only when they are not already shown.
		if (!reqSvcExchange() || mSvcPickup.getVisibility() != View.VISIBLE)
			initSvcExchange(reqSvcExchange());
		grid.invalidateViews();
	}

	private void updateRetCode() {
		statusICodes = null;
		int selection = -1;
		List<String> statusTexts;
		if (isOKSetStatus) {
			// The lists are copied so the set() calls below change only this screen's copy, not
			// the lists jrnRetCode returns.
			statusTexts = new ArrayList<String>(jrnRetCode
					.getItemStatusText(curStopActivity));
			statusICodes = new ArrayList<String>(jrnRetCode
					.getItemStatusICode(curStopActivity));
		} else {
			statusTexts = new ArrayList<String>();
			statusTexts.add(VRetCode.getStatusText(item.getStatus()));
			statusICodes = new ArrayList<String>();
			statusICodes.add(String.valueOf(item.getStatus()));
		}
		selection = statusICodes.indexOf(String.valueOf(item.getStatus()));
		// A status absent from the list replaces entry 0. With codes ["1","2"] and item status -1,
		// entry 0 becomes -1 and its text, so the spinner shows the real status.
		if (selection < 0) {
			selection = 0;
			statusTexts.set(0, VRetCode.getStatusText(item.getStatus()));
			statusICodes.set(0, String.valueOf(item.getStatus()));
		}
		String[] arrStatusTexts = null;
		if (statusTexts != null) {
			arrStatusTexts = new String[statusTexts.size()];
			int idx = 0;
			for (String s : statusTexts) {
				arrStatusTexts[idx++] = s;
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, arrStatusTexts);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(selection);
		// The spinner is enabled only when a status may be chosen by hand.
		spinner.setEnabled(isOKSetStatus);
	}

	private boolean isOkToModify() {
		boolean isOKToModify = false;
		boolean hasStopIE = false;
		// isValidStop is cleared first so an item outside the active stop never keeps an older
		// true value.
		isValidStop = false;
		if (VStop.activeStop != null) {
			M4Stop thisStop = VItem.curItem.stop;
			M4Stop tstop, lstop;
			tstop = lstop = VStop.activeStop.stop;
			// Position 0 of the ticket chain is the active stop itself, and position ii > 0 is
			// stops.elementAt(ii - 1). Any member carrying RCT_ICODE_IE sets hasStopIE.
			for (int ii = 0; ii < tstop.numTickets; ii++) {
				lstop = tstop;
				if (ii > 0)
					lstop = tstop.stops.elementAt(ii - 1);
				if (thisStop.equals(lstop))
					isValidStop = true;
				if (lstop.getStatus() == M4RetCode.RCT_ICODE_IE) {
					hasStopIE = true;
				}
			}
			if (isValidStop && VStop.activeStop.hasArrived() && !VStop.activeStop.hasCompleted()) {
				isOKToModify = true;
				// Inside this branch isOKToModify is true. So manual status choice is refused when
				// the stop status is 0 or more and no chain member is IE. Otherwise it is allowed
				// when jrnRetCode permits setting this status, or when the item needs no scancode
				// and its quantity is editable.
				isOKSetStatus = (!isOKToModify || (thisStop.getStatus() >= 0 && !hasStopIE))
						? false
						: ((jrnRetCode.isOKSetStatus(item.getStatus()) || (!item.requireEditScancode() && jrnRetCode
														.isOKEditQty(item.getStatus()))) ? true
								: false);
				if (isOKSetStatus) {
					// A scanned item already marked STATUS_OKCHANGE keeps its status fixed.
					if (item.hasScanned()
							&& item.getStatus() == jrnRetCode.STATUS_OKCHANGE) {
						isOKSetStatus = false;
					}
				}
			}
		}
		return (isOKToModify);
	}

	private boolean isOKToScan() {
		// Scanning and quantity editing exclude each other through requireEditScancode, and both
		// need okModify.
		return (okModify && item.requireEditScancode() && jrnRetCode
				.isOKScan(item.getStatus()));
	}

	private boolean isOKToEditQty() {
		return (okModify && !item.requireEditScancode() && jrnRetCode
				.isOKEditQty(item.getStatus()));
	}

	private boolean isOkToPrint() {
		boolean okToPrint = false;
		// Printing needs a modifiable item on a pickup stop with a non-blank scancode; printCode
		// is refreshed even when the answer is false.
		if (okModify && VStop.curStop.stop.isPickup()) {
			printCode = item.getScancode();
			if (printCode != null && printCode.trim().length() > 0) {
				okToPrint = true;
			} else {
				okToPrint = false;
			}
		}
		return okToPrint;
	}

	private void popScanned() {
		echoScanned();
		if (isValidScanChng())
			scannedErrorSave();
		else
			scannedOK();
		// The grid is redrawn because the new scancode can enable the print icon before the print
		// offer.
		grid.invalidateViews();
		popPrint();
	}

	private boolean reqSvcExchange() {
		return (jrnRetCode.isSvcExchange(item.getStatus()) && item
				.requireEditScancode());
	}

	private void initSvcExchange(boolean shown) {
		// The counter is reset in both cases, so a half-scanned pair restarts from the first scan.
		svcExcScanCount = 0;
		if (shown) {
			lScanCode.setText(R.string.jrn_svcinstalled);
			String svcInstalled = jrnExtraData.getSvcInstalled();
			String svcPickedUp = jrnExtraData.getSvcPickedUp();
			mScanCode.setText(svcInstalled);
			mSvcPickup.setText(svcPickedUp);
			lSvcPickup.setVisibility(View.VISIBLE);
			mSvcPickup.setVisibility(View.VISIBLE);
			// With no picked-up value yet, the user is prompted at once; the prompt's OK starts
			// scan 19, which doSvcExchange takes as the pickup scan.
			if (svcPickedUp == null) {
				popSvcExchangeScan(getString(R.string.jrn_svcexc_scan_svcpickup));
			}
		} else {
			String displayScancode = item.getScancode();
			// Leaving exchange mode while the status is still an exchange restores the serial as
			// the item's scancode.
			if (jrnRetCode.isSvcExchange(item.getStatus())) {
				displayScancode = jrnExtraData.getSerialno();
				item.setScanCode(displayScancode);
			}
			lScanCode.setText(R.string.jrn_serialno);
			mScanCode.setText(displayScancode);
			lSvcPickup.setVisibility(View.GONE);
			mSvcPickup.setVisibility(View.GONE);
		}
	}

	private void doSvcExchange(String scancode) {
		echoSvcExchangeScan();
		// The first scan of a pair (count 0) is stored as picked up and the second (count 1) as
		// installed. Scanning "A" then "B" gives pickup A and installed B, after which B becomes
		// the scancode and printing is offered.
		if (svcExcScanCount == 1) {
			jrnExtraData.setSvcInstalled(scancode);
			mScanCode.setText(scancode);
		} else {
			jrnExtraData.setSvcPickedUp(scancode);
			mSvcPickup.setText(scancode);
		}
		svcExcScanCount = 1 - svcExcScanCount;
		if (svcExcScanCount == 0) {
			echoScanned();
			svcExchangeScannedOK();
			grid.invalidateViews();
			popPrint();
		} else {
			popSvcExchangeScan(null);
		}
	}

	private void initO2Tank(boolean shown) {
		if (shown) {
			String o2Pickup = jrnExtraData.getO2Pickup();
			String o2Dropoff = jrnExtraData.getO2Dropoff();
			// The pickup row appears unless the stop is "DLV" and the dropoff row unless it is
			// "PKP"; an "SVC" stop shows both.
			if (!curStopActivity.equals("DLV")) {
				mO2Pickup.setText(o2Pickup);
				mO2Pickup.setFocusable(okModify);
				lO2Pickup.setVisibility(View.VISIBLE);
				btnO2Pickup.setVisibility(View.VISIBLE);
				mO2Pickup.setVisibility(View.VISIBLE);
			}
			if (!curStopActivity.equals("PKP")) {
				mO2Dropoff.setText(o2Dropoff);
				mO2Dropoff.setFocusable(okModify);
				lO2Dropoff.setVisibility(View.VISIBLE);
				btnO2Dropoff.setVisibility(View.VISIBLE);
				mO2Dropoff.setVisibility(View.VISIBLE);
			}
			// Scan buttons and watchers are attached only when the item is modifiable.
			if (okModify) {
				btnO2Pickup.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						doScan(SCAN_O2TankPickup);
					}
				});
				btnO2Dropoff.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						doScan(SCAN_O2TankDropOff);
					}
				});
				mO2Pickup.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void afterTextChanged(Editable s) {
						String value = s.toString();
						// Typed values are stored trimmed and only once valid, so a shorter
						// intermediate edit leaves the previously stored number in place.
						if (isValidO2Tank(value)) 
							jrnExtraData.setO2Pickup(value.trim());
					}
				});
				mO2Dropoff.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void afterTextChanged(Editable s) {
						String value = s.toString();
						if (isValidO2Tank(value)) 
							jrnExtraData.setO2Dropoff(value.trim());
					}
				});
			}
		} else {
			lO2Pickup.setVisibility(View.GONE);
			mO2Pickup.setVisibility(View.GONE);
			lO2Dropoff.setVisibility(View.GONE);
			mO2Dropoff.setVisibility(View.GONE);
		}
	}

	private void popScanError(final Map<String, String> errFields) {
		echoValidationFailed();
		// A null value under the scan-code label comes from an unparsable tag and gets a plain OK
		// dialog.
		if (errFields.containsKey(label_itemscancode)
				&& errFields.get(label_itemscancode) == null) {
			new AlertDialog.Builder(this).setTitle(R.string.scan_validationfail)
					.setIcon(android.R.drawable.ic_dialog_alert).setMessage(
							String.format(
									getString(R.string.jrn_invalidtag),
									label_itemscancode)).setPositiveButton(
							R.string.btn_ok, null).show();
		} else {
			String name, values[];
			StringBuffer sb = new StringBuffer();
			for (String field : errFields.keySet()) {
				// Each value was built as "expected|scanned|" in isValidScan; the message format
				// receives the second piece (scanned) and then the first (expected).
				values = M4Util.splitString(errFields.get(field), "|");
				name = field;
				sb.append(String.format(
						getString(R.string.jrn_validationerror), name,
						values[1], values[0]));
			}
			// Saved before the question is appended, so only the mismatch lines reach the status
			// note.
			errScanMsg = sb.toString();
			sb
					.append("\n"
							+ String.format(
									getString(R.string.jrn_askusescancode),
									label_itemscancode,
									jrnExtraData.scannedScancode));
			// Not cancelable, so one of the two buttons always runs. Yes keeps the scan after a
			// duplicate check, and No discards it.
			new AlertDialog.Builder(this).setTitle(R.string.scan_validationfail)
					.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(
							false).setMessage(sb.toString())
					.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									if (existScancode()) {
										popDupScan();
									} else {
										scannedErrorSave();
									}
								}
							}).setNegativeButton(R.string.btn_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									scannedErrorNoSave();
								}
							}).show();
		}
	}

	private void popDupScan() {
		echoDupScan();
		String title = String.format(
				getString(R.string.scan_dupscan),
				label_itemscancode);
		String msg = String.format(
				getString(R.string.jrn_dupscan_msg),
				label_itemscancode, jrnExtraData.scannedScancode,
				label_item, label_itemscancode);
		new AlertDialog.Builder(this).setTitle(title).setIcon(
				android.R.drawable.ic_dialog_alert).setMessage(msg)
				.setPositiveButton(R.string.btn_ok, null).show();
	}

	private void popSvcExchangeScan(String msg) {
		final String title = String.format(
				getString(R.string.scan_scanrequired));
		if (msg == null)
			msg = String.format(getString(R.string.jrn_svcexc_scan_svcinstall));
		VSpeech.speak(this, msg);
		new AlertDialog.Builder(this).setTitle(title).setIcon(
				android.R.drawable.ic_dialog_alert).setMessage(msg)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// Confirming the prompt starts another scan 19, which continues
								// the exchange pair or the item scan.
								doScan(19);
							}
						}).show();
	}

	private void echoScanned() {
		String msg = String.format(
				getString(R.string.scan_scanned),
				label_item);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void echoDupScan() {
		String msg = String.format(getString(R.string.scan_dupscan),
				label_itemscancode);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void echoInvalidScancode() {
		String msg = getString(R.string.scanitem_err);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void echoValidationFailed() {
		String msg = getString(R.string.scan_validationfail);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void echoSvcExchangeScan() {
		// The message depends on which scan of the pair is being taken, read before doSvcExchange
		// toggles the counter.
		String msg = (svcExcScanCount == 0) ? getString(R.string.jrn_svcexc_installscan)
				: getString(R.string.jrn_svcexc_scan_svcpickup);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Null or unparsable text yields 0, which the quantity watcher treats as no valid quantity.
	 */
	private float getFloat(String value) {
		float fvalue = 0;
		if (value != null)
			try {
				fvalue = Float.valueOf(value);
			} catch (Exception e) {
			}
		return fvalue;
	}

	private void clearScancode() {
		// On non-"DLV" stops the serial is restored as the item's scancode. On "DLV" stops only
		// the display changes, and after reset() it shows null.
		if (!curStopActivity.equals("DLV")) {
			itemScancode = jrnExtraData.getSerialno();
			item.setScanCode(itemScancode);
		}
		mScanCode.setText(itemScancode);
	}

	private void clearStatusNote() {
		statusNote = null;
		// Setting null text fires the note watcher, which also leaves statusNote null.
		mStatusNote.setText(statusNote);
	}

	private void reset() {
		itemScancode = null;
		// The exchange test uses the item status before item.clearAll runs.
		if (jrnRetCode.isSvcExchange(item.getStatus())) {
			jrnExtraData.clearSvcInstalled();
			jrnExtraData.clearSvcPickedUp();
		}
		item.clearAll();
		clearScancode();
		clearStatusNote();
		item.unScanned();
		// Flags are recomputed in dependency order. The spinner is then reopened, and the
		// quantity, exchange and O2 fields are rebuilt from the cleared item.
		okModify = isOkToModify();
		isOKScan = isOKToScan();
		isOKEditQty = isOKToEditQty();
		updateStopStatus = true;
		isOKSetStatus = true;
		updateRetCode();
		initQtyDel();
		if (isOKEditQty)
			mQtyDel.setFocusable(isOKEditQty);
		initSvcExchange(false);
		if (jrnExtraData.showO2Tanks()) {
			jrnExtraData.clearO2Tanks();
			mO2Pickup.setText(null);
			mO2Dropoff.setText(null);
		}
		grid.invalidateViews();
	}

	/**
	 * O2 tanks are required only when shown and the status is STATUS_OK or STATUS_OKCHANGE; on
	 * "SVC" stops service-exchange statuses also require them.
	 */
	public boolean requireO2Tank(int iCode) {
		boolean status = jrnExtraData.showO2Tanks();
		if (status) {
			status = (iCode == jrnRetCode.STATUS_OK
					|| iCode == jrnRetCode.STATUS_OKCHANGE) ? true : false;
			if (curStopActivity.equals("SVC")) {
				status = (status || jrnRetCode.isSvcExchange(iCode)) ? true : false;
			}
		}
		return status;
	}

	private boolean isValidO2Tank(String code) {
		// "  12345 " trims to five characters and is rejected; null is rejected too.
		return (code != null && code.trim().length()>=6);
	}
	
	private void echoO2TankScanned(int type) {
		String s = (type == SCAN_O2TankPickup) ? getString(R.string.jrn_o2pickedup) :
						getString(R.string.jrn_o2dropoff);
		// Announced by speech only, with no toast.
		String msg = String.format(getString(R.string.scan_scanned), s);	
		VSpeech.speak(this, msg);
	}
	
	private void saveO2Tank(int type, String code) {
		if (type == SCAN_O2TankPickup) {
			jrnExtraData.setO2Pickup(code);
			mO2Pickup.setText(code);
		} else {
			jrnExtraData.setO2Dropoff(code);
			mO2Dropoff.setText(code);
		}
	}
	
	private void popErrorO2Tank(int type, String code) {
		// Copied into a local so the dialog's listener can rescan the same tank side.
		int o2TankType = type;
		String s1 = (type == SCAN_O2TankPickup) ? getString(R.string.jrn_o2pickedup) :
			getString(R.string.jrn_o2dropoff);
		String title = String.format(getString(R.string.jrn_invalid_o2tank_title), s1);
		VSpeech.speak(this, title);
		String msg = String.format(getString(R.string.jrn_invalid_o2tank_msg), code);
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(msg)
				.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0,
									int arg1) {
								doScan(o2TankType);
							}
						}).show();
		
	}
	
	private void popO2TankRequired(boolean pickup, boolean dropoff) {
		// Lists only the missing sides under the heading, and the same text is spoken and shown.
		StringBuffer msg = new StringBuffer();
		msg.append(getString(R.string.jrn_enter_o2tank));
		if (pickup) {
			msg.append("\n"+getString(R.string.jrn_o2pickedup));
		}
		if (dropoff) {
			msg.append("\n"+getString(R.string.jrn_o2dropoff));
		}
		VSpeech.speak(this, msg.toString());
		new AlertDialog.Builder(this)
			.setTitle(R.string.jrn_required_o2tank)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(msg)
			.setPositiveButton(R.string.btn_ok, null).show();
	}
	
	/**
	 * Opened from the debug image: lists the delivered quantity, status and scancode, then every
	 * extra-data pair with nulls shown as empty, and skips items without extra data.
	 */
	private synchronized void dbgExtraData() {
		if(item == null || item.itemExtraData == null)
			return;
		String scancode = item.getScancode();
		if(scancode == null)
			scancode = "";
		Map<String, String> extraData = item.itemExtraData.data;
		if(extraData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("ITM_QTYDEL=" + item.getStringData(14) + "\n");
			sb.append("ITM_Status=" + item.getStatus() + "\n");
			sb.append("ITM_SCANCODE=" + scancode + "\n");
			for(String name : extraData.keySet()) {
				String value = extraData.get(name);
				if(value == null)
					value = "";
				sb.append(String.format("%s=%s\n", name, value));
			}
			if(sb.length() > 0) {
				new AlertDialog.Builder(this)
					.setTitle("Item Extra Data")
					.setMessage(sb.toString())
					.show();
			}
		}
	}
}
