/*
 * Plays the device's default notification sound. An instance resolves that sound and starts a
 * timer that runs RingToneTask at once and then every 30 seconds; each run plays once until
 * MaxRingCount plays, then stop() releases the sound, task and timer. The instance lock guards
 * ring and the timer state shared by the timer thread, stop() and isPlaying(). Ring and Alert are
 * static one-off helpers that need no instance.
 */
package com.zallevio.utils;

import android.app.Activity;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.zallevio.model.M4Flag;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RingTone{
	private Ringtone ring = null;
	private Timer timer = null;
	private RingToneTask task = null;
	/**
	 * Plays made so far by RingToneTask, compared against MaxRingCount.
	 */
	public int ringCount = 0;
	/**
	 * Static and not final: once the flash flag is seen it drops to 1 for every instance in the
	 * process.
	 */
	private static int MaxRingCount = 3;
	private static final int RingFrequency = 30 * 1000;
	private static final String RingFileNames[] = {
			null,
			"aaa" + ".dmr",
			"bbb" + ".dmr",
	};
	public static final int CONFIRM = 0;
	public static final int WARNING = 1;
	public static final int ERROR = 2;
	private Activity theActivity = null;

	public RingTone(Activity activity) {
		theActivity = activity;
        RingtoneManager ringMgr = new RingtoneManager(activity);  
        ringMgr.setType(RingtoneManager.TYPE_NOTIFICATION);  
        Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        // With no default notification URI, ring stays null and no timer is created, so nothing
        // plays.
        if(defaultRingtoneUri != null){
        	ring = ringMgr.getRingtone(ringMgr.getRingtonePosition(defaultRingtoneUri));
	        try{
				timer = new Timer();
				task = new RingToneTask();
				// The first run is immediate, then one follows every RingFrequency milliseconds.
				timer.schedule(task, new Date(), RingFrequency);
	        }catch(Exception e){
	        	
	        }
        }
	}
	
	public synchronized boolean isPlaying(){
		return (ring != null) ? ring.isPlaying() : false;
	}
	public synchronized static Ringtone Ring(Activity activity){
        RingtoneManager ringMgr = new RingtoneManager(activity);  
        ringMgr.setType(RingtoneManager.TYPE_NOTIFICATION);  
        Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        if(defaultRingtoneUri != null){
        	Ringtone ring = ringMgr.getRingtone(ringMgr.getRingtonePosition(defaultRingtoneUri));
        	return ring;
        }
		return null;
	}
	public synchronized static void Alert(Activity activity, int ringNo){
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if(notification != null){
        	RingtoneManager ringMgr = new RingtoneManager(activity);  
        	ringMgr.setType(RingtoneManager.TYPE_NOTIFICATION);  
            Ringtone ring = RingtoneManager.getRingtone(activity, notification);
            if(ring == null) return;
            ring.play();
            // Holds the calling thread in a spin loop until playback ends.
            while(ring.isPlaying()){ }
        }
	}
	public class RingTask extends TimerTask{
		public Ringtone ring = null;
		public RingTask(Ringtone r){
			ring = r;
		}
		@Override
		public void run() {
			if(ring != null){
				ring.play();
			}
		}
	}
	/**
	 * Each field is nulled after release, so a second call does nothing more; it runs both from
	 * RingToneTask on the timer thread and from owners silencing the sound early.
	 */
	public synchronized void stop() {
		try{
			if(ring != null){
				ring.stop();
				ring = null;
			}
			if(task!=null){
				task.cancel();
				task=null;
			}
			if(timer!=null){
				timer.cancel();
				timer=null;
			}
		}catch(Exception e){
		}
	}
	public class RingToneTask extends TimerTask{
		public void run(){
			synchronized(RingTone.this){
			try{
				if(M4Flag.isFlash()) {
					MaxRingCount=1;
				}
				if(ring != null){
					if(ringCount < MaxRingCount){
						try{
							ring.play();
						}catch(Exception e){
							try{
				    			RingtoneManager ringMgr = new RingtoneManager(theActivity);  
				    			// If the default sound fails to play, the first ringtone or alarm
				    			// entry is tried on the notification stream; a failure there is
				    			// ignored, yet the count still advances.
				    			ringMgr.setType(RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);  
				    			ringMgr.getCursor();  
				    			ring = ringMgr.getRingtone(0);  
				    			ring.setStreamType(AudioManager.STREAM_NOTIFICATION);   
				    			ring.play();
							}catch(Exception e1){ }
						}
						ringCount ++;
					}else{
							// Cancels the timer from inside its own task: this run finishes and no
							// further runs follow.
							stop();
					}
				}else{
					stop();
				}
			}catch(Exception e){
			}
			}
		}
	}
}
