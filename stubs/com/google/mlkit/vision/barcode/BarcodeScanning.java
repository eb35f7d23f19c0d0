package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning, which Maven Central does not
 * serve: makes barcode scanners.
 */
public class BarcodeScanning {
	public static BarcodeScanner getClient() {
		return new BarcodeScanner();
	}
}
