/*
 * Builds and checks package scan entries, either from a raw scan code or from a manual key-in
 * dialog, and passes key-in results to an ItfScanItem. The constructor takes default shipment,
 * package and date from the static current stop and item. popKeyin copies those defaults into the
 * key-in fields, and every package edit re-runs validateKeyin to switch the OK button.
 * isValidScancode parses a code with FlashDefs and returns null for anything it rejects; the popup
 * methods show the matching toast.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.util.M4Util;

import java.util.Date;

public class ScanTool {
	private Activity activity;
	ItfScanItem itemProcess;
	FlashDefs fxo;
	String curShipment, curPkgTrk, curDate, scanType;
	String keyinShipment, keyinPackage, keyinDate;
	static final int layout_add 	= R.layout.scanitemadd_flash;
	static final int layout_keyin = R.layout.scanitemkeyin_flash;
	Button dialogOk;
	

	public ScanTool(Activity iact, ItfScanItem itemProcess) {
		activity = iact;
		this.itemProcess = itemProcess;
		fxo = new FlashDefs();
		// When no stop is selected, all defaults stay null, so the key-in dialog starts empty.
		if (VStop.curStop != null) {
			// default parameters for keyin
			curShipment = VStop.curStop.stop.getShipment();
			curPkgTrk   = (VItem.curItem != null) ? VItem.curItem.getPkgTrk() : null;
			// scan current selected item
			if (VItem.curItem != null) {
				String itemScancode = VItem.curItem.getScancode();
				String[] defs = FlashDefs.getDefs(itemScancode);
				// A code whose first part is FXA keeps the stop's shipment; any other parsed code
				// replaces it with its own second part.
				if (defs != null && !defs[0].equals("FXA"))	curShipment = defs[1];
			}
			// query date
			Date today = new Date();
			String sYYYYMMDD = M4Util.Dttm(today.getTime());
			scanType = VStop.curStop.stop.getScanType();
			// Only FXF stops get a default date; other types leave curDate null. It joins
			// characters 4–6, 6–8 and 2–4 of the formatted timestamp.
			if (scanType != null && scanType.equals("FXF")) {
				// MMDDYY
				curDate = sYYYYMMDD.substring(4, 6)
								+ sYYYYMMDD.substring(6, 8)
								+ sYYYYMMDD.substring(2, 4);
			}
		}
	}

	public void popKeyin() {
			LayoutInflater factory = activity.getLayoutInflater();
			final View vkeyin = factory.inflate(layout_keyin, null);
			final TextView mEdit1 = (TextView) vkeyin.findViewById(R.id.edit1);
			mEdit1.setText(curPkgTrk);
			final TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
			mEdit2.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					keyinPackage = s.toString();
					validateKeyin();
				}
			});
			// dialogOk must be set before the user can type, because each package edit calls
			// validateKeyin, which switches this button.
			dialogOk = new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.scanitem_keyin))
					.setView(vkeyin)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ScanItemFlash item = new ScanItemFlash(scanType, keyinShipment, keyinPackage,keyinDate);
									itemProcess.validateItem(item);
								}
							}).show().getButton(DialogInterface.BUTTON_POSITIVE);
			// OK stays disabled until the typed package passes fxo.isValidKeyin.
			dialogOk.setEnabled(false);
			// Setting these after show() is enough, since they are read only when OK is clicked
			// and the dialog never edits them.
			keyinDate = curDate;
			keyinShipment = curShipment;
	}

	public void validateKeyin() {
		boolean isOK = fxo.isValidKeyin(keyinPackage);
		dialogOk.setEnabled(isOK);
	}

	public ScanItemFlash isValidScancode(String scancode) {
		ScanItemFlash sitem = null;
		if (scancode != null && scancode.length() <= 34) {
			String[] codes = FlashDefs.getDefs(scancode);
			// A four-part result is accepted only as FXF and keeps its date; a three-part one only
			// as FXP, FXO or FXA with a null date. Shipment and package must both pass fxo.isValid
			// for that type.
			if (codes != null && codes.length == 4) {
				String type 	 = codes[0];
				String shipment = codes[1];
				String spackage = codes[2];
				String sdate 		= codes[3];
				if (type != null && type.equals("FXF") 
						&& fxo.isValid(type, shipment) && fxo.isValid(type, spackage)) {
					sitem 			= new ScanItemFlash(type, shipment, spackage, sdate);
				}
			} else if (codes != null && codes.length == 3) {
				String type = codes[0];
				String shipment = codes[1];
				String spackage = codes[2];
				if (type != null && (type.equals("FXP") || type.equals("FXO") 
						|| type.equals("FXA")) 
						&& fxo.isValid(type, shipment) && fxo.isValid(type, spackage)) {
					sitem 			= new ScanItemFlash(type, shipment, spackage, null);
				}
			}
		}
		return sitem;
	}

	public void popupNotMatch() {
		Toast.makeText(activity, R.string.scanitem_code_notmatch,
				Toast.LENGTH_LONG).show();
	}

	public void popupNotFound() {
		Toast.makeText(activity, R.string.scanitem_code_notfound,
				Toast.LENGTH_LONG).show();
	}

	public void popupInvalid() {
		Toast.makeText(activity,
				R.string.scanitem_err, Toast.LENGTH_LONG)
				.show();
	}
	
	public void popupScanned() {
	}
}
