/*
 * Keeps stop records in the M4STOP table and converts them between pipe-delimited text records and
 * table rows. Incoming text is split with M4Util.ParseString, and fields 1 to 41 go to the column
 * with the same index in DbConstants.M4StopTableDefs; field 0 of the text is never stored.
 * Outgoing rows are rebuilt as text starting with a literal "STP2" field, or turned into M4Stop
 * objects through getRowData. Column 4 serves as the serial number that replace and
 * deleteBySerialNo match on, and column 0 is the key used by update and delete. Errors are caught
 * and dropped, so callers get -1, null or partial results instead of exceptions.
 */
package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4Stop;
import com.zallevio.util.DbConstants;
import com.zallevio.util.M4Util;

import java.util.Vector;

public class StopManager extends DbManager {
	
	public StopManager() {		
		super("M4STOP");

	}

	
	/**
	 * Builds the CREATE TABLE text from the column definitions, with each SQL type name looked up
	 * in DbDefs.dbTypeNames by colType; for columns "a" and "b" the result is "create table M4STOP
	 * (a <type>, b <type> )". If anything throws, whatever text was built so far is returned.
	 */
	public synchronized static String create() {
		StringBuffer sb = new StringBuffer();
		
		try {
			sb.append("create table M4STOP (");
			// The loop stops one column early so that the last column gets the closing parenthesis
			// instead of a trailing comma.
			for (int i=0; i<DbConstants.M4StopNumOfColumns-1; i++)
				sb.append(DbConstants.M4StopTableDefs[i].colName	+ " " +
				  DbDefs.dbTypeNames[DbConstants.M4StopTableDefs[i].colType]	
				  + ", ");
			sb.append(DbConstants.M4StopTableDefs[DbConstants.M4StopNumOfColumns-1].colName	+ " " +
						  DbDefs.dbTypeNames[DbConstants.M4StopTableDefs[DbConstants.M4StopNumOfColumns-1].colType]	
						  + " )");			
		} catch (Exception e) {	}
		return sb.toString();
	}	
	
	@Override
	public synchronized long replace(String record) {
		long id = -1;
		Cursor c = null;
		ContentValues cv = new ContentValues();
		try {
			Vector v = M4Util.ParseString(record, "|");
			String [] serialNumber = new String [1];
			serialNumber[0] = (String)v.elementAt(4);
			
			String sql = "select * from M4STOP where " + DbConstants.M4StopTableDefs[4].colName + " = ?";
			c = db.rawQuery(sql, serialNumber);
			if (c != null && c.getCount() > 0) {
				// existing row with this serial number: keep its row id and overwrite the rest
				c.moveToFirst();
				// The existing row's column 0 is carried into the values so that db.replace
				// overwrites that row rather than adding a new one.
				int rowId = c.getInt(0);
				cv.put(DbConstants.M4StopTableDefs[0].colName, Integer.valueOf(rowId));
				// The record must have at least 42 fields (indexes 0 to 41). A shorter record
				// makes elementAt throw, and the exception is caught so nothing is written.
				for (int i = 1; i < 42; i++) {
					String s2 = v.elementAt(i).toString();
					cv.put(DbConstants.M4StopTableDefs[i].colName, s2);
				}
				id = db.replace("M4STOP", DbConstants.M4StopTableDefs[0].colName, cv);
				cv.clear();
			}
			else
				id = insert(record);
		} catch (Exception e) { 	} finally {
			if (c != null)
				c.close();
		}
		return id;
	}	
	

	@Override
	public synchronized long insert(String record) {
		long id = -1;
		ContentValues cv = new ContentValues();
		try {
			Vector v = M4Util.ParseString(record, "|");
			for (int i=1; i<42; i++) {	
				String s2 = v.elementAt(i).toString();
				cv.put(DbConstants.M4StopTableDefs[i].colName, s2);
			}
			// The second argument is the column SQLite may set to NULL when the values are empty;
			// it does not limit which columns are written.
			id = db.insert("M4STOP", DbConstants.M4StopTableDefs[1].colName, cv);
			cv.clear();
		} catch (Exception e) { 	}  
		return id;
	}

	@Override
	public synchronized void populate(String[] data) {
		ContentValues cv = new ContentValues();
		
		try {
			// The table is cleared before loading. A record that fails is skipped, and the
			// records after it are still loaded.
			this.empty();
			for (String record : data) {
				try {
				Vector v = M4Util.ParseString(record, "|");				
				for (int i=1; i<42; i++) {	
					String s2 = v.elementAt(i).toString();
					cv.put(DbConstants.M4StopTableDefs[i].colName, s2);
				}
				db.insert("M4STOP", DbConstants.M4StopTableDefs[1].colName, cv);
				} catch (Exception e) {
				}
				// The clear sits outside the inner try, so values left over from a failed record
				// are dropped before the next record is parsed.
				cv.clear();
			}
		} catch (Exception e) { 
		}
	}

	@Override
	public synchronized String dump() {
		Cursor c = null;
		StringBuffer sb = new StringBuffer();	
		try {
				String sql = "select * from M4STOP";
				c = db.rawQuery(sql,null);
				if (c != null) {
					c.moveToFirst();
					sb.append("=== Dump M4Stop:\n");
					while (!c.isAfterLast()) {
						for ( int j = 0; j<42; j++ ) {
							String s = c.getString(j);
							sb.append(j + ":"+DbConstants.M4StopTableDefs[j].colName+"="+ s+"_");
						}
						sb.append("\n");
						c.moveToNext();
					}
					sb.append("\n");
				}
				
		} catch (Exception e) { } finally {
			if (c != null)
				c.close();
		}
		return sb.toString();
	}	

	
	/**
	 * Returns one text record per row, sorted by columns 5, 39, 38, 0 and 2. Each record is
	 * "STP2|" followed by columns 1 to 41, each ending in "|", so a NULL column shows up as the
	 * text "null". Returns null if the query fails.
	 */
	public synchronized String[] stops() {
		Cursor c = null;
		String [] stops = null;

		try {	
				String orderClause = " order by "+ 
						DbConstants.M4StopTableDefs[5].colName + "," +
						DbConstants.M4StopTableDefs[39].colName + "," +
						DbConstants.M4StopTableDefs[38].colName + ","+
						DbConstants.M4StopTableDefs[0].colName + ","+
						DbConstants.M4StopTableDefs[2].colName;				
				String sql = "select * from M4STOP" + orderClause;
				
				c = db.rawQuery(sql,null);
				if (c != null) {
					c.moveToFirst();
					int count = c.getCount();
					stops = new String [count];
					int totalRecordsFetchedIndex = 0;
					while (! c.isAfterLast())					{
						StringBuffer sb = new StringBuffer();
						String tmp = "STP2";
						sb.append(tmp + "|");
						for ( int j = 1; j<42; j++ ) {							
							sb.append(c.getString(j) + "|");
						}
						stops[totalRecordsFetchedIndex] = sb.toString();
						totalRecordsFetchedIndex++;
						c.moveToNext();
					}
				}
				

		} catch (Exception e) { } finally {
			
			if (c != null)
				c.close();
		}
		return stops;
	}
	
	
	/**
	 * Builds a single string from all rows sorted by columns 5, 39, 38, 0 and 2. Each row adds
	 * "STP2|" and four pipe-terminated values, with no separator between rows. Returns "" for an
	 * empty table and null if the query fails.
	 */
	public synchronized String dumpStops() {
		Cursor c = null;
		String stops = null;
		try {
			DbColumnDefs columnNames [] = DbConstants.M4StopTableDefs;
				String orderClause = " order by "+ 
				columnNames[5].colName + "," +
				columnNames[39].colName + "," +
				columnNames[38].colName + "," +
			    columnNames[0].colName + ","+
			    columnNames[2].colName;				
				
			String sql = "select " + 
				columnNames[5].colName + "," +
						columnNames[4].colName + "," +
						columnNames[38].colName + ","+
				columnNames[0].colName + ","+
				columnNames[2].colName + " from M4STOP" +
				orderClause;
				c = db.rawQuery(sql,null);				

				if (c != null) {
					c.moveToFirst();
					stops = "";
					while (! c.isAfterLast())					{
						StringBuffer sb = new StringBuffer();
						String tmp = "STP2";
						sb.append(tmp + "|");
						// Starting at 1 skips the first selected column (table column 5), so each
						// row writes only columns 4, 38, 0 and 2.
						for ( int j = 1; j<5; j++ ) {
							sb.append(c.getString(j) + "|");
						}
						
						stops += sb.toString();
						
						c.moveToNext();
					}
				}

		} catch (Exception e) { } finally {
			if (c != null)
				c.close();
		}
		return stops;
	}
	
	
	/**
	 * Matches the column at position idx against identifier and builds an M4Stop from the first
	 * matching row only. An idx outside the definitions throws, and null is returned.
	 */
	public synchronized M4Stop getStop(int idx, String identifier) {
		M4Stop stop = null;
		Vector v = null;
		Cursor c = null;
		
		try{
			String[] identifier_ = { String.valueOf(identifier) };
				String sql = "select * from M4STOP where " + DbConstants.M4StopTableDefs[idx].colName + " = ?";
				c = db.rawQuery(sql, identifier_);
				if (c != null) {          
					c.moveToFirst();
					v = getRowData(c);
					stop = new M4Stop(v);
				}
			}	catch (Exception e) {}
		finally {
			if (c != null)
				c.close();
		}
		return stop;		
	}

	
	/**
	 * Returns every row as an M4Stop, sorted by columns 5, 39, 38, 2 and 3. It returns null rather
	 * than an empty Vector when there are no rows.
	 */
	public synchronized Vector<M4Stop> listStops() {
		Vector<M4Stop> stops = null;
		M4Stop stop = null;
		Vector v = null;
		Cursor c = null;
		try {		
				String orderClause = " order by "+
						DbConstants.M4StopTableDefs[5].colName + "," +
						DbConstants.M4StopTableDefs[39].colName + "," +
						DbConstants.M4StopTableDefs[38].colName + "," +
						DbConstants.M4StopTableDefs[2].colName + "," +
						DbConstants.M4StopTableDefs[3].colName;
				String sql = "select * from M4STOP" + orderClause;
				c = db.rawQuery(sql, null);
				if (c != null) {
					c.moveToFirst();
					while (! c.isAfterLast()) {
						v = getRowData(c);
						stop = new M4Stop(v);
						if (stops == null)
							stops = new Vector<M4Stop>();
						stops.addElement(stop);
						c.moveToNext();
					}
				}

		} catch (Exception e) {} finally {
			if (c != null)
				c.close();
		}
		return stops;			
	}	
	
		
	/**
	 * Returns the rows whose column idx equals identifier, sorted by columns 2 and then 4. It
	 * returns null when no row matches.
	 */
	public synchronized Vector<M4Stop> listStopsByField(int idx, String identifier) {
		Vector<M4Stop> stops = null;
		M4Stop stop = null;
		Vector v = null;
		Cursor c = null;
		try {		
				String [] serialNumber = new String [1];
				serialNumber[0] = identifier;
				String orderClause = " order by "+
									DbConstants.M4StopTableDefs[2].colName + "," +
									DbConstants.M4StopTableDefs[4].colName;
				String sql = "select * from M4STOP where " +
						DbConstants.M4StopTableDefs[idx].colName + " = ?" + orderClause;
				c = db.rawQuery(sql, serialNumber);			
				if (c != null) {
					c.moveToFirst();
					while (! c.isAfterLast()) {
						v = getRowData(c);
						stop = new M4Stop(v);
						if (stops == null)
							stops = new Vector<M4Stop>();
						stops.addElement(stop);
						c.moveToNext();
					}
				}
 
		} catch (Exception e) { } finally {
			if (c != null)
				c.close();
		}
		return stops;	
	}	
	
		
	/**
	 * Returns all rows sorted by the column at position idx, or null if there are none.
	 */
	public synchronized Vector<M4Stop> listStopsByField(int idx) {
		Vector<M4Stop> stops = null;
		M4Stop stop = null;
		Vector v = null;
		Cursor c = null;

		try {		
			String sql = "select * from M4STOP order by " + DbConstants.M4StopTableDefs[idx].colName;
				c = db.rawQuery(sql, null);
				if (c != null) {
					c.moveToFirst();
					while (! c.isAfterLast()) {
						v = getRowData(c);
						stop = new M4Stop(v);
						if (stops == null)
							stops = new Vector<M4Stop>();
						stops.addElement(stop);
						c.moveToNext();
					}
				}

		} catch (Exception e) {} finally {
			if (c != null)
				c.close();
		}
		return stops;	
	}	
	

	/**
	 * The int and float overloads turn the number into text and pass it to the String version.
	 */
	public synchronized void update(String stopNumber, int idx, int payload) {
		update (stopNumber, idx, String.valueOf(payload));
	}

	
	public synchronized void update(String stopNumber, int idx, float payload) {
		update (stopNumber, idx, String.valueOf(payload));
	}
	
	
	/**
	 * Sets column idx on each row whose column 0 equals stopNumber. Both values are bound as
	 * parameters, and only the column name is concatenated into the SQL; if no row matches,
	 * nothing changes.
	 */
	public synchronized void update(String stopNumber, int idx, String payload) {
		try {
			String sql = "Update M4STOP set "+ DbConstants.M4StopTableDefs[idx].colName +" = ? "+
					" where " + DbConstants.M4StopTableDefs[0].colName + " = ?";
			String[] bindArgs = { payload, stopNumber };
			db.execSQL(sql, bindArgs);
		} catch (Exception e) {	}
	}
	
	
	public synchronized void delete(String id) {
		String [] idRequest = new String [1];
		idRequest [0] = String.valueOf(id);
		
		try {
			String whereClause = DbConstants.M4StopTableDefs[0].colName + " = ? ";				
			db.delete("M4STOP", whereClause, idRequest);
		} catch (Exception e) {	}
	}
	/**
	 * Removes every row whose column 4 equals id, whereas delete matches on column 0.
	 */
	public synchronized void deleteBySerialNo(String id) {
		String [] idRequest = new String [1];
		idRequest [0] = String.valueOf(id);
		
		try {
			String whereClause = DbConstants.M4StopTableDefs[4].colName + " = ? ";				
			db.delete("M4STOP", whereClause, idRequest);
		} catch (Exception e) {	}
	}
	
	
	/**
	 * Copies the cursor's current row into a Vector with one element per defined column, boxed by
	 * colType: integer and key types become Integer, real becomes Float, and anything else becomes
	 * String. For example, a row (7, "A", 1.5) typed key, text, real gives [7, "A", 1.5f]. If a
	 * read throws, the Vector holds only the columns read before it.
	 */
	private synchronized Vector getRowData(Cursor c) {
		int type;
		Vector v = new Vector();

		try {
			for ( int col=0; col<DbConstants.M4StopNumOfColumns; col++ ) {
				type = DbConstants.M4StopTableDefs[col].colType;
				switch (type) {
				case DbDefs.dbTypeIntegerKey:
				case DbDefs.dbTypeInteger:
					int payload = c.getInt(col);
					v.addElement(new Integer(payload));
					break;
				case DbDefs.dbTypeText:
					v.addElement(c.getString(col));
					break;
				case DbDefs.dbTypeReal:
					float payload3 = c.getFloat(col);
					v.addElement(new Float(payload3));
					break;
				default:
					String payload5 = c.getString(col);
					v.addElement(payload5);
					break;
				}
			}
		} catch (Exception e) {
		}

		return v;
	}
}
