/*
 * Tracks trailer hook and drop pairs over the route's VStop list in a static Vector. Each hook
 * stop is matched to a later drop stop by the trailer in field 34, and also by ticket when
 * M4Flag.isOakHarbor() is set. addHook creates an entry, addDrop records its drop position, hook
 * marks it state 1 and makes it curHookDrop, and drop moves it to state 2. Instance methods store
 * new trailer data, rewrite trailer fields on stops that are still pending and report through
 * MobilSend with "A" or "L". Static methods lock the class and instance methods lock the entry, so
 * the two groups do not exclude each other.
 */
package com.zallevio.ui;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.view.VStop;

import java.util.Vector;

public class VHookDrop {
    public static VHookDrop curHookDrop;
    public static Vector<VHookDrop> VHookDrops;

    /**
     * 0 when created, 1 once hooked, 2 once dropped.
     */
    public int state = 0;

    /**
     * Positions in VStop.vstops, or -1 when unknown; they are only meaningful while that list
     * keeps the same order.
     */
    public int idxHook;
    public int idxDrop;
    /**
     * The four values from the last accepted setTrailerData call, in array order; trailer holds
     * the key used for matching.
     */
    private String trailerId;
    private String trailerLength;
    private String origin;
    private String destination;

    public String trailer;
    public String ticket;

    public VHookDrop(VStop stop) {
        // Gives -1 if the stop is not in VStop.vstops.
        idxHook = VStop.vstops.indexOf(stop);
        idxDrop = -1;
        trailer = stop.stop.getStringData(34);
        ticket = stop.stop.ticket;
    }

    /**
     * Empty strings rather than null, so the equals matching in this class does not throw on this
     * entry.
     */
    public VHookDrop() {
        idxHook = -1;
        idxDrop = -1;
        trailer = "";
        ticket = "";
    }

    public static synchronized void Unset() {
        VHookDrops = null;
        curHookDrop = null;
    }

    /**
     * True when some entry whose drop position equals this stop's position has been hooked but not
     * yet dropped.
     */
    public static synchronized boolean isHookComplete(M4Stop stop) {
        boolean complete = false;
        int idxDrop = VStop.getVStopIndex(stop);
        if (VHookDrops != null) {
            for (int idx = 0, size = VHookDrops.size(); idx < size; ++idx) {
                VHookDrop hookDrop = VHookDrops.elementAt(idx);
                if (idxDrop == hookDrop.idxDrop && hookDrop.state == 1) {
                    complete = true;
                    break;
                }
            }
        }
        return complete;
    }

    public static synchronized void hook(VStop stop) {
        if (VHookDrops != null) {
            for (int idx = 0, size = VHookDrops.size(); idx < size; ++idx) {
                VHookDrop hookDrop = VHookDrops.elementAt(idx);
                // The first matching entry becomes current and the loop stops, so later entries
                // for the same trailer are never picked here; an entry already in state 2 is set
                // back to 1.
                if (M4Flag.isOakHarbor()) {
                    if (hookDrop.trailer.equals(stop.stop.getStringData(34))
                            && hookDrop.ticket.equals(stop.stop.ticket)) {

                        curHookDrop = hookDrop;

                        curHookDrop.state = 1;
                        break;
                    }
                } else {
                    if (hookDrop.trailer.equals(stop.stop.getStringData(34))) {

                        curHookDrop = hookDrop;

                        curHookDrop.state = 1;
                        break;
                    }
                }
            }
        }
    }

    public static synchronized void drop(VStop stop) {
        if (curHookDrop != null) {
            // After dropping the current entry, the last entry still in state 1 becomes current;
            // e.g. entries in states 2, 1, 1 select the third.
            if (M4Flag.isOakHarbor()) {
                if (curHookDrop.trailer.equals(stop.stop.getStringData(34)) &&
                        curHookDrop.ticket.equals(stop.stop.ticket)) {

                    curHookDrop.state = 2;
                    curHookDrop = null;
                    for (int idx = 0; idx < VHookDrops.size(); ++idx)
                    {
                        VHookDrop hookDrop = VHookDrops.elementAt(idx);
                        if (hookDrop.state == 1 && hookDrop.state != 2) {
                            curHookDrop = hookDrop;
                        }
                    }
                } else {
                    // When the current entry does not match, every hooked entry with this trailer
                    // and ticket is marked dropped, and curHookDrop stays as it was.
                    for (int idx = 0; idx < VHookDrops.size(); ++idx)
                    {
                        VHookDrop hookDrop = VHookDrops.elementAt(idx);
                        if (hookDrop.trailer.equals(stop.stop.getStringData(34)) &&
                                hookDrop.ticket.equals(stop.stop.ticket)) {
                            if (hookDrop.state == 1 && hookDrop.state != 2) {
                                hookDrop.state = 2;
                            }
                        }
                    }
                }
            } else {
                // Only the current entry is checked, by trailer alone, and only a match clears
                // curHookDrop.
                if (curHookDrop.trailer.equals(stop.stop.getStringData(34))) {
                    curHookDrop.state = 2;
                    curHookDrop = null;
                }
            }
        }
    }

    /**
     * Returns the first entry with this trailer, or null when there is no list or no match.
     */
    public static synchronized VHookDrop get(String trailer) {
        if (VHookDrops != null) {
            for (int idx = 0, size = VHookDrops.size(); idx < size; ++idx) {
                VHookDrop hookDrop = VHookDrops.elementAt(idx);
                if (hookDrop.trailer.equals(trailer)) {
                    return hookDrop;
                }
            }
        }
        return null;
    }

    public static synchronized VHookDrop get(String trailer, String ticket) {
        if (VHookDrops != null) {
            for (int idx = 0, size = VHookDrops.size(); idx < size; ++idx) {
                VHookDrop hookDrop = VHookDrops.elementAt(idx);
                if (hookDrop.trailer.equals(trailer) && hookDrop.ticket.equals(ticket)) {
                    return hookDrop;
                }
            }
        }
        return null;
    }

    /**
     * Duplicates are allowed; because equals compares trailer only, Vector lookups treat entries
     * with the same trailer as the same entry.
     */
    public static synchronized void addHook(VStop stop) {
        if (VHookDrops == null) {
            VHookDrops = new Vector<>();
        }

        VHookDrop hookDrop = new VHookDrop(stop);
        VHookDrops.add(hookDrop);
    }

    /**
     * Every matching entry gets this drop position, and a later call overwrites it.
     */
    public static synchronized void addDrop(VStop stop) {
        if (VHookDrops != null) {
            for (int idx = 0, size = VHookDrops.size(); idx < size; ++idx) {
                VHookDrop hookDrop = VHookDrops.elementAt(idx);
                if (M4Flag.isOakHarbor()) {
                    if (hookDrop.trailer.equals(stop.stop.getStringData(34))
                            && hookDrop.ticket.equals(stop.stop.ticket)) {

                        hookDrop.idxDrop = VStop.vstops.indexOf(stop);
                    }
                } else {
                    if (hookDrop.trailer.equals(stop.stop.getStringData(34))) {
                        hookDrop.idxDrop = VStop.vstops.indexOf(stop);
                    }
                }
            }
        }
    }

    /**
     * Requires idxHook to be a valid position; -1 makes elementAt throw.
     */
    public synchronized boolean isTempTrailer() {
        return VStop.vstops.elementAt(idxHook).stop.isTempTrailer();
    }

    public static synchronized boolean okAddTrailer() {
        // Adding needs the feature flag, no download in progress, a non-empty "CRT" profile value
        // and no pending drop.
        return M4Flag.isOKAddSwitchTrailer()
                && !M4Profile.inDownload() && M4Profile.getData("CRT").length() > 0 && hasNoHookDrop();
    }

    public static synchronized boolean okSwitchTrailer() {
        return M4Flag.isOKAddSwitchTrailer()
                && M4Profile.getData("CRT").length() > 0 && curHookDrop != null;
    }

    public static synchronized boolean okSwapTrailer() {
        return M4Flag.isOKAddSwitchTrailer()
                && M4Profile.getData("CRT").length() > 0;
    }


    /**
     * Reports the new data with "A", then puts the trailer on every stop of type 1, 2 or 8 that
     * has not been arrived at; the trailer key field is left as it was.
     */
    public synchronized void addTrailer(String[] trailerData) {
        setTrailerData(trailerData);
        MobilSend.AddSwitchTrailer(this, "A");
        if (VStop.vstops != null) {
            for (int idx = 0, size = VStop.vstops.size(); idx < size; ++idx) {
                VStop vstop = VStop.vstops.elementAt(idx);
                M4Stop stop = vstop.stop;
                if (stop.tArrive != 0) {
                    continue;
                }
                if (stop.istoptype == 1 || stop.istoptype == 2 || stop.istoptype == 8) {
                    stop.setTrailer(trailerId, trailerLength);
                }
            }
        }
    }

    /**
     * Rewrites pending stops that carry the old trailer, completes the drop stop when its position
     * is known, then reports with "A".
     */
    public synchronized void switchTrailer(String[] trailerData) {
        setTrailerData(trailerData);
        updateStopTrailer(false);
        if (idxDrop >= 0) {
            VStop.vstops.elementAt(idxDrop).completeDrop();
        }
        MobilSend.AddSwitchTrailer(this, "A");
    }

    public synchronized void swapTrailer(String[] trailerData) {
        setTrailerData(trailerData);
        updateStopTrailer(false);
        if (idxHook >= 0) {
            VStop stop = VStop.vstops.elementAt(idxHook);
            stop.completeHook();
            if (idxDrop >= 0 && idxDrop < VStop.vstops.size()) {
                VStop.vstops.elementAt(idxDrop).completeDrop();
            } else {
                // With no valid drop position, the stop three places after the hook is completed
                // as the drop.
                VStop.vstops.elementAt(idxHook + 3).completeDrop();
            }
            MobilSend.Arrive(stop.stop);
            MobilSend.Depart(stop.stop);

        }
        MobilSend.AddSwitchTrailer(this, "L");
    }

    /**
     * Passing true to updateStopTrailer rewrites matching stops even after departure. trailer
     * changes only after AddSwitchTrailer, so during that call the entry still holds its old key.
     */
    public synchronized void swapTempTrailer(String[] trailerData, boolean completehook) {
        setTrailerData(trailerData);
        updateStopTrailer(true);
        String newtrailerId = trailerData[0];
        String newtrailerLength = trailerData[1];

        if (idxHook >= 0) {

            VStop stop = VStop.vstops.elementAt(idxHook);

            stop.stop.setTrailer(newtrailerId, newtrailerLength);
            if (completehook) {
                stop.completeHook();

                MobilSend.Arrive(stop.stop);
                MobilSend.Depart(stop.stop);

            }
        }

        MobilSend.AddSwitchTrailer(this, "L");
        trailer = newtrailerId;

        if (idxDrop >= 0) {
            VStop stop = VStop.vstops.elementAt(idxDrop);
            if (stop != null) {
                M4Stop tstop = stop.stop;
                tstop.setTrailer(trailer, newtrailerLength);
            }
        }
    }

    public synchronized void completeDrop(String newtrailerId) {
        // Length defaults to "53" and origin and destination are empty; four elements are needed
        // for setTrailerData to accept the data. idxDrop must be valid.
        String[] trailerData = new String[]{newtrailerId, "53", "", ""};
        setTrailerData(trailerData);
        VStop stop = VStop.vstops.elementAt(idxDrop);
        if (stop != null) {
            stop.completeDrop();
            MobilSend.Arrive(stop.stop);
            MobilSend.Depart(stop.stop);
        }
    }

    private synchronized void setTrailerData(String[] trailerData) {
        // Arrays of any other length are ignored and the previous values are kept.
        if (trailerData != null && trailerData.length == 4) {
            trailerId = trailerData[0];
            trailerLength = trailerData[1];
            origin = trailerData[2];
            destination = trailerData[3];
        }
    }

    /**
     * Returns a new array each call; its values are null until setTrailerData has accepted data.
     */
    public synchronized String[] getTrailerData() {
        return new String[]{trailerId, trailerLength, origin, destination};
    }


    @Override
    public synchronized boolean equals(Object obj) {
        // Only the trailer is compared.
        VHookDrop hookDrop = (VHookDrop) obj;
        return hookDrop != null && trailer.equals(hookDrop.trailer);
    }

    /**
     * True unless some entry with a drop position above 0 is not yet dropped; position 0 is not
     * counted, and the loop ends at the first pending drop.
     */
    private static synchronized boolean hasNoHookDrop() {
        boolean noDrop = true;
        if (VHookDrops != null) {
            for (int idx = 0, size = VHookDrops.size(); noDrop && idx < size; ++idx) {
                VHookDrop hookDrop = VHookDrops.elementAt(idx);
                if (hookDrop.state != 2 && hookDrop.idxDrop > 0) {
                    noDrop = false;
                }
            }
        }
        return noDrop;
    }

    /**
     * Gives stops that carry the old trailer key the new trailer; true includes stops already
     * departed. Line-haul modes scan every stop and its tickets, and otherwise only the stops
     * between hook and drop are scanned.
     */
    private synchronized void updateStopTrailer(boolean update) {
        if (M4Flag.isOakHarborLineHaul() || M4Flag.isLineHaulSwapTrailer()) {
            for (VStop vstop : VStop.vstops) {
                M4Stop stop = vstop.stop;
                if ((stop.istoptype == 1 || stop.istoptype == 2 || stop.istoptype == 8) &&
                        (update || stop.tDepart == 0) && stop.getStringData(34).equals(trailer)) {
                    stop.setTrailer(trailerId, trailerLength);
                }
                if (stop.stops != null) {
                    // Checks ticket entries 0 through numTickets-2; with numTickets 3 that is
                    // entries 0 and 1.
                    for (int idxTicket = 0, numTickets = stop.numTickets; idxTicket < numTickets - 1; ++idxTicket) {
                        M4Stop tstop = stop.stops.get(idxTicket);
                        if (tstop != null && (tstop.istoptype == 1 || tstop.istoptype == 2 || tstop.istoptype == 8) &&
                                (update || tstop.tDepart == 0) &&
                                tstop.getStringData(34).equals(trailer)) {
                            tstop.setTrailer(trailerId, trailerLength);
                        }
                    }
                }
            }
        } else if (idxHook >= 0 && idxDrop >= 0) {
            // Exclusive at both ends, e.g. idxHook 2 and idxDrop 6 visit stops 3, 4 and 5.
            for (int idx = idxHook + 1; idx < idxDrop; ++idx) {
                VStop vstop = VStop.vstops.elementAt(idx);
                M4Stop stop = vstop.stop;
                if ((stop.istoptype == 1 || stop.istoptype == 2 || stop.istoptype == 8) &&
                        (update || stop.tDepart == 0) && stop.getStringData(34).equals(trailer)) {
                    stop.setTrailer(trailerId, trailerLength);
                }
            }
        }
    }
}
