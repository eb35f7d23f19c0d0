/*
 * Keeps a list of scanned codes, each tied to a stop and optionally an item, stored as one
 * delimited string under the SCANONCODES key of the SCANON extra-data record, next to SCANONROUTE,
 * the CRT profile value the list belongs to. Init should run first: it loads the record into the
 * shared static DbScanon, and while that is null Get returns null and the Update methods fall back
 * to Save, which creates the record. Every static reader or writer reparses the full string
 * through initData and rewrites it whole. Instance setters change only the in-memory object, so a
 * change is stored only once the object goes back through Update, TBUpdate or Save.
 */
package com.zallevio.managers;

import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.List;

public class CssScanObjectManager implements Comparable<CssScanObjectManager> {
	/**
	 * Shared handle to the SCANON record, null until Init finds it or the first Save creates it;
	 * every static method reads and writes the stored list through it.
	 */
	private static M4ExtraData DbScanon;
	
	private int type;
	/**
	 * Scan state code: 0 package, 1 scanned on, 2 scanned off, 3 no package, 4 new package, 5 no
	 * scan, 6 new package requested, as the setters and is tests below assign and read them.
	 */
	private int status;
	private String stopId;
	private String itemId;
	
	private String scancode;

	public static synchronized void Init() {
		InitDbScanon();
	}

	public static synchronized List<CssScanObjectManager> Get() {
		return initData();
	}
	
	/**
	 * Joins the records with ^ in list order, so two records A and B give A^B with no trailing
	 * separator, and stamps the current CRT route beside them. The first save goes through
	 * M4ExtraData.Replace and then caches the record; a null list clears only the codes and does
	 * nothing when no record is loaded.
	 */
	public static synchronized void Save(List<CssScanObjectManager> aiScannedItems) {
		if (aiScannedItems != null) {
			StringBuffer lsb = new StringBuffer();
			int end = aiScannedItems.size();
			for (int i = 0; i < end - 1; i++) {
				lsb.append(aiScannedItems.get(i).toString() + "^");
			}
			if (end > 0)
				lsb.append(aiScannedItems.get(end - 1).toString());
			if (DbScanon == null) {
				M4ExtraData.Replace("SCANON", "SCANONROUTE", M4Profile.getData("CRT"));
				M4ExtraData.Replace("SCANON", "SCANONCODES", lsb.toString());
				DbScanon = M4ExtraData.getExtraData("SCANON");
			}
			else {
				DbScanon.putData("SCANONROUTE", M4Profile.getData("CRT"));
				DbScanon.putData("SCANONCODES", lsb.toString());
			}
		}
		else if (DbScanon != null)
			DbScanon.putData("SCANONCODES", null);
	}
	
	/**
	 * Rewrites the stored records in their stored order, swapping in each incoming object that
	 * equals one (same stop and scancode); incoming objects with no stored match are dropped. Only
	 * when nothing is stored or no record is loaded does it Save the incoming list as the whole
	 * set.
	 */
	public static synchronized void Update(List<CssScanObjectManager> aiScannedItems) {
		if (aiScannedItems != null) {
			if (DbScanon != null) {
				List<CssScanObjectManager> loOldScanObjects = initData();
				if (loOldScanObjects != null) {
					CssScanObjectManager loUpdateObject;
					StringBuffer lsb = new StringBuffer();
					for (CssScanObjectManager loOldScanObject : loOldScanObjects) {
						loUpdateObject = aiScannedItems.contains(loOldScanObject) ? aiScannedItems.get(aiScannedItems.indexOf(loOldScanObject)) : loOldScanObject;
						if (lsb.length() == 0)
							lsb.append(loUpdateObject.toString());
						else
							lsb.append("^" + loUpdateObject.toString());
					}
					if (lsb.length() > 0)
						DbScanon.putData("SCANONCODES", lsb.toString());
				}
				else
					Save(aiScannedItems);
			}
			else
				Save(aiScannedItems);
		}
	}
	
	/**
	 * Like Update, but first appends each incoming object with no stored match, so stored A,B with
	 * incoming B',C gives A,B',C: matches replaced in place and new ones added at the end.
	 */
	public static synchronized void TBUpdate(List<CssScanObjectManager> aiScannedItems) {
		if (aiScannedItems != null) {
			CssScanObjectManager loUpdateObject;
			StringBuffer lsb = new StringBuffer();
			if (DbScanon != null) {
				List<CssScanObjectManager> loOldScanObjects = initData();
				if (loOldScanObjects != null) {
					for (CssScanObjectManager loObject : aiScannedItems)
						if (loOldScanObjects.contains(loObject) == false)
							loOldScanObjects.add(loObject);
					for (CssScanObjectManager loOldScanObject : loOldScanObjects) {
						loUpdateObject = aiScannedItems.contains(loOldScanObject) ? aiScannedItems.get(aiScannedItems.indexOf(loOldScanObject)) : loOldScanObject;
						if (lsb.length() == 0)
							lsb.append(loUpdateObject.toString());
						else
							lsb.append("^" + loUpdateObject.toString());
					}
					if (lsb.length() > 0)
						DbScanon.putData("SCANONCODES", lsb.toString());
				}
				else
					Save(aiScannedItems);
			}
			else
				Save(aiScannedItems);
		}
	}
	
	/**
	 * Replaces the first stored record equal to the item or appends it; an item with a null stopId
	 * equals nothing, so it is always added as a new record.
	 */
	public static synchronized void Update(CssScanObjectManager aiScannedItem) {
		if (aiScannedItem != null) {
			if (DbScanon != null) {
				List<CssScanObjectManager> loScanObjects = initData();
				if (loScanObjects != null) {
					int liIdx = loScanObjects.indexOf(aiScannedItem);
					if (liIdx >= 0)
						loScanObjects.set(liIdx, aiScannedItem);
					else
						loScanObjects.add(aiScannedItem);
					StringBuffer lsb = new StringBuffer();
					for (CssScanObjectManager loUpdateObject : loScanObjects) {
						if (lsb.length() == 0)
							lsb.append(loUpdateObject.toString());
						else
							lsb.append("^" + loUpdateObject.toString());
					}
					if (lsb.length() > 0)
						DbScanon.putData("SCANONCODES", lsb.toString());
				}
				else {
					List<CssScanObjectManager> loScanObjectList = new ArrayList<CssScanObjectManager>();
					loScanObjectList.add(aiScannedItem);
					Save(loScanObjectList);
				}
			}
			else {
				List<CssScanObjectManager> loScanObjectList = new ArrayList<CssScanObjectManager>();
				loScanObjectList.add(aiScannedItem);
				Save(loScanObjectList);
			}
		}
	}
	
	/**
	 * Removes the first stored record matching the item's stop and scancode and writes the rest
	 * back, storing null once the list is empty; nothing changes when no record is loaded or
	 * nothing matches.
	 */
	public static synchronized void Remove(CssScanObjectManager aiScannedItem) {
		if (aiScannedItem != null) {
			if (DbScanon == null)
				return;
			List<CssScanObjectManager> loScannedObjects = initData();
			if (loScannedObjects != null) {
				int liIdx = loScannedObjects.indexOf(aiScannedItem);
				if (liIdx >= 0) {
					loScannedObjects.remove(liIdx);
					StringBuffer lsb = new StringBuffer();
					for (CssScanObjectManager loScannedObject : loScannedObjects) {
						if (lsb.length() == 0)
							lsb.append(loScannedObject.toString());
						else
							lsb.append("^" + loScannedObject.toString());
					}
					DbScanon.putData("SCANONCODES", lsb.length() > 0 ? lsb.toString() : null);
				}
			}
		}
	}
	
	/**
	 * Matches on scancode alone across all stops; the argument is uppercased but not trimmed,
	 * while the constructors trim, so a code with surrounding spaces does not match a trimmed one.
	 */
	public static synchronized boolean Exist(String scancode) {
		CssScanObjectManager loCSOMgr = null;
		if (scancode != null) {
			List<CssScanObjectManager> loCSOMgrList = CssScanObjectManager.Get();
			if (loCSOMgrList != null) {
				for (CssScanObjectManager itemManager : loCSOMgrList) {
					if (itemManager.getScancode().equals(scancode.toUpperCase())) {
						loCSOMgr = itemManager;
						break;
					}
				}
			}
		}
		return loCSOMgr != null;
	}

	/**
	 * Writes back through Save rather than directly, so remaining items also restamp the route
	 * from CRT, and an emptied list passes null, which clears only the codes.
	 */
	private static synchronized void RemoveObj(CssScanObjectManager aiScanObj) {
		if (aiScanObj != null && DbScanon != null) {
			List<CssScanObjectManager> loScanObjects = initData();
			if (loScanObjects != null) {
				int liIdx = loScanObjects.indexOf(aiScanObj);
				if (liIdx >= 0) {
					loScanObjects.remove(liIdx);
					Save(loScanObjects.size() == 0 ? null : loScanObjects);
				}
			}
		}
	}

	/**
	 * True when any stored record is in status 0, 1, 4 or 6; statuses 2, 3 and 5 never count.
	 */
	public static synchronized boolean needScanOff() {
		boolean lreturn = false;
		List<CssScanObjectManager> loScannedObjects = Get();
		if (loScannedObjects != null) {
			for (CssScanObjectManager loScanObj : loScannedObjects) {
				if (loScanObj.isPackage() || loScanObj.isScanOn() || loScanObj.isNewPackage()) {
					lreturn = true;
					break;
				}
			}
		}
		return lreturn;
	}

	public synchronized void update(String lsStopId, String lsItemId) {
		stopId = lsStopId;
		itemId = lsItemId;
	}
	
	public static synchronized CssScanObjectManager search(String lsStopId, String lsScancode) {
		CssScanObjectManager loReturn = null;
		if (lsStopId != null && lsScancode != null) {
			List<CssScanObjectManager> loScannedObjects = Get();
			if (loScannedObjects != null) {
    			// The probe carries only the trimmed stop and uppercased scancode, which is all
    			// equals compares, so the returned record keeps its own stored status, type and
    			// item.
    			int index = loScannedObjects.indexOf(new CssScanObjectManager(lsStopId, lsScancode));
    			if (index >= 0)
    				loReturn = loScannedObjects.get(index);
			}
		}
		return loReturn;
	}

	/**
	 * Returns null, not an empty list, when nothing matches; the stop id is compared exactly,
	 * without the trimming the constructors apply.
	 */
	public static synchronized List<CssScanObjectManager> search(String lsStopId) {
		List<CssScanObjectManager> loReturn = null;
		if (lsStopId != null) {
			List<CssScanObjectManager> loScannedObjects = Get();
			if (loScannedObjects != null) {
				for (CssScanObjectManager loScannedObject : loScannedObjects) {
					if (lsStopId.equals(loScannedObject.getStopId())) {
						if (loReturn == null)
							loReturn = new ArrayList<CssScanObjectManager>();
						loReturn.add(loScannedObject);
					}
				}
			}
		}
		return loReturn;
	}

	public static synchronized boolean hasScanned(String lsStopId, String lsScancode) {
		boolean lreturn = false;
		if (lsStopId != null && lsScancode != null) {
			CssScanObjectManager loScannedObject = search(lsStopId, lsScancode);
			// Counts statuses 1, 2, 4 and 6 as scanned, a wider set than the instance hasScanned,
			// which accepts only 1 and 2.
			lreturn = loScannedObject != null && (loScannedObject.isScanOff() || loScannedObject.isScanOn() || loScannedObject.isNewPackage());
		}
		return lreturn;
	}

	/**
	 * Scanned on or off returns to package (0); a new package (4) is deleted from the store
	 * instead, while a requested new package (6) and all other states are left as they are. Only
	 * the removal reaches storage.
	 */
	public synchronized void unScan() {
		if (status == 1 || status == 2)
			status = 0;
		else if (status == 4)
			RemoveObj(this);
	}

	public synchronized void scanOn() {
		status = 1;
		// Scanning on also calls clearNoOrder on the stop this object points at, when
		// CssScanManager resolves one.
		M4Stop loStop = getStop();
		if (loStop != null)
			loStop.clearNoOrder();
	}

	public synchronized void scanOff() {
		status = 2;
	}

	public synchronized void setPackage() {
		status = 0;
	}

	public synchronized void setNoPackage() {
		status = 3;
	}

	public synchronized void setNewPackage() {
		status = 4;
	}

	public synchronized void setNewPackageRequested() {
		status = 6;
	}

	public synchronized void setNoScan() {
		status = 5;
	}

	public synchronized void setStop(String stopId) {
		this.stopId = stopId;
	}

	public synchronized void setItem(String itemId) {
		this.itemId = itemId;
	}

	public synchronized String getScancode() {
		return scancode;
	}

	public synchronized boolean isPackage() {
		return status == 0;
	}

	public synchronized boolean isNoPackage() {
		return status == 3;
	}

	public synchronized boolean isScanOn() {
		return status == 1;
	}

	public synchronized boolean isScanOff() {
		return status == 2;
	}

	/**
	 * Status 6 counts here as well, so a requested new package passes every new-package test that
	 * status 4 does.
	 */
	public synchronized boolean isNewPackage() {
		return status == 4 || status == 6;
	}

	public synchronized boolean isNewPackageRequested() {
		return status == 6;
	}
	
	public synchronized boolean hasScanned() {
		return status == 1 || status == 2;
	}
	
	public synchronized boolean hasItem() {
		return stopId != null && itemId != null;
	}

	public synchronized M4Stop getStop() {
		// Resolves stopId through CssScanManager on every call; nothing is cached on this object.
		return CssScanManager.get().getStop(stopId);
	}

	public synchronized M4Item getItem() {
		M4Item object = null;
		M4Stop loStop = getStop();
		if (loStop != null && itemId != null)
			object = loStop.getItem(itemId);
		return object;
	}

	public synchronized String getStopId() {
		return stopId;
	}

	public synchronized String getItemId() {
		return itemId;
	}
	
	/**
	 * Builds a type 1 object in package state with no stop; with a null stopId it equals no
	 * object, so list lookups cannot find it. A null scancode throws NullPointerException at trim.
	 */
	public CssScanObjectManager(String scancode) {
		this.status = 0;
		this.type = 1;
		this.scancode = scancode.trim().toUpperCase();
	}
	
	/**
	 * Blank stop or item ids become null, matching the empty fields toString writes and the
	 * parsing constructor reads back as null; status stays 0.
	 */
	public CssScanObjectManager(int type, String stopId, String itemId, String scancode) {
		this.type = type;
		this.stopId = stopId != null && stopId.trim().length() > 0 ? stopId.trim() : null;
		this.itemId = itemId != null && itemId.trim().length() > 0 ? itemId.trim() : null;
		this.scancode = scancode.trim().toUpperCase();
	}
	
	public CssScanObjectManager(int type, String stopId, String scancode) {
		this.type = type;
		this.stopId = stopId != null && stopId.trim().length() > 0 ? stopId.trim() : null;
		this.scancode = scancode.trim().toUpperCase();
	}
	
	/**
	 * Lookup probe for search: only the two fields equals compares are set, and type stays 0.
	 */
	private CssScanObjectManager(String stopId, String scancode) {
		this.stopId = stopId != null && stopId.trim().length() > 0 ? stopId.trim() : null;
		this.scancode = scancode.trim().toUpperCase();
	}
	
	/**
	 * Rebuilds an object from the five fields toString writes, in the same order; blank ids become
	 * null and the scancode is taken as is. A non-numeric status or type throws
	 * NumberFormatException, which initData does not catch.
	 */
	private CssScanObjectManager(String[] astrData) {
		this.status = Integer.valueOf(astrData[0]);
		this.type = Integer.valueOf(astrData[1]);
		this.stopId = astrData[2];
		if (this.stopId != null && this.stopId.trim().length() == 0)
			this.stopId = null;
		this.itemId = astrData[3];
		if (this.itemId != null && this.itemId.trim().length() == 0)
			this.itemId = null;
		this.scancode = astrData[4];
	}

	/**
	 * When the stored route differs from the current CRT value, the old codes are discarded and
	 * the route restamped, so scans do not carry over to another route; a record with no stored
	 * route keeps its codes.
	 */
	private static synchronized void InitDbScanon() {
		DbScanon = M4ExtraData.getExtraData("SCANON");
		if (DbScanon != null) {
			String lsCrt = M4Profile.getData("CRT");
			String routeCrt = DbScanon.getData("SCANONROUTE");
			if (routeCrt != null && (routeCrt.equals(lsCrt) == false)) {
				DbScanon.putData("SCANONROUTE", lsCrt);
				DbScanon.putData("SCANONCODES", null);
			}
		}
	}

	/**
	 * Splits SCANONCODES on ^ into records and each record on | into fields; only pieces with
	 * exactly five fields become objects, others are skipped. Returns null rather than an empty
	 * list when nothing is loaded or nothing parses, which the Update methods read as no stored
	 * records.
	 */
	private static synchronized List<CssScanObjectManager> initData() {
		List<CssScanObjectManager> loReturn = null;
		if (DbScanon != null) {
			String scannedData = DbScanon.getData("SCANONCODES");
			if (scannedData != null) {
				String[] lsObjectListArray = M4Util.splitString(scannedData, "^");
				if (lsObjectListArray != null) {
					for (String lsObject : lsObjectListArray) {
						String[] objectDataArray = M4Util.splitString(lsObject, "|");
						if (objectDataArray != null && objectDataArray.length == 5) {
							CssScanObjectManager object = new CssScanObjectManager(objectDataArray);
							if (loReturn == null)
								loReturn = new ArrayList<CssScanObjectManager>();
							loReturn.add(object);
						}
					}
				}
			}
		}
		return loReturn;
	}

	/**
	 * One line for the route (the text null when unset) followed by one line per raw record;
	 * returns null only when no record is loaded.
	 */
	public static synchronized String dump() {
		StringBuffer lsb = new StringBuffer();
		if (DbScanon != null) {
			lsb.append(DbScanon.getData("SCANONROUTE") + "\n");
			String scannedData = DbScanon.getData("SCANONCODES");
			if (scannedData != null) {
				String[] scannedDataArray = M4Util.splitString(scannedData, "^");
				if (scannedDataArray != null) {
					for (String scan : scannedDataArray)
						lsb.append(scan + "\n");
				}
			}
		}
		return lsb.length() > 0 ? lsb.toString() : null;
	}

	/**
	 * Writes status|type|stop|item|scancode| with empty fields for null ids, e.g. status 1, type
	 * 1, stop S1, no item, scancode ABC gives 1|1|S1||ABC|. Ids and scancode must not contain | or
	 * ^, since those separate fields and records in the stored string.
	 */
	@Override
	public String toString() {
		StringBuffer lsb = new StringBuffer();
		lsb.append(status + "|");
		lsb.append(type + "|");
		if (stopId != null)
			lsb.append(stopId);
		lsb.append("|");
		if (itemId != null)
			lsb.append(itemId);
		return lsb.append("|").append(scancode).append("|").toString();
	}
	
	/**
	 * Equal when both share a non-null stopId and the same scancode; status, type and itemId are
	 * ignored, and this decides every contains, indexOf and search lookup above.
	 */
	@Override
	public synchronized boolean equals(Object o) {
		boolean lreturn = false;
		if (o instanceof CssScanObjectManager) {
			CssScanObjectManager s = (CssScanObjectManager) o;
			if (s != null && stopId != null && stopId.equals(s.stopId) && scancode != null && scancode.equals(s.scancode))
				lreturn = true;
		}
		return lreturn;
	}

	/**
	 * Orders by type, then by scancode text; stopId is ignored, so two objects can compare as 0
	 * without being equal.
	 */
	@Override
	public int compareTo(CssScanObjectManager another) {
		int lreturn = 0;
		if (type < another.type)
			lreturn = -1;
		else if (type > another.type)
			lreturn = 1;
		else
			lreturn = scancode.compareTo(another.scancode);
		return lreturn;
	}

}
