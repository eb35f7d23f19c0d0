/*
 * Static helpers for input screens: a check for a paired Bluetooth peripheral, three InputFilters
 * that restrict typed characters, and a VIN validator. The VIN check turns each of the 17
 * characters into a number, multiplies it by a weight for its position and sums the products. It
 * then compares the character for the remainder with the ninth character of the VIN.
 */
package com.zallevio.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.text.InputFilter;
import android.text.Spanned;

import java.util.Iterator;
import java.util.Set;

public class UIUtility {
	private static final String systemSymbol=",. -_?"; //also letter and digit
	
	// True if a paired peripheral device is present
	public static boolean hasScanner() {
		boolean hasScanner = false;

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null)
			return false;
		
		// A disabled adapter counts as having no scanner, even when devices are paired.
		if (mBluetoothAdapter.isEnabled()) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
			    for (BluetoothDevice device : pairedDevices) {
			        device.getName();
			        device.getAddress();
			        BluetoothClass bcl = device.getBluetoothClass();
			        // The first paired device whose major class is peripheral ends the search with
			        // true.
			        if (bcl.getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL) { //0x0500
			        	hasScanner = true;
			        	break;
			        }
			    }
			}
		}
		
		return hasScanner;
	}
	// Allow only letters, digits and spaces
	public static final InputFilter LetterDigitSpace = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			CharSequence out = null;
	        // Only a single character at the start of the source is checked: null keeps it and an
	        // empty string drops it. Any other change, such as pasting several characters, gets
	        // null and is kept unchanged. The two filters below follow the same rule.
	        if (start == 0 && end == 1) {
		        char c = source.charAt(start);
		        if (Character.isLetterOrDigit(c) || Character.isSpace(c)) {
		        	out = null;
		        } else {
		        	out = "";
		        }
	        }
	        return out;
	    }
	};	
	// Allow only letters and digits and system symbols
	public static final InputFilter SysAlphaNumeric = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			CharSequence out = null;
	        if (start == 0 && end == 1) {
		        char c = source.charAt(start);
		        String s = String.valueOf(c);
		        if (Character.isLetterOrDigit(c) || systemSymbol.indexOf(s) >= 0) {
		        	out = null;
		        } else {
		        	out = "";
		        }
	        }
	        return out;
	    }
	};
	public static final InputFilter Numeric1To9 = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			CharSequence out = null;
	        if (start == 0 && end == 1) {
		        char c = source.charAt(start);
		        String s = String.valueOf(c);
		        // Zero is rejected, so only 1 through 9 pass.
		        if (Character.isDigit(c) && (c!='0')) {
		        	out = null;
		        } else {
		        	out = "";
		        }
	        }
	        return out;
	    }
	};
	
	public static int VINLENGTH = 17;
	private static String VINVIN = "0123456789.ABCDEFGH..JKLMN.P.R..STUVWXYZ";
	private static String VINMAP = "0123456789X";
	private static String VINWEIGHT = "8765432X098765432";
	
	/**
	 * Returns false for null, for a trimmed length other than 17, and for any character not found
	 * in VINVIN.
	 */
	public static boolean isValidVIN(String vin) {
		boolean status = false;
		char checkDigit;
		char vinDigit;
		
		// Length is checked on the trimmed text, and the check digit is read from position 9
		// (index 8) of the same trimmed, uppercased text.
		if(vin != null && vin.trim().length() == VINLENGTH) {
			String s = vin.trim().toUpperCase();
			checkDigit = UIUtility.getVINCheckDigit(s);
			vinDigit = s.charAt(8);
			status = checkDigit != '\0' && checkDigit == vinDigit ? true : false;
		}
		return status;
	}
	private static int getVINValue(char c) {
		int position = 0;
		int means = 0;
		int rc = 0;
		
		// 'A' sits at index 11, so its value is 11 % 10 = 1. A character not in VINVIN gives -1,
		// and -1 % 10 is -1 in Java, which getVINCheckDigit treats as invalid.
		position = VINVIN.indexOf(c);
		means = position % 10;
		rc = means;
		return rc;
	}
	private static char getVINCheckDigit(String vin) {
		int value = 0;
		char weight;
		int sum = 0;
		
		for (int ii=0; ii<VINLENGTH; ii++) {
			value = UIUtility.getVINValue(vin.charAt(ii));
			if (value < 0)
				return '\0';
			weight = VINWEIGHT.charAt(ii);
			// Weight characters go through VINMAP, so '8' weighs 8, 'X' weighs 10 and '0' weighs
			// 0.
			sum += VINMAP.indexOf(weight) * value;
		}
		// A remainder from 0 to 9 gives that digit, and 10 gives 'X'. For example, a sum of 351
		// gives 351 % 11 = 10, so 'X'.
		return (VINMAP.charAt(sum % 11));
	}
}
