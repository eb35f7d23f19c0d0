/*
 * Shows one delivery item (VItem.curItem) and lets the driver set its status, edit the delivered
 * quantity, key in or scan its scancode, and take photos. The layout is filled in onCreate. Each
 * row is shown or hidden by VItem.toShowField, and its label can be replaced through VLabel.
 * isOkToModify runs first and sets the shared flags (okModify, isOKScan, isOKSetStatus,
 * toShowScan, isValidStop); initStatus, initQtyDel and the icon grid all read them. The spinner
 * listener, scanned() and popConfirm change the item and then invalidate the grid so the icons are
 * enabled again from the new state. finish() runs isOkToFinish before it updates the item and the
 * stop.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ItemDetail extends Activity {

	/**
	 * Tracks the item's photos; the photo icon's enabled state and the photo-required check in
	 * isOkToFinish both read it.
	 */
	private VItemPhoto vItemPhoto;
	private M4Item item;

	GridView grid;

	TextView lScanCode;
	TextView mScanCode;
	String itemScancode;
	EditText mEdit1;
	Button dialogOk;
	AlertDialog keyinDialog;
	Spinner spinner;
	Button mEditScanCodeOK;
	String scancode1, scancode2;
	TextView lQtyDel;
	EditText mQtyDel;
	String orderType;

	/**
	 * isOKScan decides whether tapping the scancode opens the edit dialog and whether a scan is
	 * still allowed; isOKSetStatus enables the spinner and loads it with the full status list.
	 */
	boolean isOKScan = false, isOKSetStatus = false;
	boolean keyinNumeric;
	boolean toShowScan;
	private boolean hasScanner;
	/**
	 * isValidStop is true only when this item's stop is one of the active stop's tickets; finish()
	 * updates the item or stop only in that case.
	 */
	boolean isValidStop = false, okModify = false;
	/**
	 * Holds the status codes as strings, at the same positions as the spinner texts, so a selected
	 * position maps straight to its code.
	 */
	private List<String> statusICodes;
	String label_item, label_itemscancode, label_qtydel, label_status;
	/**
	 * Delivered quantity as text; the quantity watcher keeps it current, and isOkToFinish compares
	 * it with the ordered quantity only after saveQtyDel is set.
	 */
	private String sQtyDel;
	private TextWatcher textWatchCallback;
	boolean saveQtyDel;
	/**
	 * Set whenever the item's status changes through the spinner or a scan, so finish() recomputes
	 * the stop's state.
	 */
	boolean updateStopStatus = false;
	/**
	 * Chooses the rescanned counters and flags over the scanned ones throughout this screen.
	 */
	boolean isRestartScan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemdetail);

		VStop.curActivity = this;
		// Action 47 means this visit counts as a rescan.
		isRestartScan = VAction.CurActId == 47;

		VLabel vScancode = new VLabel("item", "scancode");
		// A scancode label with mask 'N' makes the key-in field numeric.
		keyinNumeric = ((vScancode != null) && vScancode.mask == 'N');

		item = VItem.curItem;
		vItemPhoto = new VItemPhoto(item);

		orderType = item.stop.getOrderType();
		// Must run before the scancode click listener, initStatus and the icon grid, because all
		// of them read the flags it sets.
		okModify = isOkToModify();

		TextView lTitle = (TextView) findViewById(R.id.item_title);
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

		// Initialize view
		label_item = getString(R.string.item_viewitem);
		String sType = VLabel.getLabel("item", "item");
		if (sType != null)
			label_item = sType;
		// For example, label "Item" and item data "A12" give the title "Item - A12".
		String sTitle = label_item + " - " + item.getStringData(2);
		lTitle.setText(sTitle);

		String sLabel = VLabel.getLabel("item", "code");
		if (sLabel != null)
			lCode.setText(sLabel);
		String sCode = item.getStringData(3);
		mCode.setText(sCode);

		sLabel = VLabel.getLabel("item", "description");
		if (sLabel != null)
			lDesc.setText(sLabel);
		if (VItem.toShowField(11))
			mDesc.setText(item.getStringData(4));
		else
			mDesc.setVisibility(View.GONE);

		if (VItem.toShowField(3)) {
			sLabel = getString(R.string.item_pieces);
			String sPieces = VLabel.getLabel("item", "pieces");
			// Label precedence: the VLabel "pieces" override first, then the bills string for
			// volume-pickup codes, then the layout default.
			if (sPieces != null)
				sLabel = sPieces;
			else if (M4Item.isVolumePickup(sCode))
				sLabel = getString(R.string.item_bills);
			lPieces.setText(sLabel);
			mPieces.setText(item.getValue(8));
		} else {
			lPieces.setVisibility(View.GONE);
			mPieces.setVisibility(View.GONE);
		}

		// Item Scancode
		itemScancode = item.getScancode();
		// A blank scancode is treated as none, so a scan or key-in can never match it.
		if (itemScancode != null) {
			itemScancode = itemScancode.trim();
			if (itemScancode.length() == 0)
				itemScancode = null;
		}

		if (VItem.toShowField(2)) {
			label_itemscancode = VLabel.getLabel("item", "scancode");
			if (label_itemscancode != null)
				lScanCode.setText(label_itemscancode);
			else
				label_itemscancode = getString(R.string.item_scancode);
			mScanCode.setText(itemScancode);
			mScanCode.setFocusable(false);

			if (item.requireEditScancode()) {
				TextView fScanCode = (TextView) findViewById(R.id.item_scancode_flag);
				fScanCode.setVisibility(View.VISIBLE);
				// isOKScan comes from isOkToModify at this point; the click listener is attached
				// only here, so a later change to isOKScan does not add it.
				if (isOKScan) {
					mScanCode.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							editScancode();
						}
					});
				}
			}
		} else {
			lScanCode.setVisibility(View.GONE);
			mScanCode.setVisibility(View.GONE);
		}

		// Qty Ordered
		if (VItem.toShowField(0)) {
			sLabel = VLabel.getLabel("item", "ordered");
			if (sLabel != null)
				lQtyOrdered.setText(sLabel);
			if (VItem.toShowField(1)) {
				// label_qtydel is set only when the ordered and delivered fields are both shown;
				// when it stays null, initQtyDel falls back to the item_qty string.
				label_qtydel = lQtyDel.getText().toString();
				String sQty = VLabel.getLabel("item", "qtydel");
				if (sQty != null)
					label_qtydel = sQty;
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

		// Instructions
		if (VItem.toShowField(7)) {
			sLabel = VLabel.getLabel("item", "instructions");
			if (sLabel != null)
				lInstr.setText(sLabel);
			mInstr.setText(item.getStringData(5));
		} else {
			lInstr.setVisibility(View.GONE);
			mInstr.setVisibility(View.GONE);
		}

		// Weight
		if (VItem.toShowField(4)) {
			sLabel = VLabel.getLabel("item", "weight");
			if (sLabel != null)
				lWeight.setText(sLabel);
			mWeight.setText(item.getValue(9));
		} else {
			lWeight.setVisibility(View.GONE);
			mWeight.setVisibility(View.GONE);
		}

		// Cube
		if (VItem.toShowField(5)) {
			sLabel = VLabel.getLabel("item", "cube");
			if (sLabel != null)
				lVolume.setText(sLabel);
			mVolume.setText(item.getValue(10));
		} else {
			lVolume.setVisibility(View.GONE);
			mVolume.setVisibility(View.GONE);
		}

		// Units
		if (VItem.toShowField(6)) {
			sLabel = VLabel.getLabel("item", "units");
			if (sLabel != null)
				lUnit.setText(sLabel);
			mUnit.setText(item.getValue(11));
			// The unit type is filled here and again below, and then hidden if field 8 is not
			// shown.
			mUnitType.setText(item.getStringData(13));

			if (VItem.toShowField(8)) {
				sLabel = VLabel.getLabel("item", "unittype");
				if (sLabel != null)
					lUnitType.setText(sLabel);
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
		sLabel = VLabel.getLabel("item", "status");
		// label_status starts as the layout text and is kept for the invalid-item dialog in
		// isOkToFinish.
		label_status = lStatus.getText().toString();
		if (sLabel != null) {
			lStatus.setText(sLabel);
			label_status = sLabel;
		}
		spinner = (Spinner) findViewById(R.id.Spinner01);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> spinner, View arg1,
					int selected, long id) {
				// The selected position indexes statusICodes, which initStatus builds in step with
				// the spinner texts.
				int iCode = Integer.valueOf(statusICodes.get(selected));
				item.setStatus(iCode);
				vItemPhoto.update(item);
				// Recomputed because isOkToModify reads the item's status; it also resets
				// isValidStop and the scan and status flags.
				okModify = isOkToModify();
				updateStopStatus = true;
				item.checked();

				boolean scanned = false;
				if (isRestartScan) 
					scanned = item.isRescanned();
				else 
					scanned = item.isScanned();
				// Scanning stays allowed only when the new status is OK and the item is not yet
				// scanned (or rescanned under action 47); for example, OK plus already scanned
				// gives false.
				isOKScan = (iCode == M4RetCode.RCT_ICODE_OK ? !scanned : false);

				// grid is assigned later in onCreate, so a selection callback can arrive before it
				// exists.
				if (grid != null)
					grid.invalidateViews();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// initStatus runs before initQtyDel; both depend on the flags isOkToModify just set.
		initStatus();
		initQtyDel();

		if (VItem.toShowField(12)) {
			// The extra row appears only if getExtraInfo finds an ITEM_ entry; with no VLabel
			// override, the entry's key becomes the label.
			String[] keyValue = getExtraInfo();
			if (keyValue != null) {
				sLabel = VLabel.getLabel("item", "extra");
				if (sLabel != null)
					lExtra.setText(sLabel);
				else
					lExtra.setText(keyValue[0]);
				mExtra.setText(keyValue[1]);
			} else {
				lExtra.setVisibility(View.GONE);
				mExtra.setVisibility(View.GONE);
			}
		} else {
			lExtra.setVisibility(View.GONE);
			mExtra.setVisibility(View.GONE);
		}

		// - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Populate action bar icons
		// - - - - - - - - - - - - - - - - - - - - - - - - - -
		int[] cmdIds = { 28, 17, 40, 19 };
		String[] cmdNames = { getString(R.string.act_messages),
				getString(R.string.act_picture), getString(R.string.act_keyin),
				getString(R.string.act_scanbarcode) };
		int[] cmdIcons = { R.drawable.m4mail, R.drawable.m4camera, R.drawable.m4keyin,
				R.drawable.m4barcode };
		final Class<?>[] cmds = { SelectMessages.class, TakePicture.class,
				null, TakeBarcode.class };

		ArrayList<ImageIconModel> models = new ArrayList<ImageIconModel>();

		for (int ii = 0; ii < cmdNames.length; ii++) {
			// Key-in and scan icons start out enabled or disabled according to toShowScan.
			if (cmdIds[ii] == 40) {
				boolean toEnable = this.toShowScan;
				models.add(new ImageIconModel(cmdIds[ii], cmdNames[ii],
						cmdIcons[ii], cmds[ii], toEnable));
			} else if (cmdIds[ii] == 19) {
				models.add(new ImageIconModel(cmdIds[ii], cmdNames[ii],
						cmdIcons[ii], cmds[ii], this.toShowScan));
			} else
				models.add(new ImageIconModel(cmdIds[ii], cmdNames[ii],
						cmdIcons[ii], cmds[ii]));
		}

		grid = (GridView) findViewById(R.id.icon_activity);
		// One column per icon, so the icons form a single row.
		grid.setNumColumns(models.size());
		grid.setAdapter(new ImageIconAdapter(this, models) {

			public View getView(int position, View convertView, ViewGroup parent) {

				View rowView = convertView;
				ImageIconHolder tag;

				// A new cell gets its click listener once; recycled cells only get a fresh
				// position tag.
				if (convertView == null) {
					rowView = getLayoutInflater().inflate(
							R.layout.icon_cell, parent, false);

					tag = new ImageIconHolder(rowView);
					rowView.setTag(tag);
					tag.mIcon.setTag(position);

					tag.mIcon.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							// The position is read from the tag rather than captured, because a
							// recycled cell may now show a different icon.
							int pos = (Integer) v.getTag();
							ImageIconModel model = getItem(pos);

							switch (model.id) {
							case 28:
								new SelectMessages(v.getContext());
								break;
							case 17:
								doPhoto();
								break;
							case 40:
								popKeyin();
								break;
							case 19:
								// When the M4Flag check holds and the item has a scancode, the
								// dialog shows the stored scancode and Yes marks the item scanned
								// with method "S", without opening the scanner.
								if (M4Flag.isReico() && item.hasScancode()) {
									new AlertDialog.Builder(ItemDetail.this)
											.setTitle(R.string.item_askautoscan)
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.setMessage(itemScancode)
											.setPositiveButton(R.string.btn_yes,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															scanned("S");
														}
													}).show();
								} else {
									Intent data = new Intent(v.getContext(),
											model.cmd);
									// reftype 2 is passed the same way by doScan and doPhoto.
									data.putExtra("reftype", 2);
									startActivityForResult(data, model.id);
								}
								break;
							default:
								doPhoto();
								break;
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

				// Scan and key-in icons are disabled once the item is scanned (rescanned under
				// action 47) or its status is above OK. enabled is only ever cleared here, never
				// set back.
				if (model.id == 40 || model.id == 19) {
					if ((isRestartScan ? item.isRescanned() : item.isScanned())
							|| item.getStatus() > M4RetCode.RCT_ICODE_OK) {
						model.enabled = false;
					}
				} else if (model.id == 17) {
					// Reread on every redraw, so invalidating the grid after a photo changes
					// updates this icon.
					model.enabled = vItemPhoto.canTakePhoto();
				}
				tag.mTxt.setEnabled(model.enabled);
				tag.mIcon.setEnabled(model.enabled);

				return rowView;
			}
		});

		ImageView mHelp = (ImageView) findViewById(R.id.help);
		mHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		HelpDialog.showLogo(this, mHelp);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Request codes are the icon ids from onCreate.
		switch (requestCode) {
		case 19:
			if (data != null) {
				String contents = data.getStringExtra("contents");
				// When the scancode may not be changed, the scan must equal the stored scancode.
				// Otherwise the scanned value is offered as the new scancode.
				if (!isOKToModifyScancode()) {
					if (contents != null && contents.equals(itemScancode))
						scanned("S");
					else 
						echoNotMatch();
				} else {
					// The scanned value is kept in scancode1 so popConfirm can show it and save it
					// when confirmed.
					this.scancode1 = contents;
					popConfirm();
				}
			}
			break;
		case 17:
			if (data != null) {
				// save picture if picture taken
				String filePath = data.getStringExtra("filepath");
				String comments = data.getStringExtra("comments");
				// The media is saved and the photo state refreshed before the grid redraw, so the
				// photo icon and the photo count in isOkToFinish see the new picture.
				VMedia.saveMedia(filePath, comments);

				vItemPhoto.update(item);
				grid.invalidateViews();
				item.setPhoto();
			}
		}
	}

	@Override
	public void finish() {
		// When the check fails, a dialog is shown and the activity stays open; otherwise the base
		// finish runs first and then the item and stop are updated.
		if (isOkToFinish()) {
			super.finish();

			if (isValidStop && VStop.curStop.hasStarted()) {
				item.checked();
			}

			if (isValidStop && updateStopStatus) {
				// On a stop with a single item, the stop's status is derived from that item's
				// status.
				if (item.stop.getItems().size() == 1) {
					VStop.curStop.stop.fixStatusFromItemStatus();
				}
				// Under item command 38, once every scan item on the current stop is done, action
				// state 14 is set to 1 and the stop's scan-item state is set.
				if (VItem.ItemCmd == 38) {
					if (VStop.curStop.doneScanItems()) {
						VStop.curStop.setActionState(14, 1);
						VStop.curStop.setScanItemState();
					}
				}
			}
		}
	}

	private boolean isOkToFinish() {

		boolean okToFinish = true;

		// Runs only after the quantity was edited. For example, delivered "3" against ordered "5"
		// blocks finishing while the status is OK; under any other status the item's delivered
		// quantity becomes 3. "5.0" against "5" counts as equal.
		if (saveQtyDel) {
			float fQtyDel = getFloat(sQtyDel);
			float fQty = getFloat(item.getStringData(6));
			if (fQtyDel != fQty) {
				if (item.getStatus() == M4RetCode.RCT_ICODE_OK) {
					okToFinish = false;
					String title = String.format(
							getString(R.string.item_invaliditemtitle),
							label_item, label_status);
					String msg = String.format(
							getString(R.string.item_invaliditemmsg),
							label_qtydel, label_status);
					new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(title)
							.setMessage(msg)
							.setCancelable(true)
							.setPositiveButton(R.string.btn_ok, null).show();
				} else
					item.setQtyDel(fQtyDel);
			}
		}

		if (okToFinish) {
			// A photo-exception status needs at least one photo; the dialog's OK button opens the
			// camera.
			if (M4RetCode.isPhotoItemException(item.getStatus()))
				if (vItemPhoto.getPhotoCount() == 0) {
					okToFinish = false;
					new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.error)
							.setMessage(R.string.act_photo_required_msg)
							.setCancelable(true)
							.setPositiveButton(R.string.btn_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											doPhoto();
										}
									})
							.setNegativeButton(R.string.btn_cancel, null)
							.show();
				}
		}
		return okToFinish;
	}

	private void initQtyDel() {

		// The watcher is detached before setText and attached again afterwards, so filling the
		// field does not mark it as edited.
		if (textWatchCallback != null)
			this.mQtyDel.removeTextChangedListener(textWatchCallback);
		sQtyDel = String.valueOf(item.getQtyDel());
		// When the quantity cannot be edited, commands 38 and 47 show the scanned or rescanned
		// count instead of the delivered quantity.
		if (!okModify) {
			switch (VItem.ItemCmd) {
			case 38:
			    sQtyDel = String.valueOf(item.getScannedCount());
				break;
			case 47:
				sQtyDel = String.valueOf(item.getRescannedCount());
				break;
			}
		}
		if (label_qtydel != null)
			this.lQtyDel.setText(label_qtydel);
		else
			this.lQtyDel.setText(R.string.item_qty);
		this.mQtyDel.setText(sQtyDel);
		if (okModify) {
			if (textWatchCallback == null) {
				textWatchCallback = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						saveQtyDel = true;
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						sQtyDel = s.toString();
						saveQtyDel = true;
					}
				};
			}
			this.mQtyDel.addTextChangedListener(textWatchCallback);
			// The value is selected so typing replaces it.
			this.mQtyDel.selectAll();
			this.mQtyDel.setFocusableInTouchMode(true);
			this.mQtyDel.setFocusable(true);
		} else {
			this.mQtyDel.setFocusable(false);
		}
	}

	/**
	 * Returns whether the delivered quantity may be edited; as a side effect it sets isValidStop,
	 * toShowScan, isOKScan and isOKSetStatus.
	 */
	private boolean isOkToModify() {

		boolean isOKToModify = false;
		boolean hasStopIE = false;
		// Reset on every call so a previous true does not carry over.
		isValidStop = false;

		if (VStop.activeStop != null) {
			M4Stop thisStop = VItem.curItem.stop;
			M4Stop activeStop = VStop.activeStop.stop;
			// Ticket 0 is the active stop itself and ticket ii > 0 is stops[ii - 1]; with
			// numTickets 3 it checks the active stop, stops[0] and stops[1].
			for (int ii = 0; ii < activeStop.numTickets; ii++) {
				M4Stop lstop = activeStop;
				if (ii > 0)
					lstop = activeStop.stops.elementAt(ii - 1);
				if (thisStop.equals(lstop))
					isValidStop = true;
				if (lstop.getStatus() == M4RetCode.RCT_ICODE_IE)
					hasStopIE = true;
			}

			// User-added items leave every flag false.
			if (isValidStop && !VItem.curItem.isUserItem()) {

				// Scan flags are computed only after arrival, and only when the scancode field is
				// shown.
				if (VStop.curStop.hasArrived() && VItem.toShowField(2)) {
					this.toShowScan = isOKToScan();
					this.isOKScan = isOKToModifyScancode();
				}

				// Any ticket in IE status allows both quantity editing and status setting.
				if (hasStopIE) {
					isOKToModify = isOKSetStatus = true;
				}

                // When a rescan is required, these rules override the ones above. Being at the
                // stop means tArrive > 0 and tDepart == 0, and the quantity becomes editable only
                // if status setting is allowed and the item's status is above 0.
                if (M4Flag.requireRescan(VStop.curStop.stop)) {
                    boolean scanned;
                    if (isRestartScan)
                        scanned = item.isRescanned();
                    else
                        scanned = item.isScanned();
                    this.isOKScan = ((VStop.curStop.stop.tArrive > 0 && VStop.curStop.stop.tDepart == 0)
                            && !scanned);
                    this.isOKSetStatus = ((VStop.curStop.stop.tArrive > 0 && VStop.curStop.stop.tDepart == 0)
                            && ((VStop.curStop.stop.getStatus() <= M4RetCode.RCT_ICODE_OK)
                            || (VStop.curStop.stop.getStatus() == M4RetCode.RCT_ICODE_IE)));
                    if (this.isOKSetStatus&&item.getStatus() > 0)
                        isOKToModify = true;
                    else
                        isOKToModify = false;
                }
                // This flag turns off editing and status setting and returns early; toShowScan and
                // isOKScan keep the values computed above.
                if (M4Flag.isBarrickGold()) {
                    isOKToModify = isOKSetStatus = false;
                    return isOKToModify;
                }

                // Under this flag, while the driver is at the stop, scanning is allowed only for
                // an unscanned item, status setting follows the stop's status, and false is
                // returned so the quantity stays read-only; when not at the stop, the checks above
                // stand.
                if (M4Flag.isJSL()) {
                    if (VStop.curStop.stop.tArrive > 0 && VStop.curStop.stop.tDepart == 0) {
                        toShowScan=!item.isScanned();
                        isOKScan=toShowScan;
                        isOKSetStatus=VStop.curStop.stop.getStatus()<= M4RetCode.RCT_ICODE_OK||VStop.curStop.stop.getStatus()==M4RetCode.RCT_ICODE_IE;
                        return false;
                    }
                }
			}
		}
		return isOKToModify;
	}

	/**
	 * Fills the spinner with the full item status list when isOKSetStatus holds and codes exist;
	 * otherwise it shows only the current status.
	 */
	private void initStatus() {

		List<String> statusTexts = null;
		statusICodes = null;
		String[] arrStatusTexts = null;

		if (isOKSetStatus && M4RetCode.ItemRetCodes != null && !M4RetCode.ItemRetCodes.isEmpty()) {
			if (M4RetCode.ItemRetCodes != null) {
				statusTexts = new ArrayList<String>();
				statusICodes = new ArrayList<String>();
				int num = M4RetCode.ItemRetCodes.size();
				for (int ii = 0; ii < num; ii++) {
					int icode = M4RetCode.ItemRetCodes.get(ii);
					statusICodes.add(String.valueOf(icode));
					statusTexts.add(VRetCode.getStatusText(icode));
				}
			}
		} else {
			statusTexts = new ArrayList<String>();
			statusTexts.add(VRetCode.getStatusText(item.getStatus()));
			statusICodes = new ArrayList<String>();
			statusICodes.add(String.valueOf(item.getStatus()));
		}

		int selection = statusICodes.indexOf(String.valueOf(item.getStatus()));
		// A current status missing from the list replaces the first entry. For example, [OK, DMG]
		// with status X becomes [X, DMG] with X selected.
		if (selection < 0) {
			selection = 0;
			statusTexts.set(selection, VRetCode.getStatusText(item.getStatus()));
			statusICodes.set(selection, String.valueOf(item.getStatus()));
		}

		if (statusTexts != null) {
			arrStatusTexts = new String[statusTexts.size()];
			int idx = 0;
			for (String text : statusTexts) {
				arrStatusTexts[idx++] = text;
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, arrStatusTexts);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(selection);
		// When disabled, the spinner still shows the current status but cannot be changed.
		spinner.setEnabled(isOKSetStatus);
	}

	/**
	 * Asks for the scancode twice in masked fields; OK is enabled only when validateKeyin accepts
	 * both entries, and then popConfirm runs.
	 */
	private void editScancode() {

		View vkeyin = getLayoutInflater().inflate(R.layout.keyin_2edit, null);

		TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
		lEdit1.setText(String.format(getString(R.string.scan_enter),
				this.lScanCode.getText()));
		TextView mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
		mEdit1.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEdit1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null)
					scancode1 = s.toString();
				mEditScanCodeOK.setEnabled(validateKeyin(scancode1, scancode2));
			}
		});

		TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
		TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
		lEdit2.setText(String.format(getString(R.string.scan_reenter),
				this.lScanCode.getText()));
		mEdit2.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEdit2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (s != null)
					scancode2 = s.toString();
				mEditScanCodeOK.setEnabled(validateKeyin(scancode1, scancode2));
			}
		});

		mEditScanCodeOK = new AlertDialog.Builder(this)
				.setView(vkeyin)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								popConfirm();
							}
						}).show().getButton(DialogInterface.BUTTON_POSITIVE);
		mEditScanCodeOK.setEnabled(false);
	}

	private void popConfirm() {

		// The plain "label=code" message is replaced by the scan_confirm text only when the stored
		// scancode is non-blank, differs from the new one and is not "999".
		String msg = lScanCode.getText() + "=" + scancode1;

		String scancode = item.getScancode();

		if (scancode != null && scancode.trim().length() > 0
				&& !scancode.equals(scancode1) && !scancode.equals("999"))
			msg = String.format(getString(R.string.scan_confirm),
					lScanCode.getText(), scancode1, lScanCode.getText(),
					scancode);
		new AlertDialog.Builder(this)
				.setTitle(R.string.scan_confirm_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(msg)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Confirming updates the item, the cached itemScancode and the
								// displayed value, then redraws the icons.
								item.setScanCode(scancode1);
								itemScancode = scancode1;
								mScanCode.setText(scancode1);
								grid.invalidateViews();
							}
						}).show();
	}

	/**
	 * For example, "A1" and "A1" pass, while "A1" and "A2", a null entry, or "999" in either field
	 * fail.
	 */
	private boolean validateKeyin(String code1, String code2) {

		return (code1 != null && !code1.equals("999") && code2 != null
				&& !code2.equals("999") && code1.equals(code2));
	}

	/**
	 * Key-in dialog with a single field; the second field of the shared layout is hidden.
	 */
	private void popKeyin() {

		hasScanner = UIUtility.hasScanner();
		View vkeyin = this.getLayoutInflater().inflate(R.layout.keyin_2edit,
				null);
		TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
		lEdit1.setText(this.label_itemscancode);
		this.mEdit1 = (EditText) vkeyin.findViewById(R.id.edit1);
		if (keyinNumeric)
			mEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);
		mEdit1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// With a stored scancode, input must equal it exactly; without one, any input,
				// even empty, is accepted.
				scancode1 = s.toString();
				boolean isValid = false;
				if (item.hasScancode()) {
					if (scancode1 != null && scancode1.equals(itemScancode)) {
						isValid = true;
					}
				} else
					isValid = true;

				// a hardware scanner ends its input with a newline
				if (scancode1.contains("\n") && hasScanner) {
					// The newline is stripped and the input checked again; a match marks the item
					// scanned, clears the field, closes the dialog and calls finish, which may
					// still stop on its own checks.
					scancode1 = scancode1.replace("\n", "");
					if (item.hasScancode()) {
						if (scancode1 != null && scancode1.equals(itemScancode)) {
							isValid = true;
						} else {
							isValid = false;
						}
					} else
						isValid = true;

					if (isValid) {
						scanned("S");
						// Clearing the field triggers this watcher again with empty text, which
						// only updates the OK button.
						mEdit1.setText("");
						keyinDialog.dismiss();
						finish();
					}
				} else {
					// Without a scanner, a trailing newline stays in the text, so the input cannot
					// match the stored scancode.
					dialogOk.setEnabled(isValid);
				}
			}
		});

		TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
		lEdit2.setVisibility(View.GONE);
		mEdit2.setVisibility(View.GONE);

		keyinDialog = new AlertDialog.Builder(this)
				.setTitle(this.getString(R.string.scanon_keyin))
				.setView(vkeyin)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// When the scancode may be changed, the keyed value is offered as
								// the new scancode; otherwise the item is marked scanned with
								// method "K".
								if (isOKToModifyScancode())
									popConfirm();
								else
									scanned("K");

							}
						}).show();
		dialogOk = keyinDialog.getButton(DialogInterface.BUTTON_POSITIVE);

		// Stays disabled until the key-in watcher finds a valid value.
		dialogOk.setEnabled(false);
	}

	/**
	 * Marks the item OK and scanned or rescanned, and shows the new count in the quantity field.
	 */
	private void scanned(String method) {

		item.setStatus(M4RetCode.RCT_ICODE_OK);
		if (M4Flag.requireScanMethod()) 
		    item.setScanMethod(method);
		updateStopStatus = true;

		if (isRestartScan) {
			item.setRescanned();
			// If the quantity watcher is attached, this setText also updates sQtyDel and sets
			// saveQtyDel, so finish compares the count with the ordered quantity.
			mQtyDel.setText(String.valueOf(item.getRescannedCount()));
		} else {
			item.setScanned();
			mQtyDel.setText(String.valueOf(item.getScannedCount()));
		}
		echoScanned();

		toShowScan = false;
		isOKScan = false;
		// The spinner is rebuilt to show OK, and the grid redraw disables the scan and key-in
		// icons through the check in getView.
		initStatus();
		if (grid != null)
			grid.invalidateViews();
	}

	private void doScan() {
		Intent data = new Intent(this, TakeBarcode.class);
		data.putExtra("reftype", 2);
		// Uses request code 19, the same one the scan icon uses, so the result goes through the
		// scancode match in onActivityResult.
		startActivityForResult(data, 19);
	}

	private boolean isOKToModifyScancode() {

		// The scancode may be changed when the item requires it, or when the item has no scancode
		// yet.
		return (item.requireEditScancode() || !item.hasScancode());
	}

	private boolean isOKToScan() {

		boolean status = true;
		M4Stop stop = item.stop;

		// Scanning is turned off when canScanAdd holds for the item's stop.
		if (M4Flag.canScanAdd(stop)) {
			status = false;
		}
		return status;
	}

	public void echoScanned() {

		// Both the spoken text and the toast name the item with label_item.
		String msg = String.format(getString(R.string.scan_scanned), label_item);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void echoNotMatch() {

		// label_itemscancode is set only when the scancode field is shown.
		String msg = String.format(getString(R.string.scan_notmatch),
				label_itemscancode);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void doPhoto() {

		Intent data = new Intent(this, TakePicture.class);
		data.putExtra("reftype", 2);
		startActivityForResult(data, 17);
	}

	/**
	 * Returns the first key and value from the item's ITEM_ entries, in the map's own iteration
	 * order; an empty map still yields a two-element array of nulls.
	 */
	private String[] getExtraInfo() {

		String[] result = null;
		if (item.itemExtraData != null) {
			Map<String, String> keyValues = item.itemExtraData.getKeyValue("ITEM_");
			if (keyValues != null) {
				result = new String[2];
				for (Map.Entry<String, String> e : keyValues.entrySet()) {
					result[0] = e.getKey();
					result[1] = e.getValue();
					break;
				}
			}
		}
		return result;
	}

	private float getFloat(String value) {

		// Null or unparsable text gives 0: "2.5" gives 2.5 and "abc" gives 0, so "" and "0"
		// compare as equal in isOkToFinish.
		float fvalue = 0;
		if (value != null) {
			try {
				fvalue = Float.valueOf(value);
			} catch (Exception e) {

			}
		}
		return fvalue;
	}
}
