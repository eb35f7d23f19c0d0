/*
 * Tracks which scan codes have been scanned in one static list shared by every instance, and wraps
 * a single stop or item to be checked off. Init loads the list from stored extra data. Add, Remove
 * and checked(String) change it, and Save writes it back joined with '^' and then drops it. Each
 * constructor marks its object as already checked if its scan code is in the list at that moment,
 * so Init should run before objects are built.
 */
package com.zallevio.managers;

import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.util.ArrayList;

public class VScanObjectManager {
 private static ArrayList<String> scannedCodes;
 
 private Object scanObj;
 public String id;
 public String desc;
 
 public String scancode;
 private boolean checked;
 private String scanMethod;
 
 /**
  * Appends to any list already in memory rather than replacing it.
  */
 public synchronized static void Init(M4ExtraData data) {
  if (data == null)
   return;
  
  String strScannedCodes = data.getData("SCANONCODES");

  if (strScannedCodes == null) 
   return;
  
  String[] arrStr = M4Util.splitString(strScannedCodes, "^");
  if (arrStr == null)
   return;
  
  int count = arrStr.length;
  for (int i=0; i<count; i++) {
   if (scannedCodes == null)
    scannedCodes = new ArrayList<String>();
   scannedCodes.add(arrStr[i]);
  }
 }
 
 public synchronized static void Save(M4ExtraData data) {
  if (scannedCodes != null) {
   
   StringBuffer sb = new StringBuffer();
   // Joins with '^' and no trailing separator, e.g. [A, B, C] becomes "A^B^C"; an empty list
   // writes an empty string.
   int count = scannedCodes.size();
   for (int i=0; i<count-1; i++)
    sb.append(scannedCodes.get(i) + "^");
   if (count > 0)
    sb.append(scannedCodes.get(count-1));
   // Without a record object, a new SCANON entry is added; otherwise the given record is updated
   // in place. Both store the current route taken from profile key CRT.
   if (data == null) {
    M4ExtraData.add("SCANON", "SCANONROUTE", M4Profile.getData("CRT"));
    M4ExtraData.add("SCANON", "SCANONCODES", sb.toString());
   }
   else {
    data.putData("SCANONROUTE", M4Profile.getData("CRT"));
    data.putData("SCANONCODES", sb.toString());
   }
  }
  
  // Always cleared, so the next session must call Init again.
  scannedCodes = null;
 }
 
 public synchronized static void Add(String code) {
  if (scannedCodes == null)
   scannedCodes = new ArrayList<String>();
  
  scannedCodes.add(code);
 }
 
 public synchronized static void Remove(String code) {
  // ArrayList.remove(Object) drops only the first matching code.
  if (scannedCodes != null) 
   scannedCodes.remove(code);
 }
 
 public VScanObjectManager(M4Stop stop) {
  id = stop.getStringData(7);
  desc = stop.getStringData(9);
  scancode = stop.getScanCode();
  checked = false;
  if ((scannedCodes != null) && (scannedCodes.indexOf(scancode) >= 0))
   checked = true;
  
  scanObj = stop;
 }
 
 public VScanObjectManager(M4Item item) {
  // The display id joins the customer name, a newline, stop field 7, the line number and item
  // field 3, separated by dashes.
  id = item.stop.getCustomerName() + "\n" + item.stop.getStringData(7) + 
    "-" + item.lineno + "-" + item.getStringData(3);
  desc = item.getStringData(4);
  scancode = item.getScancode();
  checked = false;
  if ((scannedCodes != null) && (scannedCodes.indexOf(scancode) >= 0))
   checked = true;
  
  scanObj = item;
 }
 
 public synchronized void checked(String method) {
  scanMethod = method;
  if (scanObj instanceof M4Item) {
   M4Item item = (M4Item)scanObj;
      //set item is scanned
   if (item != null) {
    item.setScanMethod(method);
    item.setScanned(); 
   }
  }
  
  checked = true;
  // The shared list is guarded by the class lock that the static methods use, because this
  // method's own lock is per instance. The code is added without checking for an existing entry.
  synchronized (VScanObjectManager.class) {
   if (scannedCodes == null)
    scannedCodes = new ArrayList<String>();
   scannedCodes.add(scancode);
  }
 }
 
 public synchronized boolean checked() {
  return checked;
 }
 
 public synchronized String scanMethod() {
  return this.scanMethod;
 }
 
 /**
  * Only the wrapped item is unmarked; the checked flag and the shared list keep their state.
  */
 public synchronized void clear() {
  if (scanObj instanceof M4Item) {
   M4Item item = (M4Item)scanObj;
      //set item as not scanned
   if (item != null) {
    item.unScanned();
   }
  }
 }
 
 @Override
 public synchronized boolean equals(Object o) {
  if (!(o instanceof VScanObjectManager))
      return false;
  
  VScanObjectManager vscanObj = (VScanObjectManager)o;
  if (vscanObj == null || scancode == null)
   return false;
  return (scancode.equals(vscanObj.scancode));
 }
}
