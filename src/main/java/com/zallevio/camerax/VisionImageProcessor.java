package com.zallevio.camerax;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

/**
 * A detector that the scan screen hands each camera frame to; it draws what it finds on the
 * overlay laid over the preview.
 */
public interface VisionImageProcessor {
    /** Processes one frame and closes it when done. */
    void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException;

    /** Releases the detector. */
    void stop();
}
