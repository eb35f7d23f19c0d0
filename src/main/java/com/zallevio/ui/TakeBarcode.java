/*
 * Launches an external scanner through the SCAN intent action and returns what it reads. In single
 * mode, the first result's format and contents are returned as "format" and "contents". In bulk
 * mode ("scanbulk"), the scanner is relaunched after each result and distinct codes are collected,
 * then returned as "scancodes" when the user cancels. A missing scanner or a failed launch shows a
 * dialog whose OK finishes the activity.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Vector;

public class TakeBarcode extends Activity {
	private boolean scanBulk;
	private ArrayList<String> lScancodes;
	private long tBefore = 0;
	private long tAfter = 0;
	private Vector<Long> vTimes;
	private static final boolean dbg = false;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        scanBulk = intent.getBooleanExtra("scanbulk", false);
        // Checks that a scanner app is installed before sending the intent. If none is, the
        // message names the intent action needed.
        if (VApplication.isScannerInsalled(this)){
	        try{
	            scan();
	        }catch (Exception e){
	        	showDialog(getString(R.string.scan_failed), getString(R.string.scan_failed_msg));
	        }
        }else{
        	showDialog(getString(R.string.scan_noscanner),String.format(getString(R.string.scan_noscanner_msg),"com.google.zxing.client.android.SCAN"));
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	Intent data = null;
    	if (resultCode == RESULT_OK){
        	String contents = intent.getStringExtra("SCAN_RESULT");
        	String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
	
        	// Bulk mode keeps scanning until the scanner returns a cancel.
        	if (scanBulk == true){
	        	if (lScancodes == null){
	        		lScancodes = new ArrayList<String>();
	        	}
	        	// Skips duplicates, so scans A, B, A give [A, B].
	        	if (lScancodes.indexOf(contents) < 0)
	        		lScancodes.add(contents);
	        	scan();
        	}else{
	        	data = new Intent();
	        	data.putExtra("format", format);
	        	data.putExtra("contents", contents);
	        	setResult(RESULT_OK,data);
	        	finish();
        	}
    	}else if (resultCode == RESULT_CANCELED){
    		// A cancel still reports RESULT_OK. When nothing was collected, the data intent is
    		// null.
    		if (lScancodes != null){
	        	data = new Intent();
	        	data.putStringArrayListExtra("scancodes",lScancodes);
    		}
        	setResult(RESULT_OK,data);
        	finish();
    	}
    }
    
	private void showDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.select_btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TakeBarcode.this.finish();
			}
		});
		builder.show();
	}

    private void scan(){
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        // Request code 0 is not checked in onActivityResult, so any result is handled as a scan.
        startActivityForResult(intent, 0);
    }

}
