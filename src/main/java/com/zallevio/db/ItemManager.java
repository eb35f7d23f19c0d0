/*
 * Stores item records in the M4ITEM SQLite table, with its schema built from the M4Item column
 * table and its rows loaded from pipe-separated message strings. insert, replace and populate
 * parse a message and copy message field i into column i, for i from 1 up to NumOfSvrData-1. Reads
 * go through getRowData, which turns the cursor's current row into a Vector whose element types
 * follow each column's declared type. Rows are addressed by the serial number and line number
 * columns. Every method is synchronized, and errors are caught inside, giving -1, null or partial
 * output instead of an exception.
 */
package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4Item;
import com.zallevio.util.M4Util;

import java.util.Vector;

public class ItemManager extends DbManager {
	
	public ItemManager() {
		super("M4ITEM");
	}

	/**
	 * create table statement
	 */
	public synchronized static String create() {
		// Each column is written as "name type, " from TableDefs and dbTypeNames. The last column
		// also ends in a comma because the unique(item index, serial no, line no) table constraint
		// follows it. With two columns A and B the result is "create table M4ITEM (A t, B t,
		// unique( ... ) )".
		StringBuffer sb = new StringBuffer();
		
		try {
			sb.append("create table M4ITEM (");
			// Covers columns 0 to NumOfColumns-2 only; the last column is added after the loop so
			// the constraint can follow it.
			for(int i=0; i < M4Item.NumOfColumns -1; i++) {
				sb.append(M4Item.TableDefs[i].colName);
				sb.append(" ");
				sb.append(DbDefs.dbTypeNames[M4Item.TableDefs[i].colType]);
				sb.append(", ");
			}
				
			int i = M4Item.NumOfColumns-1;
			// last column definition followed by the unique constraint
			sb.append(M4Item.TableDefs[i].colName);
			sb.append(" ");
			sb.append(DbDefs.dbTypeNames[M4Item.TableDefs[i].colType]);
			sb.append(", ");
				
			sb.append(" unique( ");
			sb.append(M4Item.TableDefs[M4Item.ITM_FIELD_ITEMINDEX].colName);
			sb.append(", ");
			sb.append(M4Item.TableDefs[M4Item.ITM_FIELD_SERIALNO].colName);
			sb.append(", ");
			sb.append(M4Item.TableDefs[M4Item.ITM_FIELD_LINENO].colName);
			sb.append(" )");
			sb.append(" )");
							
		} catch(Exception e) {									
		}
		return sb.toString();
	}
		
	/** 
	 * method to dump the content of the table
	 * @return String value
	 */
	@Override
	public synchronized String dump() {
		// Writes one line per row as "i:colName=value_" for each column. getRowData only supplies
		// the column count, and the values are read straight from the cursor as text. On an empty
		// table isAfterLast is true at once, so only the header and a blank line are returned.
		StringBuffer sb = new StringBuffer();
		Cursor c = null;
		
		try {
			c = db.rawQuery("select * from M4ITEM", null);
			
			if(c != null) {
				c.moveToFirst();
				sb.append("=== Dump M4Item:" + "\n");

				while ( c.isAfterLast() == false) {
					Vector<?> row = getRowData(c);
					for(int i=0; i<row.size();i++) {
						String val = c.getString(i);
						sb.append(i+":"+M4Item.TableDefs[i].colName + "=" + val + "_");						
					}
					sb.append("\n");
					c.moveToNext();
				}
				sb.append("\n");
				
			}
		} catch(Exception e) {									
		} finally {
            if(c != null) c.close();
		}	
		return sb.toString();
	}
	
	/*
	 * dump all the items in a compressed format,
	 * one entry per row: ITM2|<column 1>|<column 2>|...|
	 * */
	public synchronized String[] items() {
		
		// The array is sized from getCount, so each row fills one slot. An exception before the
		// allocation leaves the result null, and an empty table gives an empty array.
		Cursor c = null;
		String[] res = null;
		
		try {
			c = db.rawQuery("select * from M4ITEM", null);
			
			if(c != null) {
				c.moveToFirst();
				
				int icount = c.getCount();
				res = new String[icount];
		
				int i = 0;
				while (!c.isAfterLast()) {
					Vector<?> row = getRowData(c);
					StringBuffer sb = new StringBuffer("ITM2|");
					
					// Starts at column 1, so column 0 is left out and the "ITM2|" tag leads
					// instead. A row holding 7, "A", "B" becomes "ITM2|A|B|".
					for(int j=1; j<row.size();j++) {
						String val = c.getString(j);
						sb.append(val+"|");
					}
					
					res[i] = sb.toString();
					
					c.moveToNext();
					i++;
				}
				
			}
			
		} catch(Exception e) {									
		} finally {
            if(c != null) c.close();
		}	
		return res;		
	}
	
	
	/**
	 *
	 * @param field to search
	 * @param value to match
	 * @return all the items that match the field-value combination 
	 */
	public synchronized Vector<M4Item> listByField(int field, int value) {			
		return this.listByField(field, String.valueOf(value));
	}

	public synchronized Vector<M4Item> listByField(int field, float value) {			
		return this.listByField(field, String.valueOf(value));
	}
	
	/**
	 * field indexes TableDefs to pick the column name placed into the SQL. value is bound as a
	 * text parameter, so the int and float overloads compare their String.valueOf form. Matches
	 * are ordered by serial number, then line number.
	 */
	public synchronized Vector<M4Item> listByField(int field, String value) {	
		Cursor c = null;
		Vector<M4Item> items = null;
		
		try {
			String[] args = {value};
			
			String sql = "select * from M4ITEM where " + 
					M4Item.TableDefs[field].colName + " = ? order by " + 
					M4Item.TableDefs[M4Item.ITM_FIELD_SERIALNO].colName + "," + M4Item.TableDefs[M4Item.ITM_FIELD_LINENO].colName;				
			
			c = db.rawQuery(sql, args);
			
			if(c != null) {
				c.moveToFirst();
				while ( c.isAfterLast() == false) {
					Vector<?> row = getRowData(c);
					M4Item item = new M4Item(row);
					// The vector is created only when the first row arrives, so no match, or an
					// error before that row, returns null rather than an empty vector.
					if( items == null) items = new Vector<M4Item>();
					items.addElement(item);
					c.moveToNext();
				}
			}
			
		} catch(Exception e) {									
		} finally {
            if(c != null) c.close();
		}	
		
		return items;		
	}
	
	/**
	 * updates one field of the item identified by serialNo and lineNo
	 */
	public synchronized void update(String serialNo, String lineNo, int fieldNumber, int value) {
		this.update(serialNo, lineNo, fieldNumber, String.valueOf(value));
	}
	
	public synchronized void update(String serialNo, String lineNo, int fieldNumber, float value) {
		this.update(serialNo, lineNo, fieldNumber, String.valueOf(value));	
	}
		
	/**
	 * The three values are bound in the order value, serialNo, lineNo, matching the three
	 * placeholders. execSQL reports no row count, so when no row matches, nothing changes and
	 * nothing is inserted.
	 */
	public synchronized void update(String serialNo, String lineNo, int fieldNumber, String value) {
	
		try {
			String[] update_args = {value, serialNo, lineNo};
			
			String sql = "Update M4ITEM set " + 
					M4Item.TableDefs[fieldNumber].colName + " = ? " + 
					" where " + M4Item.TableDefs[M4Item.ITM_FIELD_SERIALNO].colName + 
					" = ? AND " + M4Item.TableDefs[M4Item.ITM_FIELD_LINENO].colName + " = ?";
			
			db.execSQL(sql, update_args);			
		} catch(Exception e) {									
		}
	}
		
	@Override
	public synchronized long replace(String msgString) {
		// Looks up a row by message fields 1 and 2 (serial and line). If one exists, its
		// first-column value goes into the item-index column and the message fields are written
		// over it through db.replace. If not, the message is handed to insert.
		ContentValues initialValues = new ContentValues();
		long rowID = -1;
		Cursor c = null;
		
		try {
			// Locks on an interned string literal, so any other code synchronizing on the same
			// literal is excluded as well as other callers of this instance.
			synchronized("M4ITEM") {
					
				Vector<?> params = M4Util.ParseString(msgString,"|");
				
				String[] whereParams = new String[2];
				whereParams[0] = (String) params.elementAt(1); // serial number
				whereParams[1] = (String) params.elementAt(2); // line number
				 
				String whClause = M4Item.TableDefs[M4Item.ITM_FIELD_SERIALNO].colName + " = ? AND " + M4Item.TableDefs[M4Item.ITM_FIELD_LINENO].colName + " = ?";
				
				String sql = "select * from M4ITEM where " + whClause;
				
				c = db.rawQuery(sql, whereParams);
				
				if(c != null && c.getCount() > 0) {
					c.moveToFirst();						
					int id = c.getInt(0);
					
					initialValues.put(M4Item.TableDefs[M4Item.ITM_FIELD_ITEMINDEX].colName, Integer.valueOf(id));
					
					// A message with fewer than NumOfSvrData fields makes elementAt throw. The
					// exception is caught, and -1 is returned.
					for(int i=1; i<M4Item.NumOfSvrData; i++) {
						String val = params.elementAt(i).toString();
						initialValues.put(M4Item.TableDefs[i].colName, val);
					}
					
					rowID = db.replace("M4ITEM", M4Item.TableDefs[M4Item.ITM_FIELD_SERIALNO].colName, initialValues);
					initialValues.clear();
					
					// This path returns the row id from db.replace, or -1 if it fails.
					return rowID;
				}
				
				// insert
				rowID = this.insert(msgString);	
			}
			
		} catch (Exception e) {
		} finally {
            if(c != null) c.close();
		}
		return rowID;
	}

	@Override
	public synchronized long insert(String msgString) {
		// Message field i is stored in column i for i from 1 up to NumOfSvrData-1.
		ContentValues initialValues = new ContentValues();
		long rowID = -1;
		
		try {
				
			Vector<?> params = M4Util.ParseString(msgString,"|");
			
			// insert
			// Column 0 is never written here. Returns -1 if parsing or the insert fails.
			for(int i=1; i<M4Item.NumOfSvrData; i++) {
				String val = params.elementAt(i).toString();
				initialValues.put(M4Item.TableDefs[i].colName, val);					
			}
			
			rowID = db.insert("M4ITEM", M4Item.TableDefs[M4Item.ITM_FIELD_SERIALNO].colName, initialValues);
			initialValues.clear();
								
		} catch (Exception e) {
		} 
		return rowID;
	}
	

	@Override
	public synchronized void populate(String[] msgStrings) {
		ContentValues initialValues = new ContentValues();
		
		try {
			// The table is emptied first, so afterwards it holds only these messages. A message that
			// fails is skipped, and the messages after it are still loaded.
			empty();
			
			for(String ms : msgStrings) {			
				try {
				Vector<?> params = M4Util.ParseString(ms,"|");			
				for(int i=1; i<M4Item.NumOfSvrData; i++) {
					String val = params.elementAt(i).toString();
					initialValues.put(M4Item.TableDefs[i].colName, val);					
				}
				db.insert("M4ITEM", M4Item.TableDefs[M4Item.ITM_FIELD_SERIALNO].colName, initialValues);
				} catch (Exception e) {
				}
				// Cleared even after a failed message, so values from a partly read message do not
				// carry into the next row.
				initialValues.clear();
			}			
		} catch (Exception e) {
		}
	}
	
	/*
	 * 
	 * returns: the number of deleted rows
	 * */
	public synchronized int delete(String serialNo, String lineNo) {
		// Returns the number of rows matching both serial and line (0 if none), or -1 if the
		// delete throws.
		long rowsDeleted = -1;
		
		try {
			String[] whereParams = new String[2];
			whereParams[0] = serialNo;
			whereParams[1] = lineNo;
			 
			String whClause = M4Item.TableDefs[M4Item.ITM_FIELD_SERIALNO].colName + " = ? AND " + M4Item.TableDefs[M4Item.ITM_FIELD_LINENO].colName + " = ?";
			rowsDeleted = db.delete("M4ITEM", whClause, whereParams);
			
		} catch(Exception e) {
		}
		return (int) rowsDeleted;
	}
	
	/**
	 * Integer keys become Integer, text becomes String, real becomes Float, and plain integer
	 * columns become their String form. A column of any other type adds nothing, so the Vector can
	 * be shorter than NumOfColumns, and later elements then no longer sit at their column index.
	 * An exception part way returns the columns read so far.
	 */
	private synchronized Vector<?> getRowData(Cursor c_in) {
		Vector<Object> row = new Vector<Object>();
		try {
			
			int j = 0;
			Object field;
			
			for(int i=0; i<M4Item.NumOfColumns; i++) {
				j = M4Item.TableDefs[i].colType;
				
				switch(j) {				
				case DbDefs.dbTypeIntegerKey:				
					field = Integer.valueOf(c_in.getInt(i));
					row.addElement(field);
					break;
					
				case DbDefs.dbTypeText:
					String sh = c_in.getString(i);				
					field = sh;
					row.addElement(field);
					break;
						
				case DbDefs.dbTypeReal:
					float f  = c_in.getFloat(i);				
					Float wrap = new Float(f);
					row.addElement(wrap);
					break;
				
				case DbDefs.dbTypeInteger:
					String si = Integer.toString(c_in.getInt(i));
					row.addElement(si);					
					break;
					
				default:
				}	
			}
		} catch(Exception e) {
		}
		return row;
	}	


}
