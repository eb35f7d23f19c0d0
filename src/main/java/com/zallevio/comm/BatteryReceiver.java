package com.zallevio.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Registered by MobilSend.Init for ACTION_BATTERY_CHANGED; keeps MobilSend's battery level, in
 * percent, for the status report.
 */
public class BatteryReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		MobilSend.setBatteryLevel(level * 100 / scale);
	}
}
