/*
 * Lazily created singleton that makes views blink with one shared alpha animation, started by
 * blink and stopped by unblink.
 */
package com.zallevio.view;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class VBlink {

	private static VBlink _vblink;

	private AlphaAnimation anim;

	public static VBlink get() {
		if (_vblink == null) {
			_vblink = new VBlink() ;
		}
		return _vblink;
	}
	
	public synchronized void blink(View v) {
		if(anim==null) {
			init();
		}
		if(v != null) {
			v.startAnimation(anim);
		}
	}
	
	public synchronized void unblink(View v) {
		if(v != null) {
			v.clearAnimation();
		}
	}

	/**
	 * Fades from invisible to opaque over 300 ms, reverses and repeats until unblink clears it.
	 */
	private synchronized void init() {
		if (anim == null) {
			anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(300); 
			anim.setStartOffset(20);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(Animation.INFINITE);
		}
	}
}
