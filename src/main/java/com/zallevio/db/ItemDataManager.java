package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4ItemData;

import java.util.HashMap;
import java.util.Map;

/**
 * Manager for M4ITEMDATA, a table of attribute name/value pairs for each tag and trancode.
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


	public synchronized long add(String tag, String trancode, String attrKey, String attrValue)
	{
		ContentValues values = new ContentValues();
		long newKey = -1;
		try {
			// Column 0 is never set here. Columns 1 to 4 hold tag, trancode, attribute name and
			// value.
			values.put(M4ItemData.TableDefs[1].colName, tag); 			
			values.put(M4ItemData.TableDefs[2].colName, trancode); 			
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
	 * Add new data (as tag/name/value) or replace if it already exists
	 * @param tag
	 * @param trancode
	 * @param attrKey
	 * @param attrValue
	 */
	public synchronized void replace(String tag, String trancode, String attrKey, String attrValue)
	{
		ContentValues values = new ContentValues();
		Cursor cursor = null;
		try {
			String[] args = {tag, trancode, attrKey};
			// The lookup keys on tag, trancode and name (columns 1 to 3), so each such triple
			// holds one value.
			String sql = "select * from M4ITEMDATA where " + M4ItemData.TableDefs[1].colName +
					" = ? AND " + M4ItemData.TableDefs[2].colName + " = ? AND " + M4ItemData.TableDefs[3].colName + " = ?";
			cursor = db.rawQuery(sql, args);
			if ((cursor != null) && (cursor.getCount() > 0)) {
				update(tag, trancode, attrKey, attrValue);
			} else {
				add(tag, trancode, attrKey, attrValue);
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
	 * Get all extra data by tag and trancode
	 * @return
	 */
	public synchronized M4ItemData getExtraData(String tag, String trancode)
	{
		Cursor cursor = null;
		M4ItemData itemData = null;
		Map<String, String> attrs = null;
		try {
			String[] args = {tag, trancode};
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
			// Returns null when no named attribute exists for tag and trancode.
			if (attrs != null)
				itemData = new M4ItemData(tag, trancode, attrs);
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return itemData;
	}

	/**
	 * Update existing data (as tag/name/value)
	 * @param tag
	 * @param trancode
	 * @param attrName
	 * @param attrValue
	 */
	public synchronized void update(String tag, String trancode, String attrName, String attrValue)
	{
		try {	
			// The argument order must follow the placeholders: the new value first, then the three
			// where-clause keys.
			String[] args = {attrValue, tag, trancode, attrName};
			String sql = "Update M4ITEMDATA set " + M4ItemData.TableDefs[4].colName + " = ? " +
					" where " + M4ItemData.TableDefs[1].colName + " = ? AND " + M4ItemData.TableDefs[2].colName + " = ? AND " + M4ItemData.TableDefs[3].colName + " = ?";
			db.execSQL(sql, args);
		}
		catch (Exception e) {}
	}

	/**
	 * Delete data by tag / trancode
	 * @param tag
	 * @param trancode
	 * @return
	 */
	public synchronized int delete(String tag, String trancode)
	{
		// Returns -1 only when the delete throws; 0 means no rows matched.
		int nDeleted = -1;
		try {
			String[] args = {tag, trancode};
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
					// Only the name and value columns are shown; tag and trancode are left out.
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
