/*
 * Loads the return-code table through RetCodeManager into the shared static RetCodes vector, where
 * each row's position is its "icode". initRetCodes then walks that vector once. It records the row
 * index of each known code tag, fills the stop and item index vectors and the reason texts, and
 * splits the rows into four priority-sorted lists: stop or item, each for pickup or delivery. The
 * static lookups translate between a position in one of those lists (a selection) and an icode.
 * initRetCodes must run before any lookup; until it does, the lookups return null, -2, 0 or "1".
 * Each instance wraps one row and reads its columns by the RTC_ positions.
 */
package com.zallevio.model;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;
import com.zallevio.db.RetCodeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * One table row; Comparable orders rows by RTC_PRI read as an integer, which is the order of the
 * four sorted lists.
 */
public class M4RetCode extends DbObject implements Comparable<M4RetCode>
{
	/* tabella retcode */
	public static final int RTC_INDEX     = 0;
	/**
	 * RTC_ values are column positions passed to getStringData and getData; they follow the order
	 * of TableDefs, so adding or moving a column means changing both.
	 */
	public static final int RTC_PRI       = 1;
	public static final int RTC_TYPE      = 2;
	public static final int RTC_CODE      = 3;
	public static final int RTC_REASON    = 4;
	public static final int RTC_STOPTYPE  = 5;
	public static final int RTC_REQSIGNER = 6;
	public static final int RTC_REQACTION = 7;
	public static final int RTC_SUCCESS   = 8;
	public static final int RTC_HANDLER   = 9;
	
	/* RTC_SUCCESS */
	private static final int RCT_SUCCESS_NONE = 0;
	/**
	 * These values are tested as bit masks by isOK and isKO: a stored "1" is OK only, "2" is KO
	 * only, "3" passes both tests and "0" passes neither.
	 */
	private static final int RCT_SUCCESS_YES  = 1;
	private static final int RCT_SUCCESS_NO   = 2;
	
	private static final int RCT_ACTION_NONE  = 0;
	private static final int RCT_ACTION_SIGN  = 1;
	/**
	 * requirePhoto tests this bit, so a stored "2" or "3" asks for a photo.
	 */
	private static final int RCT_ACTION_PHOTO = 2;
	
	/* RTC_TYPE */
	public static final char RCT_TYPE_STOP = 'S';
	/**
	 * Rows are grouped by the first character of RTC_TYPE; a row whose type starts with any other
	 * character gets into no stop or item list.
	 */
	public static final char RCT_TYPE_ITEM = 'I';
	public static final char RCT_TYPE_BOTH = 'B';
	
	/* RTC_STOPTYPE */
	private static final char RCT_STOPTYPE_DELIVERY = 'D';
	/**
	 * Compared against the first character of RTC_STOPTYPE; '-' or a null stop type puts a row in
	 * both the pickup and delivery lists, and any other character puts it in neither.
	 */
	private static final char RCT_STOPTYPE_PICKUP   = 'P';
	private static final char RCT_STOPTYPE_BOTH     = '-';
	
	public static final String TableName = "M4RETCODE";
	public static final DbColumnDefs[] TableDefs = 
	{
		/* nm, type, unique, indexed */
		new DbColumnDefs("RTC_INDEX",     DbDefs.dbTypeIntegerKey, false, false),
		new DbColumnDefs("RTC_PRI",       DbDefs.dbTypeInteger, false, false),
		new DbColumnDefs("RTC_TYPE",      DbDefs.dbTypeText, false, false),
		new DbColumnDefs("RTC_CODE",      DbDefs.dbTypeText, false, false),
		new DbColumnDefs("RTC_REASEON",   DbDefs.dbTypeText, false, false), 
		new DbColumnDefs("RTC_STOPTYPE",  DbDefs.dbTypeText, false, false),
		new DbColumnDefs("RTC_REQSIGNER", DbDefs.dbTypeText, false, false),
		new DbColumnDefs("RTC_REQSIGN",   DbDefs.dbTypeText, false, false),
		new DbColumnDefs("RTC_SUCCESS",   DbDefs.dbTypeText, false, false), // OK | KO | non utilizzato
		new DbColumnDefs("RTC_HANDLER",   DbDefs.dbTypeInteger, false, false)
	};
	
	/**
	 * Derived from TableDefs, so it follows any column added or removed there.
	 */
	public static final int NumOfColumns = TableDefs.length;
	
	// defaults, replaced by the row index in initRetCodes()
	public static int RCT_ICODE_OK = 0;
	/**
	 * A field whose tag is not in the table keeps the value it already has, because initRetCodes
	 * never resets these fields; requireDoorTag compares against whatever value is current.
	 */
	public static int RCT_ICODE_PA = 103;
	public static int RCT_ICODE_SR = 102; 
	public static int RCT_ICODE_EX = 101;
	public static int RCT_ICODE_DNA = 100;
	public static int RCT_ICODE_CN = -99;
	public static int RCT_ICODE_RS = -98;
	public static int RCT_ICODE_R3 = -97;
	public static int RCT_ICODE_IE = -96;
	public static int RCT_ICODE_BC = -95;
	public static int RCT_ICODE_PN = -94;
	public static int RCT_ICODE_CR = -93;
	public static int RCT_ICODE_RD = -92;
	public static int RCT_ICODE_BA = -91;
	public static int RCT_ICODE_PD = -90;
	public static int RCT_ICODE_US = -90;
	public static int RCT_ICODE_OS = -89;
	public static int RCT_ICODE_RU = -88;
	public static int RCT_ICODE_TE = -87;
	public static int RCT_ICODE_NS = -86;
	public static int RCT_ICODE_NP = -85;
	
	/* tag RTC_CODE*/
	public static final String RCT_CODE_IE = "IE";
	public static final String RCT_CODE_BC = "BC";
	public static final String RCT_CODE_RU = "NO";
	public static final String RCT_CODE_TE = "TE";
	public static final String RCT_CODE_US = "US";
	public static final String RCT_CODE_OS = "OS";
	public static final String RCT_CODE_NS = "NS";
	public static final String RCT_CODE_NP = "NP";
	public static final String RCT_CODE_DNA = "DNA";
	public static final String RCT_CODE_SR = "SR";
	public static final String RCT_CODE_EX = "EX";
	public static final String RCT_CODE_PA = "PA";
	
	public static final String RCT_CODE_RS = "RS";
	public static final String RCT_CODE_R3 = "R3";
	public static final String RCT_CODE_PD = "PD";
	public static final String RCT_CODE_PN = "PN";
	public static final String RCT_CODE_AT = "AT";
	public static final String RCT_CODE_CN = "CN";
	public static final String RCT_CODE_Refused = "CR";
	public static final String RCT_CODE_RFSDamaged = "RD";
	public static final String RCT_CODE_BadAddress = "BA";
	
	/**
	 * The row with an empty tag is the one whose index initRetCodes stores in RCT_ICODE_OK.
	 */
	public static final String RCT_CODE_OK = "";

	/**
	 * Passed as retcodeType; getRetCodes treats any value other than TYPE_STOP as item.
	 */
	public static final int TYPE_STOP = 0;
	public static final int TYPE_ITEM = 1;
	
	/**
	 * Any stop-type value other than STOPTYPE_PICKUP is handled as delivery by getRetCodes.
	 */
	private static final int STOPTYPE_PICKUP   = 0;
	private static final int STOPTYPE_DELIVERY = 1;
	
	public static final int NumOfSvrData = 5; 
	

	/**
	 * Rows in the order the manager returns them; every icode in this class is an index into this
	 * vector, and RetCodeText gets one entry per row, so its indices match too.
	 */
	public static Vector<M4RetCode> RetCodes = null;
	public static Vector<Integer>   StopRetCodes = null;
	public static Vector<Integer>   ItemRetCodes = null;
	public static Vector<String>    RetCodeText = null;
		
	/* variabili interne */
	private static ArrayList<Integer> PhotoItemIcodes = null;
	
	/**
	 * Icodes of stop rows whose tag is in the list in initExceptions; null rather than empty, so
	 * isException returns false.
	 */
	private static ArrayList<Integer> StopExceptionIcodes = null;
	/**
	 * Each list is null until initRetCodes places a row in it, and is sorted by priority
	 * afterwards; selection numbers are positions in these lists.
	 */
	private static List<M4RetCode> pStops = null;
	private static List<M4RetCode> dStops = null;
	private static List<M4RetCode> pItems = null;
	private static List<M4RetCode> dItems = null;
	
	/* M4RetCode */
	public M4RetCode(Vector v)
	{
		super(v);
	}
	
	synchronized public String getReason()
	{
		return getStringData(RTC_REASON);
	}
	
	synchronized public String getCode()
	{
		return getStringData(RTC_CODE);
	}
	
	/**
	 * Reads RTC_PRI, turns it into a String and parses it, then subtracts one, so priority "5"
	 * gives 4. A non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	synchronized public int getICode()
	{
		Object obj = super.getData(RTC_PRI);
		String pri = String.valueOf(obj);
		int icode = Integer.valueOf(pri).intValue()-1;
		return icode;
	}
	
	/**
	 * Rebuilds all shared state from the table: row tags set the RCT_ICODE_ fields, type and stop
	 * type fill the index vectors and the four lists, the lists are sorted, and then the exception
	 * sets are built. It must run before any lookup, and each call replaces the previous lists.
	 */
	synchronized public static void initRetCodes()
	{
		// init global members
		pStops = null;
		dStops = null;
		pItems = null;
		dItems = null;
		
		M4RetCode rc = null;
		String code = null;
		String type = null;
		
		String reason = null;
		String stopType = null;
		
		char chtyp;
		char chstp;
			
		RetCodeManager rcm = new RetCodeManager();
		
		// If the manager returns null, numRetCodes stays 0 and the loop is skipped, while
		// StopRetCodes, ItemRetCodes and RetCodeText keep their previous contents.
		RetCodes = rcm.getCodes();
		
		int numRetCodes = 0;
		
		if (RetCodes != null)
		{
			numRetCodes = RetCodes.size();
			StopRetCodes = new Vector<Integer>();
			ItemRetCodes = new Vector<Integer>();
			RetCodeText = new Vector<String>();
		}
		for(int i=0; i<numRetCodes; i++)
		{
			rc = RetCodes.elementAt(i);
			type = rc.getStringData(RTC_TYPE);
			code = rc.getStringData(RTC_CODE);
			reason = rc.getStringData(RTC_REASON);
			stopType = rc.getStringData(RTC_STOPTYPE);
			// Only the copy in RetCodeText is uppercased; the row keeps its original text, which
			// is what getReasons returns.
			if (reason != null) reason = reason.toUpperCase();
			RetCodeText.add(reason);
			
			// special RetCodes
			if (code.equals(""))
			{
				RCT_ICODE_OK = i;
			}
			else if (code.equals("CN")) 
			{
				RCT_ICODE_CN = i;
			} 
			else if (code.equals("AT")) 
			{
				RCT_ICODE_RS = i;
			} 
			else if (code.equals("RS")) 
			{
				RCT_ICODE_RS = i;
			} 
			else if (code.equals("R3")) 
			{
				RCT_ICODE_R3 = i;
			} 
			else if (code.equals("IE")) 
			{
				RCT_ICODE_IE = i;
			} 
			else if (code.equals("BC")) 
			{
				RCT_ICODE_BC = i;
			} 
			else if (code.equals("PN")) 
			{
				RCT_ICODE_PN = i;
			} 
			else if (code.equals("CR")) 
			{
				RCT_ICODE_CR = i;
			} 
			else if (code.equals("RD")) 
			{
				RCT_ICODE_RD = i;
			} 
			else if (code.equals("BA")) 
			{
				RCT_ICODE_BA = i;
			} 
			else if (code.equals("PD")) 
			{
				RCT_ICODE_PD = i;
			} 
			else if (code.equals("US")) 
			{
				RCT_ICODE_US = i;
			} 
			else if (code.equals("OS")) 
			{
				RCT_ICODE_OS = i;
			} 
			else if (code.equals("NO")) 
			{
				RCT_ICODE_RU = i;
			}
			else if (code.equals("TE")) 
			{
				RCT_ICODE_TE = i;
			}
			else if (code.equals("NS")) 
			{
				RCT_ICODE_NS = i;
			}
			else if (code.equals("NP")) 
			{
				RCT_ICODE_NP = i;
			} 
			else if (code.equals("DNA")) 
			{
				RCT_ICODE_DNA = i;
			} 
			else if (code.equals("EX")) 
			{
				RCT_ICODE_EX = i;
			} 
			else if (code.equals("SR")) 
			{
				RCT_ICODE_SR = i;
			} 
			else if (code.equals("PA")) 
			{
				RCT_ICODE_PA = i;
			} 
			// group the current object by code type and stop type
			if (i >= 0)
			{
				// RTC_TYPE must have at least one character, or charAt throws.
				chtyp = type.charAt(0);
				switch(chtyp)
				{
				// Stop rows add their icode to StopRetCodes and then go to the pickup and/or
				// delivery stop list according to the stop type.
				case RCT_TYPE_STOP:
					StopRetCodes.add(Integer.valueOf(i));
					// A null stop type is treated like '-': the row goes into both lists.
					if (stopType != null)
					{
						chstp = stopType.charAt(0);
						switch(chstp)
						{
						case RCT_STOPTYPE_PICKUP:
							if (pStops == null) pStops = new ArrayList<M4RetCode>();
							pStops.add(rc);
							break;
						case RCT_STOPTYPE_DELIVERY:
							if (dStops == null) dStops = new ArrayList<M4RetCode>();
							dStops.add(rc);
							break;
						case RCT_STOPTYPE_BOTH:
							if (pStops == null) pStops = new ArrayList<M4RetCode>();
							pStops.add(rc);
							if (dStops == null) dStops = new ArrayList<M4RetCode>();
							dStops.add(rc);
							break;
						}
					}
					else
					{
						if (pStops == null) pStops = new ArrayList<M4RetCode>();
						pStops.add(rc);
						if (dStops == null) dStops = new ArrayList<M4RetCode>();
						dStops.add(rc);
					}
					break;
				// Item rows mirror the stop case, using ItemRetCodes and the two item lists.
				case RCT_TYPE_ITEM:
					ItemRetCodes.add(Integer.valueOf(i));
					if (stopType != null)
					{
						chstp = stopType.charAt(0);
						switch(chstp)
						{
						case RCT_STOPTYPE_PICKUP:
							if (pItems == null) pItems = new ArrayList<M4RetCode>();
							pItems.add(rc);
							break;
						case RCT_STOPTYPE_DELIVERY:
							if (dItems == null) dItems = new ArrayList<M4RetCode>();
							dItems.add(rc);
							break;
						case RCT_STOPTYPE_BOTH:
							if (pItems == null) pItems = new ArrayList<M4RetCode>();
							pItems.add(rc);
							if (dItems == null) dItems = new ArrayList<M4RetCode>();
							dItems.add(rc);
							break;
						}
					}
					else
					{
						if (pItems == null) pItems = new ArrayList<M4RetCode>();
						pItems.add(rc);
						if (dItems == null) dItems = new ArrayList<M4RetCode>();
						dItems.add(rc);
					}
					break;
				// A 'B' row goes into both index vectors and is placed by stop type twice, once
				// among the stop lists and once among the item lists.
				case RCT_TYPE_BOTH:
					StopRetCodes.add(Integer.valueOf(i));
					ItemRetCodes.add(Integer.valueOf(i));
					if (stopType != null)
					{
						chstp = stopType.charAt(0);
						switch(chstp)
						{
						case RCT_STOPTYPE_PICKUP:
							if (pStops == null) pStops = new ArrayList<M4RetCode>();
							pStops.add(rc);
							break;
						case RCT_STOPTYPE_DELIVERY:
							if (dStops == null) dStops = new ArrayList<M4RetCode>();
							dStops.add(rc);
							break;
						case RCT_STOPTYPE_BOTH:
							if (pStops == null) pStops = new ArrayList<M4RetCode>();
							pStops.add(rc);
							if (dStops == null) dStops = new ArrayList<M4RetCode>();
							dStops.add(rc);
							break;
						}
					}
					else
					{
						if (pStops == null) pStops = new ArrayList<M4RetCode>();
						pStops.add(rc);
						if (dStops == null) dStops = new ArrayList<M4RetCode>();
						dStops.add(rc);
					}
					if (stopType != null)
					{
						chstp = stopType.charAt(0);
						switch(chstp)
						{
						case RCT_STOPTYPE_PICKUP:
							if (pItems == null) pItems = new ArrayList<M4RetCode>();
							pItems.add(rc);
							break;
						case RCT_STOPTYPE_DELIVERY:
							if (dItems == null) dItems = new ArrayList<M4RetCode>();
							dItems.add(rc);
							break;
						case RCT_STOPTYPE_BOTH:
							if (pItems == null) pItems = new ArrayList<M4RetCode>();
							pItems.add(rc);
							if (dItems == null) dItems = new ArrayList<M4RetCode>();
							dItems.add(rc);
							break;
						}
					}
					else
					{
						if (pItems == null) pItems = new ArrayList<M4RetCode>();
						pItems.add(rc);
						if (dItems == null) dItems = new ArrayList<M4RetCode>();
						dItems.add(rc);
					}
					break;
				// Other type characters leave the row only in RetCodes and RetCodeText.
				default:
					break;
				}
			}
		}
		// sort
		if (pStops != null) Collections.sort(pStops);
		if (dStops != null) Collections.sort(dStops);
		if (pItems != null) Collections.sort(pItems);
		if (dItems != null) Collections.sort(dItems);
		
		// Runs after RetCodes is filled, because both exception builders scan it by index.
		initExceptions();
		// When the flag is off, PhotoItemIcodes is not rebuilt and keeps whatever it held before.
		if (M4Flag.requirePhotoItem()) initPhotoItemExceptions();
		debug();
	}
	
	/**
	 * Returns the raw RTC_PRI text for an icode, or "1" when the table is not loaded or the icode
	 * is out of range.
	 */
	synchronized public static String getPriority(int icode)
	{
		if(RetCodes != null &&
		   icode >= 0 && 
		   icode < RetCodes.size()
		  )
		{
			return RetCodes.elementAt(icode).getStringData(RTC_PRI);
		}
		
		return "1";
	}
	
	/**
	 * Scans every row whose RTC_PRI text equals code and whose type is 'B' or the given type; the
	 * last match wins, and -2 is returned when nothing matches or the table is not loaded.
	 */
	synchronized public static int getICode(char type, String code)
	{
		DbObject obj = null;
		String tag  = null;
		
		int op = -2;
		
		int n = RetCodes != null ? RetCodes.size() : 0;
		
		for(int i=0; i<n; i++)
		{
			obj = RetCodes.elementAt(i);
			tag = obj.getStringData(RTC_PRI);
			if (tag.equals(code))
			{
				char oType = obj.getStringData(RTC_TYPE).charAt(0);
				if (oType == M4RetCode.RCT_TYPE_BOTH || oType == type)
					op = i;
			}
		}
		
		return op;
	}
	
	public static synchronized boolean isException(int icode)
	{
		// The int is boxed to an Integer, so indexOf compares by value.
		return StopExceptionIcodes != null && StopExceptionIcodes.indexOf(icode) >= 0;
	}
	
	public static synchronized boolean isPhotoItemException(int icode)
	{
		return PhotoItemIcodes != null && PhotoItemIcodes.indexOf(icode) >= 0;
	}
	
	/**
	 * Builds StopExceptionIcodes from stop-type rows ('S' only) whose tag is in the fixed list.
	 * When the flag check or the table is missing, the previous set is left as it was.
	 */
	private static synchronized void initExceptions()
	{
		if (RetCodes != null && M4Flag.isMacy())
		{
			String[] exceptions = null;

			exceptions = new String[]{"NH", "BA", "RS", "R3", "CN", "RA", "DD", "NF" };
			
						
			ArrayList<String> al = new ArrayList<String>(); 
			for (int i=0; i<exceptions.length; ++i)
			{
				al.add(exceptions[i]);
			}
			
			StopExceptionIcodes = new ArrayList<Integer>();
			
			int size = RetCodes.size();
			for (int i=0; i<size; ++i)
			{
				DbObject obj = RetCodes.elementAt(i);
				if (obj.getStringData(RTC_TYPE).charAt(0) == M4RetCode.RCT_TYPE_STOP &&
					al.indexOf(obj.getStringData(RTC_CODE)) >= 0)
				{
					StopExceptionIcodes.add(Integer.valueOf(i));
				}
			}
			// An empty result is stored as null, which isException reads as "no exceptions".
			if (StopExceptionIcodes.size() == 0) StopExceptionIcodes = null;
		}
	}
	
	/**
	 * Collects item rows ('I' only, not 'B') whose tag is in the fixed list or whose RTC_REQACTION
	 * has the photo bit set. The set is cleared first and stays null if nothing matches.
	 */
	private static synchronized void initPhotoItemExceptions()
	{
		if (RetCodes != null && M4Flag.requirePhotoItem())
		{
			String[] exceptions = null;

			exceptions = new String[]{"DM", "OV", "SL", "RF"};
			
			PhotoItemIcodes = null;
			
			ArrayList<String> al = new ArrayList<String>(); 
			for (int i=0; i<exceptions.length; ++i)
			{
				al.add(exceptions[i]);
			}
			
			int size = RetCodes.size();
			for(int i=0; i<size; ++i)
			{
				M4RetCode retc = RetCodes.get(i);
				if (retc.getStringData(RTC_TYPE).charAt(0) == M4RetCode.RCT_TYPE_ITEM)
				{
					if (al.indexOf(retc.getStringData(RTC_CODE)) >= 0)
					{
						if (PhotoItemIcodes == null)
							PhotoItemIcodes = new ArrayList<Integer>();
						PhotoItemIcodes.add(Integer.valueOf(i));
						
					}
					// An index already added by the tag match is checked for, so each icode
					// appears only once.
					if (retc.requirePhoto())
					{
						if (PhotoItemIcodes == null)
						{
							PhotoItemIcodes = new ArrayList<Integer>();
							PhotoItemIcodes.add(Integer.valueOf(i));
						}
						else
						{
							if (PhotoItemIcodes.indexOf(Integer.valueOf(i)) < 0)
							{
								PhotoItemIcodes.add(Integer.valueOf(i));
							}
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * These overloads turn an M4Stop into a stop type first; a null stop counts as delivery.
	 */
	synchronized public static List<M4RetCode> getRetCodes(int retcodeType, M4Stop stop)
	{
		return getRetCodes(retcodeType, getStopType(stop));
	}
	
	synchronized public static String[] getReasons(int retcodeType, M4Stop stop)
	{
		return getReasons(retcodeType, getStopType(stop));
	}
	
	synchronized public static int getICode(int typ, M4Stop stop, int n)
	{
		return getICode(typ, getStopType(stop), n);
	}
	
	synchronized public static int getSelection(int typ, M4Stop stop, int icode)
	{
		return getSelection(typ, getStopType(stop), icode);
	}
	
	synchronized public static boolean requireDoorTag(int icode)
	{
		// Compares against the current RCT_ICODE_ values, so the answer depends on initRetCodes
		// having run.
		return icode == RCT_ICODE_BC || icode == RCT_ICODE_RU || icode == RCT_ICODE_RD;
	}
	
	synchronized public static boolean requireDoorTag(int icode, M4Stop stop)
	{
		// The stop must not be null; the result is true for delivery stops with any icode except
		// the OK and TE rows.
		return (stop.isDelivery() && icode != RCT_ICODE_OK && icode != RCT_ICODE_TE);
	}
				
	// private
	
	synchronized private static int getStopType(M4Stop stop)
	{
		int ret = STOPTYPE_DELIVERY;
		if (stop != null && stop.isPickup())
		{
			ret = STOPTYPE_PICKUP;
		}
		return ret;
	}
	
	/**
	 * Returns the shared list itself, so a caller that changes it changes the lookup state; the
	 * result is null when no row fell into that group.
	 */
	synchronized public static List<M4RetCode> getRetCodes(int retcodeType, int stopType)
	{
		List<M4RetCode> ret = null;
		
		switch(retcodeType)
		{
		// stop retcodes
		case TYPE_STOP:
			switch(stopType)
			{
			case STOPTYPE_PICKUP:
				ret = pStops;
				break;
			default:
				ret = dStops;
				break;
			}
			break;
		// item retcodes
		default:
			switch(stopType)
			{
			case STOPTYPE_PICKUP:
				ret = pItems;
				break;
			default:
				ret = dItems;
				break;
			}
			break;
		}
		
		return ret;
	}
	
	/**
	 * Builds reason texts in list order, leaving out null reasons. The positions match getRetCodes
	 * only when every reason is non-null, and the result is null when there are none.
	 */
	synchronized private static String[] getReasons(int retcodeType, int stopType)
	{
		String[] ret = null;
		
		String reason = null;
		
		List<M4RetCode> rcl = getRetCodes(retcodeType, stopType);
		
		List<String> reasons = null;
		
		if (rcl != null)
		{
			for (M4RetCode rc : rcl)
			{
				reason = rc.getStringData(RTC_REASON);
				if (reason != null) 
				{
					if (reasons == null) reasons  = new ArrayList<String>();
					reasons.add(reason);
				}
			}
		}
		
		if (reasons != null)
		{
			ret = reasons.toArray(new String[reasons.size()]);
		}
		
		return ret;
	}
	
	// precondizione: array getReasons(retcodeType, stopType)
	synchronized private static int getICode(int retcodeType, int stopType, int n)
	{
		int ret = -2;
		
		M4RetCode rc = null;
		List<M4RetCode> rcl = null;
		
		rcl = getRetCodes(retcodeType, stopType);
		if (rcl != null)
		{
			rc = rcl.get(n);
			if (rc != null)
			{
				ret = RetCodes.indexOf(rc);
			}
		}
		
		return ret;
	}
	
	// icode reale -> selezione
	synchronized private static int getSelection(int retcodeType, int stopType, int ireal)
	{
		int sel = 0;
		if (RetCodes != null && ireal >= 0)
		{
			M4RetCode rc = RetCodes.get(ireal);
			if (rc != null)
			{
				List<M4RetCode> rcl = getRetCodes(retcodeType, stopType);
				if (rcl != null)
				{
					sel = rcl.indexOf(rc);
				}
			}
		}
		
		return sel;
	}
	
	// debug
	
	private static void debug()
	{
		// definisce i motivi di stop & item
		List<M4RetCode> psl = getRetCodes(TYPE_STOP, STOPTYPE_PICKUP);
		List<M4RetCode> dsl = getRetCodes(TYPE_STOP, STOPTYPE_DELIVERY);
		List<M4RetCode> pil = getRetCodes(TYPE_ITEM, STOPTYPE_PICKUP);
		List<M4RetCode> dil = getRetCodes(TYPE_ITEM, STOPTYPE_DELIVERY);
		
		String[] prs = getReasons(TYPE_STOP, STOPTYPE_PICKUP);
		String[] drs = getReasons(TYPE_STOP, STOPTYPE_DELIVERY);
		String[] pis = getReasons(TYPE_ITEM, STOPTYPE_PICKUP);
		String[] dis = getReasons(TYPE_ITEM, STOPTYPE_DELIVERY);
		
		int pici = -1;
		int dici = -1;
		
		if (psl != null)
		{
			for(M4RetCode retcode : psl)
			{
				pici = getICode(retcode.getStringData(RTC_TYPE).charAt(0), retcode.getStringData(RTC_PRI));
				dici = RetCodes.indexOf(retcode);
			}
		}
		
		if (pil != null)
		{
			for(M4RetCode retcode : pil)
			{
				pici = getICode(retcode.getStringData(RTC_TYPE).charAt(0), retcode.getStringData(RTC_PRI));
				dici = RetCodes.indexOf(retcode);
			}
		}
	}
	
	/**
	 * Reads the static table even though it is an instance method. A negative index, or a table
	 * that is not loaded, gives null; an index at or beyond the size throws.
	 */
	synchronized public M4RetCode get(int i)
	{
		M4RetCode rc = null;
		
		if (i >= 0 && RetCodes != null) rc = RetCodes.get(i);
		
		return rc;
	}
	
	synchronized public boolean isOK()
	{
		boolean bok = false;
		
		String str = getStringData(RTC_SUCCESS);
		// null and "N" give false; text that does not parse counts as 0 through getInt, so "3" is
		// OK while "Y" is not.
		if (str != null && !str.equals("N") && (getInt(str)&RCT_SUCCESS_YES) == RCT_SUCCESS_YES)
			bok = true;
		return bok;
	}
	
	synchronized public boolean isKO()
	{
		boolean bko = false;
		
		String str = getStringData(RTC_SUCCESS);
		if (str != null && !str.equals("N") && (getInt(str)&RCT_SUCCESS_NO) == RCT_SUCCESS_NO)
			bko = true;
		return bko;
	}
	
	synchronized public boolean requireSign()
	{
		boolean bok = false;
		
		String str = getStringData(RTC_REQACTION);
		// Only the exact text "Y" requires a signature; numeric values are not tested here.
		if (str != null && !str.equals("N") && str.equals("Y"))
			bok = true;
		return bok;
	}
	
	synchronized public boolean requirePhoto()
	{
		boolean bok = false;
		
		String str = getStringData(RTC_REQACTION);
		// Tests the photo bit of the parsed value, so "2" and "3" give true, while "Y" parses to 0
		// and gives false.
		if (str != null && !str.equals("N") && (getInt(str)&RCT_ACTION_PHOTO) == RCT_ACTION_PHOTO)
			bok = true;
		return bok;
	}
	
	/**
	 * Any parse failure, null included, falls back to 0.
	 */
	private int getInt(String str)
	{
		int i = 0;
		try
		{
			i = Integer.parseInt(str);
		}
		catch (Exception ex)
		{
		}
		return i;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Two rows are equal when their RTC_INDEX text matches; the indexOf calls in the lookups
		// rely on this.
		M4RetCode rc = (M4RetCode)obj;
		return getStringData(RTC_INDEX).equals(rc.getStringData(RTC_INDEX));
	}
	
	@Override
	public int compareTo(M4RetCode m4RetCode)
	{
		// Both priorities are parsed as integers, so "2" sorts before "10"; text that does not
		// parse counts as 0.
		int v = 1;
		
		String pri = getStringData(RTC_PRI);
		String opri = m4RetCode.getStringData(RTC_PRI);
		
		int i = getInt(pri);
		int j = getInt(opri);
		
		if (i < j) v = -1;
		else if (i == j) v = 0;
		
		return v;
	}
}
