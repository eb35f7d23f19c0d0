/*
 * Builds display strings for return codes and maps a code to its text, its status colour or its
 * completion state. Each code is an index into M4RetCode.RetCodeText. initRetCodeText() runs
 * M4RetCode.initRetCodes() first, so it must be called before the two arrays are read.
 */
package com.zallevio.ui;

import android.content.Context;

import com.zallevio.R;
import com.zallevio.model.M4RetCode;

/*
 *   View layer of Return codes. 
 *   
 *    A return code is the index of its string in M4RetCode.RetCodeText 
 */

public class VRetCode {
	/**
	 * Parallel to M4RetCode.ItemRetCodes and StopRetCodes: entry ii holds the text of the code
	 * found at position ii of that list.
	 */
	public static String[] ItemRetCodeText;
	public static String[] StopRetCodeText;

	public static void initRetCodeText(Context ctx) {
		int ii;
		// stop & item return code to string lists
		M4RetCode.initRetCodes();

		int numStopRetcd = 0;
		if (M4RetCode.StopRetCodes != null) {
			numStopRetcd = M4RetCode.StopRetCodes.size();
			StopRetCodeText = new String[numStopRetcd];
		}
		// When the code list is null, the count stays 0, the loop is skipped and the array is not
		// reallocated.
		for (ii = 0; ii < numStopRetcd; ii++) {
			int iretcode = M4RetCode.StopRetCodes.elementAt(ii);
			StopRetCodeText[ii] = M4RetCode.RetCodeText.elementAt(iretcode);
		}			

		int numItemRetcd = 0;
		if (M4RetCode.ItemRetCodes != null) {
			numItemRetcd = M4RetCode.ItemRetCodes.size();
			ItemRetCodeText = new String[numItemRetcd];
		}
		for (ii = 0; ii < numItemRetcd; ii++) {
			int iretcode = M4RetCode.ItemRetCodes.elementAt(ii);
			ItemRetCodeText[ii] = M4RetCode.RetCodeText.elementAt(iretcode);
		}			
	}

	/**
	 * Returns "None" for a negative code, a code past the end of the table, or a null table; for
	 * example, code 5 with only 3 texts gives "None".
	 */
	public static String getStatusText(int iCode) {
		String sTxt;
		
		sTxt = "None";
		if (iCode >= 0) {
			if (M4RetCode.RetCodeText != null && iCode < M4RetCode.RetCodeText.size())
				sTxt = M4RetCode.RetCodeText.elementAt(iCode);
		}

		return sTxt;
	}

	/**
	 * Completed stops are green, -2 is blue, -1 is yellow and any other code is red; -1 reaches
	 * the switch because its text is "None", which contains no "OK".
	 */
	public static int getStatusColor(int iCode) {
		int color;

		if ( hasStopCompleted(iCode) ) {
			color = R.drawable.green;
		} else {
			switch (iCode) {
			case -2:
				color = R.drawable.blue;
				break;
				
			case -1:
				color = R.drawable.yellow;
				break;
				
			default:
				color = R.drawable.red;
				break;
			}		
		}
		return color;
	}

	public static boolean hasStopCompleted(final int icode) {
		return (icode == M4RetCode.RCT_ICODE_OK || isStopOK(icode));
	}
	
	// a stop also counts as OK when its return code text contains "OK"
	public static boolean isStopOK(final int icode) {
		boolean isStopOK = false;
		// RCT_ICODE_OK is left out because hasStopCompleted() already tests it; contains() is
		// case-sensitive, so a text with "Ok" does not count.
		if (icode != M4RetCode.RCT_ICODE_OK) {
			String reason = getStatusText(icode);
			if ( reason != null 
			  && reason.contains("OK") ) {
				isStopOK = true;
			}
		}
		return isStopOK;
	}
}
