/*
 * Wraps one package item for a scan list, either from an M4Item whose stop supplies the shipment
 * and package counts, or from raw prefix, digit and package-number strings with no item attached.
 * scanned() marks the wrapped item and records a status, isChecked() reads that state back, and
 * equals() matches entries by package number alone.
 */
package com.zallevio.utils;

import com.zallevio.managers.FlashDefsManager;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;

import java.util.Vector;

public class ScanItemFlash {

	public String scancode;
	public String packno;
	public String shipment;
	public int totpkgcount;
	public int scannedpkgcount;
	public String length;
	public String width;
	public String height;
	public String weight;
	public String dimensions;
	public M4Item item;
	private boolean checked;
	
	public ScanItemFlash(M4Item item) {
		this.item = item;
		scancode = item.getScancode();
		// A blank scan code is stored as null, which later makes scanned() record RCT_ICODE_PN
		// instead of RCT_ICODE_OK.
		if (scancode!=null && scancode.trim().length()==0) {scancode = null;}
		if (item.isScanned()){checked=true;}
		packno = item.getStringData(3);
		shipment = item.stop.getShipment();
		String[] splitData = FlashDefsManager.getDefs(scancode);
		// The stop's shipment is replaced by the second definition field when more than two fields
		// come back and the first is not "FXA".
		if(splitData!=null && splitData.length>2 && !splitData[0].equals("FXA")){
			shipment = splitData[1];
		}
		totpkgcount = Integer.valueOf(item.stop.getItemCount());
		scannedpkgcount = getScannedCount(item.stop.getItems());
		
	}
	
	/**
	 * Unlike the four-argument form, the scan code here joins only prefix and package number,
	 * leaving digits out.
	 */
	public ScanItemFlash(String prefix, String digits, String pkgno){
		scancode = prefix + pkgno;
		shipment = digits;
		packno = pkgno;
	}	
	public ScanItemFlash(String prefix, String digits, String pkgno, String suffix) {
		if(suffix != null){
			scancode = prefix + digits + pkgno + suffix;	
			shipment = digits;
			packno = pkgno;
		}else{
			scancode = prefix + digits + pkgno;	
			shipment = digits;
			packno = pkgno;
		}
	}
	
	public synchronized int getScannedCount(Vector<M4Item> items) {
		int count = 0;
		for (int x=0; x<items.size(); x++){
			M4Item item = items.get(x);
			if (item.isScanned()){
				count ++;
			}
		}
		return count;
	}

	public synchronized void scanned() {
		checked = true;
		if(item != null){
			item.setScanned();
			if (scancode != null){
				item.setStatus(M4RetCode.RCT_ICODE_OK);
			}else{
				item.setStatus(M4RetCode.RCT_ICODE_PN);
			}
		}
	}
	
	public synchronized boolean isChecked() {
		return checked || (item != null && (item.isScanned() || item.getStatus() >= M4RetCode.RCT_ICODE_OK));
	}
	
	public synchronized String toString() {
		return scancode;
	}

	
	/**
	 * A null packno never matches, so such an entry is not equal even to itself.
	 */
	public synchronized boolean equals(Object obj) {
		ScanItemFlash tmp = (obj instanceof ScanItemFlash) ? (ScanItemFlash)obj : null;
		boolean result = false;
		if (packno != null && tmp != null){
			result =  packno.equals(tmp.packno);
		}

		return result;
	}

	

}
