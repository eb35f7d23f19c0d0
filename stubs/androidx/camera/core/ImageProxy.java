package androidx.camera.core;

/**
 * Stand-in for CameraX's androidx.camera.core.ImageProxy, which Maven Central does not serve: one
 * camera frame, as an analyzer receives it.
 */
public interface ImageProxy {
	ImageInfo getImageInfo();

	int getWidth();

	int getHeight();
}
