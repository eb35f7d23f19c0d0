/*
 * Holds only static values and no behavior: integer codes grouped by prefix for client kind, order
 * type, priority, events, acknowledgements, stop types and update kinds; string profile keys; and
 * the column layouts of two tables, M4PROFILE and M4STOP. Each layout is an array of DbColumnDefs
 * paired with int constants that give each column's position in that array, so a row can be read
 * by index. Column counts are taken from array lengths when the class loads. The one mutable
 * member, customerType, is a public static shared by every user of the class.
 */
package com.zallevio.util;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;

/**
 * Every member is static, so callers read them through the class name; the default constructor
 * yields an object with no instance state.
 */
public class DbConstants {
	/**
	 * CLI_ values run 0 to 3; 0 is also the initial value of customerType, so an unset
	 * customerType reads as CLI_COURIER.
	 */
	public static final int CLI_COURIER = 0;
	public static final int CLI_LTL = 1;
	public static final int CLI_DELIVERY = 2;
	public static final int CLI_TRANSIT = 3;

	/**
	 * ORDERTYPE_ codes 0 to 4 and PRIORITY_ codes 0 to 3 both use 0 for none; the two groups share
	 * values, so a bare int does not tell which group it came from.
	 */
	public static final int ORDERTYPE_NONE = 0;
	public static final int ORDERTYPE_FLASH = 1;
	public static final int ORDERTYPE_MACY = 2;
	public static final int ORDERTYPE_BL = 3;
	public static final int ORDERTYPE_OTHER = 4;
	public static final int PRIORITY_NONE = 0;
	public static final int PRIORITY_FLASH = 1;
	public static final int PRIORITY_MACY_VIC = 2;
	public static final int PRIORITY_FXO_RW = 3;

	/**
	 * EVENT_ and ACK_ pairs are 0/1 ints; ACK_ values fit the integer ACK column at the end of the
	 * M4STOP layout.
	 */
	public static final int EVENT_STOP = 0;
	public static final int EVENT_START = 1;

	public static final int ACK_NO = 0;
	public static final int ACK_YES = 1;

	/**
	 * Yes/no flags as chars, separate from the 0/1 int pairs above; compare them with == on a
	 * char, not with string equality.
	 */
	public static final char FLG_YES = 'Y';
	public static final char FLG_NO = 'N';

	/**
	 * LIF_FLAG values are 0, 1, 2 and 4, a separate set from the LIF_ values below; the two sets
	 * are not interchangeable, since LIF_FLAGTRACTOR is 2 while LIF_TRACTOR is 4.
	 */
	public static final int LIF_FLAGPWD = 0;
	public static final int LIF_FLAGSTARTMILEAGE = 1;
	public static final int LIF_FLAGTRACTOR = 2;
	public static final int LIF_FLAGWORKHOUR = 4;
	/**
	 * Distinct powers of two, so several can share one int as bits: LIF_PWD | LIF_TRACTOR = 1 | 4
	 * = 5, and (5 & LIF_TRACTOR) != 0 tests one of them.
	 */
	public static final int LIF_PWD = 1;
	public static final int LIF_STARTMILEAGE = 2;
	public static final int LIF_TRACTOR = 4;
	public static final int LIF_WORKHOUR = 8;

	/**
	 * Three graded levels, 0 to 2, that overlap numerically with the STOP_TYPE_ codes below, so
	 * they must be kept in their own field.
	 */
	public static final int STOP_TYPE_STATUS_OK = 0;
	public static final int STOP_TYPE_STATUS_WARN = 1;
	public static final int STOP_TYPE_STATUS_LATE = 2;

	/**
	 * Codes 0 to 10 are each used once but declared out of numeric order (RETURN is 8, MEET is 9);
	 * check the whole list before picking a new value.
	 */
	public static final int STOP_TYPE_PICKUP = 2;
	public static final int STOP_TYPE_DELIVERY = 1;
	public static final int STOP_TYPE_HOOK = 0;
	public static final int STOP_TYPE_BREAK = 3;
	public static final int STOP_TYPE_DROP = 4;
	public static final int STOP_TYPE_START = 5;
	public static final int STOP_TYPE_FINISH = 6;
	public static final int STOP_TYPE_EXCHANGE = 7;
	public static final int STOP_TYPE_MEET = 9;
	public static final int STOP_TYPE_RETURN = 8;
	public static final int STOP_TYPE_GOTO = 10;

	/**
	 * Negative, so they stay apart from the non-negative STOP_TYPE_ and STOP_TYPE_STATUS_ codes if
	 * stored in the same int.
	 */
	public static final int STOP_STATUS_NONE = -2;
	public static final int STOP_STATUS_WORK = -1;

	/**
	 * 15 * 60 * 1000 = 900,000 and 30 * 60 * 1000 = 1,800,000, that is 15 and 30 minutes counted
	 * in milliseconds; both fit well within an int, whose limit is about 2.1 billion.
	 */
	public static final int TYPE_STATUS_TIME_WARN = 15 * 60 * 1000;
	public static final int TYPE_STATUS_TIME_LATE = 30 * 60 * 1000;
	/**
	 * A double, so multiplying an int time by it yields a double that must be cast back, e.g.
	 * (int) (900000 * 0.5) = 450000.
	 */
	public static final double STAUS_FACTOR = 0.5;

	/**
	 * Update kinds numbered 0 to 5 with no gaps.
	 */
	public static final int UPDATE_NEW = 0;
	public static final int UPDATE_ETA = 1;
	public static final int UPDATE_DATA = 2;
	public static final int UPDATE_CANCELED = 3;
	public static final int UPDATE_UNCOMPLETE = 4;
	public static final int UPDATE_SEQCHANGE = 5;

	/**
	 * String codes whose names echo the PRIORITY_ and ORDERTYPE_ ints; nothing in this class maps
	 * one form to the other.
	 */
	public static final String priority_FLASH = "FLA";
	public static final String priority_FXO_RW = "RW";
	public static final String order_MACY = "MY";
	public static final String order_BL = "BL";
	/**
	 * Every PROID_ value in this class is repeated as a literal in PROIDS.
	 */
	public static final String PROID_IP = "IP";
	public static final String PROID_NS = "NS";
	public static final String PROID_EVT = "EVT";
	public static final String PROID_PID = "PID";
	public static final String PROID_PRC = "PRC";
	public static final String PROID_CGI = "CGI";
	public static final String PROID_UDP = "UDP";
	public static final String PROID_DIR = "DIR";
	public static final String PROID_CLI = "CLI";

	public static final String PROID_FLG = "FLG";
	/**
	 * Constant names and their strings differ here and elsewhere, e.g. PROID_DRIVERID is "VID" and
	 * PROID_BEGINMILE is "BM", so search by string value when tracing stored keys.
	 */
	public static final String PROID_DRIVERID = "VID";

	public static final String PROID_PIN = "PIN";
	public static final String PROID_KEY = "KEY";
	public static final String PROID_BLOD = "BLOD";
	public static final String PROID_ELOD = "ELOD";

	public static final String PROID_TMZ = "TMZ";
	public static final String PROID_PNUM = "PNUM";
	public static final String PROID_BAT = "BAT";
	public static final String PROID_ALT = "ALT";
	public static final String PROID_SWT = "SWT";
	public static final String PROID_SRC = "SRC";
	public static final String PROID_SCM = "SCM";
	public static final String PROID_SFM = "SFM";
	public static final String PROID_BSK = "BSK";
	public static final String PROID_TLR = "TLR";
	public static final String PROID_TR = "TR";
	public static final String PROID_TCNT = "TCNT";
	public static final String PROID_BEGINMILE = "BM";
	public static final String PROID_GPSFREQ = "GPSFREQ";
	public static final String PROID_DT = "DT";
	public static final String PROID_LS = "LS";
	public static final String PROID_DS = "DS";
	public static final String PROID_ES = "ES";
	public static final String PROID_TYP = "TYP";
	public static final String PROID_DL = "DL";
	public static final String PROID_CRT = "CRT";
	public static final String PROID_LCSN = "LCSN";

	public static final String PROID_DTM = "DTM";
	public static final String PROID_FE = "FE";
	public static final String PROID_LOC = "LOC";
	public static final String PROID_MURL = "MURL";

	public static final String PROID_MFDD = "MFDD";
	public static final String PROID_LOGO = "LOGO";

	public static final String PROID_LABEL = "LABEL";

	public static final String PROID_ITEMLAYOUT = "ITEMLAYOUT";

	public static final String PROID_STOPLAYOUT = "STOPLAYOUT";
	public static final String PROID_ROUTECMDS = "ROUTECMDS";
	public static final String PROID_STOPCMDS = "STOPCMDS";

	public static final String PROID_OFFLINE = "OFFLINE";

	public static final String PROID_RTV = "RTV";
	public static final String PROID_DRSTATE = "DRSTATE";
	public static final String PROID_DRER = "DRER";

	public static final String PROID_LIF = "LIF";
	public static final String PROID_WKHOUR = "WH";
	public static final String PROID_CGI2 = "CGI2";
	public static final String PROID_PORT2 = "PORT2";
	public static final String PROID_MURL2 = "MURL2";

	public static final String PROID_UDPURL = "UDPURL";
	public static final String PROID_UDPURL2 = "UDPURL2";
	public static final String PROID_SCANDITKEY = "SCANDIT";
	public static final String PROID_KINSHIPLIST = "KINSHIPLIST";
	public static final String PROID_IDNUMBERLIST = "IDNUMBERLIST";

	public static final String PROID_CHECKSUMRELAYCENTERS = "CSRC";
	public static final String PROID_SSOURL = "SSOURL";
	public static final String PROID_CUSTCONTACTWAITTIME = "CUSTWAITTIMETRIGGER";

	public static final String PROID_PICKUPIMAGETYPES = "PICKUPIMAGETYPES";
	public static final String PROID_DELIVERYIMAGETYPES = "DELIVERYIMAGETYPES";
	public static final String PROID_LOADINLISTAVAILABLE = "LOADINLISTAVAILABLE";
	public static final String PROID_LOADOUTLISTAVAILABLE = "LOADOUTLISTAVAILABLE";
	public static final String PROID_DELETEDSNOSLLIST = "DELETEDSNOSLIST";
	public static final String PROID_RESEQRT = "RESEQRT";

	public static final String PROID_CHEETAHID = "CHEETAHID";
	public static final String PROID_EMPLOYEEID = "EMPID";
	public static final String PROID_TRIPSUMMURL = "TRIPSUMMURL";
	public static final String PROID_IDSTATELIST = "IDSTATELIST";

	public static final String PROID_CROSSDOCKURL = "CROSSDOCKURL";
	public static final String PROID_CROSSDOCKKEY = "CROSSDOCKKEY";

	/**
	 * Positions of the three columns in TableDefs; they must stay equal to the array order, index
	 * 0 to 2.
	 */
	public static final int PRO_INDEX = 0;
	public static final int PRO_ID = 1;
	public static final int PRO_DEFS = 2;

	/**
	 * Table name paired with TableDefs below.
	 */
	public static final String TableName = "M4PROFILE";

	/**
	 * Column layout for TableName: PRO_INDEX is an integer key and the other two are text, each
	 * built with two false flags whose meaning lies in DbColumnDefs.
	 */
	public static final DbColumnDefs TableDefs[] = {
			new DbColumnDefs("PRO_INDEX", DbDefs.dbTypeIntegerKey, false, false), // 0
			new DbColumnDefs("PRO_ID", DbDefs.dbTypeText, false, false),// 1
			new DbColumnDefs("PRO_DEFS", DbDefs.dbTypeText, false, false),// 2
	};

	/**
	 * Taken from the array length when the class loads, so it is 3 now and follows any column
	 * added to TableDefs; NumOfSvrData copies it.
	 */
	public static final int NumOfColumns = TableDefs.length;
	public static final int NumOfSvrData = NumOfColumns;

	/**
	 * Holds the same strings as the PROID_ constants, written as literals in a different order;
	 * adding a PROID_ constant does not add it here, so both must be edited together, and an index
	 * into PROIDS does not match declaration order above.
	 */
	public static final String[] PROIDS = { "NS", "EVT", "PID", "PRC", "CGI",
			"UDP", "DIR", "CLI", "IP", "FLG", "VID", "PIN", "KEY", "BLOD",
			"ELOD", "TMZ", "PNUM", "BAT", "ALT", "SWT", "SRC", "SCM", "SFM",
			"BSK", "TLR", "TR", "TCNT", "BM", "GPSFREQ", "DT", "LS", "DS",
			"ES", "TYP", "DL", "CRT", "LCSN", "DTM", "FE", "LOC", "MURL",
			"MFDD", "LOGO", "LABEL", "ITEMLAYOUT", "STOPLAYOUT", "ROUTECMDS",
			"STOPCMDS", "LIF", "WH", "OFFLINE", "RTV", "DRSTATE", "DRER",
			"CGI2", "PORT2", "MURL2", "UDPURL", "UDPURL2", "SCANDIT",
			"KINSHIPLIST", "IDNUMBERLIST", "CSRC", "SSOURL",
			"CUSTWAITTIMETRIGGER", "PICKUPIMAGETYPES", "DELIVERYIMAGETYPES",
			"LOADINLISTAVAILABLE", "DELETEDSNOSLIST", "RESEQRT", "CHEETAHID",
			"EMPID", "TRIPSUMMURL", "IDSTATELIST", "CROSSDOCKURL",
			"CROSSDOCKKEY", "LOADOUTLISTAVAILABLE"

	};
	/**
	 * Public, static and not final, so one value is shared across the program and any code may
	 * change it; it starts at 0, which equals CLI_COURIER.
	 */
	public static int customerType = 0;

	/**
	 * Table name paired with M4StopTableDefs below.
	 */
	public static final String M4StopTableName = "M4STOP";

	/**
	 * 48 columns, indices 0 to 47, built with the two-argument DbColumnDefs constructor; the STOP_
	 * constants below name each position, so inserting or moving a column here shifts every later
	 * index and all of them must change together.
	 */
	public static final DbColumnDefs[] M4StopTableDefs = {
			new DbColumnDefs("STOPINDEX", DbDefs.dbTypeIntegerKey), // 0
			new DbColumnDefs("VEHICLE", DbDefs.dbTypeText), new DbColumnDefs(
					"PARRIVAETIME", DbDefs.dbTypeText), // 2
			new DbColumnDefs("DROPNO", DbDefs.dbTypeInteger), // 3
			new DbColumnDefs("SERIALNO", DbDefs.dbTypeText), // 4
			new DbColumnDefs("DATE", DbDefs.dbTypeText), // 5
			new DbColumnDefs("DRIVER", DbDefs.dbTypeText), // 6
			new DbColumnDefs("TICKET", DbDefs.dbTypeText), // 7
			new DbColumnDefs("CUSTOMERNUMBER", DbDefs.dbTypeText), // 8
			new DbColumnDefs("CUSTOMERNAME", DbDefs.dbTypeText), // 9
			new DbColumnDefs("ADDRESS", DbDefs.dbTypeText), // 10
			new DbColumnDefs("CITY", DbDefs.dbTypeText), // 11
			new DbColumnDefs("STATE", DbDefs.dbTypeText), // 12
			new DbColumnDefs("ZIP", DbDefs.dbTypeText), // 13

			new DbColumnDefs("PHONEHOME", DbDefs.dbTypeText), // 14
			new DbColumnDefs("PHONEOFFICE", DbDefs.dbTypeText), // 15
			new DbColumnDefs("EARLYTIME", DbDefs.dbTypeText), // 16
			new DbColumnDefs("LATETIME", DbDefs.dbTypeText), // 17

			new DbColumnDefs("OPENTIME", DbDefs.dbTypeText), // 18
			new DbColumnDefs("CLOSETIME", DbDefs.dbTypeText), // 19
			new DbColumnDefs("PSERVICETIME", DbDefs.dbTypeText), // 20
			new DbColumnDefs("CODAMOUNT", DbDefs.dbTypeReal), // 21

			new DbColumnDefs("STATUSMESSAGE", DbDefs.dbTypeText), // 22
			new DbColumnDefs("STOPTYPE", DbDefs.dbTypeText), // 23
			new DbColumnDefs("XSTREET", DbDefs.dbTypeText), // 24
			new DbColumnDefs("COMMENTS ", DbDefs.dbTypeText), // 25
			new DbColumnDefs("SPECIALINS", DbDefs.dbTypeText), // 26
			new DbColumnDefs("PRECALLINS", DbDefs.dbTypeText), // 27
			new DbColumnDefs("ITEMCOUNT", DbDefs.dbTypeInteger), // 28
			new DbColumnDefs("DOCK", DbDefs.dbTypeText), // 29

			new DbColumnDefs("QTY", DbDefs.dbTypeReal), // 30
			new DbColumnDefs("WEIGHT", DbDefs.dbTypeReal), // 31
			new DbColumnDefs("CUBE", DbDefs.dbTypeReal), // 32
			new DbColumnDefs("UNITS", DbDefs.dbTypeReal), // 33
			new DbColumnDefs("TRAILERNUMBER", DbDefs.dbTypeText), // 34
			new DbColumnDefs("TRAILERLENGTH", DbDefs.dbTypeText), // 35

			new DbColumnDefs("LATITUDE", DbDefs.dbTypeReal), // 36
			new DbColumnDefs("LONGITUDE", DbDefs.dbTypeReal), // 37

			new DbColumnDefs("ARRTIME", DbDefs.dbTypeText), // 38
			new DbColumnDefs("DEPTIME", DbDefs.dbTypeText), // 39
			new DbColumnDefs("SIGNER", DbDefs.dbTypeText), // 40
			new DbColumnDefs("SVCSTATUS", DbDefs.dbTypeInteger), // 41

			new DbColumnDefs("ORIGIN", DbDefs.dbTypeText), // 42
			new DbColumnDefs("FLAG", DbDefs.dbTypeText), // 43
			new DbColumnDefs("CODTYPE", DbDefs.dbTypeText), // 44
			new DbColumnDefs("ARRMACRO", DbDefs.dbTypeText), // 45
			new DbColumnDefs("DEPMACRO", DbDefs.dbTypeText), // 46
			new DbColumnDefs("ACK", DbDefs.dbTypeInteger) // 47
	};

	/**
	 * Each value equals the column's position in M4StopTableDefs, from STOP_STOPINDEX at 0 to
	 * STOP_ACK at 47.
	 */
	public final static int STOP_STOPINDEX = 0;
	public final static int STOP_VEHICLE = 1;
	public final static int STOP_PARRIVAETIME = 2;
	public final static int STOP_DROPNO = 3;
	public final static int STOP_SERIALNO = 4;
	public final static int STOP_DATE = 5;
	public final static int STOP_DRIVER = 6;
	public final static int STOP_TICKET = 7;
	public final static int STOP_CUSTOMERNUMBER = 8;
	public final static int STOP_CUSTOMERNAME = 9;
	public final static int STOP_ADDRESS = 10;
	public final static int STOP_CITY = 11;
	public final static int STOP_STATE = 12;
	public final static int STOP_ZIP = 13;
	public final static int STOP_PHONEHOME = 14;
	public final static int STOP_PHONEOFFICE = 15;
	public final static int STOP_EARLYTIME = 16;
	public final static int STOP_LATETIME = 17;
	public final static int STOP_OPENTIME = 18;
	public final static int STOP_CLOSETIME = 19;
	public final static int STOP_PSERVICETIME = 20;
	public final static int STOP_CODAMOUNT = 21;
	public final static int STOP_STATUSMESSAGE = 22;
	public final static int STOP_STOPTYPE = 23;
	public final static int STOP_XSTREET = 24;
	public final static int STOP_COMMENTS = 25;
	public final static int STOP_SPECIALINS = 26;
	public final static int STOP_PRECALLINS = 27;
	public final static int STOP_ITEMCOUNT = 28;
	public final static int STOP_DOCK = 29;

	public final static int STOP_QTY = 30;
	public final static int STOP_WEIGHT = 31;
	public final static int STOP_CUBE = 32;
	public final static int STOP_UNITS = 33;
	public final static int STOP_TRAILERNUMBER = 34;
	public final static int STOP_TRAILERLENGTH = 35;
	public final static int STOP_LATITUDE = 36;
	public final static int STOP_LONGITUDE = 37;
	public final static int STOP_ARRTIME = 38;
	public final static int STOP_DEPTIME = 39;
	public final static int STOP_SIGNER = 40;
	public final static int STOP_SVCSTATUS = 41;
	public final static int STOP_ORIGIN = 42;
	public final static int STOP_FLAG = 43;
	public final static int STOP_CODTYPE = 44;
	public final static int STOP_ARRMACRO = 45;
	public final static int STOP_DEPMACRO = 46;
	public final static int STOP_ACK = 47;

	/**
	 * Taken from the array length, so it is 48 and grows with the layout.
	 */
	public final static int M4StopNumOfColumns = M4StopTableDefs.length;
	/**
	 * A literal 42 rather than a length, so unlike M4StopNumOfColumns it stays 42 when columns are
	 * added or removed; 42 is also the index of STOP_ORIGIN.
	 */
	public final static int M4StopNumOfSvrData = 42;

}
