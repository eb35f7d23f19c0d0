package com.alk.sdk;

import android.content.Context;

/**
 * Stand-in for the CoPilot navigation SDK's helper (com.alk.sdk.Util), which Maven Central does not
 * serve. There is no navigation app to bring forward: the request is only kept in AlkMsg.sent.
 */
public class Util {
	private static final Util instance = new Util();
	/** The navigation app's package, as chosen by the app. */
	public String cpPackageName;

	public static Util getInstance() {
		return instance;
	}

	public void showCoPilot(Context context) {
		AlkMsg.sent.add("showCoPilot[" + cpPackageName + "]");
	}
}
