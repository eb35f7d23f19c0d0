/*
 * Splits a caret-delimited string into a fixed array of 19 trimmed values, each addressed by one
 * of the STOP_ index constants.
 */
package com.zallevio.ui;

import com.zallevio.util.M4Util;

public class FXOExtraData {
	public static final String KEY_FROMSTOP = "FROMSTOP";
	public static final String KEY_TOSTOP = "TOSTOP";
	
	public static final int STOP_ORDERTYPE 		= 0;
	public static final int STOP_TICKET 		= 1;
	public static final int STOP_BILLTYPE 		= 2;
	public static final int STOP_CUSTOMERNAME 	= 3;
	public static final int STOP_CONTACTNAME 	= 4;
	public static final int STOP_ADDR1 			= 5;
	public static final int STOP_ADDR2 			= 6;
	public static final int STOP_CITY 			= 7;
	public static final int STOP_STATE			= 8;
	public static final int STOP_ZIP 			= 9;
	public static final int STOP_PHONE			= 10;
	public static final int STOP_DATE			= 11;
	public static final int STOP_TIME			= 12;
	public static final int STOP_SIGSVC			= 13;
	public static final int STOP_REF1 			= 14;
	public static final int STOP_REF2			= 15;
	public static final int STOP_REF3 			= 16;
	public static final int STOP_REF4 			= 17;
	public static final int STOP_REF5 			= 18;
	
	public String[] data;
	/**
	 * With null input data stays null; otherwise it always has MAX_DATA slots, and if splitString
	 * returns null all of them stay null.
	 */
	private static final  int MAX_DATA     		= 19;
	private static final String VALUE_DELIMITER = "^";
	
	public FXOExtraData(String idata) {
		if (idata != null) {
			data = new String[MAX_DATA];
			String[] values = M4Util.splitString(idata, VALUE_DELIMITER);
			if (values != null) {
				int num = values.length;
				// Values past the 19th are dropped; with only 2 values, slots 2 to 18 are set to
				// empty strings, so callers can read any index without a null check.
				num = (num <= MAX_DATA) ? num : MAX_DATA;
				for (int ii = 0; ii < num; ii++) {
					String value = values[ii];
					data[ii] = (value != null) ? value.trim() : null;
				}
				if (num < MAX_DATA) {
					for (int jj = num; jj < MAX_DATA; jj++) {
						data[jj] = "";
					}
				}
			}
		}
	}
}
