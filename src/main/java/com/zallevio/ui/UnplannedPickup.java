/*
 * Lets the user pick one of the unplanned pickup stops from VStop and, after confirmation, sends
 * it through MobilSend. The constructor does all the setup: it builds one label per stop and shows
 * a single-choice dialog. Its OK button runs doUnplannedPickup with the index the list last
 * reported. The context must be an Activity, since it is cast to one to get the layout inflater.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;

public class UnplannedPickup {
	/**
	 * Kept in the same order as lStopChoices, so one index selects both a stop and its label.
	 */
	ArrayList<VStop> lUnplannedPickups = null;
	final Context ctx;
	String[] lStopChoices; 
	private int selection;
	
	public UnplannedPickup(Context context) {
		ctx = context;
		
		lUnplannedPickups = VStop.getUnplannedPickups();
		lStopChoices = new String[lUnplannedPickups.size()];
		for (int ii=0; ii<lUnplannedPickups.size(); ii++) {
			M4Stop tstop = lUnplannedPickups.get(ii).stop;
			// The label joins stop data fields 9, 11 and 12 as "<9> <stop_in> <11>, <12>".
			lStopChoices[ii] = tstop.getStringData(9) + " " +
					ctx.getString(R.string.stop_in) + " " +
					tstop.getStringData(11) + ", " +
					tstop.getStringData(12);
		}
		selection = 0;

		LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
		View v = inflater.inflate(R.layout.selectroutes, null);

		AlertDialog aDialog = new AlertDialog.Builder(ctx)
			.setTitle(R.string.act_unplannedpickup_title)
        	.setView(v)
        	.setSingleChoiceItems(lStopChoices, 0, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	selection = which;
	            }
        	})
        	.setPositiveButton(ctx.getString(R.string.btn_ok), 
        		  new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int whichButton) {
                        	doUnplannedPickup();
                    	}
                	}
        	)
            .show();
		// After the dialog is shown, its list gets a plain single-choice adapter over the same
		// labels, and the current selection is checked again.
		ListView lst = aDialog.getListView();
		lst.setAdapter(new ArrayAdapter<String>(ctx, 
				android.R.layout.simple_list_item_single_choice, lStopChoices));
		lst.setItemChecked(selection, true);
	}
	private void doUnplannedPickup() {
		// Covers the empty case: with no stops, selection 0 equals size 0 and nothing happens.
		if (selection >= lUnplannedPickups.size()) return;
		final M4Stop stop = lUnplannedPickups.get(selection).stop;
        String custNumber = stop.getStringData(8);
        // A stop with a blank customer number in field 8 gets only an info alert, and nothing is
        // sent.
        if (custNumber == null || custNumber.trim().length() <= 0) {
			//Alert no cust num lookup
			new AlertDialog.Builder(ctx)
        	.setTitle(ctx.getString(R.string.act_unplannedpickup))
			.setMessage(R.string.act_unplannedpickup_no)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setNeutralButton(ctx.getString(R.string.btn_ok), null)
			.show();
        } else {
			new AlertDialog.Builder(ctx)
        	.setTitle(ctx.getString(R.string.act_unplannedpickup))
		    .setIcon(android.R.drawable.ic_dialog_info)
		    .setMessage(ctx.getString(R.string.act_unplannedpickup_yes) + " " + 
		    		lStopChoices[selection] + "?")
	        .setPositiveButton(ctx.getString(R.string.btn_yes), 
	        		new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		// Sending happens only on Yes. The dialog has no other button, and
	            		// dismissing it sends nothing.
	            		MobilSend.UnplannedPickup(stop);
	            	}
	        	})
	        .show();
        }
	}
}
