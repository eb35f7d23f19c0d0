/*
 * Shows a single-choice dialog of drop-off options for one stop, with the stop's status note
 * preselected. On OK it stores the chosen option as that note and sends an empty message to the
 * handler. All callers share the instance from get(), and each popDropOff call overwrites that
 * instance's stop, handler and current choice.
 */
package com.zallevio.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;

import java.util.ArrayList;
import java.util.List;

public class JSLDefsPopup {

    private Handler callback;
    private M4Stop curStop;
    /**
     * Static and filled from the resource array only once per process, so later calls reuse it
     * even when they come from another activity.
     */
    private static List<String> choices;
    private static String[] arrChoices = null;
    private String dropOff;

    private static JSLDefsPopup _jslDefs = null;

    public static synchronized JSLDefsPopup get() {
        if (_jslDefs == null) _jslDefs = new JSLDefsPopup();
        return _jslDefs;
    }

    public synchronized void popDropOff(Activity activity, M4Stop stop, Handler callback) {
        this.callback = callback;
        curStop = stop;
        if (choices == null) {
            arrChoices = activity.getResources().getStringArray(R.array.jsl_dropoff);
            if (arrChoices != null) {
                choices = new ArrayList<String>();
                for (String s : arrChoices) {
                    choices.add(s);
                }
            }
        }
        dropOff = curStop.getStatusNote();
        int index = 0;
        // A note that is not in the list gives index -1, so no item is preselected and OK writes
        // the note back unchanged. With no note, the first option is preselected and becomes the
        // default.
        if (dropOff != null && choices != null) {
            index = choices.indexOf(dropOff);
        } else if (choices != null && !choices.isEmpty()) {
            dropOff = choices.get(index);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.jsl_act_dropoff)
                .setSingleChoiceItems(arrChoices, index, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int selected) {
                        dropOff = choices.get(selected);
                    }
                })
                .setPositiveButton(R.string.status_btn_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (dropOff != null) {
                            curStop.setStatusNote(dropOff);
                        }
                        // Sent whether or not a choice was stored; closing the dialog without
                        // pressing OK sends nothing.
                        callback.sendMessage(callback.obtainMessage());

                    }
                }).show();
    }

}
