/*
 * Plays the video whose Uri arrives in the launching Intent, showing an optional title bar, and
 * finishes itself when playback ends or fails. onCreate registers the activity as the VideoView
 * surface's callback, so playback only begins in surfaceCreated, once there is a surface to draw
 * on. The single mediaPlayer field is shared by the surface callbacks, the lifecycle hooks and the
 * MediaPlayerControl methods that the MediaController calls. It is null before the surface exists
 * and after release, which is why most control methods check it first.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.zallevio.ui.R;

public class PlayVideo extends Activity implements
		MediaPlayer.OnCompletionListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl {

	public SurfaceHolder holder;
	public MediaPlayer mediaPlayer;
	public MediaController mediaController;
	public Uri videoUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playvideo);

		Intent intent = getIntent();
		videoUri = intent.getParcelableExtra("video");
		String title = intent.getStringExtra("title");
		// If the extra is missing, the icon resource id defaults to 0.
		int icon = intent.getIntExtra("icon", 0);

		if (title != null) {
			TextView mTitle = (TextView) findViewById(R.id.TextView01);
			ImageView mIcon = (ImageView) findViewById(R.id.imageView1);

			mTitle.setText(title);
			mIcon.setImageResource(icon);
		} else {
			// With no title extra, the whole title area is hidden rather than left blank.
			findViewById(R.id.title_bg).setVisibility(View.GONE);
		}

		VideoView videoView = (VideoView) findViewById(R.id.videoView1);
		holder = videoView.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registering this callback is what starts playback, through surfaceCreated.
		holder.addCallback(this);

		mediaController = new MediaController(this);
		// The controller drives playback through this activity's MediaPlayerControl methods, not
		// through the VideoView.
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(videoView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseMediaPlayer();
	}

	/**
	 * Builds a fresh player for each surface and prepares it synchronously before starting. If any
	 * step throws, the half-built player is released and nulled, and the activity closes.
	 */
	private void playVideo(Uri videoUri) {
		mediaPlayer = new MediaPlayer();

		try {
			mediaPlayer.setDataSource(this, videoUri);
			mediaPlayer.setDisplay(holder);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(this);
			mediaController.show();
			mediaPlayer.start();
		} catch (Exception e) {
			mediaPlayer.release();
			mediaPlayer = null;
			finish();
		}
	}

	/**
	 * Safe to call more than once, because the null check skips an already released player; both
	 * surfaceDestroyed and onDestroy call it.
	 */
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			// Fraction of the video already played; for example, at 30000 ms of 120000 ms this
			// gives 0.25 × 100 = 25.
			int percent = Math.round((float) mediaPlayer.getCurrentPosition()
					/ mediaPlayer.getDuration() * 100);

			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Any touch on the activity brings the playback controls back.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		if (mediaController != null) {
			mediaController.show();
		}
		return super.onTouchEvent(ev);
	}

	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseMediaPlayer();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		playVideo(videoUri);
	}

	/**
	 * The MediaPlayerControl methods below fall back to 0, false or no action while no player
	 * exists.
	 */
	public int getCurrentPosition() {
		return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return (mediaPlayer != null) ? mediaPlayer.getDuration() : 0;
	}

	public boolean isPlaying() {
		return (mediaPlayer != null) ? mediaPlayer.isPlaying() : false;
	}

	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	public void seekTo(int pos) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(pos);
		}
	}

	public void start() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public int getBufferPercentage() {
		return 0;
	}

	public int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}
}
