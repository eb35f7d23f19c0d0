/*
 * Counts time from service creation and, once a configured number of minutes has passed, sets
 * DisableWtTimeButton to "N" on the current stop and messages a registered handler. A
 * java.util.Timer ticks every second on its own thread. Each tick posts a runnable to mHandler, so
 * the elapsed-time check runs on the thread that built the service. The threshold is read from
 * profile key CUSTWAITTIMETRIGGER and defaults to 5 minutes. fn_update cancels and nulls the
 * timer, which stops further ticks. The static running flag, cleared in onDestroy, makes runnables
 * that are already queued return early.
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

import com.zallevio.model.M4Profile;
import com.zallevio.view.VStop;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class CustomerWaitService extends Service {
    public SimpleDateFormat simpleDateFormat;
    public Calendar calendar;
    public String strDate;
      public SharedPreferences mpref;
    public SharedPreferences.Editor mEditor;
    /**
     * Tied to the looper of the thread that constructs the service, so posted runnables never run
     * on the Timer thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable;
    private long startTime = 0;
    public long timeInMillis = 0;
    public long timeSwap = 0;
    public long finalTime = 0;
    /**
     * Threshold in minutes. It keeps 5 unless the profile value parses as an integer.
     */
    public int timerTime=5;
    private Timer mTimer = null;
    /**
     * Static, so it is shared by every instance of the service and readable from other classes.
     * onCreate sets it true and onDestroy sets it false.
     */
    public static volatile boolean running = true;
    public static final long NOTIFY_INTERVAL = 1000;
    public Intent intent;
    public static String str_receiver = "com.zallevio.services.custwaitreceiver";
    /**
     * Static target of the one-shot message. It is set through setUpdateStopCallback and outlives
     * any single service instance.
     */
    private static Handler handlerCustomerWait;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        String str = M4Profile.getData("CUSTWAITTIMETRIGGER");
        if (str != null)
        {
            try
            {
                // Integer.valueOf throws on non-numeric text and the empty catch keeps the
                // default, e.g. "abc" leaves 5 while "10" gives 10.
                timerTime = Integer.valueOf(str);
            }
            catch (Exception e)
            {

            }
        }
        mpref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mEditor = mpref.edit();
        calendar = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        mTimer = new Timer();
        // Delay 0 makes the first tick fire at once, then every 1000 ms. startTime is set
        // afterwards, but the posted runnable cannot run until onCreate returns, because both
        // share the main looper.
        mTimer.scheduleAtFixedRate(new CustomerWaitService.TimeDisplayTimerTask(), 0, CustomerWaitService.NOTIFY_INTERVAL);
        startTime = SystemClock.uptimeMillis();
        intent = new Intent(CustomerWaitService.str_receiver);
    }

    public class TimeDisplayTimerTask extends TimerTask {

        @Override
        public void run() {
            // mRunnable only ever holds the most recently posted runnable.
            mHandler.post(mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!running) return;
                    timeInMillis = SystemClock.uptimeMillis() - startTime;
                    // timeSwap is an offset that this class never changes from 0, so here
                    // finalTime is plain elapsed uptime.
                    finalTime = timeSwap + timeInMillis;
                    int seconds = (int) (finalTime / 1000); // Get Seconds
                    // Fires once the threshold is reached, e.g. timerTime 5 fires at seconds >= 300.
                    if (seconds >= timerTime*60 && mTimer != null)
                         fn_update(strDate);
                }
            });
        }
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
            // Passing null removes every pending runnable and message on mHandler, not just
            // mRunnable.
            if (mHandler != null)
                if (mRunnable != null) mHandler.removeCallbacksAndMessages(null);
        }
    }

    public synchronized static void setUpdateStopCallback(final Handler handler) {
        handlerCustomerWait = handler;
    }

    /**
     * Cancelling and nulling mTimer first stops new ticks. It also makes runnables already queued
     * fail their mTimer != null check, so the callback fires at most once per service instance.
     */
    private void fn_update(String strDate) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        // Requires VStop.curStop to be set by the time the threshold is reached.
        VStop.curStop.stop.putExtraData("DisableWtTimeButton","N");
        if (handlerCustomerWait != null) {
            // The message carries no data; the receiver learns only that the wait threshold has
            // passed.
            Message msg = handlerCustomerWait.obtainMessage();
            handlerCustomerWait.sendMessage(msg);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
