/*
 * Static holder for the current item, its stop and number, and a layout string that says which
 * item fields are shown. initLayout must run before toShowField.
 */
package com.zallevio.view;

import com.zallevio.db.ItemDataManager;
import com.zallevio.db.ItemManager;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;

public class VItem {

	public static M4Item curItem;

	public static M4Stop curItemStop;

	public static int itemno;

	public static int ItemCmd;

	public static M4Item templateItem;
	public static boolean toSortList = false;
	
	private static String itemLayout;
	/**
	 * One character per field: '1' shown, '0' hidden.
	 */
	private static String DefaultItemLayout = "111111111101000";
	private static final char ShowField = '1';
	private static final char NoShowField = '0';

	public static synchronized void initLayout() {
		itemLayout = DefaultItemLayout;

		try {
			String layout = M4Profile.getData("ITEMLAYOUT");

			if (layout != null) {
				StringBuffer sb = new StringBuffer(layout);
				// A shorter profile layout is padded with the default's tail: "101" becomes "101"
				// plus "111111101000". A longer one is kept whole.
				int idxDiff = sb.length() - DefaultItemLayout.length();
				if (idxDiff < 0) {
					sb.append(DefaultItemLayout.substring(sb.length()));
				}

				itemLayout = sb.toString();
			}
		} catch (Exception ex) {} 
	}

	/**
	 * Empties both item tables, then clears the current item.
	 */
	public static synchronized void Clear() {
		ItemManager itemMgr = new ItemManager();
		itemMgr.empty();

		ItemDataManager itemDataMgr = new ItemDataManager();
		itemDataMgr.empty();

		VItem.Unset();
	}

	public static synchronized void Unset() {
		VItem.curItem = null;
		VItem.itemno = 0;
	}

	/**
	 * idx must be within the layout length.
	 */
	public static synchronized boolean toShowField(int idx) {
		return (VItem.itemLayout.charAt(idx) == VItem.ShowField);
	}
}
