/*
 * Keeps an outgoing packet queue in a local SQLite table, storing each packet as one text row
 * keyed by an id that SQLite assigns. Callers add channel|payload strings, read the oldest rows
 * back as id|text strings ordered by id, then delete them by id once handled. Every table access
 * is serialized on the table-name constant. Failures in add, read and delete surface as
 * java.sql.SQLException.
 */
package com.nornelia.android.pktoutbox.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CssPktOutbox {

	private static final String DATABASE_NAME = "m4_OPackets.db";

	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_NAME = "PktOutbox";
	
	private Context myContext=null;

	private OpenHelper myHelper=null;
	
    public CssPktOutbox(Context context) {
    	myContext=context;
    	myHelper=new OpenHelper(myContext);
    }

    public long AddPacket(String channelid, String pktbuf) throws SQLException {
    	String pktstr = new String(channelid+"|"+pktbuf);
    	try {
    		long rowId=-1;
    		// The lock is the interned string constant, so all instances of this class share one
    		// monitor.
    		synchronized (TABLE_NAME) {
    		   SQLiteDatabase db=myHelper.getWritableDatabase();

               SQLiteStatement statement =db.compileStatement("insert into PktOutbox (packetbuf) values (?)");
               try {
                   statement.bindString(1, pktstr);

                   rowId = statement.executeInsert();
               } finally {
                   statement.close();
               }
       	  
    		}
    		// Ids in the INTEGER PRIMARY KEY column start at 1, so a non-positive result means the
    		// insert did not take.
    		if (rowId > 0)
    			return rowId;
    	} catch (Exception err) {
    		
    	}
       // Errors caught above and a failed insert both end here as this exception.
       throw new SQLException("Failed to insert row into " + TABLE_NAME);
    }
    
    public List<String> GetNextPackets(int count) throws SQLException {
    	try {
    		
    		synchronized (TABLE_NAME) {
				SQLiteDatabase db = myHelper.getReadableDatabase();
				List<String> pktBufs = new ArrayList<String>();

				Cursor cursor = db.query(TABLE_NAME, 
									    new String[] {"packetid", "packetbuf"},   // The columns to return
									    null,     // The columns for the WHERE clause
									    null,  // The values for the WHERE clause
									    null,      // don't group the rows
									    null,      // don't filter by row groups
									    "packetid"      // The sort order
									);
				// The count check runs after a row is added, so at least one row comes back when
				// the table is not empty; a count of 0 or 1 both yield one row, and 3 on a
				// five-row table yields the three lowest ids.
				int counter=0;
				if (cursor.moveToFirst()) {
					do {
					    long pktid = cursor.getLong(0);
						String pktbuf = cursor.getString(1);
						// Formatted as id|packetbuf, and packetbuf itself starts with the channel
						// id, e.g. 7|DATA|payload.
						String pkt = String.format("%d|%s", pktid, pktbuf);
						pktBufs.add(pkt);
						if(++counter>=count)
						   break;
					} while (cursor.moveToNext()==true);
				}
				if (cursor.isClosed()==false)
 				    cursor.close();
				
				return pktBufs;
			} 	        	
    	} catch (Exception err) {
    		
    	}
        throw new SQLException("Failed to query from " + TABLE_NAME);
    }
    
    public void DeletePacket(long [] pktids) throws SQLException {
    	try {
    		synchronized (TABLE_NAME) {
				SQLiteDatabase db = myHelper.getWritableDatabase();

				//------ build where clause
				StringBuffer sbPkts = new StringBuffer();
				// Ids are joined into a comma list for an IN clause, e.g. {3,4} gives packetid in
				// (3,4).
				for (int i=0; i<pktids.length; i++) {
					if (i>0)
						sbPkts.append(",");
					sbPkts.append(pktids[i]);
				}

				int deleted = db.delete(TABLE_NAME,   // The table to delete from
						                "packetid  in (" + sbPkts.toString() + ")",   // The WHERE clause
						                null);          // no where clause arguments
				String.format("DBG deleting %d returns %d", pktids.length, deleted);
			} 	        	
    		return;
    	} catch (Exception err) {
    		
    	}
        throw new SQLException("Failed to delete rows from " + TABLE_NAME);
    }

    public void deleteAll() {
    	try {
    		synchronized (TABLE_NAME) {
				SQLiteDatabase db = myHelper.getWritableDatabase();

				db.delete(TABLE_NAME, null, null);
    		}
    	} catch (Exception err) {
    		
    	}
    }

    /**
     * Returns 0 when the query fails, the same as for an empty table.
     */
    public int GetPacketCount() {		
    	int count=0;
	    try {
	    	synchronized (TABLE_NAME) {
		    	SQLiteDatabase db = myHelper.getReadableDatabase();
		    	SQLiteStatement statement = db.compileStatement("select count(*) from PktOutbox");

		    	try {
		    		long cnt = statement.simpleQueryForLong();
		    		count = (int)cnt;
		    	} finally {
		    		statement.close();
		    	}
	    	}
	    } catch (Exception err) {
	    	
	    }
	    return count;
    }

    /**
     * Creates the PktOutbox table on first open; its id column is an INTEGER PRIMARY KEY, so
     * SQLite assigns ids on insert.
     */
    public static class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context) {
		    super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		   Log.w(TABLE_NAME, "Creating database");
		   db.execSQL("CREATE TABLE " + TABLE_NAME + " (packetid INTEGER PRIMARY KEY, packetbuf TEXT)");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		   // Any version change drops the table and recreates it empty, discarding queued packets.
		   Log.w(TABLE_NAME, "Upgrading database, this will drop tables and recreate");
		   db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		   onCreate(db);
		}
    }
}
