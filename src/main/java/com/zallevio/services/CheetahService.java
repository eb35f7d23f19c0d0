/*
 * Keeps a started, unbound service in the foreground and has it restarted every minute by a
 * repeating alarm. onCreate promotes the service to the foreground. On Android O and later it
 * first creates a notification channel; on older releases it uses a bare Notification. Each start
 * command re-arms the alarm, which targets this same service, so every alarm fire comes back
 * through onStartCommand. It launches MonitorAsyncTask only when no task exists or the last one
 * has finished.
 */
package com.zallevio.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.zallevio.ui.R;

public class CheetahService extends Service
{
    /**
     * One minute in milliseconds, used both as the delay before the first alarm and as the repeat
     * interval.
     */
    private static final int ONE_MINUTE = 60000;
    /**
     * Remembers the last launched task so handleCommand can tell whether one is still pending or
     * running; null until the first start command.
     */
    private MonitorAsyncTask monitorAsyncTask = null;

    /**
     * Assigned in onCreate and used again by onDestroy to cancel the notification with id notifID.
     */
    public NotificationManager mNM;
    // Unique Identification Number for the Notification.
    // We use it on Notification start, and to cancel it.
    public int notifID = R.layout.cheetah_home;

    public class MonitorAsyncTask extends AsyncTask<Void, Void, Void>
    {
        private MonitorAsyncTask() {}

        /**
         * Runs on AsyncTask's worker thread and returns null, so onPostExecute has no result to
         * act on.
         */
        @Override
        public Void doInBackground(Void... params)
        {
            return null;
        }
    }
    @Override
    public void onCreate() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Android O and later need a channel before a foreground notification can be posted, so
        // that branch builds one; earlier releases accept an empty Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(notifID, new Notification());
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.zallevio.ui";
        String channelName = "My Background Service";
        // IMPORTANCE_NONE and private lock-screen visibility keep the channel quiet. Creating a
        // channel whose id already exists does not add a second one, so a repeated onCreate is
        // fine.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Notification notification =  new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("App is running in background")
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // The foreground id must be nonzero; this path uses the fixed id 2 rather than notifID.
        startForeground(2, notification);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Return null because this is a pure started service.
            return null;
    }

    private void handleCommand()
    {
        // An explicit intent back to this class, so each alarm fire is delivered as another
        // onStartCommand, which calls handleCommand and arms the alarm again.
        Intent intent = new Intent(this, CheetahService.class);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0 before making a
        // new one. FLAG_IMMUTABLE meets the mutability flag that Android 12 and later require.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts wall-clock time and wakes the device. The first fire comes 60000 ms
        // after this call, then one every 60000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ONE_MINUTE, ONE_MINUTE, pendingIntent);

        // Only start if we are not already running.
        if (monitorAsyncTask == null || monitorAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED))
        {
            // An AsyncTask instance can execute only once, so a finished task is replaced with a
            // new object instead of being executed again.
            monitorAsyncTask = new MonitorAsyncTask();
            monitorAsyncTask.execute((Void[]) null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand();
        // With START_NOT_STICKY the system does not recreate a killed service on its own; the
        // repeating alarm is what starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Takes the notification with id notifID off the shade as the service is torn down.
     */
    @Override
    public void onDestroy() {
        // Cancel the persistent notification.
        mNM.cancel(notifID);
        stopSelf();
    }
}
