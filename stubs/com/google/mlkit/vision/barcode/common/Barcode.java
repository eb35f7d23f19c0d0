package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

/**
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode, which Maven Central does not
 * serve: one barcode found in a frame. The stand-in scanner finds none, so none is ever made.
 */
public interface Barcode {
	String getRawValue();

	/** Where the barcode is in the frame, or null. */
	Rect getBoundingBox();

	int getFormat();
}
