package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Form;
import com.zallevio.util.M4Util;

import java.util.Iterator;
import java.util.Vector;

/**
 * Table manager for M4FORM; every method is synchronized on this instance and swallows exceptions,
 * returning -1, null or a partial result instead of throwing.
 */
public class FormManager extends DbManager {

	public FormManager() {
		super("M4FORM");
	}

	/**
	 * Create the database tables
	 * @return
	 */
	public synchronized static String create()
	{
		// Column names and types come from M4Form.TableDefs, so the table layout follows that
		// array. With two columns a and b this builds "create table M4FORM (a <type>, b <type> )".
		// The last column is appended outside the loop so it gets the closing bracket instead of a
		// comma.
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("create table M4FORM (");
			int i = 0;
			for (; i < M4Form.NumOfColumns-1; i++)
				sb.append(M4Form.TableDefs[i].colName + " " + DbDefs.dbTypeNames[M4Form.TableDefs[i].colType] + ", " );
			sb.append(M4Form.TableDefs[i].colName + " " +DbDefs.dbTypeNames[M4Form.TableDefs[i].colType] + " )" );
		} catch (Exception e) {} 
		return sb.toString();
	}

	/**
	 * Insert 1 row
	 * @param fieldValue Pipe delimited string (columns)
	 * @return ID
	 */
	@Override
	public synchronized long insert(String fieldValue)
	{
		ContentValues values = new ContentValues();
		Vector datav = null;
		long newKey = -1;
		try {
			// Only fields 1 to NumOfSvrData-1 of the pipe-split line are stored. Field 0 is never
			// written, and columns from NumOfSvrData on stay unset. With NumOfSvrData 3, "0|12|x"
			// stores "12" and "x".
			datav = M4Util.ParseString(fieldValue, "|");
			for (int i = 1; i < M4Form.NumOfSvrData; i++) {
				// A line with too few fields throws here, so nothing is inserted and -1 is
				// returned.
				String s = datav.elementAt(i).toString();
				values.put(M4Form.TableDefs[i].colName, s);
			}
			newKey = db.insert("M4FORM", M4Form.TableDefs[M4Form.FORMID].colName, values);
			values.clear();
		} catch (Exception e) {			
		} 
		return newKey;
	}

	/**
	 * Add a form (only if not exists)
	 * @param formid
	 * @param line
	 * @return
	 */
	public synchronized long add(String formid, String line)
	{
		long newKey = -1;
		Cursor cursor = null;
		try {
			// A string literal is interned, so this lock is shared with any other block in the
			// process that synchronizes on "M4FORM".
			synchronized ("M4FORM") {
				String[] args = {formid};
				// The check uses column 1, but the inserted value comes from field 1 of line.
				// Callers must pass the same value in formid and in that field, or duplicates can
				// slip in.
				String sql = "select * from M4FORM where " + M4Form.TableDefs[M4Form.FORMID].colName + " = ?";
				cursor = db.rawQuery(sql, args);
				if (cursor != null) {
					if (cursor.getCount() == 0) {
						// Returns -1 both when the form already exists and when the insert fails.
						newKey = insert(line);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return newKey;
	}


	/**
	 * Replace data with a new set
	 * @param values
	 */
	@Override
	public synchronized void populate(String[] values)
	{
		ContentValues cv = new ContentValues();
		int i = 0;
		Vector datav = null;
		try {
			// Existing rows are removed first. A line that throws is skipped, and the lines after it
			// are still loaded.
			empty();
			for (String object : values) {
				try {
				datav = M4Util.ParseString(object, "|");
				for (i = 1; i < M4Form.NumOfSvrData; i++) {
					String s = datav.elementAt(i).toString();					
					cv.put(M4Form.TableDefs[i].colName, s);
				}
				db.insert("M4FORM", M4Form.TableDefs[M4Form.FORMID].colName, cv);
				} catch (Exception e) {
				}
				cv.clear();
			}
		}
		catch (Exception e) {
		}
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
		Vector datav = null;
		try {
			cursor = db.rawQuery("select * from M4FORM", null);
			if (cursor != null) {
				cursor.moveToFirst();        
				sb.append("=== Dump M4Form:\n");
				while (!cursor.isAfterLast()) {
					datav = getRowData(cursor);
					for (int i = 0; i < datav.size(); i++)
						sb.append(datav.elementAt(i).toString() + " ");
					sb.append("\n");
					cursor.moveToNext();
				}
				sb.append("\n");
			}//if
		}//try
		catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return sb.toString(); 
	}


	/**
	 * Get a form object
	 * @param formname
	 * @return
	 */
	public synchronized M4Form getForm(String formname)
	{
		M4Form form = null; 
		Cursor cursor = null;
		try {
			String[] args = {formname};
			// Matches on column 3. If several rows match, the last one read is returned. Returns
			// null when none match.
			String sql = "select * from M4FORM where " + M4Form.TableDefs[M4Form.FORMLABEL].colName + " = ?";
			cursor = db.rawQuery(sql, args); 
			if (cursor != null) {
				cursor.moveToFirst();
				Vector datav = null;
				while (!cursor.isAfterLast()) {
					datav = getRowData(cursor);
					form = new M4Form(datav);
					cursor.moveToNext();
				}
			}
		}
		catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return form;
	}

	/**
	 * Get a form object
	 * @param formsn
	 * @return
	 */
	public synchronized M4Form getForm(int formsn)
	{
		M4Form form = null; 
		Cursor cursor = null;
		try {
			String[] args = {String.valueOf(formsn)};
			// Matches on column 1, the same column that add() checks for duplicates.
			String sql = "select * from M4FORM where " + M4Form.TableDefs[M4Form.FORMID].colName + " = ?";
			cursor = db.rawQuery(sql, args); 
			if (cursor != null) {
				cursor.moveToFirst();
				Vector datav = null;
				while (!cursor.isAfterLast()) {
					datav = getRowData(cursor);
					form = new M4Form(datav);
					cursor.moveToNext();
				}
			}
		}
		catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return form;
	}

	/***
	 * Get forms by form type; any type other than "I" also matches type "B"
	 * @param formType
	 * @return
	 */
	public synchronized Vector<M4Form> getFormsByType(String formType)
	{
		Vector<M4Form> Forms = null;
		M4Form form = null; 
		Cursor cursor = null;
		try {
			String[] args;
			String sql = "";
			if ("I".equals(formType))
				args = new String[] {formType};
			else
				args = new String[] {"B", formType };

			// Both placeholders test column 4, so a row matches either bound value.
			sql = "select * from M4FORM where " + 
					M4Form.TableDefs[M4Form.FORMTYPE].colName + " = ?" + " or " + M4Form.TableDefs[M4Form.FORMTYPE].colName + " = ?";
			cursor = db.rawQuery(sql, args); 
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Vector datav = getRowData(cursor);
					form = new M4Form(datav);
					if (Forms == null)
						Forms = new Vector<M4Form>();
					Forms.addElement(form);
					cursor.moveToNext();
				}
			}
		}
		catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Returns null rather than an empty vector when no row matches.
		return Forms;
	}

	/**
	 * Get forms by form type, and for Oak Harbor with form type "I" filter them
	 * with the specified stop code: only forms with response type "1" or the code
	 * mapped from the stop code are kept. Other stop codes need no filtering.
	 * @param formType
	 * @param stopCode
	 * @return
	 */
	public synchronized Vector<M4Form> getFormsByStopType(String formType, int stopCode)
	{
		Vector<M4Form> Forms = getFormsByType(formType);
		if (Forms != null) {
			if (M4Flag.isOakHarbor()) {
				if ("I".equals(formType)) {
					String stopStr = null;
					// Only stop codes 8, 1 and 2 map to a response type. For any other code
					// stopStr stays null and every form is kept.
					if (stopCode == 8)
						stopStr = "100";
					else if (stopCode == 1)
						stopStr = "101";
					else if (stopCode == 2)
						stopStr = "102";
					// Removal goes through the iterator so the vector can shrink while it is being
					// walked.
					for (Iterator<M4Form> iterator = Forms.iterator(); iterator.hasNext();){
						M4Form form = iterator.next();
						String respType = form.getStringData(M4Form.FORMVERSION);
						if (respType != null)
							respType = respType.trim();
						if (stopStr != null) {
							// A form is kept when its response type (data index 2) is "1" or the
							// mapped code; e.g. stop code 1 keeps "1" and "101".
							if (!"1".equals(respType) && !stopStr.equals(respType)) {
								iterator.remove();
							}
						}
					}
				}
			}
		}
		return Forms;
	}


	/**
	 * Get 1 row from cursor, convert to vector type
	 * @param cursor
	 * @return
	 */
	synchronized private Vector getRowData(Cursor cursor)
	{
		Vector data = null;
		try {
			data = new Vector();
			// Reads the first NumOfSvrData columns by position, so TableDefs order must match the
			// table's column order. Type 1 yields the integer as text, e.g. 7 becomes "7". Any
			// other type adds nothing, which shifts later entries down.
			for (int i = 0; i < M4Form.NumOfSvrData; i++) {
				switch (M4Form.TableDefs[i].colType) {
				case DbDefs.dbTypeIntegerKey:
					Integer intcol = new Integer(cursor.getInt(i));
					data.addElement(intcol);
					break;
				case DbDefs.dbTypeInteger:
					String numcol = Integer.toString(cursor.getInt(i));
					data.addElement(numcol);
					break;
				case DbDefs.dbTypeText:
					String colval = cursor.getString(i);
					data.addElement(colval);
					break;
				}
			}
		} catch (Exception e) {
		}
		return data;
	}

}
