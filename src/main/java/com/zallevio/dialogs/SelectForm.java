/*
 * Picks the form to use for a stop type and opens the Forms activity. The constructor loads the
 * forms for the type, with a separate lookup for Oak Harbor "I" stops, and stores the first form
 * in the static curForm. With one form, Forms opens at once. With several, a single-choice dialog
 * updates curForm, and OK opens Forms. With none, an error dialog appears, and Cancel clears
 * curForm.
 */
package com.zallevio.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zallevio.activities.Forms;
import com.zallevio.db.FormManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Form;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.view.VItem;
import com.zallevio.view.VStop;

import java.util.Iterator;
import java.util.Vector;

/***************************************************************************
 * Display Form selection dialog. If only one form is available, automatically
 * start the next Activity for the stop type.
 ***************************************************************************/
public class SelectForm {
	private Context ctx;
	private Vector<M4Form> forms;
	/**
	 * Static, so the chosen form is shared across instances and outlives the dialog.
	 */
	public static M4Form curForm;

	/**
	 * Counts the forms for a stop type, treating a null result from FormManager as zero.
	 */
	public static synchronized int getFormCount(String stopType) {
		FormManager m = new FormManager();
		Vector<M4Form> forms  = m.getFormsByType(stopType);

		if(forms != null) return forms.size();
		else return 0;

	}

	public SelectForm(Context context, final String stopType) {
		ctx = context;

		FormManager m = new FormManager();
        // For Oak Harbor "I" stops the forms come from the current stop's istoptype, and any form
        // whose field 1 is "303" is removed. VStop.curStop must be set on this path.
        if(M4Flag.isOakHarbor() && "I".equals(stopType)) {
            forms = m.getFormsByStopType(stopType, VStop.curStop.stop.istoptype);
            Iterator<M4Form> iter = forms.iterator();

            while(iter.hasNext()) {
                M4Form tm = iter.next();
                if(tm != null && tm.getStringData(1).equals("303")) iter.remove();
            }
        }
        else forms = m.getFormsByType(stopType);

		if (forms != null && !forms.isEmpty()) {
			int cnt = forms.size();
			// The first form is preselected, matching the dialog's initially checked index of 0.
			curForm = forms.elementAt(0);

			// if we only have one form, just pick the first one
			if (cnt == 1) {

                if(M4Flag.isOakHarbor() && "I".equals(stopType)) {
                    Intent i = new Intent(ctx, Forms.class);
                    // The back and curstopsno extras are added only on the Oak Harbor "I" path.
                    // Other stop types start Forms with no extras.
                    i.putExtra("back", true);

                    // The line number is the current item's lineno when there is one, otherwise
                    // one past the stop's item count. For example, a stop with 3 items gives 4,
                    // and with neither the value stays 0.
                    int lineno = 0;

                    if((VItem.curItem != null) && (VItem.curItem.lineno != null)) lineno = M4Util.toIntValue(VItem.curItem.lineno);
                    else if(VStop.curStop != null && VStop.curStop.stop != null) lineno = M4Util.toIntValue(VStop.curStop.stop.getItemCount()) + 1;

                    if(VItem.curItemStop != null) i.putExtra("curstopsno", VItem.curItemStop.serialno);
                    i.putExtra("lineno", lineno);

                    ctx.startActivity(i);
                }
                else ctx.startActivity(new Intent(ctx, Forms.class));

				// Drops the list once the single form has been acted on.
				forms = null;

			} else {
				// Otherwise, set up the basic Forms Dialog
				String[] formNames = new String[cnt];

				// Labels are field 3 of each form, kept in the same order as forms so the clicked
				// index maps back to its form.
				for (int index = 0; index < cnt; index++)
					formNames[index] = ((M4Form) forms.elementAt(index))
							.getStringData(3);

                new AlertDialog.Builder(context)
                    .setTitle(R.string.forms_select_title)
                    .setSingleChoiceItems(formNames, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only updates curForm; the activity starts when OK is pressed.
                                curForm = forms.elementAt(which);
                            }

                        }
                    ).setPositiveButton(R.string.forms_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if(M4Flag.isOakHarbor() && "I".equals(stopType)) {
                                    Intent i = new Intent(ctx, Forms.class);
                                    i.putExtra("back", true);

                                    if(VItem.curItemStop != null) i.putExtra("curstopsno", VItem.curItemStop.serialno);
                                    // The line number is chosen as on the single-form path.
                                    int lineno = 0;
                                    if((VItem.curItem != null) && (VItem.curItem.lineno != null)) lineno = M4Util.toIntValue(VItem.curItem.lineno);
                                    else if(VStop.curStop != null && VStop.curStop.stop != null) lineno = M4Util.toIntValue(VStop.curStop.stop.getItemCount()) + 1;
                                    i.putExtra("lineno", lineno);

                                    ctx.startActivity(i);
                                }
                                else ctx.startActivity(new Intent(ctx, Forms.class));

                                forms = null;
                            }

                        }
                    ).setNegativeButton(R.string.forms_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                DialogInterface dialog, int whichButton) {
                                // Cancel clears curForm as well as the list, so no form stays
                                // chosen.
                                curForm = null;
                                forms = null;
                            }
                        }
                    ).show();
			}
		} else {
			popError();
		}
	}

	/**
	 * Shown when the stop type has no forms, with one button that just closes the dialog.
	 */
	private synchronized void popError() {
		new AlertDialog.Builder(ctx).setTitle(R.string.forms_empty)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setNeutralButton(R.string.forms_btn_ok, null)
        .show();
	}
}
