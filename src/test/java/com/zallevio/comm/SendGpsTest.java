package com.zallevio.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.zallevio.activities.GPSCenter;
import com.zallevio.activities.MainActivity;
import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The GPS thread queues GPS1 with the device's position for the server; GPS off opens GPSCenter. */
@RunWith(RobolectricTestRunner.class)
public class SendGpsTest {
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void thePositionReachesTheServerAndGpsOffAsksToTurnItOn() throws Exception {
        host.startServer();
        host.seed(new File("stubs/server/profile.seed"));
        StringBuilder flg = new StringBuilder(M4Profile.getData("FLG"));
        flg.setCharAt(M4Flag.FLG_RequireGPS, '1');
        M4Profile.setData("FLG", flg.toString(), true);
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;gps:39.7817,-89.6501;"
                + "type:AutoCompleteTextView01=D100;type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 10000));
        long end = System.currentTimeMillis() + 30000;
        while (!host.serverLog().contains("D=GPS1|") && System.currentTimeMillis() < end)
            host.settle(500);
        assertTrue(host.serverLog().contains("|0|39.781700|-89.650100|"));

        host.run("gpsoff");
        assertTrue(host.await(GPSCenter.class, 5000));
        assertEquals(app.getString(R.string.gps_message), shadowOf((AlertDialog) host.dialog()).getMessage());
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.android.settings";
        handler.activityInfo.name = "LocationSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, handler);
        host.run("tap:OK;gpson");
        shadowOf(host.top()).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(host.await(MainActivity.class, 2000));
    }
}
