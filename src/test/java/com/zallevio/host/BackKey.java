package com.zallevio.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The back key as a device has it: Activity.onBackPressed closes the screen through the screen's own
 * finish(), so that a screen that overrides finish() (ScanItemListFlash hands its result back there)
 * runs it. Robolectric's own shadow only marks the screen finished.
 */
@Implements(Activity.class)
public class BackKey extends ShadowActivity {
    @Implementation
    @Override
    protected void onBackPressed() {
        realActivity.finish();
    }
}
