/*
 * Shows a dialog that lists each ticket of the current stop with its own checkbox, plus a
 * select-all checkbox. When OK is pressed, it stores the checked tickets on the current stop and
 * marks ticket selection as done. It then splits the stop and sends the resulting list index to
 * the caller's Handler in msg.arg1. Each row is backed by a rowModel. Row clicks update that model
 * and call redisplayViews, which keeps the select-all box and the OK button in step, while the
 * select-all listener pushes its own state into every model.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;

public class SplitTicketsFlash {
	final Context ctx;
	Handler callback;
	private ListView lst;
	private CheckBox checkbox;
	private RowAdapter adp;
	private Button btn;
	String ticketLabel;

	public SplitTicketsFlash(Context context, ArrayList<String> lstInvalidBarcodes, Handler callbackHandler){
		ctx = context;
		callback = callbackHandler;
		// The title falls back to a generic string unless VLabel supplies a label. For example, a
		// label of "parcel" gives the select_title text followed by " parcels".
		VLabel vlabel = new VLabel("stop","ticket");
		if (vlabel == null || vlabel.label == null){
			ticketLabel = ctx.getString(R.string.select_title_ticket);
		}else{
			ticketLabel = ctx.getString(R.string.select_title) + " " +  vlabel.label + "s";
		}

		M4Stop stop = VStop.curStop.stop;

		View v = ((Activity) ctx).getLayoutInflater().inflate(R.layout.selectticketsflash,null);
		lst = (ListView) v.findViewById(android.R.id.list);
		checkbox = (CheckBox) v.findViewById(R.id.ckb_selectall);
		// The dialog is shown before the adapter is attached, and the positive button is fetched
		// afterwards, because AlertDialog.getButton only returns the button once the dialog has
		// been shown.
		AlertDialog aDialog = new AlertDialog.Builder(context)
							.setTitle(ticketLabel)
							.setView(v)
							.setPositiveButton(ctx.getString(R.string.select_btn_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The order matters: the selection is saved first so that
									// splitTickets works on the new selection. arg1 is -1 when no
									// split happened.
									updateSelectTickets();
									
									VStop.curStop.doneSelectTickets = true;
									
									int idx = doSplitTickets();
									Message msg = callback.obtainMessage();
									msg.arg1 = idx; 
									callback.sendMessage(msg);
								}
							})
								.show();

		ArrayList<rowModel> models = new ArrayList();
		int num = stop.numTickets;
		// Row 0 is the stop itself, and later rows come from stop.stops at ii-1. For example,
		// numTickets 3 gives the stop, stops[0] and stops[1], so stops needs at least numTickets-1
		// entries.
		for(int ii=0; ii<num; ii++){
			M4Stop lstop = stop;
			if (ii>0){
				lstop = stop.stops.get(ii-1);
			}
			models.add(new rowModel(lstop.ticket,getDisplayTicket(lstop),VStop.curStop.stop.isTicketSelected(lstop.ticket)));
		}
		adp = new RowAdapter(ctx, models);
		lst.setAdapter(adp);
	    btn = aDialog.getButton(DialogInterface.BUTTON_POSITIVE);
	    
		// Select-all starts checked when there is no selection list, when the list is empty, or
		// when every ticket is selected. A partial selection starts it unchecked.
		boolean checked = true;
		if (VStop.curStop.stop.selectedTickets != null){
			checked = false;
			if (VStop.curStop.stop.selectedTickets.size() == 0){
				checked = true;
			}else if(VStop.curStop.stop.selectedTickets.size() == VStop.curStop.stop.numTickets){
				checked = true;
			}
		}
		// When checked, the listener is attached first, so a change to checked marks every row.
		// When unchecked, it is attached after setChecked(false), so a partial selection is not
		// cleared.
		if (checked == true){
			checkbox.setOnCheckedChangeListener(checkboxChanged);
			checkbox.setChecked(checked);
		}else{
			checkbox.setChecked(checked);
			checkbox.setOnCheckedChangeListener(checkboxChanged);
		}
	}
	
	/**
	 * splitTickets returns the new stop, or null when there is nothing to split. If the current
	 * stop's own ticket is selected, the new stop goes after it. Otherwise the new stop goes
	 * before it and becomes curStop. Returns the insert index, or -1 when no stop was created.
	 */
	private int doSplitTickets(){
		int idx=-1;
		synchronized("RouteList"){
	        M4Stop newM4Stop = VStop.curStop.stop.splitTickets();
	        if (newM4Stop != null){
				if (VStop.curStop.stop.isTicketSelected(VStop.curStop.stop.ticket)){
					idx = VStop.insertAfter(VStop.curStop,newM4Stop);
				}else{
					idx = VStop.insertBefore(VStop.curStop,newM4Stop);
					VStop.curStop = VStop.vstops.elementAt(idx);
				}
	        }
		}
		
		return idx;
	}
	
	/**
	 * Collects the tickets of the checked rows in row order. An empty result is passed on as null
	 * rather than as an empty list.
	 */
	private void updateSelectTickets(){
		ArrayList<String> tickets = new ArrayList();
		int num = adp.getCount();
		for (int ii=0; ii<num; ii++){
			rowModel model = getModel(ii);
			if (model.checked == true){
				tickets.add(model.ticket);
			}
		}
		if (tickets.size()==0){
			tickets = null;
		}		
		VStop.curStop.stop.updateSelectedTickets(tickets);
	}
	
	/**
	 * Counts the checked rows. Select-all is checked only when every row is checked, and OK is
	 * enabled when at least one row is. For example, 2 of 3 checked gives select-all off and OK
	 * on. The listener is removed around setChecked so that this sync does not overwrite every
	 * row.
	 */
	private void redisplayViews() {
		boolean hasChecked = false;
		int numChecked = 0; 
		int num = adp.getCount();
		for (int ii=0; ii<num; ii++){
			rowModel model = getModel(ii);
			if (model.checked == true){
				hasChecked = true;
				numChecked += 1;
			}
		}
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setChecked(numChecked == num);
		checkbox.setOnCheckedChangeListener(checkboxChanged);
		btn.setEnabled(hasChecked);
	}

	/**
	 * Copies the select-all state into every row model and redraws the rows. OK is disabled when
	 * the box is unchecked, because no rows then remain selected.
	 */
	CompoundButton.OnCheckedChangeListener checkboxChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    		for (int ii=0; ii<lst.getCount(); ii++){
    		    getModel(ii).checked = isChecked;
    		}
    		
    		lst.invalidateViews();
    		
    		btn.setEnabled(isChecked);
        }
    };


	
	class RowAdapter extends ArrayAdapter<rowModel>{
		RowAdapter(Context ctx, ArrayList<rowModel> models){
			super(ctx,R.layout.selectticketsflash_row, models);
		}

		/**
		 * Recycled rows reuse their holder, so the click listener is attached once per inflated
		 * view. It finds its model through the position stored in the checkbox tag, which is reset
		 * on every bind so a recycled row updates the right model.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			rowHolder tag;

			if (convertView == null){
				rowView = ((Activity)parent.getContext()).getLayoutInflater()
						.inflate(R.layout.selectticketsflash_row, parent, false);
				tag = new rowHolder(rowView);
				rowView.setTag(tag); 
				
                tag.mCheck.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int pos = ((Integer)v.getTag()).intValue();
                        rowModel model = getModel(pos);
                        CheckBox check = (CheckBox)v;
                        model.checked = check.isChecked();
                        redisplayViews();
                    }
                });
			}else{
				tag = (rowHolder) rowView.getTag();
			}
			
			rowModel model = getModel(position);
			
			tag.mCheck.setTag(Integer.valueOf(position));
			tag.mTxt.setText(model.displayTxt);
			tag.mCheck.setChecked(model.checked); 

			return(rowView);
		}
	}
			
	final class rowHolder{
		TextView mTxt; 
		CheckBox mCheck;
		rowHolder(View base){
			mTxt = (TextView) base.findViewById(R.id.textView1);
			mCheck = (CheckBox) base.findViewById(R.id.CheckBox01);
		}
	}

	final class rowModel{
		public String ticket;
		public String displayTxt;
		public boolean checked;
		rowModel(String ticket, String displayTxt, boolean bStatus){
			this.ticket = ticket;
			this.displayTxt = displayTxt;
			this.checked = bStatus;
		}
	}
	
	private String getDisplayTicket(M4Stop stop){
		String displayTicket = null;
		if (stop != null){
			if (stop.isFXOOrder()){
				displayTicket = stop.ticket;
				String contact = stop.getContactName();
				if (contact == null){
					contact = stop.getStringData(9);
				}
				String addrLine2 = stop.getAddressLine2();
				if(contact != null){
					displayTicket += "\n    " + contact;
				}
				if (addrLine2 != null){
					displayTicket += "\n    " + addrLine2;
				}
			}else if(M4Profile.isCourier()){
				displayTicket = getMatchingStopInfo(stop);
			}else{
				displayTicket = stop.ticket;
			}
		}
		return displayTicket;
	}
	
	/**
	 * Appends the matching stop's customer name and string data 10 on their own lines, skipping
	 * null values. With no match, only a trailing newline is added.
	 */
	private String getMatchingStopInfo(M4Stop lstop){
		String info = lstop.ticket;
		M4Stop matchStop = VStop.curStop.getMatchStop(lstop);
		if (matchStop != null){
			String customerName = matchStop.getCustomerName();
			if (customerName != null){
				info += "\n" + customerName;
			}
			String address = matchStop.getStringData(10);
			if (address != null){
				info += "\n" + address;
			}
		}else{
			info += "\n";
		}
		return info;
	}

	private rowModel getModel(int position) {
        return(((RowAdapter)lst.getAdapter()).getItem(position));
    }

}
