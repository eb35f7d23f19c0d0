/*
 * Holds the column type codes, the SQL type text that each code maps to, and the database name and
 * version passed to DbOpenHelper.
 */
package com.zallevio.db;

public final class DbDefs
{  
	public static final int dbTypeIntegerKey = 0;
	public static final int dbTypeInteger = 1;
	public static final int dbTypeText = 2;
	public static final int dbTypeReal = 3;
	public static final int dbTypeDate = 4;
	public static final int dbTypeTime = 5;
	public static final int dbTypeTextKey = 6;
	
	/**
	 * The array is indexed by the type codes above, so its order must match them. Date and time
	 * columns are stored as integers.
	 */
	public static final String[] dbTypeNames = {  "integer primary key",
                                                  "integer",
                                                  "text",
                                                  "real",
                                                  "integer",
                                                  "integer",
                                                  "text primary key" };
	
    public static final String dbName = "ZalleVio";
    public static final int dbVersion = 1;    
}
