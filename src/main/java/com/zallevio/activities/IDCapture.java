/*
 * Collects ID card details (first and last name, ID number, jurisdiction and ID type) for the scan
 * code passed in the starting intent. Text watchers copy each field into a matching string, and
 * the spinner stores the chosen type index. Done requires both names and the ID number, turns line
 * breaks into spaces, writes the details into the current stop and finishes. Back asks whether to
 * undo the scan. finish always returns RESULT_OK with the scan code and the unscan flag.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

public class IDCapture extends Activity {

	/**
	 * Static, so each onCreate replaces the views held by any earlier instance.
	 */
	public static EditText fName, lName, idNumber, jurisdictionID ;
	/**
	 * The mirrors start as empty strings, so replaceAll and setIDExtraData always get non-null
	 * text, even for a field never edited.
	 */
	public String scanCode,fNameStr = "", lNameStr = "", idNumberStr = "", jusrisdictionIDStr = ""; 
	public String[] idTypeChoices;
	/**
	 * Index into idTypeChoices; it starts at 0, so the first type is used if the spinner never
	 * reports a selection.
	 */
	public int selectedIDType;
	public boolean unScan;
	public Intent data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.idcapture);
		
		Intent intent = getIntent();
		if (intent != null) {
			// scanCode stays null when the extra is absent and is handed back unchanged in finish.
			scanCode = intent.getStringExtra("scancode");	
		}
		
		fName = (EditText) findViewById(R.id.EditText01);
		lName = (EditText) findViewById(R.id.EditText02);
		idNumber = (EditText) findViewById(R.id.EditText03);
		jurisdictionID = (EditText) findViewById(R.id.EditText04);
		
		
		fName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Called after every edit, so fNameStr always matches the field when Done is
				// pressed.
				fNameStr = s.toString();
				
			}
		});
		
		lName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Same mirroring for the last name.
				lNameStr = s.toString();
				
			}
		});
		
		idNumber.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Same mirroring for the ID number.
				idNumberStr = s.toString();
				
			}
		});
		
		jurisdictionID.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Same mirroring for the jurisdiction, which Done does not require.
				jusrisdictionIDStr = s.toString();
				
			}
		});
		
		//get and fill idtype list
		idTypeChoices = getIDTypeList();
		Spinner s = (Spinner) findViewById(R.id.Spinner01);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, idTypeChoices);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int pos, long arg3) {
				// Stored as a position, so it indexes idTypeChoices directly in setIDDetails.
				selectedIDType = pos;
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
			
		});
		// Applies the stored index, 0 for a new instance, as the initial spinner choice.
		s.setSelection(selectedIDType);
		
		Button doneBtn = (Button) findViewById(R.id.Button01);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// done button in ID capture
				if (TextUtils.isEmpty(fName.getText()) || TextUtils.isEmpty(lName.getText()) || TextUtils.isEmpty(idNumber.getText())) {
					// The dialog leaves the activity open so the user can fill the missing field.
					popIncompleteID();
				}
				else {
					//if everything complete.
					//replace line breaks with spaces
					fNameStr = fNameStr.replaceAll("\n", " ");
					lNameStr = lNameStr.replaceAll("\n", " ");
					idNumberStr = idNumberStr.replaceAll("\n", " ");
					jusrisdictionIDStr = jusrisdictionIDStr.replaceAll("\n", " ");
					// Runs before finish so that an unScan set by a failed update is included in
					// the result.
					setIDDetails();
					finish();
				}
			}
		});
	}
	
	
	/**
	 * Every exit, Done or confirmed back, returns RESULT_OK with the scan code. Callers tell them
	 * apart by the unscan flag, which the back confirmation or a failed ID update sets.
	 */
	@Override
	public void finish() {
		// Prepare data intent 
		data = new Intent();
		data.putExtra("scancode", scanCode);
		// false unless the back confirmation or setIDDetails set it.
		data.putExtra("unscan", unScan);
		// Activity finished ok, return the data
		setResult(RESULT_OK, data);
		super.finish();
	} 
	
	
	
	//get and return id types
	private synchronized String[] getIDTypeList() {
		// The profile list is used only when it has at least five characters; anything shorter or
		// null falls back to the string resource.
		String ids = M4Profile.getData("IDNUMBERLIST");
		if(ids==null || ids.length()<5) ids = getString(R.string.id_capture_types);
		// Example: "A,B,C" gives three choices; a list with no comma becomes a single choice.
		if(ids.contains(","))
			return ids.split(",");	
			
		
		return new String[]{ids};
	}
	
	/**
	 * Cancellable, and its OK button only closes the dialog.
	 */
	private synchronized void popIncompleteID() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.id_capture_incomp_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.id_capture_incomp_msg)
		.setCancelable(true)
		.setPositiveButton(R.string.btn_ok, null)
		.show();
	}
	
	/**
	 * Yes marks the scan for undo and finishes; No closes the dialog and keeps the form open.
	 */
	private synchronized void confirmUnscanPopup(){

		new AlertDialog.Builder(this)
		.setTitle(R.string.id_capture_fail_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.id_capture_fail_msg)
		.setCancelable(true)

		.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				unScan = true;
				finish();
			}
		})
		.setNegativeButton(R.string.btn_no, null)
		.show();
	}

	@Override
	public void onBackPressed() {
		// Back never closes the screen directly; it only opens the confirmation.
		confirmUnscanPopup();
	}
	

	
//update ID card info in current stop
	private synchronized void setIDDetails() {
		try {
			// Any exception while updating the current stop is printed and marks the scan to be
			// undone, so the caller does not treat the ID data as saved.
			VStop.getCurM4Stop().setIDExtraData(idTypeChoices[selectedIDType], idNumberStr, fNameStr, lNameStr, jusrisdictionIDStr);

		} catch (Exception e) {
            e.printStackTrace();
            unScan = true;
		}	
	}
}
