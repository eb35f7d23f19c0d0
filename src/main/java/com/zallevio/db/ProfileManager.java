/*
 * Stores profile settings as rows in M4PROFILE, whose columns come from DbConstants.TableDefs:
 * column 1 holds a setting key and column 2 its value. The static create() yields the table's
 * CREATE TABLE text, and Init() seeds one row per key in DbConstants.PROIDS through a database
 * handle passed in by the caller. The instance methods use the inherited db handle instead:
 * update() rewrites one value by key, and getProfile() and dump() read all rows through
 * getRowData().
 */
package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallevio.util.DbConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/*
 * Keeps the profile settings as key/value rows.
 */
public class ProfileManager extends DbManager
{
    public ProfileManager()
    {
        super("M4PROFILE");
    }

    public static synchronized String create()
    {
        
        // Each column is emitted as "name type, " and the last one is appended after the loop with
        // " )", so no comma precedes the closing parenthesis; for columns a, b, c this gives
        // "create table M4PROFILE (a T, b T, c T )". If an exception is thrown, the text built so
        // far is returned.
        StringBuffer sbuf = new StringBuffer(64);
        try
        {
            sbuf.append("create table M4PROFILE (");

            int idx;

            for (idx=0; idx<DbConstants.NumOfColumns - 1; idx++)
            {
                sbuf.append(DbConstants.TableDefs[idx].colName + " " +
                            DbDefs.dbTypeNames[DbConstants.TableDefs[idx].colType] + ", ");
            }

            sbuf.append(DbConstants.TableDefs[idx].colName + " " +
                            DbDefs.dbTypeNames[DbConstants.TableDefs[idx].colType] + " )");

        }
        catch (Exception ex) { }

        return sbuf.toString();
    }

    // Inserts the default profile rows; only the "FLG" row gets an initial value.
    public static synchronized void Init(SQLiteDatabase mdb)
    {
        // One ContentValues is reused for every key and cleared after each insert, so no value
        // carries over to the next row; column 0 is never set here.
        ContentValues cvals = new ContentValues();
        try
        {
            int len = DbConstants.PROIDS.length;

            String key;
            // The catch sits outside the loop, so an exception stops seeding the keys that remain.
            for (int idx=0; idx<len; idx++)
            {
                key = DbConstants.PROIDS[idx];
                // Keys other than "FLG" get an empty string rather than null, so getProfile() maps
                // them to "".
                String profile = "";

                DbColumnDefs[] defs = DbConstants.TableDefs;
                cvals.put(defs[1].colName, key);

                if (key.equals("FLG"))
                    profile = "N0YNN0NNNN0N7002N000Y000010000010001000N00000000";

                cvals.put(defs[2].colName, profile);
                mdb.insert("M4PROFILE", defs[1].colName, cvals);
                cvals.clear();
            }
        }
        catch (Exception ex) { }        
    }

    public synchronized void update(String ID, String newValue)
    {
        try {
            // The argument order matches the placeholders: the new value binds to the set clause
            // and the ID to the where clause. An ID with no row changes nothing, and no row is
            // added.
            String[] args = { newValue, ID };

            DbColumnDefs[] defs = DbConstants.TableDefs;
            String sql = "Update M4PROFILE" +
                         " set " + defs[2].colName + " = ? " +
                         " where " + defs[1].colName + " = ?";

            db.execSQL(sql, args);
        } catch (Exception ex) {  }        
    }

    @Override
    public synchronized String dump()
    {
    	StringBuffer sbuf = new StringBuffer(1024);
        Cursor mCursor = null;

    	try
        {
            mCursor = db.rawQuery("select * from M4PROFILE", null);
            if (mCursor != null)
            {
                mCursor.moveToFirst();
                sbuf.append("=== Dump M4Profile:\n");

                while (!mCursor.isAfterLast())
                {
                    Vector data = getRowData(mCursor);
                    sbuf.append(data.elementAt(0).toString() + ": " +
                                data.elementAt(1) + "=" + data.elementAt(2));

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
     * Return the profile values as a Map.
     * 
     * @return profile key/value map, or null if the query gave no cursor
     */
    public synchronized Map<String, String> getProfile()
    {
    	Map<String, String> pro = null;
        Cursor mCursor = null;

        try
        {
            mCursor = db.rawQuery("select * from M4PROFILE", null);
            if (mCursor != null)
            {
                mCursor.moveToFirst();

                // The map exists once a cursor does, so an empty table gives an empty map, while a
                // null cursor or a thrown query leaves null. When two rows share a key, the later
                // row overwrites the earlier one.
                pro = new HashMap<String, String>();

                while (!mCursor.isAfterLast())
                {
                    Vector data = getRowData(mCursor);

                    pro.put(((String)data.elementAt(1)),
                            ((String)data.elementAt(2)));

                    mCursor.moveToNext();
                }
            }
        }
        catch (Exception ex) { }
        finally {
            if (mCursor != null)
                mCursor.close();
        }

        return pro;
    }

    private synchronized Vector getRowData(Cursor cursor)
    {
        int idx;

        // Text columns are added as strings and integer-key columns as decimal text, so every
        // element is a String, which getProfile() relies on when it casts elements 1 and 2.
        Vector recData = new Vector();
        try
        {
            for (idx=0; idx<DbConstants.NumOfSvrData; idx++)
            {
                // column type codes index DbDefs.dbTypeNames
                switch (DbConstants.TableDefs[idx].colType)
                {
                    case DbDefs.dbTypeText:
                    {
                        recData.addElement(cursor.getString(idx));
                        break;
                    }
                    case DbDefs.dbTypeIntegerKey:
                    {
                        int ival = cursor.getInt(idx);
                        recData.addElement(Integer.toString(ival));
                        break;
                    }
                }
            }
        } catch (Exception ex) { }
        
        return recData;
    }
}
