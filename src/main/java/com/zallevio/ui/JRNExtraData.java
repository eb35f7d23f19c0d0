/*
 * Wraps one item's extra-data map so screens can read and update its attributes, check a scanned
 * label against the stored values, build a pipe-delimited label string and format text about a
 * stop. The constructor loads the map and makes sure it has a serial-number entry. The setters
 * write each value both to the local map and to the item, under a "JRN_" prefixed key, so the two
 * stay in step. The static helpers need only a stop: one gathers indicator icons across the stop
 * and its linked stops, and two format its contact and location details. getValidateValues and
 * getScannedValues return arrays in the same ValidateAttrs order, so callers can compare them
 * index by index.
 */
package com.zallevio.ui;

import android.content.Context;

import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//-------------------------------------------------------------------------
// JRN
//-------------------------------------------------------------------------
public class JRNExtraData {
	
	/**
	 * Never null after the constructor has run, since it creates an empty map when the item
	 * returns none; most getters still check for null.
	 */
	private Map <String, String> data;
	/**
	 * Item that owns the extra data; every setter also writes to it using the "JRN_" prefixed key.
	 */
	private M4Item	item;

	// indexes into ItemAttrs used for validation
	public static int[] ValidateAttrs = {
		1, 		// MaterialCode
		5, 		// ValuationType
		17,		// OwnerOfEqID
		18		// OwnerOfEqName
	};
	/**
	 * Length of the arrays returned by getValidateValues and getScannedValues, currently 4.
	 */
	public static final int MAX_ValidateIDs = ValidateAttrs.length;
	
	/**
	 * Field order of the pipe-delimited label: getQRTag writes values in this order and
	 * getScannedValues reads fields by these same positions, so inserting or reordering an entry
	 * shifts every later field on both sides.
	 */
	public static final String[] ItemAttrs = {
		"BarcodeType", 		// 0		
		"MaterialCode", 	// 1
		"MaterialDescription", // 2
		"Weight", 			// 3
		"JserialNumber", 	// 4 (Scancode)
		"ValuationType", 	// 5
		"UsageStatus", 		// 6
		"AvailabilityStatus",// 7
	    "OperationStatus", 	// 8
	    "IsCustomerOwned", 	// 9
	    "CustomerNumber", 	// 10
	    "CustomerName", 	// 11
	    "IsVendorOwned", 	// 12
	    "VendorNumber", 	// 13
	    "VendorName", 		// 14
	    "PlantID", 			// 15
	    "SLOCID", 			// 16
	    "OwnerOfEqID", 		// 17 
	    "OwnerOfEqName", 	// 18 
	    "Message", 			// 19
	    "DateLabelPrinted", // 20
	    "UserID", 			// 21
	    "Manufacturer", 	// 22
	    "ModelNumber", 		// 23
	    "ManufacturerWarranty",// 24
	    "CustomerWarranty", // 25
	};
	public static final int MAX_ItemAttrs = ItemAttrs.length;
	
	/**
	 * Keys read from a stop's extra data by getStopInfoHeader and getStopInfo; positions match the
	 * Stop_ constants below.
	 */
	private static final String[] StopAttrs = {
		"ContactTitle",	// Mr/Dr 0
		"ContactName",  // 1
		"PatientName",  // 2
		"PatientNbr",   // 3
		"ExtID",        // ID  4
		"BldgNbr",		// 5
		"FloorNbr",		// 6
		"RoomNbr",		// 7
		"SoldToName",	// 8
		"ShipToName",	// 9
		"StorageLocation" // 10
	};
	/**
	 * Positions in StopAttrs; these must change together with that array.
	 */
	public static final int Stop_ContactTitle = 0;
	public static final int Stop_ContactName = 1;
	public static final int Stop_PatientName = 2;
	public static final int Stop_PatientNbr = 3;
	public static final int Stop_PatientExtID = 4;
	public static final int Stop_BldgNbr = 5;
	public static final int Stop_FloormNbr = 6;
	public static final int Stop_RoomNbr = 7;
	public static final int Stop_SoldToName = 8;
	public static final int Stop_ShipToName = 9;
	public static final int Stop_StorageLocation = 10;
	
	/**
	 * Paired by position with IndicatorIcons: showIndicators takes the icon at the same index as
	 * the key, so both arrays need the same length and order.
	 */
	private static final String[] Indicators = {
		"JRN_ESD",
		"JRN_HomeActivityInd",
		"JRN_ShipmentInd",
		"JRN_SpecialHandlingInd"
	};
	private static final int[] IndicatorIcons = {
		R.drawable.jrn_esd4,
		R.drawable.jrn_home,
		R.drawable.jrn_shipment,
		R.drawable.jrn_notes
	};
	private static final int MAX_Indicators = Indicators.length;
	
	private static final String KEY_ESD = "JRN_ESD";
	private static final String KEY_HOME = "JRN_HomeActivityInd";
	private static final String KEY_SHIP = "JRN_ShipmentInd";
	private static final String KEY_NOTE = "JRN_SpecialHandlingInd";
	/**
	 * Key prefix getAltProds uses to gather every alternate-product entry from the item.
	 */
	private static final String KEY_AltProduct = "JRN_AltProd";
	/**
	 * Base names only; the stop formatters append the digits 1 to 4, giving keys such as
	 * "ContactName1" and "ContactPhone1".
	 */
	private static final String KEY_ContactPhone = "ContactPhone";
	private static final String KEY_ContactName = "ContactName";
	private static final String KEY_StorageLocation = "StorageLocation";
	private static final String KEY_ShipToName = "ShipToName";
	private static final String KEY_SoldToName = "SoldToName";
	public static final String KEY_OrdReason = "JRN_OrdReason";
	public static final String KEY_SVCInstalled = "SVCInstalled";
	public static final String KEY_SVCPickedup = "SVCScancode";
	/**
	 * Key under which the local map holds the serial number; the constructor seeds it from the
	 * item's scancode.
	 */
	public static final String KEY_Scancode = "scancode";
	
	public static final String KCI_TAG = "21V"; 
	public static final String ValuationType_Customer = "CUSTOMER";
	public static final String JRN_OwnerOfEqID = "OwnerOfEqID";
	public static final String JRN_OwnerOfEqName = "OwnerOfEqName";
	public static final String JRN_UnitOfMeasure = "UnitOfMeasure";
	public static final String JRN_MATLGRP = "MATLGRP";
	public static final String JRN_O2Pickup = "O2Pickup";
	public static final String JRN_O2Dropoff = "O2Dropoff";
	public static final int O2TANKS_MIN = 6;
	public static final int O2TANKS_MAX = 20;
	private static final String MATLGROUP_O2TANKS = "O2_TANKS";
	
	/**
	 * Shared by getQRTagDefault; the fields are not zero-padded, so hour 9 and minute 5 print as
	 * "9:5", followed by the numeric offset and the zone name.
	 */
	private static final SimpleDateFormat fmtDate = new SimpleDateFormat("M/d/yyyy H:m:s 'GMT'Z (z)");

	/**
	 * Positions in ItemAttrs: 1 is MaterialCode, 4 the serial field of a scan, 5 ValuationType, 17
	 * and 18 the owner ID and name.
	 */
	private static final int ITEM_MATERIAL = 1;
	public static final int ITEM_OWNEREQID = 17;
	public static final int ITEM_OWNEREQNAME = 18;
	private static final int ITEM_VALTYPE = 5;
	private static final int ITEM_SCANCODE = 4;
	
	/**
	 * Set by getScannedValues: field 4 of a delimited scan, or the whole text of a plain scan,
	 * trimmed and uppercased; reset to null at the start of each call.
	 */
	public String scannedScancode;
	
	/**
	 * If the map is missing or has no "scancode" key, the item's scancode is written to the item
	 * under "JRN_scancode" and into the local map, which is created when null; the item write
	 * comes first so it happens even when there is no map yet.
	 */
	public JRNExtraData(M4Item item) {
		this.item = item;
		this.data = item.getMatchedExtraData("JRN_");
		String serialno = item.getScancode();
		if (this.data == null || !this.data.containsKey(KEY_Scancode)) {
			item.putItemExtraData("JRN_" + KEY_Scancode, serialno);
			if (data == null)
				data = new HashMap<String, String>();
			data.put(KEY_Scancode, serialno);
		}
	}
	
	/**
	 * Both look up by ItemAttrs names; a missing key gives null.
	 */
	public String getMaterialCode() { return data != null ? data.get(ItemAttrs[ITEM_MATERIAL]) : null; }
	public String getValuationType() { return data != null ? data.get(ItemAttrs[ITEM_VALTYPE]) : null; }
	/**
	 * Exact, case-sensitive match against "CUSTOMER"; a null or lowercase value gives false.
	 */
	public boolean isCustomer() {
		String valuationType = getValuationType();
		return ValuationType_Customer.equals(valuationType); 
	}

	/**
	 * The key constants equal ItemAttrs[18] and ItemAttrs[17], so these read the same entries
	 * getValidateValues checks.
	 */
	public String getOwnerEqName() { return data != null ? data.get(JRN_OwnerOfEqName) : null; }

	public String getOwnerEqID() { return data != null ? data.get(JRN_OwnerOfEqID) : null; }

	/**
	 * Builds a new map each call; only ten fields are set, so others such as Weight or the
	 * customer and vendor fields are absent and become empty in getQRTag. The date is the current
	 * time and the user comes from the profile entry "VID".
	 */
	public Map <String,String>getQRTagDefault() {
		Map <String,String> values = new HashMap<String, String>();
		values.put(ItemAttrs[0], "CHT-PU");	// Barcode Type
		values.put(ItemAttrs[1], getMaterialCode());	// Material Code
		values.put(ItemAttrs[2], item.getStringData(4));  // DESCRIPTION
		values.put(ItemAttrs[4], item.getScancode());	// Scancode
		values.put(ItemAttrs[5], getValuationType()); // ValuationType
		values.put(ItemAttrs[6], "Used");	// usage status
		values.put(ItemAttrs[7], "ESTO");	// avail status
		values.put(ItemAttrs[8], "Dirty");	// ops status
		values.put(ItemAttrs[20], fmtDate.format(new Date())); // current date
		values.put(ItemAttrs[21], M4Profile.getData("VID")); // USER
		return values;
	}
	
	/**
	 * For each ValidateAttrs position, reads the stored value and trims and uppercases it; a
	 * missing key leaves null in that slot.
	 */
	public String []getValidateValues() {
		 String[] validateValues = new String[MAX_ValidateIDs];
		 for (int ii=0; ii < MAX_ValidateIDs; ii++) {
			 String name = ItemAttrs[ValidateAttrs[ii]];
			 String value = data.get(name);
			 if (value != null)
			     value = value.trim().toUpperCase();
			 validateValues[ii] = value;
		 }
		 return validateValues;
	}
	/**
	 * A scan containing "|" is split into fields and the fields at the ValidateAttrs positions are
	 * returned normalized, with null for positions past the end. Example: "A|b |C|D|E|f" gives six
	 * fields, so the result is {"B","F",null,null} and scannedScancode is "E". Text without "|"
	 * returns a null array and the whole text becomes scannedScancode.
	 */
	public String []getScannedValues(String scanText) {
		 scannedScancode = null;
		 String[] scannedValues = null;
		 if (scanText == null || scanText.contains("|")) {
			 scannedValues = new String[MAX_ValidateIDs];
			 String[] arrScanTexts = M4Util.splitString(scanText, "|");
			 int numScanText = arrScanTexts != null ? arrScanTexts.length : 0;
			 for (int ii=0; ii < MAX_ValidateIDs; ii++) {
				 // Positions 17 and 18 need at least 19 fields; shorter scans leave those slots
				 // null.
				 String s = ValidateAttrs[ii] < numScanText ? arrScanTexts[ValidateAttrs[ii]] : null;
				 if (s != null)
				     s = s.trim().toUpperCase();
				 scannedValues[ii] = s;
			 }
			 // Field 4 exists only when there are more than four fields.
			 if (arrScanTexts != null && numScanText > ITEM_SCANCODE) {
				 String jserialno = arrScanTexts[ITEM_SCANCODE];
				 if (jserialno != null)
					 this.scannedScancode = jserialno.trim().toUpperCase();
			}
		 } else
			 scannedScancode = scanText.trim().toUpperCase();
		 return scannedValues;
	}
	/**
	 * numTickets counts the stop itself, so index 0 is the stop and index ii reads
	 * stops.get(ii-1). Returns each matching icon once, in first-seen order, or null when the stop
	 * is null or no indicator is set.
	 */
	public static List<Integer> showIndicators(M4Stop stop) {
		List<Integer> icons = null;
		if (stop != null) {
			final int num = stop.numTickets;
			M4Stop lstop;
			for(int ii = 0; ii < num; ii++) {
				lstop = ii == 0 ? stop : stop.stops.get(ii-1);
			
				for(int idx = 0; idx < MAX_Indicators; idx++) {
					String key = Indicators[idx];
					String value = lstop.getExtraData(key, false);
					// Only the exact value "Y" turns an indicator on.
					if(value != null && value.equals("Y")){
						int icon = IndicatorIcons[idx];
						if (icons == null) {
							icons = new ArrayList<Integer>();
							icons.add(icon);
						} else {
							// Skips icons already added, since several stops can set the same
							// indicator.
							int pos = icons.indexOf(icon);
							if (pos < 0) {
								icons.add(icon);
							}
						}
					}
				}
			}
		}
		return icons;
	}
	
	/**
	 * Exact match against "O2_TANKS"; a missing material group gives false.
	 */
	public boolean showO2Tanks() { 
		String matlGrp = data.get(JRN_MATLGRP);
		return matlGrp != null && matlGrp.equals(MATLGROUP_O2TANKS);
	}
	public String getO2Pickup() { return data.get(JRN_O2Pickup); }
	public String getO2Dropoff() { return data.get(JRN_O2Dropoff); }
	
	public void setO2Pickup(String value) { 
		data.put(JRN_O2Pickup, value);
		item.putItemExtraData("JRN_"+JRN_O2Pickup, value); 
	}
	public void setO2Dropoff(String value) { 
		data.put(JRN_O2Dropoff, value);
		item.putItemExtraData("JRN_"+JRN_O2Dropoff, value); 
	}
	/**
	 * Stores null rather than removing the keys, so the O2 getters then return null.
	 */
	public void clearO2Tanks() { 
		item.putItemExtraData("JRN_"+JRN_O2Pickup, null);
		data.put(JRN_O2Pickup, null);
		item.putItemExtraData("JRN_"+JRN_O2Dropoff, null);
		data.put(JRN_O2Dropoff, null);
	}
	/**
	 * Builds up to five parts: title and name, building/floor/room, patient with external ID,
	 * numbered contacts 1 to 4, storage location, each only when non-blank. Returns null when the
	 * stop, its extra data or the listed map is null; otherwise a string that may be empty.
	 */
	public synchronized static String getStopInfoHeader(Context ctx, M4Stop stop) {
		
		String values = null;
		
		if (stop == null || stop.stopExtraData == null)
			return values;
			
		Map <String, String> data = stop.stopExtraData.listKeyValues("JRN_");
		if (data != null) {
			StringBuffer sb = new StringBuffer();
			// Tracks whether the current line got any text, so a newline follows only a non-empty
			// line.
			boolean toEnd = false;
			String contact_title = data.get(StopAttrs[0]);
			if (contact_title != null && contact_title.trim().length() > 0) {
				sb.append(contact_title + " ");
				toEnd = true;
			}
			String contact = data.get(StopAttrs[1]);
			if (contact != null && contact.trim().length() > 0) {
				sb.append(contact.trim());
				toEnd = true;
			}
			if (toEnd)
				sb.append("\n");
			toEnd = false;
			String building = data.get(StopAttrs[5]);
			if (building != null && building.trim().length() > 0) {
				sb.append(ctx.getString(R.string.jrn_bldg) + ": "+building + " ");
				toEnd = true;
			}
			String floor = data.get(StopAttrs[6]);
			if (floor != null && floor.trim().length() > 0) {
				sb.append(ctx.getString(R.string.jrn_floor) + ": "+floor + " ");
				toEnd = true;
			}
			String room = data.get(StopAttrs[7]);
			if (room != null && room.trim().length() > 0) {
				sb.append(ctx.getString(R.string.jrn_room) + ": "+room);
				toEnd = true;
			}
			if (toEnd)
				sb.append("\n");
			String patientName = data.get(StopAttrs[2]);
			if (patientName != null && patientName.trim().length() > 0) {
				sb.append(ctx.getString(R.string.jrn_patient));
				sb.append(": " + patientName.trim());
			}
			String extId = data.get(StopAttrs[4]);
			if (extId != null && extId.trim().length() > 0) {
				// The external ID goes on the patient line after four spaces, even when no patient
				// name was written.
				sb.append("    " + extId);
			}
			// A contact line needs a non-blank name; a null phone prints as empty, so name "Ann"
			// with no phone gives "Ann ".
			for (int ii=1; ii < 5; ii++) {
				String name = data.get(KEY_ContactName+ii);
				String phone = data.get(KEY_ContactPhone+ii);
				if (name != null && name.trim().length() > 0) {
					phone = phone == null ? "" : phone;
					sb.append("\n" + name + " " + phone);
				}
			}
			String storageLocation = data.get(StopAttrs[10]);
			if (storageLocation != null && storageLocation.trim().length() > 0) {
				sb.append("\n" + ctx.getString(R.string.jrn_storage) + ": "+storageLocation);
			}
			values = sb.toString();
		}
		return values;
	}
	
	/**
	 * Same layout as getStopInfoHeader with ship-to and sold-to lines added at the end; a change
	 * to the shared parts must be made in both.
	 */
	public static String getStopInfo(Context ctx, M4Stop stop) {
		
		String values = null;
		
		if (stop == null || stop.stopExtraData == null)
			return values;
			
		Map <String, String> data = stop.stopExtraData.listKeyValues("JRN_");
		if (data != null) {
			StringBuffer sb = new StringBuffer();
			boolean toEnd = false;
			String contact_title = data.get(StopAttrs[0]);
			if (contact_title != null && contact_title.trim().length() > 0) {
				sb.append(contact_title + " ");
				toEnd = true;
			}
			String contact = data.get(StopAttrs[1]);
			if (contact != null && contact.trim().length() > 0) {
				sb.append(contact.trim());
				toEnd = true;
			}
			if (toEnd)
				sb.append("\n");
			toEnd = false;
			String building = data.get(StopAttrs[5]);
			if (building != null && building.trim().length() > 0) {
				sb.append(ctx.getString(R.string.jrn_bldg) + ": "+building + " ");
				toEnd = true;
			}
			String floor = data.get(StopAttrs[6]);
			if (floor != null && floor.trim().length() > 0) {
				sb.append(ctx.getString(R.string.jrn_floor) + ": "+floor + " ");
				toEnd = true;
			}
			String room = data.get(StopAttrs[7]);
			if (room != null && room.trim().length() > 0) {
				sb.append(ctx.getString(R.string.jrn_room) + ": "+room);
				toEnd = true;
			}
			if (toEnd)
				sb.append("\n");
			String patientName = data.get(StopAttrs[2]);
			if (patientName != null && patientName.trim().length() > 0) {
				sb.append(ctx.getString(R.string.jrn_patient));
				sb.append(": " + patientName.trim());
			}
			String extId = data.get(StopAttrs[4]);
			if (extId != null && extId.trim().length() > 0) {
				sb.append("    " + extId);
			}
			for (int ii=1; ii < 5; ii++) {
				String name = data.get(KEY_ContactName+ii);
				String phone = data.get(KEY_ContactPhone+ii);
				if (name != null && name.trim().length() > 0) {
					phone = phone == null ? "" : phone;
					sb.append("\n" + name + " " + phone);
				}
			}
			String storageLocation = data.get(StopAttrs[10]);
			if (storageLocation != null && storageLocation.trim().length() > 0) {
				sb.append("\n" + ctx.getString(R.string.jrn_storage) + ": "+storageLocation);
			}
			String shipToName = data.get(StopAttrs[9]);
			if (shipToName != null && shipToName.trim().length() > 0) {
				sb.append("\n" + ctx.getString(R.string.jrn_shipto) + ": "+shipToName);
			}
			String soldToName = data.get(StopAttrs[8]);
			if (soldToName != null && soldToName.trim().length() > 0) {
				sb.append("\n" + ctx.getString(R.string.jrn_soldto) + ": "+soldToName);
			}
			values = sb.toString();
		}
		return values;
	}
	/**
	 * Joins the default values in ItemAttrs order with "|", using an empty string for each absent
	 * one, so the 26 fields give 25 separators.
	 */
	public String getQRTag() {
		String tag = null;
		Map <String, String> values = getQRTagDefault();
		if (values != null) {
			StringBuffer sb = new StringBuffer();
			for(String attr: ItemAttrs) {
				String value = values.get(attr);
				value = value == null ? "" : value;
				sb.append(value+"|");
			}
			// Drops the trailing "|" added after the last field.
			tag = sb.toString().substring(0, sb.length()-1);
		}
		return tag;
	}
	/**
	 * The first element is the heading "Alternate Products", so a result has at least two entries;
	 * null when no non-blank value is found. Order follows the map's key iteration.
	 */
	public String[] getAltProds() {
		String[] values = null;
		List <String> lstValues = null;
		Map <String, String>keyValues = item.getMatchedExtraData(KEY_AltProduct);
		if (keyValues != null) {
			String value;
			for(String key:  keyValues.keySet()) {
				value = keyValues.get(key);
				if (value != null && value.trim().length() > 0) {
					if (lstValues == null) {
						lstValues = new ArrayList<String>();
						lstValues.add("Alternate Products");
					}
					lstValues.add(value);
				}
			}
			if (lstValues != null) {
				int num = lstValues.size();
				values = new String[num];
				for(int ii = 0; ii < num; ii++)
					values[ii] = lstValues.get(ii);
			}
		}
		return values;
	}

	public String getSerialno() {
		return data != null ? data.get(KEY_Scancode) : null;
	}
	
	/**
	 * Never returns null: empty when the key is missing, otherwise the trimmed value.
	 */
	public String getUnitOfMeasure() {
		String unit = ""; 
		if (data != null) {
			unit = data.get(JRN_UnitOfMeasure);
			unit = unit == null ? "" : unit.trim();
		}
		return unit;
	}
	public void setSvcInstalled(String value) {
		item.putItemExtraData("JRN_"+KEY_SVCInstalled, value); 
		if (data != null)
			data.put(KEY_SVCInstalled, value);
	}
	/**
	 * Falls back to the serial number, so after clearSvcInstalled stores null this again returns
	 * the serial.
	 */
	public String getSvcInstalled() {
		String s = data != null ? data.get(KEY_SVCInstalled) : null;
		return s == null ? this.getSerialno() : s;
	}
	public void clearSvcInstalled() {
		item.putItemExtraData("JRN_"+KEY_SVCInstalled, null);
		if (data != null)
			data.put(KEY_SVCInstalled, null);
	}
	public void setSvcPickedUp(String value) {
		item.putItemExtraData("JRN_"+KEY_SVCPickedup, value);
		if (data != null)
			data.put(KEY_SVCPickedup, value);
	}
	public String getSvcPickedUp() {
		return data != null ? data.get(KEY_SVCPickedup) : null;
	}
	public void clearSvcPickedUp() {
		item.putItemExtraData("JRN_"+KEY_SVCPickedup, null);
		if (data != null)
			data.put(KEY_SVCPickedup, null);
	}
	/**
	 * Because getSvcInstalled falls back to the serial number, the installed side counts as set
	 * whenever a serial is present.
	 */
	public boolean hasSvcScanned() {
		String svcInstalled = getSvcInstalled();
		String svcPickedUp = getSvcPickedUp();
		return svcInstalled != null && svcInstalled.length() > 0 && svcPickedUp != null && svcPickedUp.length() > 0;
	}
}
