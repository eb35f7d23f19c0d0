/*
 * Decides whether the current stop begins or ends a trip by comparing its ticket with the ticket
 * of the neighbouring stop. When the TSC flag is set, it passes route checking and cleanup on to
 * TSCDefs. get() creates a single instance on first use and returns it after that.
 */
package com.zallevio.managers;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Stop;
import com.zallevio.view.VStop;

public class VTripManager {
 private static VTripManager _vtrip;
 
 public static VTripManager get() {
  if (_vtrip == null)
   _vtrip = new VTripManager();
  return _vtrip;
 }
 
 public synchronized void checking() {
  if (M4Flag.isTSC())
   TSCDefs.get().checkRoute(); 
 }
 
 public synchronized void cleanup() {
  if (M4Flag.isTSC())
   TSCDefs.get().cleanup(); 
 }
 
 /**
  * True when the next stop carries a different, non-null ticket, e.g. current "T1" and next "T2";
  * any missing stop or ticket gives false.
  */
 public synchronized boolean isEndTrip() {
  boolean endTrip = false;
  
  M4Stop m4Stop = VStop.getCurM4Stop();
  String endID = null;
  if (m4Stop != null)
   endID = m4Stop.getTicket();
 
  if (endID != null) {
   VStop vstop = VStop.getNextVStop();      
   if ((vstop != null) && (vstop.stop != null)) {
    String ticket = vstop.stop.getTicket();
    if ((ticket != null) && !endID.equals(ticket))
     endTrip = true;
   }
  }
  
  return endTrip;
 }
 
 public synchronized boolean isBeginTrip() {
  boolean beginTrip = false;
  
  M4Stop m4Stop = VStop.getCurM4Stop();
  // A special stop never begins a trip.
  if ((m4Stop == null) || (m4Stop.isSpecialStop()))
   return beginTrip;
  String beginID = m4Stop.getTicket();
  if (beginID != null) {
   
   VStop vstop = VStop.getPreVStop();      
   if ((vstop != null) && (vstop.stop != null)) {
    String ticket = vstop.stop.getTicket();
    if ((ticket != null) && !beginID.equals(ticket))
     beginTrip = true;
   }
  }
  
  return beginTrip;
 }
}
