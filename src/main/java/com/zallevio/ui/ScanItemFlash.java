/*
 * Wraps an item, or a code built from its parts, for scan matching. The item constructor turns a
 * blank scancode into null, reads the pack number from item field 3 and takes the shipment from
 * the stop. FlashDefs overrides the shipment unless the definition type is "FXA". scanned marks
 * the item and sets its status to OK, or to PN when it has no scancode. Equality compares pack
 * numbers only, and the methods synchronize on the instance.
 */
package com.zallevio.ui;

import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;

public class ScanItemFlash {
	private boolean checked;

	public M4Item item;
	public String scancode;
	public String shipment;
	public String packno;
	public String weight;
	public String dimensions;

	public ScanItemFlash(M4Item item) {
		this.item = item;
		this.scancode = item.getScancode();
		if (this.scancode != null && this.scancode.trim().length() == 0) {
			this.scancode = null;
		}

		if (item.isScanned()) {
			this.checked = true;
		}

		this.packno = item.getStringData(3);
		this.shipment = item.stop.getShipment();

		String[] defs = FlashDefs.getDefs(this.scancode);
		if (defs != null && defs.length > 2) {
			if (!defs[0].equals("FXA")) {
				this.shipment = defs[1];
			}
		}
	}

	public ScanItemFlash(String scanType, String iship, String ipack, String idate) {
		if (idate != null) {
			// Parts are concatenated: type "A", shipment "12", pack "3" and date "X" give "A123X".
			// Without a date, the date is left off. item stays null, so scanned only sets checked.
			this.scancode = scanType + iship + ipack + idate;
			this.shipment = iship;
			this.packno = ipack;
		} else {
			this.scancode = scanType + iship + ipack;
			this.shipment = iship;
			this.packno = ipack;
		}
		
	}

	public synchronized void scanned() {
		checked = true;

		if (item != null) {
			item.setScanned();

			if (this.scancode != null) {
				item.setStatus(M4RetCode.RCT_ICODE_OK);
			} else {
				item.setStatus(M4RetCode.RCT_ICODE_PN);
			}
		}
	}

	public synchronized boolean isChecked() {
		return checked || (item != null && item.isScanned());
	}

	@Override
	public synchronized String toString() {
		return scancode;
	}

	@Override
	public synchronized boolean equals(Object o) {
		boolean isEqual = false;

		ScanItemFlash fitem = (o instanceof ScanItemFlash) ? (ScanItemFlash) o : null;
		String token = this.packno;

		// A null pack number is never equal, not even to itself.
		if (token != null && fitem != null && token.equals(fitem.packno)) {
			isEqual = true;
		}

		return isEqual;
	}
}
