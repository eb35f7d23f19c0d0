/*
 * Shows a three-field entry dialog whose OK button stays disabled until the first two fields hold
 * text. It then sends the current stop's serial number, a fixed "1" and the three filtered values
 * through MobilSend.EnterInfo, and notifies the caller's Handler. Each field's watcher copies its
 * text into a shared string field and re-runs validation, which re-filters all three values every
 * time.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;

import java.util.ArrayList;

public class EnterInfo {
	private Handler callback;
	/**
	 * Latest filtered text of each field; a field that was never edited stays null, so an
	 * untouched third field is added to the sent list as null.
	 */
	String sEdit1, sEdit2, sEdit3;
	Button dialogOk;

	public EnterInfo(Activity activity, Handler icallback) {
		callback = icallback;
		
		LayoutInflater factory = activity.getLayoutInflater();
		View vkeyin = factory.inflate(R.layout.enterinfo, null);
		
		final TextView mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
		mEdit1.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged (Editable s){
				sEdit1 = s.toString();
				validateKeyin();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}
			public void onTextChanged(CharSequence s, int start, int before, int count){
			}		
		});
		
		final TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
		mEdit2.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged (Editable s){
				sEdit2 = s.toString();
				validateKeyin();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}
			public void onTextChanged(CharSequence s, int start, int before, int count){
			}		
		});

		final TextView mEdit3 = (TextView) vkeyin.findViewById(R.id.edit3);
		mEdit3.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged (Editable s){
				sEdit3 = s.toString();
				validateKeyin();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}
			public void onTextChanged(CharSequence s, int start, int before, int count){
			}		
		});
		
		// The positive button is taken from the dialog after show(), because AlertDialog creates
		// its buttons only once shown; it starts disabled until validateKeyin enables it.
		dialogOk = new AlertDialog.Builder(activity)
	    .setTitle(R.string.act_enterinfo)
	    .setView(vkeyin)
	    .setPositiveButton(R.string.status_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no current stop nothing is sent and the Handler is not notified, though the
				// dialog still closes.
				if (VStop.curStop != null){
					ArrayList<String> fieldValues = new ArrayList<String>();
					fieldValues.add(VStop.curStop.stop.serialno);
					fieldValues.add("1");
					fieldValues.add(sEdit1);
					fieldValues.add(sEdit2);
					fieldValues.add(sEdit3);
					MobilSend.EnterInfo(fieldValues);
					// An empty Message only signals that the dialog was confirmed; the entered
					// values travel through MobilSend, not the message.
					callback.sendMessage(callback.obtainMessage());
				}
			}
	    })
	    .show()
	    .getButton(AlertDialog.BUTTON_POSITIVE)
	    ;
		dialogOk.setEnabled(false);
	}
	
	/**
	 * OK is enabled only when the first two values are non-null and non-empty; the third never
	 * matters. For example "A", "B", null enables it, while "A", "" disables it.
	 */
	private void validateKeyin()
	{
		boolean isOK = false;
		sEdit1 = filterInput(sEdit1);
		sEdit2 = filterInput(sEdit2);
		sEdit3 = filterInput(sEdit3);
		if ((sEdit1 != null) && (sEdit1.length() > 0)){
			if ((sEdit2 != null) && (sEdit2.length() > 0))
				isOK = true;
		}
		dialogOk.setEnabled(isOK);
	}

	// replaces pipes and newlines with spaces
	private String filterInput(String keyin)
	{
		// A null value passes through unchanged. replace treats "|" literally, and replaceAll's
		// regex "\n" matches only line feeds, so "a|b\nc" becomes "a b c" while a carriage return
		// is kept.
		String oValue = keyin;
		if (oValue != null)
		{
			oValue = keyin.replace("|", " ");
			oValue = oValue.replaceAll("\n", " ");
		}
		
		return oValue;
	}
}
