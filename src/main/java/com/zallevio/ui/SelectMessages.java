/*
 * Sends the user to sending or reading messages. When read-only applies, ReadMessages opens
 * directly. Otherwise a dialog offers both choices, and OK opens the chosen activity.
 */
package com.zallevio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zallevio.model.M4Flag;

public class SelectMessages {
	final Context ctx;
	/**
	 * Starts at 0, matching the dialog's preselected send item, so OK without a change opens
	 * SendMessages.
	 */
	int selected;

	public SelectMessages(Context context) {
		ctx = context;
		if (readOnly()) {
			Intent intent = new Intent(ctx, ReadMessages.class);
			ctx.startActivity(intent);
		} else {
			String[] lMessageItems = {
					ctx.getString(R.string.msg_item_send),
					ctx.getString(R.string.msg_item_read) };
			new AlertDialog.Builder(context)
					.setTitle(R.string.msg_title_select)
					.setSingleChoiceItems(lMessageItems, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									selected = which;
								}
							})
					.setPositiveButton(ctx.getString(R.string.select_btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent;
									if (selected == 0) {
										intent = new Intent(ctx,
												SendMessages.class);
									} else {						
										intent = new Intent(ctx,
												ReadMessages.class);
									}
									ctx.startActivity(intent);
								}
							}).show();
		}
	}
	private boolean readOnly() {
		boolean readOnly = false;
		if (M4Flag.isJoerns() && VStop.curStop != null) {
			// Read-only holds only when M4Flag.isJoerns is true and the current stop has arrived
			// but is not completed.
			readOnly = (VStop.curStop.hasArrived() 
					&& !VStop.curStop.hasCompleted()) ? true : false;
		}
		return readOnly;
	}
	
}
