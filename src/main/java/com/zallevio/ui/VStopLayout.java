/*
 * Holds per-field display flags for stop screens, one character per field, read from the profile
 * value "STOPLAYOUT". Missing trailing flags are filled in from the default "11". initLayout()
 * must run before the query methods, because stopLayout is null until then.
 */
package com.zallevio.ui;

import com.zallevio.model.M4Profile;

/*
 *  Stop layout flags, one character per field
 */

public class VStopLayout {
	private static final String DefaultStopLayout = "11";
	private static final char NoShowField = '0';
	private static final char ShowField = '1';
	public static final char NO_PHONE_LINK = '2';
	public static final int FIELD_OPHONE = 0;
	public static final int FIELD_HPHONE = 1;

	private static String stopLayout;
	
	public static void initLayout() {
		stopLayout = DefaultStopLayout;
		try {
		  String profileItemLayout = M4Profile.getData("STOPLAYOUT");
		  if (profileItemLayout != null) {
		    StringBuffer layout = new StringBuffer(profileItemLayout);
            // make sure there are at least as many flags as in the default layout
		    int num = layout.length();
            // Pads a short profile value, so "0" becomes "01"; longer values are kept whole.
            if (num < DefaultStopLayout.length()) 
            	layout.append(DefaultStopLayout.substring(num)); 
            stopLayout = layout.toString();
		  }
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Indices 0 and 1 are always valid after initLayout(); a larger index past the end of the
	 * string throws.
	 */
	public static boolean toShowField(int fieldIndex) {
		return stopLayout.charAt(fieldIndex) == ShowField;	
	}

	public static boolean toShowOption(int fieldIndex, char option) {
		return (stopLayout.charAt(fieldIndex) == option);
	}
}
