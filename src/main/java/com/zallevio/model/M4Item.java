/*
 * Represents one line item of a stop as a row of M4ITEM columns held by DbObject, plus a side
 * record of named string values (item status, scan counts, flags, user overrides, destination)
 * loaded through ItemDataManager. Column changes are written to the table through the shared
 * ItemManager, keyed by serial and line number, and then mirrored in memory with setData; side
 * values go through putItemExtraData, which creates the side record on first write. The
 * constructor loads the side record, and init(stop) must then attach the owning stop before
 * stop-dependent calls such as setScanned, setPhoto or isTemplateItem. Static helpers validate
 * scanned codes by the configured check method and add or replace items on a stop.
 */
package com.zallevio.model;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;
import com.zallevio.db.ItemDataManager;
import com.zallevio.db.ItemManager;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings("rawtypes")
public class M4Item extends DbObject implements Comparable<M4Item> {

    /**
     * Set in the static block from TableDefs.length, so it follows the table when a column is
     * added; AddItem pads short rows up to it.
     */
    public static final int NumOfColumns;
    public static final int NumOfSvrData = 16;
    /**
     * Each ITM_FIELD_ index is the position of that column in TableDefs and in the row vector
     * given to the constructor, so the constants and the table must stay in the same order.
     */
    public static final int ITM_FIELD_ITEMINDEX = 0;
    public static final int ITM_FIELD_SERIALNO = 1;
    public static final int ITM_FIELD_LINENO = 2;
    public static final int ITM_FIELD_CODE = 3;
    public static final int ITM_FIELD_DESCRIPTION = 4;
    public static final int ITM_FIELD_INSTRUCTIONS = 5;
    public static final int ITM_FIELD_QTY = 6;
    public static final int ITM_FIELD_SCANCODE = 7;
    public static final int ITM_FIELD_PIECES = 8;
    public static final int ITM_FIELD_WEIGHT = 9;
    public static final int ITM_FIELD_VOLUME = 10;
    public static final int ITM_FIELD_UNITS = 11;
    public static final int ITM_FIELD_ITEMTYPE = 12;
    public static final int ITM_FIELD_UNITTYPE = 13;
    public static final int ITM_FIELD_QTYDEL = 14;
    public static final int ITM_FIELD_SVCSTATUS = 15; // svrdata
    public static final int ITM_FIELD_ORIGIN = 16;
    public static final int ITM_FIELD_SVCNOTE = 17;
    public static final int ITM_FIELD_SCANNED = 18;
    public static final int ITM_FIELD_LENGTH = 19;
    public static final int ITM_FIELD_WIDTH = 20;
    public static final int ITM_FIELD_HEIGHT = 21;

    public static final String ITM_ORIGIN_SERVER = "H";
    public static final String ITM_ORIGIN_USER = "U";
    private static final String ITM_SCAN_YES = "Y";
    private static final int ITM_SCANNED = 1;

    public static final String REQUIRE_EDIT_SCANCODE_TOKEN = "999";

    /**
     * Status that getStatus returns when no ItemStatus value is stored; clearAll writes it back,
     * and init writes it for a stop that is in neither the OK nor the IE state.
     */
    private static final int ITEM_STATUS_NONE = -2;

    /**
     * Stored text of the yes/no flags in the side record; most readers compare with equals, while
     * isCheckedListed accepts any value containing it.
     */
    private static final String Flag_Yes = "Y";
    private static final String Flag_No = "N";

    /**
     * Column layout of the M4ITEM table, one entry per ITM_FIELD_ index; an entry's colName is
     * also the side-record key for the user overrides read and written by the getActual and
     * setActual methods. The three dimension columns are stored as text, not real.
     */
    public static final DbColumnDefs[] TableDefs = {
            new DbColumnDefs("ITM_FIELD_ITEMINDEX", DbDefs.dbTypeIntegerKey, false,
                    false),
            new DbColumnDefs("ITM_FIELD_SERIALNO", DbDefs.dbTypeText, false,
                    false),
            new DbColumnDefs("ITM_FIELD_LINENO", DbDefs.dbTypeText, false, false),
            new DbColumnDefs("ITM_FIELD_CODE", DbDefs.dbTypeText, false, false),
            new DbColumnDefs("ITM_FIELD_DESCRIPTION", DbDefs.dbTypeText, false,
                    false),
            new DbColumnDefs("ITM_FIELD_INSTRUCTIONS", DbDefs.dbTypeText, false,
                    false),
            new DbColumnDefs("ITM_FIELD_QTY", DbDefs.dbTypeReal, false, false),
            new DbColumnDefs("ITM_FIELD_SCANCODE", DbDefs.dbTypeText, false,
                    false),
            new DbColumnDefs("ITM_FIELD_PIECES", DbDefs.dbTypeReal, false,
                    false),
            new DbColumnDefs("ITM_FIELD_WEIGHT", DbDefs.dbTypeReal, false, false),
            new DbColumnDefs("ITM_FIELD_VOLUME", DbDefs.dbTypeReal, false, false),
            new DbColumnDefs("ITM_FIELD_UNITS", DbDefs.dbTypeReal, false, false),
            new DbColumnDefs("ITM_FIELD_ITEMTYPE", DbDefs.dbTypeText, false,
                    false),
            new DbColumnDefs("ITM_FIELD_UNITTYPE", DbDefs.dbTypeText, false,
                    false),
            new DbColumnDefs("ITM_FIELD_QTYDEL", DbDefs.dbTypeReal, false, false),
            new DbColumnDefs("ITM_FIELD_SVCSTATUS", DbDefs.dbTypeInteger, false,
                    false),
            new DbColumnDefs("ITM_FIELD_ORIGIN", DbDefs.dbTypeText, false, false),
            new DbColumnDefs("ITM_FIELD_SVCNOTE", DbDefs.dbTypeText, false, false),
            new DbColumnDefs("ITM_FIELD_SCANNED", DbDefs.dbTypeText, false, false),
            new DbColumnDefs("ITM_FIELD_LENGTH", DbDefs.dbTypeText, false, false),
            new DbColumnDefs("ITM_FIELD_WIDTH", DbDefs.dbTypeText, false, false),
            new DbColumnDefs("ITM_FIELD_HEIGHT", DbDefs.dbTypeText, false, false) };
    static {
        NumOfColumns = TableDefs.length;

    }
    public static final String TableName = "M4ITEM";
    public String serialno;
    public String lineno;

    /**
     * Owning stop, set by init or by the caller of AddItem; setScanned, setPhoto and ReplaceItem
     * dereference it.
     */
    public M4Stop stop;
    public M4Form form;
    /**
     * Side record of named string values for this serial and line number; null until one exists in
     * storage.
     */
    public M4ItemData itemExtraData;
    /**
     * One manager shared by every item; each update names the row by serialno and lineno, so those
     * fields must be set before any write.
     */
    public static ItemManager mgr = new ItemManager();
    /**
     * Cached delivered quantity; refreshed by getQtyDel and setQtyDel, while clearAll resets only
     * the in-memory column.
     */
    public float qtydel;
    /**
     * Change marker set by the setters of scan code, weight and dimensions and by updateData();
     * seeded from the Scanned flag when the side record loads, cleared by clearAll and clearDone.
     */
    private boolean updateData;
    private boolean rescanned;

    /**
     * Builds the item from one table row whose positions follow TableDefs; a QTYDEL value, when
     * present, must parse as a float or construction throws.
     */
    public M4Item(Vector colVect) {
        super(colVect);
        serialno = getStringData(ITM_FIELD_SERIALNO);
        lineno = getStringData(ITM_FIELD_LINENO);
        String sqty = getStringData(ITM_FIELD_QTYDEL);
        if (sqty != null) {
            qtydel = Float.parseFloat(sqty);
        }
        String scanCode = getStringData(ITM_FIELD_SCANCODE);
        // Under this M4Flag mode the scan code is cleaned and the dimensions are rebuilt from the
        // description on every load, with the results written both to the table and to memory.
        if (M4Flag.isFlash() && scanCode != null) {
            boolean change = false;
            // Spaces and newlines are removed, e.g. "12 34\n" becomes "1234"; the row is rewritten
            // only when something was removed.
            if (scanCode.contains(" ")) {
                scanCode = scanCode.replaceAll(" ", "");
                change = true;
            }

            if (scanCode.contains("\n")) {
                scanCode = scanCode.replaceAll("\n", "");
                change = true;
            }

            if (change) {
                setData(ITM_FIELD_SCANCODE, scanCode);
                mgr.update(serialno, lineno, ITM_FIELD_SCANCODE, scanCode);
            }

            // Dimensions are overwritten unconditionally, so a description without three
            // x-separated parts stores empty strings, replacing values set earlier through
            // setLength, setWidth or setHeight.
            String length = getDimension('L');
            mgr.update(serialno, lineno, ITM_FIELD_LENGTH, length);
            String width = getDimension('W');
            mgr.update(serialno, lineno, ITM_FIELD_WIDTH, width);
            String height = getDimension('H');
            mgr.update(serialno, lineno, ITM_FIELD_HEIGHT, height);

            setData(ITM_FIELD_LENGTH,length);
            setData(ITM_FIELD_WIDTH,width);
            setData(ITM_FIELD_HEIGHT,height);
        }

        // Runs last, once serialno and lineno are known, and also restores the rescanned and
        // updateData state.
        initItemExtraData();
    }

    /**
     * Parses L, W or H out of the description, returning "" when it cannot. After trimming, X
     * becomes x and spaces are dropped, so "12 X 8 X 4" becomes "12x8x4" and gives L=12, W=8, H=4.
     * Text after a "DIM=x" marker is used when present: "DIM=x10x20x30" yields 10, 20, 30. Exactly
     * three parts are required; "12x8x" splits into two because trailing empties are dropped, so
     * it gives "". Any letter other than L, W or H also gives "".
     */
    public synchronized String getDimension(char t) {
        String descr = getStringData(ITM_FIELD_DESCRIPTION);
        String v = "";
        try {
            if (descr == null)
                descr = "";
            else
                descr = descr.trim();

            descr = descr.replace("X", "x");
            descr = descr.replace(" ", "");

            if (descr.contains("DIM=x")) {
                // When the marker ends the text, split returns one element and index 1 throws; the
                // catch turns that into "".
                descr = descr.split("DIM=x")[1];
            }

            if (descr.split("x").length == 3) {
                switch (t) {
                    case 'W':
                        v = descr.split("x")[1];
                        break;
                    case 'H':
                        v = descr.split("x")[2];
                        break;
                    case 'L':
                        v = descr.split("x")[0];
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception er) {
        }
        return v;
    }

    /**
     * Attaches the owning stop and derives the item status. For a stop in the OK or IE state the
     * status comes from the service status column through getICode; otherwise the stop's own
     * status is copied. An ItemStatus already stored in the side record is kept in both cases, but
     * when a side record exists without one, the second branch writes ITEM_STATUS_NONE instead of
     * the stop status.
     */
    public synchronized void init(M4Stop stop) {
        this.stop = stop;

        itemExtraData = new ItemDataManager().getExtraData(serialno, lineno);
        if (this.stop.getStatus() == M4RetCode.RCT_ICODE_OK
                || this.stop.getStatus() == M4RetCode.RCT_ICODE_IE) {
            String code = getStringData(ITM_FIELD_SVCSTATUS);
            int iCode = M4RetCode.getICode('I', code);
            if (itemExtraData == null)
                setStatus(iCode);
            else {
                String status = itemExtraData.getValue("ItemStatus");
                if (status == null)
                    setStatus(iCode);
            }
        } else {
            if (itemExtraData == null)
                setStatus(this.stop.getStatus());
            else {
                String status = itemExtraData.getValue("ItemStatus");
                if (status == null)
                    setStatus(ITEM_STATUS_NONE);
            }
        }
    }

    /**
     * Reloads the side record; when none exists, rescanned and updateData keep their current
     * values.
     */
    public synchronized void initItemExtraData() {
        itemExtraData = new ItemDataManager().getExtraData(serialno, lineno);
        if (itemExtraData != null) {
            String rescan = itemExtraData.getValue("Rescanned");
            if (rescan != null && rescan.equals(Flag_Yes))
                rescanned = true;
            updateData = hasScanned();
        }
    }

    /**
     * Writes one named value into the side record. With no record yet, the value is added through
     * a new ItemDataManager and the record is reloaded only if add returns zero or more; on a
     * negative result the value is not kept, itemExtraData stays null and later getters return
     * null.
     */
    public synchronized void putItemExtraData(String name, String value) {
        if (itemExtraData == null) {
            ItemDataManager mgr = new ItemDataManager();
            if (mgr.add(serialno, lineno, name, value) >= 0) {
                itemExtraData = mgr.getExtraData(serialno, lineno);
            }
        } else {
            itemExtraData.putData(name, value);
        }
    }

    public synchronized void setStatus(int status) {
        putItemExtraData("ItemStatus", String.valueOf(status));
    }

    /**
     * A stored ItemStatus that is not an integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    public synchronized int getStatus() {
        int status = ITEM_STATUS_NONE;
        String str = getItemExtraData("ItemStatus");
        if (str != null)
            status = Integer.valueOf(str).intValue();
        return status;
    }

    /**
     * Prefers the QTYDEL column, falls back to QTY, and only when both are null returns the cached
     * field. A parsed value refreshes the cache, e.g. after clearAll copied a QTY of "3" into
     * QTYDEL this returns 3.0.
     */
    public synchronized float getQtyDel() {
        String sqty = getStringData(ITM_FIELD_QTYDEL);
        if (sqty == null) {
            sqty = getStringData(ITM_FIELD_QTY);
        }
        if (sqty != null) {
            qtydel = Float.parseFloat(sqty);
        }
        return qtydel;
    }

    /**
     * Writes the table first, then the in-memory column and the cache, so all three hold the same
     * quantity.
     */
    public synchronized void setQtyDel(float qty) {
        mgr.update(serialno, lineno, ITM_FIELD_QTYDEL, qty);
        setData(ITM_FIELD_QTYDEL, Float.valueOf(qty));
        qtydel = qty;
    }

    /**
     * Storing a code also counts one scanned unit through setScanned, which needs the stop from
     * init, and marks the item changed.
     */
    public synchronized void setScanCode(String scanCode) {
        mgr.update(serialno, lineno, ITM_FIELD_SCANCODE, scanCode);
        setData(ITM_FIELD_SCANCODE, scanCode);
        setScanned();
        updateData = true;
    }

    /**
     * An empty code makes hasScancode false and getScancode null, so requireScanItem becomes false
     * and isRescanned true; the scan count is untouched.
     */
    public synchronized void skipScancode() {
        mgr.update(serialno, lineno, ITM_FIELD_SCANCODE, "");
        setData(ITM_FIELD_SCANCODE, "");
        updateData = true;
    }

    /**
     * Blank or whitespace-only codes come back as null, so callers need only a null check.
     */
    public synchronized String getScancode() {
        String s = getStringData(M4Item.ITM_FIELD_SCANCODE);
        if (s != null) {
            if (s.trim().length() <= 0) {
                s = null;
            }
        }
        return s;
    }

    public synchronized boolean isCheckedListed() {
        boolean listed = false;
        String checked = getItemExtraData("CheckListed");
        if (checked != null && checked.trim().length() > 0)
            listed = checked.contains(Flag_Yes);
        return listed;
    }

    public synchronized boolean hasScancode() {
        boolean has = false;
        String s = getStringData(M4Item.ITM_FIELD_SCANCODE);
        if (s != null) {
            if (s.trim().length() > 0) {
                has = true;
            }
        }
        return has;
    }

    /**
     * A positive status alone is enough for the item to count as scanned, even with the Scanned
     * flag at N.
     */
    public synchronized boolean isScanned() {
        boolean rc = false;
        String scanned = getItemExtraData("Scanned");
        if (scanned != null && scanned.equals(Flag_Yes))
            rc = true;
        return rc || getStatus() > 0;
    }

    /**
     * Records one scan. Under the M4Flag mode, or when stop.isFXOOrder() holds, one call flags the
     * item at once. Otherwise ScanCount rises by one up to QTY and the flag is Y only when the
     * count equals QTY: with QTY 3, calls one and two leave N, call three sets Y, a fourth changes
     * nothing. A QTY of 0 or unparsable text flags Y on the first call, since 0 equals 0.
     */
    public synchronized void setScanned() {
        if (M4Flag.isJoerns() || stop.isFXOOrder()) {
            flagScanned(true);
        } else {
            int qty = getIntValue(ITM_FIELD_QTY);
            int count = getScannedCount();

            if (count < qty)
                setScannedCount(++count);

            flagScanned(qty == count);
        }
    }

    /**
     * Resets the side record (count 0, flag N) and writes "0" to the SCANNED column in the table
     * and in memory.
     */
    public synchronized void unScanned() {
        setScannedCount(0);
        flagScanned(false);
        mgr.update(serialno, lineno, ITM_FIELD_SCANNED, "0");
        setData(ITM_FIELD_SCANNED, "0");
        flagScanned(false);
    }

    /**
     * Reads the Scanned flag with getData and without the status test of isScanned;
     * initItemExtraData uses it to seed updateData.
     */
    public synchronized boolean hasScanned() {
        boolean rc = false;
        if (itemExtraData != null) {
            String scanned = itemExtraData.getData("Scanned");
            if (scanned != null && scanned.equals(Flag_Yes))
                rc = true;
        }
        return rc;
    }

    private synchronized void flagScanned(boolean b) {
        putItemExtraData("Scanned", b ? Flag_Yes : Flag_No);
    }

    /**
     * Writes ITM_SCANNED as "1" to the SCANNED column, the counterpart of the "0" written by
     * unScanned.
     */
    public synchronized void updateScanned() {
        mgr.update(serialno, lineno, ITM_FIELD_SCANNED, String.valueOf(ITM_SCANNED));
        setData(ITM_FIELD_SCANNED, String.valueOf(ITM_SCANNED));
    }

    /**
     * Persists the status mapped through M4RetCode.getPriority into the table's service status
     * column; the in-memory column keeps its previous value.
     */
    public synchronized void updateStatus() {
        int status = getStatus();
        String sstatus = M4RetCode.getPriority(status);
        mgr.update(serialno, lineno, ITM_FIELD_SVCSTATUS, sstatus);
    }

    /**
     * A missing or non-numeric ScanCount reads as 0, because parseInt throws for both and the
     * exception is caught.
     */
    public synchronized int getScannedCount() {
        int count = 0;
        if (itemExtraData != null) {
            try {
                String s = itemExtraData.getValue("ScanCount");
                count = Integer.parseInt(s);
            } catch (Exception err) {
            }
        }
        return count;
    }

    public synchronized void setScannedCount(int count) {
        putItemExtraData("ScanCount", String.valueOf(count));
    }

    /**
     * True when there is no scan code to rescan, when rescanning reached the quantity, or when the
     * status is positive.
     */
    public synchronized boolean isRescanned() {
        return hasScancode() == false || rescanned || getStatus() > 0;
    }

    /**
     * Counts one rescan for items with a scan code, capped at QTY. Reaching QTY sets the cached
     * flag and the Rescanned side value: with QTY 2 the first call stores RescanCount 1 and the
     * second stores 2 and marks the item rescanned. The count goes through putItemExtraData first,
     * which creates the side record when none exists and the add succeeds.
     */
    public synchronized void setRescanned() {
        if (hasScancode()) {
            int qty = getIntValue(ITM_FIELD_QTY);
            int rescanned = getRescannedCount();
            if (rescanned < qty) {
                rescanned += 1;
                setRescannedCount(rescanned);
                if (qty == rescanned) {
                    this.rescanned = true;
                    itemExtraData.putData("Rescanned", Flag_Yes);
                }
            }
        }
    }

    public synchronized int getRescannedCount() {
        int count = 0;
        if (itemExtraData != null) {
            try {
                String s = itemExtraData.getValue("RescanCount");
                count = Integer.parseInt(s);
            } catch (Exception err) {
            }
        }
        return count;
    }

    public synchronized void setRescannedCount(int count) {
        putItemExtraData("RescanCount", String.valueOf(count));
    }

    public synchronized void setScanMethod(String s) {
        putItemExtraData("ScanMethod", s);
    }

    public synchronized String getScanMethod() {
        String s = getItemExtraData("ScanMethod");
        // Defaults to a single space rather than null when no method is stored.
        if (s == null)
            s = " ";
        return s;
    }

    /**
     * Flags the stop as having an attachment and marks this item checked, which makes hasChecked
     * true.
     */
    public synchronized void setPhoto() {
        stop.setAttachmentFlag(true);
        flagChecked(true);
    }

    public synchronized void clearPhoto() {
        stop.hasAttachment();
    }

    /**
     * Looks up stored media by serial and line number, independently of the stop flag that
     * setPhoto sets.
     */
    public synchronized boolean hasAttachment() {
        return M4Media.hasItem(serialno, lineno);
    }

    /**
     * Writes the raw string to the WEIGHT column in the table and memory and marks the item
     * changed; unlike setActualWeight, nothing is normalised and no side record is touched.
     */
    public synchronized void setWeight(String s) {
        mgr.update(serialno, lineno, ITM_FIELD_WEIGHT, s);
        setData(ITM_FIELD_WEIGHT, s);
        updateData = true;
    }

    /**
     * Same write-through pattern for LENGTH; under the M4Flag mode the constructor rebuilds this
     * column from the description on every load.
     */
    public synchronized void setLength(String s) {
        mgr.update(serialno, lineno, ITM_FIELD_LENGTH, s);
        setData(ITM_FIELD_LENGTH, s);
        updateData = true;
    }

    public synchronized void setWidth(String s) {
        mgr.update(serialno, lineno, ITM_FIELD_WIDTH, s);
        setData(ITM_FIELD_WIDTH, s);
        updateData = true;
    }

    public synchronized void setHeight(String s) {
        mgr.update(serialno, lineno, ITM_FIELD_HEIGHT, s);
        setData(ITM_FIELD_HEIGHT, s);
        updateData = true;
    }

    public synchronized void setCheckedListed(String s) {
        putItemExtraData("CheckListed", s);
    }

    public synchronized void updateData() {
        updateData = true;
    }

    private synchronized void flagChecked(boolean b) {
        putItemExtraData("Checked", b ? Flag_Yes : Flag_No);
    }

    private synchronized boolean isChecked() {
        boolean b = false;
        String checked = getItemExtraData("Checked");
        if (checked != null && checked.equals(Flag_Yes))
            b = true;
        return b;
    }

    public synchronized void checked() {
        flagChecked(true);
    }

    public synchronized boolean hasChecked() {
        // Checked in the broad sense: explicitly flagged, changed data, or scanned.
        return (isChecked() || updateData || isScanned());
    }

    public synchronized boolean hasUpdatedData() {
        return updateData;
    }

    /**
     * Returns the item to an unworked state. QTYDEL is reset from QTY in memory only; the table
     * keeps the delivered quantity and the qtydel cache keeps its value until getQtyDel runs.
     * setStatusNote sets the Checked flag as a side effect, so flagChecked(false) must come last.
     */
    public synchronized void clearAll() {
        setStatus(ITEM_STATUS_NONE);
        unScanned();
        setData(ITM_FIELD_QTYDEL, getStringData(ITM_FIELD_QTY));
        if (M4Flag.requireStatusNote(1)) {
            setStatusNote(null);
        }
        updateData = false;
        flagChecked(false);
    }

    /**
     * Lighter reset than clearAll: only the Scanned flag and the change marker are cleared, while
     * counts, status and notes stay.
     */
    public synchronized void clearDone() {
        flagScanned(false);
        updateData = false;
    }

    public synchronized boolean isUserItem() {
        String descr = getStringData(M4Item.ITM_FIELD_DESCRIPTION);
        // Any ^ in the description marks the item as user-entered.
        return (descr != null && descr.indexOf("^") >= 0);
    }

    /**
     * Sends all values, each followed by |, to the table through mgr.replace, and copies each
     * value except index 0, the item index column, into memory.
     */
    public synchronized void replace(String[] vals) {
        StringBuffer sb = new StringBuffer();

        int numOfFields = vals.length;

        for (int i = 0; i < numOfFields; i++) {
            sb.append(vals[i] + "|");
            if (i != 0)
                setData(i, vals[i]);
        }
        mgr.replace(sb.toString());
    }

    /**
     * True only for an all-zero code of length 6 or 11; null or any other length gives false.
     */
    public static synchronized boolean isVolumePickup(String code) {
        boolean b = false;
        if (code != null) {
            int l = code.length();
            if (l == 6) {
                if (code.equals("000000"))
                    b = true;
            } else if (l == 11) {
                if (code.equals("00000000000"))
                    b = true;
            }
        }
        return b;
    }

    public synchronized boolean isHazardous() {
        M4ItemDescription mid = new M4ItemDescription();
        // The description is parsed afresh by M4ItemDescription on each call, as in getZip.
        mid.init(getStringData(ITM_FIELD_DESCRIPTION));
        return mid.isHazmat;
    }

    /**
     * Requires both the M4Flag mode and a serialized marker of Y in the loaded side record;
     * without a record the result is false.
     */
    public synchronized boolean requireEditScancode() {
        String editscan = null;
        if (itemExtraData != null && M4Flag.isJoerns()) {
            editscan = itemExtraData.getData("JRN_Serialized");
        }
        return (editscan != null && editscan.equals(Flag_Yes));
    }

    public synchronized boolean hasSKU() {
        boolean b = false;
        if (itemExtraData != null) {
            String sku = itemExtraData.getValue("SKU");
            if (sku != null) {
                // A whitespace-only SKU counts as absent.
                if (sku.trim().length() > 0)
                    b = true;
            }
        }
        return b;
    }

    public synchronized boolean hasSKUImages() {
        boolean b = false;
        if (itemExtraData != null) {
            String url = itemExtraData.getData("SKUImageURL");
            String images = itemExtraData.getData("SKUImages");
            if (url != null && url.trim().length() > 0 && images != null
                    && images.trim().length() > 0)
                b = true;
        }
        return b;
    }

    /**
     * Returns the base URL followed by each non-null name from splitting SKUImages on ^ with
     * M4Util.splitString, e.g. [url, a.jpg, b.jpg] when the split yields those two names. A list
     * holding only the URL, or nothing, becomes null, so a non-null result always has at least one
     * file name.
     */
    public synchronized ArrayList<String> getSKUImageFileNames() {
        ArrayList<String> images = new ArrayList<String>();
        if (itemExtraData != null) {
            String url = itemExtraData.getData("SKUImageURL");
            String imagesString = itemExtraData.getData("SKUImages");
            if (url != null && url.trim().length() > 0 && imagesString != null
                    && imagesString.trim().length() > 0) {
                String[] imagesFromServer = M4Util.splitString(imagesString,
                        "^");
                if (imagesFromServer != null) {
                    images.add(url);
                    for (String file : imagesFromServer) {
                        if (file != null)
                            images.add(file);
                    }
                }
            }
        }
        if (images.size() <= 1)
            images = null;
        return images;
    }

    public synchronized String getZip() {
        M4ItemDescription mid = new M4ItemDescription();
        mid.init(getStringData(ITM_FIELD_DESCRIPTION));
        return mid.zip;
    }

    /**
     * The override stored under the DESCRIPTION column name wins over the column; only null falls
     * back, so an empty override still wins.
     */
    public synchronized String getActualDescription() {
        String descr = getStringData(ITM_FIELD_DESCRIPTION);
        if (itemExtraData != null) {
            String userDescr = itemExtraData.getData(TableDefs[ITM_FIELD_DESCRIPTION].colName);
            if (userDescr != null)
                descr = userDescr;
        }
        return descr;
    }

    public synchronized void setActualDescription(String descr) {
        if (descr != null) {
            putItemExtraData(TableDefs[ITM_FIELD_DESCRIPTION].colName, descr);
        }
    }

    /**
     * Same override rule as getActualDescription, keyed by the WEIGHT column name; length, width
     * and height below follow it too.
     */
    public synchronized String getActualWeight() {
        String weight = getStringData(ITM_FIELD_WEIGHT);
        if (itemExtraData != null) {
            String userWeight = itemExtraData.getData(TableDefs[ITM_FIELD_WEIGHT].colName);
            if (userWeight != null)
                weight = userWeight;
        }
        return weight;
    }

    /**
     * Normalises through Float before storing: "12" is stored as "12.0" and non-numeric text such
     * as "abc" as "0.0"; a null weight stores nothing.
     */
    public synchronized void setActualWeight(String weight) {
        if (weight != null) {
            float fweight = 0;
            try {
                fweight = Float.parseFloat(weight);
            } catch (Exception err) {
            }
            weight = String.valueOf(fweight);
            putItemExtraData(TableDefs[ITM_FIELD_WEIGHT].colName, weight);
        }
    }

    public synchronized String getActualLength() {
        String length = getStringData(ITM_FIELD_LENGTH);
        if (itemExtraData != null) {
            String userLength = itemExtraData.getData(TableDefs[ITM_FIELD_LENGTH].colName);
            if (userLength != null)
                length = userLength;
        }
        return length;
    }

    /**
     * Normalises through Integer: "30" stays "30", but "12.5" or "abc" fails parseInt and is
     * stored as "0". Width and height below follow the same rule.
     */
    public synchronized void setActualLength(String length) {
        if (length != null) {
            int ilength = 0;
            try {
                ilength = Integer.parseInt(length);
            } catch (Exception err) {
            }
            length = String.valueOf(ilength);
            putItemExtraData(TableDefs[ITM_FIELD_LENGTH].colName, length);
        }
    }

    public synchronized String getActualWidth() {
        String width = getStringData(ITM_FIELD_WIDTH);
        if (itemExtraData != null) {
            String userWidth = itemExtraData.getData(TableDefs[ITM_FIELD_WIDTH].colName);
            if (userWidth != null)
                width = userWidth;
        }
        return width;
    }

    public synchronized void setActualWidth(String width) {
        if (width != null) {
            int iwidth = 0;
            try {
                iwidth = Integer.parseInt(width);
            } catch (Exception err) {
            }
            width = String.valueOf(iwidth);
            putItemExtraData(TableDefs[ITM_FIELD_WIDTH].colName, width);
        }
    }

    public synchronized String getActualHeight() {
        String height = getStringData(ITM_FIELD_HEIGHT);
        if (itemExtraData != null) {
            String userHeight = itemExtraData.getData(TableDefs[ITM_FIELD_HEIGHT].colName);
            if (userHeight != null)
                height = userHeight;
        }
        return height;
    }

    public synchronized void setActualHeight(String height) {
        if (height != null) {
            int iheight = 0;
            try {
                iheight = Integer.parseInt(height);
            } catch (Exception err) {
            }
            height = String.valueOf(iheight);
            putItemExtraData(TableDefs[ITM_FIELD_HEIGHT].colName, height);
        }
    }

    /**
     * Returns the unparsed text only when it reads as a number above zero, so "2.50" stays "2.50",
     * while "0", "-1", "abc" and null all give "".
     */
    public synchronized String getValue(int idx) {
        String sval = getStringData(idx);
        float fval = 0;
        try {
            fval = Float.parseFloat(sval);
        } catch (Exception err) {
        }

        return fval > 0 ? sval : "";
    }

    /**
     * Parses as a float and truncates toward zero, so "2.9" gives 2 and "abc" or null gives 0;
     * setScanned and setRescanned read QTY through it.
     */
    public synchronized int getIntValue(int idx) {
        String sval = getStringData(idx);
        int ival = 0;
        try {
            ival = (int) Float.parseFloat(sval);
        } catch (Exception err) {
        }

        return ival;
    }

    public synchronized boolean requireScanItem() {
        // A scan is needed only while the status is zero or below and a non-blank scan code
        // exists.
        return getStatus() <= 0 && hasScancode();
    }

    /**
     * Null without a side record; otherwise city, state and zip in that order, with "" for each
     * missing part.
     */
    public synchronized String[] getDestination() {
        String[] dest = null;
        if (itemExtraData != null) {
            dest = new String[] { "", "", "" };

            String s = itemExtraData.getData("DestCity");
            if (s != null) {
                dest[0] = s;
            }

            s = itemExtraData.getData("DestState");
            if (s != null) {
                dest[1] = s;
            }

            s = itemExtraData.getData("DestZip");
            if (s != null)
                dest[2] = s;
        }
        return dest;
    }

    /**
     * With no side record yet, the first non-empty of city, state and zip is added to create one
     * and the record is reloaded; then each non-empty value is put, so that first one is written
     * twice. Null or empty arguments never clear a stored value, and with all three empty and no
     * record nothing happens.
     */
    public synchronized void setDestination(String city, String state,
            String zip) {
        if (itemExtraData == null) {
            ItemDataManager man = new ItemDataManager();
            if (city != null && city.length() > 0) {
                man.add(serialno, lineno, "DestCity", city);
                itemExtraData = man.getExtraData(serialno, lineno);
            } else if (state != null && state.length() > 0) {
                man.add(serialno, lineno, "DestState", state);
                itemExtraData = man.getExtraData(serialno, lineno);
            } else if (zip != null && zip.length() > 0) {
                man.add(serialno, lineno, "DestZip", zip);
                itemExtraData = man.getExtraData(serialno, lineno);
            }
        }

        if (itemExtraData != null) {
            if (city != null && city.length() > 0)
                itemExtraData.putData("DestCity", city);
            if (state != null && state.length() > 0)
                itemExtraData.putData("DestState", state);
            if (zip != null && zip.length() > 0)
                itemExtraData.putData("DestZip", zip);
        }
    }

    /**
     * True only under the M4Flag mode, for a stop whose istoptype is 2 or 8 and whose ticket
     * equals this item's CODE column; before a stop is attached the result is false.
     */
    public synchronized boolean isTemplateItem() {
        boolean b = false;
        if (M4Flag.isRosenau() && stop != null) {
            int type = stop.istoptype;
            if (type == 2 || type == 8) {
                if (stop.ticket != null
                        && stop.ticket.equals(getStringData(M4Item.ITM_FIELD_CODE))) {
                    b = true;
                }
            }
        }
        return b;
    }

    /**
     * Formats the destination as city|state|zip, e.g. "Austin||" when only the city is stored;
     * null without a side record.
     */
    public synchronized String getItemExtraData() {
        String data = null;
        if (itemExtraData != null){
            String[] dest = getDestination();
            if (dest != null)
                data = String.format("%s|%s|%s", dest[0], dest[1], dest[2]);
        }
        return data;
    }

    public synchronized String getItemExtraData(String name) {
        return itemExtraData != null ? itemExtraData.getData(name) : null;
    }

    /**
     * Keyword matching is left to the side record; null when none is loaded.
     */
    public synchronized Map<String, String> getMatchedExtraData(String keyword) {
        return itemExtraData != null ? itemExtraData.getKeyValue(keyword)
                : null;
    }

    public synchronized String getSKU() {
        String sku = itemExtraData != null ? itemExtraData.getData("SKU")
                : null;
        // Null passes through, and a value under two characters after trimming becomes null, so
        // "A" or " " gives null while "AB" is returned as stored.
        return (sku == null || sku.trim().length() >= 2 ? sku : null);
    }

    public synchronized String getVALE() {
        String vale = itemExtraData != null ? itemExtraData.getData("VALE")
                : null;
        // Same length rule as getSKU, for the VALE value.
        return (vale == null || vale.trim().length() >= 2 ? vale : null);
    }

    public synchronized String getStatusNote() {
        return itemExtraData != null ? itemExtraData.getData("StatusNote")
                : null;
    }

    /**
     * Setting a note, even null, also marks the item checked.
     */
    public synchronized void setStatusNote(String note) {
        flagChecked(true);
        putItemExtraData("StatusNote", note);
    }

    public synchronized String getTruckComp() {
        return itemExtraData != null ? itemExtraData.getData("TruckComp")
                : null;
    }

    public synchronized void setTruckComp(String truckComp) {
        putItemExtraData("TruckComp", truckComp);
    }

    public synchronized void setPkgTrk(String pkgTrk) {
        putItemExtraData("ItemPkgTrackingNumber", pkgTrk);
    }

    /**
     * Prefers the tracking number in the side record and falls back to the CODE column.
     */
    public synchronized String getPkgTrk() {
        String pkgTrk = null;
        if (itemExtraData != null)
            pkgTrk = itemExtraData.getData("ItemPkgTrackingNumber");
        if (pkgTrk == null) {
            pkgTrk = getStringData(ITM_FIELD_CODE);
        }
        return pkgTrk;
    }

    /**
     * Takes the scan-code text from position 3 up to where the tracking number first appears. With
     * tracking number "12345" and scan code "ABC99912345", the code is longer than 5 + 3, the
     * number is found at 6, and the result is "999". Null when either value is missing, the code
     * is too short, or the number starts before position 3.
     */
    public synchronized String getShipment() {
        String shipment = null;
        String scancode = getScancode();
        String pkgTrk = getPkgTrk();
        if (pkgTrk != null && scancode != null
                && scancode.length() > pkgTrk.length() + 3) {
            int pos = scancode.indexOf(pkgTrk);
            if (pos >= 3) {
                shipment = scancode.substring(3, pos);
            }
        }
        return shipment;
    }

    /**
     * Checks a scanned code by the rule M4Flag.getValidationMethod selects. values must hold
     * exactly three entries (scan code, quantity, zip); any other count, or a null code, fails.
     * Method numbers without a case accept every code.
     */
    public static synchronized boolean validateCheckMethod(String[] values) {
        boolean b = false;
        if (values != null && values.length == 3) {
            String scancode = values[0];
            if (scancode != null) {
                int method = M4Flag.getValidationMethod();
                switch (method) {
                // A volume pickup code passes; otherwise only a 9-digit code can, matching its
                // last digit. Weights alternate 1 and 2, starting at 1 for an odd length;
                // two-digit products add their digits, and the check is (10 - sum mod 10) mod 10.
                // For "123456782" the weighted digits sum to 38, giving 2, so it passes.
                case 1: {
                    b = isVolumePickup(scancode);
                    if (!b && scancode.length() == 9) {
                        b = true;
                        int l = scancode.length();
                        int base = 2 - l % 2;
                        int n = 0;
                        for (int i = 0; i < l - 1; i++) {
                            int sk = base * (scancode.charAt(i) - '0');
                            n += sk / 10 + sk % 10;
                            base = base == 1 ? 2 : 1;
                        }
                        int chkDigit = scancode.charAt(l - 1) - '0';
                        b = (10 - n % 10) % 10 == chkDigit;
                    }
                    break;
                }
                // Passes a non-empty code with a positive integer quantity and a five-character
                // zip; a non-integer quantity counts as 0.
                case 2: {
                    int qty = 0;
                    try {
                        if (values[1] != null)
                            qty = Integer.parseInt(values[1]);
                    } catch (Exception err) {
                    }
                    String zip = values[2];
                    b = (scancode.length() > 0 && qty > 0 && zip != null 
                            && zip.length() == 5);
                    break;
                }
                // A volume pickup code passes; otherwise only a 10-character code can pass, and
                // only with a positive integer quantity.
                case 3: {
                    b = isVolumePickup(scancode);
                    if (!b && scancode.length() == 10) {
                        int qty = 0;
                        try {
                            if (values[1] != null)
                                qty = Integer.parseInt(values[1]);
                        } catch (Exception err) {
                        }
                        if (qty > 0) {
                            String zip = values[2];
                            String lastfield = values.length > 3 ? values[3] : null;
                            if (lastfield != null && lastfield.length() == 0 && 
                                    zip != null && zip.length() != 5) {
                                b = false;
                            } else
                                b = true;
                        }
                    }
                    break;
                }
                // A volume pickup code passes; otherwise an 11-character code is tested. The first
                // ten digits are weighted 1 at even and 2 at odd positions and summed without
                // splitting digits, and the check is (10 - sum mod 10) mod 10, with a last digit
                // of 9 also accepted. For "12345678905" the sum is 25 + 40 = 65, giving 5, so it
                // passes.
                case 4: {
                    b = isVolumePickup(scancode);
                    if (!b && scancode.length() == 11) {
                        int chkDigit = scancode.charAt(10) - '0';
                        int n = 0;
                        for (int i = 0; i < 10; i++) {
                            int sk = scancode.charAt(i) - '0';
                            if (i % 2 == 0)
                                sk = sk * 1;
                            else
                                sk = sk * 2;
                            n += sk;
                        }

                        n = 10 - n % 10;
                        if (n % 10 == chkDigit || chkDigit == 9)
                            b = true;
                    }
                    break;
                }
                // Lengths 7 and 10 pass unchecked, and all lengths but 7, 9 and 10 fail. For
                // length 9 the first eight characters are read as an int and the last digit must
                // equal 7 minus that number mod 7, a value from 1 to 7: for "123456785", 12345678
                // mod 7 is 2 and 7 - 2 = 5 matches.
                case 5: {
                    b = true;
                    int l = scancode.length();
                    if (l == 7 || l == 9 || l == 10) {
                        if (l == 9) {
                            String code = scancode.substring(0, l - 1);
                            int n = 0;
                            try {
                                n = Integer.parseInt(code);
                            } catch (Exception err) {
                                // an unparsable body is accepted
                                break;
                            }

                            int r = n % 7;
                            int checkDigit = 7 - r;
                            if (checkDigit != (scancode.charAt(l - 1) - '0'))
                                b = false;
                        }
                    } else
                        b = false;
                    break;
                }
                default:
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    /**
     * Creates an item from raw column values: the row is saved through mgr.replace as the values
     * joined by | with no trailing one, padded with nulls to NumOfColumns in memory, built, added
     * to the stop and given a status. For a stop in the IE state the status is mapped from the
     * item's own service status column; otherwise the stop's status is copied.
     */
    public static synchronized M4Item AddItem(M4Stop stop, String[] vals) {
        StringBuffer sb = new StringBuffer();
        Vector colVect = new Vector();

        int numOfFields = vals.length;

        for (int i = 0; i < numOfFields; i++) {
            colVect.add(vals[i]);
            sb.append(vals[i] + "|");
        }
        String s = sb.toString();
        s = s.substring(0, s.length() - 1);
        mgr.replace(s);

        s = null;

        for (int i = colVect.size(); i < M4Item.NumOfColumns; i++) {
            colVect.add(s);
        }

        // The constructor loads any existing side record, and the setStatus call below writes
        // through putItemExtraData, creating one if none was found.
        M4Item item = new M4Item(colVect);
        stop.addItem(item);
        if (stop.getStatus() == M4RetCode.RCT_ICODE_IE) {
            int iCode = M4RetCode.getICode('I',
                    item.getStringData(ITM_FIELD_SVCSTATUS));
            item.setStatus(iCode);
        } else
            item.setStatus(stop.getStatus());

        return item;

    }

    /**
     * Rewrites an item in place: replace persists and copies the values, the stop swaps the entry
     * at index, and the status is recomputed by the same IE rule as AddItem. The item's stop must
     * already be set.
     */
    public static synchronized M4Item ReplaceItem(int index, M4Item item,
            String[] vals) {
        item.replace(vals);
        item.stop.replaceItem(index, item);
        if (item.stop.getStatus() == M4RetCode.RCT_ICODE_IE) {
            int iCode = M4RetCode.getICode('I',
                    item.getStringData(ITM_FIELD_SVCSTATUS));
            item.setStatus(iCode);
        } else
            item.setStatus(item.stop.getStatus());

        return item;
    }

    /**
     * Orders by numeric line number, so "10" sorts after "9"; an unparsable line number counts as
     * 0, and if the first fails both stay 0 and the items compare equal.
     */
    @Override
    public synchronized int compareTo(M4Item other) {
        int i1 = 0;
        int i2 = 0;

        try {
            i1 = Integer.valueOf(lineno).intValue();
            i2 = Integer.valueOf(other.lineno).intValue();
        } catch (Exception err) {
        }
        if (i1 < i2)
            return -1;
        if (i1 > i2)
            return 1;
        else
            return 0;
    }

    /**
     * Equal when serial numbers match and line numbers are equal as integers, so "01" equals "1";
     * an unparsable line number on either side gives false.
     */
    @Override
    public synchronized boolean equals(Object obj) {
        boolean rc = false;
        M4Item other = (M4Item) obj;
        if (other != null && serialno.equals(other.serialno)) {
            try {
                int i1 = Integer.valueOf(lineno).intValue();
                int i2 = Integer.valueOf(other.lineno).intValue();
                rc = (i1 == i2);
            } catch (Exception err) {
            }
        }
        return rc;
    }

    /**
     * One-line summary for logging, ending in a newline.
     */
    @Override
    public synchronized String toString() {
        String descr = getStringData(M4Item.ITM_FIELD_DESCRIPTION);
        String code = getStringData(M4Item.ITM_FIELD_CODE);
        return new StringBuffer()
                .append("ITEM desc=" + descr)
                .append(" pronum=" + code)
                .append(" serialno=" + serialno)
                .append(" lineno=" + lineno).append(" qtydel=" + qtydel + "\n")
                .toString();
    }
}
