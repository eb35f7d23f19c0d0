/*
 * Shows a comment dialog for a picture, optionally with a spinner of comment choices or picture
 * types, and returns the result in the "comments" extra. onCreate picks the choices from the
 * current stop and the profile, the spinner listener keeps selection current, and either button
 * ends through donePicture. Done sends the chosen entry and the typed text joined by "^"; Cancel
 * sends comments unchanged, the empty string.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.view.VStop;

public class PictureDialog extends Activity {
    
    /**
     * Index into choices; stays 0 until the spinner reports a selection, so Done with no change
     * uses the first entry.
     */
    public int selection;
    public EditText mTxt;
    public String comments = "";
    public String[] choices = null;
    
    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// A missing reftype reads as 0, so the picture-type choices apply only when the caller
		// passes 2.
		int reftype = getIntent().getIntExtra("reftype", 0);
		
		VStop stop = VStop.curStop;
		if(stop != null) {
			M4Stop m4stop = stop.stop;
			// Stop type 1 with an FXO order gets the flash comment list; the picture-type branch
			// below can replace it.
			if(m4stop.istoptype == 1 && m4stop.isFXOOrder()){
				choices = getResources().getStringArray(R.array.flash_comments);
			}
		}
		    
		// picture types by stop type: 1/7 delivery, 2/8 pickup
		if(M4Flag.takePictureByType() && reftype == 2 ){
			String pickupAImageTypes = M4Profile.getData("PICKUPIMAGETYPES");
			String deliveryAImageTypes = M4Profile.getData("DELIVERYIMAGETYPES");
			if(VStop.curStop != null && (VStop.curStop.stop.istoptype == 1 || VStop.curStop.stop.istoptype == 7 )){
				// Profile lists shorter than three characters are ignored in favour of the
				// built-in array.
				if(deliveryAImageTypes != null && deliveryAImageTypes.length() >= 3){
					choices = M4Util.getDisplayImageTypes(deliveryAImageTypes);
				}else{
					choices = getResources().getStringArray(R.array.rosenau_del_pic_types);
				}
			}else if(VStop.curStop != null && (VStop.curStop.stop.istoptype == 2 || VStop.curStop.stop.istoptype == 8 )){
				if(pickupAImageTypes != null && pickupAImageTypes.length() >= 3){
					choices = M4Util.getDisplayImageTypes(pickupAImageTypes);
				}else{
					choices = getResources().getStringArray(R.array.rosenau_pu_pic_types);
				}
			}
		}
		
		
		View layout = getLayoutInflater().inflate(R.layout.comments, null);
		
		Spinner spin = (Spinner) layout.findViewById(R.id.spinner1);
		// With no choices the spinner and its label are hidden and Done returns only the typed
		// text after "^".
		if(choices != null && choices.length > 0) {
		    ArrayAdapter<String> adp=new ArrayAdapter<String>(this,
			    android.R.layout.simple_spinner_item, choices);
		    adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spin.setAdapter(adp);
		    spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				    PictureDialog.this.selection = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			    
			}
		    });
		} else {
			TextView textView1 = (TextView)  layout.findViewById(R.id.textview1);
			textView1.setVisibility(View.GONE);
		    spin.setVisibility(View.GONE);
		}
		mTxt = (EditText) layout.findViewById(R.id.comments_edit);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.comments_title);
		// Not cancelable, so the dialog ends only through Done or Cancel, both of which finish the
		// activity.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.btn_done, new DialogInterface.OnClickListener() {			
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			if(choices != null)
			    comments = choices[selection];
			
			// Example: choice "A" and text "dent" give "A^dent"; with no choices the result is
			// "^dent".
			comments = comments + "^" + mTxt.getText().toString();
			donePicture();
		    }
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				donePicture();
			}
		});
		builder.create().show();
    }
    
    private synchronized void donePicture() {
		Intent i = new Intent();
		i.putExtra("comments", comments);
		// RESULT_OK is sent for both buttons; Cancel is told apart only by the comments value.
		setResult(RESULT_OK, i);
		this.finish();
    }
}
