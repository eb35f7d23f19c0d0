/*
 * Runs a CameraX live preview with an ML Kit barcode analyzer and hands a scanned code back to the
 * caller. onCreate checks for a camera, reads the Origin extra, then waits on the
 * ProcessCameraProvider future; once it resolves, bindAllCameraUseCases unbinds everything and
 * rebinds a preview and an analysis use case for the current cameraSelector. The analysis use case
 * feeds each frame to a VisionImageProcessor that draws on the GraphicOverlay, and doneProcessing
 * sets RESULT_OK with a SCAN_RESULT extra and finishes. Resume, lens switching and permission
 * grants all rebind through the same path, while pause and destroy stop the processor.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zallevio.camerax.BarcodeScannerProcessor;
import com.zallevio.camerax.GraphicOverlay;
import com.zallevio.camerax.VisionImageProcessor;
import com.zallevio.ui.R;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.common.MlKitException;

import java.util.ArrayList;
import java.util.List;

/**
 * The spinner callback rebinds analysis for a newly chosen model, and the checked-change callback
 * flips between front and back lenses.
 */
public final class MLKitScanActivity
        extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "CameraXLivePreview";
    private static final int PERMISSION_REQUESTS = 1;

    /**
     * The only model name bindAnalysisUseCase accepts; any other selectedModel makes it show a
     * toast and leave analysis unbound.
     */
    private static final String BARCODE_SCANNING = "Barcode Scanning";

    /**
     * Bundle key under which selectedModel survives recreation, written in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String STATE_SELECTED_MODEL = "selected_model";

    private PreviewView cameraView;
    private GraphicOverlay graphicOverlay;

    /**
     * Static, so the Origin extra from the latest launch is shared by every instance and passed to
     * each new BarcodeScannerProcessor.
     */
    private static String origin;

    private String selectedModel = BARCODE_SCANNING;
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;
    @Nullable
    private Preview previewUseCase;
    @Nullable
    private ImageAnalysis analysisUseCase;
    @Nullable
    private VisionImageProcessor imageProcessor;
    /**
     * Set whenever a new analysis use case is bound so that its first frame pushes size and flip
     * data to the overlay; cleared after that frame.
     */
    private boolean needUpdateGraphicOverlayImageSourceInfo;
    private Preview imagePreview;

    @Nullable
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a camera the activity shows a centred long toast and finishes before any layout
        // or camera setup.
        if (!getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Device does not have a camera, please use hardware scanner.",
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
            return;
        }

        Intent intent = getIntent();

        origin = intent.getStringExtra("Origin");

        // Below API 21 it stops here after a toast, so no layout is set and the camera provider is
        // never requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            showToast("CameraX is only supported on SDK version >=21. Current SDK version is "
                    + Build.VERSION.SDK_INT);
            return;
        }
        // Restores the chosen model after recreation, falling back to barcode scanning when the
        // key is absent.
        if (savedInstanceState != null) {
            selectedModel = savedInstanceState.getString(STATE_SELECTED_MODEL, BARCODE_SCANNING);
        }
        cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();

        setContentView(R.layout.activity_scan);
        graphicOverlay = findViewById(R.id.graphic_overlay);
        cameraView = findViewById(R.id.preview_view);
        // Provider setup is asynchronous: the listener runs on the main thread once it is ready,
        // and until then cameraProvider is null so every bind method returns early.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(cameraView.getSurfaceProvider());
                cameraProvider.bindToLifecycle(this,cameraSelector,preview);
                // bindAllCameraUseCases starts with unbindAll, so the preview bound just above is
                // replaced by the one bindPreviewUseCase creates.
                bindAllCameraUseCases();
            } catch (Exception e) {
                e.printStackTrace();
                showToast("Can not start camera: " + e.getLocalizedMessage());
                finish();
            }

        }, ContextCompat.getMainExecutor(this));


        // Permissions are requested alongside provider setup; onRequestPermissionsResult rebinds
        // once all of them are granted.
        if (!allPermissionsGranted()) {
            getRuntimePermissions();
        }

    }

    @Override
    public synchronized void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result for request code 0 also closes this activity.
        if (requestCode == 0 && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Always reports RESULT_OK; when code is null the returned intent carries no SCAN_RESULT
     * extra.
     */
    public void doneProcessing(String code, String formatName) {
        Intent returnIntent = new Intent();
        if (code != null) {
            returnIntent.putExtra("SCAN_RESULT", (code));
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    public void showToast(String message) {
        // Null messages and any of two characters or fewer are dropped, e.g. "OK" shows nothing
        // while "Oops" is shown.
        if (null != message && message.length() > 2) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString(STATE_SELECTED_MODEL, selectedModel);
    }

    @Override
    public synchronized void onItemSelected(AdapterView<?> adapterView,
                                            View view, int pos, long id) {
        // The selected item is the model name
        selectedModel = adapterView.getItemAtPosition(pos).toString();
        Log.d(TAG, "Selected model: " + selectedModel);
        // Rebinds only analysis, leaving the preview running.
        bindAnalysisUseCase();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Ignored until the provider future has resolved.
        if (cameraProvider == null) {
            return;
        }
        // Front becomes back, and any other facing becomes front.
        int newLensFacing =
                lensFacing == CameraSelector.LENS_FACING_FRONT
                        ? CameraSelector.LENS_FACING_BACK
                        : CameraSelector.LENS_FACING_FRONT;
        CameraSelector newCameraSelector =
                new CameraSelector.Builder().requireLensFacing(newLensFacing).build();
        try {
            // The switch is committed only if the provider reports a camera for the new facing;
            // otherwise, or when camera info is unavailable, lensFacing stays as it is and a toast
            // names the missing facing value.
            if (cameraProvider.hasCamera(newCameraSelector)) {
                Log.d(TAG, "Set facing to " + newLensFacing);
                lensFacing = newLensFacing;
                cameraSelector = newCameraSelector;
                bindAllCameraUseCases();
                return;
            }
        } catch (CameraInfoUnavailableException e) {
            // Falls through
        }
        Toast toast = Toast.makeText(
                getApplicationContext(),
                "This device does not have lens with facing: " + newLensFacing,
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void onResume() {
        super.onResume();
        // Rebinding on each resume recreates the processor and use cases, replacing the processor
        // that onPause stopped.
        bindAllCameraUseCases();
    }

    public void onPause() {
        super.onPause();
        // Stops the processor but leaves the use cases bound to this activity's lifecycle.
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    /**
     * unbindAll clears every use case bound to this lifecycle, including the one from onCreate,
     * before preview and analysis are rebound in that order.
     */
    private void bindAllCameraUseCases() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            bindPreviewUseCase();
            bindAnalysisUseCase();
        }
    }

    private void bindPreviewUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        previewUseCase = new Preview.Builder().build();
        previewUseCase.setSurfaceProvider(cameraView.getSurfaceProvider());
        try {
            // Re-reads the provider from the future, which has already completed whenever
            // cameraProvider is non-null here.
            cameraProvider = cameraProviderFuture.get();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, previewUseCase);
    }

    private void bindAnalysisUseCase() {
        if (cameraProvider == null) {
            return;
        }
        // The old analysis use case and processor are released first, so at most one analyzer
        // feeds the overlay.
        if (analysisUseCase != null) {
            cameraProvider.unbind(analysisUseCase);
        }
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        try {
            // An unknown selectedModel throws into the catch below, which shows a toast and
            // returns with analysis unbound.
            switch (selectedModel) {
                case BARCODE_SCANNING:
                    imageProcessor = new BarcodeScannerProcessor(this, origin);
                    break;
                default:
                    throw new IllegalStateException("Invalid model name");
            }
        } catch (Exception e) {
            showToast("Can not create image processor: " + e.getLocalizedMessage());
            return;
        }

        analysisUseCase = new ImageAnalysis.Builder().build();

        needUpdateGraphicOverlayImageSourceInfo = true;

        analysisUseCase.setAnalyzer(
                ContextCompat.getMainExecutor(this),
                imageProxy -> {
                    if (needUpdateGraphicOverlayImageSourceInfo) {
                        // Front-lens frames are mirrored, so the overlay is told to flip.
                        boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
                        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                        // At 90 or 270 degrees width and height swap, e.g. a 640x480 buffer
                        // rotated 90 is reported to the overlay as 480x640.
                        if (rotationDegrees == 0 || rotationDegrees == 180) {
                            graphicOverlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), isImageFlipped);
                        } else {
                            graphicOverlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), isImageFlipped);
                        }
                        needUpdateGraphicOverlayImageSourceInfo = false;
                    }
                    try {
                        // ML Kit failures are logged and shown as a toast; the frame is not
                        // retried.
                        imageProcessor.processImageProxy(imageProxy, graphicOverlay);
                    } catch (MlKitException e) {
                        Log.e("MLKitScanActivity", String.format("Failed to process image. Error: %s", e.getLocalizedMessage()));
                        showToast(e.getLocalizedMessage());
                    }
                });
        cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, analysisUseCase);
    }

    /**
     * Returns every permission the manifest requests, or an empty array when there are none or the
     * lookup fails, in which case allPermissionsGranted is true.
     */
    private String[] getRequiredPermissions() {
        try {
            PackageInfo info =
                    this.getPackageManager()
                            .getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] ps = info.requestedPermissions;
            if (ps != null && ps.length > 0) {
                return ps;
            } else {
                return new String[0];
            }
        } catch (Exception e) {
            return new String[0];
        }
    }

    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks only for permissions still missing, in a single call with code PERMISSION_REQUESTS;
     * nothing is requested when all are held.
     */
    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Checks the full set again rather than grantResults, so a partial grant skips the rebind.
        if (allPermissionsGranted()) {
            bindAllCameraUseCases();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
}
