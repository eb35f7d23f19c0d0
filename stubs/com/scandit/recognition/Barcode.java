package com.scandit.recognition;

/**
 * Stand-in for the Scandit scanner's barcode (com.scandit.recognition.Barcode), which Maven Central
 * does not serve: one recognized code and the numbers of the kinds of barcode.
 */
public interface Barcode {
	int SYMBOLOGY_EAN13 = 1;
	int SYMBOLOGY_EAN8 = 2;
	int SYMBOLOGY_UPCA = 3;
	int SYMBOLOGY_UPCE = 4;
	int SYMBOLOGY_CODE39 = 5;
	int SYMBOLOGY_CODE128 = 6;
	int SYMBOLOGY_INTERLEAVED_2_OF_5 = 7;
	int SYMBOLOGY_QR = 8;
	int SYMBOLOGY_DATA_MATRIX = 9;

	String getData();

	String getSymbologyName();
}
