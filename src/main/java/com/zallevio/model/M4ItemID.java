/*
 * Keeps a process-wide list of item ids for one route, stored through a single ItemIDManager that
 * is created on first use. Add splits a '^'-joined id string, stores the ids under the route and
 * reloads the cached list. getItemId hands out the first cached id, and setItemId removes that id
 * from the cache and records the serial number and item number it was assigned to. All methods are
 * static and synchronized on the class, so they share this state one call at a time.
 */
package com.zallevio.model;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;
import com.zallevio.db.ItemIDManager;
import com.zallevio.util.M4Util;

import java.util.List;

public class M4ItemID {

	public static final String TableName = "M4ITEMID";
	public static final int ITM_INDEX = 0;
	public static final int ITM_ID = 1;
	public static final int ITM_ROUTEID = 2;
	public static final int ITM_SERIALNO = 3;
	public static final int ITM_ITEMNO = 4;
	public static final DbColumnDefs[] TableDefs = new DbColumnDefs[] {
		new DbColumnDefs("ITMID_INDEX", DbDefs.dbTypeIntegerKey, false, false),
		new DbColumnDefs("ITMID_ID", DbDefs.dbTypeText, false, false),
		new DbColumnDefs("ITMID_ROUTEID", DbDefs.dbTypeText, false, false),
		new DbColumnDefs("ITMID_SERIALNO", DbDefs.dbTypeText, false, false),
		new DbColumnDefs("ITMID_ITEMNO", DbDefs.dbTypeText, false, false),
	};
	public static final int NumOfColumns = M4ItemID.TableDefs.length;

	private static ItemIDManager mgr = null;
	private static List<String> lstIds = null;
	/**
	 * Set by the first Add with a non-null route; later route ids are ignored, and every id is
	 * stored under this one.
	 */
	private static String _routeId = null;

	private static synchronized ItemIDManager get()
	{
		if (mgr == null)
			mgr = new ItemIDManager();
		
		return mgr;
	}
	
	public static synchronized void Add(String routeid, String ids)
	{
		String[] s;
		
		if (_routeId == null && routeid != null)
			_routeId = routeid;
		
		s = null;
		if (ids != null){
			s = M4Util.splitString(ids, "^");
		}
		// Without ids nothing is stored and the cache is not reloaded.
		if (s != null){
			get().add(_routeId, s);
			Init();
		}
	}
	
	public static synchronized void Init()
	{
		lstIds = get().lstIds();
	}
	
	/**
	 * Empties the table only; the cached list and route id keep their values until the next Init
	 * or Add.
	 */
	public static synchronized void Clear()
	{
		get().empty();
	}
	
	public static synchronized String getRouteId()
	{
		return _routeId;
	}
	
	public static synchronized int getItemIdCount()
	{
		return ((lstIds != null) ? lstIds.size() : 0);
	}
	
	public static synchronized String getItemId()
	{
		// Returns the first id without removing it, so the same id comes back until setItemId
		// removes it.
		String id = null;

		if (lstIds != null && lstIds.size() > 0){
			id = lstIds.get(0);
		}
		
		return id;
	}

	public static synchronized void setItemId(String id, String serialno, String itemNo)
	{
		if (id != null && serialno != null && itemNo != null){
			int pos = -1;
			
			if (lstIds != null){
				pos = lstIds.indexOf(id);
				if (pos >= 0){
					lstIds.remove(pos);
					if (lstIds.size() == 0){
						lstIds = null;
					}
				}
			}
			// Uses mgr directly, so an earlier call that went through get() must already have
			// created it; the table is updated even when id was not in the cache.
			mgr.update(id, serialno, itemNo);
		}
	}
	
	public static synchronized List<String> getIdsByStop(String serialno)
	{
		List<String> lst;
		
		lst = null;
		if (serialno != null){
			// Passes ITM_SERIALNO, the serial number's position in TableDefs, to select rows by
			// serial number.
			lst = get().lstIdsByField(ITM_SERIALNO, serialno);
		}
		
		return lst;
	}
}
