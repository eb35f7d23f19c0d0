/*
 * Speaks a message through a new TextToSpeech engine after shutting down the previous one, so the
 * static field holds only the latest engine. Speech starts in the onInit callback once the engine
 * is ready; a failed init stays silent. ringspeak() first plays a ringtone until it ends, then
 * speaks.
 */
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

		if (speech != null) speech.shutdown();
		// A one-element array lets the anonymous listener reach the engine that is still being
		// constructed.
		final TextToSpeech[] engine = new TextToSpeech[1];
		engine[0] = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					// QUEUE_FLUSH drops anything still queued on this engine.
					engine[0].speak(message, TextToSpeech.QUEUE_FLUSH, null);					
				}
			}
		});
		speech = engine[0];
	}

	@SuppressWarnings("deprecation")
	public static void ringspeak(Context ictx, String msg) {
		final String message = msg;
		final Context ctx = ictx;

		if (speech != null) speech.shutdown();
		final TextToSpeech[] engine = new TextToSpeech[1];
		engine[0] = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					// The context is cast to Activity, so callers must pass an Activity or a
					// ClassCastException is thrown here.
					Ringtone ring = RingTone.Ring((Activity)ctx);
					if (ring != null) {
						ring.play();
						while (ring.isPlaying()) ;
						ring.stop();
					}
					engine[0].speak(message, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		});
		speech = engine[0];
	}
}
