package com.scandit.barcodepicker;

import com.scandit.recognition.Barcode;

import java.util.List;

/**
 * Stand-in for the Scandit scanner's session (com.scandit.barcodepicker.ScanSession), which Maven
 * Central does not serve: what a scan listener is handed. The unlicensed stand-in never makes one.
 */
public interface ScanSession {
	List<Barcode> getNewlyRecognizedCodes();

	void stopScanning();
}
