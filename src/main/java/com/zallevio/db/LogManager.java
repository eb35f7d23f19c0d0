/*
 * Stores log entries in the M4LOG SQLite table. create builds the schema from the M4Log column
 * table, insert writes an M4Log's row data into columns 1 onward, and dump prints every row
 * through getRowData. insert never sets column 0.
 */
package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4Log;

import java.util.Vector;

public class LogManager extends DbManager {
	
	public LogManager() {
		super("M4LOG");
	}
	
	/**
	 * create table
	 */
	public synchronized static String create() {
		// Same layout as the item table but with no constraint, so the last column closes the
		// statement. Columns A and B give "create table M4LOG (A t, B t )".
		StringBuffer sb = new StringBuffer();
		
		try {
			sb.append("create table M4LOG (");
			for(int i=0; i < M4Log.NumOfColumns -1; i++) {
				sb.append(M4Log.TableDefs[i].colName);
				sb.append(" ");
				sb.append(DbDefs.dbTypeNames[M4Log.TableDefs[i].colType]);
				sb.append(", ");
			}
			
			int i = M4Log.NumOfColumns-1;
			
			// last column definition w/o comma
			sb.append(M4Log.TableDefs[i].colName);
			sb.append(" ");
			sb.append(DbDefs.dbTypeNames[M4Log.TableDefs[i].colType]);
			sb.append(" )");
						
		} catch(Exception e) {									
		}
		return sb.toString();
	}
	
	
	/**
	 * inserts the received data into table
	 */
	
	public synchronized void insert(M4Log log) {
		
		// Called outside the try, so any exception thrown by toRowData reaches the caller.
		Vector<?> params = log.toRowData();
		ContentValues initialValues = new ContentValues();						
		
		try {
			// Row data element i-1 goes to column i, because the row data holds no entry for
			// column 0.
			for(int i=1; i<M4Log.NumOfColumns; i++) {
				String val = params.elementAt(i-1).toString();
				initialValues.put(M4Log.TableDefs[i].colName, val);					
			}
			db.insert("M4LOG", M4Log.TableDefs[1].colName, initialValues);
			initialValues.clear();
								
		} catch (Exception e) {
		} 
		
		
	}
	
	
	/** 
	 * method to dump the content of the table
	 * @return String value
	 */
	@Override
	public synchronized String dump() {
		// Each row is printed as its values separated by spaces. A null text value makes toString
		// throw; the exception is caught, and the output built so far is returned.
		StringBuffer sb = new StringBuffer();
		Cursor c = null;
		
		try {
			c = db.rawQuery("select * from M4LOG", null);
			
			if(c != null) {
				c.moveToFirst();
				sb.append("=== Dump M4Log:" + "\n");

				while ( c.isAfterLast() == false) {
					
					Vector<?> row = getRowData(c);
					
					for(int i=0; i<row.size();i++) {
						sb.append(row.elementAt(i).toString() + " ");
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

	/**
	 * Integer columns become Integer, text becomes String, and date columns become Long. A column
	 * of any other type is skipped, which shortens the row.
	 */
	private synchronized Vector<?> getRowData(Cursor c_in) {
		Vector<Object> row = new Vector<Object>();
		try {	
			int j = 0;
			Object field;
			
			for(int i=0; i<M4Log.NumOfColumns; i++) {

				j = M4Log.TableDefs[i].colType;
				
				switch(j) {				
				case DbDefs.dbTypeInteger:				
					field = Integer.valueOf(c_in.getInt(i));
					row.addElement(field);
					break;
					
				case DbDefs.dbTypeText:
					String sh = c_in.getString(i);				
					field = sh;
					row.addElement(field);								
					break;
						
				case DbDefs.dbTypeDate:
					long ts  = c_in.getLong(i);				
					Long wrap = new Long(ts);
					row.addElement(wrap);				
					break;
					
				default:
				}	
			}
		} catch(Exception e) {
		}
		return row;
	}
}
