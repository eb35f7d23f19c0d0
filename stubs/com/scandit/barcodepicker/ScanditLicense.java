package com.scandit.barcodepicker;

import android.util.Log;

/**
 * Stand-in for the Scandit scanner's licence (com.scandit.barcodepicker.ScanditLicense), which Maven
 * Central does not serve. The licence check stays in force: no app key is accepted or kept, so the
 * scanner stays unlicensed and scans nothing; each refusal is logged.
 */
public class ScanditLicense {
	public static void setAppKey(String appKey) {
		Log.w("ScanditLicense", "App key refused: no key is valid here, the scanner is unlicensed");
	}
}
