/*
 * Maps the shared return-code table to per-activity choices for delivery, pickup and service stops
 * and their items, and uses them to check and roll up statuses. InitActivityRetCodes fills two
 * static maps and the OK/EXG table once, and each accessor builds them lazily while the item map
 * is still null. hasItemNotDone and hasSignatureNotDone record their findings in static lists that
 * the getErr getters return, so a check must run before its getters are read, and each run
 * replaces the previous lists. SetItemsStatus and SetStopStatus push a chosen code down to items
 * or derive a stop status from its items. Instances carry one activity's OK and EXG codes for the
 * item-level checks.
 */
package com.zallevio.ui;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRNRetCode
{
	/**
	 * getICodeSelectIdx treats any type other than TYPE_STOP as an item, while getICode returns
	 * NONE_ICODE for it.
	 */
	public static final int TYPE_STOP = 0;
	public static final int TYPE_ITEM = 1;
	/**
	 * Status meaning no code chosen; negative statuses are read as not done, and every item code
	 * list starts with it as the "None" choice.
	 */
	private static final int NONE_ICODE = -1;

	public static final String ACTIVITY_DLV = "DLV";
	public static final String ACTIVITY_PKP = "PKP";
	public static final String ACTIVITY_SVC = "SVC";
	/**
	 * A code tagged ALL, with no specific activity, is copied into the DLV, SVC and PKP lists.
	 */
	private static final String ACTIVITY_ALL = "ALL";
	/**
	 * Set to the SVC item code whose tag contains SVCEXC; it stays 0 if there is no such code or
	 * before InitActivityRetCodes runs.
	 */
	private static int ICODE_SVC_EXC;
	private static final String KEY_CODE_SVCEXC = "SVCEXC";
	private static final String KEY_CODE_OK = "OK";
	private static final String KEY_CODE_EXG = "EXG";
	/**
	 * Appended to an activity name to form the key of its reason list, e.g. "DLV" + "reason" gives
	 * "DLVreason", kept in the same map as the code list.
	 */
	private static final String KEY_REASON = "reason";
	private static final String NONE_REASON = "None";

	/**
	 * Activity keys map to codes as decimal strings, and activity+reason keys map to texts at the
	 * same indexes; item lists begin with "-1"/"None", stop lists do not.
	 */
	private static Map<String, List<String>> JRNStopRetCodes = null;
	private static Map<String, List<String>> JRNItemRetCodes = null;

	/*
	 * Builds the per-activity (DLV, SVC, PKP) return code lists and reason lists
	 * for stops and items, and records the OK/EXG codes of each activity.
	 */
	public static void InitActivityRetCodes()
	{
		// Each map is built at most once, and the two null checks are independent, so either map
		// can be filled on its own.
		if ( JRNItemRetCodes == null )
		{
			JRNItemRetCodes = new HashMap<String, List<String>>();
			for (Integer irtcd : M4RetCode.ItemRetCodes)
			{
		        int iCode = irtcd.intValue();
	            M4RetCode m4Retcd = M4RetCode.RetCodes.get(iCode);
				// Field 3 holds the tag matched by substring below, and field 4 the reason text
				// stored at the same index as the code.
				String code = m4Retcd.getStringData(3);
				String reason = m4Retcd.getStringData(4);
				String key = null;
				// An activity's OK and EXG codes go into OKEXGICODES rather than the selectable
				// list; since DLV is tested first, a tag containing both DLV and SVC counts as
				// DLV.
				if ( code.contains(ACTIVITY_DLV) )
				{
					if ( code.contains(KEY_CODE_OK) )
						OKEXGICODES[OKEXG_DLV][0] = iCode;
					else if ( code.contains(KEY_CODE_EXG) )
						OKEXGICODES[OKEXG_DLV][1] = iCode;
					else
						key = ACTIVITY_DLV;
				}
				else if ( code.contains(ACTIVITY_SVC) )
				{
					if ( code.contains(KEY_CODE_OK) )
						OKEXGICODES[OKEXG_SVC][0] = iCode;
					else if ( code.contains(KEY_CODE_EXG) )
						OKEXGICODES[OKEXG_SVC][1] = iCode;
					else
					{
						// The SVC exchange code is remembered and still offered in the SVC list.
						if ( code.contains(KEY_CODE_SVCEXC) )
							ICODE_SVC_EXC = iCode;
						key = ACTIVITY_SVC;
					}
				}
				else if ( code.contains(ACTIVITY_PKP) )
				{
					if ( code.contains(KEY_CODE_OK) )
						OKEXGICODES[OKEXG_PKP][0] = iCode;
					else if ( code.contains(KEY_CODE_EXG) )
						OKEXGICODES[OKEXG_PKP][1] = iCode;
					else
						key = ACTIVITY_PKP;
				}
				else if ( code.contains(ACTIVITY_ALL) )
					key = ACTIVITY_ALL;
				// An ALL code fans out to all three activities; a tag that names no activity and
				// is not ALL gets no key and is skipped.
				List<String> keys = null;
				if ( key != null )
				{
					keys = new ArrayList<String>();
					if ( key.equals(ACTIVITY_ALL) )
					{
						keys.add(ACTIVITY_DLV);
						keys.add(ACTIVITY_SVC);
						keys.add(ACTIVITY_PKP);
					}
					else
						keys.add(key);
				}
				if ( keys != null )
				{
					for (String actKey : keys)
					{
						List<String> codes = JRNItemRetCodes.get(actKey);
						// A new list is seeded with NONE_ICODE and its reason list with
						// NONE_REASON, so index 0 is the no-status choice and codes stay aligned
						// with their reasons.
						if ( codes == null )
						{
							codes = new ArrayList<String>();
							codes.add(String.valueOf(NONE_ICODE));
						}
						codes.add(String.valueOf(iCode));
						JRNItemRetCodes.put(actKey, codes);
						
						String keyReason = actKey + KEY_REASON;
						List<String> reasons = JRNItemRetCodes.get(keyReason);
						if ( reasons == null )
						{
							reasons = new ArrayList<String>();
							reasons.add(NONE_REASON);
						}
						reasons.add(reason);
						JRNItemRetCodes.put(keyReason, reasons);
					}
				}
		    }
		}
		
		if ( JRNStopRetCodes == null )
		{
			JRNStopRetCodes = new HashMap<String, List<String>>();
			for (Integer irtcd : M4RetCode.StopRetCodes)
			{
		        int iCode = irtcd.intValue();
	            M4RetCode m4Retcd = M4RetCode.RetCodes.get(iCode);
				String code = m4Retcd.getStringData(3);
				String reason = m4Retcd.getStringData(4);
				String key = null;
				// An empty tag is skipped; unlike items, a nonempty tag naming no activity is
				// treated as ALL, and EXG codes are kept because only OK is excluded.
				if ( code.length() > 0 )
				{
					if ( code.contains(ACTIVITY_DLV) )
					{
						if ( !code.contains(KEY_CODE_OK) )
							key = ACTIVITY_DLV;
					}
					else if ( code.contains(ACTIVITY_SVC) )
					{
						if ( !code.contains(KEY_CODE_OK) )
							key = ACTIVITY_SVC;
					}
					else if ( code.contains(ACTIVITY_PKP) )
					{
						if ( !code.contains(KEY_CODE_OK) )
							key = ACTIVITY_PKP;
					}
					else
						key = ACTIVITY_ALL;
				}
				List<String> keys = null;
				if ( key != null )
				{
					keys = new ArrayList<String>();
					if ( key.equals(ACTIVITY_ALL) )
					{
						keys.add(ACTIVITY_DLV);
						keys.add(ACTIVITY_SVC);
						keys.add(ACTIVITY_PKP);
					}
					else
						keys.add(key);
				}
				if ( keys != null )
				{
					for (String actKey : keys)
					{
						List<String> codes = JRNStopRetCodes.get(actKey);
						// Stop lists get no leading None entry, so index 0 is the first real code.
						if ( codes == null )
							codes = new ArrayList<String>();
						codes.add(String.valueOf(iCode));
						JRNStopRetCodes.put(actKey, codes);
						
						String keyReason = actKey + KEY_REASON;
						List<String> reasons = JRNStopRetCodes.get(keyReason);
						if ( reasons == null )
							reasons = new ArrayList<String>();
						reasons.add(reason);
						JRNStopRetCodes.put(keyReason, reasons);
					}
				}
		    }
		}
	}
	
	/**
	 * Row indexes into OKEXGICODES; column 0 holds the activity's OK code and column 1 its EXG
	 * code, both 0 until a matching code is found.
	 */
	private static final int OKEXG_DLV = 0;
	private static final int OKEXG_PKP = 1;
	private static final int OKEXG_SVC = 2;
	private static int[][] OKEXGICODES = new int[][]{new int[2], new int[2], new int[2]};
	
	/**
	 * Results of the latest hasItemNotDone or hasSignatureNotDone call; null means nothing of that
	 * kind was found.
	 */
	private static List<M4Item> errItemsNeedScan = null;
	private static List<M4Item> errItemsNeedQty = null;
	private static List<M4Item> errItemsNeedNote = null;
	private static List<M4Stop> errStopsNeedSignature = null;
	
	/**
	 * OK and EXG codes of this instance's activity, set by the constructor.
	 */
	public int STATUS_OK = NONE_ICODE;
	public int STATUS_OKCHANGE = NONE_ICODE;

	private String activity;
	
	/**
	 * Any activity other than SVC or PKP, including an unknown one, takes the DLV row.
	 */
	public JRNRetCode(String stopActivity)
	{
		if (JRNItemRetCodes == null)
			InitActivityRetCodes();
		int act = OKEXG_DLV;
		if ( stopActivity.equals(ACTIVITY_SVC) )
			act = OKEXG_SVC;
		else if ( stopActivity.equals(ACTIVITY_PKP) )
			act = OKEXG_PKP;
		activity = stopActivity;
		STATUS_OK = OKEXGICODES[act][0];
		STATUS_OKCHANGE = OKEXGICODES[act][1];
	}
	
	/**
	 * The stop's order type selects the row, DLV when it is neither SVC nor PKP.
	 */
	public static int getOKRetCode(M4Stop stop)
	{
		if (JRNItemRetCodes == null)
			InitActivityRetCodes();
		String stopAct = stop.getOrderType();
		int act = OKEXG_DLV;
		if ( stopAct.equals(ACTIVITY_SVC) )
			act = OKEXG_SVC;
		else if ( stopAct.equals(ACTIVITY_PKP) )
			act = OKEXG_PKP;
		return OKEXGICODES[act][0];
	}
	
	/**
	 * Same lookup as getOKRetCode, but it reads column 1, the EXG code.
	 */
	public static int getEXGRetCode(M4Stop stop)
	{
		if (JRNItemRetCodes == null)
			InitActivityRetCodes();
		String stopAct = stop.getOrderType();
		int act = OKEXG_DLV;
		if ( stopAct.equals(ACTIVITY_SVC) )
			act = OKEXG_SVC;
		else if ( stopAct.equals(ACTIVITY_PKP) )
			act = OKEXG_PKP;
		return OKEXGICODES[act][1];
	}
	
	/**
	 * Clears the three lists first so the getters reflect only this call. A negative status goes
	 * to the scan list when the item needs a scan and to the quantity list otherwise; a positive
	 * EXG or item-list status goes to the note list when notes are required and the note is null.
	 */
	public static boolean hasItemNotDone(VStop vstop)
	{
		errItemsNeedScan = null;
		errItemsNeedQty = null;
		errItemsNeedNote = null;
		String stopAct = vstop.stop.getOrderType();
		int ICodeEXG = getEXGRetCode(vstop.stop);
		List<M4Item> items = vstop.stop.getAllItems();
		if ( items != null )
		{
			for (M4Item item : items)
			{
				if ( item.getStatus() < 0 )
				{
					if ( item.requireEditScancode() )
					{
						if ( errItemsNeedScan == null )
							errItemsNeedScan = new ArrayList<M4Item>();
						errItemsNeedScan.add(item);
					}
					else
					{
						if ( errItemsNeedQty == null )
							errItemsNeedQty = new ArrayList<M4Item>();
						errItemsNeedQty.add(item);
					}
				}
				else if ( M4Flag.requireStatusNote(1) )
				{
					if ( item.getStatus() > 0 )
					{
						if ( item.getStatus() == ICodeEXG || isItemICode(stopAct, item.getStatus()) )
						{
							if ( item.getStatusNote() == null )
							{
								if ( errItemsNeedNote == null )
									errItemsNeedNote = new ArrayList<M4Item>();
								errItemsNeedNote.add(item);
							}
						}
					}
				}
			}
		}
		// Each list is created only together with its first entry, so a non-null list means at
		// least one item was found.
		return (errItemsNeedScan != null || errItemsNeedQty != null || errItemsNeedNote != null);
	}
	
	/**
	 * Ticket 0 is the stop itself and ticket ii > 0 is stops.get(ii - 1), so numTickets 3 checks
	 * the stop, stops[0] and stops[1]. An unsigned ticket is listed only when M4Flag requires a
	 * signature for its type and status text; a null vstop or zero tickets gives false.
	 */
	public static boolean hasSignatureNotDone(VStop vstop)
	{
		errStopsNeedSignature = null;
		if ( vstop != null )
		{
			M4Stop lstop = vstop.stop;
			int numTickets = vstop.stop.numTickets;
			for (int ii = 0; ii < numTickets; ii++)
			{
				if ( ii > 0 )
					lstop = vstop.stop.stops.get(ii - 1);
				if ( !lstop.hasSigned() && M4Flag.requireSignature(lstop.istoptype, VRetCode.getStatusText(lstop.getStatus())) )
				{
					if ( errStopsNeedSignature == null )
						errStopsNeedSignature = new ArrayList<M4Stop>();
					errStopsNeedSignature.add(lstop);
				}
			}
		}
		return (errStopsNeedSignature != null);
	}
	
	public static List<M4Item> getErrItemsNeedScan()
	{
		return errItemsNeedScan;
	}
	
	public static List<M4Item> getErrItemsNeedQty()
	{

		return errItemsNeedQty;
	}
	
	public static List<M4Item> getErrItemsNeedNote()
	{
		return errItemsNeedNote;
	}
	
	public static List<M4Stop> getErrStopsNeedSignature()
	{
		return errStopsNeedSignature;
	}
	
	/**
	 * With RCT_ICODE_IE, items that need and have a scan code become OK, and items holding a
	 * stop-only code are reset to NONE_ICODE; any other code is written only to items still not
	 * done, so statuses already set are kept.
	 */
	public static void SetItemsStatus(M4Stop stop, int iCode)
	{
		if ( stop != null )
		{
			List<M4Item> items = stop.getItems();
			if ( items != null )
			{
				if ( iCode == M4RetCode.RCT_ICODE_IE )
				{
					int okStatus = getOKRetCode(stop);
					String stopAct = stop.getOrderType();
					for (M4Item item : items)
					{
						if ( item.requireEditScancode() && item.hasScancode() )
							item.setStatus(okStatus);
						else
						{
							if ( isStopOnlyICode(stopAct, item.getStatus()) )
								item.setStatus(NONE_ICODE);
						}
					}
				}
				else
				{
					for (M4Item item : items)
					{
						if ( item.getStatus() < 0 )
							item.setStatus(iCode);
					}
				}
			}
		}
	}
	
	/**
	 * Only null or blank notes are replaced, so notes entered on single items are kept.
	 */
	public static void SetItemsStatusNote(M4Stop stop, String statusNote)
	{
		if ( stop != null )
		{
			List<M4Item> items = stop.getItems();
			if ( items != null )
			{
				for (M4Item item : items)
				{
					String note = item.getStatusNote();
					if ( note == null || note.trim().length() == 0 )
						item.setStatusNote(statusNote);
				}
			}
		}
	}
	
	/**
	 * Each selected ticket is judged from its items in order: all OK gives OK, which includes an
	 * empty item list; no positive status gives NONE_ICODE; any item that is not done, OK, EXG or
	 * an item code gives RCT_ICODE_IE; otherwise codes valid for both stops and items decide.
	 */
	public static void SetStopStatus(VStop vstop)
	{
		if ( vstop != null && vstop.stop != null )
		{
			List<M4Stop> lstops = SelectListTickets.get(vstop).getSelectedTickets();
			for (M4Stop lstop : lstops)
			{
				int ICodeOK = getOKRetCode(lstop);
				int ICodeEXG = getEXGRetCode(lstop);
				List<M4Item> items = lstop.getItems();
				if ( items != null )
				{
					int jj, numItems = items.size();
					boolean allOK = true;
					for (jj = 0; allOK && jj < numItems; jj++)
					{
						M4Item litem = items.get(jj);
						if ( litem.getStatus() != ICodeOK )
							allOK = false;
					}
					if ( allOK )
					{
						lstop.setLocalStatus(ICodeOK, false);
						continue;
					}
					allOK = true;
					for (jj = 0; allOK && jj < numItems; jj++)
					{
						M4Item litem = items.get(jj);
						if ( litem.getStatus() > 0 )
							allOK = false;
					}
					if ( allOK )
					{
						lstop.setLocalStatus(NONE_ICODE, false);
						continue;
					}
					// bothICode keeps the last both-kind code seen; a status of 0 alongside
					// positive ones also yields IE, because isItemICode treats non-positive codes
					// as item codes.
					int bothICode = 0;
					allOK = false;
					for (jj = 0; !allOK && jj < numItems; jj++)
					{
						M4Item litem = items.get(jj);
						if ( isBothICode(lstop.getOrderType(), litem.getStatus()) )
							bothICode = litem.getStatus();
						else
						{
							if ( litem.getStatus() < 0 ||
							     litem.getStatus() == ICodeOK ||
							     litem.getStatus() == ICodeEXG ||
							     isItemICode(lstop.getOrderType(), litem.getStatus()) )
								allOK = true;
						}
					}
					if ( allOK )
					{
						lstop.setLocalStatus(M4RetCode.RCT_ICODE_IE, false);
						continue;
					}
					// Example: items [7, 7] where 7 is in both lists give the stop 7, and [7, 9]
					// gives RCT_ICODE_IE; when items hold only stop-only codes, bothICode stays 0
					// and the ticket's status is left unchanged.
					if ( bothICode > 0 )
					{
						allOK = true;
						for (jj = 0; allOK && jj < numItems; jj++)
						{
							M4Item litem = items.get(jj);
							if ( litem.getStatus() != bothICode )
								allOK = false;
						}
						if ( allOK )
							lstop.setLocalStatus(bothICode, false);
						else
							lstop.setLocalStatus(M4RetCode.RCT_ICODE_IE, false);
					}
				}
			}
		}
	}
	
	public boolean isNotDone(int iCode)
	{
		return iCode < 0;
	}
	
	/**
	 * True for a code in the activity's stop list but not in its item list; both lists must exist
	 * for stopAct.
	 */
	private static boolean isStopOnlyICode(String stopAct, int iCode)
	{
		if (JRNItemRetCodes == null)
			InitActivityRetCodes();
		List<String> stopICodes = JRNStopRetCodes.get(stopAct);
		List<String> itemICodes = JRNItemRetCodes.get(stopAct);
		String sCode = String.valueOf(iCode);
		return stopICodes.contains(sCode) && !itemICodes.contains(sCode);
	}
	
	/**
	 * Non-positive codes count as item codes without a lookup; a positive code must appear in the
	 * activity's item list.
	 */
	private static boolean isItemICode(String stopActivity, int iCode)
	{
		boolean isItemICode = true;
		if ( iCode > 0 )
		{
			if (JRNItemRetCodes == null)
				InitActivityRetCodes();
			List<String> itemICodes = JRNItemRetCodes.get(stopActivity);
			String sCode = String.valueOf(iCode);
			isItemICode = itemICodes.contains(sCode);
		}
		return isItemICode;
	}
	
	/**
	 * True for non-positive codes; a positive code must be in the item list and absent from the
	 * stop list.
	 */
	private static boolean isItemOnlyICode(String stopActivity, int iCode)
	{
		boolean isItemOnlyICode = true;
		if ( iCode > 0 )
		{
			if (JRNItemRetCodes == null)
				InitActivityRetCodes();
			List<String> stopICodes = JRNStopRetCodes.get(stopActivity);
			List<String> itemICodes = JRNItemRetCodes.get(stopActivity);
			String sCode = String.valueOf(iCode);
			isItemOnlyICode = !stopICodes.contains(sCode) && itemICodes.contains(sCode);
		}
		return isItemOnlyICode;
	}
	
	/**
	 * False for non-positive codes; a positive code must be in both lists.
	 */
	private static boolean isBothICode(String stopActivity, int iCode)
	{
		boolean isBoth = false;
		if ( iCode > 0 )
		{
			if (JRNItemRetCodes == null)
				InitActivityRetCodes();
			List<String> stopICodes = JRNStopRetCodes.get(stopActivity);
			List<String> itemICodes = JRNItemRetCodes.get(stopActivity);
			String sCode = String.valueOf(iCode);
			isBoth = (stopICodes.contains(sCode) && itemICodes.contains(sCode));
		}
		return isBoth;
	}
	
	/**
	 * A note is needed only when the flag is set and the positive status is the EXG code or one of
	 * the activity's item codes.
	 */
	public boolean requireStatusNote(M4Item item)
	{
		return M4Flag.requireStatusNote(1) &&
			   item.getStatus() > 0 &&
			   (item.getStatus() == STATUS_OKCHANGE || isItemICode(activity, item.getStatus()));
	}
	
	/**
	 * Accepts not-done, EXG and item-list codes; 0 also passes, since isItemICode returns true for
	 * it.
	 */
	public boolean isOKSetStatus(int iCode)
	{
		return iCode < 0 ||
			   iCode == STATUS_OKCHANGE ||
			   isItemICode(activity, iCode);
	}
	
	/**
	 * Scanning is allowed while not done or at 0, and for the EXG or SVC exchange code.
	 */
	public boolean isOKScan(int iCode)
	{
		return iCode <= 0 ||
			   iCode == STATUS_OKCHANGE ||
			   iCode == ICODE_SVC_EXC;
	}
	
	/**
	 * Quantity can be edited while not done or when the status is OK or EXG.
	 */
	public boolean isOKEditQty(int iCode)
	{
		return iCode < 0 ||
			   iCode == STATUS_OK ||
			   iCode == STATUS_OKCHANGE;
	}
	
	/**
	 * The list starts with "-1", matching "None" at index 0 of getItemStatusText, so a picker
	 * index points to the same entry in both; it is null for an activity with no item codes.
	 */
	public List<String> getItemStatusICode(String stopAct)
	{
		if (JRNItemRetCodes == null)
			InitActivityRetCodes();
		return JRNItemRetCodes.get(stopAct);
	}
	
	public List<String> getItemStatusText(String stopAct)
	{
		if (JRNItemRetCodes == null)
			InitActivityRetCodes();
		return JRNItemRetCodes.get(stopAct + KEY_REASON);
	}
	
	/**
	 * Returns null when the activity has no stop codes.
	 */
	public String[] getStopStatusTexts(String stopAct)
	{
		String[] arrRetcdTexts = null;
		if (JRNItemRetCodes == null)
			InitActivityRetCodes();
		List<String> reasons = JRNStopRetCodes.get(stopAct + KEY_REASON);
		if ( reasons != null )
		{
			// Every reason in the list is copied into the array.
			int num = reasons.size();
			arrRetcdTexts = new String[num];
			for (int ii = 0; ii < num; ii++)
				arrRetcdTexts[ii] = reasons.get(ii);
		}
		return arrRetcdTexts;
	}
	
	/**
	 * Reads the stop code at a picker index, e.g. list ["5","8"] with index 1 gives 8; item types
	 * and negative indexes give NONE_ICODE, and the index must be below the list size.
	 */
	public int getICode(int type, String stopAct, int selectIdx)
	{
		int iCode = NONE_ICODE;
		if ( type == TYPE_STOP )
		{
			if (JRNStopRetCodes == null)
				InitActivityRetCodes();
			if ( selectIdx >= 0 )
				iCode = Integer.valueOf(JRNStopRetCodes.get(stopAct).get(selectIdx));
		}
		return iCode;
	}
	
	/**
	 * Inverse of the picker mapping: for stops, a negative or unknown code gives -1; for items, a
	 * negative code selects the None entry at 0, e.g. list ["-1","12","15"] with 15 gives 2.
	 */
	public int getICodeSelectIdx(int type, String stopAct, int iCode)
	{
		int selectIdx = NONE_ICODE;
		if (JRNItemRetCodes == null)
			InitActivityRetCodes();
		if ( type == TYPE_STOP )
		{
			List<String> actICodes = JRNStopRetCodes.get(stopAct);
			if ( iCode >= 0 )
				selectIdx = actICodes.indexOf(String.valueOf(iCode));
		}
		else
		{
			List<String> actICodes = JRNItemRetCodes.get(stopAct);
			if ( iCode < 0 )
				selectIdx = 0;
			else
				selectIdx = actICodes.indexOf(String.valueOf(iCode));
		}
		return selectIdx;
	}
	
	/**
	 * Depends on ICODE_SVC_EXC, which InitActivityRetCodes sets; the constructor makes sure that
	 * has run.
	 */
	public boolean isSvcExchange(int iCode)
	{
		return (iCode == ICODE_SVC_EXC);
	}
	
	/**
	 * Pairs each item code with the reason at the same index for DLV, SVC and PKP; all three lists
	 * must exist, and the built string is not returned.
	 */
	public static void dbgItemRetCode()
	{
		if ( JRNItemRetCodes == null )
			InitActivityRetCodes();
		StringBuffer sb = new StringBuffer();
		List<String> iCodes = JRNItemRetCodes.get("DLV");
		List<String> reasons = JRNItemRetCodes.get("DLVreason");
		int ii;
		for (ii = 0; ii < iCodes.size(); ii++)
			sb.append("\n" + iCodes.get(ii) + " " + reasons.get(ii));
		iCodes = JRNItemRetCodes.get("SVC");
		reasons = JRNItemRetCodes.get("SVCreason");
		for (ii = 0; ii < iCodes.size(); ii++)
			sb.append("\n" + iCodes.get(ii) + " " + reasons.get(ii));
		iCodes = JRNItemRetCodes.get("PKP");
		reasons = JRNItemRetCodes.get("PKPreason");
		for (ii = 0; ii < iCodes.size(); ii++)
			sb.append("\n" + iCodes.get(ii) + " " + reasons.get(ii));
		sb.toString();
	}
	
	/**
	 * Same listing over the stop maps; each of the three activities must have stop codes.
	 */
	public static void dbgStopRetCode()
	{
		if ( JRNItemRetCodes == null )
			InitActivityRetCodes();
		StringBuffer sb = new StringBuffer();
		List<String> iCodes = JRNStopRetCodes.get("DLV");
		List<String> reasons = JRNStopRetCodes.get("DLVreason");
		int ii;
		for (ii = 0; ii < iCodes.size(); ii++)
			sb.append("\n" + iCodes.get(ii) + " " + reasons.get(ii));
		iCodes = JRNStopRetCodes.get("SVC");
		reasons = JRNStopRetCodes.get("SVCreason");
		for (ii = 0; ii < iCodes.size(); ii++)
			sb.append("\n" + iCodes.get(ii) + " " + reasons.get(ii));
		iCodes = JRNStopRetCodes.get("PKP");
		reasons = JRNStopRetCodes.get("PKPreason");
		for (ii = 0; ii < iCodes.size(); ii++)
			sb.append("\n" + iCodes.get(ii) + " " + reasons.get(ii));
		sb.toString();
	}
}
