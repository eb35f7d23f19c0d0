package androidx.camera.core;

/**
 * Stand-in for CameraX's androidx.camera.core.UseCase, which Maven Central does not serve: what a
 * camera provider binds (a preview or an analysis).
 */
public abstract class UseCase {
}
