package com.cvsstore.vendorutils.lib.store;

/**
 * Stand-in for the store device library (com.cvsstore.vendorutils.lib.store.StoreUtil), which Maven
 * Central does not serve. This is no store device, so it has no store number and no user id.
 */
public class StoreUtil {
	public static String getStoreNumber() {
		return null;
	}

	public static String getUserId() {
		return null;
	}
}
