/*
 * Shows a dialog listing each ticket of the current multi-ticket stop with a checkbox, and on OK
 * splits the stop according to the selection and reinserts the split-off stop into the route list.
 * The constructor builds the rows in the order FlashDefsManager.orderStopsByNumOfItems returns.
 * Row checkboxes and the select-all box write into rowModel.checked, and redisplayViews keeps the
 * select-all box and OK button in step with them. OK runs updateSelectTickets, then
 * doSplitTickets, then posts a Message to the caller's Handler. With a UAR flag, unchecked tickets
 * are un-arrived and the route list is re-merged. The class shares state through the static
 * VStop.curStop and VStop.vstops and its own static inPopup.
 */
package com.zallevio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.activities.RouteList;
import com.zallevio.comm.MobilSend;
import com.zallevio.managers.FlashDefsManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * 
 * Deals with splitting stops for Flash & then resorting based on stop location
 *
 */
public class SplitTicketsFlash {

	public final Context ctx;

	public String flag;

	public Handler callback;

	public AlertDialog aDialog;

	private CheckBox checkbox;

	private ListView lst;

	private Button btn;

	private RowAdapter adp;

	public String ticketLabel;

	/**
	 * Static, so shared by every dialog: set true by the constructor and false again on OK or
	 * cancel.
	 */
	public static boolean inPopup;

	/**
	 * Used only on the UAR path, where it is passed to VStop.insertBefore2.
	 */
	public long arriveTime;

	/**
	 * Set once any unchecked row is un-arrived in UAR mode, so the route list is rebuilt after the
	 * loop in updateSelectTickets.
	 */
	public boolean refreshRouteList = false;

	/**
	 * Data for one dialog row; null moreTxt or delType become empty strings, so setText never
	 * receives null.
	 */
	public final class rowModel {
		public String ticket;

		public String moreTxt;

		public String delType;

		public String displayTxt;

		public M4Stop lstop;

		public boolean checked;

		public rowModel(String tk, String TxtMsg, String moreTxt, String delType, boolean isChecked, M4Stop lstop) {
			this.ticket = tk;
			this.displayTxt = TxtMsg;
			this.moreTxt = (moreTxt != null ? moreTxt : "");
			this.delType = (delType != null ? delType : "");
			this.checked = isChecked;
			this.lstop = lstop;
		}
	}

	/**
	 * Caches a row's child views; it is stored as the row view's tag so recycled rows skip
	 * findViewById.
	 */
	public final class rowHolder {
		public TextView mTxt; // stop ticket

		public TextView mMoreTxt; // delivery zone or order flag

		public TextView mDelType; //delivery type

		public CheckBox mCheck;

		public rowHolder(View row) {
			mTxt = (TextView) row.findViewById(R.id.textView1);
			mMoreTxt = (TextView) row.findViewById(R.id.textView2);
			mDelType = (TextView) row.findViewById(R.id.textView3);
			mCheck = (CheckBox) row.findViewById(R.id.CheckBox01);
		}
	}

	public class RowAdapter extends ArrayAdapter<rowModel> {

		public RowAdapter(Context ctx, ArrayList<rowModel> items) {
			super(ctx, R.layout.selectticketsflash_row, items);

		}

		/**
		 * Recycles convertView; the click listener is attached only when a row is first inflated,
		 * so it cannot capture a position and reads it from the checkbox tag instead.
		 */
		@Override
		public synchronized View getView(int position, View convertView, ViewGroup parent) {
			rowHolder holder = null;
			
			if (convertView == null) {
				/**
				 * Row has not been created. Create the row layout and set up
				 * the holder for the row.
				 */
				Activity activity = (Activity) parent.getContext();
				convertView = activity.getLayoutInflater().inflate(R.layout.selectticketsflash_row, parent, false);
				/**
				 * Save row in the holder, and the row. (Using the tag is just
				 * one of the ways this can be done).
				 */
				holder = new rowHolder(convertView);
				convertView.setTag(holder);

				holder.mCheck.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The tag is the row's current position, set on every bind below.
						int position = (Integer) v.getTag();
						rowModel model = getModel(position);
						CheckBox chk = (CheckBox) v;
						model.checked = chk.isChecked();
						redisplayViews();
					}
				});
			} else {
				holder = (rowHolder) convertView.getTag();
			}

			/**
			 * Row exists. Use the existing row and holder, plus the objects
			 * described in the data for the previously existing row.
			 */
			rowModel model = getModel(position);

			// Must be reset on each bind because a recycled row view can show a different position
			// than when it was inflated.
			holder.mCheck.setTag(position);
			holder.mTxt.setText(model.displayTxt);
			holder.mMoreTxt.setText(model.moreTxt);
			holder.mDelType.setText(model.delType);

			boolean checkedFlag = model.checked;

			holder.mCheck.setChecked(checkedFlag);

			return convertView;
		}
	}

	/**
	 * ctx must be an Activity, since it is cast for its layout inflater.
	 */
	public SplitTicketsFlash(final Context ctx, ArrayList<String> selectTickets, final Handler caller, String delTxt, long deliveryArriveTime) {
		this.ctx = ctx;
		this.callback = caller;
		this.inPopup = true;
		this.flag = delTxt;
		this.arriveTime = deliveryArriveTime;
		
		VLabel vlabel = new VLabel("stop", "ticket");
		if (vlabel.label != null) {
			// For example a label "Order" gives the select_title string followed by " Orders".
			ticketLabel = ctx.getString(R.string.select_title) + " " + vlabel.label + "s";
		} else {
			ticketLabel = ctx.getString(R.string.select_title_ticket);
		}
		// set ticketlabel based on flag passed
		if (this.flag != null && this.flag.contains("UAR")) {
			ticketLabel = ctx.getString(R.string.select_title_unarrive);
		}
		// curStop is read below, so it must exist before the rows are built.
		if (VStop.curStop == null || VStop.curStop.stop == null) {
			VStop.initCurStop();
		}
		final VStop cstop = VStop.curStop;
		final M4Stop currStop = cstop.stop;

		LayoutInflater factory = ((Activity) ctx).getLayoutInflater();
		View selectTicketsLayout = factory.inflate(R.layout.selectticketsflash, null);

		lst = (ListView) selectTicketsLayout.findViewById(android.R.id.list);
		checkbox = (CheckBox) selectTicketsLayout.findViewById(R.id.ckb_selectall);
		aDialog = new AlertDialog.Builder(ctx).setTitle(ticketLabel).setView(selectTicketsLayout)
				.setPositiveButton(ctx.getString(R.string.select_btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Collects serial numbers before the split: the stop's own serialno, then
						// stops 0 to numTickets-2; with numTickets 3 that is three numbers.
						// Failures are swallowed so logging never blocks the split.
						String beforeStops = "";
						try {
							if (flag != null && flag.equalsIgnoreCase("UAR")) {
								beforeStops = beforeStops + "UAR ";
							}
							M4Stop stop = VStop.curStop.stop;
							int numOfTickets = stop.numTickets;
							beforeStops = beforeStops + String.format("BEFORE SNOS: %s,", stop.serialno);
							for (int idx = 1; idx < numOfTickets; idx++) {
								beforeStops = beforeStops + VStop.curStop.stop.stops.get(idx - 1).serialno + ",";
							}
						} catch (Exception e) {
							// nothing to do
						}
						// The selection must be stored on the stop by updateSelectTickets before
						// doSplitTickets, because splitTickets works from that stored selection.
						inPopup = false;
						updateSelectTickets();
						cstop.doneSelectTickets = true;

						int cntOfSplitTickets = doSplitTickets();

						String afterStops = "";
						try {
							afterStops = beforeStops + String.format(" AFTER SNOS: %s,", VStop.curStop.stop.serialno);
							int numOfTickets = VStop.curStop.stop.numTickets;
							for (int idx = 1; idx < numOfTickets; idx++) {
								afterStops = afterStops + VStop.curStop.stop.stops.get(idx - 1).serialno + ",";
							}
							if (M4Flag.sendAckForDeleteSts()) {
								MobilSend.sendDebugSplitStopsFlash(afterStops);
							}
						} catch (Exception e) {
							// nothing to do
						}
						Message msg = callback.obtainMessage();
						msg.arg1 = cntOfSplitTickets;
						// arg2 is 1 when no ticket is checked, i.e. no ticket selection is kept
						try {
							int cnt = adp.getCount();
							boolean selectAllaTickets = true;
							for (int i = 0; i < cnt; i++) {
								rowModel data = getModel(i);
								if (data.checked) {
									selectAllaTickets = false;
								}
							}
							msg.arg2 = (selectAllaTickets ? 1 : 0);
						} catch (Exception e) {
						}
						callback.sendMessage(msg);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancel only clears inPopup: nothing is split and no message reaches the
					// handler.
					public void onCancel(DialogInterface d) {
						inPopup = false;
						aDialog.dismiss();
					}
				}).show();

		ArrayList<rowModel> tickets = new ArrayList<rowModel>();
		int numOfTickets = currStop.numTickets;
		String ticketlist = String.format("SNOS: %s-%s,", currStop.serialno, currStop.ticket);

		for (int idx = 1; idx < numOfTickets; idx++) {
			ticketlist = ticketlist + currStop.stops.get(idx - 1).serialno + "-" + currStop.stops.get(idx - 1).ticket + ",";
		}
		ticketlist = ticketlist + "|LST: ";
		// at stop level: order stop based on number of items
		Vector<M4Stop> orderedStops = FlashDefsManager.orderStopsByNumOfItems(currStop);
		rowModel row;
		// One row per stop, in the item-count order from FlashDefsManager.
		for (int i = 0; i < orderedStops.size(); i++) {
			M4Stop mstp = orderedStops.get(i);
			String ttk = getDisplayTicket(mstp);
			
			ticketlist = ticketlist + mstp.serialno + "-" + mstp.ticket + "-" + ttk + ",";
			String moreTxt = "";
			// Pickups show their delivery zone, deliveries the HLD order flag; any other stop
			// shows nothing.
			if (mstp.isPickup()) {
				moreTxt = mstp.getDeliveryZone();
			} else if (mstp.isDelivery()) {
				moreTxt = mstp.getOrderFlagHLD();
			}
			String delType = mstp.getDeliveryType();
			
			boolean isChecked = currStop.isTicketSelected(mstp.ticket);
			// for UAR a row is checked when its items are scanned
			if (flag != null && flag.equalsIgnoreCase("UAR")) {
				isChecked = FlashDefsManager.areItemsScanned(mstp);
			}
			row = new rowModel(mstp.ticket, ttk, moreTxt, delType, isChecked, mstp);	
			tickets.add(row);
		}

		adp = new RowAdapter(ctx, tickets);
		lst.setAdapter(adp);

		// Fetched only after show(), because an AlertDialog creates its buttons when it is shown.
		btn = aDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		
		ArrayList<String> selectedTickets = currStop.selectedTickets;
		// True when no selection is stored, the stored list is empty, or every ticket is selected.
		boolean checkedTickets = (selectedTickets == null || selectedTickets.size() == 0 || selectedTickets.size() == currStop.numTickets);
		// Attaching the listener first makes setChecked(true) fire it, which checks every row and
		// enables OK. In the else branch the box is set before the listener exists, so the rows
		// keep their individual states.
		if (checkedTickets) {
			// all tickets selected: let the listener check every row
			checkbox.setOnCheckedChangeListener(checkboxChanged);
			checkbox.setChecked(checkedTickets);
		} else {
			checkbox.setChecked(checkedTickets);
			checkbox.setOnCheckedChangeListener(checkboxChanged);
		}
	}

	/**
	 * Applies the select-all state to every row and redraws. OK is enabled only while the box is
	 * checked, except with a UAR flag, where it is always enabled.
	 */
	public CompoundButton.OnCheckedChangeListener checkboxChanged = new CompoundButton.OnCheckedChangeListener() {
		public synchronized void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int cnt = lst.getCount();
			for (int i = 0; i < cnt; i++) {
				rowModel data = getModel(i);
				data.checked = isChecked;
			}
			lst.invalidateViews();
			boolean enabled = isChecked;
			// if UAR enable anyway
			if (flag != null && flag.contains("UAR")) {
				enabled = true;
			}
			btn.setEnabled(enabled);
		}
	};

	/**
	 * Resets an arrived stop: Flash wait-time extras are cleared when M4Flag.isFlash(), then
	 * arrival time, status, signer, items, scans and stored media are reset before
	 * MobilSend.UnArrive reports it.
	 */
	private synchronized void unArrive(M4Stop unArriveStop) {
		// clear Flash wait-time data
		if (M4Flag.isFlash()) {
			unArriveStop.putExtraData("WaitActionTime", null);
			unArriveStop.putExtraData("WaitTime", null);
			unArriveStop.putExtraData("TempWT", null);
			unArriveStop.putExtraData("CustomerContactTime", null);
			unArriveStop.putExtraData("PerStopWtTime", null);
			unArriveStop.putExtraData("DisableWtTimeButton", null);
			unArriveStop.putExtraData("WaitStart", null);
			unArriveStop.putExtraData("WaitEnd", null);
		}
		unArriveStop.tArrive = 0;
		unArriveStop.setTime(38, "");
		unArriveStop.setLocalStatus(-2, true);
		unArriveStop.clearSigner();
		unArriveStop.undoItems();
		unArriveStop.unScan();
		// delete the stop's media
		VMediaManger.deleteStopMedia(unArriveStop.serialno);
		MobilSend.UnArrive(unArriveStop);
	}

	/**
	 * Adds any stop from the current stop's list that is missing from VStop.vstops, by VStop
	 * equality. After each addition it resorts and reinitialises the current stop, then flags
	 * RouteList for sorting and re-merges.
	 */
	private synchronized void refreshRouteList()
	{
		List<M4Stop> lstops = VStop.getCurStop().listStops();
		if(lstops != null)
		{
			for (M4Stop stop: lstops) {
				// check for valid stops
				if(stop != null && VStop.vstops != null && !VStop.vstops.contains(new VStop(stop)))
				{
					// after split ticket is not part of the route list thus add it				
					VStop.vstops.add(new VStop(stop));
					//resort again as stop added to the list
					Collections.sort(VStop.vstops);
					// reinit currentStop
					VStop.InitAfterStopDelete();
				}
			}
		}
		RouteList.toSortRouteList = true;
		sortRouteList();
	}

	/**
	 * Returns early until the adapter exists. It sorts vstops and walks a copy, because
	 * VStop.remove changes the live list during the walk. Each stop that M4Stop.isMultiTicket
	 * pairs with the current group head is merged into that head. For example, with A, B, C where
	 * A and B match, B merges into A and C is then compared with A. Exceptions are printed and
	 * swallowed.
	 */
	public synchronized void sortRouteList() {
		try {
			if (adp == null) {
				return;
			}
			if (VStop.vstops != null && VStop.vstops.size() > 1) {
				Collections.sort(VStop.vstops);
			}

			// merge multi-stop into 1 multi-ticket stop
			Vector tos = new Vector();
			tos.addAll(VStop.vstops);
			VStop groupStop = (tos.size() > 0) ? (VStop) tos.get(0) : null, nextStop;

			for (int i = 1, total = tos.size(); i < total; i++) {
				nextStop = (VStop) tos.get(i);
				if (M4Stop.isMultiTicket(groupStop.stop, nextStop.stop)) {
					groupStop.stop.mergeStop(nextStop.stop);
					VStop.remove(nextStop);
				} else {
					groupStop = nextStop;
				}
			}

			VStop.refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the VStop.RouteList lock while splitting. It returns -1 when splitTickets yields
	 * nothing, otherwise the index the insert returns. If the stop's own ticket is selected, the
	 * new stop goes after curStop. Otherwise it goes before curStop and becomes curStop. UAR uses
	 * the insertAfter2 and insertBefore2 variants.
	 */
	private synchronized int doSplitTickets() {
		int ret = -1;
		synchronized (VStop.RouteList) {
			if (VStop.curStop == null) {
				VStop.initCurStop();
			}
			VStop cstop = VStop.curStop;
			// split selected tickets from curstop and return splitted tickets stop
			M4Stop tmpStop = cstop.stop.splitTickets();
			if( tmpStop != null)
			{
				if (VStop.curStop == null) {
					VStop.initCurStop();
				}

				// inserts split tickets into vstops
				if (cstop.stop.isTicketSelected(cstop.stop.ticket))
				{
					// split ticket is selected & thus add new stop after curstop
					if(flag != null && flag.contains("UAR"))
					{
						ret = VStop.insertAfter2(VStop.curStop, tmpStop);
					}
					else
					{
						ret = VStop.insertAfter(VStop.curStop, tmpStop);
					}
				} else {
					// unselected tickets, thus add as before stop and then make curStop as split unselected stop
					if(flag != null && flag.contains("UAR"))
					{
						ret = VStop.insertBefore2(VStop.curStop, tmpStop, arriveTime);
					}
					else
					{
						ret = VStop.insertBefore(VStop.curStop, tmpStop);
					}
					VStop.curStop = VStop.vstops.elementAt(ret);
				}
			}	
		}
		return ret;
	}

	/**
	 * Collects the checked tickets, un-arriving unchecked ones in UAR mode; an empty selection is
	 * stored as null rather than as an empty list.
	 */
	private synchronized void updateSelectTickets() {
		ArrayList<String> checkedList = new ArrayList<String>();
		int cnt = adp.getCount();
		for (int i = 0; i < cnt; i++) {
			rowModel data = getModel(i);
			if (data.checked) {
				checkedList.add(data.ticket);
			} else if (flag != null && flag.equalsIgnoreCase("UAR")) {
				unArrive(data.lstop);
				// undo changes done by disarrive in route
				refreshRouteList = true;
			}
		}
		if (refreshRouteList) {
			refreshRouteList();
		}
		if (checkedList.size() == 0) {
			checkedList = null;
		}
		if (VStop.curStop == null || VStop.curStop.stop == null) {
			VStop.initCurStop();
		}
		VStop.curStop.stop.updateSelectedTickets(checkedList);
	}

	/**
	 * Counts checked rows: for example, 2 of 3 checked leaves select-all unchecked but OK enabled.
	 */
	private synchronized void redisplayViews() {
		int cnt = adp.getCount();
		int checkedCnt = 0;
		boolean oneIsChecked = false;
		for (int i = 0; i < cnt; i++) {
			rowModel data = getModel(i);
			if (data.checked) {
				checkedCnt++;
				oneIsChecked = true;
			}
		}
		boolean checked = (checkedCnt == cnt);
		// The listener is detached while syncing the box, otherwise setChecked would fire it and
		// overwrite every row's state.
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setChecked(checked);
		checkbox.setOnCheckedChangeListener(checkboxChanged);

		boolean enabled = oneIsChecked;
		// if UAR enable anyway
		if (flag != null && flag.contains("UAR")) {
			enabled = true;
		}
		btn.setEnabled(enabled);
	}
	private synchronized rowModel getModel(int position) {
		return ((RowAdapter) lst.getAdapter()).getItem(position);
	}

	private synchronized String getDisplayTicket(M4Stop mstp) {
		String ttk = null;		
		if(mstp != null)
		{
			if (mstp.isFXOOrder()) {
				ttk = mstp.ticket;
				String contact = mstp.getContactName();
				if (contact == null) {
					contact = mstp.getStringData(9);
				}
				String addr2 = mstp.getAddressLine2();
				if (contact != null) {
					ttk = ttk + "\n    " + contact;
				}
				if (addr2 != null) {
					ttk = ttk + "\n    " + addr2;
				}

			} else if (M4Profile.isCourier()) {
				ttk = getMatchingStopInfo(mstp);
			} else {
				ttk = mstp.ticket;
			}
		}
		return ttk;
	}

	/**
	 * Appends the matching stop's customer name and getStringData(10) on new lines; with no match
	 * the result is the ticket followed by a newline.
	 */
	private synchronized String getMatchingStopInfo(M4Stop stop) {
		String match = stop.ticket;
		if(VStop.curStop == null || VStop.curStop.stop == null)
		{
			VStop.initCurStop();
		}
	
		M4Stop other = VStop.curStop.getMatchStop(stop);
		if (other != null) {
			String line1 = other.getCustomerName();
			if (line1 != null) {
				match = match + "\n" + line1;
			}
			String line2 = other.getStringData(10);
			if (line2 != null) {
				match = match + "\n" + line2;
			}
		} else {
			match = match + "\n";
		}
		return match;
	}
}
