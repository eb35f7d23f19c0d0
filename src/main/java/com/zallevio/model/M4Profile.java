/*
 * Holds the user profile as a static key-value map loaded from the database, with helpers for Y/N
 * flag strings in which each character position is one flag. Init must run first: it opens the
 * database, loads the map, then derives clientType, DbConstants.customerType and loginFlags from
 * the TYP and LIF entries. Before that, reads return null and writes are ignored.
 */
package com.zallevio.model;

import android.content.Context;

import com.zallevio.db.DbManager;
import com.zallevio.db.ProfileManager;
import com.zallevio.util.DbConstants;

import java.util.Map;

public class M4Profile {
	private static Map<String, String> data;

	public static int loginFlags;

	private static ProfileManager mgr;

	public synchronized static void Init(Context context) {
		DbManager.InitDb(context);
		mgr = new ProfileManager();
		M4Profile.data = mgr.getProfile();
		initData();
	}

	public synchronized static String getData(String key) {
		String value = null;
		if (data != null) {
			value = data.get(key);
		}
		return value;
	}

	/**
	 * The in-memory map is updated whenever a profile is loaded, but the database only when inDB
	 * is true.
	 */
	public synchronized static void setData(String key, String value,
			boolean inDB) {
		if (data != null) {
			data.put(key, value);
			if (inDB) {
				mgr.update(key, value);
			}
		}
	}

	public synchronized static boolean isSet(String key, int pos) {
		String data = getData(key);
		return data != null && data.length() > pos && data.charAt(pos) == 'Y';
	}

	/**
	 * A position past the end of the string is ignored rather than padded; a successful change is
	 * written through to the database.
	 */
	public synchronized static void setFlag(String key, int pos) {
		String data = getData(key);
		if (data != null) {
			char[] chars = data.toCharArray();
			if (chars != null && chars.length > pos) {
				chars[pos] = 'Y';
				setData(key, String.valueOf(chars), true);
			}
		}
	}

	public synchronized static void unsetFlag(String key, int pos) {
		String data = getData(key);
		if (data != null) {
			char[] chars = data.toCharArray();
			if (chars != null && chars.length > pos) {
				chars[pos] = 'N';
				setData(key, String.valueOf(chars), true);
			}
		}
	}

	/**
	 * A missing, empty or non-numeric MFDD entry yields the default of 1 day.
	 */
	public synchronized static int getMediaDeletion() {
		int days = 1;
		String data = getData("MFDD");
		if (data != null && data.length() > 0) {
			try {
				days = Integer.parseInt(data);
			} catch (Exception e) {
			}
		}
		return days;
	}

	public synchronized static boolean inDownload() {
		String no = getData("DL");
		return no != null && !no.equals("");
	}

	private static int clientType = -1;

	public synchronized static boolean hasClientType() {
		return clientType != -1;
	}

	public synchronized static boolean isDelivery() {
		return clientType == 2;
	}

	public synchronized static boolean isLTL() {
		return clientType == 1;
	}

	/**
	 * Needs clientType 1 and customerType 15, as set by a TYP value of "L15".
	 */
	public synchronized static boolean isTL() {
		boolean result = false;
		if (isLTL()) {
			if (DbConstants.customerType == 15) {
				result = true;
			}
		}
		return result;
	}

	public synchronized static boolean isCourier() {
		return clientType == 0;
	}
	
	public synchronized static boolean isTransit() {
		return clientType == 3;
	}

	public synchronized static boolean hasEvent() {
		String no = getData("EVT");
		return no != null && no.trim().length() > 0;
	}

	public static boolean isFastPolling() {
		return M4Flag.isFastPolling();
	}

	public synchronized static void initData() {
		// TYP is a letter plus optional digits: for "L15" the letter selects clientType 1 and "15"
		// becomes customerType; a non-numeric suffix makes parseInt throw.
		String ctype = data.get("TYP");
		M4Flag.Init();
		// Rebuilt as a sum: 1 when LIF position 0 is 'Y', 2 for D, L or C, another 4 for L, 8 for
		// T; "L15" with LIF "Y" gives 1+2+4 = 7.
		loginFlags = 0;
		if (isSet("LIF", 0))
			loginFlags++;
		if (ctype != null && ctype.length() > 0) {
			DbConstants.customerType = 0;
			char typeChar = ctype.charAt(0);
			if(ctype.length() > 1){
				DbConstants.customerType = Integer.parseInt(ctype.substring(1));
			}
			// A missing TYP or an unknown letter leaves clientType at its previous value.
			switch (typeChar) {
			case 'D':
				clientType = 2;
				loginFlags += 2;
				break;
			case 'L':
				clientType = 1;
				loginFlags += 2;
				loginFlags += 4;
				break;
			case 'C':
				clientType = 0;
				loginFlags += 2;
				break;
			case 'T':
				clientType = 3;
				loginFlags += 8;
				break;
			default:
				break;
			}
		}
	}
}
