/*
 * Stores IDs for a route in table M4ITEMID, with one row per unique ID. add inserts a batch of IDs
 * with their route, and update later fills in the serial number and item number for one ID. lstIds
 * returns the IDs whose serial number is still unset, and lstIdsByField returns those matching one
 * column value. Both lists are sorted by ID, and both return null rather than an empty list when
 * nothing matches. Errors are caught and either dropped or printed.
 */
package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4ItemID;

import java.util.ArrayList;
import java.util.List;

public class ItemIDManager extends DbManager {

	public ItemIDManager() {
		super("M4ITEMID");
	}

	public synchronized static String create()
	{		
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("create table M4ITEMID (");
			int i = 0;
			for (; i < M4ItemID.NumOfColumns-1; i++)
				sb.append(M4ItemID.TableDefs[i].colName + " " + DbDefs.dbTypeNames[M4ItemID.TableDefs[i].colType] + ", " );
			sb.append(M4ItemID.TableDefs[i].colName + " " + DbDefs.dbTypeNames[M4ItemID.TableDefs[i].colType] + ", ");
			// The unique constraint on the ID column makes the insert of an ID already present
			// fail for that row, and add then moves on to the next ID.
			sb.append(" unique( " + M4ItemID.TableDefs[M4ItemID.ITM_ID].colName + " ) )");

		} catch (Exception e) {
		} 
		return sb.toString();
	}

	/**
	 * Add IDs to the database
	 * @param routeId
	 * @param ids
	 * @return
	 */
	public synchronized long add(String routeId, String[] ids)
	{
		ContentValues cv = new ContentValues();
		long newKey = -1;
		if (ids != null) {
			// newKey keeps only the result of the latest insert, so earlier successes in the batch
			// are not reported. A null or empty ids array gives -1.
			for (String id : ids) {
				cv.put(M4ItemID.TableDefs[M4ItemID.ITM_ID].colName, id);
				cv.put(M4ItemID.TableDefs[M4ItemID.ITM_ROUTEID].colName, routeId);
				try {
					newKey = db.insert("M4ITEMID", M4ItemID.TableDefs[M4ItemID.ITM_ID].colName, cv);
					cv.clear();
				}
				catch (Exception e) {
				}
			}
		}
		return newKey;
	}

	/**
	 * List all IDs whose column 3 is not set
	 * @return
	 */
	public synchronized List<String> lstIds()
	{
		Cursor cursor = null;
		List<String> ids = null;	    		
		try {
			String sql = "select * from M4ITEMID order by " + M4ItemID.TableDefs[M4ItemID.ITM_ID].colName;
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();        
				while (!cursor.isAfterLast()) {
					// Column constants double as cursor indexes because select * returns the
					// columns in the TableDefs order used by create.
					String colval = cursor.getString(M4ItemID.ITM_ID);
					// A null serial number marks an ID that update has not yet filled in.
					if (cursor.getString(M4ItemID.ITM_SERIALNO) == null) {
						if (ids == null)
							ids = new ArrayList<String>();
						ids.add(colval);
					}
					cursor.moveToNext();
				}
			}
		}//try
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ids;
	}

	/**
	 * List all IDs having a field equal to strField
	 * @return
	 */
	public synchronized List<String> lstIdsByField(int field, String strField)
	{
		Cursor cursor = null;
		List<String> ids = null;	    		
		try {
			String[] args = {strField };
			// field indexes TableDefs directly and only the value is bound as a parameter, so
			// field must be a valid column index.
			String sql = "select * from M4ITEMID where " + M4ItemID.TableDefs[field].colName +
					" = ? order by " + M4ItemID.TableDefs[M4ItemID.ITM_ID].colName;
			cursor = db.rawQuery(sql, args);
			if (cursor != null) {
				cursor.moveToFirst();        
				while (!cursor.isAfterLast()) {
					String colval = cursor.getString(M4ItemID.ITM_ID);
					if (ids == null)
						ids = new ArrayList<String>();
					ids.add(colval);
					cursor.moveToNext();
				}
			}//if
		}//try
		catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ids;
	}

	/***
	 * Update columns 3 and 4 of the row with the given ID
	 * @param id         - The ID identifying the row
	 * @param serialNo   - New value of column 3
	 * @param itemNo     - New value of column 4
	 */
	public synchronized void update(String id, String serialNo, String itemNo) 
	{    	
		try {	
			// The arguments follow the placeholders: serial number, item number, then the ID for
			// the where clause. An unknown ID changes no row.
			String[] args = {serialNo, itemNo, id };
			String sql = "Update M4ITEMID set " + M4ItemID.TableDefs[M4ItemID.ITM_SERIALNO].colName + " = ?, " +
					M4ItemID.TableDefs[M4ItemID.ITM_ITEMNO].colName + " = ? where " + M4ItemID.TableDefs[M4ItemID.ITM_ID].colName + " = ?";
			db.execSQL(sql, args);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}



}
