package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.TextView;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The scan engines as Login's tractor field (Flash) opens them: Scandit and ML Kit open on their
 * stand-ins and close back to Login without a code, and the external scan intent's SCAN_RESULT lands in the field.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeEnginesTest {
    private final Host host = new Host();

    @Test
    public void theCameraEnginesCloseEmptyAndTheExternalScanReachesTheField() throws Exception {
        host.seed(new File("stubs/server/profile.seed"));
        M4Profile.setData("TYP", "L", true); // LTL, whose login asks for the tractor
        Host.flag(M4Flag.FLG_CustomerProfileID, '1'); // Flash, whose tractor field scans
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01");
        assertTrue(host.top() instanceof Login);

        Host.flag(M4Flag.FLG_Photo, '9'); // Scandit
        host.tap("AutoCompleteTextView04");
        assertTrue(host.top() instanceof ScanditScanner);
        host.back();
        assertTrue(host.top() instanceof Login);
        assertEquals("", tractor());

        shadowOf(host.top().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Host.flag(M4Flag.FLG_Photo, '1');
        Host.flag(M4Flag.FLG_MultiPurpose3, '2'); // ML Kit
        host.tap("AutoCompleteTextView04");
        assertTrue(host.top() instanceof MLKitScanActivity);
        host.back();
        assertTrue(host.top() instanceof Login);

        Host.flag(M4Flag.FLG_MultiPurpose3, '0'); // the external scanner
        host.run("install:scanner;tap:AutoCompleteTextView04;scan:ITRK42");
        assertEquals("TRK42", tractor());
    }

    private String tractor() {
        return ((TextView) host.find("AutoCompleteTextView04")).getText().toString();
    }
}
