/*
 * Times the wait at the current stop. It stores a WaitStart time in epoch seconds on creation and
 * a WaitEnd time on destruction, and broadcasts the elapsed mm:ss once a second. A java.util.Timer
 * ticks every second on its own thread. Each tick posts to mHandler so the formatting and
 * broadcast run on the thread that built the service. Both stored times are written to whatever
 * VStop.curStop holds at that moment.
 */
package com.zallevio.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.zallevio.managers.FlashDefsManager;
import com.zallevio.view.VStop;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {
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
    public static final long NOTIFY_INTERVAL = 1000;
    public Intent intent;
    /**
     * Action of the broadcast intent; receivers read the elapsed text from the "time" extra.
     */
    public static String str_receiver = "com.zallevio.services.receiver";

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        mpref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mEditor = mpref.edit();
        calendar = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, TimerService.NOTIFY_INTERVAL);
        // Milliseconds divided by 1000 truncate to whole epoch seconds, stored as a decimal
        // string.
        long timeNow = (new Date()).getTime()/1000;
        FlashDefsManager.setWaitStartEndTimesPerStop(VStop.curStop,"WaitStart",String.format("%d", timeNow));
        startTime = SystemClock.uptimeMillis();
        intent = new Intent(TimerService.str_receiver);
    }

    public class TimeDisplayTimerTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(mRunnable = new Runnable() {
                @Override
                public void run() {
                    // onDestroy clears this static flag, so a runnable still queued after teardown
                    // broadcasts nothing.
                    if (!running) return;
                    timeInMillis = SystemClock.uptimeMillis() - startTime;
                    finalTime = timeSwap + timeInMillis;
                    int seconds = (int) (finalTime / 1000); // Get Seconds
                    int mins = seconds / 60;
                    seconds = seconds % 60;

                    // Ticks whose elapsed time floors to 0:00 or 0:01 write WaitStart again with
                    // the current time, which stays within about a second of the value set in
                    // onCreate.
                    if ( mins == 0 && (seconds == 0 || seconds == 1)) {
                        long timeNow = (new Date()).getTime()/1000;
                        FlashDefsManager.setWaitStartEndTimesPerStop(VStop.curStop,"WaitStart",String.format("%d", timeNow));

                    }
                    // e.g. finalTime 65400 gives 65 s, then mins 1 and seconds 5, formatted
                    // "01:05". Minutes are not capped, so 3600 s gives "60:00".
                    strDate = String.format("%02d", mins) + ":" + String.format("%02d", seconds);
                    fn_update(strDate);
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
        long timeNow = (new Date()).getTime()/1000;
        // Written after the timer is cancelled, so it marks the end of the wait for the stop
        // current at teardown.
        FlashDefsManager.setWaitStartEndTimesPerStop(VStop.curStop,"WaitEnd",String.format("%d", timeNow));
        if (mHandler != null)
            if (mRunnable != null) mHandler.removeCallbacksAndMessages(mRunnable);

    }

    private void fn_update(String strDate) {

        // The single Intent built in onCreate is reused, and its "time" extra is overwritten
        // before each broadcast.
        intent.putExtra("time", strDate);
        sendBroadcast(intent);
    }
}
