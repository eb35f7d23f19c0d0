/*
 * Shows a single-choice list of stop statuses and, on OK, sends the chosen index to the caller's
 * Handler in arg1. Under the Coppel flag, the list is replaced by the stop's multi-ticket return
 * codes. In that mode displayICodes maps each shown position to that code's index in the full
 * return-code list, so selection holds the full-list index rather than the shown position. Cancel
 * sends nothing.
 */
package com.zallevio.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4RetCode;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import java.util.Arrays;
import java.util.List;

public class SetStatusDialog {
    private int selection;
    private Handler callback;
    /**
     * Maps each shown position to its return-code index; set only in Coppel mode.
     */
    private int[] displayICodes;

    // Returns "index^reason" for the given return code, or null if not found
    private synchronized String getRetCode(String code) {
        List<M4RetCode> retCodes = M4RetCode.getRetCodes(0, VStop.curStop.stop);
        if (retCodes != null) {
            for(int i = 0; i < retCodes.size(); ++i) {
                M4RetCode retCode = retCodes.get(i);
                if (retCode != null && retCode.getCode().equals(code)) {
                    // Packs the index and the reason into one string, which the constructor splits
                    // on the caret. For example, a code found at position 2 with reason R gives
                    // "2^R".
                    return String.format("%d^%s", i, retCode.getReason());
                }
            }
        }

        return null;
    }

    public SetStatusDialog(Context context, String[] ss, Handler callback) {
        super();
        this.callback = callback;
        String[] choices = null;
        if (M4Flag.isCoppel()) {
            // Any exception here is ignored, and the dialog is built from whatever choices holds
            // at that point; null falls back to ss.
            try {
                List<String> returnCodes = VStop.curStop.stop.getReturnCodesForMultiTickets();
                if (returnCodes != null) {
                    choices = new String[returnCodes.size()];
                    this.displayICodes = new int[returnCodes.size()];

                    int n = 0;
                    for(int i = 0; i < returnCodes.size(); ++i) {
                        String retCode = this.getRetCode(returnCodes.get(i));
                        // An unmatched code is left out of the list.
                        if (retCode != null && retCode.contains("^")) {
                            this.displayICodes[n] = Integer.valueOf(retCode.split("\\^")[0]);
                            choices[n] = retCode.split("\\^")[1];
                            ++n;
                        }
                    }
                    // Trims both arrays to the n matched codes so their positions stay aligned.
                    choices = Arrays.copyOf(choices, n);
                    this.displayICodes = Arrays.copyOf(this.displayICodes, n);
                }
            } catch (Exception e) {
            }
        }

        if (choices != null) {
            ss = choices;
        }

        if (VStop.curStop != null && VStop.curStop.stop != null && M4RetCode.StopRetCodes != null) {
            // Preselects the stop's current status. indexOf gives -1 when the status is missing,
            // and the check below turns that into 0.
            this.selection = M4RetCode.StopRetCodes.indexOf(VStop.curStop.stop.getStatus());
        }

        if (this.selection < 0) {
            this.selection = 0;
        }

        int checked = this.selection;
        // Converts the full-list index into its shown position. For example, with displayICodes
        // {3,7} and selection 7, position 1 is checked. If there is no match, position 0 is
        // checked and selection becomes displayICodes[0], or 0 when the list is empty.
        if (M4Flag.isCoppel() && this.displayICodes != null) {
            checked = 0;
            for (int i = 0; i < this.displayICodes.length; ++i) {
                if (this.displayICodes[i] == this.selection) {
                    checked = i;
                    break;
                }
            }
            this.selection = this.displayICodes.length > 0 ? this.displayICodes[checked] : 0;
        }

        (new AlertDialog.Builder(context)).setTitle(R.string.status_title).setSingleChoiceItems(ss, checked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                SetStatusDialog.this.selection = which;
                // Map the shown position to the return code index
                if (M4Flag.isCoppel() && SetStatusDialog.this.displayICodes != null) {
                    SetStatusDialog.this.selection = SetStatusDialog.this.displayICodes[SetStatusDialog.this.selection];
                }

            }
        }).setPositiveButton(R.string.status_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                Message message = SetStatusDialog.this.callback.obtainMessage();
                message.arg1 = SetStatusDialog.this.selection;
                SetStatusDialog.this.callback.sendMessage(message);
            }
        }).setNegativeButton(R.string.status_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
            }
        }).show();
    }
}
