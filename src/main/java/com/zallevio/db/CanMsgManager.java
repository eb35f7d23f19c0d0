/*
 * Stores pipe-delimited records in the M4CANMSG table and reads them back. create builds the
 * table's DDL from M4CanMsg.TableDefs and DbDefs.dbTypeNames. insert and populate split each
 * record on "|" and write fields 1 up to M4CanMsg.NumOfSvrData into the columns of the same index,
 * skipping field 0. dump, listCanMsg and getCanMsg all read every row through getRowData, which
 * converts columns by their declared type. All work goes through the shared static DbManager.db,
 * so DbManager.InitDb must run first, and errors are swallowed and show up as -1, empty output or
 * null.
 */
package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4CanMsg;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CanMsgManager extends DbManager
{
	public CanMsgManager()
	{
		super( "M4CANMSG" );
	}

	public static synchronized String create( )
	{
		StringBuffer sb = new StringBuffer();

		try
		{
			sb.append( "create table M4CANMSG (");

			int icol;
			// Every column but the last is followed by ", ", and the last one is closed with " )"
			// after the loop, so three columns a, b, c give "create table M4CANMSG (a T, b T, c T
			// )". If an exception is caught, the partial text built so far is returned.
			for (icol = 0; icol < (M4CanMsg.NumOfColumns - 1); icol++)
			{
				sb.append( M4CanMsg.TableDefs[icol].colName + " " 
						   + DbDefs.dbTypeNames[M4CanMsg.TableDefs[icol].colType] + ", ");
			}
			sb.append( M4CanMsg.TableDefs[icol].colName + " " 
					   + DbDefs.dbTypeNames[M4CanMsg.TableDefs[icol].colType] + " " + ")"  );
		}
		catch (Exception e)
		{
		}
		
		return(sb.toString());
	}
	
	@Override
	public synchronized long insert( String msgString )
	{
		ContentValues values = new ContentValues();
		int icol;
		String data;
		
		try
		{	
			Vector<String> msgdata = M4Util.ParseString( msgString, "|" );		
			
			// Field i of the record goes to column i for i from 1 to NumOfSvrData-1, and field 0
			// is ignored. A record with too few fields makes elementAt throw, so nothing is
			// inserted and -1 is returned.
			for (icol = 1; icol < M4CanMsg.NumOfSvrData; icol++)
			{
				data = msgdata.elementAt(icol);
				values.put( M4CanMsg.TableDefs[icol].colName, data );
			}	
		
			// The second argument is the nullColumnHack column, which SQLiteDatabase uses only
			// when values is empty. The result is the new row id, or -1 on failure.
			long row = DbManager.db.insert( "M4CANMSG", M4CanMsg.TableDefs[1].colName, values );
			values.clear();
			return row;
		}
		catch (Exception e)
		{
		}
		
		return(-1);
	}

	/* (non-Javadoc)
	 * @see com.zallevio.db.DbManager#populate(java.lang.String[])
	 */
	@Override
	public synchronized void populate(String[] csv)
	{
		ContentValues values = new ContentValues();
		int icsv;
		int icol;
		String data;
		
		try
		{
			// Delete existing records first
			empty();
			
			// Lines are inserted in order after the table is emptied. A line that throws is
			// skipped, and the lines after it are still inserted.
			for (icsv = 0; icsv < csv.length; icsv++)
			{
				try
				{
				Vector<String> vechar = M4Util.ParseString( csv[icsv], "|" );				
				
				for (icol = 1; icol < M4CanMsg.NumOfSvrData; icol++)
				{
					data = vechar.elementAt(icol);
					values.put( M4CanMsg.TableDefs[icol].colName, data );
				}
				
				DbManager.db.insert( "M4CANMSG", M4CanMsg.TableDefs[1].colName, values );		
				values.clear();
				}
				catch (Exception e)
				{
					// Clearing here keeps the partly filled values of a failed line out of the
					// next line's insert.
					values.clear();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/* (non-Javadoc)
	 * @see com.zallevio.db.DbManager#dump()
	 */
	@Override
	public synchronized String dump()
	{
		Cursor cursor = null;
        StringBuffer sb = new StringBuffer();
		
		try
		{
			cursor = DbManager.db.rawQuery( "select * from M4CANMSG", null );
			// On an empty table, moveToFirst leaves the cursor after the last row, so only the
			// header and the trailing blank line are returned.
			cursor.moveToFirst();
			
			sb.append( "=== Dump " + "M4CanMsg" + ":\n" );		
			while (!cursor.isAfterLast())
			{
				Vector<Object> row = getRowData( cursor );
	
				for(int j = 0; j < row.size(); j++)
				{
					// A null column value throws here, and the catch returns the text built up to
					// that point.
					sb.append( row.elementAt(j).toString() + " " );
				}
				sb.append( "\n" );
				cursor.moveToNext();
			}
			sb.append( "\n" );
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cursor != null) cursor.close();			
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns an empty list, not null, when there are no rows. If a row fails to convert, the rows
	 * read before it are returned.
	 */
	public synchronized List<M4CanMsg> listCanMsg()
	{
        List<M4CanMsg> items = new ArrayList<M4CanMsg>(); 
        Cursor cursor = null;
 
        try
        {
        	cursor = DbManager.db.rawQuery( "select * from M4CANMSG", null );    		    	    		    	
        	if (cursor != null)
        	{
        		cursor.moveToFirst();
               	while (!cursor.isAfterLast())
               	{               		
               		Vector<Object> vec = getRowData( cursor );
               		M4CanMsg item = new M4CanMsg( vec );
               		items.add( item );
               		cursor.moveToNext();
               	}
        	}
        }
        catch (Exception e)
        {
        }
        finally
        {
        	if (cursor != null) cursor.close();
        }
        
        return items;
	}
	
	/**
	 * Collects only the CANMSG_TEXT entry of each row, in query order, and returns null rather
	 * than an empty array when no rows are read.
	 */
	public synchronized String[] getCanMsg()
	{
		Vector<Object> 	vec = new Vector<Object>();
        Cursor cursor = null;
        String [] rslt = null;
 
        try
        {
        	cursor = DbManager.db.rawQuery( "select * from M4CANMSG", null );    		    	
        	    		    	
        	if (cursor != null)
        	{
        		cursor.moveToFirst();
               	while (!cursor.isAfterLast())
               	{
               		// CANMSG_TEXT indexes the vector built by getRowData, not the cursor, so it
               		// assumes no earlier column was skipped there.
               		vec.addElement( getRowData( cursor ).elementAt(M4CanMsg.CANMSG_TEXT) );
               		cursor.moveToNext();
               	}
               	if (vec.size() > 0)
               	{
               		rslt = new String[vec.size()];
                	vec.copyInto(rslt);
               	}
        	}
        }
        catch (Exception e)
        {
        }
        finally
        {
        	if (cursor != null) cursor.close();
        }
        
        return rslt;
	}
	
	/**
	 * Reads columns 0 to NumOfSvrData-1 by position, so the table's column order must match
	 * TableDefs. Integer keys become Integer and text becomes String. Any other declared type adds
	 * nothing, which shifts the indices of later entries.
	 */
	private synchronized Vector<Object> getRowData( Cursor cursor )
	{
		Vector<Object> vec = new Vector<Object>();
		
    	try
    	{
    		for (int col = 0; col < M4CanMsg.NumOfSvrData; col++)
    		{	
    			int type = M4CanMsg.TableDefs[col].colType;
    			switch (type)
       	    	{   			
           			case DbDefs.dbTypeIntegerKey:
           			{
           				int value = cursor.getInt(col);
           				Integer num = Integer.valueOf(value);
           				vec.addElement( num );
           			}	
               		break;

           			case DbDefs.dbTypeText:
           			{
           				String str = cursor.getString( col );
           				vec.addElement( str );
           			}
           			break;           		
       	   		}	
    		}
       	}
       	catch (Exception e)
       	{
       	}   		            	   	
    
		return vec;
	}
}
