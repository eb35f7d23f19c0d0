/*
 * Builds and shows a multi-choice dialog listing the tickets of the current stop (VStop.curStop)
 * so the user can pick which ones to work on. Row 0 is the stop's own ticket and row n is the
 * ticket of sub-stop n-1, so getSelectedTicket maps positions back to tickets. Each row click or
 * check-all toggle is written straight into the stop through updateSelectedTickets, and the OK
 * button follows whether anything is checked. OK sets doneSelectTickets, runs doSplitTickets and
 * sends the returned index to the caller's Handler in arg1. An optional warning dialog lists
 * barcodes passed in as invalid.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;

// Dialog for selecting the tickets of the current stop.
public class SelectTickets
{
	final Context ctx;
	String[] lTicketChoices;
	/**
	 * Checked-position map read back from the list on each row click.
	 */
	SparseBooleanArray bstat;
    /**
     * Assigned only after the dialog is shown, so the listeners that use it must not run before
     * then.
     */
    private ListView lst;
    private CheckBox checkbox;
    /**
     * Positive button, fetched after show and enabled only while at least one ticket is checked.
     */
    private Button btn;
    Handler callback;
    String ticketLabel;
	
	public SelectTickets(Context context, ArrayList<String> lstInvalidBarcodes, Handler callbackHandler)
	{
		ctx = context;
		callback = callbackHandler;
		
		// use configurable ticket labels
		VLabel vlabel = new VLabel("stop", "ticket");
		if (vlabel != null && vlabel.label != null)
			ticketLabel = ctx.getString(R.string.select_title) + " "+ vlabel.label + "s";
		else if (M4Flag.isCardinalHealth()) // Cardinal Health selects containers
			ticketLabel = ctx.getString(R.string.select_title) + " " + ctx.getString(R.string.stop_containers);
		else
			ticketLabel = ctx.getString(R.string.select_title_ticket);
		
		M4Stop stop = VStop.curStop.stop;
		lTicketChoices = new String[stop.numTickets];
		boolean[] bTicketChoices = new boolean[stop.numTickets];
		
		// Assumes numTickets is at least 1 and that stops holds at least numTickets-1 entries; row
		// ii+1 comes from stops element ii.
		lTicketChoices[0] = getDisplayTicket(stop);
		bTicketChoices[0] = VStop.curStop.stop.isTicketSelected(stop.ticket);
		int ii;
		for (ii=0; ii<stop.numTickets-1; ii++)
		{
			M4Stop tstop = stop.stops.elementAt(ii);
			lTicketChoices[ii+1] = getDisplayTicket(tstop);
			bTicketChoices[ii+1] = VStop.curStop.stop.isTicketSelected(tstop.ticket);
		}

		View v = ((Activity)ctx).getLayoutInflater().inflate(R.layout.selecttickets, null);
		checkbox = (CheckBox)v.findViewById(R.id.ckb_selectall);

		AlertDialog aDialog = new AlertDialog.Builder(context).setTitle(ticketLabel)
				.setView(v)
		.setMultiChoiceItems(lTicketChoices, bTicketChoices, 
				new DialogInterface.OnMultiChoiceClickListener() 
		{
			public void onClick(DialogInterface dialog, int which, boolean isChecked) 
			{
				// For each index below bstat.size() this reads the flag stored under that index,
				// sets selected if any is true, and pushes every flag into the stop's selection.
				bstat = lst.getCheckedItemPositions();
				boolean selected = false;

				for (int ii=0; ii<bstat.size(); ii++) 
				{
					if (bstat.get(ii) ) selected = true;

					VStop.curStop.stop.updateSelectedTickets(getSelectedTicket(ii), bstat.get(ii));
				}
				
				btn.setEnabled(selected);
				
				// if all are checked, then check the check-all CheckBox
				boolean checked = true;
				// With no selection list the box is checked; otherwise it is checked only when
				// every ticket is selected.
				if (VStop.curStop.stop.selectedTickets != null)
				{
					checked = false;
					if (VStop.curStop.stop.selectedTickets.size() == VStop.curStop.stop.numTickets)
						checked = true;
				}
				
				// The listener is detached so that setChecked does not fire checkboxChanged, which
				// would overwrite every row.
				checkbox.setOnCheckedChangeListener(null);
				checkbox.setChecked(checked);
				checkbox.setOnCheckedChangeListener(checkboxChanged);
			}
		})
		.setPositiveButton(ctx.getString(R.string.select_btn_ok),
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// doSplitTickets runs after the selection is marked done; its index reaches the
				// caller as arg1 of the message.
				VStop.curStop.doneSelectTickets = true;
				int idx = VStop.curStop.doSplitTickets();

				Message msg = callback.obtainMessage();

				msg.arg1 = idx;
				callback.sendMessage(msg);
			}
		}).show();
		
		lst = aDialog.getListView();
		// The adapter is replaced after show, so the saved checked states are applied again below.
		lst.setAdapter(new ArrayAdapter(ctx, android.R.layout.simple_list_item_multiple_choice, lTicketChoices));
		
		// set the previously checked items in the list
		for (ii=0; ii<lTicketChoices.length; ii++)
			lst.setItemChecked(ii, bTicketChoices[ii]);

		btn = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		
		// if all are checked, then check the check-all CheckBox
		boolean checked = true;
		// Unlike the click handler, an empty selection (size 0) also counts as all checked here.
		if (VStop.curStop.stop.selectedTickets != null)
		{
			checked = false;
			if (VStop.curStop.stop.selectedTickets.size() == 0
				|| VStop.curStop.stop.selectedTickets.size() == VStop.curStop.stop.numTickets)
				checked = true;
		}
		
		// When checked is true the listener is attached first, so if the box was unchecked,
		// setChecked fires checkboxChanged and checks every row, selects every ticket and enables
		// OK; the false case sets the box with the listener detached.
		if (checked)
		{
			checkbox.setOnCheckedChangeListener(checkboxChanged);
			checkbox.setChecked(checked);
		}
		else
		{
			checkbox.setChecked(checked);
			checkbox.setOnCheckedChangeListener(checkboxChanged);
		}

		// let the user know which ones aren't valid
		if (lstInvalidBarcodes != null && lstInvalidBarcodes.size() > 0)
		{
			// Each invalid barcode goes on its own tab-indented line below the heading string.
			StringBuffer msg = new StringBuffer();
			msg.append(ctx.getString(R.string.select_invalidbarcode) +"\n");
			
			int num = lstInvalidBarcodes.size();
			for (ii=0; ii<num; ii++)
				msg.append("\t"+ (String)lstInvalidBarcodes.get(ii) +"\n");
			
            new AlertDialog.Builder(ctx)
            .setTitle(R.string.select_title_warning)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(msg.toString())
            .setPositiveButton(R.string.select_btn_ok, null)
            .show();
		}
		
		if (!VApplication.isScannerInsalled(context))
		{
			Button scanBtn = aDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			scanBtn.setEnabled(false);
		}
	}

	/**
	 * Sets every list row to the box's state, passes each ticket to updateSelectedTickets with
	 * that state, and makes the OK button follow it.
	 */
	CompoundButton.OnCheckedChangeListener checkboxChanged = new CompoundButton.OnCheckedChangeListener() 
	{	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			for (int ii=0; ii<lst.getCount(); ii++)
			{
				lst.setItemChecked(ii, isChecked);
				VStop.curStop.stop.updateSelectedTickets(getSelectedTicket(ii), isChecked);
			}
			
			btn.setEnabled(isChecked);
		}
	};

	private String getDisplayTicket(M4Stop stop)
	{
		// A null stop yields null; with the Cardinal Health flag the scan code is shown instead of
		// the ticket.
		String displayTicket = null;
		
		if (stop != null)
		{
			if (M4Flag.isCardinalHealth()) // Cardinal Health shows the scan code
				displayTicket = stop.getScanCode();
			else
				displayTicket = stop.ticket;
		}

		return displayTicket;
	}

	// maps a list position to the ticket of the current stop
	private String getSelectedTicket(int position)
	{
		// Position 0 gives the stop's ticket, position 3 gives stops element 2; a null stop, null
		// stops or an index past the end gives null.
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
}
