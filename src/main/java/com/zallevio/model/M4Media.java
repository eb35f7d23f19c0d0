/*
 * Maps one row of the M4MEDIA table, whose column order is fixed by TableDefs and read through the
 * MEDIA_* positions, and passes lookups, inserts and deletes to the shared instance returned by
 * MediaManager.get(). Every static helper is synchronized on the class, so these calls run one at
 * a time. listItemPhoto and the has* checks fill in the fixed reference-type and media-type codes
 * themselves before delegating.
 */
package com.zallevio.model;

import com.zallevio.db.DbColumnDefs;
import com.zallevio.db.DbDefs;
import com.zallevio.db.MediaManager;

import java.util.List;
import java.util.Vector;

public class M4Media extends DbObject {
	public static final String TableName = "M4MEDIA";
	public static final int MEDIA_INDEX = 0;
	public static final int MEDIA_TS = 1;
	public static final int MEDIA_REFTYPE = 2;
	public static final int MEDIA_TYPE = 3;
	public static final int MEDIA_REFNAME = 4;
	public static final int MEDIA_ITEMNO = 5;
	public static final int MEDIA_FILENAME = 6;
	public static final int MEDIA_COMMENTS = 7;
	/**
	 * Set only in the constructor here, from the MEDIA_INDEX and MEDIA_FILENAME entries of the row
	 * vector.
	 */
	public String index;
	public String filePath;

	public final static DbColumnDefs[] TableDefs = {
			new DbColumnDefs("MEDIA_INDEX", DbDefs.dbTypeIntegerKey, false, false),
			new DbColumnDefs("MEDIA_TS", DbDefs.dbTypeText, false, false),
			new DbColumnDefs("MEDIA_REFTYPE", DbDefs.dbTypeInteger, false, false), // Route / Stop / Item
			new DbColumnDefs("MEDIA_TYPE", DbDefs.dbTypeInteger, false, false), // Signature / Photo / Video / Audio
			new DbColumnDefs("MEDIA_REFNAME", DbDefs.dbTypeInteger, false, false),
			new DbColumnDefs("MEDIA_ITEMNO", DbDefs.dbTypeText, false, false),
			new DbColumnDefs("MEDIA_FILENAME", DbDefs.dbTypeText, false, false),
			new DbColumnDefs("MEDIA_COMMENTS", DbDefs.dbTypeText, false, false) };
	/**
	 * Derived from TableDefs rather than written out, so adding a column definition changes it;
	 * with the eight definitions above it is 8.
	 */
	public static final int NumOfColumns = TableDefs.length;
	/**
	 * Codes stored in MEDIA_REFTYPE say what a media row is attached to, while the MEDIA_TYPE_*
	 * codes below say what kind of media it is.
	 */
	public static final int MEDIA_REFTYPE_ROUTE = 0;
	public static final int MEDIA_REFTYPE_STOP = 1;
	public static final int MEDIA_REFTYPE_ITEM = 2;
	public static final int MEDIA_TYPE_SIGNATURE = 0;
	public static final int MEDIA_TYPE_PHOTO = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final int MEDIA_TYPE_AUDIO = 3;

	public M4Media(Vector data) {
		super(data);
		this.index = super.getStringData(MEDIA_INDEX);
		this.filePath = super.getStringData(MEDIA_FILENAME);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// Only the reference type, media type and file name are printed, e.g. "MEDIA_REFTYPE=2
		// MEDIA_TYPE=1 photo.jpg" followed by a newline.
		buffer.append("MEDIA_REFTYPE=" + getStringData(MEDIA_REFTYPE));
		buffer.append(" MEDIA_TYPE=" + getStringData(MEDIA_TYPE));
		buffer.append(" " + getStringData(MEDIA_FILENAME));
		buffer.append("\n");
		return buffer.toString();
	}

	public static synchronized M4Media get(String mediaId) {
		return MediaManager.get().get(mediaId);
	}

	public static synchronized long save(final String[] content) {
		return MediaManager.get().insert(content);
	}

	public static synchronized void delete(String id) {
		MediaManager.get().delete(id);
	}

	/**
	 * Passes the item reference type and the photo media type together with the caller's item
	 * reference and number; the filtering itself is done by MediaManager.listMedia.
	 */
	public static synchronized List<M4Media> listItemPhoto(String itemRef,
			String itemNo) {
		return MediaManager.get().listMedia(MEDIA_REFTYPE_ITEM,
				MEDIA_TYPE_PHOTO, itemRef, itemNo);
	}

	public static synchronized boolean hasRoute(String itemRef) {
		return MediaManager.get().hasRoute(MEDIA_REFTYPE_ROUTE, itemRef);
	}

	public static synchronized boolean hasStop(String itemRef) {
		return MediaManager.get().hasStop(MEDIA_REFTYPE_STOP, itemRef);
	}

	/**
	 * Unlike hasRoute and hasStop, an item is identified by two values, its stop number and its
	 * item number.
	 */
	public static synchronized boolean hasItem(String stopNo, String itemNo) {
		return MediaManager.get().hasItem(MEDIA_REFTYPE_ITEM, stopNo, itemNo);
	}


	public static synchronized void deleteStopMedia(String stopNo) {
		MediaManager.get().deleteStopMedia(stopNo);
	}
}
