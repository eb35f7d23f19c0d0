/*
 * Holds return-code records in M4RETCODE, laid out by M4RetCode.TableDefs. populate() calls
 * empty() and then fills the table from "|"-separated strings. getCodes() reads every row, ordered
 * by columns 1 and then 2, as M4RetCode objects. dump() renders rows as space-separated text, and
 * both readers convert rows through getRowData().
 */
package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4RetCode;
import com.zallevio.util.M4Util;

import java.util.Vector;

public class RetCodeManager extends DbManager
{
    public RetCodeManager()
    {
        super("M4RETCODE");
    }

    public static synchronized String create()
    {
        
        // Every column but the last ends with ", " and the last closes with " )"; if building
        // fails, the stack trace is printed and the partial text is returned.
        StringBuffer sbuf = new StringBuffer(64);
        try
        {
            sbuf.append("create table M4RETCODE (");

            int idx;

            for (idx=0; idx<M4RetCode.NumOfColumns - 1; idx++)
            {
                sbuf.append(M4RetCode.TableDefs[idx].colName + " " +
                            DbDefs.dbTypeNames[M4RetCode.TableDefs[idx].colType] + ", ");
            }

            sbuf.append(M4RetCode.TableDefs[idx].colName + " " +
                            DbDefs.dbTypeNames[M4RetCode.TableDefs[idx].colType] + " )");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return sbuf.toString();
    }

    @Override
    public synchronized void populate(String[] retcodes)
    {
        ContentValues cv = new ContentValues();

        try
        {
            // empty() is called once before any record; the catch outside the loop means one
            // exception stops the rest of the batch.
            empty();
            for (String record : retcodes)
            {
                int len;
                Vector fields = M4Util.ParseString(record, "|");

                // For example, record "x|A|B" against five TableDefs gives len = min(3, 5) = 3, so
                // idx takes the values 1 and 2 and only columns 1 and 2 get values, while field 0
                // is always dropped.
                len = Math.min(fields.size(), M4RetCode.TableDefs.length);
                // The bound is each record's own field count, capped at TableDefs. A short record
                // inserts fewer columns. Fields beyond TableDefs are ignored.
                for (int idx=1; idx<len; idx++)
                {
                    String val = (String)fields.elementAt(idx);
                    cv.put(M4RetCode.TableDefs[idx].colName, val);
                }

                // A record with a single field puts nothing, and column 1 as the null-column hack
                // lets the insert still run, adding a row with column 1 NULL.
                db.insert("M4RETCODE", M4RetCode.TableDefs[1].colName, cv);
                cv.clear();
            }
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public synchronized String dump()
    {
    	StringBuffer sbuf = new StringBuffer(1024);
        Cursor mCursor = null;

    	try
        {
            mCursor = db.rawQuery("select * from M4RETCODE", null);
            if (mCursor != null)
            {
                mCursor.moveToFirst();
                sbuf.append("=== Dump M4RetCode:\n");

                while (!mCursor.isAfterLast())
                {
                    Vector data = getRowData(mCursor);
                    for (int idx=0; idx<data.size(); idx++)
                        sbuf.append(data.elementAt(idx).toString() + " ");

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

    public synchronized Vector<M4RetCode> getCodes()
    {
        // The vector is created at the first row, so an empty table returns null rather than an
        // empty vector, as do a null cursor and a thrown query; callers must check for null.
        Vector<M4RetCode> codes = null;
        
        Cursor mCursor = null;

        try
        {
            String sql = "select * from M4RETCODE" +
                         " order by " + M4RetCode.TableDefs[1].colName + "," + M4RetCode.TableDefs[2].colName;
            mCursor = db.rawQuery(sql, null);
            if (mCursor != null)
            {
            	mCursor.moveToFirst();

                while (!mCursor.isAfterLast())
                {
                    Vector data = getRowData(mCursor);

                    M4RetCode retCode = new M4RetCode(data);

                    if (codes == null)
                        codes = new Vector<M4RetCode>();
                    codes.addElement(retCode);

                    mCursor.moveToNext();
                }
            }

        } catch (Exception ex) { }
        finally
        {
            if (mCursor != null)
                mCursor.close();
        }
        
        return codes;
    }

    private synchronized Vector getRowData(Cursor cursor)
    {
        int idx;

        // Text columns become Strings, integer columns their decimal Strings and integer-key
        // columns Integer objects; dump() uses only toString(), so the mix prints uniformly.
        Vector recData = new Vector();
        try
        {
            for (idx=0; idx<M4RetCode.NumOfColumns; idx++)
            {
                // column type codes index DbDefs.dbTypeNames
                switch (M4RetCode.TableDefs[idx].colType)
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
