package com.zallevio.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemData;
import com.zallevio.model.M4ItemDescription;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/*Represents the UI for a tableview that will show the list items that exist in the input Items db*/
public class ItemEditList extends ListActivity {

	RowAdapter adp;
	int selectedStop = 0;
	String sTitle;
	TextView lTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemeditlist);
		VStop.curActivity=this;

		// Items are loaded before the title is chosen because the empty-list text depends on the
		// adapter count. When there is no current stop, adp stays null and the normal title is
		// shown.
		initItems();

		lTitle = (TextView) findViewById(R.id.TextView01);
		String sEmpty;
		sTitle = getString(R.string.item_title);
		sEmpty = getString(R.string.item_empty);
		String lbl = VLabel.getLabel("item", "item");
		if(lbl!=null && lbl.trim().length()>0){
			// The custom label is made plural by adding "s", so "Part" becomes "Parts".
			sTitle = lbl + "s";
			sEmpty = String.format(getString(R.string.item_empty_parm), lbl);
		}
		if(adp!=null && adp.getCount()==0){
			lTitle.setText(sEmpty);
		}else{
			lTitle.setText(sTitle);
		}

		// Help logo
		ImageView mHelp = (ImageView) findViewById(R.id.help);
		HelpDialog.showLogo(this, mHelp);

		//Command buttons for adding items
		GridView grid = (GridView) findViewById(R.id.GridView01);
		// This reads VStop.curStop.stop, so a current stop must be set before this point.
		if(isOKToAddItem()){
			/* Commands (image cells) to be displayed with the id, label/text (aligned under icon), icon, and associated class */
			int[] cmdIds = {
					21
			};
			String[] cmdNames = {
					getString(R.string.itemcmd_add)
			};
			int[] cmdIcons = {
					R.drawable.m4additem
			};

			// The add icon is still shown when modifying is not allowed, but it is disabled.
			boolean[] cmdEnabled = {
					isOkToModify()
			};
			@SuppressWarnings("rawtypes")
			Class[] cmds = {
					ItemEdit.class
			};
			/* put the image cells into a list*/
			ArrayList<ImageIconModel> cmdmodels = new ArrayList<ImageIconModel>();
			// The command arrays are parallel and indexed by position, so they must all have the
			// same length.
			for(int ii=0; ii<cmdNames.length; ++ii){
				cmdmodels.add(new ImageIconModel(cmdIds[ii], cmdNames[ii], cmdIcons[ii], cmds[ii], cmdEnabled[ii]));
			}
			// One column per command keeps all icons on a single row.
			grid.setNumColumns(cmdmodels.size());
			/* instantiate an adapter to render the rows the way we want*/
			grid.setAdapter(new ImageIconAdapter(this, cmdmodels){
				@Override
				public View getView(int position, View convertView, ViewGroup parent){
					View rowView = convertView;
					ImageIconHolder tag;
					if(convertView==null){
						LayoutInflater inflater = getLayoutInflater();
						rowView = inflater.inflate(R.layout.icon_cell, parent, false);
						tag = new ImageIconHolder(rowView);
						rowView.setTag(tag);
						// Cells are recycled, so the click listener reads the position from the
						// icon's tag when clicked. The tag must be rewritten whenever a cell is
						// rebound.
						tag.mIcon.setTag(Integer.valueOf(position));
						tag.mIcon.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v){
								int pos = ((Integer) v.getTag()).intValue();
								ImageIconModel model = getItem(pos);
								switch(model.id){
								case 21: /*add item*/
									// Command 21 with no current item and no template means a
									// brand-new item, so any earlier selection is cleared.
									VItem.ItemCmd = 21;
									VItem.curItem = null;
									VItem.templateItem = null;
									/* if this is a multistop Combo then
									 * add new item to mastertrip or an attached Ticket */
									if(VStop.curStop.stop.numTickets > 1){
										// On a stop with several tickets the item's ticket is
										// chosen first. The dialog's OK button starts ItemEdit, so
										// this case breaks here to avoid opening the editor twice.
										selectStop();
										break;
									}
									VItem.curItemStop = VStop.curStop.stop;
									startActivity(new Intent(ItemEditList.this, model.cmd));
									break;
								}
							}
						});
					}else{
						tag = (ImageIconHolder) rowView.getTag();
						// A reused cell may have belonged to another position, so its tag is
						// refreshed here.
						tag.mIcon.setTag(Integer.valueOf(position));
					}
					ImageIconModel model = getItem(position);
					tag.mTxt.setText(model.txt);
					tag.mTxt.setEnabled(model.enabled);
					tag.mIcon.setEnabled(model.enabled);
					tag.mIcon.setBackgroundResource(model.icon);
					return(rowView);
				}
			});
		}else{
			findViewById(R.id.borderline).setVisibility(View.GONE);
			grid.setVisibility(View.GONE);
		}

	}

	/**
	 * This is synchronized so two callers cannot replace the adapter at the same time.
	 */
	public synchronized void initItems(){
		/* get list of items from db for current stop/delivery and populate listview */
		if(VStop.curStop!=null){
			/*create a list of db items*/
			ArrayList<M4Item> models = getShownItems();
			if(models==null){
				models = new ArrayList<M4Item>();
			}
			/* JRN always starts at the top of the list */
			if(M4Flag.isJoerns()){
				// The saved position is reset here so setSelectionFromTop below scrolls to the
				// first row.
				VItem.itemno = 0;
			}
			adp = new RowAdapter(models);
			setListAdapter(adp);
			getListView().setSelectionFromTop(VItem.itemno, 0); //focus on the current item
		}
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		/* after writing screen data avoid refetching list from db
		 * which will lose user's place in the list */
		if(adp!=null){
			// The rebuild must come before notifyDataSetChanged, and the scroll position is
			// applied only after the list has its new rows.
			sortItemList();
			adp.notifyDataSetChanged();
			getListView().setSelectionFromTop(VItem.itemno, 0);
			updateTitle();

		}
		VStop.curActivity=this;
	}

	@Override
	public void finish(){
		super.finish();
		M4Stop stop = null;
		if(VStop.curStop!=null){
			stop = VStop.curStop.stop;
		}
		/* if this is an active ticket that has started
		 * then reset ticket status so that items that remain Out get reflected in the Status
		 * */
		if(VStop.activeStop!=null && VStop.activeStop.stop.equals(stop)){
			boolean proceed = VStop.activeStop.hasStarted();
			if(proceed){
				if(M4Flag.isJoerns()){
					JRNRetCode.SetStopStatus(VStop.curStop);
					/* check whether all tickets of the stop have a valid status */
					boolean isOK = true;
					int num = VStop.curStop.stop.numTickets;
					// Index 0 is the main stop and later indexes map to stops at ii-1. The loop
					// ends at the first null stop or negative status. For example, numTickets 2
					// checks the main stop and stops element 0.
					for(int ii=0; (isOK) && ii<num; ++ii){
						M4Stop lstop;
						if(ii==0){
							lstop = VStop.curStop.stop;
						}else{
							lstop = VStop.curStop.stop.stops.get(ii-1);
						}
						if(lstop!=null && lstop.getStatus() >= 0){
							isOK = true;
						}else{
							isOK = false;
						}
					}
					// Action state 14 becomes 1 only if every ticket of the stop has a status of 0
					// or more; otherwise it becomes 0.
					VStop.curStop.setActionState(14, isOK ? 1 : 0);
				}else{
					stop.fixStatusFromItemStatus();
				}
			}
		}
	}

	public void sortItemList(){
		if(VItem.toSortList && adp!=null){
			adp.clear();  //discard items from current item list
			ArrayList<M4Item> listItems = getShownItems();
			if(listItems!=null){
				if(VItem.curItem != null){
					// The saved position follows the current item to its new place in the
					// refetched list.
					VItem.itemno = listItems.indexOf(VItem.curItem);
				}else{
					VItem.itemno = 0;
				}
				int num = listItems.size();
				for(int ii=0; ii<num; ii++){
					adp.add(listItems.get(ii));
				}
				// The flag is cleared only after a successful refetch. If the fetch returns null,
				// the adapter stays empty and the flag stays set, so the next restart tries again.
				VItem.toSortList = false;
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		M4Item item = getModel(position);
		VItem.curItem = item;
		// The position is remembered so the list scrolls back to this row when the activity
		// restarts.
		VItem.itemno = position;
		VItem.curItemStop = item.stop;
		VItem.templateItem = null;
		if(item.isUserItem()){ /*a valid item (not a template) - edit screen*/
			VItem.ItemCmd = 20;
			startActivity(new Intent(v.getContext(), ItemEdit.class));
		}else{
			// A template opens the editor as an add (21), with the template kept and no current
			// item. Other non-user items open a read-only detail view (23).
			if(item.isTemplateItem()){ /*item as template which can be directly converted to an item*/
				VItem.curItem = null;
				VItem.templateItem = item;
				VItem.ItemCmd = 21;
				startActivity(new Intent(v.getContext(), ItemEdit.class));
			}else{
				VItem.ItemCmd = 23;
				if(M4Flag.isJoerns()){
					startActivity(new Intent(v.getContext(), ItemDetailJRN.class));
				}else{
					startActivity(new Intent(v.getContext(), ItemDetail.class));
				}
			}
		}
	}

	private void updateTitle(){
		// Only title text containing "***" is treated as the empty-list message. It is replaced by
		// the title once the adapter holds rows.
		if(lTitle.getText().toString().contains("***") && adp!=null &&
				adp.getCount()>0){
			lTitle.setText(sTitle);
		}
	}

	/* create a list comprised of items from the currently selected stop
	 * as well as any "attached" ticket choices (JRN COMBO)*/
	private ArrayList<M4Item> getShownItems(){
		/* step thru the list of stops and add their items to the item list */
		ArrayList<M4Item> items = null;
		/* get the selection object for this delivery
		 * which tells us which of the
		 * 	wrapped stops the current user checked
		 */
		List<M4Stop> selectedTickets = SelectListTickets.get(VStop.curStop).getSelectedTickets();
		// Returns null when no ticket selection exists. Null stops and stops without items are
		// skipped, and items keep the order of the selected tickets.
		if(selectedTickets!=null){
			items = new ArrayList<M4Item>();
			for(M4Stop stop : selectedTickets){
				if(stop!=null && stop.getItems()!=null){
					items.addAll(stop.getItems());
				}
			}
		}
		return items;
	}

	private void selectStop(){
		int num = VStop.curStop.stop.numTickets;
		// Choice 0 is the main stop, and choice n is stops element n-1. For example, numTickets 3
		// gives the main ticket followed by the tickets of stops 0 and 1. This needs numTickets of
		// at least 1 and at least numTickets-1 entries in stops.
		String[] lTicketChoices = new String[num];
		lTicketChoices[0] = VStop.curStop.stop.ticket;
		for(int ii=0; ii<num-1; ++ii){
			M4Stop tstop = VStop.curStop.stop.stops.elementAt(ii);
			lTicketChoices[ii+1] = tstop.ticket;
		}
		View v = getLayoutInflater().inflate(R.layout.selectroutes, null);
		String ticketLabel;
		/* use a custom Ticket label for the title when one is defined */
		VLabel vlabel = new VLabel("stop", "ticket");
		if(vlabel!=null && vlabel.label!=null){
			ticketLabel=getString(R.string.select_title) + " " + vlabel.label + "s";
		}else{
			ticketLabel=getString(R.string.select_title_ticket);
		}
		AlertDialog aDialog = new AlertDialog.Builder(this)
		.setTitle(ticketLabel)
		.setView(v)
		.setSingleChoiceItems(lTicketChoices, 0,
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				selectedStop = which;
			}
		})
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				VItem.curItemStop = VStop.curStop.stop;
				// A selectedStop of 0 keeps the main stop; any other value is shifted down by one
				// to index the attached stops.
				if(selectedStop>0){
					VItem.curItemStop = VStop.curStop.stop.stops.elementAt(selectedStop-1);
				}
				startActivity(new Intent(ItemEditList.this, ItemEdit.class));
			}
		})
		.show();
		ListView lst = aDialog.getListView();
		lst.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
		lst.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, lTicketChoices));
		// The list gets a fresh single-choice adapter after show(), so the checked row is set
		// again from selectedStop.
		lst.setItemChecked(selectedStop, true);
	}

	private M4Item getModel(int position){
		return(adp.getItem(position));
	}

	/* used to store member views/ids for faster manipulation in adapter */
	final class ItemRowHolder{
		TextView mItemNo;
		TextView mCode;
		TextView mDesc;
		TextView lZip;
		TextView mZip;
		TextView lScancode;
		TextView mScancode;
		TextView lPieces;
		TextView mPieces;
		TextView lOwner1;
		TextView mOwner1;
		TextView lQty;
		TextView mQty;
		TextView lVolume;
		TextView mVolume;
		TextView lWeight;
		TextView mWeight;
		TextView mUnits;
		TextView lUnits;
		TextView mUnitType;
		TextView lStatus;
		TextView mStatus;
		TextView mItemStatusColor;
		ImageView mAttachment;
		CheckBox mCheck;
		TextView mHaz;
		TextView mValType;
		TextView lExtra1;
		TextView mExtra1;
		TextView lExtra;
		TextView mExtra;
		ItemRowHolder(View base){
			mItemNo = (TextView) base.findViewById(R.id.item_no);
			mCode = (TextView) base.findViewById(R.id.item_code_value);
			mDesc = (TextView) base.findViewById(R.id.item_desc_value);
			lZip = (TextView) base.findViewById(R.id.item_zip);
			mZip = (TextView) base.findViewById(R.id.item_zip_value);
			lScancode = (TextView) base.findViewById(R.id.item_scancode);
			mScancode = (TextView) base.findViewById(R.id.item_scancode_value);
			lPieces = (TextView) base.findViewById(R.id.item_pieces);
			mPieces = (TextView) base.findViewById(R.id.item_pieces_value);
			lOwner1 = (TextView) base.findViewById(R.id.jrn_owner1);
			mOwner1 = (TextView) base.findViewById(R.id.jrn_owner1_value);
			lQty = (TextView) base.findViewById(R.id.item_qty);
			mQty = (TextView) base.findViewById(R.id.item_qty_value);
			lVolume = (TextView) base.findViewById(R.id.item_volume);
			mVolume = (TextView) base.findViewById(R.id.item_volume_value);
			lWeight = (TextView) base.findViewById(R.id.item_weight);
			mWeight = (TextView) base.findViewById(R.id.item_weight_value);
			mUnits = (TextView) base.findViewById(R.id.item_units_value);
			lUnits = (TextView) base.findViewById(R.id.item_units);
			mUnitType = (TextView) base.findViewById(R.id.item_unittype_value);
			lStatus = (TextView) base.findViewById(R.id.item_status);
			mStatus = (TextView) base.findViewById(R.id.item_status_value);
			mItemStatusColor = (TextView) base.findViewById(R.id.item_status_color);
			mAttachment = (ImageView) base.findViewById(R.id.item_attachment);
			mCheck = (CheckBox) base.findViewById(R.id.checkBox1);
			mCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					CheckBox ckb = (CheckBox) v;
					int pos = ((Integer) v.getTag()).intValue();
					M4Item item = getModel(pos);
					// The checkbox is display-only: a tap flips it, and this puts it straight back
					// to the item's own checked state.
					ckb.setChecked(item.hasChecked());
				}
			});
			mHaz = (TextView) base.findViewById(R.id.item_hazmat);
			mValType = (TextView) base.findViewById(R.id.item_valtype);
			lExtra1 = (TextView) base.findViewById(R.id.item_extra1);
			mExtra1 = (TextView) base.findViewById(R.id.item_extra1_value);
			lExtra = (TextView) base.findViewById(R.id.item_extra);
			mExtra = (TextView) base.findViewById(R.id.item_extra_value);
		}
	}

	/* adapter to tell row view how to render/create each row */
	class RowAdapter extends ArrayAdapter<M4Item> {
		RowAdapter(ArrayList<M4Item> models){
			super(ItemEditList.this, R.layout.itemeditlist_row, models);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// Rows are recycled, so a field shown for one item stays shown for the next one unless
			// its branch hides it again.
			View rowView = convertView;
			ItemRowHolder tag;
			/* check for "convert view" which signals that we can "reuse" an old view that is no longer
			 * needed as the new view
			 * rather than inflating and creating a new one */
			if(convertView==null){
				LayoutInflater inflater = getLayoutInflater();
				rowView = inflater.inflate(R.layout.itemeditlist_row, parent, false);
				tag = new ItemRowHolder(rowView);
				rowView.setTag(tag);
			}else{
				/* the view existed so retrieve the object that was attached to it
				 * to speed up processing */
				tag = (ItemRowHolder) rowView.getTag();
			}
			// The checkbox listener looks up the item by this tag, so it is reset on every bind,
			// including for recycled rows.
			tag.mCheck.setTag(position);
			/* find actual item in list of items */
			M4Item model = getModel(position);
			M4ItemDescription itemdesc = new M4ItemDescription();
			// The description is parsed from string data 4. For user items under the isRosenau
			// flag, it is parsed again from the whole item below.
			itemdesc.init(model.getStringData(4));
			tag.mItemNo.setText(model.stop.ticket + " - " + model.getStringData(2));
			String pronum = model.getStringData(3);
			JRNExtraData jrnData = null;
			if(M4Flag.isJoerns()){
				jrnData = new JRNExtraData(model);
				pronum = jrnData.getMaterialCode();
			}
			tag.mCode.setText(pronum);
			if(model.isUserItem()){
				String sDesc;
				/* Rosenau: build the description from the parsed item data */
				if(M4Flag.isRosenau()){
					itemdesc.init(model);
					sDesc = itemdesc.displayDesc;
				}else{
					sDesc = model.getStringData(5).trim();
				}
				if(sDesc!=null && sDesc.length()>0){
					tag.mDesc.setText(sDesc);
					tag.mDesc.setVisibility(View.VISIBLE);
				}else{
					tag.mDesc.setVisibility(View.GONE);
				}
				tag.lZip.setVisibility(View.VISIBLE);
				tag.mZip.setVisibility(View.VISIBLE);
				tag.lZip.setText(getString(R.string.item_zip) + ":");
				tag.mZip.setText(itemdesc.zip);
			}else{
				if(itemdesc.desc!=null && itemdesc.desc.trim().length()>0){
					tag.mDesc.setVisibility(View.VISIBLE);
					tag.mDesc.setText(itemdesc.desc);
				}else{
					tag.mDesc.setVisibility(View.GONE);
				}
				tag.lZip.setVisibility(View.GONE);
				tag.mZip.setVisibility(View.INVISIBLE);
			}
			String label;
			String newLabel;
			if(M4Flag.isBarrickGold() && VItem.toShowField(2)){
				String value = model.getScancode();
				if(value!=null && value.trim().length()>0){
					label = getString(R.string.item_scancode);
					newLabel = VLabel.getLabel("item", "scancode");
					if(newLabel!=null){
						label = newLabel;
					}
					tag.lScancode.setText(label + ":");
					tag.mScancode.setText(value);
					tag.lScancode.setVisibility(View.VISIBLE);
					tag.mScancode.setVisibility(View.VISIBLE);
				}else{
					tag.lScancode.setVisibility(View.GONE);
					tag.mScancode.setVisibility(View.GONE);
				}
			}else{
				tag.lScancode.setVisibility(View.GONE);
				tag.mScancode.setVisibility(View.GONE);
			}
			if(VItem.toShowField(3)){
				label = getString(R.string.item_pieces);
				newLabel = VLabel.getLabel("item", "pieces");
				if(newLabel!=null){
					label = newLabel;
				}
				// For a volume pickup code, the bills label replaces any custom pieces label.
				if(M4Item.isVolumePickup(pronum)){
					label = getString(R.string.item_bills_short);
				}
				String value = model.getValue(8);
				if(M4Flag.isJoerns()){
					/* use the weight label here to display the ownerEq name of item*/
					newLabel = VLabel.getLabel("item", "weight");
					String s = "";
					/* for customer owned items display the name of the owner */
					if(jrnData.isCustomer()){
						s = jrnData.getOwnerEqName();
					}
					/* hide Pieces fields since we are displaying something else here*/
					tag.lPieces.setVisibility(View.GONE);
					tag.mPieces.setVisibility(View.GONE);
					tag.lOwner1.setText(newLabel + ":");
					tag.mOwner1.setText(s);
					tag.lOwner1.setVisibility(View.VISIBLE);
					tag.mOwner1.setVisibility(View.VISIBLE);
				}else{
					tag.lPieces.setText(label + ":");
					tag.mPieces.setText(value);
					tag.lPieces.setVisibility(View.VISIBLE);
					tag.mPieces.setVisibility(View.VISIBLE);
				}
			}else{
				tag.lPieces.setVisibility(View.GONE);
				tag.mPieces.setVisibility(View.GONE);
			}
			if(VItem.toShowField(0)){
				label = getString(R.string.item_quantity);
				newLabel = VLabel.getLabel("item", "ordered");
				if(newLabel!=null){
					label = newLabel;
				}
				tag.lQty.setText(label + ":");
				String qtyDel = String.valueOf(model.getQtyDel());
				if(jrnData!=null){
					// The quantity is followed by a space and the unit of measure, so a quantity
					// of 3 becomes "3 " plus the unit.
					qtyDel += " " + jrnData.getUnitOfMeasure();
				}
				tag.mQty.setText(qtyDel);
			}else{
				tag.lQty.setVisibility(View.GONE);
				tag.mQty.setVisibility(View.GONE);
			}
			if(VItem.toShowField(5)){
				label = getString(R.string.item_cube);
				newLabel = VLabel.getLabel("item", "cube");
				if(newLabel!=null){
					label = newLabel;
				}
				tag.lVolume.setText(label + ":");
				tag.mVolume.setText(model.getValue(10));
				tag.lVolume.setVisibility(View.VISIBLE);
				tag.mVolume.setVisibility(View.VISIBLE);
			}else{
				tag.lVolume.setVisibility(View.GONE);
				tag.mVolume.setVisibility(View.GONE);
			}
			if(!M4Flag.isJoerns() && VItem.toShowField(4)){
				label = getString(R.string.item_weight);
				newLabel = VLabel.getLabel("item", "weight");
				if(newLabel!=null){
					label = newLabel;
				}
				String value = model.getValue(9);
				tag.lWeight.setText(label + ":");
				tag.mWeight.setText(value);
				tag.lWeight.setVisibility(View.VISIBLE);
				tag.mWeight.setVisibility(View.VISIBLE);
			}else{
				tag.lWeight.setVisibility(View.GONE);
				tag.mWeight.setVisibility(View.GONE);
			}
			if(VItem.toShowField(6)){
				label = getString(R.string.item_units);
				newLabel = VLabel.getLabel("item", "units");
				if(newLabel!=null){
					label = newLabel;
				}
				tag.lUnits.setText(label + ":");
				tag.mUnits.setText(model.getValue(11));
				tag.lUnits.setVisibility(View.VISIBLE);
				tag.mUnits.setVisibility(View.VISIBLE);
			}else{
				tag.lUnits.setVisibility(View.GONE);
				tag.mUnits.setVisibility(View.GONE);
			}
			if(VItem.toShowField(8)){
				tag.mUnitType.setVisibility(View.VISIBLE);
				tag.mUnitType.setText(model.getStringData(13));
			}else{
				tag.mUnitType.setVisibility(View.GONE);
			}
			/* set item status; unchecked items of a stop not yet departed get status -2 */
			int icode = model.getStatus();
			// An item of a stop with no departure time, a status at or below RCT_ICODE_OK and no
			// check mark is shown with status -2 instead of its stored code.
			if(model.stop.tDepart==0 && icode<=M4RetCode.RCT_ICODE_OK && !model.hasChecked()){
				icode = -2;
			}
			tag.mItemStatusColor.setBackgroundResource(VRetCode.getStatusColor(icode));
			tag.mStatus.setText(VRetCode.getStatusText(icode));
			if(model.isUserItem() && itemdesc.isHazmat){
				tag.mHaz.setText(R.string.item_hazmat);
				tag.mHaz.setVisibility(View.VISIBLE);
			}else{
				/* Joerns: show the scancode and the valuation type */
				if(M4Flag.isJoerns()){
					String slabel = null;
					String scancode = model.getScancode();
					// The scancode label is shown when the item requires a scancode edit even if
					// no code exists yet. In that case it ends with "=" and no value.
					if(model.requireEditScancode() || scancode!=null){
						slabel = getString(R.string.item_scancode) + "=";
						String label_itemscancode = VLabel.getLabel("item", "scancode");
						if(label_itemscancode!=null){
							slabel = label_itemscancode + "=";
						}
						if(scancode!=null && scancode.trim().length()>0){
							slabel += scancode;
						}
					}
					if(slabel!=null){
						tag.mHaz.setText(slabel);
						tag.mHaz.setVisibility(View.VISIBLE);
					}else{
						tag.mHaz.setVisibility(View.GONE);
					}
					String valType = jrnData.getValuationType();
					if(valType!=null && valType.trim().length()>0){
						tag.mValType.setText(valType);
						tag.mValType.setVisibility(View.VISIBLE);
					}else{
						tag.mValType.setVisibility(View.GONE);
					}
				}else{
					tag.mHaz.setVisibility(View.GONE);
				}
			}
			/* when there is a consignee add this to the display */
			String extraField = getExtraField(model, "Consignee");
			if(extraField!=null && extraField.length()>0){
				tag.lExtra1.setText("Consignee: ");
				tag.mExtra1.setText(extraField);
				tag.lExtra1.setVisibility(View.VISIBLE);
				tag.mExtra1.setVisibility(View.VISIBLE);
			}else{
				tag.lExtra1.setVisibility(View.GONE);
				tag.mExtra1.setVisibility(View.GONE);
			}
			String[] extraInfo = getItemExtraData(model);
			if(extraInfo!=null){
				tag.lExtra.setText(extraInfo[0]);
				tag.mExtra.setText(extraInfo[1]);
				tag.lExtra.setVisibility(View.VISIBLE);
				tag.mExtra.setVisibility(View.VISIBLE);
			}else{
				tag.lExtra.setVisibility(View.GONE);
				tag.mExtra.setVisibility(View.GONE);
			}
			if(model.hasAttachment()){
				tag.mAttachment.setVisibility(View.VISIBLE);
			}else{
				tag.mAttachment.setVisibility(View.INVISIBLE);
			}
			tag.mCheck.setChecked(model.hasChecked());
			return(rowView);
		}
	}

	/* get a single extra data field of the item */
	private String getExtraField(M4Item item, String key){
		String extraData = null;
		M4ItemData itemextra = item.itemExtraData;
		/* we have item data */
		if(itemextra!=null){
			extraData = itemextra.getData(key);
		}
		return extraData;
	}
	
	/* collect the item level extra data (keys with the prefix "ITEM_")
	 * as a column of labels and a column of values */
	private String[] getItemExtraData(M4Item item){
		String[] keyValue = null;
		M4ItemData itemextra = item.itemExtraData;
		/* we have item data */
		if(itemextra!=null){
			Map<String, String> extraInfo = itemextra.getKeyValue("ITEM_");
			if(extraInfo!=null){
				StringBuffer keys = new StringBuffer();
				StringBuffer values = new StringBuffer();
				Set<Entry<String, String>> allData = extraInfo.entrySet();
				int idx = 0;
				// Keys and values go into two parallel columns, one line per entry in map order,
				// so the lines match up. For example, {A=1, B=2} gives "A:\nB:" and "1\n2". idx
				// only marks whether this is the first entry.
				for(Entry<String, String> e : allData){
					if(idx>0){
						keys.append("\n");
						values.append("\n");
					}else{
						idx++;
					}
					keys.append(e.getKey() + ":");
					values.append(e.getValue());
				}
				// Returns null when there are no entries, or when every value is empty.
				if(keys.length()>0 && values.length()>0){
					keyValue = new String[]{keys.toString(), values.toString()};
				}
			}
		}
		return keyValue;
	}
	
	/* items may be added to stops of type 2 or 8 when adding items is allowed,
	 * except for custom company orders of type "AF" or "TL" */
	private boolean isOKToAddItem(){
		// Adding is allowed only for stop types 2 and 8 with the add-item flag set. The order
		// types "AF" and "TL" are excluded only under the custom-company flag.
		boolean okToAdd = false;
		if( (VStop.curStop.stop.istoptype==2 ||
			VStop.curStop.stop.istoptype==8) &&
			(M4Flag.isOKAddItem())){
			okToAdd = true;
			if(M4Flag.isCustomCompany()){
				String stopOrderType = VStop.curStop.stop.getOrderType();
				if("AF".equals(stopOrderType) || "TL".equals(stopOrderType)){
					okToAdd = false;
				}
			}
		}
		return okToAdd;
	}
	
	/* modifying is allowed only on an active stop of type 2 or 8 that has arrived */
	private boolean isOkToModify(){
		// Both the active state and the arrived state are required on top of the stop type.
		return (VStop.curStop.stop.istoptype==2 || VStop.curStop.stop.istoptype==8) &&
			VStop.curStop.isActive() && VStop.curStop.hasArrived();
	}

}
