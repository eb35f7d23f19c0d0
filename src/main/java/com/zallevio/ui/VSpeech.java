package com.zallevio.ui;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.speech.tts.TextToSpeech;

/*
 *  View class for speech management
 */

public class VSpeech {
	/* variables */
	private static TextToSpeech speech;

	public static void speak(Context ctx, String msg) {
		final String message = msg;

		speech = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					speech.speak(message, TextToSpeech.QUEUE_FLUSH, null);					
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	public static void ringspeak(Context ictx, String msg) {
		final String message = msg;
		final Context ctx = ictx;

		speech = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					Ringtone ring = RingTone.Ring((Activity)ctx);
					if (ring != null) {
						ring.play();
						while (ring.isPlaying()) ;
						ring.stop();
					}
					speech.speak(message, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		});
	}
}
