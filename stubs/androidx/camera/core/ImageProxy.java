package androidx.camera.core;

import android.media.Image;

/**
 * Stand-in for CameraX's androidx.camera.core.ImageProxy, which Maven Central does not serve: one
 * camera frame, as an analyzer receives it.
 */
public interface ImageProxy {
	ImageInfo getImageInfo();

	int getWidth();

	int getHeight();

	/** The frame's picture. */
	Image getImage();

	/** Hands the frame back to the camera, which then hands the next. */
	void close();
}
