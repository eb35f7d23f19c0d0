package androidx.camera.core;

/**
 * Stand-in for CameraX's androidx.camera.core.CameraInfoUnavailableException, which Maven Central does
 * not serve: the checked error of a camera look-up. The stand-in camera never throws it.
 */
public class CameraInfoUnavailableException extends Exception {
}
