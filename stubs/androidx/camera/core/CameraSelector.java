package androidx.camera.core;

/**
 * Stand-in for CameraX's camera choice (androidx.camera.core.CameraSelector), which Maven Central does
 * not serve. These machines have no camera, so the selector names a lens and picks nothing.
 */
public class CameraSelector {
	public static final int LENS_FACING_FRONT = 0;
	public static final int LENS_FACING_BACK = 1;

	public static class Builder {
		public Builder requireLensFacing(int lensFacing) {
			return this;
		}

		public CameraSelector build() {
			return new CameraSelector();
		}
	}
}
