/*
 * Keeps one process-wide geofence, built on the CssGeoFence library, aimed at the driver's active
 * stop, and reacts to its arrive and depart events. BeginGeoFence creates and starts the fence
 * once. InitGeoFence caches three M4Flag settings in statics that setDestinationStop and the
 * listener read, so it has to run before destinations are set. Library status events 3 and 4 are
 * reported through MobilSend. Each is then either posted to a Handler that shows a yes/no dialog
 * or acknowledged at once, and the answer returns to the fence as arriveAcked or departAcked.
 */
package com.zallevio.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Handler;
import android.os.Message;

import com.nornelia.android.geofence.lib.CssGPSFix;
import com.nornelia.android.geofence.lib.CssGeoFence;
import com.nornelia.android.geofence.lib.CssGeoFenceListener;
import com.zallevio.activities.RouteList;
import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Stop;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VStop;

import java.util.List;

public class VGeoFence {
    /**
     * The singleton is null until BeginGeoFence runs and null again after EndGeoFence, so every
     * static entry point checks it first.
     */
    public static VGeoFence vGeoFence;
    private CssGeoFence geoFence;
    /**
     * Set to 0 when a new destination is chosen and to 1 once event 3 arrives for it; the listener
     * reads it to decide which stop a departure belongs to.
     */
    private int geoState;

    public static synchronized void BeginGeoFence(Context ctx) {
        // Later calls keep the existing fence, so their Context is ignored.
        if (vGeoFence == null) {
            vGeoFence = new VGeoFence(ctx);
        }
    }

    /**
     * Stops the running fence, then clears the reference.
     */
    public static synchronized void EndGeoFence() {
        if (vGeoFence != null && vGeoFence.geoFence != null && vGeoFence.geoFence.isStarted()) {
            vGeoFence.geoFence.stop();
        }
        // Cleared even when the fence was never started; the static methods are then no-ops until
        // BeginGeoFence runs again.
        vGeoFence = null;
    }

    private static boolean startGeo;
    private static boolean showAlert;
    private static boolean suppressAlert;

    /**
     * The flags are read once here; later M4Flag changes are not seen until this is called again.
     */
    public static synchronized void InitGeoFence() {
        startGeo = M4Flag.startGeoFence();
        showAlert = M4Flag.alertGeoFence();
        suppressAlert = M4Flag.suppressAlertGeoFence();
    }


    public static synchronized void SetGeoStop() {
        if (vGeoFence != null) {
            vGeoFence.setDestinationStop();
        }
    }

    /**
     * set the interval for saving GPS data for this phone number
     *
     * @param interval how often to save GPS data when runing service
     */
    public static synchronized void RecordGeoLocation(int interval) {
        if (vGeoFence != null) {
            // Starts the fence first if it is not running, then turns on recording under
            // MobilSend's phone number.
            if (!vGeoFence.geoFence.isStarted()) {
                vGeoFence.geoFence.start();
            }
            vGeoFence.geoFence.enableRecording(MobilSend.CSS_PhoneNumber,interval);
        }
    }

    public static synchronized void genArriveEvent() {
        // The event is only forwarded when a fence exists and is started; otherwise the call does
        // nothing.
        if( vGeoFence !=null && vGeoFence.geoFence != null && vGeoFence.geoFence.isStarted() ) {
            vGeoFence.geoFence.genArriveEvent();
        }
    }

    public static synchronized void genDepartEvent() {
        if( vGeoFence !=null && vGeoFence.geoFence != null && vGeoFence.geoFence.isStarted() ) {
            vGeoFence.geoFence.genDepartEvent();
        }
    }

    /**
     * The previous destination is kept so a departure reported after switching destinations can be
     * credited to the stop being left.
     */
    private VStop curDestinationStop;
    private VStop prevDestinationStop;

    /**
     * These are static but filled by the constructor, so they hold the strings of the last Context
     * used.
     */
    private static String act_arrive;
    private static String act_depart;
    private static String ack_arrive;
    private static String ack_depart;

    public VGeoFence(Context ctx) {
        act_arrive = ctx.getString(R.string.act_arrive);
        act_depart = ctx.getString(R.string.act_depart);
        ack_arrive = ctx.getString(R.string.ack_arrive);
        ack_depart = ctx.getString(R.string.ack_depart);

        geoFence = new CssGeoFence(ctx);
        // The listener is attached before start() so onStatusChange handles events from the
        // fence's first one.
        geoFence.SetGeoFenceListener(geoListener);
        geoFence.start();
    }

    public synchronized void setDestinationStop() {
        // Does nothing until InitGeoFence has set startGeo to true.
        if (startGeo && geoFence != null) {
            if (VStop.activeStop != null && !VStop.activeStop.stop.isSpecialStop()) {
                // This is a reference comparison, so repeated calls for the same active stop keep
                // geoState as it is; special stops are skipped, which leaves the old destination
                // in place.
                boolean newDestination = curDestinationStop != VStop.activeStop;
                if (newDestination) {
                    prevDestinationStop = curDestinationStop;
                    curDestinationStop = VStop.activeStop;
                    // The reset makes a departure that comes before arrival at the new stop count
                    // against prevDestinationStop.
                    geoState = 0;
                    float[] latlon = getLatLon(curDestinationStop.stop);
                    M4Stop stop = curDestinationStop.stop;
                    String destinationId = stop.serialno;
                    if (latlon != null && latlon.length == 2) {
                        geoFence.SetDestination(latlon[0], latlon[1], destinationId);
                    } else {
                        // stored coordinates are scaled by 1e6; longitude is forced to the western hemisphere
                        float lat = stop.lat;
                        float lon = stop.lon;
                        // Example: stored 45500000 and 122600000 become 45.5 and -122.6.
                        lat /= 1000000;
                        lon /= 1000000;
                        if (lon > 0) {
                            lon *= -1;
                        }

                        geoFence.SetDestination(lat, lon, destinationId);
                    }
                }
            }
        }
    }

    /**
     * Returns null when no geocoder is set, nothing matches, or anything throws; for example field
     * 10 with no space gives indexOf -1 and substring throws.
     */
    private synchronized float[] getLatLon(M4Stop stop) {
        float[] latlon = null;
        try {
            if (VApplication.geocode != null) {
                String loc = stop.getStringData(10);
                int idx = loc.indexOf(" ");
                // Collapses the spacing after the first word, e.g. "12   Main St" becomes "12 Main
                // St", then appends fields 11 and 12 and the zip from field 13.
                loc = loc.substring(0, idx) + " " + loc.substring(idx).trim() + "," + stop.getStringData(11) + "," + stop.getStringData(12) + " " + stop.toZip(stop.getStringData(13));
                List<Address> addresses = VApplication.geocode.getFromLocationName(loc, 1);
                if (addresses != null && addresses.size() > 0) {
                    latlon = new float[2];
                    Address address = addresses.get(0);
                    latlon[0] = (float) address.getLatitude();
                    latlon[1] = (float) address.getLongitude();
                }
            }
        } catch (Exception e) {
        }
        return latlon;
    }

    // event 3 = arrived at destination, event 4 = departed from destination
    private synchronized void showAlertPanel(final int event, final VStop geoStop) {
        try {
            String title = null;
            String message = null;

            if (event == 3) {
                title = act_arrive;
                message = ack_arrive + " " + getStopName(geoStop);
            } else if (event == 4) {
                title = act_depart;
                message = ack_depart + " " + getStopName(geoStop);
            }

            if (VStop.curActivity != null && title != null) {
                VSpeech.ringspeak(VStop.curActivity, message);

                // Yes acknowledges the event as true and No as false.
                new AlertDialog.Builder(VStop.curActivity).setTitle(title).setIcon(android.R.drawable.ic_dialog_info).setMessage(message).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ackGeoEvent(event, true);
                    }
                }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ackGeoEvent(event, false);
                    }
                }).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any event other than 3 is treated as a departure.
     */
    private synchronized void ackGeoEvent(int event, boolean ack) {
        if (event == 3) {
            geoFence.arriveAcked(ack);
        } else {
            geoFence.departAcked(ack);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public synchronized void handleMessage(Message msg) {
            int event = msg.arg1;
            if (event == 3) {
                showAlertPanel(event, (VStop) msg.obj);
            } else if (event == 4) {
                showAlertPanel(event, (VStop) msg.obj);
            } else {
                super.handleMessage(msg);
            }
        }
    };

    private CssGeoFenceListener geoListener = new CssGeoFenceListener() {
        public synchronized void onStatusChange(int event, int data, CssGPSFix fixData) {
            if (event == 3) {
                // Assumes a destination was set before the fence reports an arrival.
                MobilSend.ackGeoEvent(event, data, fixData, curDestinationStop.stop, dbgGeoData());
                geoState = 1;

                // The dialog is used only when alerts are on, not suppressed, an activity is
                // showing, the driver is not in directions and the stop is not yet arrived;
                // otherwise the arrival is accepted at once.
                if (showAlert && VStop.curActivity != null && !RouteList.inDirection && !suppressAlert && !curDestinationStop.hasArrived()) {
                    Message msg = mHandler.obtainMessage();
                    msg.arg1 = event;
                    msg.obj = curDestinationStop;
                    mHandler.sendMessage(msg);
                } else {
                    ackGeoEvent(event, true);
                }
            } else if (event == 4) {
                // a departure before arriving at the current destination belongs to the previous stop
                VStop geoStop = curDestinationStop;
                // Example: the destination moves from stop A to stop B and a departure comes in
                // before B's arrival; geoState is still 0, so the event is reported for A.
                if (geoState != 1 && prevDestinationStop != null) {
                    geoStop = prevDestinationStop;
                }

                MobilSend.ackGeoEvent(event, data, fixData, geoStop.stop, dbgGeoData());

                // Departures check hasCompleted on the chosen stop rather than hasArrived.
                if (showAlert && VStop.curActivity != null && !RouteList.inDirection && !suppressAlert && !geoStop.hasCompleted()) {
                    Message msg = mHandler.obtainMessage();
                    msg.arg1 = event;
                    msg.obj = geoStop;
                    mHandler.sendMessage(msg);
                } else {
                    ackGeoEvent(event, true);
                }
            }
        }
    };

    /**
     * Seven Y/N letters in a fixed order: show, suppress, in directions, activity, destination,
     * arrived, completed; e.g. "YNNYYNN".
     */
    private synchronized String dbgGeoData() {
        String show = showAlert ? "Y" : "N";
        String suppress = suppressAlert ? "Y" : "N";
        String inDirections = RouteList.inDirection ? "Y" : "N";
        String activity = VStop.curActivity != null ? "Y" : "N";
        String destination = curDestinationStop != null ? "Y" : "N";
        String arrived = curDestinationStop != null && curDestinationStop.hasArrived() ? "Y" : "N";
        String completed = curDestinationStop != null && curDestinationStop.hasCompleted() ? "Y" : "N";

        return String.format("%s%s%s%s%s%s%s", show, suppress, inDirections, activity, destination, arrived, completed);
    }

    private synchronized String getStopName(VStop stop) {
        String name = null;
        if (stop != null && stop.stop != null) {
            // Uses field 9 and swaps only its first comma for a space, e.g. "Dock 4,North" becomes
            // "Dock 4 North"; returns null when the stop or the field is missing.
            name = stop.stop.getStringData(9);
            if (name != null)
                name = name.replaceFirst(",", " ");
        }
        return name;
    }
}
