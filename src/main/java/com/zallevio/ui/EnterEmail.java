/*
 * Shows a one-field email dialog by reusing a two-field layout with the second row hidden. On OK
 * the text is checked loosely: valid text is trimmed and passed to the caller's Handler, and
 * invalid text opens an error dialog. The Handler is invoked directly on the clicking thread
 * through dispatchMessage rather than queued.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

public class EnterEmail {

	private Handler callback;
	Activity ctx;
	TextView mEdit1;
	String keyinData;

	public EnterEmail(Activity activity, Handler callback) {
		ctx = activity;
		this.callback = callback;
		View vkeyin = activity.getLayoutInflater().inflate(
				R.layout.keyin_2edit, null);
		TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
		lEdit1.setText(activity.getString(R.string.stop_email));
		mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
		mEdit1.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);

		lEdit2.setVisibility(View.GONE);
		mEdit2.setVisibility(View.GONE);

		new AlertDialog.Builder(activity)
				.setTitle(R.string.act_email)
				.setView(vkeyin)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// The builder's positive button dismisses the dialog either way,
								// so after an invalid entry the caller must open a new EnterEmail
								// to retry.
								keyinData = mEdit1.getText().toString();
								if (isValid(keyinData)) {
									done();
								} else {
									new AlertDialog.Builder(ctx)
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.setTitle(R.string.error)
											.setMessage(
													R.string.stop_invalid_email_msg)
											.setPositiveButton(R.string.btn_ok,
													null).show();
								}
							}
						}).show();
	}

	private boolean isValid(String email) {
		return ((email != null) && (email.trim().length() > 5)
				&& (email.contains(".")) && (email.contains("@")));
	}

	private void done() {
		Message msg = callback.obtainMessage();
		msg.obj = keyinData.trim();
		// dispatchMessage calls the handler at once on this thread instead of queueing; msg.obj
		// carries the trimmed address.
		callback.dispatchMessage(msg);
	}
}
