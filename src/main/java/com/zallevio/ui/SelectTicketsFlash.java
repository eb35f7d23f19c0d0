/*
 * Shows a ticket-selection dialog for the current stop where row 0 keeps its saved selection and
 * every other row starts checked. Rows come from a custom RowAdapter over rowModel objects, so
 * each row's checked state lives in its model rather than in the ListView. Row clicks and the
 * check-all box update both the models and the stop's selection through updateSelectedTickets, and
 * redisplayViews keeps the check-all box and the OK button in line with the models. OK sends the
 * caller's Handler a message whose Bundle holds "selected", an int per row with 1 for checked and
 * 0 for unchecked.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

import com.zallevio.model.M4Stop;

import java.util.ArrayList;

// Dialog for quickly selecting tickets, with all tickets checked initially
public class SelectTicketsFlash
{
	final Context ctx;
	String[] lTicketChoices;
    /**
     * Taken from the custom layout rather than the dialog's own list.
     */
    private ListView lst;
    private CheckBox checkbox;
    /**
     * Null until after the dialog is shown; the OK handler checks for that.
     */
    private RowAdapter adp;
    private Button btn;
    Handler callback;
    String ticketLabel;
	
	public SelectTicketsFlash(Context context, ArrayList<M4Stop> lstStops, Handler callbackHandler)
	{
		ctx = context;
		callback = callbackHandler;
		
		// use configurable ticket labels
		VLabel vlabel = new VLabel("stop", "ticket");
		if (vlabel != null && vlabel.label != null)
			ticketLabel = ctx.getString(R.string.select_title) + " "+ vlabel.label + "s";
		else
			ticketLabel = ctx.getString(R.string.select_title_ticket);
		
		M4Stop stop = VStop.curStop.stop;
		lTicketChoices = new String[stop.numTickets];
		boolean[] bTicketChoices = new boolean[stop.numTickets];
		
		lTicketChoices[0] = getDisplayTicket(stop);
		// Only the first row takes its state from the stop's saved selection.
		bTicketChoices[0] = VStop.curStop.stop.isTicketSelected(stop.ticket);
		int ii;
		for (ii=0; ii<stop.numTickets-1; ii++)
		{
			M4Stop tstop = stop.stops.elementAt(ii);
			lTicketChoices[ii+1] = getDisplayTicket(tstop);
			
			// all other tickets start checked
			bTicketChoices[ii+1] = true;
		}

		View v = ((Activity)ctx).getLayoutInflater().inflate(R.layout.selectticketsflash, null);
		lst = (ListView)v.findViewById(android.R.id.list);
		checkbox = (CheckBox)v.findViewById(R.id.ckb_selectall);

		AlertDialog aDialog = new AlertDialog.Builder(context).setTitle(ticketLabel)
				.setView(v)
		.setPositiveButton(ctx.getString(R.string.select_btn_ok),
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// If adp is still null the message is sent without any data; otherwise row i maps
				// to arrSelected[i], e.g. rows checked, unchecked, checked give {1, 0, 1}.
				Message msg = callback.obtainMessage();
				
				int[] arrSelected = null;
				if (adp != null)
				{
					int num = adp.getCount();
					arrSelected = new int[num];
					rowModel model;
					for (int ii=0; ii<num; ii++)
					{
						model = getModel(ii);
						arrSelected[ii] = (model.checked ? 1 : 0);
					}
				}
				
				if (arrSelected != null)
				{
					Bundle data = new Bundle();
					data.putIntArray("selected", arrSelected);
					msg.setData(data);
				}
				
				callback.sendMessage(msg);
			}
		}).show();

		// One model per ticket in the same order as lTicketChoices, so row positions still match
		// getSelectedTicket.
		ArrayList<rowModel> models = new ArrayList<rowModel>();
		int size = lTicketChoices.length;
		for (ii=0; ii<size; ii++)
			models.add(new rowModel(lTicketChoices[ii], bTicketChoices[ii]));

		adp = new RowAdapter(ctx, models);
		lst.setAdapter(adp);
		
		btn = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// The box is synced with the row states while its listener is detached, so row 0 keeps
		// its saved state; the listener is attached afterwards.
		redisplayViews();
	}

	// checks or unchecks all tickets at once
	CompoundButton.OnCheckedChangeListener checkboxChanged = new CompoundButton.OnCheckedChangeListener() 
	{	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			// Models are changed directly without notifying the adapter, so invalidateViews is
			// needed to redraw the checkboxes.
			for (int ii=0; ii<lst.getCount(); ii++)
			{
				getModel(ii).checked = isChecked;
				VStop.curStop.stop.updateSelectedTickets(getSelectedTicket(ii), isChecked);
			}
			
			// refresh the rows; enable the OK button if checked
			lst.invalidateViews();
			btn.setEnabled(isChecked);
		}
	};
	
	// syncs the check-all CheckBox and the OK button with the row states
	private void redisplayViews()
	{
		boolean hasChecked = false;
		rowModel model;
		
		int numChecked = 0;
		// Example: 3 rows with 2 checked leaves the check-all box unchecked and the OK button
		// enabled; 0 checked disables OK.
		int num = adp.getCount();
		
		// go through and see if there are any checked items
		for (int ii=0; ii<num; ii++)
		{
			model = getModel(ii);
			if (model.checked)
			{
				hasChecked = true;
				numChecked++;
			}
		}
		
		// if all are checked, then check the check-all CheckBox
		checkbox.setOnCheckedChangeListener(null);
		// The listener is detached so that syncing the box does not fire checkboxChanged and
		// overwrite every row.
		checkbox.setChecked(numChecked == num);
		checkbox.setOnCheckedChangeListener(checkboxChanged);
		
		// if any are checked, then enable the OK button
		btn.setEnabled(hasChecked);
	}

	// for FXO, show the contact name and address line 2 with the ticket
	private String getDisplayTicket(M4Stop stop)
	{
		String displayTicket = null;
		
		if (stop != null)
		{
			if (stop.isFXOOrder())
			{
				displayTicket = stop.ticket;
				
				String contact = stop.getContactName();
				
				if (contact == null) contact = stop.getStringData(9); // name
				
				String addrLine2 = stop.getAddressLine2();

				if (contact != null) displayTicket += "\n    "+ contact;
				if (addrLine2 != null) displayTicket += "\n    "+ addrLine2;
			}
			else
				displayTicket = stop.ticket;
		}

		return displayTicket;
	}

	// maps a list position to the ticket of the current stop
	private String getSelectedTicket(int position)
	{
		// Position 0 gives the stop's ticket and position n gives the ticket of stops element n-1;
		// null when the stop, its stops or that index is missing.
		String ticket = null;

		if (VStop.curStop != null && VStop.curStop.stop != null)
		{
			if (position == 0)
				ticket = VStop.curStop.stop.ticket;
			else
				if (VStop.curStop.stop.stops != null && (position-1) < VStop.curStop.stop.stops.size())
					ticket = VStop.curStop.stop.stops.get(position-1).ticket;
		}
		
		return ticket;
	}
	
    /**
     * Inner class that wraps the view in order to recycle it
     */
    final class rowHolder 
    {
        /**
         * Cached row views, so a recycled row avoids repeated findViewById calls.
         */
        TextView mTxt;
        CheckBox mCheck;

        rowHolder(View base) 
        {
            mTxt = (TextView)base.findViewById(R.id.textView1);
            mCheck = (CheckBox)base.findViewById(R.id.CheckBox01);
        }
    }
    
    /**
     * List display adapter
     */
    class RowAdapter extends ArrayAdapter<rowModel> 
    {
        RowAdapter(Context ctx, ArrayList<rowModel> models) 
        {
            super(ctx, R.layout.selectticketsflash_row, models);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // A recycled view keeps its holder and click listener; only the position tag, text and
            // checked state are refreshed.
            View rowView = convertView;
            rowHolder tag;
            rowModel model;
            
            if (convertView == null) 
            {
                rowView = ((Activity)parent.getContext()).getLayoutInflater().inflate(R.layout.selectticketsflash_row, parent, false);
                
                tag = new rowHolder(rowView);
                rowView.setTag(tag);
                
                tag.mCheck.setOnClickListener(new View.OnClickListener() 
                {
                    public void onClick(View v) {
                        // The listener is attached once per inflated view, so it reads the row
                        // from the checkbox tag, which getView resets each time the view is
                        // reused.
                        int pos = ((Integer)v.getTag()).intValue();
                        rowModel model = getModel(pos);
                        
                        CheckBox check = (CheckBox)v;
                        // The stop's selection, the model and the check-all box and OK button are
                        // all updated from the checkbox's new state.
                        VStop.curStop.stop.updateSelectedTickets(getSelectedTicket(pos), check.isChecked());
                        model.checked = check.isChecked();
                        redisplayViews();
                    }
                });
            } 
            else 
            {
                tag = (rowHolder)rowView.getTag();
            }

            model = getModel(position);
            tag.mCheck.setTag(Integer.valueOf(position));
            tag.mTxt.setText(model.ticket);
            tag.mCheck.setChecked(model.checked);

            return rowView;
        }
    }
    
    /**
     * Text and checked state of one row; the checked flag is the source that getView,
     * redisplayViews and the OK handler read.
     */
    final class rowModel 
    {
        public String ticket;
        public boolean checked;
        
        rowModel(String ticket, boolean bStatus) 
        {
            this.ticket = ticket;
            this.checked = bStatus;
        }
    }
    
    /**
     * Reads from the adapter set on lst, so it is valid only after setAdapter has run in the
     * constructor.
     */
    private rowModel getModel(int position) 
    {
        return(((RowAdapter)lst.getAdapter()).getItem(position));
    }
}
