/*
 * Holds a string of layout characters read from the "STOPLAYOUT" profile value, one character per
 * field position, which the queries compare with the show flag or a given option. initLayout must
 * run before the queries, which read the string it sets.
 */
package com.zallevio.view;

import com.zallevio.model.M4Profile;

//
// static only, no need to instantiate.
//
public class VStopLayout 
{
	private static String stopLayout;
	
	private static final String DefaultStopLayout = "11";
	
	//
	// Each option has a position
	//
	public static final int FIELD_OPHONE = 0;
	public static final int FIELD_HPHONE = 1;
	
	public static final char NO_PHONE_LINK = '2';
	private static final char ShowField = '1';
	private static final char NoShowField = '0';

	public static synchronized void initLayout()
	{
		stopLayout = DefaultStopLayout;
		try{
			String layout = M4Profile.getData("STOPLAYOUT");
			if (layout != null)
			{
				StringBuffer sb = new StringBuffer(layout);
				int len = sb.length();
				// A short value is padded from the default, e.g. "" becomes "11" and "0" becomes
				// "01".
				if (len < 2)
				{
					// need to fill with default
					sb.append(DefaultStopLayout.substring(len));
				}
				stopLayout = sb.toString();
			}
		} 
		catch (Exception ex) {}
	}

	public static synchronized boolean toShowField(int pos)
	{
		return stopLayout.charAt(pos) == ShowField;
	}
	
	public static synchronized boolean toShowOption(int pos, char option)
	{
		return stopLayout.charAt(pos) == option;
	}
}
