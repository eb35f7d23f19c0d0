/*
 * Once a minute, scans the displayed stops for tickets that qualify for a call-ahead alert and
 * sends each such stop to a registered handler. A java.util.Timer posts the scan to mHandler, so
 * it runs on the thread that built the service. Each VStop's first ticket is vStop.stop itself and
 * the rest come from its stops vector. A single qualifying ticket marks the VStop, and each marked
 * VStop yields one message per scan. The same tick also formats the elapsed time as mm:ss into
 * strDate.
 */
package com.zallevio.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.zallevio.model.M4Stop;
import com.zallevio.view.VStop;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PrecallService extends Service {
    public SimpleDateFormat simpleDateFormat;
    public Calendar calendar;
    public String strDate;
    public SharedPreferences mpref;
    public SharedPreferences.Editor mEditor;
    private Handler mHandler = new Handler();
    private Runnable mRunnable;
    private long startTime = 0;
    public long timeInMillis = 0;
    public long timeSwap = 0;
    public long finalTime = 0;
    private Timer mTimer = null;
    public static volatile boolean running = true;
    /**
     * 60000 ms between scans, i.e. one scan a minute starting immediately.
     */
    public static final long NOTIFY_INTERVAL = 60000;
    public static String str_receiver = "com.zallevio.services.precallreceiver";
    /**
     * Static handler set by setPrecallCallback; while it is null, matches are found but nothing is
     * sent.
     */
    private static Handler handlerPrecall;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        mpref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mEditor = mpref.edit();
        calendar = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, PrecallService.NOTIFY_INTERVAL);
        startTime = SystemClock.uptimeMillis();
    }

    public class TimeDisplayTimerTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(mRunnable = new Runnable() {
                @Override
                public void run() {
                    // onDestroy clears this static flag, so a runnable still queued after teardown
                    // does nothing.
                    if (!running) return;
                    timeInMillis = SystemClock.uptimeMillis() - startTime;
                    finalTime = timeSwap + timeInMillis;
                    VStop vStop;
                    try {
                        if (VStop.vstops != null) {
                            List<VStop> precallVStops = VStop.getDisplayStops();
                            if (precallVStops != null)
                                for (Iterator<VStop> iterator = precallVStops.iterator(); iterator.hasNext(); ) {
                                    vStop = iterator.next();
                                    // Index 0 is the lead stop and index i reads stops.elementAt(i
                                    // - 1), e.g. numTickets 3 checks the lead stop, element 0 and
                                    // element 1.
                                    int numStops = vStop.stop.numTickets;
                                    boolean bBlink = false;
                                    for (int i = 0; i < numStops; i++) {
                                        M4Stop stop;
                                        if (i == 0) stop = vStop.stop;
                                        else stop = vStop.stop.stops.elementAt(i - 1);
                                        String stringCAY = stop.getExtraData("CallAhead", false);
                                        // Only tickets that have neither arrived nor departed, and
                                        // whose CallAhead value does not contain POPUP, are
                                        // considered.
                                        if (!stop.hasArrived() && !stop.hasDeparted() && (stringCAY == null || !stringCAY.contains("POPUP"))) {
                                            // For SNOOZE-<value>, the text after the first dash is
                                            // compared, in milliseconds, with the stop time. The
                                            // ticket is skipped while the stop time minus that
                                            // value is under 300000, e.g. a 3-minute gap skips it
                                            // and a 10-minute gap marks it. A value that fails to
                                            // parse is skipped. This branch does not apply the
                                            // 30-minute window below.
                                            if (stringCAY != null &&  stringCAY.contains("SNOOZE-")) {
                                                try {
                                                    long snoozeTime = Long.valueOf(stringCAY.split("-")[1]);
                                                    if (stop.getDateNoSecond().getTime() - snoozeTime < 300000) {
                                                        continue;
                                                    }
                                                } catch (Exception e) {
                                                    continue;
                                                }
                                            }
                                            else {
                                                // Without a snooze, any CallAhead value containing Y
                                                // or C skips the ticket.
                                                if (stringCAY != null && (stringCAY.contains("Y") || stringCAY.contains("C"))) {
                                                    continue;
                                                }
                                                Date stopDate = stop.getDateNoSecond();
                                                // nowTime keeps the stop time in milliseconds before
                                                // stopDate is changed below.
                                                long nowTime = stopDate.getTime();
                                                // When month or day differ from stop.stopDate,
                                                // stopDate is moved onto that date while its time of
                                                // day is kept. setDate(1) comes first so a day such
                                                // as 31 cannot roll over while the year and month
                                                // change.
                                                if (stop.stopDate.getMonth() != stopDate.getMonth() || stop.stopDate.getDate() != stopDate.getDate()) {
                                                    stopDate.setDate(1);
                                                    stopDate.setYear(stop.stopDate.getYear());
                                                    stopDate.setMonth(stop.stopDate.getMonth());
                                                    stopDate.setDate(stop.stopDate.getDate());
                                                }
                                                // Read as HHmm, e.g. "0930" gives 09:30. A shorter
                                                // or non-numeric value skips the ticket.
                                                String precallTime = stop.getStringData(2);
                                                try {
                                                    stopDate.setHours(Integer.valueOf(precallTime.substring(0, 2)));
                                                    stopDate.setMinutes(Integer.valueOf(precallTime.substring(2, 4)));
                                                } catch (Exception e) {
                                                    continue;
                                                }
                                                // Precall clock time on the stop's date minus the
                                                // stop time. It must fall in (0, 1800000], e.g. a
                                                // stop at 09:10 with "0930" gives 1200000 and is
                                                // marked, while "0900" gives a negative value and is
                                                // skipped.
                                                long precallInterval = stopDate.getTime() - nowTime;
                                                if ( precallInterval <= 0 || precallInterval > 1800000) { continue; }
                                            }
                                            bBlink = true;
                                        }
                                    }
                                    // One message per VStop however many tickets match. Nothing
                                    // records a previous send, so the same stop is sent again each
                                    // minute while it still matches.
                                    if (bBlink == true) {
                                        fn_update(vStop);
                                    }
                                }
                        }
                    } catch (Exception e) {e.printStackTrace(); }
                    // e.g. finalTime 125000 gives 125 s, then mins 2 and seconds 5, formatted
                    // "02:05".
                    int seconds = (int) (finalTime / 1000); // Get Seconds
                    int mins = seconds / 60;
                    seconds = seconds % 60;
                    strDate = String.format("%02d", mins) + ":" + String.format("%02d", seconds);
                }
            });
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopSelf();
        }
        catch (Exception e) {}
        running = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        if (mHandler != null)
            if (mRunnable != null) mHandler.removeCallbacksAndMessages(mRunnable);
    }

    public synchronized static void setPrecallCallback(final Handler handler) {
        handlerPrecall = handler;
    }

    /**
     * msg.obj carries the matched VStop so the handler knows which stop to flag.
     */
    private void fn_update(VStop vStop) {

        if (handlerPrecall != null) {
            Message msg = handlerPrecall.obtainMessage();
            msg.obj = vStop;
            handlerPrecall.sendMessage(msg);
        }
    }
}
