/*
 * A lazily created singleton for route start-up, scancode checks and the list of items still to be
 * scanned off. `init` completes the start stop if needed, initializes the current stop, sends the
 * retail login form in retail mode, and opens `RouteList`. `needScanOff` fills the scan-off list
 * and status map once, from the delivery stops' items not yet OK. The getters expose them, and
 * `getScanOffItemId` hands out increasing ids.
 */
package com.zallevio.managers;

import android.content.Context;
import android.content.Intent;

import com.zallevio.activities.RouteList;
import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OmniDefsManager {

	public static final String CVSRetailRouteCmds = "100001";
	public static final String RouteCmds = "100011";
	
	private static OmniDefsManager _omni;
	
	private List<M4Item> lstScanOffObjs;
	private Map<String, Boolean> lstScanOffStatus;
	/**
	 * Starts at 1 and is post-incremented, so successive calls return 1, 2, 3.
	 */
	private int ScanOffItemId = 1;

	public static OmniDefsManager get(){
		if(_omni == null){
			_omni = new OmniDefsManager();
		}
		return _omni;
	}
	
	public synchronized void init(final Context ctx){
		if(!VStop.hasStartStopCompleted()){
			// The start stop must be completed before `initCurStop` runs.
			CssScanManager.get().completeStart();
		}
		VStop.initCurStop();
		if(M4Flag.isCVSRetail()){
			try{
				// Sends `"1|<empid>|"`-style text built from the `"EMPID"` profile value; any
				// failure is ignored, and the route list still opens.
				MobilSend.CVSRetailLoginForm(String.format("1|1=%s|", M4Profile.getData("EMPID")));
			} catch (Exception e){}
		}
		ctx.startActivity(new Intent(ctx, RouteList.class));
	}
	
	public synchronized boolean isStartPickup() {
		boolean ret = false;
		// Checks only the stop at index 1. When it is a pickup not yet arrived, all of it is
		// arrived and true is returned.
		VStop s = VStop.getVStop(1);
		if(s != null) {
			M4Stop mstop = s.get();
			if(mstop.isPickup() && !s.hasArrived()) {
				CssScanManager.get().arriveAll(s);
				ret = true;
			}
		}
		return ret;
	}
	
	public synchronized boolean isValidScancode(String scancode){
		if(M4Flag.isCVSRetail())
			return true; // do nothing
		
		// Valid only when the code is non-blank, contains "CX", and splits on '+' into exactly
		// three parts. Retail mode accepts everything.
		if(scancode != null && scancode.trim().length() > 0 && scancode.contains("CX")){
			String[] cds = M4Util.splitString(scancode, "+");
			if(cds != null && cds.length == 3)
				return true;
		}
		return false;
	}
	
	public synchronized String removeExtraChars(String scancode, String ticketno){
		if(M4Flag.isCVSRetail())
			return scancode;
		
		try {
			// Steps run in order: strip whitespace, drop non-printable and control characters,
			// replace other `\p{C}` characters with '?', then delete every occurrence of
			// `ticketno`. A null scancode throws inside the try and is returned as null.
			scancode = scancode.replaceAll("\\s","");
			scancode = scancode.replaceAll("[^\\p{Print}]", "");
			scancode = scancode.replaceAll("\\p{Cntrl}", "");
			scancode = scancode.replaceAll("\\p{C}", "?");
			if(ticketno != null)
				scancode = scancode.replace(ticketno, "");
		} catch (Exception e){}
		return scancode;
	}
	
	public synchronized List<M4Item> getScanOffObjs(){
		return lstScanOffObjs;
	}
	
	public synchronized Map<String, Boolean> getScanOffStatus(){
		return lstScanOffStatus;
	}
	
	public synchronized void setScanOffStatus(Map<String, Boolean> status){
		lstScanOffStatus = status;
	}
	
	public synchronized int getScanOffItemId(){
		return ScanOffItemId++;
	}
	
	/*
	 * if this stop hasn't been completed and 
	 * if previous stop has been completed, then 
	 * return true
	 */
	public synchronized boolean isReadyToProcess(VStop curStop){
		VStop prevStop = VStop.getPreVStop(); 
		return prevStop != null && prevStop.hasCompleted() && !curStop.hasCompleted();
	}
	
	/**
	 * Built only while the list is null. Scanning delivery stops and finding no item with a
	 * scancode and a non-OK status leaves both fields null, so the next call scans again. Each
	 * found item is recorded in the map under its serial number as false, that is, not yet
	 * scanned. A repeated serial number adds a second list entry but shares one map entry.
	 */
	public synchronized boolean needScanOff() {
		if(lstScanOffObjs == null) {
			// initialize ...
			List<VStop> lst = VStop.getDisplayStops();
			if(lst != null) {
				for(VStop vstop : lst) {
					if(vstop.get().isDelivery()) {
						List<M4Item> litems = vstop.get().getAllItems();
						if(litems != null) {
							for(M4Item item : litems) {
								if(item != null && item.getScancode() != null 
								&& item.getStatus() != M4RetCode.RCT_ICODE_OK) {
									String id = item.serialno;
									if(lstScanOffObjs == null) {
										lstScanOffObjs = new ArrayList<>();
										lstScanOffStatus = new HashMap<>();
									}
									lstScanOffObjs.add(item);
									lstScanOffStatus.put(id, false);
								}
							}
						}
					}
				}
			}
		}
		return lstScanOffObjs != null;
	}
	
	public synchronized static boolean toShow(VStop vstop){
		boolean ret = true;
		if(vstop != null){
			M4Stop stop = vstop.get();
			if(stop != null){
				int ityp = stop.istoptype;
				// Stops of type 1 or 2 are shown only when at least one item has a scancode. A
				// null stop and all other types are shown.
				if(ityp == 1 || ityp == 2){
					ret = hasPackage(vstop.get());
				}
			}
		}
		return ret;
	}
	
	private synchronized static boolean hasPackage(M4Stop theStop){
		boolean ret = false;
		if(theStop != null){
			List<M4Item> items = theStop.getAllItems();
			if(items != null){
				for(M4Item item : items){
					if(item != null){
						if(item.hasScancode()){
							ret = true;
							break;
						}
					}
				}
			}
		}
		return ret;
	}
	
}
