package com.scandit.barcodepicker;

/**
 * Stand-in for the Scandit scanner's settings (com.scandit.barcodepicker.ScanSettings), which Maven
 * Central does not serve. The unlicensed stand-in scans nothing, so the settings take effect nowhere.
 */
public class ScanSettings {
	public static ScanSettings create() {
		return new ScanSettings();
	}

	public void setSymbologyEnabled(int symbology, boolean enabled) {
	}

	public SymbologySettings getSymbologySettings(int symbology) {
		return new SymbologySettings();
	}

	public void setCameraFacingPreference(int facing) {
	}

	/** The settings of one kind of barcode. */
	public static class SymbologySettings {
		public void setColorInvertedEnabled(boolean enabled) {
		}

		public void setActiveSymbolCounts(short[] counts) {
		}
	}
}
