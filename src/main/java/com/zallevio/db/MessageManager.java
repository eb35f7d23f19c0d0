/*
 * Keeps messages in the M4MESSAGE SQLite table, with column layout from M4Message.TableDefs.
 * Pipe-separated text lines enter through add, one line at a time, or populate, which replaces the
 * whole table; fields 1 to 5 go to columns 1 to 5, and field 2 is turned into epoch milliseconds.
 * update, delete and listMessages then work on rows by the key in column 0 or ordered by column 2.
 * getRowData converts each cursor row into a Vector for the M4Message constructor. Errors are
 * swallowed and give null or no change.
 */
package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4Message;
import com.zallevio.util.M4Util;

import java.util.Date;
import java.util.Vector;

public class MessageManager extends DbManager {
	/**
	 * An interned string, so delete's lock on it is shared by every MessageManager instance, not
	 * just one.
	 */
	private static final String SyncToken = "MessageManager";

	public MessageManager() {
		super("M4MESSAGE");
	}

	public static synchronized String create() {
		StringBuffer sb;
		int i;
		sb = new StringBuffer();
		try {
			sb.append("create table M4MESSAGE (");
			for (i = 0; i < M4Message.NumOfColumns - 1; i++) {
				sb.append(M4Message.TableDefs[i].colName + " "
						+ DbDefs.dbTypeNames[M4Message.TableDefs[i].colType]
						+ ", ");
			}
			sb.append(M4Message.TableDefs[i].colName + " "
					+ DbDefs.dbTypeNames[M4Message.TableDefs[i].colType] + " )");
		} catch (Exception e) {
		}
		return (sb.toString());
	}

	/**
	 * Inserts one parsed line and reads it back by its new key, so the result includes the
	 * generated column 0. For fields "x|a|when|b|c|d", columns 1 to 5 get a, the millisecond value
	 * of when, b, c and d; field 0 is not stored.
	 */
	public synchronized M4Message add(String sLine) {
		ContentValues iVals;
		String sTemp;
		long rdx;
		int i;
		M4Message mRet;
		Cursor mCursor = null;
		Vector aRow = null;

		rdx = -1;
		mRet = null;

		iVals = new ContentValues();

		try {
			Vector row = M4Util.ParseString(sLine, "|");
			for (i = 1; i < 6; i++) {
				sTemp = row.elementAt(i).toString();
				if (i == 2) {
					// If toUnixTime returns null, getTime throws before anything is inserted, and
					// add returns null.
					Date f = M4Util.toUnixTime(sTemp);
					sTemp = String.valueOf(f.getTime());
				}
				iVals.put(M4Message.TableDefs[i].colName, sTemp);
			}
			rdx = db.insert("M4MESSAGE", M4Message.TableDefs[1].colName, iVals);
			iVals.clear();
			iVals = null;

			// A failed insert returns -1, which skips the read-back and leaves mRet null.
			if (rdx >= 0) {
				String[] whereClause = new String[1];
				String sql;

				whereClause[0] = String.valueOf(rdx);
				sql ="select * from M4MESSAGE where "
								+ M4Message.TableDefs[0].colName + " = ?";
				mCursor = db.rawQuery(sql, whereClause);

				if (mCursor != null) {
					mCursor.moveToFirst();
					aRow = getRowData(mCursor);
					mRet = new M4Message(aRow);
				}
			}

		} catch (Exception e) {
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		return (mRet);
	}

	/**
	 * values[i - 1] fills column i, so values[0] lands in column 1 and the key column is left to
	 * the database.
	 */
	public synchronized void insert(String[] values) {
		String value;
		ContentValues iVals;
		int i = 1;

		iVals = new ContentValues();
		try {
			for (i = 1; i < M4Message.NumOfColumns; i++) {
				value = values[i - 1].toString();
				iVals.put(M4Message.TableDefs[i].colName, value);
			}
			db.insert("M4MESSAGE", M4Message.TableDefs[1].colName, iVals);
			iVals.clear();
			iVals = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces the whole table. Each line is loaded on its own, so a bad line is skipped and the
	 * remaining lines are still loaded into the emptied table.
	 */
	@Override
	public synchronized void populate(String[] sLines) {
		ContentValues iVals;
		String sTemp;

		Vector row;
		int i;

		iVals = new ContentValues();

		try {
			empty();
			for (String sLine : sLines) {
				try {
				row = M4Util.ParseString(sLine, "|");
				for (i = 1; i < 6; i++) {
					sTemp = row.elementAt(i).toString();
					if (i == 2) {
						Date f = M4Util.toUnixTime(sTemp);
						// Unlike add, an unparseable date is stored as an empty string, so the
						// line is still loaded.
						if (f != null) {
							sTemp = String.valueOf(f.getTime());
						} else {
							sTemp = "";
						}
					}
					iVals.put(M4Message.TableDefs[i].colName, sTemp);
				}

				db.insert("M4MESSAGE", M4Message.TableDefs[1].colName, iVals);
				iVals.clear();
				} catch (Exception e) {
					// Clearing on failure keeps a bad line's partial values out of the next line's
					// insert.
					iVals.clear();
				}
			}
			iVals = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the timestamp as its decimal string through the String overload.
	 */
	public synchronized void update(String messageId, int row, long time_stamp) {
		update(messageId, row, String.valueOf(time_stamp));
	}

	/**
	 * row is a column index into TableDefs, not a row number. For example, update(id, 3, "v") sets
	 * column TableDefs[3] to "v" where column 0 equals id. The column name is joined into the SQL;
	 * the value and id are bound.
	 */
	public synchronized void update(String messageId, int row, String value) {
		String sQuery;
		String[] iVals = new String[2];
		iVals[0] = value;
		iVals[1] = messageId;
		try {
			sQuery = "Update M4MESSAGE set " + M4Message.TableDefs[row].colName + " = ? "
							+" where "+ M4Message.TableDefs[0].colName +" = ?";
			db.execSQL(sQuery, iVals);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Prints every column, key included, separated by spaces, one row per line.
	 */
	@Override
	public synchronized String dump() {
		Cursor cursor = null;
		Vector row;

		StringBuffer sb = new StringBuffer();
		try {
			cursor = db.rawQuery("select * from M4MESSAGE", null);
			if (cursor != null) {
				cursor.moveToFirst();
				sb.append("=== Dump M4Message:\n");
				while (!cursor.isAfterLast()) {
					row = getRowData(cursor);
					for (int i = 0; i < row.size(); i++) {
					    sb.append( row.elementAt(i) .toString()+ " ");
					}
					sb.append("\n");
					cursor.moveToNext();
				}
				sb.append("\n");
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return (sb.toString());
	}

	/**
	 * Ordered by column 2, the epoch-millisecond value written by add and populate. Returns null
	 * when the table is empty.
	 */
	public synchronized Vector<M4Message> listMessages() {
		Cursor cursor = null;
		Vector aList = null;
		M4Message mMessage;
		Vector aRow = null;

		try {
			String sql;

			sql = "select * from M4MESSAGE order by "
					+ M4Message.TableDefs[2].colName;

			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					aRow = getRowData(cursor);
					mMessage = new M4Message(aRow);
					if (aList == null) {
						aList = new Vector<M4Message>();
					}
					aList.addElement(mMessage);
					cursor.moveToNext();
				}
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return aList;
	}

	public synchronized void delete(String msgID) {
		String sWhere;
		String[] iVals = new String[1];

		iVals[0] = String.valueOf(msgID);
		synchronized (SyncToken) {
			try {
				sWhere = M4Message.TableDefs[0].colName + " = ? ";
				db.delete("M4MESSAGE", sWhere, iVals);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads columns by position in TableDefs order. A column whose type matches no case adds
	 * nothing, so later values shift down in the Vector.
	 */
	private synchronized Vector getRowData(Cursor cursor) {
		Vector aRow = new Vector();
		try {
			for (int i = 0; i < M4Message.NumOfColumns; i++) {
				// column types: 0 and 1 are integer kinds, 2 is text
				switch (M4Message.TableDefs[i].colType) {
				case DbDefs.dbTypeIntegerKey:
					aRow.addElement(new Integer(cursor.getInt(i)));
					break;

				case DbDefs.dbTypeInteger:
					aRow.addElement(new Integer(cursor.getInt(i)));
					break;

				case DbDefs.dbTypeText:
					aRow.addElement(cursor.getString(i));
					break;
				}
			}
		} catch (Exception e) {
		}
		return aRow;
	}
}
