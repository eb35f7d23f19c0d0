/*
 * Keeps extra stop data in M4STOPDATA as rows of serial number (column 1), key (column 2) and
 * value (column 3). add() always inserts, update() rewrites the value of matching rows, and
 * replace() queries for existing rows to choose between the two. getExtraData() gathers all keys
 * for one serial number into one M4StopData, and dump() prints raw rows. Instance methods share
 * the object's lock, and since Java locks are reentrant, replace() can call add() and update()
 * while holding it.
 */
package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4StopData;

import java.util.HashMap;
import java.util.Map;

/*
 * Extra data stored per stop serial number and key.
 */
public class StopDataManager extends DbManager
{
    public StopDataManager()
    {
        super("M4STOPDATA");
    }

    /**
     * No unique constraint is declared, so the table itself allows duplicate (serial number, key)
     * pairs.
     */
    public static synchronized String create()
    {
        
        // Column definitions from M4StopData.TableDefs are joined as "name type, " with the last
        // one closed by " )", giving "create table M4STOPDATA (a T, ..., z T )".
        StringBuffer sbuf = new StringBuffer(256);
        try
        {
            sbuf.append("create table M4STOPDATA (");

            int idx;

            for (idx=0; idx<M4StopData.NumOfColumns - 1; idx++)
            {
                sbuf.append(M4StopData.TableDefs[idx].colName + " " +
                            DbDefs.dbTypeNames[M4StopData.TableDefs[idx].colType] + ", ");
            }

            sbuf.append(M4StopData.TableDefs[idx].colName + " " +
                            DbDefs.dbTypeNames[M4StopData.TableDefs[idx].colType] + " )");

        }
        catch (Exception ex) { }

        return sbuf.toString();
    }

    public synchronized long add(String serialNo, String key, String value)
    {
        ContentValues cv = new ContentValues();
        long rowID = -1;

        try
        {
            // Column 0 is never set here. The result is the new row ID, or -1 when the insert
            // fails or an exception is caught.
            DbColumnDefs[] defs = M4StopData.TableDefs;
            cv.put(defs[1].colName, serialNo);
            
            cv.put(defs[2].colName, key);

            cv.put(defs[3].colName, value);
            rowID = db.insert("M4STOPDATA", defs[1].colName, cv);

            cv.clear();
        }
        catch (Exception ex) { }

        return rowID;
    }

    public synchronized void replace(String serialNo, String key, String value)
    {
        ContentValues cv = new ContentValues();
        Cursor mCursor = null;
        
        try
        {
            String[] args = { serialNo, key };

            DbColumnDefs[] defs = M4StopData.TableDefs;
            String sql = "select * from M4STOPDATA" +
                         " where " + defs[1].colName + " = ?" + " AND " + defs[2].colName + " = ?";

            mCursor = db.rawQuery(sql, args);

            // A null cursor counts as no match, so the pair is added. With one or more matches
            // update() runs, and because its where clause has no row limit, every row with that
            // serial number and key gets the new value.
            if ( (mCursor==null) || (mCursor.getCount() <= 0) )
                add(serialNo, key, value);
            else
                update(serialNo, key, value);

            cv.clear();
        }
        catch (RuntimeException ex) { ex.printStackTrace(); throw ex; }
        catch (Exception ex) { ex.printStackTrace(); }
        finally
        {
            if (mCursor != null)
                mCursor.close();
        }
    }

    public synchronized void update(String serialNo, String key, String value)
    {
        try {
            // The argument order follows the placeholders: value for the set clause, then serial
            // number and key for the where clause. A failure here is rethrown as an unchecked
            // exception instead of being swallowed.
            String[] args = { value, serialNo, key };

            DbColumnDefs[] defs = M4StopData.TableDefs;
            String sql = "Update M4STOPDATA" +
                         " set " + defs[3].colName + " = ? " +
                         " where " + defs[1].colName + " = ?" +
                          " AND " + defs[2].colName + " = ?";
            db.execSQL(sql, args);

        } catch (Exception ex) { throw new RuntimeException(ex); }
    }

    @Override
    public synchronized String dump()
    {
    	StringBuffer sbuf = new StringBuffer(1024);
        Cursor mCursor = null;

    	try
        {
            mCursor = db.rawQuery("select * from M4STOPDATA", null);
            if (mCursor != null)
            {
                mCursor.moveToFirst();
                sbuf.append("=== Dump M4StopData:\n");

                while (!mCursor.isAfterLast())
                {
                    // Each of the first NumOfSvrData columns prints as "index:name=value_" and is
                    // read as a string whatever its declared type, so one row becomes one line.
                    for (int idx=0; idx<M4StopData.NumOfSvrData; idx++)
                    {
                        String val = mCursor.getString(idx);
                        sbuf.append(
                                     idx +
                                    ":" + M4StopData.TableDefs[idx].colName +
                                    "=" +
                                    val +
                                    "_");
                    }

                    sbuf.append("\n");
                    mCursor.moveToNext();
                }

                sbuf.append("\n");
            }
        }
        catch (Exception ex) {}
        finally {
            if (mCursor != null)
                mCursor.close();
        }

        return sbuf.toString();
    }

    /**
     * Return extra data Map in ONE row => 1 stop, multiple stop data
     * 
     * @param serialNo stop serial number
     */
    public synchronized M4StopData getExtraData(String serialNo)
    {
        Cursor mCursor = null;
        M4StopData extraData = null;
        
        Map<String, String> data = null;

        try
        {
            String[] args = { serialNo };

            String sql = "select * from M4STOPDATA" +
                         " where " + M4StopData.TableDefs[1].colName + // SERIAL NUMBER
                         " = ? ";
            mCursor = db.rawQuery(sql, args);
            if (mCursor != null)
            {
                mCursor.moveToFirst();

                while (!mCursor.isAfterLast())
                {
                    // Columns 2 and 3 are read by position, matching the key and value columns
                    // that add() fills. Rows with a null key are skipped, and when a key repeats,
                    // the later row's value overwrites the earlier one.
                    String extraID = mCursor.getString(2);     // extra ID
                    String stopData = mCursor.getString(3);    // data

                    if (extraID != null)
                    {
                        if (data == null)
                        	data = new HashMap<String, String>();
                        
                        data.put(extraID, stopData);
                    }

                    mCursor.moveToNext();
                }
            }
            
            
            // The map is created lazily, so a serial number with no rows, or only null keys,
            // returns null rather than an empty M4StopData.
            if (data != null)
            	extraData = new M4StopData(serialNo, data);
            
        } catch (Exception ex) { }
        finally
        {
            if (mCursor != null)
                mCursor.close();
        }

        return extraData;
    }
}
