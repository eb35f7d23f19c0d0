package com.zallevio.activities;

import static org.junit.Assert.assertTrue;

import com.zallevio.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Command 27 opens LongBreakStop on the Break form; its send reaches the server as the form packet. */
@RunWith(RobolectricTestRunner.class)
public class LongBreakStopTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theBreakFormReachesTheServer() throws Exception {
        host.login("D100", "1234");
        host.downloadRoute("NORTH01");
        host.run("tap:Route;tap:Break");
        assertTrue(host.top() instanceof LongBreakStop);
        host.tap("Button01");

        long end = System.currentTimeMillis() + 30000;
        while (!host.serverLog().contains("D=IFM1|") && System.currentTimeMillis() < end)
            host.settle(500);
        String log = host.serverLog();
        assertTrue(log, log.matches("(?s).*D=IFM1\\|DEMO01\\|D100\\|NORTH01\\|55\\|1\\|\\d+\\|.*\\|3\\|1=Rest\\|2=30\\|3=\\d{14}\\|.*"));
    }
}
