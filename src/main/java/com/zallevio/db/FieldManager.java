/*
 * Stores field records in M4FIELD and reads them back by code. In each incoming pipe-delimited
 * record, the first three fields are kept as parsed and every later field is joined into one
 * metadata string. The values from index 1 on are then written under their TableDefs column names.
 * getFields selects the rows whose column 1 equals a code, ordered by column 2, and getRowData
 * turns each row into strings that an M4Field is built from. All access goes through the shared
 * DbManager.db, and errors are swallowed.
 */
package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4Field;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.Vector;

public class FieldManager extends DbManager
{
	public FieldManager()
	{
		super( "M4FIELD" );
	}

	public static synchronized String create( )
	{
		StringBuffer sb = new StringBuffer();

		try
		{
			sb.append( "create table M4FIELD (");

			int icol;
			for (icol = 0; icol < (M4Field.NumOfColumns - 1); icol++)
			{
				sb.append( M4Field.TableDefs[icol].colName + " " 
						   + DbDefs.dbTypeNames[M4Field.TableDefs[icol].colType] + ", ");
			}
			sb.append( M4Field.TableDefs[icol].colName + " " 
					   + DbDefs.dbTypeNames[M4Field.TableDefs[icol].colType] + " " + ")"  );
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
		long id = -1;
		StringBuffer metadata;
		
		// String literals are interned, so this lock is shared with any code that synchronizes on
		// the same literal.
		synchronized ("M4FIELD")
		{
			try
			{
				Vector<String> rec = M4Util.ParseString( msgString, "|" );
				// Everything after the first three columns is kept as one metadata string
				metadata = new StringBuffer();
				// For example, "A|B|C|x|y" gives the metadata "x|y|", with each piece followed by
				// "|". A record with fewer than three fields throws at elementAt, and -1 is
				// returned.
				for (int icol = 3; icol < rec.size(); icol++)
				{
					metadata.append( rec.elementAt(icol) + "|" );
				}
				
				Vector<String> values2db = new Vector<String>();
				values2db.addElement( rec.elementAt(0) );
				values2db.addElement( rec.elementAt(1) );
				values2db.addElement( rec.elementAt(2) );
				values2db.addElement( metadata.toString() );			
				
				int icol;
				// values2db holds four entries, so with index 0 skipped this writes entries 1 to
				// 3. A NumOfSvrData above 4 throws, and nothing is inserted.
				for (icol = 1; icol < M4Field.NumOfSvrData; icol++)
				{
					String col = M4Field.TableDefs[icol].colName;
					String val = values2db.elementAt(icol).toString();
					values.put( M4Field.TableDefs[icol].colName, val );
				}
				// Returns the row id from SQLiteDatabase.insert, or -1 when that insert fails or
				// an exception was swallowed.
				id = DbManager.db.insert( "M4FIELD", M4Field.TableDefs[1].colName, values );
				values.clear();
			}
			catch (Exception e)
			{
			}					
		}
		return(id);
	}
	
	/* (non-Javadoc)
	 * @see com.zallevio.db.DbManager#populate(java.lang.String[])
	 */
	@Override
	public synchronized void populate(String[] csv)
	{
		ContentValues values = new ContentValues();
		StringBuffer metadata;
		
		// Unlike CanMsgManager.populate, this does not empty the table first. The single try means
		// one bad line stops the loop, and the lines before it stay inserted.
		try
		{
			int nLines = csv.length;
			// line runs from 1 to nLines, so csv[line-1] walks the whole array from index 0.
			for (int line = 1; line <= nLines; line++)
			{
				Vector<String> rec = M4Util.ParseString( csv[line-1], "|" );														
				
				metadata = new StringBuffer();
				for (int icol = 3; icol < rec.size(); icol++)
				{
					metadata.append( rec.elementAt(icol) + "|" );
				}
				
				Vector<String> values2db = new Vector<String>();
				values2db.addElement( rec.elementAt(0) );
				values2db.addElement( rec.elementAt(1) );
				values2db.addElement( rec.elementAt(2) );
				values2db.addElement( metadata.toString() );			
				
				int icol;
				for (icol = 1; icol < M4Field.NumOfSvrData; icol++)
				{
					String col = M4Field.TableDefs[icol].colName;
					String val = values2db.elementAt(icol).toString();
					values.put( M4Field.TableDefs[icol].colName, val );
				}
								
				DbManager.db.insert( "M4FIELD", M4Field.TableDefs[1].colName, values );
				values.clear();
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
        	cursor = DbManager.db.rawQuery( "select * from M4FIELD", null );
        	if (cursor != null)
        	{        		
        		cursor.moveToFirst();
        		
        		sb.append( "=== Dump " + "M4Field" + ":\n" );		
        		while (!cursor.isAfterLast())
        		{
        			Vector<Object> rec = getRowData( cursor );
            
        			for(int j = 0; j < rec.size(); j++)
        			{
        				// Each value is labelled with TableDefs[j].colName. The labels line up
        				// only while every column has a type that getRowData handles.
        				sb.append( M4Field.TableDefs[j].colName + "=" + rec.elementAt(j).toString() + "\n" );
        			}
        			sb.append( "\n" );
        			cursor.moveToNext();
        		}
        		sb.append( "\n" );
        	}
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
	 * Returns null, not an empty list, when no row matches or the query fails before the first row
	 * is added. The code is passed as a bound ? argument rather than spliced into the SQL.
	 */
	public synchronized ArrayList<M4Field> getFields( String code )
	{
		ArrayList<M4Field> items = null;		
        Cursor cursor = null;
 
		try
        {
			String[] args = { String.valueOf(code) };
	    	
			cursor = db.rawQuery( "select * from M4FIELD"
						  		  + " where " + M4Field.TableDefs[1].colName   + " = ?"
						  		  + " order by " + M4Field.TableDefs[2].colName,
						  		  args );
        	
        	if (cursor != null)
        	{
        		cursor.moveToFirst();
               	while (!cursor.isAfterLast())
               	{               		
               		Vector<Object> rec = getRowData( cursor );
               		M4Field rec2use = new M4Field( rec );
               		
               		if (items == null)
               		{
               			items = new ArrayList<M4Field>();
               		}               	
               		items.add( rec2use );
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
	 * Unlike the CanMsgManager version, both integer types come back as decimal strings, so every
	 * entry is a String or null. Columns of any other type are skipped.
	 */
	private synchronized Vector<Object> getRowData( Cursor cursor )
	{    		
		Vector<Object> vec = new Vector<Object>();
		
    	try
    	{
    		for (int col = 0; col < M4Field.NumOfSvrData; col++)
    		{	
    			int type = M4Field.TableDefs[col].colType;
    			switch (type)
       	    	{   			
           			case DbDefs.dbTypeIntegerKey:
           			{
           				int value = cursor.getInt(col);
           				vec.addElement( Integer.toString(value) );
           			}	
               		break;   			
           			case DbDefs.dbTypeInteger:
           			{
           				int value = cursor.getInt(col);
           				vec.addElement( Integer.toString(value));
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
