package com.senecore.MobilePrinting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Bluetooth receipt printer library (com.senecore.MobilePrinting.MobilePrinting),
 * which Maven Central does not serve. There is no printer here: each print job is kept in
 * {@link #printed} for a test to read, and is answered as taken.
 */
public class MobilePrinting {
	/** Each job, in order: the printer's address and the two lines handed over. */
	public static final List<String[]> printed = Collections.synchronizedList(new ArrayList<String[]>());

	public boolean print(String printerAddress, String line1, String line2) {
		printed.add(new String[] {printerAddress, line1, line2});
		return true;
	}
}
