/*
 * Describes one table column: its name, its DbDefs type code, and whether it is shown and
 * editable.
 */
package com.zallevio.db;

public class DbColumnDefs
{
	// Fields
	public String colName;	
	public int colType;
	public boolean visible;
	public boolean editable;	
	
    public DbColumnDefs( String n, int t )
	{
    	colName = n;
    	colType = t;
    	visible = true;
    	editable = false;
	}
	
	/**
	 * This constructor leaves editable at its default, false.
	 */
	public DbColumnDefs( String n, int t, boolean s )
	{
		colName = n;
    	colType = t;
    	visible = s;
	}

	public DbColumnDefs( String n, int t, boolean v, boolean e )
	{
		colName = n;
    	colType = t;
    	visible = v;
    	editable = e;
	}
}
