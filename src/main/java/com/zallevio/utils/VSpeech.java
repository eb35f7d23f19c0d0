/*
 * Speaks a message aloud through Android text-to-speech, with an option to play a ring tone to
 * completion first. Both methods share one static engine, so at most one utterance is pending: a
 * later call shuts down the earlier engine even if it has not spoken yet.
 */
package com.zallevio.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.speech.tts.TextToSpeech;

/**
 * Each call shuts down the previous engine, builds a new one and replaces the static reference. Speech starts only after the
 * engine reports successful init.
 */
public class VSpeech {
	//-------------------------------------------------------------------
	private static TextToSpeech speech;

	//-------------------------------------------------------------------
	public static synchronized void speak(final Context ctx,
		final String message) {
		if (speech != null)
			speech.shutdown();
		// The one-element array lets the init listener reach the engine instance, which is only
		// assigned after the constructor returns.
		final TextToSpeech[] engine = new TextToSpeech[1];
		speech = engine[0] = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS)
					engine[0].speak(message, TextToSpeech.QUEUE_FLUSH, null);
			}
		});

	}

	//-------------------------------------------------------------------
	public static synchronized void ringspeak(final Context ctx,
		final String message) {
		if (speech != null)
			speech.shutdown();
		final TextToSpeech[] engine = new TextToSpeech[1];
		speech = engine[0] = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					// ctx must be an Activity, because both ring-tone lookups cast it.
					Ringtone r = RingTone.Ring((Activity) ctx);
					if (r != null) {
						try {
							r.play();
						} catch (Exception e) {
							// Fall back to the first available ring tone
							try {
								RingtoneManager rt = new RingtoneManager(
									(Activity) ctx);
								// The fallback takes the first entry of the manager's ringtone and
								// alarm list and plays it on the notification stream.
								rt.setType(RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);
								r = rt.getRingtone(0);
								r.setStreamType(AudioManager.STREAM_NOTIFICATION);
								r.play();
							} catch (Exception e1) {}
						}
						while (r != null && r.isPlaying()) {
							// Block until finished playing
						}
						if (r != null)
							r.stop();
					}
					// Speech is queued only after the tone has stopped, and QUEUE_FLUSH drops
					// anything still queued on this engine.
					engine[0].speak(message, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		});
	}

}
