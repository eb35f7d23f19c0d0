package com.zallevio.utils;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.speech.tts.TextToSpeech;

/**
 * Each call builds a new engine and replaces the static reference. Speech starts only after the
 * engine reports successful init.
 */
public class VSpeech {
	//-------------------------------------------------------------------
	private static TextToSpeech speech;

	//-------------------------------------------------------------------
	public static synchronized void speak(final Context ctx,
		final String message) {
		speech = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS)
					speech.speak(message, TextToSpeech.QUEUE_FLUSH, null);
			}
		});

	}

	//-------------------------------------------------------------------
	public static synchronized void ringspeak(final Context ctx,
		final String message) {
		speech = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					// ctx must be an Activity. The tone plays to the end before speaking, so the
					// message always follows it.
					Ringtone r = RingTone.Ring((Activity) ctx);
					if (r != null) {
						try {
							r.play();
						} catch (Exception e) {
							// Fall back to the first available ring tone
							try {
								RingtoneManager rt = new RingtoneManager(
									(Activity) ctx);
								rt.setType(5);
								r = rt.getRingtone(0);
								r.setStreamType(5);
								r.play();
							} catch (Exception e1) {}
						}
						// Spins on the thread that delivers onInit until the tone stops.
						while (r.isPlaying()) {
							// Block until finished playing
						}
						r.stop();
					}
					speech.speak(message, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		});
	}

}
