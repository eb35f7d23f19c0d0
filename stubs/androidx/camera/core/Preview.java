package androidx.camera.core;

/**
 * Stand-in for CameraX's androidx.camera.core.Preview, which Maven Central does not serve. There is no
 * camera here, so nothing is ever drawn on the surface it is given.
 */
public class Preview extends UseCase {
	/** Where preview frames would be drawn. */
	public interface SurfaceProvider {
	}

	public static class Builder {
		public Preview build() {
			return new Preview();
		}
	}

	public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
	}
}
