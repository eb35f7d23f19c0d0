/*
 * Lists the unplanned pickup stops as "name in city, state" in a single-choice dialog and, on OK,
 * acts on the chosen one. selection starts at 0 and follows the tapped row, and doUnplannedPickup
 * reads it to pick the stop. A stop with non-blank data in field 8 gets a yes confirmation that
 * calls MobilSend.UnplannedPickup. Otherwise an info dialog with the act_unplannedpickup_no text
 * appears and nothing is sent.
 */
package com.zallevio.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.DbObject;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import java.util.ArrayList;

public class UnplannedPickup {
    public final Context ctx;
    /**
     * Stops in dialog order, so index i matches lStopChoices[i].
     */
    public ArrayList<VStop> lUnplannedPickups = null;
    private int selection;
    public String[] lStopChoices;

    public UnplannedPickup(Context ctx) {
        super();
        this.ctx = ctx;
        this.lUnplannedPickups = VStop.getUnplannedPickups();
        this.lStopChoices = new String[this.lUnplannedPickups.size()];

        for(int i = 0; i < this.lUnplannedPickups.size(); ++i) {
            DbObject stop = this.lUnplannedPickups.get(i).stop;
            // Fields 9, 11 and 12 are read as the name, city and state for the row text.
            String name = stop.getStringData(9);
            String city = stop.getStringData(11);
            String state = stop.getStringData(12);
            this.lStopChoices[i] = name + " " + this.ctx.getString(R.string.stop_in) + " " + city + ", " + state;
        }

        this.selection = 0;
        View view = ((Activity)ctx).getLayoutInflater().inflate(R.layout.selectroutes, null);
        ListView listView = (new AlertDialog.Builder(this.ctx)).setTitle(R.string.act_unplannedpickup_title).setView(view).setSingleChoiceItems(this.lStopChoices, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                UnplannedPickup.this.selection = which;
            }
        }).setPositiveButton(this.ctx.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                UnplannedPickup.this.doUnplannedPickup();
            }
        }).show().getListView();
        // Rebinds the list with the same rows and rechecks the current selection.
        listView.setAdapter(new ArrayAdapter(this.ctx, android.R.layout.simple_list_item_single_choice, this.lStopChoices));
        listView.setItemChecked(this.selection, true);
    }

    private synchronized void doUnplannedPickup() {
        // Guards the empty list, where get(0) would otherwise fail.
        if (this.selection >= this.lUnplannedPickups.size()) return;
        final M4Stop stop = this.lUnplannedPickups.get(this.selection).stop;
        final String stringData;
        // A null or whitespace-only field 8 shows the info message instead of offering to send.
        if ((stringData = stop.getStringData(8)) != null && stringData.trim().length() > 0) {
            (new AlertDialog.Builder(this.ctx)).setTitle(this.ctx.getString(R.string.act_unplannedpickup)).setIcon(android.R.drawable.ic_dialog_info).setMessage(this.ctx.getString(R.string.act_unplannedpickup_yes) + " " + this.lStopChoices[this.selection] + "?").setPositiveButton(this.ctx.getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                // The stop is sent only after the user confirms with yes.
                public void onClick(DialogInterface di, int which) {
                    MobilSend.UnplannedPickup(stop);
                }
            }).show();
        } else {
            (new AlertDialog.Builder(this.ctx)).setTitle(this.ctx.getString(R.string.act_unplannedpickup)).setMessage(R.string.act_unplannedpickup_no).setIcon(android.R.drawable.ic_dialog_info).setNeutralButton(this.ctx.getString(R.string.btn_ok), null).show();
        }

    }
}
