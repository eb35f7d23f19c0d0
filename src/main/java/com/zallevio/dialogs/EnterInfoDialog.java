/*
 * Collects three free-text entries for the current stop, sends them through MobilSend.EnterInfo,
 * then posts an empty message to the caller's Handler. Each field's watcher stores its text in
 * sEdit1..3 and calls validateKeyin. validateKeyin replaces separators and enables OK only when
 * the first two entries are non-empty, so the third is optional. When VStop.curStop is null, OK
 * sends nothing and notifies no one, though the dialog still closes.
 */
package com.zallevio.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import java.util.ArrayList;

public class EnterInfoDialog {
	/**
	 * Each stays null until its field is edited, so an untouched third field is sent as null in
	 * the list.
	 */
	public String sEdit1, sEdit2, sEdit3;
	public Button dialogOk;
	private Handler callback;
	public EnterInfoDialog(Activity act, Handler callback) {
		this.callback = callback;
		
        LayoutInflater factory = act.getLayoutInflater();
        final View view = factory.inflate(R.layout.enterinfo, null);
       	TextView mEdit1 = (TextView) view.findViewById(R.id.edit1);
    	mEdit1.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				sEdit1 = s.toString();
				validateKeyin();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
       	TextView mEdit2 = (TextView) view.findViewById(R.id.edit2);
    	mEdit2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				sEdit2 = s.toString();
				validateKeyin();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
       	TextView mEdit3 = (TextView) view.findViewById(R.id.edit3);
       	mEdit3.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				sEdit3 = s.toString();
				validateKeyin();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
       	
        // dialogOk is taken from the shown dialog and disabled right after, so OK starts disabled
        // until both required fields have text.
        dialogOk= new AlertDialog.Builder(act)
        .setTitle(R.string.act_enterinfo)
        .setView(view)
        .setPositiveButton(R.string.status_btn_ok, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int whichButton) {
        		if(VStop.curStop != null){
	        		// The list is positional: stop serial number, the literal "1", then the three
	        		// entries in field order.
	        		ArrayList<String> lst = new ArrayList<String>();
	        		lst.add(VStop.curStop.stop.serialno); //0:Stop Serial No.
	        		lst.add("1");
	        		lst.add(sEdit1);
	        		lst.add(sEdit2);
	        		lst.add(sEdit3);
	        		MobilSend.EnterInfo(lst);
	        		EnterInfoDialog.this.callback.sendMessage(EnterInfoDialog.this.callback.obtainMessage());
        		}
        	}
        }).show().getButton(Dialog.BUTTON_POSITIVE);
        dialogOk.setEnabled(false);
	}

	private synchronized void validateKeyin(){
		boolean enb = false;
		sEdit1 = filterInput(sEdit1);
		sEdit2 = filterInput(sEdit2);
		sEdit3 = filterInput(sEdit3);
		// Filtering runs first and only length is checked, so a field holding just "|" becomes " "
		// and still counts as filled.
		if(sEdit1 != null && sEdit1.length() > 0 && sEdit2 != null && sEdit2.length() > 0)enb = true;
		dialogOk.setEnabled(enb);
	}
	
	private synchronized String filterInput(String str){
		if(str != null){
			// Each "|" and each newline becomes a space, so the joined values keep one line each;
			// null passes through unchanged.
			str = str.replace("|", " ");
			str = str.replaceAll("\n", " ");			
		}
		return str;
	}
}
