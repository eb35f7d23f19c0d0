/*
 * Shows the current stop's items in a list and lets the user add an item by typing a code or by
 * scanning a barcode. Both paths end in doAddItem. It rejects blank or duplicate codes. It then
 * either fills the stop's single code-less item or appends a new item with default data, sends the
 * change through MobilSend and rebuilds the list with init. The command icons are enabled only
 * when isValidAction, computed once in onCreate, holds. finish updates the stop's status only if
 * an item was added or replaced. The static VStop and VItem fields link this screen to ItemDetail
 * and back.
 */
package com.zallevio.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;

public class ScanAddItemList extends ListActivity {
	/**
	 * Current item list of the stop; it backs the adapter and is replaced on every init call.
	 */
	ArrayList<M4Item> items;
	/**
	 * Set by doAddItem after any add or replace; finish reads it to decide whether the stop status
	 * must be recomputed.
	 */
	boolean itemModified;
	/**
	 * Computed once in onCreate; it gates both command icons and the status update in finish.
	 */
	boolean isValidAction;

	GridView grid;

	String label_itemscancode;
	String label_item;

	private boolean hasScanner;

	RowAdapter adp;

	/**
	 * Latest text of the key-in field, read by the dialog's OK button.
	 */
	String _scancode;

	/**
	 * Positive button of the key-in dialog; it stays null until popKeyin has run at least once.
	 */
	Button dialogOk;

	private EditText mEdit1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scanon);

		TextView tv = (TextView) findViewById(R.id.TextView01);
		tv.setText(R.string.item_title);

		itemModified = false;
		// Adding is allowed only when the stop has been arrived at, is not completed, and has a
		// status of zero or below or equal to RCT_ICODE_IE.
		isValidAction = (!VStop.curStop.hasCompleted() && VStop.curStop
				.hasArrived())
				&& (VStop.curStop.stop.getStatus() <= 0 || VStop.curStop.stop
						.getStatus() == M4RetCode.RCT_ICODE_IE);

		label_itemscancode = getString(R.string.item_scancode);
		// A label from VLabel, when not null, overrides the resource string.
		String label = VLabel.getLabel("item", "scancode");
		if (label != null) {
			label_itemscancode = label;
		}

		label_item = getString(R.string.item_viewitem);

		label = VLabel.getLabel("item", "item");
		if (label != null) {
			label_item = label;
		}

		VStop.curActivity = this;

		hasScanner = UIUtility.hasScanner();

		// 40: key in, 19: scan add
		int cmdIds[] = new int[] { 40, 19 };
		String cmdNames[] = new String[] {
				getString(R.string.act_keyin),
				getString(R.string.act_scanadd) };

		int cmdIcons[] = new int[] { R.drawable.m4keyin, R.drawable.m4barcode };

		ArrayList<ImageIconModel> cmdmodels = new ArrayList<ImageIconModel>();
		for (int ii = 0; ii < cmdNames.length; ii++) {
			// Key-in (40) needs only a valid action; scan-add (19) also needs an installed scanner
			// app.
			boolean z = isValidAction
					&& (cmdIds[ii] == 40 || VApplication.isScannerInsalled(this));

			cmdmodels.add(new ImageIconModel(cmdIds[ii], cmdNames[ii],
					cmdIcons[ii], null, z));
		}

		grid = (GridView) findViewById(R.id.GridView01);

		// One column per command keeps the icons on a single row.
		grid.setNumColumns(cmdmodels.size());
		grid.setAdapter(new ImageIconAdapter(this, cmdmodels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				ImageIconHolder holder;

				if (convertView == null) {
					row = ScanAddItemList.this.getLayoutInflater().inflate(R.layout.icon_cell,
							parent, false);
					holder = new ImageIconHolder(row);
					row.setTag(holder);

					// The position tag lets the one click listener find its model; recycled cells
					// are retagged in the else branch.
					holder.mIcon.setTag(position);
					holder.mIcon.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int pos = ((Integer) v.getTag());
							ImageIconModel model = (ImageIconModel) getItem(pos);
							switch (model.id) {
							case 40:
								popKeyin();
								break;
							case 19:
								toScan();
								break;
							}
						}
					});

				} else {
					holder = (ImageIconHolder) row.getTag();
					holder.mIcon.setTag(position);
				}

				ImageIconModel model = (ImageIconModel) getItem(position);

				// Recomputed on every bind, so the enabled state follows whether the scanner app
				// is installed at that moment.
				boolean z = isValidAction
						&& (model.id == 40 || VApplication.isScannerInsalled(ScanAddItemList.this));

				holder.mTxt.setText(model.txt);
				holder.mTxt.setEnabled(z);

				holder.mIcon.setEnabled(z);
				holder.mIcon.setBackgroundResource(model.icon);
				return (row);
			}
		});

		ImageView mHelp = (ImageView) findViewById(R.id.help);
		HelpDialog.showLogo(this, mHelp);

		CheckBox mCheck = (CheckBox) this.findViewById(R.id.checkBox1);
		mCheck.setVisibility(View.GONE);

		init();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from ItemDetail, the list is redrawn to show any item changes and is scrolled
		// back to the row opened, which onListItemClick stored in VItem.itemno.
		if (adp != null) {
			adp.notifyDataSetChanged();
			getListView().setSelectionFromTop(VItem.itemno, 0);
		}

		VStop.curActivity = this;
	}

	@Override
	public void finish() {
		// The order matters: the stop status is derived from item statuses first, and then the
		// action state and the previous/next links are updated.
		if (isValidAction) {
			if (itemModified) {
				VStop.curStop.stop.fixStatusFromItemStatus();

				VStop.curStop.setActionState(14, 1);

				VStop.curStop.setPrevNext();
			}
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; request code 19 matches toScan, and the code
		// arrives in the SCAN_RESULT extra.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 19:
				if (data != null) {
					String code = data.getStringExtra("SCAN_RESULT"); // this is the result
					if (code != null) {
						doAddItem(code);
					}
				}
				break;
			}
		}
	}

	/**
	 * Builds a new adapter from the stop's items on each call and scrolls to the last row so a
	 * newly added item is visible; if the stop, its data or its item list is null, the old adapter
	 * stays.
	 */
	private void init() {
		if (VStop.curStop != null) {
			M4Stop mstop = VStop.curStop.stop;
			if (mstop != null) {
				items = mstop.getAllItems();
				if (items != null) {
					adp = new RowAdapter(items);
					ScanAddItemList.this.setListAdapter(adp);
					getListView().setSelectionFromTop(items.size()-1, 0);
				}
			}
		}
	}

	private void toScan() {
		// Starts the external scanner through the ZXing SCAN intent action; the result comes back
		// in onActivityResult under request code 19.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		startActivityForResult(intent, 19);
	}

	private void popKeyin() {
		// Uses a two-field layout but hides the second label and field, so only the scancode is
		// entered.
		View vkeyin = getLayoutInflater().inflate(R.layout.keyin_2edit, null);
		TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
		lEdit1.setText(label_itemscancode);

		mEdit1 = (EditText) vkeyin.findViewById(R.id.edit1);
		mEdit1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// OK is enabled only for non-blank text. With a hardware scanner, input ending in a
			// newline is added at once: "ABC123\n" adds "ABC123" and clears the field, so the
			// dialog stays open for the next scan. Clearing the field fires this method again with
			// "", which disables OK.
			public void afterTextChanged(Editable s) {
				_scancode = s.toString();
				boolean z = _scancode != null && _scancode.trim().length() > 0;
				dialogOk.setEnabled(z);

				if (z && hasScanner) {
					if (_scancode.contains("\n")) {
						_scancode = _scancode.replace("\n", "");

						doAddItem(_scancode);
						mEdit1.setText("");
					}
				}
			}
		});

		TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
		lEdit2.setVisibility(View.GONE);
		mEdit2.setVisibility(View.GONE);

		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.scanon_keyin))
				.setView(vkeyin)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								doAddItem(_scancode);
							}
						}).show();
		// The button exists only after show(), so it is fetched here and starts disabled until
		// text is typed.
		dialogOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialogOk.setEnabled(false);
	}

	private void doAddItem(String scancode) {
		// exist also announces a duplicate. OK is disabled so the same rejected code can't be
		// submitted again.
		if (scancode == null || scancode.trim().length() == 0 || exist(scancode)) {
			// the key-in dialog may never have been opened when adding from the scanner
			if (dialogOk != null) {
				dialogOk.setEnabled(false);
			}
			return;
		}

		M4Item tbc = null;
		if (items != null && items.size() == 1) {
			M4Item tmp = items.get(0);
			if (!tmp.hasScancode()) {
				String[] itemData = getDefaultItemData(scancode, 1);
				tbc = tmp;
				M4Item.ReplaceItem(0, tbc, itemData);

				tbc.setStatus(0);
				MobilSend.ModifyRegItem(tbc);

				itemModified = true;
			}
		}

		if (tbc == null) {
			// A new item takes the next line number; with 3 items it becomes line "004", with code
			// "<stop field 7>-004".
			String[] itemData = getDefaultItemData(scancode, items.size() + 1);
			tbc = M4Item.AddItem(VStop.curStop.stop, itemData);
			tbc.setStatus(0);
			MobilSend.AddRegItem(tbc);

			itemModified = true;
			Toast.makeText(this, R.string.itemadd_done, Toast.LENGTH_SHORT).show();
		}

		// The list is reloaded so it shows the change, and then the added or filled item becomes
		// VItem.curItem and is marked checked.
		init();

		VItem.curItem = tbc;
		VItem.curItem.checked();
	}

	private String[] getDefaultItemData(String scancode, int ilineno) {
		// Three-digit zero padding, for example 7 gives "007".
		String lineno = String.format("%03d", ilineno);
		String code = VStop.curStop.stop.getStringData(7) + "-"
				+ String.format("%03d", ilineno);

		String desc = " ";
		String instr = " ";
		String qty = "1.0";
		String pieces = "1.0";
		String weight = "0.0";
		String volume = "0.0";
		String unit = "0.0";

		String itemType = " ";
		String unitType = " ";

		String status = "0";

		// The index order here is the layout that M4Item.ReplaceItem and M4Item.AddItem receive;
		// quantity and pickup quantity share the same "1.0".
		String[] arrItemData = { "0", // 0: mid
				VStop.curStop.stop.serialno, // 1: serialno
				lineno, // 2: lineno
				code, // 3: code
				desc, // 4: desc
				instr, // 5: special instruction
				qty, // 6: qty
				scancode, // 7: scancode
				pieces, // 8: pieces
				weight, // 9: weight
				volume, // 10: volume
				unit, // 11: unit
				itemType, // 12: item type
				unitType, // 13: unit type
				qty, // 14: pickup qty
				status // 15: status
		};

		return arrItemData;
	}

	/**
	 * Matches each item's scancode exactly and is case-sensitive; items without a scancode are
	 * skipped, and the first match speaks and toasts the duplicate. It returns false when there is
	 * no item list.
	 */
	private boolean exist(String scancode) {
		boolean exist = false;
		if (items != null) {
			for (M4Item tbc : items) {
				String code = tbc.getScancode();
				if (code != null) {
					if (code.equals(scancode)) {
						exist = true;
						echoScannedAlready();
						break;
					}
				}
			}
		}

		return exist;
	}

	private void echoScannedAlready() {
		String msg = String.format(getString(R.string.scan_scanned_already),
				label_item);
		VSpeech.speak(this, msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private M4Item getModel(int position) {
		// Returns null before init has built an adapter.
		return (adp != null) ? adp.getItem(position) : null;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The selected item and its position go to VItem for ItemDetail and for the scroll in
		// onRestart.
		M4Item sitem = getModel(position);
		VItem.curItem = sitem;
		VItem.itemno = position;

		startActivity(new Intent(this, ItemDetail.class));
	}

	/**
	 * Shows each item as ticket-lineno, its scancode or a "none" text, and the status text and
	 * colour from VRetCode.
	 */
	class RowAdapter extends ArrayAdapter<M4Item> {
		RowAdapter(ArrayList<M4Item> models) {
			super(ScanAddItemList.this, R.layout.scanitemlist_row, models);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ItemRowHolder holder;

			if (convertView == null) {
				row = ScanAddItemList.this.getLayoutInflater().inflate(R.layout.scanitemlist_row,
						parent, false);
				holder = new ItemRowHolder(row);
				row.setTag(holder);
			} else {
				holder = (ItemRowHolder) row.getTag();
			}
			// The tag is reset on every bind because a recycled row still holds the position of
			// its earlier item, and the checkbox listener reads it.
			holder.mcheckbox.setTag(position);

			M4Item sitem = getModel(position);
			if (sitem != null) {
				holder.mItemNo.setText(sitem.stop.ticket + "-" + sitem.lineno);

				holder.mCode.setText(sitem.hasScancode() ? sitem.getScancode()
						: ScanAddItemList.this.getString(R.string.scanitem_none));
				holder.lCode.setText(label_itemscancode);
				holder.lCode.setVisibility(View.VISIBLE);

				holder.mCode.setVisibility(View.VISIBLE);

				int icode = sitem.getStatus();

				holder.mStatus.setText(VRetCode.getStatusText(icode));
				holder.mStatusColor.setBackgroundResource(VRetCode.getStatusColor(icode));

				// The checkbox only shows whether the item has a scancode.
				holder.mcheckbox.setChecked(sitem.hasScancode());
			}

			return (row);
		}
	}

	final class ItemRowHolder {
		TextView mItemNo;
		TextView mDescription;

		TextView lCode;
		TextView mCode;
		TextView lStatus;

		TextView mStatus;
		TextView mStatusColor;

		CheckBox mcheckbox;

		ItemRowHolder(View base) {
			mItemNo = (TextView) base.findViewById(R.id.item_no);
			mDescription = (TextView) base.findViewById(R.id.item_desc);
			mDescription.setVisibility(View.GONE);

			lCode = (TextView) base.findViewById(R.id.item_code);
			// When no label has been set, the resource string is used; in both cases a colon is
			// appended.
			if (label_itemscancode != null) {
				lCode.setText(label_itemscancode + ":");
			} else {
				lCode.setText(ScanAddItemList.this.getString(R.string.item_scancode) + ":");
			}

			mCode = (TextView) base.findViewById(R.id.item_code_value);

			lStatus = (TextView) base.findViewById(R.id.item_status);

			mStatus = (TextView) base.findViewById(R.id.item_status_value);
			mStatusColor = (TextView) base.findViewById(R.id.item_status_color);

			mcheckbox = (CheckBox) base.findViewById(R.id.checkBox1);
			mcheckbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox ckb = (CheckBox) v;
					int pos = (Integer) v.getTag();
					// A click does not toggle the box freely. It is reset to whether the item has
					// a scancode.
					ckb.setChecked(getModel(pos).hasScancode());
				}
			});
		}
	}
}
