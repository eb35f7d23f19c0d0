/*
 * Represents one row of the M4MESSAGE table, read through the MSG_* positions into the row vector
 * held by DbObject. Deleting an existing message and inserting a new one each go through a newly
 * created MessageManager.
 */
package com.zallevio.model;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;
import com.zallevio.db.MessageManager;

import java.util.Vector;

public class M4Message extends DbObject {
	public static final String TableName = "M4MESSAGE";
	public static final int MSG_INDEX = 0;
	public static final int MSG_NO = 1;
	public static final int MSG_TIME = 2;
	public static final int MSG_FROM = 3;
	public static final int MSG_TITLE = 4;
	public static final int MSG_TEXT = 5;
	public static final int MSG_OPENTIME = 6;
	/**
	 * Fixed at 6, one fewer than the seven column definitions, so it stops short of MSG_OPENTIME.
	 */
	public static final int NumOfSvrData = 6;
	public static final DbColumnDefs[] TableDefs = {
			new DbColumnDefs("MSG_INDEX", DbDefs.dbTypeIntegerKey, false, false),
			new DbColumnDefs("MSG_NO", DbDefs.dbTypeText, false, false),
			new DbColumnDefs("MSG_TIME", DbDefs.dbTypeText, false, false),
			new DbColumnDefs("MSG_FROM", DbDefs.dbTypeText, false, false),
			new DbColumnDefs("MSG_TITLE", DbDefs.dbTypeText, false, false),
			new DbColumnDefs("MSG_TEXT", DbDefs.dbTypeText, false, false),
			new DbColumnDefs("MSG_OPENTIME", DbDefs.dbTypeText, false, false) };
	public static final int NumOfColumns = TableDefs.length;

	public M4Message(Vector data) {
		super(data);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("MSG " + getStringData(MSG_NO));
		buffer.append(" " + getStringData(MSG_FROM));
		buffer.append(" " + getStringData(MSG_TITLE));
		buffer.append(" " + getStringData(MSG_TEXT));
		buffer.append("\n");
		return buffer.toString();
	}

	/**
	 * Removes the row by the MSG_INDEX value of this object's row, so that value has to match the
	 * stored key.
	 */
	public synchronized void delete() {
		MessageManager mgr = new MessageManager();
		mgr.delete(this.getStringData(MSG_INDEX));
	}

	public static synchronized void save(String from, String subj,
			String message) {
		MessageManager mgr = new MessageManager();
		// One timestamp is taken and reused, so the second and the last array entries are
		// identical millisecond strings.
		long time = System.currentTimeMillis();
		// The first entry is a random integer from 0 to 99 produced by Math.random, not a counter.
		String[] msg = new String[] { String.valueOf((int) (Math.random() * 100)), // index
				String.valueOf(time), // no
				from, // from
				subj, // title
				message, // text
				String.valueOf(time) // open time
		};
		mgr.insert(msg);
	}
}
