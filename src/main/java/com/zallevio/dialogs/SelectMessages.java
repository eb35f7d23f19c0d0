/*
 * Sends the user to reading or sending messages. In Joerns mode at a stop that has been arrived at
 * but not completed, the constructor opens ReadMessages directly. Otherwise it shows a two-item
 * choice, send then read, and OK starts the matching activity.
 */
package com.zallevio.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zallevio.activities.ReadMessages;
import com.zallevio.activities.SendMessages;
import com.zallevio.model.M4Flag;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

/***************************************************************************
 * User is given the choice of sending or reading messages. In Joerns mode
 * while at an arrived, uncompleted stop, messages are opened read-only.
 ***************************************************************************/
public class SelectMessages {

	public final Context ctx;
	/**
	 * Index of the chosen item. It starts at 0 to match the preselected Send item, so pressing OK
	 * without a tap opens SendMessages.
	 */
	public int selected;

	public SelectMessages(Context context) {
		ctx = context;

		if(readOnly()) {
			ctx.startActivity(new Intent(ctx, ReadMessages.class));
		}
		else {
			// Otherwise, set up the basic Select Dialog
			String[] availMessages = {
					ctx.getString(R.string.msg_item_send), 
					ctx.getString(R.string.msg_item_read)
			};
			
			new AlertDialog.Builder(context)
						.setTitle(R.string.msg_title_select)
						.setSingleChoiceItems(availMessages, 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
										selected = which;
							}
						})		
						.setPositiveButton(ctx.getString(R.string.select_btn_ok), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                	// Any index other than 0 opens ReadMessages.
			                	if(selected == 0) ctx.startActivity(new Intent(ctx, SendMessages.class));
			                	else ctx.startActivity(new Intent(ctx, ReadMessages.class));
			                }
						}).show();
		}
	}

	private synchronized boolean readOnly() {
		// All four conditions must hold, and a null current stop means not read-only.
		if(M4Flag.isJoerns() && (VStop.curStop != null) && VStop.curStop.hasArrived() && !VStop.curStop.hasCompleted()) return true;
		else return false;
	}
}
