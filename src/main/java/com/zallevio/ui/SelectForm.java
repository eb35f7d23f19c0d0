/*
 * Lets the user pick a form of a given type and opens the Forms activity, passing the choice
 * through the static curForm. With one form, Forms opens at once. With several, a single-choice
 * dialog appears: OK opens Forms and Cancel clears curForm. A null result shows an error dialog
 * instead.
 */
package com.zallevio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zallevio.db.FormManager;
import com.zallevio.model.M4Form;

import java.util.Vector;

public class SelectForm {
	private Context ctx;
	private Vector <M4Form> forms;
	public  static M4Form   curForm;
	
	public 
	SelectForm(Context context, String formType) 
	{
		ctx = context;
		FormManager mgr = new FormManager();
		forms = mgr.getFormsByType(formType);
		if (forms != null) {
			int numForms = forms.size();
			// Preselects the first form, so pressing OK without touching the list matches the
			// dialog's checked item 0.
			curForm = forms.elementAt(0);
			
			if (numForms == 1) {
				Intent mintent = new Intent(ctx, Forms.class);
				ctx.startActivity(mintent);
				forms = null;
			} else {
				String formNames[] = new String[numForms];
				for (int ii = 0; ii < numForms; ii++) {
					// Each item label comes from that form's string data at index 3.
					formNames[ii] = forms.elementAt(ii).getStringData(3);
				}
				new AlertDialog.Builder(context)
					.setTitle(R.string.forms_select_title)
					.setSingleChoiceItems(formNames, 0, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Each tap replaces curForm, so OK opens Forms with the last
									// row tapped.
									curForm = forms.elementAt(which);
								}})
					.setPositiveButton(R.string.forms_btn_ok, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
						    		Intent mintent = new Intent(ctx, Forms.class);
						    		ctx.startActivity(mintent);
						    		forms = null;
								}})
					.setNegativeButton(R.string.forms_btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									curForm = null;
									forms = null;
								}})
					.show();
			}
		} else {
			popError();
		}
	}
	
	/**
	 * Returns 0 when the manager returns null.
	 */
	public static int getFormCount(String formType) {
		int count = 0;
		FormManager mgr = new FormManager();
		Vector <M4Form> forms = mgr.getFormsByType(formType);
		if (forms != null) {
			count = forms.size();
		}
		return count;
	}
	
	private void popError() {
		new AlertDialog.Builder(ctx)
		.setTitle(R.string.forms_empty)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setNeutralButton(R.string.forms_btn_ok, null)
		.show();
	}

}
