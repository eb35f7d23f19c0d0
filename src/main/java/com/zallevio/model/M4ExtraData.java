/*
 * Key-value pairs grouped under a code, where the instance methods change the in-memory map and
 * also write the change through a new ExtraDataManager. The static helpers load a group by code,
 * or add, replace and delete stored entries without a loaded object. Key lookups match by
 * substring, so a short key can hit a longer stored key. Instance methods lock the object and
 * static ones lock the class, so the two kinds do not exclude each other.
 */
package com.zallevio.model;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;
import com.zallevio.db.ExtraDataManager;

import java.util.Map;

public class M4ExtraData {
	public static final int DATA_INDEX = 0;
	public static final int DATA_CODE = 1;
	public static final int DATA_KEY = 2;
	public static final int DATA_VALUE = 3;

	public static final String TableName = "M4EXTRADATA";

	public static final DbColumnDefs[] TableDefs = {
			new DbColumnDefs("DATA_INDEX", DbDefs.dbTypeIntegerKey, false, false),
			new DbColumnDefs("DATA_CODE", DbDefs.dbTypeText, false, false),
			new DbColumnDefs("DATA_KEY", DbDefs.dbTypeText, false, false),
			new DbColumnDefs("DATA_VALUE", DbDefs.dbTypeText, false, false), };

	public static final int NumOfColumns = TableDefs.length;
	public static final int NumOfSvrData = NumOfColumns;

	public static final String KEY_RTIDLOADINLISTDONE = "RTIDLOADINDONE";
	public static final String KEY_RTIDCHKLISTDONE = "RTIDCHKLISTDONE";
	public static final String KEY_ROUTEID = "ROUTEID";
	public static final String KEY_FXO_PKGTRK = "FXO_PKGTRK";
	public static final String KEY_LW_IDNAME = "LW_IDNAME";
	public static final String KEY_SNOLNOLOADOUTLIST = "SNOLNOLOADOUTLIST";

	public static final String CODE_ROUTE = "ROUTE_";
	public static final String PREFIX_JOERNS = "JRN_";
	public static final String CODE_SCANON = "SCANON";
	public static final String KEY_SCANON_CODES = "SCANONCODES";
	public static final String KEY_SCANON_ROUTE = "SCANONROUTE";
	public static final String KEY_SCANON_PUSIG = "SCANONPUSIG";
	public static final String KEY_SCANON_DELSIG = "SCANONDELSIG";
	public static final String KEY_SCANON_STATUS = "SCANONSTATUS";

	public static final String CODE_SCANROUTE = "SCANROUTE";
	public static final String KEY_SCANROUTE_ID = "ROUTEID";

	public static final String ScanMethod_Scanned = "S";
	public static final String ScanMethod_Keyin = "K";
	public static final String ScanMethod_None = " ";

	public static final String SCANONSTATUS_DONE = "DONE";

	public M4ExtraData(String p_code, Map<String, String> p_data) {
		code = p_code;
		data = p_data;
	}

	/**
	 * Scans every entry and keeps the value of the last one, in the map's iteration order, whose
	 * key contains key; returns null when the map is null or nothing matches.
	 */
	public synchronized String getData(String key) {
		String ret_value = null;
		if (data != null) {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				if (entry.getKey().indexOf(key) >= 0) {
					ret_value = entry.getValue();
				}
			}
		}
		return ret_value;
	}

	/**
	 * Updates only the first entry whose key contains key, storing it under that entry's full key;
	 * with no match it stores and adds under key itself. Nothing happens at all when data is null.
	 */
	public synchronized void putData(String key, String value) {
		if (data != null) {
			boolean foundData = false;
			for (Map.Entry<String, String> entry : data.entrySet()) {
				if (entry.getKey().indexOf(key) >= 0) {
					entry.setValue(value);
					ExtraDataManager mgr = new ExtraDataManager();
					mgr.update(code, entry.getKey(), value);
					foundData = true;
					break;
				}
			}

			if (!foundData) {
				ExtraDataManager mgr = new ExtraDataManager();
				mgr.add(code, key, value);

				data.put(key, value);
			}
		}
	}

	public synchronized void delete(String key) {
		ExtraDataManager mgr = new ExtraDataManager();
		if (data != null) {
			// Keeps the key with a null value instead of removing it, so getData then returns null
			// for it; the stored entry is deleted even when data is null.
			data.put(key, null);
		}
		mgr.delete(code, key);
	}

	public synchronized static M4ExtraData getExtraData(String code) {
		ExtraDataManager mgr = new ExtraDataManager();
		return mgr.getExtraData(code);
	}

	public synchronized static void ClearRoute() {
		ExtraDataManager mgr = new ExtraDataManager();
		mgr.delete(CODE_ROUTE);
	}

	public synchronized static void add(String code, String key, String value) {
		ExtraDataManager mgr = new ExtraDataManager();
		mgr.add(code, key, value);
	}

	public synchronized static void Replace(String code, String key,
			String value) {
		ExtraDataManager mgr = new ExtraDataManager();
		mgr.replace(code, key, value);
	}

	/**
	 * Throws NullPointerException when data is null.
	 */
	public String toString() {
		return "ExtraData: " + code + ":" + data.toString();
	}

	public String code;
	public Map<String, String> data;
}
