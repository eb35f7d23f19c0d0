/*
 * Plays the default notification sound, either as a timed repeat owned by an instance or once
 * through static helpers. The constructor looks up the sound and schedules RingToneTask on a Timer
 * to run at once and then every 30 seconds. The task plays until ringCount reaches MaxRingCount
 * and then calls stop, which releases the ringtone, task and timer. The task and stop synchronize
 * on the same instance.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.Date;
import java.util.Timer;

public class RingTone
{
	public static final int CONFIRM = 0;
	public static final int WARNING = 1;
	public static final int ERROR = 2;

	/**
	 * Period of the Timer in milliseconds.
	 */
	private static final int RingFrequency = 30000; // 30 seconds
	private static final int MaxRingCount = 3;
	
	private static final String [] RingFileNames = 
	{
		null,
		"aaa.dmr",
		"bbb.dmr",
	};
	
	private Ringtone ring;
	int ringCount = 0;
	private Timer timer;
	private RingToneTask task;

	/**
	 * Traced: the task plays at 0, 30 and 60 seconds, and at 90 seconds ringCount is 3, so it
	 * calls stop instead.
	 */
	public RingTone(Activity activity)
	{
		RingtoneManager ringmgr = new RingtoneManager(activity);
		if (ringmgr != null)
		{
			ringmgr.setType(RingtoneManager.TYPE_NOTIFICATION);
			Uri currentRingToneUri =  RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
			if (currentRingToneUri != null) 
			{
				// The default notification URI is mapped to its position in the manager's list,
				// and the ringtone is fetched by that position.
				int position = ringmgr.getRingtonePosition(currentRingToneUri);
				ring = ringmgr.getRingtone(position);
				
				try
				{
					timer = new Timer();
					if (timer != null)
					{
						task = new RingToneTask();
						timer.schedule(task, new Date(), RingFrequency);
					}
				}
				catch (Exception ex)
				{
				}
			}
		}
		
	}
	
	/**
	 * False once stop has cleared ring.
	 */
	public boolean isPlaying()
	{
		return (ring != null ? ring.isPlaying() : false);
	}
	
	/**
	 * Returns the default notification ringtone without playing it, or null when no default is
	 * set.
	 */
	public static Ringtone Ring(Activity activity) 
	{
		Ringtone 	ring = null;
		
		RingtoneManager ringmgr = new RingtoneManager(activity);
		if (ringmgr != null)
		{
			ringmgr.setType(RingtoneManager.TYPE_NOTIFICATION);
			Uri currentRingToneUri =  RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
			if (currentRingToneUri != null) 
			{
				int position = ringmgr.getRingtonePosition(currentRingToneUri);
				ring = ringmgr.getRingtone(position);
			}
		}
		return (ring);
	}

	public static void Alert(Activity activity, int type) 
	{
		Uri ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (ringToneUri != null)
		{
			RingtoneManager ringmgr = new RingtoneManager(activity);
			ringmgr.setType(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtone = RingtoneManager.getRingtone(activity, ringToneUri);
			if (ringtone == null)
				return;
			ringtone.play();
			// Loops until the sound ends, so this call does not return while the tone is playing.
			while (ringtone.isPlaying())
				;
		}
	}

	/**
	 * Safe to call more than once: each field is nulled after use, so a second call does nothing.
	 */
	public synchronized void stop()
	{
		try
		{
			if (ring != null)
			{
				ring.stop();
				ring = null;
			}
			
			if (task != null)
			{
				task.cancel();
				task = null;
			}
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
		}
		catch (Exception ex1)
		{
		}
	}

    class RingTask extends java.util.TimerTask
    {
    	Ringtone ring = null;
    	
    	public RingTask(Ringtone iRing)
    	{
    		this.ring = iRing;
    	}
    	
    	public void run()
    	{
    		if (ring != null)
    			ring.play();
    	}
    }
    
    class RingToneTask extends java.util.TimerTask
    {

		@Override
		public void run() 
		{
			// Locks the same object as the synchronized stop, so a tick cannot run while stop is
			// clearing the fields.
			synchronized (RingTone.this)
			{
				if (ring != null && ringCount < MaxRingCount)
				{
					ring.play();
					ringCount ++;
				}
				else
				{
					stop();
				}
			}
		}

    }
}
