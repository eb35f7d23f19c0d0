/*
 * Posts, updates or removes a single notification that reports how many packets are waiting to be
 * sent. Init must run first to store the NotificationManager; until then, every notify and cancel
 * does nothing. Tapping the notification opens this activity with the notification id as an extra.
 * The activity finishes at once, and onDestroy cancels that id.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zallevio.ui.R;

public class SplashActivity extends Activity
{
	private int notifyId;
	private static final String Id_Key = "ID";
	/**
	 * A resource integer reused as a fixed notification id, so each new count replaces the
	 * previous notification instead of adding one.
	 */
	private static final int Id_PacketQueued = R.layout.cheetah_home;
	private static final int notifyIcon = R.drawable.cheetah_medsmall;
	private static NotificationManager notifyMgr = null;

	static public void Init(Context ctx)
	{
		notifyMgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static public void Clear()
	{
		if (notifyMgr != null)
		{
			notifyMgr.cancel(Id_PacketQueued);
		}
	}

	static public void HandlePacketQueued(Context ctx, int nQueuedPackets)
	{
		// A count of zero or less, or a null context, removes the notification instead of posting
		// it.
		if ((ctx != null) && (nQueuedPackets > 0))
		{
			String title = ctx.getString(R.string.notify_packetqueued_title);
			// The singular string is used only for exactly one packet. For example, 3 gives "3 "
			// followed by the plural string.
			String text = (nQueuedPackets == 1) ?
				String.format("%d %s", nQueuedPackets, ctx.getString(R.string.notify_packetqueued)) :
				String.format("%d %s", nQueuedPackets, ctx.getString(R.string.notify_packetsqueued));

			Notification.Builder builder = new Notification.Builder(ctx);

			Intent notifyIntent = new Intent(ctx, SplashActivity.class);
			notifyIntent.putExtra(Id_Key, Id_PacketQueued);
			// FLAG_UPDATE_CURRENT replaces the extras of any pending intent that already exists
			// with this request code.
			PendingIntent appIntent = PendingIntent.getActivity(
				ctx, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setSmallIcon(notifyIcon).
				setContentTitle(title).
				setContentIntent(appIntent).
				setContentText(text).
				setWhen(System.currentTimeMillis());

			Notification notification = builder.build();

			if (notifyMgr != null)
			{
				notifyMgr.notify(Id_PacketQueued, notification);
			}
		}
		else
		{
			if (notifyMgr != null)
			{
				notifyMgr.cancel(Id_PacketQueued);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Without the extra, the id is 0, and onDestroy cancels notification 0.
		notifyId = intent.getIntExtra(Id_Key, 0);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancel();
	}

	private void cancel() {
		if (notifyMgr != null)
		{
			notifyMgr.cancel(notifyId);
		}
	}
}
