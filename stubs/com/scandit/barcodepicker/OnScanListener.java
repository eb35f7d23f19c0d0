package com.scandit.barcodepicker;

/**
 * Stand-in for the Scandit scanner's listener (com.scandit.barcodepicker.OnScanListener), which Maven
 * Central does not serve. The unlicensed stand-in never calls it.
 */
public interface OnScanListener {
	void didScan(ScanSession session);
}
