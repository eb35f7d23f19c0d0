/*
 * Speaks a prompt and shows a non-cancelable single-choice dialog of the given stops plus a final
 * msg_noneabove entry. The outcome goes to the handler in msg.arg1: the picked stop's list index,
 * -1 for the final entry, or -2 for Cancel.
 */
package com.zallevio.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.utils.VSpeech;

import java.util.ArrayList;
import java.util.List;

// ********************************
// JSSelectStopPopup class
// ********************************
public class JSSelectStopPopup {
	// context or calling activity
	private Context ctx;
	private Handler callback;
	private int selection;
	private Button btnOK;
	private String[] choices;

	// constructor
	public JSSelectStopPopup(Context context, List<M4Stop> stops, Handler callback) {
		ctx = context;
		this.callback = callback;
		VSpeech.speak(ctx, ctx.getString(R.string.voice_select));
		if (stops != null) {
			choices = getChoices(stops);
		}
		Dialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(R.string.jsl_select_title)
				.setCancelable(false)
				.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlgInterface, int which) {
						// Nothing starts checked because the initial index is -1, so OK stays
						// disabled until an item is picked.
						selection = which;
						btnOK.setEnabled(selection >= 0);
					}
				})
				.setPositiveButton(R.string.status_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Message msg = JSSelectStopPopup.this.callback.obtainMessage();
						// With three stops the array has four entries, so picking index 3 reports
						// -1 while picking index 1 reports 1.
						if (selection == choices.length-1) selection = -1;
						msg.arg1 = selection;
						JSSelectStopPopup.this.callback.sendMessage(msg);
					}
				})
				.setNegativeButton(R.string.status_btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Message msg = JSSelectStopPopup.this.callback.obtainMessage();
						msg.arg1 = -2;
						JSSelectStopPopup.this.callback.sendMessage(msg);
					}
				})
				.show();
		// Fetched after show() because the dialog's buttons exist only once it is shown; this
		// happens before any item click can use btnOK.
		btnOK = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
		btnOK.setEnabled(false);
	}

	/**
	 * Builds one two-line entry per stop, customer name over one-line address, in list order, and
	 * adds the extra entry last, so the array is one longer than the list.
	 */
	private synchronized String[] getChoices(List<M4Stop> stops) {
		String[] text = new String[stops.size()+1];
		int index = 0;
		for (M4Stop s : stops) {
			text[index++] = s.getCustomerName()+"\n"+s.getAddressOneLine();
		}
		text[index] = ctx.getString(R.string.msg_noneabove);
		return text;
	}
	public class Order {
		public int id;
		public String tag;
		public List<String> itemcodes;

		/**
		 * Copies the codes into a new list; a null array throws NullPointerException in the loop.
		 */
		public Order(int id, String tag, String[] codes) {
			this.id = id;
			this.tag = tag;
			itemcodes = new ArrayList<String>();
			for (String ic : codes) {
				itemcodes.add(ic);
			}
		}
	}
}
