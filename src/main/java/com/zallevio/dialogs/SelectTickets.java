/*
 * Shows a multi-choice dialog that lists the current stop's ticket and its sub-stop tickets, and
 * keeps the stop's selected-ticket set in step with the checked rows. The constructor builds the
 * row labels and initial checks from VStop.curStop, shows the dialog, then takes its list view and
 * OK button. Both listeners need those two fields. A "select all" checkbox and the per-row
 * listener update each other. Pressing OK marks selection as done, runs the ticket split and sends
 * the split result to the caller's Handler in arg1. Any invalid barcodes passed in are listed in a
 * separate warning dialog.
 */
package com.zallevio.dialogs;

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
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;

public class SelectTickets {
    private CheckBox checkbox;
    public final Context ctx;
    /**
     * Display strings, one per ticket: index 0 is the main stop and index i+1 is sub-stop i.
     */
    public String[] lTicketChoices;
    public String ticketLabel;
    public Handler callback;
    private ListView lst;
    /**
     * Checked positions read from the list view, refreshed on each row click.
     */
    public SparseBooleanArray bstat;
    private Button btn;

    // "Select all" toggles every ticket in the list
    public CompoundButton.OnCheckedChangeListener checkboxChanged = new CompoundButton.OnCheckedChangeListener() {
        // Checks or clears every row and records each matching ticket. OK is then enabled only
        // when checked is true, so clearing the box leaves OK disabled.
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            for (int i = 0; i < lst.getCount(); ++i) {
                lst.setItemChecked(i, checked);
                VStop.curStop.stop.updateSelectedTickets(getSelectedTicket(i), checked);
            }
            btn.setEnabled(checked);
        }
    };

    /**
     * When the Cardinal Health flag is set, the scan code is shown instead of the ticket. A null
     * stop gives null.
     */
    private synchronized String getDisplayTicket(M4Stop stop) {
        return stop != null ? (M4Flag.isCardinalHealth() ? stop.getScanCode() : stop.ticket) : null;
    }

    // Position 0 is the main stop, the rest map to its sub-stops
    private synchronized String getSelectedTicket(int index) {
        // An index past the sub-stop list gives null rather than throwing: with three sub-stops,
        // index 4 checks 3 < 3, which fails.
        return VStop.curStop != null && VStop.curStop.stop != null ? (index == 0 ? VStop.curStop.stop.ticket : (VStop.curStop.stop.stops != null && index - 1 < VStop.curStop.stop.stops.size() ? VStop.curStop.stop.stops.get(index - 1).ticket : null)) : null;
    }

    public SelectTickets(Context ctx, ArrayList<String> list, Handler callback) {
        super();
        this.ctx = ctx;
        this.callback = callback;
        VLabel label = new VLabel("stop", "ticket");
        // The title falls back in order: a configured stop/ticket label plus "s", then the
        // containers string for Cardinal Health, then the plain ticket title.
        if (label.label != null) {
            this.ticketLabel = ctx.getString(R.string.select_title) + " " + label.label + "s";
        } else if (M4Flag.isCardinalHealth()) {
            this.ticketLabel = ctx.getString(R.string.select_title) + " " + ctx.getString(R.string.stop_containers);
        } else {
            this.ticketLabel = ctx.getString(R.string.select_title_ticket);
        }
        M4Stop stop = VStop.curStop.stop;
        // numTickets counts the main ticket plus the sub-stops. With numTickets 3, the loop below
        // fills positions 1 and 2 from sub-stops 0 and 1, so stops must hold at least numTickets-1
        // entries.
        boolean[] checkedItems = new boolean[stop.numTickets];
        this.lTicketChoices = new String[stop.numTickets];
        this.lTicketChoices[0] = this.getDisplayTicket(stop);
        checkedItems[0] = VStop.curStop.stop.isTicketSelected(stop.ticket);

        for (int i = 0; i < stop.numTickets - 1; ++i) {
            M4Stop subStop = stop.stops.elementAt(i);
            this.lTicketChoices[i + 1] = this.getDisplayTicket(subStop);
            checkedItems[i + 1] = VStop.curStop.stop.isTicketSelected(subStop.ticket);
        }

        View view = ((Activity) ctx).getLayoutInflater().inflate(R.layout.selecttickets, null);
        this.checkbox = (CheckBox) view.findViewById(R.id.ckb_selectall);
        AlertDialog dialog = (new AlertDialog.Builder(ctx)).setTitle(this.ticketLabel).setView(view).setMultiChoiceItems(this.lTicketChoices, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface di, int which, boolean isChecked) {
                // Rereads every checked position instead of using which and isChecked, so each
                // ticket's selection is rewritten on every click.
                SelectTickets.this.bstat = SelectTickets.this.lst.getCheckedItemPositions();
                boolean anyChecked = false;

                for (int i = 0; i < SelectTickets.this.bstat.size(); ++i) {
                    if (SelectTickets.this.bstat.get(i)) {
                        anyChecked = true;
                    }

                    VStop.curStop.stop.updateSelectedTickets(SelectTickets.this.getSelectedTicket(i), SelectTickets.this.bstat.get(i));
                }

                // OK stays enabled while at least one row is checked.
                SelectTickets.this.btn.setEnabled(anyChecked);
                // A null selected set counts as all selected here.
                boolean allSelected = VStop.curStop.stop.selectedTickets == null || VStop.curStop.stop.selectedTickets.size() == VStop.curStop.stop.numTickets;
                // Update "select all" without triggering its listener
                SelectTickets.this.checkbox.setOnCheckedChangeListener(null);
                SelectTickets.this.checkbox.setChecked(allSelected);
                SelectTickets.this.checkbox.setOnCheckedChangeListener(SelectTickets.this.checkboxChanged);
            }
        }).setPositiveButton(this.ctx.getString(R.string.select_btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                // The done flag is set before doSplitTickets runs, and the split's int result is
                // forwarded unchanged.
                VStop.curStop.doneSelectTickets = true;

                int splitResult = VStop.curStop.doSplitTickets();
                Message message = SelectTickets.this.callback.obtainMessage();
                message.arg1 = splitResult;
                SelectTickets.this.callback.sendMessage(message);
            }
        }).show();
        this.lst = dialog.getListView();
        // Rebinds the list with the same choices, then reapplies the initial checks.
        this.lst.setAdapter(new ArrayAdapter(this.ctx, android.R.layout.simple_list_item_multiple_choice, this.lTicketChoices));

        for (int i = 0; i < this.lTicketChoices.length; ++i) {
            this.lst.setItemChecked(i, checkedItems[i]);
        }

        // btn is only set here, after show(), and both listeners use it.
        this.btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Unlike the row listener, this test also treats an empty selected set as all selected, so
        // the box starts checked in that case.
        boolean allSelected = VStop.curStop.stop.selectedTickets == null || VStop.curStop.stop.selectedTickets.size() == 0 || VStop.curStop.stop.selectedTickets.size() == VStop.curStop.stop.numTickets;
        // When all are selected, the listener is attached first, so checking the box also checks
        // every row, records each ticket and enables OK. Otherwise the box is set before
        // attaching, so nothing fires and btn is left as the dialog created it.
        if (allSelected) {
            this.checkbox.setOnCheckedChangeListener(this.checkboxChanged);
            this.checkbox.setChecked(allSelected);
        } else {
            this.checkbox.setChecked(allSelected);
            this.checkbox.setOnCheckedChangeListener(this.checkboxChanged);
        }

        // A null or empty list shows no warning; otherwise each barcode goes on its own
        // tab-indented line.
        if (list != null && list.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.ctx.getString(R.string.select_invalidbarcode) + "\n");

            int size = list.size();
            for (int i = 0; i < size; ++i) {
                buffer.append("\t" + list.get(i) + "\n");
            }

            (new AlertDialog.Builder(this.ctx)).setTitle(R.string.select_title_warning).setIcon(android.R.drawable.ic_dialog_alert).setMessage(buffer.toString()).setPositiveButton(R.string.select_btn_ok, null).show();
        }

        // BUTTON_NEUTRAL is disabled when there is no scanner app and neither Scandit
        // nor ML Kit scanning is enabled.
        if (!VApplication.isScannerInsalled(ctx) && !M4Flag.useScandit() && !M4Flag.useMLKitForScanning()) {
            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            neutralButton.setEnabled(false);
        }

    }
}
