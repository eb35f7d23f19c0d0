/*
 * IsValid accepts only one fixed code. Init swaps in a second constant when the profile's CLI
 * value contains "SIM", so call Init before any check.
 */
package com.zallevio.ui;

import com.zallevio.model.M4Profile;

public class ScanAll {
	private static final String Dev_ScanAll = "SCANALL";
	private static final String Demo_ScanAll = "SIM_12345678!";

	private static String ScanAll = Dev_ScanAll;

	public static boolean IsValid(String scanCode) {
		return (ScanAll != null && ScanAll.equals(scanCode));
	}

	public static void Init() {
		String regKey = M4Profile.getData("CLI");
		if (regKey != null &&
				regKey.contains("SIM")) {
			ScanAll = Demo_ScanAll;
		}
	}
}
