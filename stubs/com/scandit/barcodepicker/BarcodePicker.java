package com.scandit.barcodepicker;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Scandit scanner view (com.scandit.barcodepicker.BarcodePicker), which Maven Central
 * does not serve. No licence is ever valid here (see ScanditLicense), so the view only says that it is
 * not licensed, opens no camera and never calls its listener.
 */
public class BarcodePicker extends FrameLayout {
	private final Overlay overlay = new Overlay();

	public BarcodePicker(Context context, ScanSettings settings) {
		super(context);
		TextView text = new TextView(context);
		text.setText("Scanner not licensed");
		addView(text);
	}

	public static boolean canRunPortraitPicker() {
		return true;
	}

	public Overlay getOverlayView() {
		return overlay;
	}

	public void setOnScanListener(OnScanListener listener) {
	}

	public void startScanning() {
	}

	public void stopScanning() {
	}

	/** The scanner's on-screen controls (torch, vibration, beep); nothing scans, so they do nothing. */
	public static class Overlay {
		public void setTorchEnabled(boolean enabled) {
		}

		public void setVibrateEnabled(boolean enabled) {
		}

		public void setBeepEnabled(boolean enabled) {
		}
	}
}
