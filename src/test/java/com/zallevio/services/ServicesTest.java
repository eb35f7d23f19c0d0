package com.zallevio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import com.zallevio.activities.MainActivity;
import com.zallevio.comm.MobilSend;
import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The app starts CheetahService (foreground) and, for Macy's, PrecallService, which asks about a stop due
 * for its call; the battery level reaches the status report. TimerService and CustomerWaitService, which a Flash
 * stop's wait-time and customer-contact actions start, run through the host in ScanItemListFlashTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theServicesStartAndWorkAndTheBatteryLevelIsReported() throws Exception {
        host.run("services"); // CheetahService, started by the Application as the process starts
        assertNotNull(shadowOf(host.service(CheetahService.class)).getLastForegroundNotification());

        host.startServer();
        host.seed(new File("stubs/server/profile.seed"));
        StringBuilder flg = new StringBuilder(M4Profile.getData("FLG"));
        flg.setCharAt(M4Flag.FLG_CustomerProfileID, (char) ('0' + M4Flag.CUSPROID_MACY));
        M4Profile.setData("FLG", flg.toString(), true);
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 10000));
        host.run("battery:42");
        MobilSend.ThreadStatus();
        assertTrue(host.serverLog().contains("&BL=42"));

        host.downloadRoute("NORTH01");
        M4Stop maple = VStop.vstops.get(1).stop;
        maple.putExtraData("CallAhead", "SNOOZE-" + (System.currentTimeMillis() - 600000)); // snoozed 10 minutes ago
        host.run("services;wait:1500"); // PrecallService, started at login
        assertNotNull(host.service(PrecallService.class));
        assertEquals("POPUP", maple.getExtraData("CallAhead", false));
        assertEquals(app.getString(R.string.stop_customer_precall_title), shadowOf((AlertDialog) host.dialog()).getTitle().toString());
    }
}
