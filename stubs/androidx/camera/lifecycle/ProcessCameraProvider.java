package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider, which Maven Central does not
 * serve. These machines have no camera: the provider is ready at once, has no camera, and binding opens
 * nothing, so no preview shows and no frame reaches an analyzer.
 */
public class ProcessCameraProvider {
	public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
		return Futures.immediateFuture(new ProcessCameraProvider());
	}

	/** Opens no camera; the lifecycle owner is not watched. */
	public void bindToLifecycle(Object lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
	}

	public void unbind(UseCase... useCases) {
	}

	public void unbindAll() {
	}

	public boolean hasCamera(CameraSelector cameraSelector) throws CameraInfoUnavailableException {
		return false;
	}
}
