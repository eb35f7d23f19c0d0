/*
 * Holds the static state of the item screens: the current item, its stop, a template item and a
 * command code. It also holds a layout string of '0' and '1' characters, one per FIELD_* index,
 * that decides which item fields are shown. initLayout must run before toShowField, because
 * itemLayout starts null.
 */
package com.zallevio.ui;

import com.zallevio.db.ItemDataManager;
import com.zallevio.db.ItemManager;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;

/**
 * This is the View Class for M4Item
 */

public class VItem {

    public final static int FIELD_QTY = 0;
    public final static int FIELD_QTYDEL = 1;
    public final static int FIELD_SCANCODE = 2;
    public final static int FIELD_PIECES = 3;
    public final static int FIELD_WEIGHT = 4;
    public final static int FIELD_VOLUME = 5;
    public final static int FIELD_UNITS = 6;
    public final static int FIELD_INSTRUCTIONS = 7;
    public final static int FIELD_UNITTYPE = 8;
    public final static int FIELD_HAZMAT = 9;

    public final static int FIELD_CITYSTATE = 10;
    public final static int FIELD_DESCRIPTION = 11;
    public final static int FIELD_EXTRADATA = 12;
    public final static int FIELD_STATUSNOTE = 13;

    private final static char NoShowField = '0';    // 0,no;1,yes
    private final static char ShowField = '1';    // 0,no;1,yes

    private static String itemLayout;
    /**
     * Shows fields 0 to 9 and FIELD_DESCRIPTION, and hides FIELD_CITYSTATE, FIELD_EXTRADATA and
     * FIELD_STATUSNOTE.
     */
    private static String DefaultItemLayout = "11111111110100";

    public static int itemno;
    public static M4Item curItem;
    public static M4Stop curItemStop;
    public static M4Item  templateItem;
    public static int ItemCmd;

    public static boolean toSortList;

    public synchronized static void initLayout() {
        itemLayout = DefaultItemLayout;
        try{
            String profileItemLayout = M4Profile.getData("ITEMLAYOUT");
            if(profileItemLayout != null) {
                StringBuffer layout = new StringBuffer(profileItemLayout);
                int num = layout.length();
                // A short profile value is padded from the default: "101" becomes "101" plus
                // "11111110100", giving "10111111110100". A longer value is kept unchanged.
                if (num < DefaultItemLayout.length()) {
                    layout.append(DefaultItemLayout.substring(num));
                }
                itemLayout = layout.toString();
            }
        }
        catch(Exception e){}
    }


    public synchronized static void Clear()
    {
        // Empties the item and item-data stores, then unsets the current item.
        ItemManager itemMgr = new ItemManager();
        itemMgr.empty();
        ItemDataManager itemDataMgr = new ItemDataManager();
        itemDataMgr.empty();

        Unset();  /* need to unset since global from previous modal */
    }

    public synchronized static void Unset() {
        curItem = null;
        itemno = 0;
    }


    public synchronized static boolean toShowField(int fieldIndex){
        // The index must be below the layout length, or charAt throws.
        return itemLayout.charAt(fieldIndex) == ShowField;
    }

}
