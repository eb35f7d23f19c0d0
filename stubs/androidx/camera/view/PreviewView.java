package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

/**
 * Stand-in for CameraX's androidx.camera.view.PreviewView, which Maven Central does not serve: the
 * layout view that shows the camera preview. With no camera here it stays empty.
 */
public class PreviewView extends FrameLayout {
	public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Preview.SurfaceProvider getSurfaceProvider() {
		return new Preview.SurfaceProvider() {
		};
	}
}
