package com.nornelia.android.pktinbox.lib;

/**
 * Wrapper class for the resource identifiers
 * 
 */
public final class R {

	private R() {

	}

}
