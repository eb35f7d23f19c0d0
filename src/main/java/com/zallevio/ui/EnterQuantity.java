/*
 * Shows a numeric quantity dialog for one stop and validates the entry before passing it back
 * through the caller's Handler. The starting value is read from the stop's string data at index
 * 30, and the rule depends on stop type: for type 2 (isPickup) any number at least the current
 * value passes, otherwise only the current or original value passes. The OK button gets its own
 * click listener after show(), so a rejected entry keeps the dialog open and raises a warning that
 * clears the field.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallevio.model.M4Stop;

public class EnterQuantity {
	/**
	 * originalValue keeps the stop's starting quantity, while curValue is replaced by every entry
	 * isValid checks.
	 */
	int originalValue, curValue;
	private Handler callback;
	String keyinData;
	String preData;
	M4Stop lstop;
	boolean isPickup;
	TextView mEdit1;
	AlertDialog dialog;
	Button dialogOk;

	public EnterQuantity(Activity activity, M4Stop istop, Handler icallback) {
		callback = icallback;
		lstop = istop;
		curValue = toInt(lstop.getStringData(30));
		originalValue = curValue;
		isPickup = (lstop.istoptype == 2);
		
		LayoutInflater factory = activity.getLayoutInflater();
		View vkeyin = factory.inflate(R.layout.keyin_2edit, null);
		
		TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
		lEdit1.setText(activity.getString(R.string.stop_qtyordered));
		mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
		mEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
		lEdit2.setVisibility(View.GONE);
		mEdit2.setVisibility(View.GONE);

		dialog = new AlertDialog.Builder(activity)
	    .setTitle(R.string.dlg_title_piece)
	    .setView(vkeyin)
	    .setPositiveButton(R.string.btn_ok, null)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface idialog) {
				dialog.dismiss();
			}
		})
	    .show();
		
		// Setting a View listener on the shown button bypasses AlertDialog's automatic dismiss, so
		// the dialog closes only when CustomListener dismisses it after a valid entry.
		dialogOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialogOk.setOnClickListener(new CustomListener(dialog));
	}
	
	/**
	 * curValue is overwritten with the entry whether or not it passes, so a retry is compared with
	 * the last attempt. Non-pickup stop starting at 5: entering 3 fails and sets curValue to 3, a
	 * second 3 then passes as equal to curValue, and 5 passes as equal to originalValue. Pickup
	 * stop starting at 5: 7 passes, 4 fails.
	 */
	private boolean isValid(String keyin)
	{
		boolean status = false;
		int keyinValue = toInt(keyin);
		
		if (isPickup)
		{
			if (keyinValue>=curValue) status = true;
		}
		else if ((keyinValue==curValue)||(keyinValue==originalValue)) status = true;
		
		curValue = keyinValue;
		return status;
	}
	
	class CustomListener implements View.OnClickListener {
	    private final Dialog dialog;
	    public CustomListener(Dialog dialog) {
	        this.dialog = dialog;
	    }
		@Override
		public void onClick(View v) {
			keyinData = mEdit1.getText().toString();

			if (isValid(keyinData)){
				dialog.dismiss();
				Message msg = callback.obtainMessage();
				msg.arg1 = curValue;
				msg.obj = keyinData;
				// dispatchMessage runs the Handler at once on this thread instead of queuing; arg1
				// carries the parsed integer and obj the raw text.
				callback.dispatchMessage(msg);
			}
			else {
				(new AlertDialog.Builder(v.getContext()))
				.setTitle(R.string.alert_warning_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.dlg_msg_piece)
						.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface idialog,
											int which) {
										mEdit1.setText("");
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										mEdit1.setText("");
									}
								})
								.show();
			}
		} 
	};
	
	/**
	 * Parsing through float truncates decimals, so "12.7" gives 12; null or unparsable text is
	 * caught and yields 0.
	 */
	private int toInt(String value) {
		float fValue = 0;
		try {
			fValue = Float.parseFloat(value);
		} catch (Exception e) {
		}
		return (int)fValue;
	}
}
