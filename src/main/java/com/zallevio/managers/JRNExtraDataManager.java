/*
 * Wraps one item's "JRN_" extra data in a cached map and answers questions about its material,
 * valuation type, owner, oxygen tanks and service kits. Every setter writes both the cached map,
 * read with unprefixed keys, and the item itself, under the "JRN_"-prefixed key. Scanned codes,
 * plain or "|"-delimited, are turned into trimmed upper-case fields that line up position by
 * position with getValidateValues. getQRTag joins the map built by getQRTagDefault into a
 * "|"-delimited tag. Static helpers work on stops: they collect indicator icons, format stop text
 * with localized labels and store an authorized name on the selected tickets.
 */
package com.zallevio.managers;

import android.content.Context;

import com.zallevio.activities.SelectListTickets;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.model.M4StopData;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.utils.Constants;
import com.zallevio.view.VStop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRNExtraDataManager {
	private M4Item item = null;
	/**
	 * Cached key/value view of the item's JRN_ data; after the constructor runs it is never null,
	 * because a null result is replaced with an empty map.
	 */
	private Map<String, String> data = null;

	/**
	 * Shared formatter for the QR tag timestamp: month, day and four-digit year, hour, minute and
	 * second without padding, then a literal "GMT", the RFC 822 offset and the zone name in
	 * parentheses.
	 */
	private static final SimpleDateFormat fmtDate = new SimpleDateFormat("M/d/yyyy H:m:s 'GMT'Z (z)");

	// scancode taken from the last scan, without leading zeros
	public String scannedScancode;

	/**
	 * Loads the matched data, then back-fills the item's own scancode into both the item and the
	 * cache when the key "scancode" is missing, so getSerialno and the getSvcInstalled fallback
	 * can read it.
	 */
	public JRNExtraDataManager(M4Item item) {
		super();
		this.item = item;
		this.data = item.getMatchedExtraData("JRN_");

		String serialNo = item.getScancode();

		// make sure the scancode is stored at the item level
		if ((data == null) || (!data.containsKey("scancode"))) {
			item.putItemExtraData("JRN_scancode", serialNo);

			if (data == null)
				data = new HashMap<String, String>();

			data.put("scancode", serialNo);
		}
	}

	public synchronized String getMaterialCode() {
		String materialCode = null;
		if (data != null)
			materialCode = data.get(Constants.ItemAttrs[Constants.ITEM_MATERIAL]);

		return materialCode;
	}

	public synchronized String getValuationType() {
		String valuationType = null;
		if (data != null)
			valuationType = data.get(Constants.ItemAttrs[Constants.ITEM_VALTYPE]);

		return valuationType;
	}

	/**
	 * Returns true only when the stop's sold-to name, trimmed and upper-cased, equals "SELECT
	 * MEDICAL": " Select Medical " passes, while null or a missing stop gives false.
	 */
	public synchronized boolean isValidSoldToName() {
		boolean isValid = false;
		String soldToName = getSoldToName();
		if (soldToName != null)
			soldToName = soldToName.trim();
		if ((soldToName != null) && (soldToName.length() > 0) && soldToName.toUpperCase().equals("SELECT MEDICAL"))
			isValid = true;

		return isValid;
	}

	/**
	 * Reads from the item's stop, not from the cached item data, so it returns null when either
	 * the item or its stop is null.
	 */
	private synchronized String getSoldToName() {
		String soldToName = null;
		if (item != null) {
			if (item.stop != null)
				soldToName = item.stop.getExtraData("JRN_SoldToName", false);
		}

		return soldToName;
	}

	public synchronized boolean isCustomer() {
		boolean isCustomer = false;
		String valuationType = getValuationType();
		if (valuationType != null)
			isCustomer = valuationType.equals("CUSTOMER");

		return isCustomer;
	}

	public synchronized boolean isValidValiationType(String val) {
		boolean isValid = false;
		String valuationType = getValuationType();

		// return valid if we have a match, or if its a rental and the scanned type was sale (but not the other way around)
		if (val != null) {
			// Case-sensitive. A null stored type never matches here, because equals(null) is
			// false.
			isValid = val.equals(valuationType);

			if (isValid == false) {
				if ("RENTAL".equals(valuationType) && "SALE".equals(val))
					isValid = true;
			}
		}

		return isValid;
	}

	public synchronized String getOwnerEqName() {
		String ownerName = null;
		if (data != null)
			ownerName = data.get("OwnerOfEqName");

		return ownerName;
	}

	public synchronized String getOwnerEqID() {
		String eqID = null;
		if (data != null)
			eqID = data.get("OwnerOfEqID");

		return eqID;
	}

	/**
	 * Fills only the ItemAttrs keys at indices 0, 1, 2, 4, 5, 6, 7, 8, 20 and 21, so ItemAttrs
	 * must have at least 22 entries; getQRTag writes every other key as an empty field.
	 */
	public synchronized Map<String, String> getQRTagDefault() {
		Map<String, String> bin = new HashMap<String, String>();
		bin.put(Constants.ItemAttrs[0], "CHT-PU");
		bin.put(Constants.ItemAttrs[1], getMaterialCode());
		bin.put(Constants.ItemAttrs[2], item.getStringData(4));
		// Position 4 carries the item's scancode, which is the field that getScannedValues reads
		// back as the scancode of a delimited scan.
		bin.put(Constants.ItemAttrs[4], item.getScancode());
		bin.put(Constants.ItemAttrs[5], getValuationType());
		bin.put(Constants.ItemAttrs[6], "Used");
		bin.put(Constants.ItemAttrs[7], "ESTO");
		bin.put(Constants.ItemAttrs[8], "Dirty");
		// Stamped at call time, so two tags built at different moments differ in this field.
		bin.put(Constants.ItemAttrs[20], fmtDate.format(new Date()));
		bin.put(Constants.ItemAttrs[21], M4Profile.getData("VID"));

		return bin;
	}

	/**
	 * For each validate slot i, maps ValidateAttrs[i] to an ItemAttrs key and reads it from the
	 * cache, trimmed and upper-cased so it compares directly with the same slot of
	 * getScannedValues; missing keys stay null.
	 */
	public synchronized String[] getValidateValues() {
		String[] values = new String[Constants.MAX_ValidateIDs];
		for (int i = 0; i < Constants.MAX_ValidateIDs; i++) {
			String key = Constants.ItemAttrs[Constants.ValidateAttrs[i]];
			String val = data.get(key);
			if (val != null)
				val = val.trim().toUpperCase();
			values[i] = val;
		}

		return values;
	}

	/**
	 * A scan with no "|" only sets scannedScancode and returns null. A delimited scan returns one
	 * value per validate slot and takes the scancode from field 4. Example: "a|b|c|d|00123x" sets
	 * scannedScancode to "123X".
	 */
	public synchronized String[] getScannedValues(String scancode) {
		String[] scans = null;

		// Reset first so a value from a previous scan never survives a scan that has no scancode
		// field.
		scannedScancode = null;

		if ((scancode != null) && scancode.contains("|") == false)
			scannedScancode = scancode.trim().toUpperCase();
		else {
			// split the delimited scan into the fields that get validated
			scans = new String[Constants.MAX_ValidateIDs];
			String[] scannedIDs = M4Util.splitString(scancode, "|");

			int cnt = 0;
			if (scannedIDs != null)
				cnt = scannedIDs.length;

			for (int i = 0; i < Constants.MAX_ValidateIDs; i++) {
				String val = null;
				// A scan with fewer fields than a slot's index leaves that slot null instead of
				// indexing past the array.
				if (Constants.ValidateAttrs[i] < cnt)
					val = scannedIDs[Constants.ValidateAttrs[i]];

				if (val != null)
					val = val.trim().toUpperCase();

				scans[i] = val;
			}

			// field 4 of the delimited scan holds the actual scancode
			if ((scannedIDs != null) && (cnt > 4)) {
				String val = scannedIDs[4];
				if (val != null)
					scannedScancode = val.trim().toUpperCase();
			}
		}

		// strip leading zeros
		while ((scannedScancode != null) && (scannedScancode.length() > 0)) {
			// An all-zero code such as "000" ends as an empty string, not null, because the loop
			// stops when the length reaches zero.
			if (scannedScancode.charAt(0) != '0')
				break;

			scannedScancode = scannedScancode.substring(1);
		}

		return scans;
	}

	/**
	 * Slot 0 is the stop itself and slot i is stops.get(i - 1), so numTickets counts the main stop
	 * plus its extra tickets. Each icon whose indicator reads "Y" is added once, in order of first
	 * appearance. Returns null, not an empty list, when the stop is null or no indicator is set.
	 */
	public static synchronized List<Integer> showIndicators(M4Stop stop) {
		List<Integer> icons = null;
		if (stop != null) {
			int numTickets = stop.numTickets;

			for (int i = 0; i < numTickets; i++) {
				M4Stop curStop = null;
				if (i == 0)
					curStop = stop;
				else
					curStop = stop.stops.get(i - 1);

				for (int j = 0; j < Constants.MAX_Indicators; j++) {
					String val = curStop.getExtraData(Constants.Indicators[j], false);
					// Only an exact "Y" turns an indicator on; "y" or "YES" do not.
					if ((val != null) && val.equals("Y")) {
						int ico = Constants.IndicatorIcons[j];

						if (icons == null) {
							icons = new ArrayList<Integer>();
							icons.add(ico);
						}
						else if (icons.indexOf(ico) < 0)
							icons.add(ico);
					}
				}
			}
		}

		return icons;
	}

	public synchronized boolean showO2Tanks() {
		boolean oxy = false;
		// Only the exact group "O2_TANKS" enables the oxygen-tank handling.
		String material = data.get("MATLGRP");
		if ((material != null) && material.equals("O2_TANKS"))
			oxy = true;

		return oxy;
	}

	public synchronized String getO2Pickup() {
		return data.get("O2Pickup");
	}

	public synchronized String getO2Dropoff() {
		return data.get("O2Dropoff");
	}

	/**
	 * Writes the cache as well as the item so that getO2Pickup, which reads only the cache, sees
	 * the new value at once.
	 */
	public synchronized void setO2Pickup(String pickup) {
		data.put("O2Pickup", pickup);
		item.putItemExtraData("JRN_O2Pickup", pickup);
	}

	public synchronized void setO2Dropoff(String dropoff) {
		data.put("O2Dropoff", dropoff);
		item.putItemExtraData("JRN_O2Dropoff", dropoff);
	}

	/**
	 * Stores null values instead of removing the keys; the getters return null either way.
	 */
	public synchronized void clearO2Tanks() {
		item.putItemExtraData("JRN_O2Pickup", null);
		data.put("O2Pickup", null);
		item.putItemExtraData("JRN_O2Dropoff", null);
		data.put("O2Dropoff", null);
	}

	/**
	 * Returns null when the stop, its extra data or the listed JRN_ values are null, otherwise a
	 * possibly empty string. Sections come in this order: address line, building/floor/room line,
	 * patient with ID, up to four contacts, then storage. Blank or whitespace-only values are
	 * skipped together with their labels.
	 */
	public static synchronized String getStopInfoHeader(Context ctx, M4Stop stop) {
		// build a formatted string from the discrete JRN_ stop attributes
		String info = null;
		if (stop != null) {
			M4StopData stopData = stop.stopExtraData;
			if (stopData != null) {
				Map<String, String> data = stopData.listKeyValues("JRN_");
				if (data != null) {
					StringBuffer buf = new StringBuffer();
					String key, val;
					boolean hadVal = false;

					// 2 lines of address
					hadVal = false;
					// The first address part keeps its spaces and gets one trailing space, while
					// the second is trimmed; the newline is added only if either part was written.
					key = Constants.StopAttrs[0];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						buf.append(val + " ");
						hadVal = true;
					}

					key = Constants.StopAttrs[1];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						buf.append(val.trim());
						hadVal = true;
					}

					if (hadVal)
						buf.append("\n");

					// building, floor & room
					hadVal = false;
					key = Constants.StopAttrs[5];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						String st = ctx.getString(R.string.jrn_bldg);
						buf.append(st + ": " + val + " ");
						hadVal = true;
					}

					key = Constants.StopAttrs[6];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						String st = ctx.getString(R.string.jrn_floor);
						buf.append(st + ": " + val + " ");
						hadVal = true;
					}

					key = Constants.StopAttrs[7];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						String st = ctx.getString(R.string.jrn_room);
						buf.append(st + ": " + val);
						hadVal = true;
					}

					if (hadVal)
						buf.append("\n");

					// patient
					key = Constants.StopAttrs[2];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						String st = ctx.getString(R.string.jrn_patient);
						buf.append(st);
						buf.append(": " + val.trim());
					}
					// patient ID - append to the patient
					key = Constants.StopAttrs[4];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0))
						buf.append("    " + val);

					// Covers ContactName1 through ContactName4. A contact appears only when its
					// name is non-blank, so a phone without a name is dropped, and a missing phone
					// leaves the name followed by a single space.
					for (int i = 1; i < 5; i++) {
						key = "ContactName" + i;
						String name = data.get(key);
						key = "ContactPhone" + i;
						String phone = data.get(key);
						if ((name != null) && (name.trim().length() > 0)) {
							if (phone == null)
								phone = "";
							String st = "\n" + name + " " + phone;
							buf.append(st);
						}
					}

					key = Constants.StopAttrs[10];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						String st = "\n" + ctx.getString(R.string.jrn_storage) + ": " + val;
						buf.append(st);
					}

					info = buf.toString();
				}
			}
		}

		return info;
	}

	/**
	 * Builds the same sections as getStopInfoHeader in the same order, then adds a ship-to line
	 * and a sold-to line, so an edit to a shared section has to be made in both methods.
	 */
	public static synchronized String getStopInfo(Context ctx, M4Stop stop) {
		// build a formatted string from the discrete JRN_ stop attributes
		String info = null;
		if (stop != null) {
			M4StopData stopData = stop.stopExtraData;
			if (stopData != null) {
				Map<String, String> data = stopData.listKeyValues("JRN_");
				if (data != null) {
					StringBuffer buf = new StringBuffer();
					String key, val;
					boolean hadVal = false;

					// 2 lines of address
					hadVal = false;
					key = Constants.StopAttrs[0];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						buf.append(val + " ");
						hadVal = true;
					}

					key = Constants.StopAttrs[1];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						buf.append(val.trim());
						hadVal = true;
					}

					if (hadVal)
						buf.append("\n");

					// building, floor & room
					hadVal = false;
					key = Constants.StopAttrs[5];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						String st = ctx.getString(R.string.jrn_bldg);
						buf.append(st + ": " + val + " ");
						hadVal = true;
					}

					key = Constants.StopAttrs[6];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						String st = ctx.getString(R.string.jrn_floor);
						buf.append(st + ": " + val + " ");
						hadVal = true;
					}

					key = Constants.StopAttrs[7];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						String st = ctx.getString(R.string.jrn_room);
						buf.append(st + ": " + val);
						hadVal = true;
					}

					if (hadVal)
						buf.append("\n");

					// patient
					key = Constants.StopAttrs[2];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						String st = ctx.getString(R.string.jrn_patient);
						buf.append(st);
						buf.append(": " + val.trim());
					}
					// patient ID - append to the patient
					key = Constants.StopAttrs[4];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0))
						buf.append("    " + val);

					for (int i = 1; i < 5; i++) {
						key = "ContactName" + i;
						String name = data.get(key);
						key = "ContactPhone" + i;
						String phone = data.get(key);
						if ((name != null) && (name.trim().length() > 0)) {
							if (phone == null)
								phone = "";
							String st = "\n" + name + " " + phone;
							buf.append(st);
						}
					}

					key = Constants.StopAttrs[10];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						String st = "\n" + ctx.getString(R.string.jrn_storage) + ": " + val;
						buf.append(st);
					}

					// Ship-to comes from StopAttrs[9] and is written before sold-to from
					// StopAttrs[8], unlike their index order.
					key = Constants.StopAttrs[9];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						String st = "\n" + ctx.getString(R.string.jrn_shipto) + ": " + val;
						buf.append(st);
					}

					key = Constants.StopAttrs[8];
					val = data.get(key);
					if ((val != null) && (val.trim().length() > 0)) {
						String st = "\n" + ctx.getString(R.string.jrn_soldto) + ": " + val;
						buf.append(st);
					}

					info = buf.toString();
				}
			}
		}

		return info;
	}

	// the authorized name is stored as extra data on the stop
	public static synchronized boolean hasAuthorizedName(M4Stop stop) {
		boolean rc = false;
		if (stop != null) {
			String authName = stop.getExtraData("JRN_AuthorizeName", false);
			if (authName != null)
				rc = true;
		}

		return rc;
	}

	public static synchronized String getAuthorizedName(M4Stop stop) {
		String authName = null;
		if (stop != null)
			authName = stop.getExtraData("JRN_AuthorizeName", false);

		return authName;
	}

	// set the authorized name on every selected ticket of the current stop
	public static synchronized void setAuthorizedName(String name) {
		SelectListTickets stops = SelectListTickets.get(VStop.curStop);

		List<M4Stop> selectedStops = stops.getSelectedTickets();
		if (selectedStops != null) {
			int numStops = selectedStops.size();
			for (int i = 0; i < numStops; i++) {
				M4Stop stop = selectedStops.get(i);
				if (stop != null)
					stop.putExtraData("JRN_AuthorizeName", name);
			}
		}
	}

	// the QR tag is the default item attributes joined with "|"
	public synchronized String getQRTag() {
		String binTag = null;
		Map<String, String> bin = getQRTagDefault();
		if (bin != null) {
			StringBuffer buf = new StringBuffer();
			String val;
			for (String key : Constants.ItemAttrs) {
				val = bin.get(key);
				if (val == null)
					val = "";
				buf.append(val + "|");
			}
			binTag = buf.toString().substring(0, buf.length() - 1);
		}

		return binTag;
	}

	/**
	 * Collects the non-blank alternate product codes after the header entry "Alternate Products"
	 * at index 0, so two codes give an array of length 3. Returns null when there are none. Codes
	 * follow the iteration order of the returned map.
	 */
	public synchronized String[] getAltProds() {
		Map<String, String> alternates = item.getMatchedExtraData("JRN_AltProd");
		String[] prods = null;
		if (alternates != null) {
			List<String> codes = null;
			for (String idx : alternates.keySet()) {
				String prod = alternates.get(idx);
				if ((prod != null) && (prod.trim().length() > 0)) {
					if (codes == null) {
						codes = new ArrayList<String>();
						codes.add("Alternate Products");
					}
					codes.add(prod);
				}
			}

			if (codes != null) {
				int numProds = codes.size();
				prods = new String[numProds];
				for (int i = 0; i < numProds; i++)
					prods[i] = codes.get(i);
			}
		}

		return prods;
	}

	public synchronized String getSerialno() {
		String serialNo = null;
		if (data != null)
			serialNo = data.get("scancode");

		return serialNo;
	}

	/**
	 * Never returns null: an absent value becomes "" and a present one is trimmed.
	 */
	public synchronized String getUnitOfMeasure() {
		String uom = "";
		if (data != null) {
			uom = data.get("UnitOfMeasure");
			if (uom != null)
				uom = uom.trim();
			else
				uom = "";
		}
		return uom;
	}

	public synchronized void setSvcInstalled(String svcKit) {
		item.putItemExtraData("JRN_SVCInstalled", svcKit);

		if (data != null)
			data.put("SVCInstalled", svcKit);
	}

	/**
	 * Falls back to the serial number when no kit was recorded; since clearSvcInstalled stores
	 * null, clearing brings that fallback back.
	 */
	public synchronized String getSvcInstalled() {
		String svcKit = null;
		if (data != null)
			svcKit = data.get("SVCInstalled");

		if (svcKit == null)
			svcKit = getSerialno();

		return svcKit;
	}

	public synchronized void clearSvcInstalled() {
		item.putItemExtraData("JRN_SVCInstalled", null);
		if (data != null)
			data.put("SVCInstalled", null);
	}

	public synchronized void setSvcPickedUp(String svcKit) {
		item.putItemExtraData("JRN_SVCScancode", svcKit);

		if (data != null)
			data.put("SVCScancode", svcKit);
	}

	public synchronized String getSvcPickedUp() {
		String svcKit = null;
		if (data != null)
			svcKit = data.get("SVCScancode");

		return svcKit;
	}

	public synchronized void clearSvcPickedUp() {
		item.putItemExtraData("JRN_SVCScancode", null);
		if (data != null)
			data.put("SVCScancode", null);
	}

	/**
	 * Because the installed side counts the serial-number fallback, with a non-empty serial number
	 * only the picked-up scan decides the result.
	 */
	public synchronized boolean hasSvcScanned() {
		String svcInstalled = getSvcInstalled();
		String svcPickedUp = getSvcPickedUp();

		return (((svcInstalled != null) && (svcInstalled.length() > 0)) && ((svcPickedUp != null) && (svcPickedUp.length() > 0)));
	}

	/**
	 * Compares reason against the first MAX_AlertOrder entries, ignoring case, and returns the
	 * message id of the first match. Returns 0 for a null reason or when nothing matches.
	 */
	public static synchronized int getAlertOrderMsg(String reason) {
		int msg = 0;
		for (int i = 0; i < Constants.MAX_AlertOrder; i++) {
			if (reason == null)
				break;

			if (Constants.AlertOrderReasons[i].toUpperCase().equals(reason.toUpperCase())) {
				msg = Constants.AlertOrderReasonMessages[i];
				break;
			}
		}
		return msg;
	}

	/**
	 * The array length, 3, is the modulus used by getTestOrderReason.
	 */
	private static final String[] TestOrderReasons = { "Acme Customer Order", "Contoso Third Party/Insurance", "Fabrikam Third Party/Insurance" };

	/**
	 * Picks an entry by ID modulo 3: for example ID 7 gives index 1, the second entry, and ID 9
	 * gives index 0.
	 */
	public static synchronized String getTestOrderReason(int cheetahOrderID) {
		int idx = cheetahOrderID % TestOrderReasons.length;
		return TestOrderReasons[idx];
	}
}
