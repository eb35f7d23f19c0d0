/*
 * Singleton of scan-workflow steps working on the VStop route. It auto-completes a first stop of
 * type 5, marks every stop of a VStop as arrived, finds a stop by serial number, and sends debug
 * lines tagged with the route name through MobilSend. popNotDelivered asks the driver, in a dialog
 * that cannot be dismissed, whether listed packages were delivered, and logs the answer against
 * the last stop. The string constants are scan status values and debug tags for those log lines.
 */
package com.zallevio.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.utils.VSpeech;
import com.zallevio.view.VStop;

import java.util.Date;
import java.util.List;

public class CssScanManager
{

    /**
     * Single shared instance, created on the first get() call.
     */
    private static CssScanManager _cssScan = null;

    public static CssScanManager get()
    {
        if(_cssScan == null)
            _cssScan = new CssScanManager();
        return _cssScan;
    }

    public static final String ScanStatus_ON = "ON";      // Loaded and on vehicle
    public static final String ScanStatus_OFF = "OFF";    // Removed from vehicle
    public static final String ScanStatus_ADD = "ADD";    // Invalid package force scanned
    public static final String ScanStatus_DEL = "DEL";    // Legit package should be delivered
    public static final String ScanStatus_NOT = "NOT";    // Manifest but did not scan - at Delivery Ask

    public static final String NewPackage_ScanOn = "ScanOn";

    /**
     * Debug tags are passed as the action part of ServerLog messages; popNotDelivered uses
     * AllDelivered and UnDelivered.
     */
    public static final String Debug_InvalidPackage = "InvalidPackage";
    public static final String Debug_NewPackage = "NewPackage";
    public static final String Debug_ReqOrder = "ReqOrder";
    public static final String Debug_NoPackage = "NoPackage";
    public static final String Debug_UnMatchedPackage = "UnMatchedPackage";
    public static final String Debug_AllDelivered = "AllDelivered";
    public static final String Debug_UnDelivered = "UnDelivered";

    /**
     * Only a first stop of type 5 is completed. One timestamp fills both slots 38 and 39, and the
     * status is set locally before Arrive then Depart are sent.
     */
    public synchronized void completeStart()
    {
        VStop startstop = VStop.getFirst();
        if(startstop != null)
        {
            M4Stop st = startstop.get();
            if(st.istoptype == 5)
            {
                Date curtime = new Date();
                startstop.autoCompleteActions(curtime);
                st.setTime(38, curtime);
                st.setTime(39, curtime);
                st.setLocalStatus(M4RetCode.RCT_ICODE_OK, false);
                MobilSend.Arrive(st);
                MobilSend.Depart(st);
                VStop.ActiveStop(null);
            }
        }
    }

    /**
     * Every stop listed by the VStop gets the same timestamp in slot 38 and status -1 before its
     * Arrive is sent; a null list does nothing.
     */
    public synchronized void arriveAll(VStop vstop)
    {
        if(vstop != null)
        {
            List<M4Stop> stops = vstop.listStops();
            if (stops != null)
            {
                Date curtime = new Date();
                for (M4Stop st : stops)
                {
                    st.setTime(38, curtime, false);
                    st.setStatus(-1, false);
                    MobilSend.Arrive(st);
                }
            }
        }
    }

    /**
     * A null serial number returns null without a lookup.
     */
    public synchronized M4Stop getStop(String scanstop)
    {
        M4Stop stopfound = null;
        if(scanstop != null)
        {
            stopfound = VStop.getStopBySerialno(scanstop);
        }
        return stopfound;
    }

    /**
     * Message format example: route "R12", action "NoPackage", msg "abc" gives
     * "R12-NoPackage:abc".
     */
    public static synchronized void ServerLog(M4Stop stop, String curact, String msg)
    {
        String dbgmsg = VStop.curRouteName + "-" + curact + ":" + msg;
        MobilSend.Debug(stop, dbgmsg);
    }

    /**
     * A null list shows nothing, but an empty list still shows the dialog with no codes. The
     * prompt is spoken first, then shown in a dialog that cannot be cancelled, so the driver must
     * pick yes or no.
     */
    public synchronized void popNotDelivered(final Context con, List<CssScanObjectManager> packages)
    {
        if(packages != null)
        {
            String msg = con.getString(R.string.p_confirmdelivery_msg);

            VSpeech.ringspeak(con, msg);

            StringBuffer buf = new StringBuffer();
            for(CssScanObjectManager cso : packages)
            {
                String tc = cso.getScancode();
                if(buf.length() == 0)
                    buf.append(tc);
                else
                    buf.append("^" + tc);
            }
            // Codes are joined with "^" for the server log: A and B give "A^B", shown in the
            // dialog as one code per line.
            final String pcodes = buf.toString();

            msg += "\n\n" + pcodes.replace("^", "\n");

            new AlertDialog.Builder(con)
                    .setTitle(R.string.p_confirmdelivery_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setMessage(msg)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The answer is logged against the last stop of the route, whichever
                            // stop is current.
                            ServerLog(VStop.getLast().get(), Debug_AllDelivered, pcodes);
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ServerLog(VStop.getLast().get(), Debug_UnDelivered, pcodes);
                        }
                    })
                    .show();
        }
    }



}
