package androidx.camera.core;

import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's androidx.camera.core.ImageAnalysis, which Maven Central does not serve. There
 * is no camera here, so the analyzer it is given is never handed a frame.
 */
public class ImageAnalysis extends UseCase {
	/** Receives each camera frame. */
	public interface Analyzer {
		void analyze(ImageProxy image);
	}

	public static class Builder {
		public ImageAnalysis build() {
			return new ImageAnalysis();
		}
	}

	public void setAnalyzer(Executor executor, Analyzer analyzer) {
	}
}
