/*
 * Describes one log entry and the M4LOG table it is written to. An entry is stamped with the
 * current time when it is created. toRowData turns the entry into the string values for a table
 * row.
 */
package com.zallevio.model;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;

import java.util.Vector;

public class M4Log {
	public static final int CATEGORY_SYSTEM = 0;
	public static final int CATEGORY_DEBUG = 1;
	public static final int CATEGORY_APP = 2;
	
	public static final int SEVERITY_INFO = 0;
	public static final int SEVERITY_WARNING = 1;
	public static final int SEVERITY_ERROR = 2;
	
	public static final int TYPE_NONE = 0;
	public static final int TYPE_ACTIVITY = 1;
	public static final int TYPE_PERFORMANCE = 2;
	
	public static final String TableName = "M4LOG";
	public static final int LOGINDEX = 0;
	public static final int LOGDATE = 1;
	public static final int LOGCATEGORY = 2;
	public static final int LOGSEVERITY = 3;
	public static final int LOGTYPE = 4;
	public static final int LOGMSG = 5;
	public static final DbColumnDefs[] TableDefs = new DbColumnDefs[] {
		new DbColumnDefs("LOGINDEX", DbDefs.dbTypeIntegerKey, false, false),
		new DbColumnDefs("LOGDATE", DbDefs.dbTypeDate, false, false),
		new DbColumnDefs("LOGCATEGORY", DbDefs.dbTypeInteger, false, false),
		new DbColumnDefs("LOGSEVERITY", DbDefs.dbTypeInteger, false, false),
		new DbColumnDefs("LOGTYPE", DbDefs.dbTypeInteger, false, false),
		new DbColumnDefs("LOGMSG", DbDefs.dbTypeText, false, false),
	};
	public static final int NumOfColumns = M4Log.TableDefs.length;
	
	public int category;
	public int severity;
	public int type;
	public String msg;
	public long date;
	
	/**
	 * The constants above give the values for category, severity and type, but any int is stored
	 * as given.
	 */
	public M4Log(int category, int severity, int type, String msg)
	{
		this.category = category;
		this.severity = severity;
		this.type = type;
		this.msg = msg;
		
		// Milliseconds since the epoch at construction time, not at the time the row is written.
		date = System.currentTimeMillis(); 
	}
	
	public synchronized Vector toRowData()
	{
		// Returns five strings in the column order LOGDATE to LOGMSG; LOGINDEX, the integer key
		// column, is left out.
		Vector  v = new Vector();
		
		v.addElement(Long.toString(date));
		v.addElement(Integer.toString(category));
		v.addElement(Integer.toString(severity));
		v.addElement(Integer.toString(type));
		v.addElement(msg);
		
		return v;
	}
}
