/*
 * Holds the key/value attributes of one item, identified by serial number and line number, in
 * memory and in the M4ITEMDATA table. getData, getKeyValue and putData match keys by substring,
 * while getValue uses exact keys. putData changes the in-memory map and writes the same change
 * through ItemDataManager, either as an update of the matching key or as a new row.
 */
package com.zallevio.model;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;
import com.zallevio.db.ItemDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class M4ItemData {

	public static final String ITEM_DIMS = "ItemDimensions";
	public static final String ITEM_EXTRA = "ITEM_";
	public static final String ITEM_HASSCANNED = "HasScanned";

	public static final String KEY_Status = "ItemStatus";
	public static final String KEY_SCANNED = "Scanned";
	public static final String KEY_RESCAN = "Rescanned";
	public static final String KEY_SCAN_COUNT = "ScanCount";
	public static final String KEY_RESCAN_COUNT = "RescanCount";
	public static final String KEY_ScanMethod = "ScanMethod";
	public static final String KEY_ITEMSCANCODE = "ItemScanCode";
	public static final String KEY_ITEMPKGTRK = "ItemPkgTrackingNumber";
	public static final String KEY_ITEMBRAND = "Brand";
	public static final String KEY_VALE = "VALE";
	public static final String KEY_TRUCKCOMP = "TruckComp";

	public static final String KEY_SKU_ID = "SKU";
	public static final String KEY_SKU_IMAGEURL = "SKUImageURL";
	public static final String KEY_SKU_VENDOR = "SKUVendor";
	public static final String KEY_SKU_GROUP = "SKUGroup";
	public static final String KEY_SKU_STYLE = "SKUStyleName";

	public static final String KEY_CONSIGNEE = "Consignee";
	public static final String KEY_JRN_SVCScancode = "JRN_SVCScancode";
	public static final String KEY_JRN_O2Pickup = "JRN_O2Pickup";
	public static final String KEY_JRN_O2Dropoff = "JRN_O2Dropoff";
	public static final String KEY_DEST_CITY = "DestCity";
	public static final String KEY_DEST_STATE = "DestState";
	public static final String KEY_DEST_ZIP = "DestZip";
	public static final String KEY_STATUSNOTE = "StatusNote";
	public static final String StatusNote_Mobile = "Mobile";
	public static final String StatusNote_Driver = "Driver";
	public static final String KEY_SKU = "SKU";
	public static final String KEY_SKU_IMAGES = "SKUImages";
	public static final String KEY_SKU_ISSUES = "SKUIssues";
	public static final String KEY_SKU_ACTIONS = "SKUActions";
	public static final String KEY_CHECKED = "Checked";
	public static final String KEY_CHECKLISTED = "CheckListed";

	public static final String LABEL_CONSIGNEE = "Consignee: ";

	public static final String TableName = "M4ITEMDATA";
	/**
	 * Column positions in TableDefs order; each row holds one key and value of one item.
	 */
	public static final int ITM_INDEX = 0;
	public static final int ITM_SERIALNO = 1;
	public static final int ITM_LINENO = 2;
	public static final int ITM_KEY = 3;
	public static final int ITM_VALUE = 4;
	public static final DbColumnDefs[] TableDefs = new DbColumnDefs[] {
		new DbColumnDefs("ITM_INDEX", DbDefs.dbTypeIntegerKey, false, false),
		new DbColumnDefs("ITM_SERIALNO", DbDefs.dbTypeText, false, false),
		new DbColumnDefs("ITM_LINENO", DbDefs.dbTypeText, false, false),
		new DbColumnDefs("ITM_KEY", DbDefs.dbTypeText, false, false),
		new DbColumnDefs("ITM_VALUE", DbDefs.dbTypeText, false, false),
	};
	public static final int NumOfColumns = M4ItemData.TableDefs.length;
	public static final int NumOfSvrData = NumOfColumns;
	
	// Keys that can be edited
	private static final String[] EditableKeys = {
		KEY_STATUSNOTE,
		KEY_JRN_SVCScancode,
	};
	
	public String serialno;
	public String lineno;
	/**
	 * Stored as given rather than copied, so putData's changes also show through the map the
	 * caller passed in.
	 */
	public Map<String, String> data;
	
	public M4ItemData(String serialno, String lineno, Map<String, String> data)
	{
		this.serialno = serialno;
		this.lineno = lineno;
		this.data = data;
	}

	/**
	 * Returns null rather than an empty list when no key qualifies. Keys in EditableKeys count
	 * when present in data even with a null value, and the two extra keys count only when
	 * M4Flag.isJoerns() is true and their value is non-null.
	 */
	public synchronized List<String> getEditableKeys()
	{
		List<String> s = null;
		
		for (String key : EditableKeys){
			if (data.containsKey(key)){
				if (s == null)
					s = new ArrayList<String>();
				s.add(key);
			}
		}
		if (M4Flag.isJoerns()){
			final String[] extra = {KEY_JRN_O2Pickup, KEY_JRN_O2Dropoff};
			
			for (String key : extra){
				String val = getValue(key); 
				if (val != null){
					if (s == null)
						s = new ArrayList<String>();
					s.add(key);
				}
			}
		}
		return s;
	}
	
	/**
	 * Scans every entry and keeps the last one whose key contains key, so with keys "SKU" and
	 * "SKUVendor" a call for "SKU" returns whichever comes last in the map's iteration order;
	 * returns null with no data or no match.
	 */
	public synchronized String getData(String key)
	{
		String value = null;
		Set<Map.Entry<String, String>> set;
		
		if (data != null){
			set = data.entrySet();
			for (Map.Entry<String, String> pair : set) {
				if (pair.getKey().indexOf(key) >= 0)
					value = pair.getValue();
			}
		}
		return value;
	}
	
	// For pair value
	public synchronized Map<String, String> getKeyValue(String prefix)
	{
		// Collects entries whose key contains prefix anywhere and re-keys them by the text after
		// its first occurrence, so with prefix "ITEM_" the key "ITEM_Color" becomes "Color";
		// returns null when nothing matches or when data or prefix is null.
		Set<Map.Entry<String, String>> set;
		Map<String, String> map = null;
		int pos;
		String key;
		
		if (data != null && prefix != null){
			set = data.entrySet();
			for (Map.Entry<String, String> pair: set){
				key = pair.getKey();
				if (key != null){
					pos = key.indexOf(prefix);
					if (pos >= 0){
						if (map == null){
							map = new HashMap<String, String>();
						}
						// Two keys with the same remainder map to one entry, and the later one in
						// iteration order wins.
						map.put(key.substring(pos + prefix.length()), pair.getValue());
					}
				}
			}
		}
		return map;
	}
	
	public synchronized String getValue(String key)
	{
		return (data != null) ? data.get(key) : null;
	}
	
	public synchronized void putData(String key, String value)
	{
		// The first entry whose key contains key is overwritten in the map and updated in the
		// table under that entry's full key, so putData("Note", v) with an existing "StatusNote"
		// updates "StatusNote"; only when nothing matches is a new row added and key put into the
		// map as given.
		boolean replace = false;
		Set<Map.Entry<String, String>> set;
		
		if (data != null){
			set = data.entrySet();
			for (Map.Entry<String, String> pair : set) {
				if (pair.getKey().indexOf(key) >= 0){
					pair.setValue(value);
					new ItemDataManager().update(serialno, lineno, pair.getKey(), value);
					replace = true;
					break;
				}
			}
		}

		if (!replace){
			new ItemDataManager().add(serialno, lineno, key, value);
			data.put(key, value);
		}
	}
	
	@Override
	public synchronized String toString()
	{
		// Renders "serialno/lineno:" followed by "key=value," for each entry, leaving a trailing
		// comma.
		StringBuffer buf = new StringBuffer();
		
		buf.append(serialno + "/");
		buf.append(lineno + ":");
		if (data != null){
			for (Map.Entry pair : data.entrySet()){
				buf.append(pair.getKey() + "=");
				buf.append(pair.getValue() + ",");
			}
		}
		
		return buf.toString();
	}
}
