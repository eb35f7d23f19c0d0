package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4ItemData;

import java.util.HashMap;
import java.util.Map;

/**
 * Manager for M4ITEMDATA, a table of attribute name/value pairs for each item serial number
 * and line number.
 */
public class ItemDataManager extends DbManager {

	public ItemDataManager() {
		super("M4ITEMDATA");
	}

	public synchronized static String create()
	{		
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("create table M4ITEMDATA (");
			int i = 0;
			for (; i < M4ItemData.NumOfColumns-1; i++)
				sb.append(M4ItemData.TableDefs[i].colName + " " + DbDefs.dbTypeNames[M4ItemData.TableDefs[i].colType] + ", " );
			sb.append(M4ItemData.TableDefs[i].colName + " " + DbDefs.dbTypeNames[M4ItemData.TableDefs[i].colType] + ", ");
			// Rows are unique over columns 0, 1 and 2. The last column ends with a comma because
			// this constraint follows it.
			sb.append(" unique( " + M4ItemData.TableDefs[0].colName + ", ");
			sb.append(M4ItemData.TableDefs[1].colName + ", ");
			sb.append(M4ItemData.TableDefs[2].colName + " ) )");
		} catch (Exception e) {
		} 
		return sb.toString();
	}


	public synchronized long add(String serialNo, String lineNo, String attrKey, String attrValue)
	{
		ContentValues values = new ContentValues();
		long newKey = -1;
		try {
			// Column 0 is never set here. Columns 1 to 4 hold serial number, line number, attribute
			// name and value.
			values.put(M4ItemData.TableDefs[1].colName, serialNo); 			
			values.put(M4ItemData.TableDefs[2].colName, lineNo); 			
			values.put(M4ItemData.TableDefs[3].colName, attrKey); 			
			values.put(M4ItemData.TableDefs[4].colName, attrValue); 			
			// SQLiteDatabase.insert returns -1 instead of throwing when a constraint is violated.
			newKey = db.insert("M4ITEMDATA", M4ItemData.TableDefs[1].colName, values);
			values.clear();
		} catch (Exception e) {	
		} 
		return newKey;
	}


	/**
	 * Add new data (as serial number/line number/name/value) or replace if it already exists
	 * @param serialNo
	 * @param lineNo
	 * @param attrKey
	 * @param attrValue
	 */
	public synchronized void replace(String serialNo, String lineNo, String attrKey, String attrValue)
	{
		ContentValues values = new ContentValues();
		Cursor cursor = null;
		try {
			String[] args = {serialNo, lineNo, attrKey};
			// The lookup keys on serial number, line number and name (columns 1 to 3), so each such
			// triple holds one value.
			String sql = "select * from M4ITEMDATA where " + M4ItemData.TableDefs[1].colName +
					" = ? AND " + M4ItemData.TableDefs[2].colName + " = ? AND " + M4ItemData.TableDefs[3].colName + " = ?";
			cursor = db.rawQuery(sql, args);
			if ((cursor != null) && (cursor.getCount() > 0)) {
				update(serialNo, lineNo, attrKey, attrValue);
			} else {
				add(serialNo, lineNo, attrKey, attrValue);
			}
			values.clear();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Get all extra data by serial number and line number
	 * @return
	 */
	public synchronized M4ItemData getExtraData(String serialNo, String lineNo)
	{
		Cursor cursor = null;
		M4ItemData itemData = null;
		Map<String, String> attrs = null;
		try {
			String[] args = {serialNo, lineNo};
			String sql = "select * from M4ITEMDATA where " + M4ItemData.TableDefs[1].colName +
					" = ? AND " + M4ItemData.TableDefs[2].colName + " = ? ";
			cursor = db.rawQuery(sql, args);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Rows with a null name are skipped. A repeated name keeps the value read
					// last.
					String attrname =cursor.getString(3);
					String attrvalue = cursor.getString(4);
					if (attrname != null) {
						if (attrs == null)
							attrs = new HashMap<String, String>();
						attrs.put(attrname, attrvalue);
					}
					cursor.moveToNext();
				}
			}
			// Returns null when no named attribute exists for serial number and line number.
			if (attrs != null)
				itemData = new M4ItemData(serialNo, lineNo, attrs);
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return itemData;
	}

	/**
	 * Update existing data (as serial number/line number/name/value)
	 * @param serialNo
	 * @param lineNo
	 * @param attrName
	 * @param attrValue
	 */
	public synchronized void update(String serialNo, String lineNo, String attrName, String attrValue)
	{
		try {	
			// The argument order must follow the placeholders: the new value first, then the three
			// where-clause keys.
			String[] args = {attrValue, serialNo, lineNo, attrName};
			String sql = "Update M4ITEMDATA set " + M4ItemData.TableDefs[4].colName + " = ? " +
					" where " + M4ItemData.TableDefs[1].colName + " = ? AND " + M4ItemData.TableDefs[2].colName + " = ? AND " + M4ItemData.TableDefs[3].colName + " = ?";
			db.execSQL(sql, args);
		}
		catch (Exception e) {}
	}

	/**
	 * Delete data by serial number / line number
	 * @param serialNo
	 * @param lineNo
	 * @return
	 */
	public synchronized int delete(String serialNo, String lineNo)
	{
		// Returns -1 only when the delete throws; 0 means no rows matched.
		int nDeleted = -1;
		try {
			String[] args = {serialNo, lineNo};
			String clause = M4ItemData.TableDefs[1].colName + " = ? AND " + M4ItemData.TableDefs[2].colName + " = ?";
			nDeleted = db.delete("M4ITEMDATA", clause, args);
		}
		catch (Exception e) {}
		return nDeleted;
	}

	/**
	 * Debug dump string
	 * @return
	 */
	@Override
	public synchronized String dump()
	{
		StringBuffer sb = new StringBuffer();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from M4ITEMDATA", null);
			if (cursor != null) {
				cursor.moveToFirst();        
				sb.append("=== Dump M4ItemData:\n");
				while (!cursor.isAfterLast()) {
					// Only the name and value columns are shown; serial number and line number are left
					// out.
					String attrname =cursor.getString(3);
					String attrvalue = cursor.getString(4);
					sb.append(attrname + "=" + attrvalue+ " ");
					cursor.moveToNext();
				}
				sb.append("\n");
			}
		}
		catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return sb.toString(); 
	}


}
