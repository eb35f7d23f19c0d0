/*
 * Holds an item's description in one of two '^'-joined forms, together with the values read out of
 * it. The set method taking separate values builds the value list, and set(String) builds the
 * display form. The two init methods parse a stored description back into zip, special service,
 * hazmat flag or display text.
 */
package com.zallevio.model;

import com.zallevio.util.M4Util;

// A description starting with '^' holds a display text.
// Otherwise, it is a '^' separated list of item values.
public class M4ItemDescription {

	public String desc;
	public String displayDesc;
	public String zip;
	public String specsvc;
	public boolean isHazmat;
	private String loc;
	private String unit;
	
	public synchronized void set(String locid, String zip, String unit, String specsvc, boolean haz)
	{
		String str;
		
		loc = locid;
		this.zip = zip;
		this.unit = unit;
		this.specsvc = specsvc;
		isHazmat = haz;
		
		// Format
		if (haz)
			str = "Y";
		else
			str = "N";
		// Each value is followed by '^', so set("L1", "12345", "EA", "WG", true) gives
		// "L1^12345^EA^WG^Y^ ^".
		String[] s = {loc, zip, unit, specsvc, str, " "};
		StringBuffer buf = new StringBuffer();
		for (int i = 0;i < s.length;i++){
			buf.append(s[i]);
			buf.append("^");
		}
		desc = buf.toString();
	}
	
	public synchronized void set(String description)
	{
		displayDesc = description;
		desc = "^" + description;
	}
	
	public synchronized void init(String description)
	{
		// Reads parts 1, 3 and 4 of the split, the positions where set writes zip, specsvc and the
		// flag; a shorter description leaves those fields as they were, except isHazmat, which is
		// reset to false first.
		desc = description;
 		isHazmat = false;
		
		String[] strings = M4Util.splitString(desc, "^");
		if (strings != null){
			if (strings.length >= 2)		
				zip = strings[1];
			if (strings.length >= 4)
				specsvc = strings[3];
			if (strings.length >= 5)
				isHazmat = isHazmat(strings[4]);
		}
	}
	
	public synchronized void init(M4Item item)
	{
		desc = item.getStringData(M4Item.ITM_FIELD_DESCRIPTION);
		// Only a description starting with '^' has its second part taken as the display text.
		if (desc != null && desc.indexOf("^") == 0){
			String[] strings = M4Util.splitString(desc, "^");
			if (strings != null && strings.length >= 2)
				displayDesc = strings[1];
		}
		
		// Use the destination zip code if it's available
		String[] arr = item.getDestination();
		// Index 2 of the array from getDestination is used as the zip.
		if (arr != null){
			zip = arr[2];
		}
	}

	private synchronized boolean isHazmat(String s)
	{
		// True when the first character, upper-cased, is 'H' or 'Y'; null or empty gives false.
		if (s != null && s.length() > 0){
			char c = s.toUpperCase().charAt(0);
			if (c == 'H' || c == 'Y')
				return true;
		}
		
		return false;
	}
}
