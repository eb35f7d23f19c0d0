/*
 * Shows the items of the current stop's selected tickets as a list, with an optional one-button
 * grid for adding a new item. Screens hand work to each other through static fields on VItem and
 * VStop rather than Intent extras: this screen sets the current item, its stop, the command code,
 * the template item and the scroll position before it starts ItemEdit or a detail screen. onCreate
 * builds the list through initItems and getShownItems. onRestart rebuilds it only when
 * VItem.toSortList is set. finish recomputes the stop's status when this stop is the active,
 * started one.
 */
package com.zallevio.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.managers.JRNExtraDataManager;
import com.zallevio.managers.JRNRetCodeManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemData;
import com.zallevio.model.M4ItemDescription;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.utils.VRetCode;
import com.zallevio.view.VItem;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fields are filled in onCreate. adp stays null when there was no current stop at creation, and
 * onRestart and sortItemList check for that.
 */
public class ItemEditList extends ListActivity {
	public RowAdapter adp;
	public TextView lTitle;
	/**
	 * Title shown for a non-empty list: the resource string, or the configured item label with "s"
	 * appended.
	 */
	public String sTitle;
	public GridView grid;

	/**
	 * initItems must run before the title is chosen, because the empty-list text depends on adp's
	 * row count.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemeditlist);
		VStop.curActivity = ItemEditList.this;

		initItems();

		lTitle = (TextView) findViewById(R.id.TextView01);
		sTitle = getString(R.string.item_title);
		String sEmpty = getString(R.string.item_empty);
		// Example: a configured label "Pallet" gives the title "Pallets" and formats the empty
		// text with "Pallet".
		String itemLabel = VLabel.getLabel("item", "item");
		if (itemLabel != null && itemLabel.trim().length() > 0) {
			sTitle = itemLabel + "s";
			sEmpty = String.format(getString(R.string.item_empty_parm), itemLabel);
		}
		// The empty text is used only when an adapter exists with zero rows; a null adapter falls
		// back to the normal title.
		if (adp != null && adp.getCount() == 0)
			lTitle.setText(sEmpty);
		else
			lTitle.setText(sTitle);
		HelpDialog.showLogo(ItemEditList.this, (ImageView) findViewById(R.id.help));

		grid = (GridView) findViewById(R.id.GridView01);
		// The add grid appears only when adding is allowed for this stop; otherwise the grid and
		// its border line are hidden.
		if (isOKToAddItem()) {
			final int ITEM = 0;
			// These arrays are parallel and indexed together by i. Each has one entry, so the loop
			// builds one model and the grid gets one column.
			int[] viewIDs = { 21 };
			String[] viewText = { getString(R.string.itemcmd_add) };
			int[] viewIcons = { R.drawable.m4additem };
			// The text's enabled state is fixed here at creation, while getView recomputes the
			// icon's state on every bind. After grid.invalidateViews in onRestart, only the icon
			// follows the latest checked state.
			boolean[] viewEnabled = { isOKToAddItemLast() };
			final Class<?>[] classActivities = { ItemEdit.class };
			ArrayList<ImageIconModel> iciModels = new ArrayList<ImageIconModel>();
			for (int i = ITEM; i < viewText.length; i++)
				iciModels.add(new ImageIconModel(viewIDs[i], viewText[i],
						viewIcons[i], classActivities[i], viewEnabled[i]));
			grid.setNumColumns(iciModels.size());
			grid.setAdapter(new ImageIconAdapter(ItemEditList.this, iciModels) {
				// The click listener is attached once, when a cell is inflated, and reads the
				// position from the icon's tag. The tag is therefore refreshed whenever a recycled
				// cell is rebound.
				public View getView(int position, View convertView, ViewGroup parent) {
					ImageIconHolder holder;
					if (convertView == null) {

						convertView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
						holder = new ImageIconHolder(convertView);
						convertView.setTag(holder);
						holder.mIcon.setTag(position);
						holder.mIcon.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								int position = (Integer) v.getTag();
								int viewId = getItem(position).id;
								// Id 21 matches viewIDs above. The current and template items are
								// cleared so nothing from an earlier selection is carried into
								// ItemEdit.
								if (viewId == 21) {
									VItem.ItemCmd = 21;
									VItem.curItem = null;
									VItem.templateItem = null;
									M4Stop stop = VStop.curStop.stop;
									// With more than one ticket, a dialog chooses which ticket's
									// stop receives the new item; otherwise the main stop is used
									// directly.
									if (stop.numTickets > 1)
										selectStop();
									else {
										VItem.curItemStop = stop;
										startActivity(new Intent(v.getContext(), ItemEdit.class));
									}
								}
							}
						});
					} else {
						holder = (ImageIconHolder) convertView.getTag();
						holder.mIcon.setTag(position);
					}
					ImageIconModel model = getItem(position);
					holder.mTxt.setText(model.txt);
					holder.mTxt.setEnabled(model.enabled);
					holder.mIcon.setEnabled(isOKToAddItemLast());
					holder.mIcon.setBackgroundResource(model.icon);
					return convertView;
				}
			});
		} else {
			View line = findViewById(R.id.borderline);
			line.setVisibility(View.GONE);
			grid.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing without a current stop. In the flag mode tested here the saved position is
	 * reset so the list opens at the top; otherwise the list scrolls back to VItem.itemno.
	 */
	public synchronized void initItems() {
		if (VStop.curStop != null) {
			ArrayList<M4Item> itemsList = getShownItems();
			if (M4Flag.isJoerns())
				VItem.itemno = 0;
			adp = new RowAdapter(itemsList);
			setListAdapter(adp);
			getListView().setSelectionFromTop(VItem.itemno, 0);
			getListView().setScrollingCacheEnabled(false);
		}
	}

	/**
	 * Runs when returning from ItemEdit or a detail screen. The rebuild, the scroll restore and
	 * the title update pick up changes made there. Invalidating the grid re-evaluates whether the
	 * add icon is enabled, and this screen registers again as the current activity.
	 */
	public void onRestart() {
		super.onRestart();
		if (adp != null) {
			sortItemList();
			adp.notifyDataSetChanged();
			getListView().setSelectionFromTop(VItem.itemno, 0);
			updateTitle();
			grid.invalidateViews();
		}
		VStop.curActivity = ItemEditList.this;
	}

	/**
	 * Status is only recomputed when the stop shown here equals the active stop and that stop has
	 * started.
	 */
	public void finish() {
		super.finish();
		M4Stop m4Stop = null;
		if (VStop.curStop != null)
			m4Stop = VStop.curStop.stop;
		if (VStop.activeStop != null && VStop.activeStop.stop.equals(m4Stop) && VStop.activeStop.hasStarted()) {
			if (M4Flag.isJoerns()) {
				JRNRetCodeManager.SetStopStatus(VStop.curStop);
				int ticketCount = VStop.curStop.stop.numTickets;
				boolean hasAllStop = true;
				// Ticket index 0 is the main stop and index i is stops element i-1, the same
				// mapping selectStop uses. Example: numTickets 3 checks the stop, stops[0] and
				// stops[1]. The loop ends at the first missing entry or negative status, and the
				// result is stored as 1 or 0.
				for (int index = 0; hasAllStop && index < ticketCount; index++) {
					M4Stop ticketStop = null;
					if (index == 0)
						ticketStop = VStop.curStop.stop;
					else
						ticketStop = VStop.curStop.stop.stops.get(index - 1);
					if (ticketStop != null)
						hasAllStop = ticketStop.getStatus() >= 0;
					else
						hasAllStop = false;
				}
				VStop.curStop.setActionState(14, hasAllStop ? 1 : 0);
			} else
				m4Stop.fixStatusFromItemStatus();
		}
	}

	/**
	 * Rebuilds the adapter contents only when another screen has set VItem.toSortList. The adapter
	 * is cleared first; if getShownItems returns null, it stays empty and the flag stays set.
	 */
	public synchronized void sortItemList() {
		if (!VItem.toSortList || adp == null)
			return;
		adp.clear();
		ArrayList<M4Item> itemsList = getShownItems();
		if (itemsList == null)
			return;
		// Records the current item's position in the new list so onRestart can scroll back to it;
		// 0 when there is no current item.
		VItem.itemno = (VItem.curItem != null ? itemsList.indexOf(VItem.curItem)
				: 0);
		int count = itemsList.size();
		for (int i = 0; i < count; i++)
			adp.add(itemsList.get(i));
		// The flag is cleared only after a completed refill.
		VItem.toSortList = false;
	}

	/**
	 * Every branch records the tapped item, its position and its stop first. User items open
	 * ItemEdit with code 20. Template items open ItemEdit with code 21, with the template set and
	 * the current item cleared. All other items open a detail screen chosen by flag, with code 23.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		synchronized (this) {
			M4Item item = getModel(position);
			VItem.curItem = item;
			VItem.itemno = position;
			VItem.curItemStop = item.stop;
			VItem.templateItem = null;
			if (item.isUserItem()) {
				VItem.ItemCmd = 20;
				startActivity(new Intent(v.getContext(), ItemEdit.class));
			} else if (item.isTemplateItem()) {
				VItem.curItem = null;
				VItem.templateItem = item;
				VItem.ItemCmd = 21;
				startActivity(new Intent(v.getContext(), ItemEdit.class));
			} else {
				VItem.ItemCmd = 23;
				if (M4Flag.isJoerns())
					startActivity(new Intent(v.getContext(), ItemDetailJRN.class));
				else
					startActivity(new Intent(v.getContext(), ItemDetail.class));
			}
		}
	}

	/**
	 * Switches to sTitle only when the current text contains "***" and the list now has rows; it
	 * never switches back to the empty text.
	 */
	private synchronized void updateTitle() {
		if (lTitle.getText().toString().contains("***"))
			if (adp != null && adp.getCount() > 0)
				lTitle.setText(sTitle);
	}

	/**
	 * Concatenates the items of every selected ticket, in the order SelectListTickets returns
	 * them. Null tickets and tickets without items are skipped. Returns null when there is no
	 * selection list, and an empty list when no ticket has items.
	 */
	private synchronized ArrayList<M4Item> getShownItems() {
		ArrayList<M4Item> tempList = null;
		List<M4Stop> shownTickets = SelectListTickets.get(VStop.curStop)
				.getSelectedTickets();
		if (shownTickets != null) {
			tempList = new ArrayList<M4Item>();
			for (M4Stop tempStop : shownTickets)
				if (tempStop != null && tempStop.getItems() != null)
					tempList.addAll(tempStop.getItems());
		}
		return tempList;
	}

	private synchronized M4Item getModel(int position) {
		return (adp.getItem(position));
	}

	/**
	 * Adding needs the global add flag and a pickup stop; anything else gives false. Under the
	 * custom-company flag, order types "AF" and "TL" also block it. Example: a pickup stop with
	 * order type "TL" under that flag gives false.
	 */
	private synchronized boolean isOKToAddItem() {
		boolean okToAddItem = M4Flag.isOKAddItem();
		if (okToAddItem && VStop.curStop != null && VStop.curStop.stop != null
				&& VStop.curStop.stop.isPickup()) {
			if (M4Flag.isCustomCompany()) {
				String orderType = VStop.curStop.stop.getOrderType();
				if ("AF".equals(orderType) || "TL".equals(orderType))
					okToAddItem = false;
				else
					okToAddItem = true;
			} else
				okToAddItem = true;
		} else
			okToAddItem = false;
		return okToAddItem;
	}

	/**
	 * Also requires the stop to be a modifiable pickup, meaning active and arrived. When the
	 * add-last flag is set, every shown item must be checked too. Example: three items with two
	 * checked gives false.
	 */
	private synchronized boolean isOKToAddItemLast() {
		boolean isOKToAdd = (isOKToAddItem() && isOkToModify());
		if (isOKToAdd && M4Flag.isOKAddItemLast())
			isOKToAdd = isAllItemsChecked();
		return isOKToAdd;
	}

	private synchronized boolean isOkToModify() {
		return (VStop.curStop != null && VStop.curStop.stop != null
				&& VStop.curStop.stop.isPickup() && VStop.curStop.isActive() && VStop.curStop
					.hasArrived());
	}

	/**
	 * Returns true for a null or empty list and stops at the first unchecked item.
	 */
	private synchronized boolean isAllItemsChecked() {
		boolean isAllChecked = true;
		ArrayList<M4Item> itemsList = getShownItems();
		if (itemsList != null)
			for (M4Item m4Item : itemsList)
				if (!m4Item.hasChecked()) {
					isAllChecked = false;
					break;
				}
		return isAllChecked;
	}

	/**
	 * The backing list is the one from getShownItems; sortItemList later replaces its contents
	 * through clear and add.
	 */
	public class RowAdapter extends ArrayAdapter<M4Item> {

		public RowAdapter(ArrayList<M4Item> itemsList) {
			super(ItemEditList.this, R.layout.itemeditlist_row, itemsList);
		}

		/**
		 * Holders are recycled, so each optional label and value pair is explicitly made visible
		 * or gone on every bind. Otherwise a row would keep the previous row's visibility.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ItemRowHolder holder;
			JRNExtraDataManager commExtra = null;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.itemeditlist_row, parent, false);
				holder = new ItemRowHolder(v);
				v.setTag(holder);
			} else
				holder = (ItemRowHolder) v.getTag();
			// The holder's checkbox listener reads this tag to find its item.
			holder.mCheck.setTag(position); // Add tag key for checkbox

			M4Item item = getModel(position);
			// The description is parsed from string field 4. For user items in one flag mode it is
			// initialised again from the whole item.
			M4ItemDescription itemDesc = new M4ItemDescription();
			itemDesc.init(item.getStringData(4));

			// Example: ticket "A100" and string field 2 "3" give "A100 - 3".
			holder.mItemNo.setText(item.stop.ticket + " - "
					+ item.getStringData(2));
			String itemCode = item.getStringData(3);
			// commExtra is created only in this flag mode. Its later uses (owner name, unit of
			// measure, valuation type) sit behind the same flag or a non-null check.
			if (M4Flag.isJoerns()) {
				commExtra = new JRNExtraDataManager(item);
				itemCode = commExtra.getMaterialCode();
			}
			holder.mCode.setText(itemCode);

			// User items show field 5 or the parsed display text, plus the zip row. Other items
			// show the parsed description and hide the zip. The zip value becomes INVISIBLE, so it
			// keeps its space while its label is GONE.
			if (item.isUserItem()) {
				String desc = "";
				if (M4Flag.isRosenau()) {
					itemDesc.init(item);
					desc = itemDesc.displayDesc;
				} else
					desc = item.getStringData(5).trim();
				if (desc != null && desc.length() > 0) {
					holder.mDesc.setText(desc);
					holder.mDesc.setVisibility(View.VISIBLE);
				} else
					holder.mDesc.setVisibility(View.GONE);
				holder.lZip.setVisibility(View.VISIBLE);
				holder.mZip.setVisibility(View.VISIBLE);
				holder.lZip.setText(getString(R.string.item_zip) + ":");
				holder.mZip.setText(itemDesc.zip);
			} else {
				String desc = itemDesc.desc;
				if (desc != null && desc.trim().length() > 0) {
					holder.mDesc.setVisibility(View.VISIBLE);
					holder.mDesc.setText(itemDesc.desc);
				} else
					holder.mDesc.setVisibility(View.GONE);
				holder.lZip.setVisibility(View.GONE);
				holder.mZip.setVisibility(View.INVISIBLE);
			}
			// Shown only in that flag mode, with field 2 enabled and a non-blank scancode; a
			// configured label replaces the default.
			if (M4Flag.isBarrickGold() && VItem.toShowField(2)) {
				String scanCode = item.getScancode();
				if (scanCode != null && scanCode.trim().length() > 0) {
					String label = getString(R.string.item_scancode);
					String fildLabel = VLabel.getLabel("item", "scancode");
					if (fildLabel != null)
						label = fildLabel;
					holder.lScancode.setText(label + ":");
					holder.mScancode.setText(scanCode);
					holder.lScancode.setVisibility(View.VISIBLE);
					holder.mScancode.setVisibility(View.VISIBLE);
				} else {
					holder.lScancode.setVisibility(View.GONE);
					holder.mScancode.setVisibility(View.GONE);
				}
			} else {
				holder.lScancode.setVisibility(View.GONE);
				holder.mScancode.setVisibility(View.GONE);
			}
			// In the extra-data flag mode the pieces pair is hidden, and the owner pair shows the
			// weight label with the owner equipment name for customers, or an empty value
			// otherwise.
			if (VItem.toShowField(3)) {
				String label = getString(R.string.item_pieces);
				String fildLabel = VLabel.getLabel("item", "pieces");
				if (fildLabel != null)
					label = fildLabel;
				// Volume pickups show bills instead of pieces
				if (M4Item.isVolumePickup(itemCode))
					label = getString(R.string.item_bills_short);
				// Read even when the flag mode below leaves it unused.
				String pieces = item.getValue(8);

				String weightVal = "";
				if (M4Flag.isJoerns()) {
					String weightLabel = VLabel
							.getLabel("item", "weight");
					weightVal = (commExtra.isCustomer() ? commExtra.getOwnerEqName(): "");
					holder.lPieces.setVisibility(View.GONE);
					holder.mPieces.setVisibility(View.GONE);
					holder.lOwner1.setText(weightLabel + ":");
					holder.mOwner1.setText(weightVal);
					holder.lOwner1.setVisibility(View.VISIBLE);
					holder.mOwner1.setVisibility(View.VISIBLE);
				} else {
					holder.lPieces.setText(label + ":");
					holder.mPieces.setText(pieces);
					holder.lPieces.setVisibility(View.VISIBLE);
					holder.mPieces.setVisibility(View.VISIBLE);
				}
			} else {
				holder.lPieces.setVisibility(View.GONE);
				holder.mPieces.setVisibility(View.GONE);
			}
			if (VItem.toShowField(0)) {
				String qty = getString(R.string.item_quantity);
				String fildLabel = VLabel.getLabel("item", "ordered");
				if (fildLabel != null)
					qty = fildLabel;
				holder.lQty.setText(qty + ":");
				// Example: a quantity of 5 shows as "5" followed by a space and the unit of
				// measure when commExtra exists.
				String qtyVal = String.valueOf(item.getQtyDel());
				if (commExtra != null)
					qtyVal += " " + commExtra.getUnitOfMeasure();
				holder.mQty.setText(qtyVal);
			} else {
				holder.lQty.setVisibility(View.GONE);
				holder.mQty.setVisibility(View.GONE);
			}
			if (VItem.toShowField(5)) {
				String volume = getString(R.string.item_cube);
				String fildLabel = VLabel.getLabel("item", "cube");
				if (fildLabel != null)
					volume = fildLabel;
				holder.lVolume.setText(volume + ":");
				holder.mVolume.setText(item.getValue(10));
				holder.lVolume.setVisibility(View.VISIBLE);
				holder.mVolume.setVisibility(View.VISIBLE);
			} else {
				holder.lVolume.setVisibility(View.GONE);
				holder.mVolume.setVisibility(View.GONE);
			}
			// Skipped in the extra-data flag mode, whose owner pair already uses the weight label.
			if (!M4Flag.isJoerns() && VItem.toShowField(4)) {
				String weight = getString(R.string.item_weight);
				String fildLabel = VLabel.getLabel("item", "weight");
				if (fildLabel != null)
					weight = fildLabel;
				String weightVal = item.getValue(9);
				holder.lWeight.setText(weight + ":");
				holder.mWeight.setText(weightVal);
				holder.lWeight.setVisibility(View.VISIBLE);
				holder.mWeight.setVisibility(View.VISIBLE);
			} else {
				holder.lWeight.setVisibility(View.GONE);
				holder.mWeight.setVisibility(View.GONE);
			}
			if (VItem.toShowField(6)) {
				String wUnits = getString(R.string.item_units);
				String fildLabel = VLabel.getLabel("item", "units");
				if (fildLabel != null)
					wUnits = fildLabel;
				holder.lUnits.setText(wUnits + ":");
				holder.mUnits.setText(item.getValue(11));
				holder.lUnits.setVisibility(View.VISIBLE);
				holder.mUnits.setVisibility(View.VISIBLE);
			} else {
				holder.lUnits.setVisibility(View.GONE);
				holder.mUnits.setVisibility(View.GONE);
			}
			if (VItem.toShowField(8)) {
				holder.mUnitType.setVisibility(View.VISIBLE);
				holder.mUnitType.setText(item
						.getStringData(13));
			} else
				holder.mUnitType.setVisibility(View.GONE);
			// Before departure (tDepart 0), an unchecked item whose status is at or below
			// RCT_ICODE_OK is shown as -2. Example: status RCT_ICODE_OK, unchecked, gives -2; once
			// checked, the real status colour and text appear.
			int iStatus = item.getStatus();
			if (item.stop.tDepart == 0 && iStatus <= M4RetCode.RCT_ICODE_OK && !item.hasChecked())
				iStatus = -2;
			holder.mItemStatusColor.setBackgroundResource(VRetCode
					.getStatusColor(iStatus));
			holder.mStatus.setText(VRetCode.getStatusText(iStatus));
			// mHaz holds different text per mode: hazmat for hazardous user items, a scancode
			// label and value in the extra-data mode, SKU and VALE in another.
			if (item.isUserItem() && itemDesc.isHazmat) {
				holder.mHaz.setText(R.string.item_hazmat);
				holder.mHaz.setVisibility(View.VISIBLE);
			} else if (M4Flag.isJoerns()) {
				String sRet = null;
				String sScanCode = item.getScancode();
				// The label is shown whenever a scancode is required or present; the value is
				// appended only when non-blank, so "Scancode=" alone is possible.
				if (item.requireEditScancode() || (sScanCode != null)) {
					sRet = getString(R.string.item_scancode) + "=";
					String scLabel = VLabel.getLabel("item", "scancode");
					if (scLabel != null)
						sRet = scLabel + "=";
					if (sScanCode != null && sScanCode.trim().length() > 0)
						sRet += sScanCode;
				}
				if (sRet != null) {
					holder.mHaz.setText(sRet);
					holder.mHaz.setVisibility(View.VISIBLE);
				} else
					holder.mHaz.setVisibility(View.GONE);
				sRet = commExtra.getValuationType();
				if (sRet != null && sRet.trim().length() > 0) {
					holder.mValType.setText(sRet);
					holder.mValType.setVisibility(View.VISIBLE);
				} else
					holder.mValType.setVisibility(View.GONE);
			} else if (M4Flag.isCoppel()) {
				String sSKU = item.getSKU();
				String sVALE = item.getVALE();
				String desc = "";
				// Example: SKU "123" with no VALE gives "SKU: 123". When both are null the text
				// stays empty and the length test hides the view.
				if (sSKU != null && sVALE != null)
					desc += String.format("SKU: %s/VALE: %s", sSKU, sVALE);
				else {
					if (sSKU != null)
						desc += String.format("SKU: %s", sSKU);
					if (sVALE != null)
						desc += String.format("VALE: %s", sVALE);
				}
				if (desc.length() > 3) {
					holder.mHaz.setTextColor(Color.BLACK);
					holder.mHaz.setText(desc);
					holder.mHaz.setVisibility(View.VISIBLE);
				} else
					holder.mHaz.setVisibility(View.GONE);
			} else
				holder.mHaz.setVisibility(View.GONE);

			// The label text is a literal rather than a resource string.
			String sConsignee = getExtraField(item, "Consignee");
			if (sConsignee != null && sConsignee.length() > 0) {
				holder.lExtra1.setText("Consignee: ");
				holder.mExtra1.setText(sConsignee);
				holder.lExtra1.setVisibility(View.VISIBLE);
				holder.mExtra1.setVisibility(View.VISIBLE);
			} else {
				holder.lExtra1.setVisibility(View.GONE);
				holder.mExtra1.setVisibility(View.GONE);
			}
			// Keys and values come back as two multi-line strings so the label and value columns
			// line up line by line.
			String[] sExtraData = getItemExtraData(item);
			if (sExtraData != null) {
				holder.lExtra.setText(sExtraData[0]);
				holder.mExtra.setText(sExtraData[1]);
				holder.lExtra.setVisibility(View.VISIBLE);
				holder.mExtra.setVisibility(View.VISIBLE);
			} else {
				holder.lExtra.setVisibility(View.GONE);
				holder.mExtra.setVisibility(View.GONE);
			}

			if (item.hasAttachment())
				holder.mAttachment.setVisibility(View.VISIBLE);
			else
				holder.mAttachment.setVisibility(View.INVISIBLE);
			// The holder's click listener resets the box to this same model value, so tapping it
			// on this screen never changes an item's checked state.
			holder.mCheck.setChecked(item.hasChecked());
			return v;
		}
	}

	/**
	 * Returns null when the item has no extra data.
	 */
	private synchronized String getExtraField(M4Item curItem, String sKey) {
		M4ItemData itemData = curItem.itemExtraData;
		return (itemData != null ? itemData.getData(sKey) : null);
	}

	/**
	 * Builds the label and value texts from the map that getKeyValue returns for the "ITEM_"
	 * prefix, in the map's iteration order.
	 */
	private synchronized String[] getItemExtraData(M4Item curItem) {
		String[] sRet = null;
		M4ItemData itemData = curItem.itemExtraData;
		if (itemData != null) {
			final String UDT_PREFIX = "ITEM_";
			Map<String, String> extraMap = itemData.getKeyValue(UDT_PREFIX);
			if (extraMap != null) {
				StringBuffer sKeys = new StringBuffer();
				StringBuffer sValues = new StringBuffer();
				int index = 0;
				for (Map.Entry<String, String> entry : extraMap.entrySet()) {
					// index only marks that the first entry is done, so separators go before later
					// entries. Example: {A=1, B=2} gives "A:\nB:" and "1\n2".
					if (index > 0) {
						sKeys.append("\n");
						sValues.append("\n");
					} else
						index++;
					sKeys.append(entry.getKey() + ":");
					sValues.append(entry.getValue());
				}
				// An empty map leaves both buffers empty and returns null, which hides the pair.
				if (sKeys.length() > 0 && sValues.length() > 0)
					sRet = new String[] { sKeys.toString(), sValues.toString() };
			}
		}
		return sRet;
	}

	/**
	 * Entry 0 is the main stop's ticket and entry i is stops element i-1.
	 */
	private synchronized void selectStop() {
		M4Stop stop = VStop.curStop.stop;
		int count = stop.numTickets;
		String[] ticketArray = new String[count];
		ticketArray[0] = stop.ticket;
		for (int index = 0; index < count - 1; index++)
			ticketArray[index + 1] = VStop.curStop.stop.stops.elementAt(index).ticket;

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.selectroutes,	null);
		VLabel fLabel = new VLabel("stop", "ticket");
		String tTitle = getString(R.string.select_title_ticket);
		// Uses the configured ticket label with "s" when one exists.
		if (fLabel.label != null)
			tTitle = getString(R.string.select_title) + " " + fLabel.label
					+ "s";
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(tTitle)
				.setView(view)
				.setSingleChoiceItems(ticketArray, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectedStop = which;
					}
				})
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								VItem.curItemStop = VStop.curStop.stop;
								// Example: picking the third entry gives which 2, and the item
								// goes to stops.elementAt(1).
								if (selectedStop > 0)
									VItem.curItemStop = VStop.curStop.stop.stops
											.elementAt(selectedStop - 1);
								startActivity(new Intent(ItemEditList.this, ItemEdit.class));
							}
						}).show();

		// The list gets a new adapter, and selectedStop is checked rather than 0, so a reopened
		// dialog shows the last choice.
		ListView lv = dialog.getListView();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				ItemEditList.this, android.R.layout.simple_list_item_single_choice,
				ticketArray);
		lv.setAdapter(adapter);
		lv.setItemChecked(selectedStop, true);
	}
	/**
	 * Not reset between dialogs, and read again by the positive button.
	 */
	public int selectedStop = 0;

	/**
	 * Caches each row's view lookups; one holder is created per inflated row and kept in its tag.
	 */
	public final class ItemRowHolder {
		public TextView mItemNo, mCode, mDesc, lZip, mZip;
		public TextView lScancode, mScancode;
		public TextView lPieces, mPieces;
		// For Joerns, replaces pieces with the owner equipment name
		public TextView lOwner1, mOwner1;
		public TextView lQty, mQty, lVolume, mVolume;
		public TextView lWeight, mWeight;
		public TextView mUnits, lUnits;
		public TextView mUnitType;
		public TextView lStatus, mStatus, mItemStatusColor;
		public ImageView mAttachment;
		public CheckBox mCheck;
		public TextView mHaz, mValType;
		public TextView lExtra1, mExtra1;
		public TextView lExtra, mExtra;
		
		public ItemRowHolder(View v) {
			mItemNo = (TextView) v.findViewById(R.id.item_no);

			mCode = (TextView) v.findViewById(R.id.item_code_value);
			mDesc = (TextView) v.findViewById(R.id.item_desc_value);

			lZip = (TextView) v.findViewById(R.id.item_zip);
			mZip = (TextView) v.findViewById(R.id.item_zip_value);

			lScancode = (TextView) v.findViewById(R.id.item_scancode);
			mScancode = (TextView) v.findViewById(R.id.item_scancode_value);

			lPieces = (TextView) v.findViewById(R.id.item_pieces);
			mPieces = (TextView) v.findViewById(R.id.item_pieces_value);

			lOwner1 = (TextView) v.findViewById(R.id.jrn_owner1);
			mOwner1 = (TextView) v.findViewById(R.id.jrn_owner1_value);

			lQty = (TextView) v.findViewById(R.id.item_qty);
			mQty = (TextView) v.findViewById(R.id.item_qty_value);

			lVolume = (TextView) v.findViewById(R.id.item_volume);
			mVolume = (TextView) v.findViewById(R.id.item_volume_value);

			lWeight = (TextView) v.findViewById(R.id.item_weight);
			mWeight = (TextView) v.findViewById(R.id.item_weight_value);

			mUnits = (TextView) v.findViewById(R.id.item_units_value);
			lUnits = (TextView) v.findViewById(R.id.item_units);

			mUnitType = (TextView) v.findViewById(R.id.item_unittype_value);

			lStatus = (TextView) v.findViewById(R.id.item_status);
			mStatus = (TextView) v.findViewById(R.id.item_status_value);
			mItemStatusColor = (TextView) v
					.findViewById(R.id.item_status_color);
			mAttachment = (ImageView) v.findViewById(R.id.item_attachment);
			mCheck = (CheckBox) v.findViewById(R.id.checkBox1);
			// Re-applies the model's checked state, looking up the item from the position tag that
			// getView set.
			mCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					int position = (Integer) v.getTag();
					M4Item item = getModel(position);
					cb.setChecked(item.hasChecked());
				}
			});
			mHaz = (TextView) v.findViewById(R.id.item_hazmat);
			mValType = (TextView) v.findViewById(R.id.item_valtype);
			
			lExtra1 = (TextView) v.findViewById(R.id.item_extra1);
			mExtra1 = (TextView) v.findViewById(R.id.item_extra1_value);
			
			lExtra = (TextView) v.findViewById(R.id.item_extra);
			mExtra = (TextView) v.findViewById(R.id.item_extra_value);
		}
	}
}
