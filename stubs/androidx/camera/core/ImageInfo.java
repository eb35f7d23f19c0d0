package androidx.camera.core;

/**
 * Stand-in for CameraX's androidx.camera.core.ImageInfo, which Maven Central does not serve: facts
 * about one camera frame.
 */
public interface ImageInfo {
	int getRotationDegrees();
}
