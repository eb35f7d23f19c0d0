/*
 * Asks for an ending mileage in a dialog and reports the outcome to a Handler: arg1 1 with the
 * text in obj when the entry is accepted, and arg1 0 on cancel. The entry is checked against the
 * profile's "BM" start reading. A lower value is rejected once and accepted when the same value is
 * entered again; the static preMileage tracks this across retries. Each retry builds a new
 * Mileage, whose constructor shows the dialog again.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zallevio.model.M4Profile;

public class Mileage {
	private String mileage;
	private Context ctx;
	private Handler callback;
	private EditText eText;
	/**
	 * Last rejected value, kept static because every retry is a new instance; -1 means no
	 * rejection is pending.
	 */
	static int preMileage = -1;

	/**
	 * The dialog appears at once; the context must be an Activity, because createPanel casts it to
	 * get the inflater.
	 */
	public Mileage(Context context, Handler callback) {
		this.callback = callback;
		this.ctx = context;
		
		createPanel();
	}

	private void createPanel() {
		// inflate
		LayoutInflater factory = ((Activity) ctx).getLayoutInflater();
		final View panel = factory.inflate(R.layout.mileage, null);
		// get editText
		eText = (EditText) panel.findViewById(R.id.mileage_edit1);

		// show dialog
		new AlertDialog.Builder(ctx).setTitle(R.string.mileage_title)
				.setView(panel).setPositiveButton(R.string.btn_ok,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								boolean done = false;
								mileage = eText.getText().toString();
								if (mileage != null && mileage.length()>0) {					
									int endMile = 0;
									int startMile = 0;
									
									// Non-numeric input counts as -1 and is always rejected; an
									// unreadable "BM" value leaves the start at 0.
									try {
										endMile = Integer.parseInt(mileage);
									}
									catch (Exception e) { endMile = -1; }
									try {
										startMile = Integer.parseInt (M4Profile.getData( "BM" ));
									}
									catch (Exception e) {}
									
									// Example: with BM 1000, entering 900 shows the error and
									// stores 900. Entering 900 again is accepted and sent, while
									// entering 950 instead stores 950 and warns again.
									if (endMile < startMile) { // invalid
										if (preMileage < 0 || preMileage != endMile) {
											preMileage = endMile;
											new AlertDialog.Builder(ctx)
											.setTitle(R.string.logout_error_title)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setMessage(
													R.string.mileage_err_title)
											.setPositiveButton(
													R.string.btn_ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {															
															new Mileage(ctx, callback);																									
														}
													}).show();
											
										}
										else if (endMile == preMileage) { // same value entered twice: accept
											mileage = String.valueOf(preMileage);
											preMileage = -1;
											done = true;
										}
									}
									else { // valid
										done = true;
										// A valid entry clears any pending rejection, so a later
										// low value again has to be entered twice.
										preMileage = -1;
									}
								}
								else if (M4Profile.isSet("FLG", 9)) {
									// mileage is required
									new AlertDialog.Builder(ctx)
											.setTitle(R.string.mileage_err_title).setIcon(
													android.R.drawable.ic_dialog_alert)
											.setMessage(
													R.string.mileage_err_required)
											.setPositiveButton(
													R.string.btn_ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {															
															new Mileage(ctx, callback);																									
														}
													}).show();
								}
								else done = true;
								// Empty input is accepted as an empty string unless
								// M4Profile.isSet("FLG", 9), which shows the required error and
								// reopens the dialog. Rejected paths send nothing until a later
								// dialog is accepted or cancelled.
								if (done) {
									// transfer message back to ui
									Message msg = callback.obtainMessage();
									msg.arg1 = 1;
									msg.obj = mileage;
									callback.sendMessage(msg);
								}
							}
						}).setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// transfer message back to ui
								Message msg = callback.obtainMessage();
								// Cancel sends arg1 0 with no obj and leaves preMileage unchanged.
								msg.arg1 = 0;
								callback.sendMessage(msg);
							}
						}).show();
	}
}
