/*
 * Base class for the per-table managers. It holds the single SQLiteDatabase shared by all of them,
 * plus the table name used by the generic empty, isEmpty and size queries. InitDb opens the
 * database once through DbOpenHelper and must run before any other call. close releases the
 * database and clears the reference, so a later InitDb opens it again. The create, dump, populate,
 * insert and replace members here return null, nothing or -1, and subclasses supply their own
 * versions.
 */
package com.zallevio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbManager
{
	// Fields
	public static SQLiteDatabase db;
	private String tableName;
    
    // Constructors
    public DbManager( String table )
    {
    	tableName = table;	
    }
    
    // Methods
    //////////////////////////////////////////////////////////////////////

    public static void InitDb( Context ctx )
    {
    	DbOpenHelper dbHelper;
    	
    	try
    	{
			// The null check makes repeated calls reuse the open database. If opening throws, db
			// stays null, and later calls on it fail into their own catch blocks.
			if (db == null)
	    	{
				dbHelper = new DbOpenHelper( ctx );
	    		db = dbHelper.getWritableDatabase();
	    	}
    	}
    	catch (Exception e)
    	{
    	}
    }

    //////////////////////////////////////////////////////////////////////
    
    public static void close()
    {
    	try
    	{
    		db.close();
    		db = null;
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    //////////////////////////////////////////////////////////////////////

    public void empty()
    {
    	try
    	{
    		// The table name is concatenated into the SQL, so it must be a plain identifier.
    		db.execSQL( "delete from " + tableName );
    	}
    	catch (Exception e)
    	{
    	}
    }

    public static void EmptyAll()
    {
    	try
    	{
    		db.execSQL( "delete from M4PROFILE" );
    		// The profile table is re-seeded right after it is cleared, the same way onCreate
    		// seeds it after creating the tables. An exception in any statement stops the
    		// remaining deletes.
    		ProfileManager.Init( db );
    		
    		db.execSQL( "delete from M4RETCODE" );
    		db.execSQL( "delete from M4CANMSG" );
    		db.execSQL( "delete from M4MESSAGE" );
    		
    		db.execSQL( "delete from M4STOP" );
    		db.execSQL( "delete from M4ITEM" );
    		db.execSQL( "delete from M4LOG" );

    		db.execSQL( "delete from M4FORM" );
    		db.execSQL( "delete from M4FIELD" );
    		
    		db.execSQL( "delete from M4STOPDATA" );
    		db.execSQL( "delete from M4ITEMDATA" );
    		db.execSQL( "delete from M4EXTRADATA" );
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    //////////////////////////////////////////////////////////////////////

    public boolean isEmpty()
    {
    	boolean tblEmpty = true;
    	Cursor cursor;
    	
    	try
    	{
    		// Returns true also when the query throws, for example before InitDb has run.
    		cursor = db.rawQuery( "select * from " + tableName, null );
    		if (cursor != null)
    		{
    			int nrows = cursor.getCount();
    			cursor.close();
        		if (nrows == 0) return tblEmpty;
    		}
    		tblEmpty = false;
    	}
    	catch (Exception e)
    	{    		
    	}
    	
    	return tblEmpty;
    }
    
    //////////////////////////////////////////////////////////////////////
    
    public int size()
    {
    	int nrows = 0;
    	Cursor cursor;
    	
    	try
    	{
    		// Counts rows by loading a full select. It returns 0 when the query fails.
    		cursor = db.rawQuery( "select * from " + tableName, null );
    		if (cursor != null)
    		{
    			nrows = cursor.getCount();
    			cursor.close();
    		}
    	}
    	catch (Exception e)
    	{
    	}
    	
    	return(nrows);
    }
    
    public static String create( )
    {
    	return null;
    }
    
    public String dump()
    {
    	return null;
    }

    public void populate( String[] csv )
    {
    }

    public long insert( String msgString )
    {
    	return(-1);
    }
    
    public long replace( String msgString )
    {
    	return(-1);
    }
}
