/*
 * Gates a stop's secure notes behind a password dialog. Its OK button is enabled only while the
 * typed text equals M4Profile.getData("VID"), and pressing OK opens a second dialog that shows the
 * notes.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallevio.model.M4Profile;

public class StopUtil {

	TextView lEdit1;
	TextView mEdit1;
	TextView mEdit2;
	String secureNotes;
	Button btnOK;
	Activity activity;
	
	
	public void viewSecureNotes(Activity act, String iSecureNotes) {
		activity = act;
		secureNotes = iSecureNotes;
		View vkeyin = activity.getLayoutInflater().inflate(
				R.layout.keyin_2edit, null);
		
		lEdit1 = (TextView)vkeyin.findViewById(R.id.ledit1);
		mEdit1 = (TextView)vkeyin.findViewById(R.id.edit1);
		lEdit1.setText(R.string.stop_securenotes_pwd);
		// Masks the typed characters as a password.
		mEdit1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEdit1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				String driverId = s.toString();
				// Re-checked on every edit, so removing a character after a match disables OK
				// again.
				btnOK.setEnabled(driverId.equals(M4Profile.getData("VID")));
			}
		});
		
		TextView lEdit2 = (TextView)vkeyin.findViewById(R.id.ledit2);
		TextView mEdit2 = (TextView)vkeyin.findViewById(R.id.edit2);
		// The layout has two rows, and only the first is used here.
		lEdit2.setVisibility(View.GONE);
		mEdit2.setVisibility(View.GONE);
		
		// The positive button only exists after show(), so it is taken from the shown dialog.
		btnOK = new AlertDialog.Builder(activity)
			.setTitle(R.string.stop_securenotes_View)
			.setView(vkeyin)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						popSecureNotes();
					}
				})
				.show()
				.getButton(DialogInterface.BUTTON_POSITIVE);
		// OK starts disabled until the typed text matches.
		btnOK.setEnabled(false);
	}
	
	private void popSecureNotes(){
		new AlertDialog.Builder(activity)
		.setTitle(R.string.stop_securenotes_title)
		.setMessage(secureNotes)
		.setPositiveButton(R.string.btn_ok, null)
		.show();
	}
	

	

}
