/*
 * Stores and queries media records in the M4MEDIA SQLite table, whose column names and types come
 * from M4Media.TableDefs, and turns cursor rows into M4Media objects. The static create builds the
 * table's DDL; insert, the delete overloads and deleteStopMedia change rows; get, the has methods
 * and the list methods read them. Every reader passes its cursor through getRowData, which yields
 * a Vector in column order for the M4Media constructor. All instance methods are synchronized on
 * the instance, and get() hands out one lazily built shared instance. Exceptions are swallowed, so
 * callers see -1, null, false or an empty string instead.
 */
package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4Media;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MediaManager extends DbManager {
	private static MediaManager instance = null;

	/**
	 * Lazily creates the shared instance under the class lock, so concurrent first calls get the
	 * same object. The constructor stays public, so separate instances can still be made.
	 */
	public static synchronized MediaManager get() {
		if (MediaManager.instance == null) {
			MediaManager.instance = new MediaManager();
		}
		return MediaManager.instance;
	}

	public MediaManager() {
		super("M4MEDIA");
	}

	/**
	 * Builds the DDL without touching the database. For three columns it appends "c0 t0, c1 t1, "
	 * in the loop and then "c2 t2 )" after it.
	 */
	public static synchronized String create() {
		StringBuffer sb;
		int i;

		sb = new StringBuffer();
		try {
			sb.append("create table M4MEDIA (");
			for (i = 0; i < M4Media.NumOfColumns - 1; i++) {
				sb.append(M4Media.TableDefs[i].colName + " "
						+ DbDefs.dbTypeNames[M4Media.TableDefs[i].colType]
						+ ", ");
			}
			// The loop stops one short so that i names the last column here, which is closed with
			// " )" instead of a trailing comma.
			sb.append(M4Media.TableDefs[i].colName + " "
					+ DbDefs.dbTypeNames[M4Media.TableDefs[i].colType]
					+ " )");
		} catch (Exception e) {
		}
		return (sb.toString());
	}

	/**
	 * values[i - 1] fills column i, so column 0 (the key) is left to the database: values[0] goes
	 * to column 1, values[1] to column 2, and so on. Returns the new row id, or -1 if the insert
	 * fails or values is too short.
	 */
	public synchronized long insert(String[] values) {
		String value;
		ContentValues iVals;
		int i = 1;
		long rdx = -1;

		iVals = new ContentValues();
		try {
			for (i = 1; i < M4Media.NumOfColumns; i++) {
				value = values[i - 1].toString();
				iVals.put(M4Media.TableDefs[i].colName, value);
			}
			// MEDIA_TS is passed as the column that may be set to NULL when the value set is
			// empty.
			rdx = db.insert("M4MEDIA", M4Media.TableDefs[M4Media.MEDIA_TS].colName, iVals);
			iVals.clear();
			iVals = null;
		} catch (Exception e) {
		}
		return (rdx);
	}

	/**
	 * Looks up a row by its MEDIA_INDEX value; returns null if the query throws.
	 */
	public synchronized M4Media get(String mediaURL) {
		Cursor cursor = null;
		Vector row;
		// String literals are interned, so this lock is shared with any code that synchronizes on
		// the same literal.
		synchronized ("M4MEDIA") {
			M4Media m4Media = null;
			try {
				String[] whereClause = new String[1];
				String sql;
				whereClause[0] = mediaURL;
				sql = "select * from M4MEDIA where "
						+ M4Media.TableDefs[M4Media.MEDIA_INDEX].colName + " = ?";
				cursor = db.rawQuery(sql, whereClause);
				if (cursor != null) {
					cursor.moveToFirst();
					row = getRowData(cursor);
					m4Media = new M4Media(row);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return m4Media;
		}
	}

	/**
	 * Writes one line per row as name=value pairs, starting at column 1 so the key is left out.
	 */
	@Override
	public synchronized String dump() {
		Cursor cursor = null;
		Vector row;
		int i;

		StringBuffer sb = new StringBuffer();
		try {
			cursor = db.rawQuery("select * from M4MEDIA", null);
			if (cursor != null) {
				cursor.moveToFirst();
				sb.append("=== Dump M4Media:\n");
				while (!cursor.isAfterLast()) {
					row = getRowData(cursor);
					for (i = 1; i < row.size(); i++) {
						sb.append( M4Media.TableDefs[i].colName + "=" + row.elementAt(i) + " ");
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
	 * Deletes every row whose MEDIA_TS is below lastTick; the tick is bound as a string parameter.
	 */
	public synchronized void delete(long lastTick) {
		String sWhere;
		String[] iVals = new String[1];

		iVals[0] = String.valueOf(lastTick);
		try {
			sWhere = M4Media.TableDefs[M4Media.MEDIA_TS].colName + " < ? ";
			db.delete("M4MEDIA", sWhere, iVals);
		} catch (Exception e) {
		}
	}

	public synchronized void delete(String mediaURL) {
		String sWhere;
		String[] iVals = new String[1];

		iVals[0] = mediaURL;
		try {
			sWhere = M4Media.TableDefs[M4Media.MEDIA_INDEX].colName + " = ? ";
			db.delete("M4MEDIA", sWhere, iVals);
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the rows that listStopMedia finds for the trip by passing each item's index to
	 * delete. The null check is needed because listStopMedia returns null when nothing matches.
	 */
	public synchronized void deleteStopMedia(String sTrip) {
		List<M4Media> mList;
		mList = listStopMedia(sTrip);
		if (mList != null) {
			for (M4Media item : mList) {
				delete(item.index);
			}
		}
	}

	/**
	 * Binds route to the MEDIA_REFTYPE column and trip to MEDIA_REFNAME, and reports whether any
	 * row matches. A null cursor or any exception gives false.
	 */
	public synchronized boolean hasRoute(int route, String trip) {
		Cursor cursor = null;
		boolean bRet = true;
		try {
			String[] whereClause = new String[2];
			String sql;
			whereClause[0] = String.valueOf(route);
			whereClause[1] = trip;

			sql = "select * from M4MEDIA where "
					+ M4Media.TableDefs[M4Media.MEDIA_REFTYPE].colName + " = ? AND "
					+ M4Media.TableDefs[M4Media.MEDIA_REFNAME].colName + " = ?";
			cursor = db.rawQuery(sql, whereClause);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					bRet = true;
				} else {
					bRet = false;
				}
			} else {
				bRet = false;
			}
		} catch (Exception e) {
			bRet = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return (bRet);
	}

	/**
	 * Answers from the MEDIA_REFNAME match alone: only trip is bound in the query.
	 */
	public synchronized boolean hasStop(int route, String trip) {
		Cursor cursor = null;
		boolean bRet = true;
		try {
			String[] whereClause = new String[1];
			String sql;

			whereClause[0] = trip;
			sql = "select * from M4MEDIA where "
					+ M4Media.TableDefs[M4Media.MEDIA_REFNAME].colName + " = ?";
			cursor = db.rawQuery(sql, whereClause);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					bRet = true;
				} else {
					bRet = false;
				}
			} else {
				bRet = false;
			}
		} catch (Exception e) {
			bRet = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return (bRet);
	}

	/**
	 * Like hasRoute, but also needs MEDIA_ITEMNO to equal media_id.
	 */
	public synchronized boolean hasItem(int route, String trip, String media_id) {
		Cursor cursor = null;
		boolean bRet = true;
		try {
			String[] whereClause = new String[3];
			String sql;
			whereClause[0] = String.valueOf(route);
			whereClause[1] = trip;
			whereClause[2] = media_id;
			sql = "select * from M4MEDIA where "
					+ M4Media.TableDefs[M4Media.MEDIA_REFTYPE].colName + " = ? AND "
					+ M4Media.TableDefs[M4Media.MEDIA_REFNAME].colName + " = ? AND "
					+ M4Media.TableDefs[M4Media.MEDIA_ITEMNO].colName + " = ? ";
			cursor = db.rawQuery(sql, whereClause);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					bRet = true;
				} else {
					bRet = false;
				}
			} else {
				bRet = false;
			}
		} catch (Exception e) {
			bRet = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return (bRet);
	}

	/**
	 * Returns the trip's rows ordered by MEDIA_INDEX, or null when none match. If an exception
	 * stops the loop, the message is printed and the rows read so far are returned.
	 */
	public synchronized List<M4Media> listStopMedia(String sTrip) {
		Cursor cursor = null;
		List<M4Media> aList = null;
		M4Media m4Media;
		Vector row;

		try {
			String[] whereClause = new String[1];
			String sql;

			whereClause[0] = sTrip;
			sql = "select * from M4MEDIA where "
					+ M4Media.TableDefs[M4Media.MEDIA_REFNAME].colName + " = ?  order by "
					+ M4Media.TableDefs[M4Media.MEDIA_INDEX].colName;
			cursor = db.rawQuery(sql, whereClause);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				row = getRowData(cursor);
				m4Media = new M4Media(row);
				if (aList == null) {
					aList = new ArrayList<M4Media>();
				}
				aList.add(m4Media);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return aList;
	}

	/**
	 * Parameters bind in order: route to MEDIA_REFTYPE, stop to MEDIA_TYPE, trip to MEDIA_REFNAME,
	 * item to MEDIA_ITEMNO. Returns null when no row matches.
	 */
	public synchronized List<M4Media> listMedia(int route, int stop, String trip, String item) {
		Cursor cursor = null;
		List<M4Media> aList = null;
		M4Media m4Media;
		Vector row;

		try {
			String[] whereClause = new String[4];
			String sql;
			whereClause[0] = String.valueOf(route);
			whereClause[1] = String.valueOf(stop);
			whereClause[2] = trip;
			whereClause[3] = item;
			sql = "select * from M4MEDIA where "
					+ M4Media.TableDefs[M4Media.MEDIA_REFTYPE].colName + " = ? AND "
					+ M4Media.TableDefs[M4Media.MEDIA_TYPE].colName + " = ? AND "
					+ M4Media.TableDefs[M4Media.MEDIA_REFNAME].colName + " = ? AND "
					+ M4Media.TableDefs[M4Media.MEDIA_ITEMNO].colName + " = ?  order by "
					+ M4Media.TableDefs[M4Media.MEDIA_INDEX].colName;
			cursor = db.rawQuery(sql, whereClause);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				row = getRowData(cursor);
				m4Media = new M4Media(row);
				if (aList == null) {
					aList = new ArrayList<M4Media>();
				}
				aList.add(m4Media);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return aList;
	}

	/**
	 * Reads the cursor's current row by position, so TableDefs must list columns in table order. A
	 * column with a type outside the three cases adds nothing, and an exception cuts the row
	 * short; either leaves the Vector shorter than NumOfColumns.
	 */
	private synchronized Vector getRowData(Cursor cursor) {
		Vector aRow = new Vector();
		try {
			for (int i = 0; i < M4Media.NumOfColumns; i++) {
				// column types: 0 and 1 are integer kinds, 2 is text
				switch (M4Media.TableDefs[i].colType) {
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
