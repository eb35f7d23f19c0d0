/*
 * Turns the return-code tables held by M4RetCode into display text, colours and completion checks
 * for stops. initRetCodeText loads the codes and builds one text array for stop codes and one for
 * item codes, using each code as an index into RetCodeText. The lookup methods read RetCodeText
 * directly, and whether a stop counts as completed depends on the text that getStatusText returns.
 */
package com.zallevio.utils;

import android.content.Context;

import com.zallevio.model.M4RetCode;
import com.zallevio.ui.R;

public class VRetCode {
	//-------------------------------------------------------------------
	public static String StopRetCodeText[];
	public static String ItemRetCodeText[];

	//-------------------------------------------------------------------
	public static synchronized void initRetCodeText(Context ctx) {
		M4RetCode.initRetCodes();
		int size = M4RetCode.StopRetCodes != null
			? M4RetCode.StopRetCodes.size() : 0;
		// If a code list is null, its array is not reassigned and keeps whatever an earlier call
		// built.
		if (M4RetCode.StopRetCodes != null)
			StopRetCodeText = new String[size];
		for (int i = 0; i < size; i++) {
			int id = M4RetCode.StopRetCodes.elementAt(i);
			// Each stop code is an index into RetCodeText, so every listed code must be below that
			// table's size.
			StopRetCodeText[i] = M4RetCode.RetCodeText.elementAt(id);
		}

		size = M4RetCode.ItemRetCodes != null
			? M4RetCode.ItemRetCodes.size() : 0;
		if (M4RetCode.ItemRetCodes != null)
			ItemRetCodeText = new String[size];
		for (int i = 0; i < size; i++) {
			int id = M4RetCode.ItemRetCodes.elementAt(i);
			ItemRetCodeText[i] = M4RetCode.RetCodeText.elementAt(id);
		}
	}

	//-------------------------------------------------------------------
	public static synchronized String getStatusText(int code) {
		String status = "None";
		// Negative codes, out-of-range codes and a missing table all give "None"; for example,
		// code 7 with five texts gives "None".
		if (code >= 0) {
			if (M4RetCode.RetCodeText != null
				&& code < M4RetCode.RetCodeText.size())
				status = M4RetCode.RetCodeText.elementAt(code);
		}
		return status;
	}

	//-------------------------------------------------------------------
	public static synchronized int getStatusColor(int code) {
		int color = R.drawable.red;
		if (hasStopCompleted(code))
			color = R.drawable.green;
		else {
			// Completion wins and gives green; otherwise -2 gives blue, -1 gives yellow, and every
			// other code stays red.
			switch (code) {
			case -2:
				color = R.drawable.blue;
				break;
			case -1:
				color = R.drawable.yellow;
				break;
			}
		}
		return color;
	}

	//-------------------------------------------------------------------
	public static synchronized boolean hasStopCompleted(int code) {
		return code == M4RetCode.RCT_ICODE_OK || isStopOK(code);
	}

	//-------------------------------------------------------------------
	public static synchronized boolean isStopOK(int code) {
		boolean ok = false;
		// The OK code itself is handled by hasStopCompleted; any other code counts as OK when its
		// text contains the case-sensitive substring "OK".
		if (code != M4RetCode.RCT_ICODE_OK) {
			String text = getStatusText(code);
			if (text != null && text.contains("OK"))
				ok = true;
		}
		return ok;
	}
}
