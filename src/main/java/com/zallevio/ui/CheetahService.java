/*
 * Runs as a foreground service. Each start command schedules a repeating wake-up alarm that starts
 * this same service about a minute later and every minute after. It also launches a background
 * task that only logs a timestamp. onCreate creates a notification channel on API 26 and newer and
 * enters the foreground with a minimal notification under notifID, which onDestroy cancels.
 * Because the alarm's PendingIntent targets this service, each firing reaches onStartCommand
 * again, which reschedules the alarm and starts a new task only when the previous one has
 * finished.
 */
package com.zallevio.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class CheetahService extends Service {

	NotificationManager mNM;
	int notifID;
	private MonitorAsyncTask monitorAsyncTask=null;
	private static final int ONE_MINUTE = 1 * 60 * 1000;
	private static final String CHANNEL_ID = "cheetah_monitor";

	public CheetahService() {
		super();
		// A layout resource id serves as the notification id; onCreate posts under it and
		// onDestroy cancels that same id.
		notifID = R.layout.cheetah_home;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channels exist from API 26 on, and the builder there must be given a
			// channel id, so the channel is created before the builder that names it.
			mNM.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Cheetah",
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		startForeground(notifID, builder.setSmallIcon(android.R.drawable.ic_dialog_info).build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand();
		// With START_NOT_STICKY the system does not recreate the service after its process is
		// killed; the repeating alarm is what starts it again.
		return START_NOT_STICKY;
	}

	private void handleCommand() {
		Intent intent = new Intent(this, CheetahService.class);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same intent, so the alarm
		// always holds the newest one; FLAG_IMMUTABLE forbids later changes to it.
		PendingIntent pintent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// the alarm will start at 60 seconds and release every 60 seconds
		// after. Subsequent alarms will overwrite pending intents.
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ (1 * 60 * 1000), (ONE_MINUTE), pintent);

		// A task still pending or running is left alone, so frequent alarms do not pile up tasks;
		// a finished one is replaced because an AsyncTask instance can execute only once.
		if (monitorAsyncTask == null || monitorAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			monitorAsyncTask = new MonitorAsyncTask();
			monitorAsyncTask.execute((Void[])null);
		}

	}
	
	@Override
	public void onDestroy() {
		mNM.cancel(notifID);
		stopSelf();
	}

	private class MonitorAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("_Mon_Svc", "async task... " + System.currentTimeMillis());
			return null;
		}

		
	}
}
