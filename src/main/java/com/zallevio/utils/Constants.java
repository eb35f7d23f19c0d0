/*
 * Collects the program's shared values as public static fields of one class with no methods:
 * record type tags, field numbers and positions, label and map keys, action and command ids, bit
 * flags and result codes read by other classes. Several arrays are parallel tables read with one
 * index: the four command arrays by CMD_ID_*, ACT_NAMES by ACT_*, arrXmlTags with arrXmlRequired
 * by IDX_*, ItemAttrs by ITEM_*, StopAttrs by Stop_*, and PackageInfos by PKG_* and PKGINFO_*.
 * Their count fields, such as NumAction and TAG_MAX, are computed once when the class initializes.
 * Primitive and String constants with literal values are copied into each class that reads them
 * when that class is compiled, so changing one takes effect only in classes rebuilt afterwards.
 * Only TrailerCmd and ValidateAttrs are not final, so each is one value shared by the whole
 * process.
 */
package com.zallevio.utils;

import com.zallevio.activities.Directions;
import com.zallevio.activities.LongBreakStop;
import com.zallevio.activities.SortRoute;
import com.zallevio.activities.TakePicture;
import com.zallevio.dialogs.SelectMessages;
import com.zallevio.ui.R;

public class Constants {
    /**
     * A compile-time constant false, so a block guarded by if (Constants.dbg) has a constant
     * condition that the Java compiler may leave out of the class file. Callers hold their own
     * copy of the value, so setting it to true reaches only the classes compiled after the change.
     */
    public static final boolean dbg = false;
    /**
     * A bare file name with no directory part, so any code that opens it has to supply the folder
     * itself.
     */
    public static final String xmlFileName = "CheetahM4Reg.xml";
    public static final String SigRequired = "SigRequired";
    public static final String SigService = "SigService";
    /**
     * Every int field code from ActWt to To_State, together with the From_*, To_*, REF*, QR,
     * QRCode and ZONE* codes, is distinct, so all of them can share one switch. The numbers 0, 11,
     * 24 to 26, 29 and 31 are not used by any of them, so a new code can take one of those without
     * clashing.
     */
    public static final int Shipment = 32;
    public static final int Product = 34;
    /**
     * The valuation types are upper-case strings, and String.equals is case-sensitive, so input
     * such as "sale" matches none of them unless it is converted to upper case first.
     */
    public static final String ValuationType_Sale = "SALE";
    public static final String ValuationType_Rental = "RENTAL";
    public static final String ValuationType_Pickup = "PICKUP";
    public static final String ValuationType_Customer = "CUSTOMER";

    public static final int ActWt=8;
    public static final int PieceCoute=28;
    public static final int BillType=10;
    public static final int OTPL=38;
    public static final int OTP=39;
    public static final int Package=30;
    public static final int SignSvc = 35;

    public static final String KCI_TAG = "21V";

    public static final String ITEMMSG_CANADAZIP = "canadazip";

    /**
     * From_* and To_* codes are not a fixed offset apart, so a To_ code cannot be derived by
     * adding 10 to a From_ code. From_Name1 is 2 and To_Name1 is 12, but From_Phone is 1 while
     * To_Phone is 17, and From_Date is 7 while To_Date is 33.
     */
    public static final int From_Phone = 1;
    public static final int From_Name1 = 2;
    public static final int From_Name2 = 3;
    public static final int From_Addr1 = 4;
    public static final int From_Addr2 = 5;
    public static final int From_Addr3 = 6;
    public static final int From_Date = 7;

    public static final int To_Name1 = 12;
    public static final int To_Name2 = 13;
    public static final int To_Addr1 = 14;
    public static final int To_Addr2 = 15;
    public static final int To_Addr3 = 16;
    public static final int To_Phone = 17;
    public static final int REF1 = 18;
    public static final int REF2 = 19;
    public static final int REF3 = 20;
    public static final int REF4 = 21;
    public static final int REF5 = 22;
    public static final int QR = 23;

    public static final int QRCode = 27;
    public static final int ZONE=40;
    public static final int ZONELH1=41;
    public static final int ZONELH2=42;
    public static final int ZONELV1=43;
    public static final int ZONELV2=44;

    public static final int Dims = 9;
    public static final int To_Zip = 36;
    public static final int To_Date = 33;
    /**
     * Unlike the int field codes around them, these four are String keys, so they are compared
     * with equals rather than ==.
     */
    public static final String City = "City";
    public static final String Address = "Address";
    public static final String Number = "Number";
    public static final String Phone = "Phone";
    public static final int To_State = 37;

    public static final char ShowField = '1';

    /* Print layout field types */
    public static final int FieldType_Text = 0;
    public static final int FieldType_QR = 1;
    public static final int FieldType_HLine = 2;
    public static final int FieldType_VLine = 3;

    public static final int MAX_CMDS = 6;
    /**
     * CMD_ID_Map through CMD_ID_Reorder are the positions 0 to 6 in cmdNames, cmdIcons, cmdIds and
     * cmds, which must stay in the same order. For example, CMD_ID_Picture is 3, and position 3
     * holds R.string.act_picture, R.drawable.m4camera, ACT_PICTURE (17) and TakePicture.class.
     */
    public static final int CMD_ID_Map = 0;
    public static final int CMD_ID_Break = 1;
    public static final int CMD_ID_Form = 2;
    public static final int CMD_ID_Picture = 3;
    public static final int CMD_ID_Message = 4;
    public static final int CMD_ID_Current = 5;
    public static final int CMD_ID_Reorder = 6;
    /**
     * Each of the four command arrays holds seven entries; the trailing comma in cmdNames does not
     * add one. Inserting a command therefore means adding an entry at the same position in all
     * four arrays and renumbering every CMD_ID_* value after it.
     */
    public static final int [] cmdNames = new int[]{R.string.act_map,R.string.act_break,R.string.act_forms,R.string.act_picture,R.string.act_message,R.string.act_current,R.string.act_reorder,};
    public static final int [] cmdIcons = new int[]{R.drawable.m4map,R.drawable.m4addbreak,R.drawable.m4form2,R.drawable.m4camera,R.drawable.m4mail2,R.drawable.img_star,R.drawable.m4process};
    /**
     * The initializer refers to ACT_* fields declared further down. The qualified Constants.
     * prefix makes that forward reference legal, and since those fields are compile-time constants
     * they already hold their values when this array is built.
     */
    public static final int[] cmdIds = new int[]{Constants.ACT_DIRECTION,Constants.ACT_BREAK,Constants.ACT_FORMS,Constants.ACT_PICTURE,Constants.ACT_MESSAGE,Constants.ACT_CURRENT, Constants.ACT_REORDER};
    /**
     * Class initialization builds this array from class literals, so the imported activity and
     * dialog classes must be on the class path. The positions CMD_ID_Form (2) and CMD_ID_Current
     * (5) hold null instead of a class, so code that reads cmds[i] has to handle those two
     * commands without starting a class from this table.
     */
    public static final Class[] cmds = new Class[]{Directions.class,
            LongBreakStop.class, null, TakePicture.class, SelectMessages.class,null,
            SortRoute.class};

    /**
     * The labels come in pairs of a present and a past form (start and started, finish and
     * finished, hook and hooked, drop and dropped), all in lower case.
     */
    public static final String CMDLABEL_START = "start";
    public static final String CMDLABEL_STARTED = "started";
    public static final String CMDLABEL_FINISH = "finish";
    public static final String CMDLABEL_FINISHED = "finished";
    public static final String CMDLABEL_HOOK = "hook";
    public static final String CMDLABEL_HOOKED = "hooked";
    public static final String CMDLABEL_DROP = "drop";
    public static final String CMDLABEL_DROPPED = "dropped";

    /**
     * ID_* is a separate, smaller numbering from ACT_*. ID_Process is 0 while ACT_PROCESS is 22,
     * and ID_Picture is 5 while ACT_PICTURE is 17, so one set cannot be used where the other is
     * expected.
     */
    public static final int ID_Process=0;
    public static final int ID_Items=1;
    public static final int ID_SetAsNext=2;
    public static final int ID_Message=3;
    public static final int ID_Form=4;
    public static final int ID_Picture=5;

    /**
     * ACT_START through ACT_IDCAPTURE run from 0 to 74 with no gaps or repeats, and each value is
     * also the index of its label in ACT_NAMES. For example, ACT_ARRIVE is 2 and ACT_NAMES[2] is
     * R.string.act_arrive. A new action needs the next number, 75, and its label appended at the
     * same position in ACT_NAMES.
     */
    public static final int ACT_START=0;
    public static final int ACT_ENDMILEAGE=1;
    public static final int ACT_ARRIVE=2;
    public static final int ACT_DEPART=3;
    public static final int ACT_BEGINBREAK=4;
    public static final int ACT_ENDBREAK=5;
    public static final int ACT_BEGINUNLOADING=6;
    public static final int ACT_ENDUNLOADING=7;
    public static final int ACT_BEGINLOADING=8;
    public static final int ACT_ENDLOADING=9;
    public static final int ACT_HOOKTRAILER=10;
    public static final int ACT_DROPTRAILER=11;
    public static final int ACT_ADDTRAILER=12;
    public static final int ACT_SWITCHTRAILER=13;
    public static final int ACT_SETSTATUS=14;
    public static final int ACT_COD=15;
    public static final int ACT_SIGNATURE=16;
    public static final int ACT_PICTURE=17;
    public static final int ACT_VIDEO=18;
    public static final int ACT_SCANBARCODE=19;
    public static final int ACT_MODIFYITEM=20;
    public static final int ACT_ADDITEM=21;
    public static final int ACT_PROCESS=22;
    public static final int ACT_ITEMS=23;
    public static final int ACT_SETASNEXT=24;
    public static final int ACT_FORMS=25;
    public static final int ACT_ADDSTOP=26;
    public static final int ACT_BREAK=27;
    public static final int ACT_MESSAGE=28;
    public static final int ACT_DIRECTION=29;
    public static final int ACT_CHOOSEROUTE=30;
    public static final int ACT_ROUTE=31;
    public static final int ACT_LOGOUT=32;
    public static final int ACT_CURRENT=33;
    public static final int ACT_FINISH=34;
    public static final int ACT_SELFDISPATCH=35;
    public static final int ACT_TRAILERS=36;
    public static final int ACT_SWAPTRAILER=37;
    public static final int ACT_SCANITEM=38;
    public static final int ACT_DOORTAG=39;
    public static final int ACT_KEYIN=40;
    public static final int ACT_ENTERINFO=41;
    public static final int ACT_UNPLANNEDPICKUP=42;
    public static final int ACT_ADDONS=43;
    public static final int ACT_SKUALERT=44;
    public static final int ACT_SCANON=45;
    public static final int ACT_SCANSTOP=46;
    public static final int ACT_RESCAN=47;
    public static final int ACT_EVENT=48;
    public static final int ACT_SCANROUTE=49;
    public static final int ACT_BEGINHOOK=50;
    public static final int ACT_ENDHOOK=51;
    public static final int ACT_BEGINDROP=52;
    public static final int ACT_ENDDROP=53;
    public static final int ACT_PRINT=54;
    public static final int ACT_NFC=55;
    public static final int ACT_RESET=56;
    public static final int ACT_PICKUP=57;
    public static final int ACT_UNARRIVE=58;
    public static final int ACT_REDO=59;
    public static final int ACT_EMAIL=60;
    public static final int ACT_DELIVER=61;
    public static final int ACT_STATUSNOTE=62;
    public static final int ACT_NOPACKAGE=63;
    public static final int ACT_PICCOMMENTS=64;
    public static final int ACT_PSIGNATURE=65;
    public static final int ACT_DSIGNATURE=66;
    public static final int ACT_REORDER=67;
    public static final int ACT_WAITTIME=68;
    public static final int ACT_CUSTCONTACT=69;
    public static final int ACT_ITEMCHECKLIST=70;
    public static final int ACT_CANCELRESCHEDLIST=71;
    public static final int ACT_TRIPSUMMARY=72;
    public static final int ACT_HELP=73;
    public static final int ACT_IDCAPTURE=74;

    public static final String TYPE_ACMD="ACMD";
    public static final String ACMD_ABORT = "WIPE";
    public static final String ACMD_GEO = "GEO";
    public static final String ACMD_GOF = "GOF";
    public static final String TYPE_BOG = "BOG1";
    public static final String TYPE_EOG = "EOG1";
    /**
     * TYPE_PRE and TYPE_ALL hold the same string, so equals gives the same answer for both, and a
     * switch on a String can list only one of them as a case label.
     */
    public static final String TYPE_PRE="FXA";
    public static final String TYPE_ALL="FXA";
    public static final String TYPE_SOA="FXO";
    public static final String TYPE_PUD="FXP";
    public static final String TYPE_SDC="FXF";
    public static final String TYPE_STATUS = "STS1";
    public static final String TYPE_RETCODE = "RTC1";
    public static final String TYPE_MSG = "MSG2";
    public static final String TYPE_CANMSG = "CNM1";
    public static final String TYPE_ITEM_DATA = "EDI1";
    public static final String TYPE_STOP_DATA = "EDS1";
    public static final String TYPE_ROUTE_DATA = "EDR1";
    public static final String TYPE_ITEM = "ITM2";
    public static final String TYPE_STOP = "STP2";
    public static final String TYPE_FORMFIELD="DFM1";
    public static final String TYPE_ETA="ETA2";
    public static final String TYPE_CLFORM="CLF|";
    public static final String TYPE_CLROUTE="CLR1";
    public static final String TYPE_REMOVE_ITEM="RMI1";
    public static final String TYPE_GROUP="GRP1";
    public static final String TYPE_DLDONE="DLC1";

    public static final String ACTIVITY_ALL = "ALL";
    public static final String ACTIVITY_DLV = "DLV";
    public static final String ACTIVITY_PKP = "PKP";
    public static final String ACTIVITY_SVC = "SVC";

    /**
     * PANEL_FORMS has the same string as ITEMLABEL_FORMS and MAINLABEL_FORMS, and PANEL_STOP has
     * the same string as STOPLABEL_STOP. If these keys are mixed in one map, each pair lands on
     * the same entry.
     */
    public static final String PANEL_LOGIN="login";
    public static final String PANEL_MAIN="main";
    public static final String PANEL_ITEM="item";
    public static final String PANEL_SIGN="sign";
    public static final String PANEL_FORMS="forms";
    public static final String PANEL_CMD="cmd";
    public static final String PANEL_STOP="stop";

    public static final String FlashSigSvc="FLASHSigService";
    public static final String SSO_AUTHENTICATE = "SSOAuthenticate";
    public static final String SSO_USER_NAME = "SSOUsername";
    public static final String SSO_Admin = "SSOAdmin";

    /**
     * The limits come in pairs of an overall length and a tracking length, using the same PRE,
     * ALL, PUD, SOA and SDC suffixes as the TYPE_* tags. In every pair the tracking limit is the
     * smaller one; for example, SDC allows 34 in all but 12 for tracking, and PUD allows 24 and
     * 10.
     */
    public static final int MAX_PRE_TRACKING_LEN=12;
    public static final int MAX_PRE_LEN=15;
    public static final int MAX_ALL_LEN=27;
    public static final int MAX_ALL_TRACKING_LEN=12;
    public static final int MAX_PUD_LEN=24;
    public static final int MAX_PUD_PKGCOUNT=25;
    public static final int MAX_PUD_TRACKING_LEN=10;
    public static final int MAX_SOA_LEN=28;
    public static final int MAX_SOA_TRACKING_LEN=12;
    public static final int MAX_RW_PKGCOUNT=50;
    public static final int MAX_SDC_LEN=34;
    public static final int MAX_SDC_TRACKING_LEN=12;

    /**
     * The status codes are single upper-case letters compared as strings, so a lower-case "d" does
     * not match STATUS_DELETE.
     */
    public static final String STATUS_TEXTS="STSTXT";
    public static final String STATUS_ICODES="STSICODE";
    public static final String STATUS_DELETE="D";
    public static final String STATUS_CANCEL="C";
    public static final String STATUS_UNCOMPLETE="U";

    /**
     * The key text does not always follow the constant name: STOPLABEL_SETSTATUS is "status", not
     * "setstatus". STOPLABEL_UNITS, STOPLABEL_WEIGHT, STOPLABEL_CUBE and STOPLABEL_SCANCODE have
     * the same strings as the ITEMLABEL_* fields with those suffixes.
     */
    public static final String STOPLABEL_ITEMCOUNT="itemcount";
    public static final String STOPLABEL_ITEMS="items";
    public static final String STOPLABEL_STOP="stop";
    public static final String STOPLABEL_SCANCODE="scancode";
    public static final String STOPLABEL_WEIGHT="weight";
    public static final String STOPLABEL_TICKET="ticket";
    public static final String STOPLABEL_TRAILER="trailer";
    public static final String STOPLABEL_COD="cod";
    public static final String STOPLABEL_SCAN="scan";
    public static final String STOPLABEL_SERVICE="service";
    public static final String STOPLABEL_CUBE="cube";
    public static final String STOPLABEL_SETSTATUS="status";
    public static final String STOPLABEL_QUANTITY="quantity";
    public static final String STOPLABEL_UNITS="units";
    public static final String STOPLABEL_SIGNER="signer";

    /**
     * These positions, together with STOP_ORDERTYPE through STOP_TIME further down, cover each
     * number from 0 to 18 exactly once. For example, STOP_ORDERTYPE is 0, STOP_PHONE is 10 and
     * STOP_REF5 is 18.
     */
    public static final int STOP_TICKET=1;
    public static final int STOP_SIGSVC=13;
    public static final int STOP_REF1=14;
    public static final int STOP_REF2=15;
    public static final int STOP_REF3=16;
    public static final int STOP_REF4=17;
    public static final int STOP_REF5=18;
    /**
     * STOP_ERROR_* is a separate code set that continues with 5 and 6 further down. It reuses the
     * numbers 1 to 6, which are also STOP_* positions (STOP_TICKET is 1 as well), so an error code
     * and a field position cannot share one variable without confusion.
     */
    public static final int STOP_ERROR_GEOCODE=1;
    public static final int STOP_ERROR_MAXDISTANCE=2;
    public static final int STOP_ERROR_DELIVERY_24HOURS=3;
    public static final int STOP_ERROR_DELIVERY_MIDNIGHT=4;


    /**
     * ITEMLABEL_QTY holds "ordered", not "qty", so matching must go through the constant rather
     * than a spelled-out name.
     */
    public static final String ITEMLABEL_ITEM="item";
    public static final String ITEMLABEL_QTY="ordered";
    public static final String ITEMLABEL_QTYDEL="qtydel";
    public static final String ITEMLABEL_UNITS="units";
    public static final String ITEMLABEL_UNITTYPE="unittype";
    public static final String ITEMLABEL_CUBE="cube";
    public static final String ITEMLABEL_WEIGHT="weight";
    public static final String ITEMLABEL_STATUS="status";
    public static final String ITEMLABEL_CODE="code";
    public static final String ITEMLABEL_DESC="description";
    public static final String ITEMLABEL_INSTR="instructions";
    public static final String ITEMLABEL_PIECES="pieces";
    public static final String ITEMLABEL_EXTRA="extra";
    public static final String ITEMLABEL_STATUSNOTE="statusnote";

    public static final String SIGNLABEL_NOTE="note";

    public static final String ITEMLABEL_SCANCODE = "scancode";
    public static final String ITEMLABEL_FORMS = "forms";

    public static final String FORMSLABEL_SERVICES="services";

    public static final String MAINLABEL_SCANON = "scanon";
    public static final String MAINLABEL_FORMS = "forms";

    /**
     * Param_ScanFormat is "format" and Param_ScanContent is "contents", so these keys do not
     * repeat the words in their constant names.
     */
    public static final String Param_FilePath="filepath";
    public static final String Param_RefType="reftype";
    public static final String Param_Signer="signer";
    public static final String Param_Comments="comments";
    public static final String Param_ScanBulk="scanbulk";
    public static final String Param_ScanCodes="scancodes";
    public static final String Param_ScanFormat="format";
    public static final String Param_ScanContent="contents";

    /**
     * IDX_KEY through IDX_LABELNAME are positions 0 to 7 in both arrXmlTags and arrXmlRequired.
     * For example, IDX_URL is 5, which gives the tag "URL" and the required flag true.
     */
    public static final int IDX_KEY = 0;
    public static final int IDX_BASECODE = 1;
    public static final int IDX_CLITYPE = 2;
    public static final int IDX_EVENTID = 3;
    public static final int IDX_FLAGS = 4;
    public static final int IDX_URL = 5;
    public static final int IDX_ITEMLAYOUT = 6;
    public static final int IDX_LABELNAME = 7;

    /**
     * XML_HEADER is not part of arrXmlTags, so TAG_MAX does not count it.
     */
    public static final String XML_HEADER = "CHEETAH_M2";
    public static final String XML_KEY = "KEY";
    public static final String XML_BASECODE = "BASECODE";
    public static final String XML_CLITYPE = "CLITYPE";
    public static final String XML_EVENTID = "EVENTID";
    public static final String XML_FLAGS = "FLAGS";
    public static final String XML_URL = "URL";
    public static final String XML_ITEMLAYOUT = "ITEMLAYOUT";
    public static final String XML_LABELNAME = "LABELNAME";

    /**
     * The order of this array must match the IDX_* values, because the tag names are looked up by
     * those positions.
     */
    public static final String[] arrXmlTags = { XML_KEY , XML_BASECODE , XML_CLITYPE ,
            XML_EVENTID , XML_FLAGS , XML_URL , XML_ITEMLAYOUT , XML_LABELNAME };

    /**
     * The first six tags are required and ITEMLAYOUT and LABELNAME are optional. This array has
     * the same length as arrXmlTags, 8. A new tag needs an entry in both arrays at the same
     * position, or reading a flag by its IDX_* value goes past the end of this array.
     */
    public static final boolean[] arrXmlRequired = {true, true, true, true, true, true, false, false};

    /**
     * arrXmlTags.length is not a constant expression, so TAG_MAX is 8 only once Constants has been
     * initialized. Unlike the literal constants, its value is not copied into callers, so reading
     * it goes through this class.
     */
    public static final int TAG_MAX = arrXmlTags.length;

    /**
     * Indicators further down lists these four keys in this order, and IndicatorIcons pairs each
     * one with an icon at the same index.
     */
    public static final String KEY_ESD = "JRN_ESD";
    public static final String KEY_HOME = "JRN_HomeActivityInd";
    public static final String KEY_SHIP = "JRN_ShipmentInd";
    public static final String KEY_NOTE = "JRN_SpecialHandlingInd";

    public static final String JRN_MATLGRP = "MATLGRP";
    public static final String JRN_O2Dropoff = "O2Dropoff";
    public static final String JRN_O2Pickup = "O2Pickup";

    public static final String MATLGROUP_O2TANKS = "O2_TANKS";
    public static final int O2TANKS_MIN=6;
    public static final int O2TANKS_MAX=20;

    public static final String KEY_AuthorizeName = "JRN_AuthorizeName";
    public static final String KEY_AltProduct = "JRN_AltProd";
    public static final String KEY_OrdReason = "JRN_OrdReason";
    public static final String KEY_Scancode="scancode";
    public static final String KEY_SVCPickedup="SVCScancode";
    public static final String KEY_CODE_OK="OK";
    public static final String KEY_CODE_EXG="EXG";

    public static final String KEY_CODE_ALLCAN="ALLCAN";
    public static final String KEY_CODE_SVCEXC="SVCEXC";

    public static final String KEY_FROMSTOP="FROMSTOP";
    public static final String KEY_TOSTOP="TOSTOP";
    public static final String KEY_REASON="reason";

    public static final String JRN_UnitOfMeasure = "UnitOfMeasure";
    public static final String JRN_OwnerOfEqID = "OwnerOfEqID";
    public static final String JRN_OwnerOfEqName = "OwnerOfEqName";

    public static final String KEY_StorageLocation="StorageLocation";
    public static final String KEY_ShipToName="ShipToName";
    public static final String KEY_SoldToName="SoldToName";
    public static final String KEY_ContactName="ContactName";
    public static final String KEY_ContactPhone="ContactPhone";
    public static final String KEY_SVCInstalled="SVCInstalled";

    /**
     * Most door-tag keys come in pairs, where the name ending in 2 holds the 24-hour variant of
     * the field. Key_DoorTagCutOff exists only in the 24-hour form.
     */
    public static final String Key_DoorTagAddr = "FLASHClosestCenterAddress";
    public static final String Key_DoorTagAddr2 = "FLASHClosest24HrCenterAddress";
    public static final String Key_DoorTagCenterNumber = "FLASHClosestCenterNumber";
    public static final String Key_DoorTagCenterNumber2 = "FLASHClosest24HrCenterNumber";
    public static final String Key_DoorTagCityStateZip = "FLASHClosestCenterCityStateZip";
    public static final String Key_DoorTagCityStateZip2 = "FLASHClosest24HrCenterCityStateZip";
    public static final String Key_DoorTagCutOff = "FLASHClosest24HrCenterCutoffHHMM";
    public static final String Key_DoorTagPhone = "FLASHClosestCenterPhone";
    public static final String Key_DoorTagPhone2 = "FLASHClosest24HrCenterPhone";

    public static final String OPStatus_DRTY = "DRTY";
    public static final String OPStatus_PREA = "PREA";

    /* Indexes into ItemAttrs */
    public static final int ITEM_MATERIAL=1;
    /**
     * These are indexes into ItemAttrs: ITEM_MATERIAL (1) gives "MaterialCode", ITEM_SCANCODE (4)
     * gives "JserialNumber", ITEM_VALTYPE (5) gives "ValuationType", ITEM_OPSTATUS (8) gives
     * "OperationStatus", and 17 and 18 give "OwnerOfEqID" and "OwnerOfEqName".
     */
    public static final int ITEM_SCANCODE=4;
    public static final int ITEM_VALTYPE=5;
    public static final int ITEM_OPSTATUS=8;
    public static final int ITEM_OWNEREQID=17;
    public static final int ITEM_OWNEREQNAME=18;

    public static final String FXO_OPEN_CHEETAH_FXO_LOGIN="https://capws.example:7001/IDBUS-UI/CHEETAHAWSSSO/CHEETAHAWSIDP/SSO/LOGIN/SIMPLE";
    /**
     * A javascript: string that, when loaded into a page, calls processHTML on a window object
     * named HTMLOUT. It passes the html element's inner HTML wrapped in a head tag, so nothing
     * happens unless an object with that name is present in the page's JavaScript.
     */
    public static final String FXO_SUCCESSFUL_LOGIN="javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');";
    public static final String FXO_LOGIN_UNSUCCESSFUL = "https://capws.example:7001/IDBUS/CHEETAHAWSSSO/CHEETAHAWSIDP/IDPSELCBACK/ARTIFACT?SSOArt=";
    public static final String FXO_LOGIN_SUCCESSFUL = "https://capws.example:8080/echo/json?";
    public static final String FXO_LOGIN_URL = "https://auth.example/login?response_type=token&client_id=YOUR_CLIENT_ID&redirect_uri=https%3A%2F%2Fcapws.example%3A18080%2FCognitoMobile";

    /**
     * Holds six characters, each equal to the ShowField char '1'.
     */
    public static final String DefaultCmds = "111111" ;

    /**
     * String.split takes a regular expression, and in a regular expression ^ is an anchor, so
     * split(VALUE_DELIMITER) would not split on this character. Use Pattern.quote(VALUE_DELIMITER)
     * or "\\^" instead; plain indexOf and contains work with the value as it stands.
     */
    public static final String VALUE_DELIMITER = "^";

    public static final int HOOKDROP_STATE_NONE=0;
    public static final int HOOKDROP_STATE_HOOKED=1;
    public static final int HOOKDROP_STATE_DONE=2;

    public static final int F_STATUS = 0;
    public static final int F_STOPTYPE = 1;
    public static final int F_STOPID = 2;
    public static final int F_ITEMID = 3;
    public static final int F_SCANCODE = 4;

    public static final int JNR_TYPE_STOP = 0;
    public static final int JNR_TYPE_ITEM = 1;

    public static final String LabelMileage="mileage";
    public static final String LabelPIN="pin";
    public static final String LabelTractor="tractor";
    public static final String LabelDriverId="driverid";

    /**
     * A limit of 6 characters allows values up to 999999 when they are written as plain digits.
     */
    public static final int FXO_MAX_MILEAGE_LENGTH = 6;

    /*
        XML Parse RC code
   */
    public static final int RC_OK=0;
    /**
     * RC_OK (0) is the only success value; each nonzero code names a different reason.
     */
    public static final int RC_NotExist=1;
    public static final int RC_XMLParserError=2;
    public static final int RC_MissRequiredValue=3;
    public static final int RC_InvalidValue=4;

    /**
     * Together with the STOP_* positions above, these run from STOP_ORDERTYPE at 0 to STOP_TIME at
     * 12. The gap between STOP_BILLTYPE (2) and STOP_STATE (8) is filled by the customer, contact,
     * address and city positions 3 to 7.
     */
    public static final int STOP_BILLTYPE = 2;
    public static final int STOP_STATE = 8;
    public static final int STOP_ORDERTYPE=0;
    public static final int STOP_ADDR1=5;
    public static final int STOP_CITY=7;
    public static final int STOP_ADDR2=6;
    public static final int STOP_CUSTOMERNAME = 3;
    public static final int STOP_CONTACTNAME = 4;
    public static final int STOP_ZIP=9;
    public static final int STOP_PHONE=10;
    public static final int STOP_DATE=11;
    public static final int STOP_TIME=12;

    /**
     * These continue the STOP_ERROR_* sequence after STOP_ERROR_DELIVERY_MIDNIGHT at 4, so the
     * error codes run from 1 to 6 without gaps.
     */
    public static final int STOP_ERROR_TIME_WINDOW = 5;
    public static final int STOP_ERROR_WAIT_TIME = 6;

    /* Indexes into StopAttrs */
    public static final int Stop_ContactTitle = 0;
    /**
     * Stop_ContactTitle (0) through Stop_StorageLocation (10) match the 11 strings in StopAttrs by
     * position. The key text can differ from the constant name: Stop_PatientExtID (4) gives
     * "ExtID" and Stop_FloormNbr (6) gives "FloorNbr". No count field exists for StopAttrs, so
     * loops should use StopAttrs.length.
     */
    public static final int Stop_ContactName = 1;
    public static final int Stop_PatientName = 2;
    public static final int Stop_PatientNbr = 3;
    public static final int Stop_PatientExtID = 4;
    public static final int Stop_BldgNbr = 5;
    public static final int Stop_FloormNbr = 6;
    public static final int Stop_RoomNbr = 7;
    public static final int Stop_SoldToName = 8;
    public static final int Stop_ShipToName = 9;
    public static final int Stop_StorageLocation = 10;

    /**
     * S_Package through S_NewRequested number seven states from 0 to 6 with no repeats.
     */
    public static final int S_Package=0;
    public static final int S_ScanOn=1;
    public static final int S_ScanOff=2;
    public static final int S_NoPackage=3;
    public static final int S_NewPackage=4;
    public static final int S_NoScan=5;
    public static final int S_NewRequested=6;

    /**
     * FIELD_QTY through FIELD_TRUCKCOMP are the distinct numbers 0 to 14. This is a separate
     * numbering from the F_* record positions above.
     */
    public static final int FIELD_QTY = 0;
    public static final int FIELD_QTYDEL = 1;
    public static final int FIELD_SCANCODE = 2;
    public static final int FIELD_PIECES = 3;
    public static final int FIELD_WEIGHT = 4;
    public static final int FIELD_VOLUME = 5;
    public static final int FIELD_UNITS = 6;
    public static final int FIELD_INSTRUCTIONS = 7;
    public static final int FIELD_UNITTYPE = 8;
    public static final int FIELD_HAZMAT = 9;
    public static final int FIELD_CITYSTATE = 10;
    public static final int FIELD_DESCRIPTION = 11;
    public static final int FIELD_EXTRADATA = 12;
    public static final int FIELD_STATUSNOTE = 13;
    public static final int FIELD_TRUCKCOMP = 14;
    public static final int MAX_FIELD = 5;

    /**
     * The show bits sit in the low bits: NONE is 0, HIDE is 1, SHOW is 2, and WM_SH_MASK is 0|1|2
     * = 3. A combined value such as WM_SH_SHOW | WM_Z_TOPMOST, which is 2 + 1024 = 1026, gives 2
     * when masked with WM_SH_MASK.
     */
    public static final int WM_SH_NONE = 0<<0;
    public static final int WM_SH_HIDE = 1<<0;
    public static final int WM_SH_SHOW = 2<<0;
    public static final int WM_SH_MASK = WM_SH_NONE | WM_SH_HIDE | WM_SH_SHOW;

    /**
     * The z-order values occupy bits 8 to 10: NOTOPMOST is 512, TOPMOST is 1024 and WM_Z_MASK is
     * 1792. This keeps them clear of the WM_SH_* bits, so for example 1026 & WM_Z_MASK is 1024,
     * which is WM_Z_TOPMOST.
     */
    public static final int WM_Z_NONE = 0<<8;
    public static final int WM_Z_NOTOPMOST = 2<<8;
    public static final int WM_Z_TOPMOST = 4<<8;
    public static final int WM_Z_MASK = 7<<8;

    public static final String NONE_REASON = "None";
    public static final int TrailerDataSize=4;
    /**
     * A negative value, so it cannot be mistaken for any index 0 or above. It is the numeric
     * counterpart of the NONE_REASON text.
     */
    public static final int  NONE_ICODE = -1;

    /**
     * The values are not in declaration order: TMP_TO_NEW is 0, NEW_TO_NEW is 1 and NEW_TO_TMP is
     * 2. Code should compare against the names rather than assume a sequence.
     */
    public static final int NEW_TO_NEW=1;
    public static final int TMP_TO_NEW=0;
    public static final int NEW_TO_TMP=2;

    /**
     * The cast narrows a double literal to float, which keeps about seven significant digits. For
     * example, 30 cm multiplied by this value gives about 11.81 inches.
     */
    public static final float INCHES_PER_CM = (float)0.39370078;
    /**
     * For example, 2 metric tons is 4409.2 lb with the first factor and 2 US tons is 4000 lb with
     * the second.
     */
    public static final float LBS_PER_METRIC_TON = (float)2204.6;
    public static final float LBS_PER_US_TON = (float)2000.0;

    /**
     * Not final, so this is a single mutable value shared by every class in the process.
     * TRAILER_ID through TRAILER_DESTINATION cover positions 0 to 3, and TrailerDataSize, declared
     * above, is 4.
     */
    public static int TrailerCmd = 0;
    public static final int TRAILER_ID = 0;
    public static final int TRAILER_LENGTH = 1;

    public static final int TRAILER_ORIGIN = 2;
    public static final int TRAILER_DESTINATION = 3;
    public static final String TRAILER_ACTTYPE_ADDSWITCH="A";
    public static final String TRAILER_ACTTYPE_SWAP="L";

    public static final int GeoState_NONE = 0;
    public static final int GeoState_ARRIVED = 1;

    public static final int SCANTYPE_CUSTOMER=0;
    public static final int SCANTYPE_STOP=1;
    public static final int SCANTYPE_ITEM=2;

    public static final int GEOCODE_STARTED=1;
    public static final int GEOCODE_FINISHED=2;

    /**
     * STARTED (2) and FINISHED (4) are distinct single bits, and ROUTE (1) is a third. A
     * combination such as OFFLINE_ROUTE | OFFLINE_STARTED, which is 3, can therefore be tested
     * with & for each bit.
     */
    public static final int OFFLINE_NONE=0;
    public static final int OFFLINE_ROUTE=1;
    public static final int OFFLINE_STARTED=2;
    public static final int OFFLINE_FINISHED=4;

    public static final int MAX_DATA=19;

    public static final String custype_customer="0";
    public static final String custype_center="1";

    public static final int OKEXG_DLV=0;
    public static final int OKEXG_PKP=1;
    public static final int OKEXG_SVC=2;

    public static final int CONNECTION_STATUS_DIALOG = 0;
    /**
     * CONN_ID_ALL is 0, and the two negative sentinels, NONE (-1) and LOCAL (-2), stay apart from
     * it and from any id of 0 or above.
     */
    public static final int CONN_ID_ALL = 0;
    public static final int CONN_ID_NONE = -1;
    public static final int CONN_ID_LOCAL = -2;
    public static final int MAX_CONNECTION_ATTEMPT = 60;

    public static final int mgrInfoCheckFrequency = 60000;
    public static final int mgrInfoSendCount = 5;

    /**
     * Ten labels per row, so the entry at row r, column c is index 10r + c. For example,
     * R.string.act_map is at row 2, column 9, which is index 29 and equals ACT_DIRECTION.
     * ACT_SKUALERT (44) uses R.string.sku_title rather than an act_ string.
     */
    public static final int [] ACT_NAMES = new int[] {
            R.string.act_start,R.string.act_endmileage,R.string.act_arrive,R.string.act_depart,R.string.act_beginbreak,R.string.act_endbreak,R.string.act_beginunloading,R.string.act_endunloading,R.string.act_beginloading,R.string.act_endloading,
            R.string.act_hooktrailer,R.string.act_droptrailer,R.string.act_addtrailer,R.string.act_switchtrailer,R.string.act_setstatus,R.string.act_COD,R.string.act_signature,R.string.act_picture,R.string.act_video,R.string.act_scanbarcode,
            R.string.act_moditem,R.string.act_additem,R.string.act_process,R.string.act_items,R.string.act_setasnext,R.string.act_forms,R.string.act_addstop,R.string.act_break,R.string.act_messages,R.string.act_map,
            R.string.act_chooseroute,R.string.act_route,R.string.act_logout,R.string.act_current,R.string.act_finish,R.string.act_selfdispatch,R.string.act_trailers,R.string.act_swaptrailer,R.string.act_scanitem,R.string.act_doortag,
            R.string.act_keyin,R.string.act_enterinfo,R.string.act_unplannedpickup,R.string.act_addons,R.string.sku_title,R.string.act_scanon,R.string.act_scanstop,R.string.act_rescanitem,R.string.act_event,R.string.act_scanroute,
            R.string.act_beginhook,R.string.act_endhook,R.string.act_begindrop,R.string.act_enddrop,R.string.act_print,R.string.act_nfc,R.string.act_reset,R.string.act_pickup,R.string.act_unarrive,R.string.act_redo,
            R.string.act_email,R.string.act_deliver,R.string.act_statusnote,R.string.act_nopackage,R.string.act_comments,R.string.act_psignature,R.string.act_dsignature,R.string.act_reorder,R.string.act_waittime,R.string.act_custcontact,
            R.string.act_loadoutchecklist,R.string.act_cancelreschedlist,R.string.act_tripsumm,R.string.act_help,R.string.act_idcapture
    };
    /**
     * Computed from ACT_NAMES.length at class initialization and equal to 75, one more than the
     * highest ACT_* value, 74.
     */
    public static final int NumAction=ACT_NAMES.length;

    public static final String URL_READ_XML_PATH_V4 = "https://demo.example/Android/V4.1/";
    public static final String homepage = "http://www.carrier.example/us" ;

    /**
     * Row 0 has 8 columns while rows 1 to 3 have 14, so code that reads past column 7 must check
     * the row's length first. Every cell, including the coordinate columns, is a String and must
     * be parsed before it can be used as a number.
     */
    public static final String[][] testData = {
            { "Conejo Valley Botanic Garden", "1259", "N Hendrix Ave", "Thousand Oaks", "ca", "91360", "0", "0" },
            { "100 SAMPLE STREET", "100", "SAMPLE STREET", "ANYTOWN", "SC", "29000", "34.000000", "-82.000000", "0", "0", " ", "RT", "0", "NAME" },
            { "200 EXAMPLE CT", "200", "EXAMPLE CT", "SOMEWHERE", "GA", "30000", "0", "0", "0", "0", " ", "RT", "0", "NAME" },
            { "300 TEST RD", "300", "TEST RD", "ELSEWHERE", "GA", "30600", "33.000000", "-83.000000", "0", "0", " ", "RT", "0", "NAME" }
    };
    /**
     * Equal to 4, computed from the array length when the class initializes.
     */
    public static final int numTestData = testData.length;

    /* Package category, dimensions and weight, indexed by PKG_* and PKGINFO_* */
    public static final String[][] PackageInfos = {
            { "Envelope", "13 x 10 x 1", "1" },
            { "Small", "11 x 11 x 11", "5" },
            { "Medium", "16 x 16 x 16", "10" },
            { "Large", "20 x 20 x 20", "20" },
            { "Oversized", "61 x 20 x 20", "25" }
    };
    /**
     * For example, PackageInfos[PKG_LARGE][PKGINFO_DIMS] is "20 x 20 x 20" and
     * PackageInfos[PKG_LARGE][PKGINFO_WEIGHT] is "20". Both are text, so they need splitting on "
     * x " or Integer.parseInt before any arithmetic.
     */
    public static final int PKG_ENVELOPE = 0;
    public static final int PKG_SMALL = 1;
    public static final int PKG_MEDIUM = 2;
    public static final int PKG_LARGE = 3;
    public static final int PKG_OVERSIZED = 4;
    public static final int PKGINFO_CATEGORY = 0;
    public static final int PKGINFO_DIMS = 1;
    public static final int PKGINFO_WEIGHT = 2;

    public static final int DEFAULT_POI_SEARCH_CATID = 2;
    public static final int DEFAULT_POI_SEARCH_RESULT = 25;
    public static final int DEFAULT_POI_SEARCH_LATLONG = 0x0FFFFFFF;
    public static final int DEFAULT_POI_SEARCH_RADIUS = 10;
    public static final int DEFAULT_ADDRESS_SEARCH_RESULT = 25;

    /**
     * Message ids are int compile-time constants, so each one can be used directly as a case label
     * in a switch on the received id.
     */
    public static final int MSG_ID_Version = -251658240;
    public static final int MSG_ID_System = -251657984;
    public static final int MSG_ID_Geocoding = -251657216;
    public static final int MSG_ID_ReverseGeocode = -251657712;
    public static final int MSG_ID_Tracking = -251657728;
    public static final int MSG_ID_TripNew = -251657596;
    public static final int MSG_ID_Compliance_TripNew = -251657696;
    public static final int MSG_ID_Trip = -251657722;
    public static final int MSG_ID_CurrLocation = -251657590;
    public static final int MSG_ID_StopInfoRequest = -251657707;
    public static final int MSG_ID_TripDetour = -251657445;
    public static final int MSG_ID_TurnInstructions = -251657458;
    public static final int MSG_ID_TurnDist = -251657460;
    public static final int MSG_ID_Guidance = -251657472;
    public static final int MSG_ID_FavoritesSet = -251654654;
    public static final int MSG_ID_FavoritesSearch = -251654655;
    public static final int MSG_ID_AddressSearch = -251654656;
    public static final int MSG_ID_POISearch = -251655677;
    public static final int MSG_ID_RoutingProfile = -251657595;
    public static final int MSG_ID_TruckRoutingProfile = -251657589;
    public static final int MSG_ID_TruckRoutingProfileEx = -251657709;
    public static final int MSG_ID_Response = -251657977;
    public static final int MSG_ID_TruckWarning = -251657429;
    public static final int MSG_ID_TripDetourEx = -251657425;
    public static final int MSG_ID_TruckAlert = -251657426;
    public static final int MSG_ID_GuidanceMap = -251657459;
    public static final int MSG_ID_GPSPosition = -251657600;
    public static final int MSG_ID_DeleteAllCategory = -251645951;
    public static final int MSG_ID_DeleteCategory = -251645950;
    public static final int MSG_ID_GenericTextData = -251657950;
    public static final int MSG_ID_GenericInformation = -251657947;
    public static final int MSG_ID_GenericData = -251657963;
    public static final int MSG_ID_GenericEvent = -251657944;
    public static final int MSG_ID_RoutingEvent = -251657946;
    public static final int MSG_ID_VoiceEvent = -251657942;
    public static final int MSG_ID_TMCDetour = -251657937;
    public static final int MSG_ID_TMCCollision = -251657938;
    public static final int MSG_ID_TMCMessage = -251657939;
    public static final int MSG_ID_VersionInfo = -251657936;
    public static final int MSG_ID_CurrentSpeedLimitEvent = -251657935;
    public static final int MSG_ID_OverSpeedLimitEvent = -251657941;
    public static final int MSG_ID_CountryBorderEvent = -251657940;
    public static final int MSG_ID_TextDialog = -251656958;
    public static final int MSG_ID_Text = -251656960;
    public static final int MSG_ID_ZoomToStop = -251654911;
    public static final int MSG_ID_MapPan = -251654910;
    public static final int MSG_ID_Map = -251654912;
    public static final int MSG_ID_CustomMessage = -251654144;
    public static final int MSG_ID_DevProjCoordinate = -251654143;
    public static final int MSG_ID_DevProjCoordinateReq = -251654142;
    public static final int MSG_ID_GetAllowedMapRegionsRequest = -251633662;
    public static final int MSG_ID_GetCurrentMapRegionRequest = -251633663;
    public static final int MSG_ID_SetLockedMapRegionRequest = -251633661;
    public static final int MSG_ID_MapRegionInformationResponse = -251633660;
    public static final int MSG_ID_MapRegionInformation = -251633664;
    public static final int MSG_ID_GeocodeResultSet = -251657199;
    public static final int MSG_ID_License = -251637760;
    public static final int MSG_ID_LicenseRequest = -251637759;
    public static final int MSG_ID_LicenseResponse = -251637758;
    public static final int MSG_ID_LicenseStatusResponse = -251637757;
    public static final int MSG_ID_ImageDrawer = -251645952;
    /**
     * Subtype values repeat across MSG_IDT_* names: STATES, STREETSEARCH, RECENT and ROUTECALC_END
     * are all 3. So a value on its own does not identify one constant, and a single switch cannot
     * list two names with the same value.
     */
    public static final int MSG_IDT_CITYSEARCH = 0x1;
    public static final int MSG_IDT_COUNTRIES = 0x2;
    public static final int MSG_IDT_STATES = 0x3;
    public static final int MSG_IDT_STREETSEARCH = 0x3;
    public static final int MSG_IDT_POIDISPLAYLIST = 0xF;
    public static final int MSG_IDT_POIDISPLAY_OPTION = 0x61;
    public static final int MSG_IDT_RECENT = 0x3;
    public static final int MSG_IDT_FAVORITES_SET_RESULT = 0x80;
    public static final int MSG_IDT_VOLUMECHNG = 0x29;
    public static final int MSG_IDT_VOLUME = 0x2A;
    public static final int MSG_IDT_TRUCKWARNING_LOOKAHEAD = 0x5F;
    public static final int MSG_IDT_COMPLETE_ETADIST= 0xC;
    public static final int MSG_IDT_ETADIST = 0x6;
    public static final int MSG_IDT_MUTEALERTCHNG = 0x14;
    public static final int MSG_IDT_DISTUNIT_CHANGED = 0x11;
    public static final int MSG_IDT_DISTUNIT = 0x8;
    public static final int MSG_IDT_REQDISTUNIT = 0x7;
    public static final int MSG_IDT_TMC_COLLISIONS = 0x11;
    public static final int MSG_IDT_SHOWROUTE = 0xC;
    public static final int MSG_IDT_POI = 0xD;
    public static final int MSG_IDT_NOMAPDATA_WARNING = 0xE;
    public static final int MSG_IDT_WAYPOINT_PASSED = 0xA;
    public static final int MSG_IDT_TRIP_CHANGED = 0xB;
    public static final int MSG_IDT_TMC_CLEAR_MESSAGES = 0x70;
    public static final int MSG_IDT_TMC_CLEAR_DETOUR = 0x14;
    public static final int MSG_IDT_RESTRICTED_ROAD = 0x10;
    public static final int MSG_IDT_TMC_MESSAGES = 0x10;
    public static final int MSG_IDT_ROUTECALC_START = 0x1;
    public static final int MSG_IDT_ROUTECALC_PROGRESS = 0x2;
    public static final int MSG_IDT_ROUTECALC_END = 0x3;
    public static final int MSG_IDT_ROUTE_RESTRICTEDDEST = 0xD;
    public static final int MSG_IDT_ROUTE_RESTRICTEDROAD = 0xE;
    public static final int MSG_IDT_ENDDETOUR = 0x4;
    public static final int MSG_IDT_ALRTSTATUS = 0x15;
    public static final int MSG_IDT_GPS_NOSIGNAL = 0x5;
    public static final int MSG_IDT_GPS_DETERMINING_POS = 0x7;
    public static final int MSG_IDT_GPS_SIGNALBACK = 0x6;
    public static final int MSG_IDT_GPS_SEARCHING = 0x9;
    public static final int MSG_IDT_NAVMODECHNG = 0x1E;
    public static final int MSG_IDT_NAVMODE = 0x1F;
    public static final int MSG_IDT_GPSCHNG = 0x1A;
    public static final int MSG_IDT_GPS = 0x1B;
    public static final int MSG_IDT_INFOBAR = 0x26;
    public static final int MSG_IDT_CURRENTSPEEDLIMIT = 0x2;
    public static final int MSG_IDT_ZOOM = 0x6;
    public static final int MSG_IDT_ITINERARY = 0x5;
    public static final int MSG_IDT_REQMAPONCE = 0x5;
    public static final int MSG_IDT_ITINCLR = 0x12;
    public static final int MSG_IDT_ROUTE_SYNC_MISMATCH = 0x13;
    public static final int MSG_IDT_ROUTE_SYNC_CALC_FINISHED = 0x15;
    public static final int MSG_IDT_TOGGLESTOPORWAYPOINT = 0x46;
    public static final int MSG_IDT_RELEASE_CACHEMEMORY = 0x45;
    public static final int MSG_IDT_CLEARPOISEARCH = 0x37;
    public static final int MSG_IDT_RESIZEMAP_COMPLETED = 0x5C;
    public static final int MSG_IDT_RESETSPEEDVARZOOM = 0x40;
    public static final int MSG_IDT_SHOW_GUI = 0x44;
    public static final int MSG_IDT_BACKLIGHT = 0x47;
    public static final int MSG_IDT_REPEATSPOKENINST = 0x28;
    public static final int MSG_IDT_IMAGE_DRAWER = 0x1A;
    public static final int MSG_IDT_CANCELAVOIDROAD = 0x7;
    public static final int MSG_IDT_ACCEPTAVOIDROAD = 0x6;
    public static final int MSG_IDT_CLEARAVOIDEDROAD = 0x8;
    public static final int MSG_IDT_SETMAPDRAG = 0x72;
    public static final int MSG_IDT_MAPDATA = 0x1;

    /**
     * This block is written in decimal, and several values equal earlier hex ones; for example,
     * MSG_IDT_SPEECH is 12, the same as MSG_IDT_SHOWROUTE (0xC). The same rule about repeated
     * values in one switch applies here.
     */
    public static final int MSG_IDT_3DLANDMARK = 74;
    public static final int MSG_IDT_ACCEPTDETOUR = 2;
    public static final int MSG_IDT_AVOIDROAD = 5;
    public static final int MSG_IDT_CITYANDPOSTCODESEARCH = 9;
    public static final int MSG_IDT_CLEARADDRESSSEARCH = 56;
    public static final int MSG_IDT_COMMERCIAL_PROHIBITED_ROUTE = 4;
    public static final int MSG_IDT_COMPASS = 77;
    public static final int MSG_IDT_CPMEMORY = 11;
    public static final int MSG_IDT_CPVERSION = 10;
    public static final int MSG_IDT_CURRENT_LANGVOICE = 8;
    public static final int MSG_IDT_CUSTOM_ADDTRIPDLG_LOAD = 32;
    public static final int MSG_IDT_CUSTOM_ADDTRIPDLG_UNLOAD = 33;
    public static final int MSG_IDT_CUSTOM_CALCROUTEDLG_LOAD = 34;
    public static final int MSG_IDT_CUSTOM_CALCROUTEDLG_UNLOAD = 35;
    public static final int MSG_IDT_DAYNIGHTMODE = 46;
    public static final int MSG_IDT_DAYNIGHTMODECHNG = 45;
    public static final int MSG_IDT_DECLINEDETOUR = 3;
    public static final int MSG_IDT_DESTINATION_ADDRESS = 5;
    public static final int MSG_IDT_DESTINATION_REACHED = 4;
    public static final int MSG_IDT_DRIVINGMODE = 1;
    public static final int MSG_IDT_ERASETRIP_ONEXIT = 100;
    public static final int MSG_IDT_EXTENDEDSTREETSEARCH = 4;
    public static final int MSG_IDT_FAVORITE = 4;
    public static final int MSG_IDT_FAVORITES_HOME = 1;
    public static final int MSG_IDT_FAVORITES_WORK = 2;
    public static final int MSG_IDT_FAVORITES_OTHERS = 3;
    public static final int MSG_IDT_FAVORITES_RECENT = 4;
    public static final int MSG_IDT_GEOCODE = 9;
    public static final int MSG_IDT_GEORESULT = 4;
    public static final int MSG_IDT_GPSTRACKOPTIONS = 57;
    public static final int MSG_IDT_GPSTRACKPLAYBACK = 94;
    public static final int MSG_IDT_GPS_TRACK_GENERATE = 66;
    /**
     * The track-generate results use 0 for success and 1 for failure, unlike the file results
     * further down, which use 3 for success and 4 for failure. Results from different messages
     * must be checked against their own constants.
     */
    public static final int MSG_IDT_GPS_TRACK_GENERATE_SUCCESS = 0;
    public static final int MSG_IDT_GPS_TRACK_GENERATE_FAILURE = 1;
    public static final int MSG_IDT_HAZMAT_RESTRICTED_ROUTE = 3;
    public static final int MSG_IDT_HIDE = 13;
    public static final int MSG_IDT_HOME = 2;
    public static final int MSG_IDT_INFOBARCHNG = 37;
    public static final int MSG_IDT_KEYBOARDEVENT = 52;
    public static final int MSG_IDT_KEYBOARDEVENTCHNG = 51;
    public static final int MSG_IDT_LANEASSIST = 73;
    public static final int MSG_IDT_LANGVOICES = 7;
    public static final int MSG_IDT_LIVELINK = 78;
    public static final int MSG_IDT_LOADPROFILE = 116;
    public static final int MSG_IDT_LOADPROFILE_RESULT = 117;
    public static final int MSG_IDT_MAPHEADING = 23;
    public static final int MSG_IDT_MAPHEADINGCHNG = 22;
    public static final int MSG_IDT_MAXTYPEAHEAD = 54;
    public static final int MSG_IDT_MAXTYPEAHEADCHNG = 53;
    public static final int MSG_IDT_MENU = 1;
    public static final int MSG_IDT_OVERSPEEDLIMIT = 1;
    public static final int MSG_IDT_POICATEGORIES = 4;
    public static final int MSG_IDT_POI_ALERT_SETTINGS = 28;
    public static final int MSG_IDT_POSTCODESEARCH = 2;
    public static final int MSG_IDT_REOPENGPSPORT = 80;
    public static final int MSG_IDT_RESERVED1 = 254;
    public static final int MSG_IDT_ROUTEFERRYAVOID = 59;
    public static final int MSG_IDT_ROUTEFERRYAVOIDCHNG = 58;
    public static final int MSG_IDT_ROUTE_CALCFAILED = 15;
    public static final int MSG_IDT_ROUTE_LATLONLIST = 24;
    public static final int MSG_IDT_ROUTINECOMPLETED = 65;
    public static final int MSG_IDT_ROUTING_PROFILES = 23;
    public static final int MSG_IDT_SCREENORIENTATION = 72;
    public static final int MSG_IDT_SHOWDESPITEDIST = 98;
    public static final int MSG_IDT_SHOW_PLANEDITTRIP = 10;
    public static final int MSG_IDT_SHOW_ROUTINGPROFILE = 9;
    public static final int MSG_IDT_SHOW_WARNING = 11;
    public static final int MSG_IDT_SIPCONTROL = 63;
    public static final int MSG_IDT_SIPCONTROLCHNG = 62;
    public static final int MSG_IDT_SPEECH = 12;
    public static final int MSG_IDT_SPEECHCHNG = 11;
    public static final int MSG_IDT_SPEEDLIMIT = 76;
    public static final int MSG_IDT_STARTTRIP = 2;
    public static final int MSG_IDT_START_MENU = 6;
    public static final int MSG_IDT_START_ROUTEDEMO = 7;
    public static final int MSG_IDT_START_ROUTINGWIZARD = 8;
    public static final int MSG_IDT_STOPTRIP = 3;
    public static final int MSG_IDT_STOP_ON_RESTRICTED_ROUTE = 1;
    public static final int MSG_IDT_STOP_ROUTEDEMO = 15;
    public static final int MSG_IDT_STOP_VIA_RESTRICTED_ROUTE = 2;
    public static final int MSG_IDT_SUSPEND_NAVIGATION = 29;
    public static final int MSG_IDT_TMC = 101;
    public static final int MSG_IDT_TMCICON = 102;
    public static final int MSG_IDT_TMC_CLEAR_AVOIDED_INCIDENTS = 113;
    public static final int MSG_IDT_TMC_DETOUR_ACCEPT = 103;
    public static final int MSG_IDT_TMC_DETOUR_INFO = 18;
    public static final int MSG_IDT_TMC_DETOUR_ORG_ROUTE = 105;
    public static final int MSG_IDT_TMC_DETOUR_REJECT = 104;
    public static final int MSG_IDT_TMC_INCIDENT_CLEAR = 12;
    public static final int MSG_IDT_TMC_REQUEST_DETOUR = 19;
    public static final int MSG_IDT_TRAFFIC_DELAY = 20;
    public static final int MSG_IDT_TRIPDETOUR = 1;
    public static final int MSG_IDT_TRIPFILEOPTIONS = 33;
    public static final int MSG_IDT_TRIPPREVIEW = 39;
    public static final int MSG_IDT_TRIP_NOSTOP = 8;
    public static final int MSG_IDT_TRIP_RESULT = 67;
    public static final int MSG_IDT_TRUCKALERTS_TO_SDKONLY = 99;
    public static final int MSG_IDT_TRUCKWARNING = 93;
    public static final int MSG_IDT_TRUCK_RESTRICTED_ROUTE = 5;
    public static final int MSG_IDT_TURNINSTRUCTIONALERT = 115;
    public static final int MSG_IDT_UICONTROL = 29;
    public static final int MSG_IDT_UICONTROLCHNG = 28;
    public static final int MSG_IDT_VIEWEXTENDED2DMODE = 60;
    public static final int MSG_IDT_VIEWMODE = 14;
    public static final int MSG_IDT_WALKINGMODE = 25;

    public static final int MSG_NOT_CONNECTED = 0;
    public static final int MSG_CONNECTED = 1;

    public static final int MSG_GPS_OFF = 0;
    public static final int MSG_GPS_ON = 1;

    /**
     * Two runs of eight, each going clockwise in 45-degree steps: 0 to 7 relative to the screen,
     * starting at UP, and 8 to 15 by compass, starting at NORTH. Subtracting 8 gives the screen
     * slot at the same angle; for example, MAP_PAN_EAST (10) minus 8 is 2, which is MAP_PAN_RIGHT.
     */
    public static final int MAP_PAN_UP = 0;
    public static final int MAP_PAN_UPRIGHT = 1;
    public static final int MAP_PAN_RIGHT = 2;
    public static final int MAP_PAN_DOWNRIGHT = 3;
    public static final int MAP_PAN_DOWN = 4;
    public static final int MAP_PAN_DOWNLEFT = 5;
    public static final int MAP_PAN_LEFT = 6;
    public static final int MAP_PAN_UPLEFT = 7;
    public static final int MAP_PAN_NORTH = 8;
    public static final int MAP_PAN_NORTHEAST = 9;
    public static final int MAP_PAN_EAST = 10;
    public static final int MAP_PAN_SOUTHEAST = 11;
    public static final int MAP_PAN_SOUTH = 12;
    public static final int MAP_PAN_SOUTHWEST = 13;
    public static final int MAP_PAN_WEST = 14;
    public static final int MAP_PAN_NORTHWEST = 15;

    public static final int MSG_POIDISPLAY_NEVER = 0;
    public static final int MSG_POIDISPLAY_WHEN_STOPPED = 1;
    public static final int MSG_POIDISPLAY_ALWAYS = 2;

    /**
     * Trip files and GPS track files use the same numbers: 0 is save, 1 is load, 3 is success and
     * 4 is failure. Nothing here uses 2.
     */
    public static final int MSG_TRIPFILE_LOAD = 1;
    public static final int MSG_TRIPFILE_SAVE = 0;

    public static final int MSG_TRIPFILE_ACTION_SUCCESS = 3;
    public static final int MSG_TRIPFILE_ACTION_FAILURE = 4;

    public static final int MSG_GPSTRACKFILE_SAVE = 0;
    public static final int MSG_GPSTRACKFILE_LOAD = 1;
    public static final int MSG_GPSTRACKFILE_ACTION_SUCCESS = 3;
    public static final int MSG_GPSTRACKFILE_ACTION_FAILURE = 4;

    /**
     * Success is 0, a geocoding problem is 1, and any other failure is -1, so a check of result >
     * 0 only catches the geocoding case.
     */
    public static final int MSG_FAVORITES_SET_SUCCESS = 0;
    public static final int MSG_FAVORITES_SET_GEOCODE_ERROR = 1;
    public static final int MSG_FAVORITES_SET_FAILED = -1;

    /**
     * The codes run without gaps from 0x0 to 0x10 (16), and then MULTIPLEMATCH stands apart at
     * 0xFF (255).
     */
    public static final int MSG_GEORESULT_GENERAL = 0x0;
    public static final int MSG_GEORESULT_NODATA = 0x1;
    public static final int MSG_GEORESULT_INSUFPARAM = 0x2;
    public static final int MSG_GEORESULT_INVLDOSGRDPARAM = 0x3;

    public static final int MSG_GEORESULT_INVLDSTRTNAME = 0x4;
    public static final int MSG_GEORESULT_INVLDSTRTTYP = 0x5;
    public static final int MSG_GEORESULT_INVLDSTRTDIR = 0x6;
    public static final int MSG_GEORESULT_INVLDSTABRV = 0x7;
    public static final int MSG_GEORESULT_INVLDSTZIP = 0x8;
    public static final int MSG_GEORESULT_INVLDCITYZIP = 0x9;

    public static final int MSG_GEORESULT_NOTEXCTMATCH = 0xA;
    public static final int MSG_GEORESULT_NOMAPDATA = 0xB;
    public static final int MSG_GEORESULT_STATEONLY = 0xC;
    public static final int MSG_GEORESULT_BADZIP = 0xD;
    public static final int MSG_GEORESULT_UNKNOWNERROR = 0xE;
    public static final int MSG_GEORESULT_BADCITY = 0xF;
    public static final int MSG_GEORESULT_DIFFADDRLATLONG = 0x10;
    public static final int MSG_GEORESULT_MULTIPLEMATCH = 0xFF;

    public static final int MSG_SPEECH_MUTE = 0;
    public static final int MSG_SPEECH_UNMUTE = 1;

    /**
     * Commands and reported states reuse the same numbers: PLAY and PLAYING are 0, STOP and
     * STOPPED are 1, PAUSE and PAUSING are 2, RESUME and RESUMED are 3. FAILURE is -1 and matches
     * neither set.
     */
    public static final int MSG_GPSTRACKPLAYBACK_PLAY = 0;
    public static final int MSG_GPSTRACKPLAYBACK_STOP = 1;
    public static final int MSG_GPSTRACKPLAYBACK_PAUSE = 2;
    public static final int MSG_GPSTRACKPLAYBACK_RESUME = 3;
    public static final int  MSG_GPSTRACKPLAYBACK_FAILURE = -1;
    public static final int MSG_GPSTRACKPLAYBACK_PLAYING = 0;
    public static final int MSG_GPSTRACKPLAYBACK_STOPPED = 1;
    public static final int MSG_GPSTRACKPLAYBACK_PAUSING = 2;
    public static final int MSG_GPSTRACKPLAYBACK_RESUMED = 3;

    public static final int MSG_IDT_MODE_GUIDANCE = 0;
    public static final int MSG_IDT_MODE_PLANNING = 1;
    public static final int MSG_IDT_MODE_WALKING = 2;
    public static final int MSG_IDT_MODE_NAVIGATING = 3;

    public static final int MSG_MAPHEADING_NORTHUP = 0;
    public static final int MSG_MAPHEADING_DIRUP = 1;

    /**
     * Hide and show are 0 and 1, and the results are 3 and 4, the same numbers the trip-file and
     * track-file results use.
     */
    public static final int MSG_IDT_APPALERTOPTIONS = 34;
    public static final int MSG_APPALERT_HIDE = 0;
    public static final int MSG_APPALERT_SHOW = 1;
    public static final int MSG_APPALERT_ACTION_SUCCESS = 3;
    public static final int MSG_APPALERT_ACTION_FAILURE = 4;

    /**
     * The buttons are numbered from 1 to 12, so 0 matches no button.
     */
    public static final int MSG_BTN_USERDEF1 = 1;
    public static final int MSG_BTN_USERDEF2 = 2;
    public static final int MSG_BTN_USERDEF3 = 3;
    public static final int MSG_BTN_USERDEF4 = 4;
    public static final int MSG_BTN_YES = 5;
    public static final int MSG_BTN_NO = 6;
    public static final int MSG_BTN_ACCEPT = 7;
    public static final int MSG_BTN_DECLINE = 8;
    public static final int MSG_BTN_OK = 9;
    public static final int MSG_BTN_CANCEL = 10;
    public static final int MSG_BTN_DEFER = 11;
    public static final int MSG_BTN_NEED_INFO = 12;

    public static final int MSG_COPILOT_LOCK_CONTROL = 0;
    public static final int MSG_COPILOT_UNLOCK_CONTROL = 1;

    /**
     * An action is the low byte of the value, taken with MSG_ACTION_MASK. For example,
     * MSG_ACTION_APPEND | MSG_ACTOPT_NOCONFIRM is 9 + 256 = 265, and 265 & 0xFF gives 9. APPEND
     * (9) shares its low bit with INSERT (1), so the masked value must be compared for equality
     * rather than bit-tested.
     */
    public static final int MSG_ACTION_INSERT = 1;
    public static final int MSG_ACTION_REPLACE = 2;
    public static final int MSG_ACTION_APPEND = 9;
    public static final int  MSG_ACTION_SKIP_CURLOC = 16;
    public static final int MSG_ACTION_MASK = 0xFF;
    public static final int MSG_ACTION_NONE = 0;
    public static final int MSG_ACTOPT_RETMULTIMATCH = 1 << 10;
    public static final int MSG_ACTOPT_CROSSSTREET = 1 << 11;
    public static final int MSG_ACTOPT_OPTIMIZE = 1 << 12;
    public static final int MSG_ACTOPT_IGNORE_BESTMATCH = 2 << 12;
    public static final int MSG_ACTOPT_OPTIMIZE_DESTFIXED = 8 << 12;
    /**
     * ACTOPT_MASK is 0xF00 and covers only bits 8 to 11. Masking with it keeps NOCONFIRM,
     * EXACTMATCHONLY, RETMULTIMATCH and CROSSSTREET, but clears OPTIMIZE (4096), IGNORE_BESTMATCH
     * (8192) and OPTIMIZE_DESTFIXED (32768).
     */
    public static final int MSG_ACTOPT_MASK = 0xF << 8;
    public static final int MSG_ACTOPT_NOCONFIRM = 1 << 8;
    /**
     * The value is 768, which includes the NOCONFIRM bit (256), so (x & MSG_ACTOPT_NOCONFIRM) != 0
     * is also true when x carries EXACTMATCHONLY.
     */
    public static final int MSG_ACTOPT_EXACTMATCHONLY = 3 << 8;

    public static final int SCREEN_LOGIN = 0;
    public static final int SCREEN_PACKAGE = 1;

    public static final int ACT_STATE_NOTDONE = 0;
    public static final int ACT_STATE_DONE = 1;

    /**
     * 26 names; the trailing comma after the last one adds no entry. Index i names the attribute
     * at position i, which is where the ITEM_* constants and ValidateAttrs point.
     */
    public static final String[] ItemAttrs = new String[] {"BarcodeType","MaterialCode","MaterialDescription","Weight","JserialNumber","ValuationType", "UsageStatus","AvailabilityStatus",
            "OperationStatus","IsCustomerOwned","CustomerNumber","CustomerName","IsVendorOwned","VendorNumber","VendorName","PlantID","SLOCID","OwnerOfEqID","OwnerOfEqName",
            "Message", "DateLabelPrinted","UserID","Manufacturer","ModelNumber","ManufacturerWarranty","CustomerWarranty",};
    /**
     * Equal to 26, computed at class initialization from the array, so it follows any change to
     * the literal list above.
     */
    public static final int    MAX_ItemAttrs = ItemAttrs.length;
    public static final String[] StopAttrs = new String[] {"ContactTitle","ContactName","PatientName","PatientNbr","ExtID","BldgNbr","FloorNbr","RoomNbr","SoldToName","ShipToName" ,"StorageLocation"};
    /**
     * Two reasons, each paired with the message resource at the same index in
     * AlertOrderReasonMessages. Both arrays must keep the same length and order.
     */
    public static final String[] AlertOrderReasons = new String[] {"KCI Third Party/Insurance", "Joerns Third Party/Insurance"};
    public static final int    MAX_AlertOrder = AlertOrderReasons.length;
    public static final int [] AlertOrderReasonMessages = new int[] { R.string.jrn_alert_kciorder_msg, R.string.jrn_alert_jrnorder_msg};
    /**
     * Four indicator keys, each paired with the icon at the same index in IndicatorIcons.
     * MAX_Indicators is 4 and is taken from this array.
     */
    public static final String [] Indicators = new String[] { KEY_ESD, KEY_HOME, KEY_SHIP, KEY_NOTE};
    public static final int [] IndicatorIcons = new int[] { R.drawable.jrn_esd4, R.drawable.jrn_home, R.drawable.jrn_shipment, R.drawable.jrn_notes};
    public static final int MAX_Indicators = Indicators.length;

    public static final int TMC_EVENT_CLASS_GENERAL_INCIDENT = 0;
    public static final int TMC_EVENT_CLASS_CONSTRUCTION = 1;
    public static final int TMC_EVENT_CLASS_WEATHER = 2;
    public static final int TMC_EVENT_CLASS_TRAFFIC = 3;
    public static final int TMC_EVENT_CLASS_ACCIDENT = 4;

    /**
     * Message new, change and delete are 0 to 2, a separate set from the event classes 0 to 4
     * above.
     */
    public static final int TMC_MESSAGE_NEW = 0;
    public static final int TMC_MESSAGE_CHANGE = 1;
    public static final int TMC_MESSAGE_DELETE = 2;

    /**
     * ENABLE is declared first but holds 1, and DISABLE holds 0, so the value can be read as a
     * boolean flag.
     */
    public static final int MSG_TMC_ENABLE = 1;
    public static final int MSG_TMC_DISABLE = 0;

    public static final int MSG_ALERT_MUTE = 0;
    public static final int MSG_ALERT_UNMUTE = 1;

    /**
     * The delete codes 2 to 6, together with the import codes 0, 1, 7 and 8 below, use each number
     * from 0 to 8 exactly once, so one switch can tell every delete or import result apart.
     */
    public final static int MSG_DELETE_POI_SET_SUCCESS = 2;
    public final static int MSG_DELETE_POI_SET_FAILED = 3;
    public final static int MSG_DELETE_POI_SET_NOTWRITABLE = 4;
    public final static int MSG_DELETE_POI_SET_NOTFOUND = 5;
    public final static int MSG_DELETE_POI_SET_NOTUSERSET = 6;

    public final static int MSG_IMPORT_POI_SET_SUCCESS = 0;
    public final static int MSG_IMPORT_POI_SET_FAILED = 1;
    public final static int MSG_IMPORT_POLYGON_SUCCESS = 7;
    public final static int MSG_IMPORT_POLYGON_FAILED = 8;

    /**
     * Only 0 means success; 1 to 5 each name a different failure.
     */
    public final static int MSG_IMAGE_DRAWER_SUCCESS = 0;
    public final static int MSG_IMAGE_DRAWER_FAILED = 1;
    public final static int MSG_IMAGE_DRAWER_CATEGORY_EXIST = 2;
    public final static int MSG_IMAGE_DRAWER_INVALID_CATEGORY = 3;
    public final static int MSG_IMAGE_DRAWER_INVALID_POINTS = 4;
    public final static int MSG_IMAGE_DRAWER_INVALID_IMAGE = 5;

    public static final int MSG_TMCICON_HIDE = 0;
    public static final int MSG_TMCICON_SHOW = 1;

    /* Truck warning type ids */
    public static final int TypeID_NOOverTaking = 0;
    /**
     * After TypeID_NOOverTaking at 0, the ids run from 1977 to 1999, and no name here holds 1984.
     * Because of that gap and the large offset, a warning id cannot index an array directly; look
     * it up in a switch or map.
     */
    public static final int TypeID_SharpCurveLeft = 1977;
    public static final int TypeID_SharpCurveRight = 1978;
    public static final int TypeID_TruckPetrolStation = 1979;
    public static final int TypeID_AccidentHazard = 1980;
    public static final int TypeID_SteepHillDownwards = 1981;
    public static final int TypeID_SteepHillUpwards = 1982;
    public static final int TypeID_RiskOfGrounding = 1983;
    public static final int TypeID_LateralWind = 1985;
    public static final int TypeID_TreeOverhang = 1986;
    public static final int TypeID_RoadNarrows = 1987;
    public static final int TypeID_Legal_RDM_No_Left = 1988;
    public static final int TypeID_Legal_RDM_No_Right = 1989;
    public static final int TypeID_Legal_RDM_No_UTurn = 1990;
    public static final int TypeID_TruckRestaurant = 1991;
    public static final int TypeID_Protected_Overtaking_ExtraLane = 1992;
    public static final int TypeID_Protected_Overtaking_ExtraLaneRightSide = 1993;
    public static final int TypeID_Protected_Overtaking_ExtraLaneLeftSide = 1994;
    public static final int TypeID_LaneMergeRight = 1995;
    public static final int TypeID_LaneMergeLeft = 1996;
    public static final int TypeID_LaneMergeCenter = 1997;
    public static final int TypeID_RailwayCrossingProtected = 1998;
    public static final int TypeID_RailwayCrossingUnprotected = 1999;

    /* License result codes */
    public static final int LIC_SUCCESS = 0;
    /**
     * Every license code other than LIC_SUCCESS is negative. The codes run from -701 to -731 with
     * no gaps, and LIC_CP_PRO_PRODUCT_INACTIVE stands apart at -754.
     */
    public static final int LIC_NO_LICENSE_FILE = -701;
    public static final int LIC_IN_GRACE_PERIOD = -702;
    public static final int LIC_EXPIRED = -703;
    public static final int LIC_FILE_CORRUPT = -704;
    public static final int LIC_GRACE_PERIOD_EXPIRED = -705;
    public static final int LIC_DEVICE_MISMATCH = -706;
    public static final int LIC_WRITE_FAILED = -707;
    public static final int LIC_PRODUCT_MISMATCH = -708;
    public static final int LIC_ENTERPRISE_MISMATCH = -709;
    public static final int LIC_NO_LICENSE = -710;
    public static final int LIC_DATA_REGION_MISMATCH = -711;
    public static final int LIC_READ_FAILED = -712;
    public static final int LIC_DEACTIVATED = -713;
    public static final int LIC_WILL_EXPIRE = -714;
    public static final int LIC_BASEKEY_REQUIRED = -715;
    public static final int LIC_ILLEGAL_DEVICE = -716;
    public static final int LIC_DATA_VERSION_MISMATCH = -717;
    public static final int LIC_USER_LIMIT_EXCEEDED = -718;
    public static final int LIC_NET_SHARE_MISMATCH = -719;
    public static final int LIC_ERROR_UNKNOWN = -720;
    public static final int LIC_LICENSE_NOT_FOUND = -721;
    public static final int LIC_FREE_TRIAL_ALREADY_USED = -722;
    public static final int LIC_ANDROID_CHECK_FAILED = -723;
    public static final int LIC_PCMTRAFFIC_PROMO_EXISTS = -724;
    public static final int LIC_ANDROID_CHECK_CONN_FAIL = -725;
    public static final int LIC_ANDROID_CHECK_NO_RESPONSE = -726;
    public static final int LIC_PASS_INCORRECT = -727;
    public static final int LIC_PASS_NOPASS = -728;
    public static final int LIC_PASS_DONTMATCH = -729;
    public static final int LIC_PASS_GENERALERROR = -730;
    public static final int LIC_INVALID_FEATURE = -731;
    public static final int LIC_CP_PRO_PRODUCT_INACTIVE = -754;

    /* Product key result codes */
    public static final int PK_SUCCESS = 0;
    /**
     * The product-key errors run from -601 to -611 with no gaps, so every failure is negative and
     * PK_SUCCESS (0) is the only value that is not.
     */
    public static final int PK_ERR_INVALID_PARAMS = -601;
    public static final int PK_ERR_PK_LEN = -602;
    public static final int PK_ERR_CHECKSUM = -603;
    public static final int PK_ERR_FORMAT = -604;
    public static final int PK_ERR_INVALID_CHARS = -605;
    public static final int PK_NOT_FOUND = -606;
    public static final int PK_VERSION_MISMATCH = -607;
    public static final int PK_BASEKEY_REQUIRED = -608;
    public static final int PK_DUPLICATE = -609;
    public static final int PK_ERR_HASH = -610;
    public static final int PK_ERR_BASEKEY_STILLACTIVE = -611;

    /* Process manager result codes */
    public static final int PM_OK = 0;
    /**
     * PM_TIMEOUT is the only positive code in this group, so a test of result < 0 does not count a
     * timeout as a failure, and a test of result != PM_OK does.
     */
    public static final int PM_FAILED = -1;
    public static final int PM_TIMEOUT = 1;
    public static final int PM_E_UNKNOWN = -2001;
    public static final int PM_E_PROC_CREATE_FAIL = -2003;
    public static final int PM_E_NAMETOOLONG = -2007;
    public static final int PM_E_NOENT = -2008;
    public static final int PM_E_COPILOT_ALREADY_RUNNING = -2009;
    public static final int PM_E_INVALID_PARAM = -2012;
    public static final int PM_E_CMDTOOLONG = -2014;

    /* Address and place geocoding error flags */
    public static final int SDK_ERR_ADDR_PARSE_NOTOKEN = 1;
    /**
     * Address flags are separate bits from 1 to 4096, so a result can hold several at once. For
     * example, 10 is 2 | 8, which means SDK_ERR_ADDR_PARSE_NONUM together with
     * SDK_ERR_ADDR_CALC_NUMRANGE.
     */
    public static final int SDK_ERR_ADDR_PARSE_NONUM = 2;
    public static final int SDK_ERR_ADDR_PARSE_NONAME = 4;
    public static final int SDK_ERR_ADDR_CALC_NUMRANGE = 8;
    public static final int SDK_ERR_ADDR_CALC_NUMPAR = 16;
    public static final int SDK_ERR_ADDR_CALC_AFXBAD = 32;
    public static final int SDK_ERR_ADDR_CALC_TYPBAD = 64;
    public static final int SDK_ERR_ADDR_CALC_NAMESPELL = 128;
    public static final int SDK_ERR_ADDR_CALC_NAMEMATCH = 256;
    public static final int SDK_ERR_ADDR_CALC_MULTOK = 512;
    public static final int SDK_ERR_ADDR_CALC_ZIPMATCH = 1024;
    public static final int SDK_ERR_ADDR_CALC_ZIPCENT = 2048;
    public static final int SDK_ERR_ADDR_CALC_NUMUNKNOWN = 4096;
    /**
     * The place flags reuse the same bit values as the address flags. For example, 4 is both
     * SDK_ERR_ADDR_PARSE_NONAME and SDK_ERR_PLACE_PARSE_BADZIP, so a flag value must be read
     * against the set that produced it.
     */
    public static final int SDK_ERR_PLACE_PARSE_NOTOKEN = 1;
    public static final int SDK_ERR_PLACE_PARSE_STATEONLY = 2;
    public static final int SDK_ERR_PLACE_PARSE_BADZIP = 4;
    public static final int SDK_ERR_PLACE_CALC_BADSTATE = 8;
    public static final int SDK_ERR_PLACE_CALC_BADZIP = 16;
    public static final int SDK_ERR_PLACE_CALC_BADCITY = 32;
    public static final int SDK_ERR_PLACE_CALC_STATEZIP = 64;
    public static final int SDK_ERR_PLACE_CALC_CITYZIP = 128;
    public static final int SDK_ERR_PLACE_CALC_NOEXACT = 256;
    public static final int SDK_ERR_PLACE_CALC_NOZIPS = 512;
    public static final int SDK_ERR_PLACE_CALC_NOGRIDS = 1024;
    public static final int SDK_ERR_PLACE_CALC_POBOXNOADDR = 2048;
    public static final int SDK_ERR_PLACE_CALC_DIFFADDRLATLONG = 4096;
    public static final int SDK_ERR_PLACE_CALC_BADSPLC = 8192;

    /**
     * The five entries are the ITEM_MATERIAL, ITEM_VALTYPE, ITEM_OPSTATUS, ITEM_OWNEREQID and
     * ITEM_OWNEREQNAME positions. The field is not final, but MAX_ValidateIDs below is fixed at 5
     * when the class loads and does not follow a replaced array.
     */
    public static int[] ValidateAttrs = new int[] {ITEM_MATERIAL,ITEM_VALTYPE,ITEM_OPSTATUS,ITEM_OWNEREQID,ITEM_OWNEREQNAME};
    /**
     * Through ItemAttrs, the five positions in ValidateAttrs name "MaterialCode", "ValuationType",
     * "OperationStatus", "OwnerOfEqID" and "OwnerOfEqName". Because MAX_ValidateIDs is computed
     * from an array, it is not a compile-time constant and is read from this class at run time.
     */
    public static final int MAX_ValidateIDs = ValidateAttrs.length;

}
