/*
 * Shows a single-choice status dialog built from the constructor, preselecting the position of the
 * current stop's status in M4RetCode.StopRetCodes. On OK it posts the chosen index as arg1 of a
 * message to the given Handler; Cancel posts nothing.
 */
package com.zallevio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.zallevio.model.M4RetCode;

public class SetStatus {
	private int selection;
	private Handler callback;

	public SetStatus(Context context, String[] choices, Handler result) {
		callback = result;
		if (VStop.curStop != null && VStop.curStop.stop != null
				&& M4RetCode.StopRetCodes != null) {
			selection = M4RetCode.StopRetCodes.indexOf(Integer
					.valueOf(VStop.curStop.stop.getStatus()));
		}
		// indexOf gives -1 for a status not in the list; that case falls back to the first choice,
		// as does having no current stop.
		if (selection < 0)
			selection = 0;
		new AlertDialog.Builder(context)
				.setTitle(R.string.status_title)
				.setSingleChoiceItems(choices, selection,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the last tap counts, and it is reported only when OK is
								// pressed.
								selection = which;
							}
						})
				.setPositiveButton(R.string.status_btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Message msg = callback.obtainMessage();
								msg.arg1 = selection;
								callback.sendMessage(msg);
							}
						})
				.setNegativeButton(R.string.status_btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
	}
}
