package com.google.mlkit.vision.common;

import android.media.Image;

/**
 * Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage, which Maven Central does not serve:
 * a camera frame as a detector takes it. With no camera here no frame is ever made into one.
 */
public class InputImage {
	public static InputImage fromMediaImage(Image image, int rotationDegrees) {
		return new InputImage();
	}
}
