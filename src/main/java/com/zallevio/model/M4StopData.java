/*
 * Holds one stop's key/value attributes in memory under the stop's serial number, and writes
 * changes to the M4STOPDATA table through StopDataManager. Lookups come in two kinds: hasKey and
 * getValue match keys exactly, while getData, putData and listKeyValues match any key that
 * contains the given text. The string constants are keys expected in the map. TableDefs and the
 * STOP_* indexes describe the four-column rows in which pairs are stored. Every accessor is
 * synchronized on the instance and checks for a null map before using it.
 */
package com.zallevio.model;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;
import com.zallevio.db.StopDataManager;

import java.util.HashMap;
import java.util.Map;

public class M4StopData {
	public static final String KEY_STATUS = "StopStatus";
	public static final String KEY_CONTID = "FusionContainerID";
	public static final String KEY_TripStarted = "TripStarted";
	public static final String KEY_VRID = "VRID";

	public static final String KEY_RESERVATION = "Reserved";
	public static final String KEY_PrecallStatus = "CallAhead";
	public static final String KEY_ORDERTYPE = "OrderType";
	public static final String KEY_PRIORITY = "PriorityCode";
	public static final String LABEL_PRIORITY = "Priority Code";

	public static final String KEY_EARLYTIME = "EARLYTIME";
	public static final String KEY_LATETIME = "LATETIME";

	public static final String KEY_SpecialServices = "SpecialServices";
	public static final String KEY_TempArrivalTime = "TempArrivalTime";
	public static final String KEY_PIECETYPE = "PieceType";
	public static final String KEY_WAITTIME = "WaitTime";
	public static final String KEY_LoadType = "LoadType";
	public static final String KEY_JAULAANT = "JaulaAnt";

	// order flag values
	public static final String KEY_OrderFlag = "OrderFlag";
	public static final String OrderFlag_HLD = "HLD";
	public static final String OrderFlag_DIU = "DIU";

	public static final String KEY_ADDEDSTOPSCANCODE = "AddedStopScanCode";
	public static final String KEY_ADDEDITEMSCANCODE = "ItemScancode";

	public static final String KEY_DeliveryCustName = "DeliveryCustName";

	public static final String KEY_FXONextBusinessDay = "NextBusinessDay";

	public static final String KEY_Odometer = "Odometer";
	public static final String KEY_SCANNED = "scanned";
	public static final String KEY_SIGNNAME = "signname";
	public static final String KEY_SIGNFILE = "signfile";

	public static final String KEY_REPRINT = "Reprint";
	public static final String KEY_REDO = "Redo";
	public static final String KEY_ADDON_SELL = "WNMSell";
	public static final String KEY_ADDONTICKET = "WNMTicket";
	public static final String KEY_SDRTS = "SDRTS";
	public static final String KEY_ADDONPLAN = "WNMPlan";
	public static final String KEY_ADDONTOTAL = "WNMTotal";
	public static final String KEY_WAITTIMESTART = "WaitStart";
	public static final String KEY_WAITTIMEEND = "WaitEnd";
	public static final String KEY_CUSTCONTACTTIME = "CustomerContactTime";
	public static final String KEY_WAITACTIONTIME = "WaitActionTime";
	public static final String KEY_WAITTIMEPERSTOP = "PerStopWtTime";
	public static final String KEY_ADDONSERIALNO = "WNMSno";
	public static final String KEY_ADDONS = "WNMSckFsEligbl";
	public static final String VALUE_ADDONS = "N";
	public static final String KEY_DISABLEWTBUTTON = "DisableWtTimeButton";
	public static final String KEY_RESCHEDULE = "Reschedule";
	public static final String KEY_CHARGETO = "ChargeTo";
	public static final String KEY_Neighborhood = "Neighborhood";
	public static final String KEY_DeliveryZone = "DeliveryZone";
	public static final String KEY_RelayCenter = "RelayCenter";
	public static final String KEY_NursingStation = "NursingStation";

	public static final String KEY_SignRequired = "SignatureRequired";

	public static final String KEY_DeliveryType = "CustomerSpecificDeliveryType";

	public static final String KEY_STATUSNOTE = "StatusNote";
	public static final String KEY_KINSHIP = "Kinship";
	public static final String KEY_FIRSTNAME = "FirstName";
	public static final String KEY_LASTNAME = "LastName";
	public static final String KEY_IDNUMBER = "IDNumber";
	public static final String KEY_IDNUMTYPE = "IDNumType";
	public static final String KEY_TEMPWAITTIME = "TempWT";
	public static final String KEY_RESCHEDULESIGNER = "Signer";
    public static final String KEY_DeliveryCloseTime = "DeliveryCloseTime";
	public static final String KEY_DeliveryOpenTime = "DeliveryOpenTime";
	public static final String KEY_PickupCloseTime = "PickupCloseTime";
	public static final String KEY_PickupOpenTime = "PickupOpenTime";

	public static final String KEY_EMAIL = "email";

	public static final String KEY_IDRequired = "IDRequired";

	// stop process flags: one character per process, '1' means enabled
	private static final int IDX_PROCESS_SCANITEM = 0;
	/**
	 * Second position in the StopProcess string; both enabled markers are '1', so a value like
	 * "10" enables item scanning but not adding item scancodes.
	 */
	private static final int IDX_PROCESS_ADDITEMSCANCODE = 1;
	private static final char PROCESS_SCANITEM = '1';
	private static final char PROCESS_ADDITEMSCANCODE = '1';
	/**
	 * Private because only requireScanItem and canAddItemScancode read it, through an exact
	 * data.get rather than getData's substring match.
	 */
	private static final String KEY_PROCESSFLAGS = "StopProcess";
	public static final String KEY_FORMSUBMITTED = "FormSubmitted";

	public static final String KEY_RWUndelivLocCustName = "RWUndelivLocCustName";
	public static final String KEY_ToteID = "ToteID";
	public static final String KEY_DestinationScanCodeID = "DestinationScanCodeID";

	public static final String KEY_OversizeOrder = "OversizeOrderFlag";
	public static final String KEY_MarketID = "MarketID";
	public static final String KEY_ADDRLINE1 = "Address1";
	public static final String KEY_ADDRLINE2 = "Address2";
	public static final String KEY_ADDRLINE1EDIT = "EditedAddr1";
	public static final String KEY_ADDRLINE2EDIT = "EditedAddr2";

	public static final String KEY_EndLoadTime = "EndLoadTime";
	public static final String KEY_BeginLoadTime = "BeginLoadTime";
	public static final String KEY_SealNumber = "SealNumber";
	public static final String KEY_TrailerLocation = "TrailerLocation";

	public static final String KEY_EDIT_QUANTITY = "EditedQuantity";

	public static final String KEY_SecureNotes = "SecureNotes";

	public static final String KEY_OrderChangeCount = "OrderChangeCount";
	public static final String KEY_OrderChangeTS = "LastOrderChangedTimeStamp";
	public static final String KEY_OrderChangeDesc = "ChangesDescription";

	public static final String KEY_CONTACT = "Contact";
	public static final String KEY_VIC = "VICNotes";

	// For getting trailer name while dropping load
	public static final String KEY_ADDTRAILERNAME = "AddTrailerName";

	public static final String Load_Full = "load";
	public static final String Load_Empty = "empty";

	public static final String KEY_VIN = "VIN";
	public static final String KEY_ITEMSCANMETHOD = "ItemScanMethod";
	public static final String KEY_ReturnCodes = "DisplayRetCodes";


	public static final String KEY_JURISDICTIONID = "JurisdictionID";

	public static final String KEY_SCANMETHOD = "ScanMethod";

	public static final String KEY_LW_DRIVERID_MILEAGE = "ED_LW_DRIVERID_MILEAGE";
	public static final String KEY_LW_DVIR = "ED_LW_DVIR";
	public static final String KEY_LW_CONTACT = "CUSTCONTACT";

	public static final String SpecialService_Hazmat = "H";
	public static final String SpecialService_ORMD   = "O";
	public static final String SpecialService_SQE    = "Q";


	public static final String TableName = "M4STOPDATA";
	/**
	 * STOP_INDEX through STOP_VALUE give the positions of the matching entries in TableDefs below,
	 * so the two must keep the same order.
	 */
	public static final int STOP_INDEX = 0;
	public static final int STOP_SERIALNO = 1;
	public static final int STOP_KEY = 2;
	public static final int STOP_VALUE= 3;
	/**
	 * One row per key/value pair: an integer key column followed by text columns for the serial
	 * number, the attribute key and its value.
	 */
	public static final DbColumnDefs[] TableDefs =
	{
		new
		DbColumnDefs("STOP_INDEX",DbDefs.dbTypeIntegerKey,false,false),
		new
		DbColumnDefs("STOP_SERIALNO",DbDefs.dbTypeText,false,false),
	    new
	    DbColumnDefs("STOP_KEY",DbDefs.dbTypeText,false,false),
	    new
	    DbColumnDefs("STOP_VALUE",DbDefs.dbTypeText,false,false)
	};
	public static final int NumOfColumns = TableDefs.length;
	public static final int NumOfSvrData = TableDefs.length;	// no difference between this and NumOfColumns


	public boolean needEmailReceipt;
	/**
	 * Serial number of the stop; putData passes it to StopDataManager so stored rows belong to
	 * this stop.
	 */
	public String serialno;
	/**
	 * The caller's map is kept by reference, not copied, and may be null.
	 */
	public Map<String, String> data;
	public M4StopData(String serialno, Map<String,String> data) {
		this.serialno = serialno;
		this.data = data;
	}
	/**
	 * Exact key test, unlike getData's substring match; false when the map is null.
	 */
	public synchronized boolean hasKey(String key) {
		if( data != null ) {
			return data.containsKey(key);
		}
		return false;
	}
	/**
	 * Returns the value of an entry whose key contains key. The loop does not stop at a match, so
	 * with several matches the last one in the map's iteration order wins; for example "Time"
	 * matches both "WaitTime" and "EndLoadTime". Returns null if the map is null or nothing
	 * matches.
	 */
	public synchronized String getData(String key) {

		String value = null;

		if( data != null ) {
			for( Map.Entry<String, String> entry : data.entrySet() )
			{
				if( entry.getKey().indexOf(key) >= 0 ) {
					value = entry.getValue();
				}
			}
		} /* if data != null) */

		return value;
	}
	/**
	 * Exact-key lookup; returns null both for a missing key and for a key stored with a null
	 * value.
	 */
	public synchronized String getValue(String key) {
		String value = null;
		if( data != null ) {
			value = data.get(key);
		}
		return value;
	}
	/**
	 * Updates the first entry whose key contains key and persists an update for that entry's key.
	 * If no key matches, persists a new row and adds key to the map. With null data nothing is
	 * stored, either in memory or in the database.
	 */
	public synchronized void putData(String key, String value) {

		boolean updated = false;

		if( data != null ) {
			for( Map.Entry<String, String> entry : data.entrySet() )
			{
				// Substring match, so putData("Status", v) overwrites an existing "StopStatus"
				// entry instead of adding a "Status" key.
				if( entry.getKey().indexOf(key) >= 0 ) {
					entry.setValue(value);
					// The update is stored under the full matching key, not the shorter key passed
					// in.
					new StopDataManager().update(serialno, entry.getKey(), value);
					updated = true;
					// Only the first match changes, even when several keys contain key.
					break;
				}
			}

			// No key contains key: the row is added to the table first, then the exact key is put
			// into the map, after the loop has finished iterating.
			if (!updated) {
				new StopDataManager().add(serialno, key, value);
				data.put(key, value);
			}
		} /* if (data != null) */
	}

	/** fetches values for keys containing "findKey", with "findKey" removed from the returned keys */
	public synchronized Map<String,String> listKeyValues(String findKey) {

		// Stays null until a match is found, so callers get null rather than an empty map when no
		// key contains findKey.
		Map<String,String> values = null;
 		if( data != null ) {
			for( Map.Entry<String, String> entry : data.entrySet() )
			{
				String key = entry.getKey();
				if( key.indexOf(findKey) >= 0 ) {
					if( values == null ) {
						values = new HashMap<String,String>();
					}
					// replace removes every occurrence of findKey; for example, findKey "WNM"
					// turns "WNMSell" into "Sell". Two keys that shorten to the same text keep
					// only the later one.
					values.put(key.replace(findKey, ""), entry.getValue());
				}
			}
		} /* if data != null) */

		return values;
	}

	/**
	 * True only when the StopProcess string exists and its first character is '1'; a missing, null
	 * or empty value yields false.
	 */
	public synchronized boolean requireScanItem() {

		boolean result = false;

		if (data != null && data.containsKey(KEY_PROCESSFLAGS)) {
			String process = data.get(KEY_PROCESSFLAGS);
			if (process != null && process.length() > IDX_PROCESS_SCANITEM) {
				result = process.charAt(IDX_PROCESS_SCANITEM) == PROCESS_SCANITEM;
			}
		}
		return result;
	}

	/**
	 * Reads the second character, so a one-character value "1" gives false here while
	 * requireScanItem gives true.
	 */
	public synchronized boolean canAddItemScancode() {

		boolean result = false;

		if (data != null && data.containsKey(KEY_PROCESSFLAGS)) {
			String process = data.get(KEY_PROCESSFLAGS);
			if (process != null && process.length() > IDX_PROCESS_ADDITEMSCANCODE) {
				result = process.charAt(IDX_PROCESS_ADDITEMSCANCODE) == PROCESS_ADDITEMSCANCODE;
			}
		}
		return result;
	}

	/**
	 * Produces serialno, a colon, then key=value pairs each followed by a comma, e.g.
	 * "123:StopStatus=A,VRID=7,", in the map's iteration order.
	 */
	@Override public synchronized String toString() {
		StringBuffer msg = new StringBuffer();
		msg.append(serialno+":");
		if( data != null ) {
			for( Map.Entry<String, String> entry : data.entrySet() )
			{
				msg.append(entry.getKey()+"=");
				msg.append(entry.getValue()+",");
			}
		}
		return msg.toString();
	}
}
