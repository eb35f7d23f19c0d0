/*
 * Row model for the M4CANMSG table of canned messages, each row holding a key, a message number
 * and its text by position in the inherited Vector. The CANMSG_ constants 0 to 23 name message
 * kinds, while the column constants 0 to 2 follow the order of TableDefs and are what toString
 * reads through getStringData.
 */
package com.zallevio.model;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;

import java.util.Vector;

public class M4CanMsg extends DbObject {

	public static final int CANMSG_KeyIn = 0;
	public static final int CANMSG_InService = 1;
	public static final int CANMSG_OutOfService = 2;
	public static final int CANMSG_OnBreak = 3;
	public static final int CANMSG_RunningLate = 4;
	public static final int CANMSG_ContactCustomer = 5;
	public static final int CANMSG_Brokendown = 6;
	public static final int CANMSG_Accident = 7;
	public static final int CANMSG_FuelStop = 8;
	public static final int CANMSG_10To4 = 9;
	public static final int CANMSG_ExtraWeight = 10;
	public static final int CANMSG_AddLiftgateCharge = 11;
	public static final int CANMSG_Cancel = 12;
	public static final int CANMSG_ChangeSkidCount = 13;
	public static final int CANMSG_TripMileage = 14;
	public static final int CANMSG_OutToLunch = 15;
	public static final int CANMSG_WaitAtCustomer = 16;
	public static final int CANMSG_DelayRunningLate = 17;
	public static final int CANMSG_DelayWarehouse = 18;

	public static final int CANMSG_DlvrdNeedSvc = 19;
	public static final int CANMSG_DlvrdNeedExch = 20;
	public static final int CANMSG_DlvrdPropDmg = 21;
	public static final int CANMSG_DlvrdMsngParts = 22;
	public static final int CANMSG_DlvrdMsngHardwr = 23;

	/**
	 * The order of these entries fixes the CANMSG_INDEX, CANMSG_NO and CANMSG_TEXT indexes below,
	 * so reordering one without the other misreads every row.
	 */
	public static final DbColumnDefs[] TableDefs = {
		new DbColumnDefs("CANMSG_INDEX",
				DbDefs.dbTypeIntegerKey, false, false),
		new DbColumnDefs("CANMSG_NO",
				DbDefs.dbTypeText, false, false),
		new DbColumnDefs("CANMSG_TEXT",
				DbDefs.dbTypeText, false, false),
	};

	public static final String TableName = "M4CANMSG";
	public static final int NumOfColumns = TableDefs.length;
	/**
	 * Every column counts as server data, so both counts equal 3.
	 */
	public static final int NumOfSvrData = NumOfColumns;
	public static final int CANMSG_INDEX = 0;
	public static final int CANMSG_NO = 1;
	public static final int CANMSG_TEXT = 2;

	public M4CanMsg(Vector p_data) {
		super(p_data);
	}

	/**
	 * A row with number 7 and text Accident prints as MSG 7 Accident plus a newline; a null column
	 * prints as null.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("MSG " + this.getStringData(CANMSG_NO));
		buf.append(" " + this.getStringData(CANMSG_TEXT) + "\n");
		return buf.toString();
	}

}
