package com.zallevio.activities;

import static org.junit.Assert.assertTrue;

import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** With an event in the profile, cell 48 starts and then stops it, each time sending EVT1. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void startAndStopSendTheEvent() throws Exception {
        host.startServer();
        host.seed(new File("stubs/server/profile.seed"));
        M4Profile.setData("EVT", "Fuel", true);
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        host.run("tap:Start event Fuel;tap:Stop event Fuel");
        assertTrue(host.find("Start event Fuel") != null);

        long end = System.currentTimeMillis() + 30000;
        while (!host.serverLog().contains("|Fuel|0|") && System.currentTimeMillis() < end)
            host.settle(500);
        String log = host.serverLog();
        assertTrue(log, log.matches("(?s).*D=EVT1\\|\\d{14}\\|[^|]*\\|Fuel\\|1\\|.*D=EVT1\\|\\d{14}\\|[^|]*\\|Fuel\\|0\\|.*"));
    }
}
