/*
 * Keeps relay-center records in M4RELAYCENTER, laid out by M4RelayCenter.TableDefs and declared
 * unique on column 0. Records arrive as "|"-separated strings: insert() adds one, and populate()
 * calls empty() and then inserts a batch. getRelayCenters() selects rows by column 1 and
 * getRelayCenter() by column 2. Both turn rows into M4RelayCenter objects through getRowData(),
 * which dump() also uses to print every row. All instance methods lock the same object, so calls
 * on one manager run one at a time.
 */
package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4RelayCenter;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.Vector;

public class RelayCenterManager extends DbManager
{
    public RelayCenterManager()
    {
        super("M4RELAYCENTER");
    }

    public static synchronized String create()
    {
        
        // The last column is also followed by ", " because a unique clause on column 0 closes the
        // list; for columns a, b this gives "create table M4RELAYCENTER (a T, b T,  unique( a )
        // )".
        StringBuffer sbuf = new StringBuffer(256);
        try
        {
            sbuf.append("create table M4RELAYCENTER (");

			int idx;
            for (idx=0; idx<M4RelayCenter.NumOfColumns - 1; idx++)
            {
                sbuf.append(M4RelayCenter.TableDefs[idx].colName + " " +
                            DbDefs.dbTypeNames[M4RelayCenter.TableDefs[idx].colType] + ", ");
            }

            sbuf.append(M4RelayCenter.TableDefs[idx].colName + " " +
                            DbDefs.dbTypeNames[M4RelayCenter.TableDefs[idx].colType] + ", ");
            sbuf.append(" unique( " + M4RelayCenter.TableDefs[0].colName + " ) )");

        }
        catch (Exception ex) { }

        return sbuf.toString();
    }

    @Override
    public synchronized long insert(String record)
    {
        ContentValues cv = new ContentValues();
        long rowID = -1;

        try
        {
            // Field indexes line up with column indexes, so field 0 is parsed but never stored. A
            // record with fewer than NumOfColumns fields makes elementAt throw; the exception is
            // caught and -1 is returned, the same value insert gives when SQLite rejects the row.
            Vector fields = M4Util.ParseString(record, "|");

            // Start from the 2nd field; the first column is not inserted.
            for (int idx=1; idx<M4RelayCenter.NumOfColumns; idx++)
            {
                String val = (String)fields.elementAt(idx);
                cv.put(M4RelayCenter.TableDefs[idx].colName, val);
            }

            rowID = db.insert("M4RELAYCENTER", M4RelayCenter.TableDefs[1].colName, cv);
            cv.clear();
        }
        catch (Exception ex) { }

        return rowID;
    }

    @Override
    public synchronized void populate(String[] relService)
    {
        ContentValues cv = new ContentValues();

        try
        {
            // empty() is called once before any record is parsed. Short records are skipped one by
            // one here, unlike in insert(), but any other exception ends the batch because the
            // catch is outside the loop.
            empty();
            for (String record : relService)
            {
                Vector fields = M4Util.ParseString(record, "|");
                if (fields.size() < M4RelayCenter.NumOfColumns)
                    continue;

                // Start from the 2nd field; the first column is not inserted.
                for (int idx=1; idx<M4RelayCenter.NumOfColumns; idx++)
                {
                    String val = (String)fields.elementAt(idx);
                    // The single ContentValues is cleared after each insert, so a record never
                    // inherits another record's fields.
                    cv.put(M4RelayCenter.TableDefs[idx].colName, val);
                }

                db.insert("M4RELAYCENTER", M4RelayCenter.TableDefs[1].colName, cv);
                cv.clear();
            }
        }
        catch (Exception ex) { }
    }

    @Override
    public synchronized String dump()
    {
    	StringBuffer sbuf = new StringBuffer(1024);
        Cursor mCursor = null;

    	try
        {
            mCursor = db.rawQuery("select * from M4RELAYCENTER", null);
            if (mCursor != null)
            {
                mCursor.moveToFirst();
                sbuf.append("=== Dump M4RelayCenter:\n");

                while (!mCursor.isAfterLast())
                {

                    Vector data = getRowData(mCursor);

                    // Each row becomes one line of its values separated by spaces, with a trailing
                    // space before the newline.
                    int len = data.size();
                    for (int idx=0; idx<len; idx++)
                    {
                        sbuf.append(data.elementAt(idx).toString() + " ");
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
     * Matches column 1 against marketId. Returns an empty list when nothing matches, and null only if
     * there is no cursor or the query throws.
     */
    public synchronized ArrayList<M4RelayCenter> getRelayCenters(String marketId)
    {
        Cursor mCursor = null;
        ArrayList<M4RelayCenter> relCenters = null;

        try
        {
            // The market ID is bound as a query parameter; the list is created as soon as a cursor
            // exists and before any row is read.
            String[] args = { marketId };

            String sql = "select * from M4RELAYCENTER" +
                         " where " + M4RelayCenter.TableDefs[1].colName + " = ?";

            mCursor = db.rawQuery(sql, args);
            if (mCursor != null)
            {
                relCenters = new ArrayList<M4RelayCenter>();
                mCursor.moveToFirst();

                while (!mCursor.isAfterLast())
                {
                	Vector data = getRowData(mCursor);

                	M4RelayCenter realyCenter = new M4RelayCenter(data);
                	relCenters.add(realyCenter);

                    mCursor.moveToNext();
                }
            }
        } catch (Exception ex) { }
        finally
        {
            if (mCursor != null)
                mCursor.close();
        }

        return relCenters;
    }

    public synchronized M4RelayCenter getRelayCenter(String id)
    {
        Cursor mCursor = null;
        M4RelayCenter relayCenter = null;

        try
        {
            String[] args = { id };

            // This matches on column 2, not column 1 as getRelayCenters() does. The loop builds an
            // object for every matching row but keeps only the last one, so with several matches
            // the last row returned wins, and with none the result stays null.
            String sql = "select * from M4RELAYCENTER" +
                         " where " + M4RelayCenter.TableDefs[2].colName + " = ?";

            mCursor = db.rawQuery(sql, args);
            if (mCursor != null)
            {
                mCursor.moveToFirst();

                while (!mCursor.isAfterLast())
                {
                	Vector data = getRowData(mCursor);
                	relayCenter = new M4RelayCenter(data);

                    mCursor.moveToNext();
                }
            }
        } catch (Exception ex) { }
        finally
        {
            if (mCursor != null)
                mCursor.close();
        }

        return relayCenter;
    }

    private synchronized Vector getRowData(Cursor cursor)
    {
        int idx;

        // Element types follow each column's type: text becomes a String, integer becomes its
        // decimal String and integer key becomes an Integer object. The M4RelayCenter constructor
        // receives this mixed vector, while dump() calls toString() on each element, so all three
        // print alike.
        Vector recData = new Vector();
        try
        {
            for (idx=0; idx<M4RelayCenter.NumOfColumns; idx++)
            {
                // column type codes index DbDefs.dbTypeNames
                switch (M4RelayCenter.TableDefs[idx].colType)
                {
                    case DbDefs.dbTypeText:
                    {
                        recData.addElement(cursor.getString(idx));
                        break;
                    }
                    case DbDefs.dbTypeInteger:
                    {
                        recData.addElement(Integer.toString(cursor.getInt(idx)));
                        break;
                    }
                    case DbDefs.dbTypeIntegerKey:
                    {
                        int ival = cursor.getInt(idx);
                        recData.addElement(new Integer(ival));
                        break;
                    }
                }
            }
        } catch (Exception ex) { }

        return recData;
    }
}
