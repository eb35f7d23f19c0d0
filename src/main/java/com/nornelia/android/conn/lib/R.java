package com.nornelia.android.conn.lib;

public final class R {
	private R() {
		// No instances allowed
	}
}
