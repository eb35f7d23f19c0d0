/*
 * Holds one override code that IsValid compares against a scanned serial. Init replaces the fixed
 * starting value with a demo code when the CLI profile entry contains SIM, otherwise with "9999"
 * plus today's two-digit month and day.
 */
package com.zallevio.utils;

import com.zallevio.model.M4Profile;

import java.util.Date;

public class ScanAll {
	
	private static final String Dev_ScanAll = "9999";
	private static final String Demo_ScanAll = "SIM_12345678!";
	private static String ScanAll = Dev_ScanAll;
	
	public static boolean IsValid(String sn)
	{
		if (ScanAll != null && ScanAll.equals(sn)) return true;
		
		return false;
	}
	
	public static void Init()
	{
		String dev = M4Profile.getData("CLI");
		
		if (dev != null && dev.contains("SIM")) {
			ScanAll = Demo_ScanAll;
		} else {
			Date today = new Date();
			// Computed only when Init runs, so the code keeps the date of the last Init call.
			ScanAll = new StringBuilder().append("9999").append(String.format("%02d%02d", today.getMonth() + 1, today.getDate())).toString();
		}
	}
}
