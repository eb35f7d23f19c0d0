package com.zallevio.camerax;

import android.util.Log;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.zallevio.activities.MLKitScanActivity;

/**
 * Hands each camera frame to ML Kit's barcode scanner. The first barcode found is boxed on the
 * overlay and its raw value handed back to the scan screen, which returns it and closes.
 */
public class BarcodeScannerProcessor implements VisionImageProcessor {
    private static final String TAG = "BarcodeScannerProcessor";

    private final MLKitScanActivity activity;
    private final BarcodeScanner barcodeScanner = BarcodeScanning.getClient();

    /**
     * The origin is the "Origin" extra of the scan screen's intent; scanning works the same for
     * every origin, so it is not kept.
     */
    public BarcodeScannerProcessor(MLKitScanActivity activity, String origin) {
        this.activity = activity;
    }

    @Override
    public void processImageProxy(ImageProxy imageProxy, GraphicOverlay graphicOverlay) {
        InputImage image = InputImage.fromMediaImage(
                imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());
        // The frame is closed once the scanner is done with it, so the camera can hand the next.
        barcodeScanner.process(image)
                .addOnSuccessListener(barcodes -> {
                    imageProxy.close();
                    graphicOverlay.clear();
                    if (barcodes.isEmpty()) {
                        return;
                    }
                    Barcode barcode = barcodes.get(0);
                    if (barcode.getBoundingBox() != null) {
                        graphicOverlay.add(barcode.getBoundingBox());
                    }
                    // The format goes back as its ML Kit number.
                    activity.doneProcessing(barcode.getRawValue(), String.valueOf(barcode.getFormat()));
                })
                .addOnFailureListener(e -> {
                    imageProxy.close();
                    Log.e(TAG, "Barcode detection failed", e);
                    activity.showToast(e.getLocalizedMessage());
                });
    }

    @Override
    public void stop() {
        barcodeScanner.close();
    }
}
