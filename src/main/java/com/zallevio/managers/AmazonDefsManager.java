/*
 * Tracks runs of pickup and delivery stops in the shared VStop.vstops route and reports arrivals
 * and departures for a whole run at once. getPickups must run first: it fills the shared pickups
 * list with the consecutive pickups after a start point, which doArrivePickups and doDepartPickups
 * then walk, the depart call clearing the list. Deliveries are instead rebuilt from VStop.curStop
 * on every arrive or depart call, looking backwards. Each reported stop gets time slot 38 or 39
 * set to now before MobilSend is called. toShow decides stop visibility from neighbouring stops,
 * and dbgInfo shows the whole route in a dialog.
 */
package com.zallevio.managers;

import android.app.AlertDialog;
import android.content.Context;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// keep track of pickups and deliveries
public class AmazonDefsManager
{

    /**
     * Single shared instance, created on the first get() call.
     */
    private static AmazonDefsManager _amazonDefs = null;

    public static AmazonDefsManager get()
    {
        if(_amazonDefs == null)
            _amazonDefs = new AmazonDefsManager();
        return _amazonDefs;
    }

    // decides whether a stop is shown, based on its type and its neighbours
    public static boolean isPUP = true;
    /**
     * Null vstop or null stop is shown, and so is any type other than 0, 1, 2 or 4. A type 0 or 4
     * stop is hidden and also clears the static isPUP flag, which nothing here sets back to true.
     * A stop missing from vstops gets index -1 and fails the index checks, so it stays shown.
     */
    public static synchronized boolean toShow(VStop vstop)
    {
        boolean toshow = true;
        if(vstop != null)
        {
            M4Stop stop = vstop.stop;
            if (stop != null)
            {
                int stoptype = stop.istoptype;
                switch (stoptype)
                {
                    case 1:
                    {
                        int curidx = VStop.vstops.indexOf(vstop);
                        int lastidx = VStop.vstops.size();
                        // Only stops with a following stop that is not among the last two are
                        // checked: with 6 stops, index 3 looks at index 4, while index 4 or 5
                        // stays shown.
                        if (curidx > 0 && curidx < (lastidx - 2))
                        {
                            vstop = VStop.vstops.get(curidx + 1);
                            boolean nextisDEL = vstop.stop.isDelivery();
                            toshow = !nextisDEL;
                        }
                    }
                    break;
                    case 2:
                    {
                        int curidx = VStop.vstops.indexOf(vstop);
                        // The first stop has no predecessor, so a type 2 stop at index 0 is always
                        // shown.
                        if (curidx > 0)
                        {
                            vstop = VStop.vstops.get(curidx - 1);
                            boolean previsPK = vstop.stop.isPickup();
                            toshow = !previsPK;
                        }
                    }
                    break;
                    case 0:
                    case 4:
                        // Chained assignment sets both the result and the static isPUP to false.
                        toshow = isPUP = false;
                        break;
                    default:
                        break;
                }
            }
        }
        return toshow;
    }



    /**
     * Shared between getPickups and the do methods; null when the last scan found no pickups or
     * after doDepartPickups.
     */
    private List<VStop> pickups = null;

    /**
     * Acts on whatever list the last getPickups call left, so nothing happens if it found none;
     * status is set to OK only after Arrive is sent.
     */
    public synchronized void doArrivePickups()
    {
        if(pickups != null)
            if(pickups.size() > 0)
            {
                for (VStop pickup : pickups)
                {
                    pickup.stop.setTime(38, new Date());
                    MobilSend.Arrive(pickup.stop);
                    pickup.stop.setStatus(M4RetCode.RCT_ICODE_OK);
                }
            }
    }
    public synchronized void doDepartPickups()
    {
        if(pickups != null)
            if(pickups.size() > 0)
            {
                for (VStop pickup : pickups)
                {
                    pickup.stop.setTime(39, new Date());
                    MobilSend.Depart(pickup.stop);
                }
            }
        // Cleared even when the list was empty, so a later arrive does nothing until getPickups
        // runs again.
        pickups = null;
    }

    private List<VStop> deliveries = null;

    /**
     * Rebuilds the deliveries list from the current stop first, so it does not depend on an
     * earlier call.
     */
    public synchronized void doArriveDeliveries()
    {
        getDeliveries(VStop.curStop);
        if (deliveries != null)
        {
            for (VStop delvry : deliveries)
            {
                delvry.stop.setTime(38, new Date());
                MobilSend.Arrive(delvry.stop);
                delvry.stop.setStatus(M4RetCode.RCT_ICODE_OK);
            }
        }
    }
    public synchronized void doDepartDeliveries()
    {
        getDeliveries(VStop.curStop);
        if (deliveries != null)
        {
            for (VStop delvry : deliveries)
            {
                delvry.stop.setTime(39, new Date());
                MobilSend.Depart(delvry.stop);
            }
        }
        deliveries = null;
    }

    /**
     * Removes the first matching entry; a null list or an absent stop leaves things unchanged.
     */
    public synchronized void removePickup(VStop pk_stop)
    {
        if (pickups != null)
        {
            int idx = pickups.indexOf(pk_stop);
            if (idx >= 0)
                pickups.remove(idx);
        }
    }


    // collects the consecutive pickups that follow the start point
    public synchronized List<VStop> getPickups(VStop startpoint)
    {
        // Reset first so a start point followed by no pickup returns null rather than a stale
        // list.
        pickups = null;
        if(startpoint != null)
        {
            int last = VStop.vstops.size();
            int cur = VStop.vstops.indexOf(startpoint) + 1;
            boolean done = false;
            // Stops at the first non-pickup or the route end: for S, P, P, D, P with start S, the
            // result holds the two P stops before D.
            for(; !done && cur < last;)
            {
                VStop pstop = VStop.vstops.get(cur++);
                if(pstop.stop.isPickup())
                {
                    if(pickups == null)
                        pickups = new ArrayList<>();
                    pickups.add(pstop);
                }
                else
                    done = true;
            }
        }
        return pickups;
    }

    // collects the consecutive deliveries that precede the start point, in route order
    private synchronized List<VStop> getDeliveries(VStop startpoint)
    {
        deliveries = null;
        if(startpoint != null)
        {
            int cur = VStop.vstops.indexOf(startpoint) - 1;
            boolean done = false;
            for(; !done && cur >= 0;)
            {
                VStop dstop = VStop.vstops.get(cur--);
                if(dstop.stop.isDelivery())
                {
                    if(deliveries == null)
                        deliveries = new ArrayList<>();
                    // Inserting at the front restores route order while walking backwards: for P,
                    // D1, D2, X with start X, the scan visits D2, then D1, stops at P, and yields
                    // D1, D2.
                    deliveries.add(0, dstop);
                }
                else
                    done = true;
            }
        }
        return deliveries;
    }

    /**
     * One two-line entry per stop, with fields 3, the first character of 23, the serial number and
     * 7, then fields 34, 2, 38 and 39, where "*" replaces a time whose tArrive or tDepart is not
     * positive.
     */
    public void dbgInfo(Context context )
    {
        if( VStop.vstops != null)
        {
            StringBuffer buf = new StringBuffer();
            for (VStop vstop : VStop.vstops)
            {
                M4Stop stop = vstop.stop;
                String ln = stop.getStringData(3);
                String cod = stop.getStringData(7);
                String nm = stop.getStringData(34);
                if(nm == null)
                    nm = "";
                String ad = stop.getStringData(2);
                String ta =  stop.getStringData(38);
                String td = stop.getStringData(39);
                String cs = stop.getStringData(23);
                // Keeps only the first character; an empty value stays empty.
                cs = (cs.length() > 0) ? cs.substring(0,1) : cs;

                if(stop.tArrive <= 0)
                    ta = "*";
                if(stop.tDepart <= 0)
                    td = "*";

                String l1 = String.format("%s %s %s %s", ln, cs, stop.serialno, cod);
                String l2 = String.format("%s %s %s %s", nm, ad, ta, td);
                buf.append(l1 + "\n\t" + l2 + "\n");
            }
            // An empty route leaves the buffer empty, so no dialog appears.
            if(buf.length() > 0)
            {
                new AlertDialog.Builder(context)
                        .setTitle("Route")
                        .setMessage(buf.toString())
                        .show();
            }
        }
    }
}
