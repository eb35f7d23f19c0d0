/*
 * Asks for a quantity for a stop and checks it against the stop's field 30, read as a whole
 * number. OK is rewired through CustomListener after show(). A rejected entry leaves the dialog
 * open and shows a warning that clears the field. An accepted entry dismisses the dialog and hands
 * the Handler arg1 = accepted quantity and obj = the typed text, synchronously via
 * dispatchMessage. isValid keeps curValue across attempts, so earlier tries change what a later
 * one may enter.
 */
package com.zallevio.dialogs;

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
import com.zallevio.ui.R;

public class EnterQuantityDialog{
	public AlertDialog dialog;
	public Button dialogOk;
	public TextView mEdit1;
	public String keyinData, preData;
	public M4Stop lstop;
	public int originalValue, curValue;
	public boolean isPickup;
	private Handler callback;
	
	public EnterQuantityDialog(Activity act, M4Stop stop, Handler callback){
		this.callback = callback;
		this.lstop = stop;
		// originalValue and curValue start equal, and only curValue moves afterward.
		this.originalValue = this.curValue = toInt(lstop.getStringData(30));
		// istoptype 2 selects the pickup rule in isValid, and any other type uses the match rule.
		this.isPickup = this.lstop.istoptype == 2;
		
        LayoutInflater factory = act.getLayoutInflater();                 
        final View view = factory.inflate(R.layout.keyin_2edit, null); 
   		TextView tvLabel = (TextView) view.findViewById(R.id.ledit1);
    	tvLabel.setText(act.getString(R.string.stop_qtyordered));
    	this.mEdit1 = (TextView) view.findViewById(R.id.edit1);
    	this.mEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);     	    
    	tvLabel = (TextView) view.findViewById(R.id.ledit2);
    	TextView mEdit2 = (TextView) view.findViewById(R.id.edit2);
    	tvLabel.setVisibility(View.GONE);
    	mEdit2.setVisibility(View.GONE);
    	dialog = new AlertDialog.Builder(act)
        .setTitle(R.string.dlg_title_piece)
        .setView(view)
        .setPositiveButton(R.string.btn_ok, null)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				EnterQuantityDialog.this.dialog.dismiss();
			}
		})
        .show();
    	this.dialogOk = dialog.getButton(Dialog.BUTTON_POSITIVE);
    	// Replacing the button's click listener after show() stops the dialog from closing by
    	// itself; CustomListener dismisses it only on valid input.
    	dialogOk.setOnClickListener(new CustomListener(dialog));
	}

	synchronized private boolean isValid(String data){
		boolean valid = false;
		int cur = toInt(data);
		// Example with curValue 5: a pickup accepts 5 or 7 and moves curValue there, but rejects 3
		// and keeps 5. Otherwise, with originalValue 5, typing 3 is rejected yet still sets
		// curValue to 3, so retrying 3 is then accepted, as is 5.
		if(isPickup){
			valid = cur >= this.curValue;
		}else{
			valid = cur == this.curValue || cur == this.originalValue;
		}
		if(valid || !isPickup){
			curValue = cur;
		}
		return valid;
	}
	
	synchronized private int toInt(String value){
		float fv = 0;
		try{
			fv = Float.parseFloat(value);
		}catch(Exception e){			
		}
		// Parses as a float and truncates toward zero, so "7.9" gives 7, "-2.5" gives -2, and
		// empty, null or non-numeric text gives 0.
		return (int) fv;
	}
	
	public class CustomListener implements View.OnClickListener {
	    private final Dialog dialog;
	    public CustomListener(Dialog dialog) {
	        this.dialog = dialog;
	    }
	    public synchronized void onClick(View v) {
	    	keyinData = mEdit1.getText().toString();
	    	if(isValid(keyinData)){
	    		this.dialog.dismiss();
	    		Message msg = EnterQuantityDialog.this.callback.obtainMessage();
	    		msg.arg1 = EnterQuantityDialog.this.curValue;
	    		msg.obj = EnterQuantityDialog.this.keyinData;
	    		EnterQuantityDialog.this.callback.dispatchMessage(msg);
	    	}else{
	    		new AlertDialog.Builder(v.getContext())
	    		.setTitle(R.string.alert_warning_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.dlg_msg_piece)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				mEdit1.setText("");	
	    			}
	    		})
	    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mEdit1.setText("");
					}
				})
	    		.show();
	    	}
	    }
	}
}
