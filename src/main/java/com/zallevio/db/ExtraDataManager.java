package com.zallevio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zallevio.model.M4ExtraData;

import java.util.HashMap;
import java.util.Map;

public class ExtraDataManager extends DbManager {

	public ExtraDataManager() {
		super("M4EXTRADATA");
	}
	
	/**
	 * Builds the CREATE TABLE statement from M4ExtraData.TableDefs, one "name type" pair per
	 * column. For two columns a and b it gives "create table M4EXTRADATA (a T1, b T2 )". If
	 * anything throws, the partly built string is returned.
	 */
	public static String create() {
        StringBuffer sCreate = new StringBuffer();
		try {
	    	sCreate.append("create table M4EXTRADATA (");
	        int i;
	        // Stops one short so the last column gets the closing parenthesis instead of a
	        // trailing comma.
	        for(i=0; i<M4ExtraData.NumOfColumns-1; i++) {
	        	sCreate.append(M4ExtraData.TableDefs[i].colName + " " + DbDefs.dbTypeNames[M4ExtraData.TableDefs[i].colType] + ", ");
            }
	        sCreate.append(M4ExtraData.TableDefs[i].colName + " " + DbDefs.dbTypeNames[M4ExtraData.TableDefs[i].colType] + " )");
		}
		catch(Exception e) {
		}
		return(sCreate.toString());
	}

    //
    // 'replace' or insert record into table 
    //
    public long replace(String code, String key, String value) {
		// Updates the row matching the code/key pair, or inserts one if none matches. Returns the
		// row id, or -1 on any failure.
		ContentValues cv  = new ContentValues();
		Cursor c = null;
		long newid = -1;

    	try {
			// String literals are interned, so this locks on one object shared by every replace
			// call. The lookup and the write below therefore cannot interleave with another
			// replace.
			synchronized ("M4EXTRADATA") {
				// check if the code/key pair is already stored
		       	String[] selectionArgs = { code, key };
	    		String stm = "select * from M4EXTRADATA" + 
	    			" where " + M4ExtraData.TableDefs[1].colName + " = ? AND " + M4ExtraData.TableDefs[2].colName + " = ?";
		    	c = db.rawQuery(stm, selectionArgs);										// exec query
		        if (c != null && (c.getCount() > 0)) {
			    	c.moveToFirst();
		        	// Column 0 is the row id. Putting it back into the values makes db.replace
		        	// overwrite the existing row instead of adding a second one.
		        	int index = c.getInt(0);
					cv.put(M4ExtraData.TableDefs[0].colName, index);
					cv.put(M4ExtraData.TableDefs[1].colName, code);
					cv.put(M4ExtraData.TableDefs[2].colName, key);
					cv.put(M4ExtraData.TableDefs[3].colName, value);
					newid = db.replace("M4EXTRADATA", M4ExtraData.TableDefs[0].colName, cv);
					cv.clear();
		        }
		        else {
		        	// Called while still holding the lock, so a concurrent replace cannot insert
		        	// the same pair in between.
		        	newid = add(code, key, value);
		        }
			}
	    }
		catch(Exception e) {
    	}
        finally {
	        if (c != null) {
	          c.close();
	        }
  	    }
    	return(newid);
    }
    
    //
    // insert record into table 
    //
    public long add(String code, String key, String value) {
		ContentValues cv  = new ContentValues();
		long rowid = -1;
        try {
        	cv.put(M4ExtraData.TableDefs[1].colName, code);
			cv.put(M4ExtraData.TableDefs[2].colName, key);
			cv.put(M4ExtraData.TableDefs[3].colName, value);
			// Column 0 is left out so the database assigns the id. Returns -1 if the insert fails
			// or throws.
			rowid = db.insert("M4EXTRADATA", M4ExtraData.TableDefs[1].colName, cv);			// add new record
			cv.clear();
        }
        catch(Exception e) {
        }
        return(rowid);
    }
    
    //
    // *** Delete extra data for the specified code
    //
	public int delete(String code) {
		String[] selectionArgs = { code };
		int rowsDeleted = -1;
		try {
			String stm = M4ExtraData.TableDefs[1].colName + " = ?";
			// Returns the number of rows removed, 0 if none matched, and -1 if an exception was
			// caught.
			rowsDeleted = db.delete("M4EXTRADATA", stm, selectionArgs);
		}
		catch(Exception e) {
    	}
		return(rowsDeleted);
	}
	
    //
    // *** Delete the specified extra data
    //
	public int delete(String code, String key) {
		String[] selectionArgs = { code, key };
		int rowsDeleted = -1;
		try {
			String stm = M4ExtraData.TableDefs[1].colName + " = ? AND " + 
				M4ExtraData.TableDefs[2].colName + " = ?";
			rowsDeleted = db.delete("M4EXTRADATA", stm, selectionArgs);
		}
		catch(Exception e) {
    	}
		return(rowsDeleted);
	}
	
    //
    // *** Get extra data whose code contains the specified code
    //
	public M4ExtraData getExtraData(String code) {
		M4ExtraData extraData = null;
		Map<String, String> data = null;
		String extracode = null;
		Cursor c = null;
		try {
			// Wildcards on both sides match any code containing the argument, so "12" also matches
			// "A123". A % or _ inside code acts as a wildcard too.
			String token = "%" + code + "%";
     		String[] selectionArgs = { token };
     		String stm = "select * from M4EXTRADATA" + 
    			" where " + M4ExtraData.TableDefs[1].colName + " LIKE ? ";
	    	c = db.rawQuery(stm, selectionArgs);									// exec query
	        if (c != null) {
		    	// On an empty cursor isAfterLast is already true, so the loop is skipped and null
		    	// is returned.
		    	c.moveToFirst();
		    	while(!c.isAfterLast()) {
		    		if (data == null) {
		    			data = new HashMap<String, String>();
		    		}
		    		// read data row
		    		if (extracode == null) {
		    			// Only the first matching row's code is kept. Keys from every matching
		    			// code go into one map, and a later duplicate key overwrites an earlier
		    			// one.
		    			extracode = c.getString(1);
		    		}
	    			String key = c.getString(2);
	    			String value = c.getString(3);
	    			// add key value to map
	    			data.put(key, value);
	    			c.moveToNext();															// go to next record
		    	}
	        }
	        if (data != null && extracode != null) {
	        	extraData = new M4ExtraData(extracode, data);
	        }
		}
		catch(Exception e) {
    	}
        finally {
	        if (c != null) {
	          c.close();
	        }
  	    }
		return(extraData);
	}
	
    //
    // *** delete the specified extra data 
    //
	public int delete(M4ExtraData extradata) {
		String[] selectionArgs = { extradata.code };
		int rowsDeleted = -1;
		try {
			String stm =  M4ExtraData.TableDefs[1].colName + " = ? ";
			rowsDeleted = db.delete("M4EXTRADATA", stm, selectionArgs);
		}
		catch(Exception e) {
    	}
		return(rowsDeleted);
	}
	
	/**
	 * Changes only an existing code/key row. Nothing is inserted when the pair is absent, and no
	 * result is reported.
	 */
	public void update(String code, String key, String value) {
		try {
			String[] stmt = {value, code, key};
			String updStm = "Update M4EXTRADATA set " + M4ExtraData.TableDefs[3].colName + " = ? "
				+ " where " + M4ExtraData.TableDefs[1].colName + " = ? AND " + M4ExtraData.TableDefs[2].colName + " = ?";
			db.execSQL( updStm, stmt);
		}
        catch(Exception e) {
        }
	}

    //
    // list all extra data 
    //
    @Override
    public String dump() {
        StringBuffer msg = new StringBuffer();
        Cursor c = null;
    	try {
			c = db.rawQuery("select * from M4EXTRADATA", null);			    	    	    		// exec query
	        if (c != null) {
		    	c.moveToFirst();
		    	msg.append("=== Dump M4ExtraData:\n");
		    	while(!c.isAfterLast()) {		    	     		
		    		// read data row
		    		String scode = c.getString(1);
		    		String skey = c.getString(2);
		    		String svalue = c.getString(3);
		    		msg.append(scode + ":" + skey + "=" + svalue + "\n");
		    		c.moveToNext();													// goto next row
		    	}
		    	msg.append("\n");
	        }
	    }
		catch(Exception e) {
    	}
        finally {
	        if (c != null) {
	          c.close();
	        }
  	    }
    	return(msg.toString());
    }
}
