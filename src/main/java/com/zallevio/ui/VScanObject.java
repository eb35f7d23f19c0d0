/*
 * Wraps a stop or an item as a row in a scan list. It keeps the scanned codes in one static list
 * shared by all rows. Init() appends codes taken from the "SCANONCODES" extra data, split on "^".
 * Save() joins them back with "^", stores them together with the profile's "CRT" route and then
 * drops the list. A row is marked checked when it is built if its code is already in the list, and
 * checked(method) adds its code. The static methods synchronize on the class, and checked(String)
 * locks that same monitor.
 */
package com.zallevio.ui;

import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.util.ArrayList;

/*
 *    View layer of scan objects. 
 *    Either the record is linked to a Stop or linked to an Item
 */

public class VScanObject {
	/**
	 * Duplicates are allowed; Remove() deletes only the first match, and Init() appends without
	 * clearing what is already there.
	 */
	private static ArrayList<String> scannedCodes;
	private Object scanObj;
	private boolean checked;
	private String scanMethod;
	
	public String id;
	public String desc;
	public String scancode;
	
	public static synchronized void Init(M4ExtraData scanonExtraData) {
		String values;
		
		if ( scanonExtraData != null ) {
			values = scanonExtraData.getData("SCANONCODES");
			if ( values != null ) {
				String[] scancode = M4Util.splitString(values, "^");
				if ( scancode != null ) {
			        int num = scancode.length;
					for (int ii = 0; ii < num; ii++) {
						if (scannedCodes == null) scannedCodes = new ArrayList<String>();
						scannedCodes.add(scancode[ii]);
					}
				}
			}
		}
	}	
	
	/**
	 * For example, ["A","B","C"] is saved as "A^B^C" and an empty list as "". A new "SCANON"
	 * record is created when none is passed in.
	 */
	public static synchronized void Save(M4ExtraData scanonExtraData) {
    	if (scannedCodes != null) {
    		StringBuffer values = new StringBuffer();
    		int num = scannedCodes.size();
            // Stops one short of the end so no trailing "^" is written.
            for (int ii = 0; ii < num - 1; ii++) {
            	values.append(scannedCodes.get(ii) + "^");
            }
            if (num > 0) values.append(scannedCodes.get(num - 1));
            
            if (scanonExtraData == null) {
    	      M4ExtraData.add("SCANON", 
    		                  "SCANONROUTE", 
    		                  M4Profile.getData("CRT"));
    		  M4ExtraData.add("SCANON", 
    		                  "SCANONCODES", 
    		                  values.toString());
            } else {
              scanonExtraData.putData("SCANONROUTE", 
		                              M4Profile.getData("CRT"));
        	  scanonExtraData.putData("SCANONCODES", 
        			                  values.toString());	
            }
    	}
    	// Dropped after saving, so rows built afterwards start unchecked until Init() or Add()
    	// refills the list.
    	scannedCodes = null;
    }

    public static synchronized void Add(String code) {
    	if (scannedCodes == null) 
    		scannedCodes = new ArrayList<String>();
    	scannedCodes.add(code);
    }

    public static synchronized void Remove(String code) {
    	if (scannedCodes != null) {
    	  scannedCodes.remove(code);
    	}
    	
    }

	/**
	 * A stop row is checked at once if its scan code was scanned earlier.
	 */
	public VScanObject(M4Stop istop) {
		id = istop.getStringData(7);
		desc = istop.getStringData(9);
		scancode = istop.getScanCode();
		checked = false;
		if (scannedCodes != null) {
			if ( scannedCodes.indexOf(scancode) >= 0 ) checked = true;
		}
		scanObj = istop; 
	}

	public VScanObject(M4Item item) {
	    // A two-line id: the customer name, then stop field 7, the line number and item field 3
	    // joined by "-".
	    id = item.stop.getCustomerName() + "\n" + item.stop.getStringData(7)
	      + "-" + item.lineno + "-" + item.getStringData(3);
		desc = item.getStringData(4);
		scancode = item.getScancode();
		checked = false;
		if (scannedCodes != null) {
			if ( scannedCodes.indexOf(scancode) >= 0 ) checked = true;
		}
		scanObj = item; 
	}

	/**
	 * Items also record the method and their scanned state; a stop keeps the method only in this
	 * row. The code is added even if it is already listed, which can create duplicates.
	 */
	public void checked(String method) {
	    scanMethod = method;
	    if ( scanObj instanceof M4Item) {
	      M4Item item = (M4Item)scanObj;
	      if (item != null) {
	    	item.setScanMethod(method);
	        item.setScanned();
	      }
	    }
		checked = true;
		synchronized (VScanObject.class) {
		if (scannedCodes == null) scannedCodes = new ArrayList<String>();
		scannedCodes.add(scancode);
		}
	}

	public boolean checked() {
		return checked;
	}
	
	public String scanMethod() {
		return scanMethod;
	}
	
	/**
	 * Undoes only the item's scanned state; the checked flag and the shared code list are left
	 * unchanged.
	 */
	public void clear() {
	    if ( scanObj instanceof M4Item) {
	      M4Item item = (M4Item)scanObj;
	      if (item != null) {
	        item.unScanned();
	      }
	    }
	}
	
	/**
	 * Equality uses the scan code alone, so two rows with null codes are never equal.
	 */
	@Override 
	public boolean equals(Object object) { 
		boolean status = false;
	    
	    if ( object instanceof VScanObject ) {
	      VScanObject iObj = (VScanObject) object;    	
	      if ( iObj != null 
	    	&& scancode != null 
	      	&& scancode.equals(iObj.scancode)) {
	    	 status = true;
	      }
	    }
	    
	    return status; 
	}
}
