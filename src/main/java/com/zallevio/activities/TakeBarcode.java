/*
 * Starts a barcode scanner activity and passes its result back to the caller. In single mode, the
 * first scan is returned as the "format" and "contents" extras. In bulk mode ("scanbulk"), each
 * result is added to lScancodes without duplicates and the scanner is started again. When the user
 * cancels, the list is returned as "scancodes" with RESULT_OK. If no scanner can be started, a
 * dialog explains why, and its OK button finishes the activity.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zallevio.model.M4Flag;
import com.zallevio.ui.R;
import com.zallevio.ui.VApplication;

import java.util.ArrayList;
import java.util.Vector;

public class TakeBarcode extends Activity {
	private static final boolean dbg = false;

	private ArrayList<String> lScancodes;

	private boolean scanBulk;
	private long tBefore;
	private long tAfter;
	private Vector<Long> vTimes;
	
	@Override
	public synchronized void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		scanBulk = this.getIntent().getBooleanExtra("scanbulk", false);
		// Scanning goes ahead if an external scanner app is installed or either in-app scanner
		// flag is set; otherwise the no-scanner dialog is shown.
		if (VApplication.isScannerInsalled(this) || M4Flag.useScandit() || M4Flag.useMLKitForScanning()) {
			try {
				scan();
			} catch (Exception e) {
				showDialog(getString(R.string.scan_failed), getString(R.string.scan_failed_msg));
			}
		} else if (!M4Flag.useScandit() && !M4Flag.useMLKitForScanning()) {
			showDialog(getString(R.string.scan_noscanner), 
					   String.format(getString(R.string.scan_noscanner_msg), "Barcode Scanner + Simple app"));
		}
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {
		String contents;
		String format;
		
		if (resultCode == RESULT_OK) {
			contents = intent.getStringExtra("SCAN_RESULT");
			format = intent.getStringExtra("SCAN_RESULT_FORMAT");
			
			if (scanBulk) {
				if (lScancodes == null)
					lScancodes = new ArrayList<String>();
				
				// Duplicate scans are dropped. For example, the scans "A", "B", "A" leave ["A",
				// "B"].
				if (lScancodes.indexOf(contents) < 0) {
					lScancodes.add(contents);
				}
			
				scan();
			}
			else {
				Intent i = new Intent();
			    i.putExtra("format", format);
			    i.putExtra("contents", contents);
			    setResult(RESULT_OK, i);
			    finish();
			}
		} else if (resultCode == RESULT_CANCELED) {
			// A cancel ends the session. The result is RESULT_OK with the collected list, or with
			// no data if nothing was collected, which is always the case in single mode.
			Intent i = null;
			if (lScancodes != null) {
				i = new Intent();
				i.putStringArrayListExtra("scancodes", lScancodes);
			}	
			
			setResult(RESULT_OK, i);
			finish();
		}	
	}
	
	private synchronized void showDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.select_btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The result is never set on this path, so the caller receives the Activity
				// default of RESULT_CANCELED.
				finish();
			}
		});
		builder.show();
	}
	
	private void scan() {
		// call the barcode scanner to scan for us
		Intent i;
		// useScandit takes precedence. Under it, isFlash picks ScanditScanner with "parent" set to
		// 1, and the MLKit flag comes next. Without either flag, the external scan intent action
		// is used.
		if (M4Flag.useScandit()) {
			if (M4Flag.isFlash()) {
				i = new Intent(this, ScanditScanner.class);
				i.putExtra("parent",1);
			}
			else if (M4Flag.useMLKitForScanning()) {
				i = new Intent(this, MLKitScanActivity.class);
			}
			else {
				i = new Intent(this, ScanditScanner.class);
			}
		}
		else if (M4Flag.useMLKitForScanning()) {
			i = new Intent(this, MLKitScanActivity.class);
		}
		else {
			i = new Intent("com.google.zxing.client.android.SCAN");
		}
		
		synchronized (this) {
			startActivityForResult(i, 0);
		}
	}
}
