package com.zallevio.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.scandit.barcodepicker.BarcodePicker;
import com.scandit.barcodepicker.OnScanListener;
import com.scandit.barcodepicker.ScanSession;
import com.scandit.barcodepicker.ScanSettings;
import com.scandit.barcodepicker.ScanditLicense;
import com.scandit.recognition.Barcode;

import java.util.ArrayList;

/**
 * The Scandit Scanner invoked by the Delivery Processor Wrapper
 */

public class ScanditScanner extends Activity implements OnScanListener{
	/**
     * Scandit application keys, used when the profile has no key of its own
     */
    public static String sScanditSdkAppKeyCVS = "YOUR_SCANDIT_APP_KEY_OMNI";
    public static String sScanditSdkAppKeyFXO = "YOUR_SCANDIT_APP_KEY_DEFAULT";
    /**
     * Inner Toast for toasts on the Scandit scanner
     */
    private Toast mToast = null;
	/**
     * The instance of scandit barcode picker
     */
    private BarcodePicker mBarcodePicker;
	/**
     * The barcodes
     */
	private ArrayList<String> scanCodeList;
	private ArrayList<String> scanCodeFormatList;
	/**
     * The parent activity which called the scanner
     */
	public int parentActivity = -1; //representing not set
	
	/**
	 * Default onCreate Method, sets the Scandit Android SDK Application Key; 
	 * dependant on current flavor.
	 * @param savedInstanceState essential for activity creation
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller's "parent" extra picks the kiosk symbology set below. It stays -1 when the
		// extra is absent.
		Intent data = this.getIntent();
		if (data != null) {
			parentActivity = data.getIntExtra("parent", -1);
		}
		// A profile key is used only if it is non-null and at least 10 characters long. Otherwise
		// the key is chosen by flavor.
		String Scandit_AppKey = M4Profile.getData("SCANDIT");
		if(Scandit_AppKey!=null && Scandit_AppKey.length()>=10){
			ScanditLicense.setAppKey(Scandit_AppKey);
		}else{
			if(M4Flag.isOmni())
				ScanditLicense.setAppKey(sScanditSdkAppKeyCVS);
			else
				ScanditLicense.setAppKey(sScanditSdkAppKeyFXO);
		}
		// This also assigns mBarcodePicker, which onResume and onPause use without a null check,
		// so it must run inside onCreate.
		this.initializeAndStartBarcodeScanning();

	}
	@Override
	public void onPause() {  
    	// Switch off the scanner and release the camera 
    	super.onPause(); 
    	mBarcodePicker.stopScanning(); 
    }
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
        // Switch on the scanner
    	super.onResume();
        mBarcodePicker.startScanning();
    }
    /**
     * Initializes the Barcode Picker to use different symbologies
     * depending on the flavor.
     */
    public void initializeAndStartBarcodeScanning() {
        // Switch to full-screen mode.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android rejects requestWindowFeature once content has been added, so this must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Create settings which enable some symbologies and set the camera to
        // the back-facing camera.
        ScanSettings settings = ScanSettings.create();
        int[] symbologies_Default = new int[] {
                Barcode.SYMBOLOGY_EAN13,
                Barcode.SYMBOLOGY_EAN8,
                Barcode.SYMBOLOGY_UPCA,
                Barcode.SYMBOLOGY_DATA_MATRIX,
                Barcode.SYMBOLOGY_QR,
                Barcode.SYMBOLOGY_CODE39,
                Barcode.SYMBOLOGY_CODE128,
                Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5,
                Barcode.SYMBOLOGY_UPCE,
        };
        // Each check below replaces the array rather than adding to it. The later Flash checks win
        // over Omni, and parent 0 and 1 each get their own set.
        if (M4Flag.isOmni()) {  // Omni flavor only reads Code 128
        	symbologies_Default = new int[]{
		        		Barcode.SYMBOLOGY_CODE128};
        }
        //Only QR Code and Code 39 enabled for kiosk employee id scan
        if (M4Flag.isFlash() && parentActivity == 0) {
        	symbologies_Default = new int[]{
        		Barcode.SYMBOLOGY_QR,
        		Barcode.SYMBOLOGY_CODE39};
        }
        //Only QR Code enabled for kiosk department id scan
        if (M4Flag.isFlash() && parentActivity == 1) {
        	symbologies_Default = new int[]{
        		Barcode.SYMBOLOGY_QR};
        }
        for (int symbology : symbologies_Default) {
            settings.setSymbologyEnabled(symbology, true);
            // Inverted-colour decoding is enabled for every symbology that is turned on.
            settings.getSymbologySettings(symbology).setColorInvertedEnabled(true);
        }
        if (M4Flag.isOmni()) {  //Omni only config code128
	        // In Omni, Code 128 reports only codes whose symbol count is between 7 and 50.
	        short[] s = { 7, 8, 9,10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49,50 };
	        settings.getSymbologySettings(Barcode.SYMBOLOGY_CODE128).setActiveSymbolCounts(s);
        }
        else {//other flavors config code39
        	// These Code 39 counts are set even when Code 39 is not in the enabled list, for
        	// example for the Flash department scan.
        	short[] s = { 7, 8, 9,10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        	settings.getSymbologySettings(Barcode.SYMBOLOGY_CODE39).setActiveSymbolCounts(s);
        }
        // 0 selects the back-facing camera
        settings.setCameraFacingPreference(0);
        // Fall back to landscape when the picker can't run in portrait.
        if (!BarcodePicker.canRunPortraitPicker()) {
            // Portrait is the default, and landscape is forced only when the SDK reports that
            // portrait is unsupported.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        BarcodePicker picker = new BarcodePicker(this, settings);
        // set torch, no vibrate, beep
        picker.getOverlayView().setTorchEnabled(true);
        picker.getOverlayView().setVibrateEnabled(false);
        picker.getOverlayView().setBeepEnabled(true);
        setContentView(picker);
        mBarcodePicker = picker;
        // The listener is attached last, so didScan cannot fire before the picker is stored in
        // mBarcodePicker.
        mBarcodePicker.setOnScanListener(this);
    }
    @Override
    public void didScan(ScanSession session) {
    	// The lists are rebuilt on every callback and hold only the codes newly recognized in this
    	// session. Both lists are filled in step, so equal indices describe the same code.
    	scanCodeList = new ArrayList<String> ();
    	scanCodeFormatList = new ArrayList<String> ();
		for (Barcode code : session.getNewlyRecognizedCodes()){
			scanCodeList.add(code.getData());
			scanCodeFormatList.add(code.getSymbologyName());
		}
		session.stopScanning();
		// This calls the overridden finish, which packs the scanned codes into the result.
		finish();
    }
    @Override
    public void onBackPressed() {  
    	// super.finish skips the override, so no result is set and the caller receives
    	// RESULT_CANCELED.
    	mBarcodePicker.stopScanning(); 
    	super.finish();
    }
    @Override
    public void finish() {
        Intent data = new Intent();
        // If no scan happened, the result is still RESULT_OK but carries no extras.
        if (scanCodeList != null) {
            data.putStringArrayListExtra("scancodes", scanCodeList);
            // The first recognized code and its symbology name are also sent as the single-value
            // results.
            data.putExtra("SCAN_RESULT", scanCodeList.get(0));
            data.putExtra("SCAN_RESULT_FORMAT", scanCodeFormatList.get(0));
        }
        
        // Set result and finish this Activity
        setResult(Activity.RESULT_OK, data);
        super.finish();
    }
}
