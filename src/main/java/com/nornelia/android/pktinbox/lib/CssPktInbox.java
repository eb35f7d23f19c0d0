/*
 * Keeps received packets in a one-table SQLite queue, where each row has an id that SQLite assigns
 * and the packet text. AddPacket appends rows. GetNextPackets returns the lowest ids first as
 * "id|text" strings, and the id before the first bar is what DeletePacket expects once a packet is
 * handled. Every operation locks on the TABLE_NAME constant. Because compile-time string constants
 * are interned, all instances in the process share that one lock.
 */
package com.nornelia.android.pktinbox.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CssPktInbox {
	private static final String TABLE_NAME = "PktInbox";
	private static final String DATABASE_NAME = "m4_IPackets.db";

	private static final int DATABASE_VERSION = 1;
	private OpenHelper myHelper;

	private Context myContext = null;

        public static class OpenHelper extends SQLiteOpenHelper {
			public OpenHelper(Context context) {
				super(context, DATABASE_NAME, null, DATABASE_VERSION);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				Log.w(TABLE_NAME, "Creating database");
				// The insert leaves packetid out, so SQLite fills it in because an INTEGER PRIMARY
				// KEY column stands for the rowid.
				String ddl = "CREATE TABLE " + TABLE_NAME + " (packetid INTEGER PRIMARY KEY, packetbuf TEXT)";
				db.execSQL(ddl);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
				Log.w(TABLE_NAME, 
						"Upgrading database, this will drop tables and recreate");
				// An upgrade throws away every queued packet rather than migrating it.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
				onCreate(db);
			}
		}

		public CssPktInbox( Context ctx ) {
			myContext = ctx;
			myHelper = new OpenHelper(myContext);
		}

                public long AddPacket(String p) throws SQLException {
                        long val = -1;

			try {
				synchronized (TABLE_NAME) {
					SQLiteDatabase db = myHelper.getWritableDatabase();
					SQLiteStatement stmt = db.compileStatement("insert into "+TABLE_NAME+" (packetbuf) values (?)");
					try {
						stmt.bindString(1, p);
						// executeInsert returns -1 on failure, and the empty catch below also
						// leaves val at -1. Both cases therefore reach the SQLException.
						val = stmt.executeInsert();
					} finally {
						stmt.close();
					}
				}
			}
			catch (Exception e) {}

			if (val > 0) {
				return val;
			} else {
				throw new SQLException( "Failed to insert row into "+TABLE_NAME);
			}			

		}

		public List<String> GetNextPackets(int max) throws SQLException {
			List<String> pvector = null;

			try {
				synchronized (TABLE_NAME) {
					SQLiteDatabase db = myHelper.getReadableDatabase();

					pvector = new java.util.ArrayList();

					// Ordering by packetid returns packets in insertion order, oldest first.
					Cursor cur = db.query(TABLE_NAME, new String[] { "packetid", "packetbuf" } , null, null, null, null, "packetid");
					int count = 0;

					if (cur.moveToFirst()) {
						long l = cur.getLong(0);
						String s = cur.getString(1);

						// Row id 12 with text "abc" becomes "12|abc".
						pvector.add(String.format("%d|%s", l, s) );
						count++;

						while (cur.moveToNext() && count < max) {
							l = cur.getLong(0);
							s = cur.getString(1);

							pvector.add(String.format("%d|%s", l, s) );
							count++;
						}
					}

					if (!cur.isClosed())
						cur.close();

					cur = null;
				} //end synchronized
			}
			catch (Exception e) {
				throw new SQLException( "Failed to query from "+TABLE_NAME);
			}

			return pvector;
		}

		public void DeletePacket(long[] ids) throws SQLException {
			int rowsDeleted = 0;

			try {
				synchronized (TABLE_NAME) {
					SQLiteDatabase db = myHelper.getWritableDatabase();
					StringBuffer sb = new StringBuffer();

					for (int i = 0; i < ids.length; i++) {
						if (i>0) 
							sb.append(",");
						sb.append( ids[i]);
					}

					// For ids {4, 7}, the clause is "packetid  in (4,7)".
					rowsDeleted = db.delete(TABLE_NAME, "packetid  in (" + sb.toString() + ")", null);
				}

			}
			catch (Exception e) {
				throw new SQLException( "Failed to delete rows from "+TABLE_NAME);
			}

                        String.format("DBG deleting %d returns %d", ids.length, rowsDeleted);
		}

		public void deleteAll() {
			synchronized (TABLE_NAME) {
					SQLiteDatabase db = myHelper.getWritableDatabase();
					db.delete(TABLE_NAME, null, null);
			}
		}

		public int GetPacketCount() {
			long count = 0;

			try {
				synchronized (TABLE_NAME) {
					SQLiteDatabase db = myHelper.getReadableDatabase();
					SQLiteStatement stmt = db.compileStatement("select count(*) from "+TABLE_NAME);
					try {
						count= stmt.simpleQueryForLong();
					} finally {
						stmt.close();
					}
				}
			}
			catch (Exception e){}

			// Any failure leaves count at 0, so an unreadable table reports as empty.
			return (int)count;
		}
}
