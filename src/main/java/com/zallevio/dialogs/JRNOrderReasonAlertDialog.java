/*
 * Shows a non-cancelable alert at most once for each run of calls with the same stop serial
 * number. popAlert records the last serial alerted and skips a repeat of it, and Clear resets the
 * record so the next call shows again.
 */
package com.zallevio.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.zallevio.ui.R;

public class JRNOrderReasonAlertDialog {
	private static String stopSerialno;
	synchronized public static void Clear(){
		JRNOrderReasonAlertDialog.stopSerialno = null;
	}
	synchronized public static void popAlert(Context context, int title, int msg, String stopSerialno){
		// A null serial with nothing stored shows the alert and stores null, so the next null call
		// shows it again.
		if(JRNOrderReasonAlertDialog.stopSerialno == null || !JRNOrderReasonAlertDialog.stopSerialno.equals(stopSerialno)){
			JRNOrderReasonAlertDialog.stopSerialno = stopSerialno;
			new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(R.string.btn_ok, null)
			.setCancelable(false)
			.show();
		}
	}
}
