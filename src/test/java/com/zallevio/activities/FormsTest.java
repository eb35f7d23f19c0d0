package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zallevio.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The stop form of the downloaded forms is filled in at the stop and sent (IFM1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class FormsTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theStopFormIsFilledAndSent() throws Exception {
        host.login("D100", "1234");
        host.downloadRoute("NORTH01");
        host.run("tap:Route;tap:Maple Hardware;tap:Forms");
        assertTrue(host.top() instanceof Forms);
        assertEquals("Delivery Check", ((TextView) host.find("textView1")).getText().toString());
        assertNotNull(host.find("Received By"));
        host.run("type:edit1=Jo Smith;tap:button1");
        String log = "";
        for (int i = 0; i < 150 && !log.contains("D=IFM1|"); i++) {
            host.settle(200);
            log = host.serverLog();
        }
        assertTrue(log, log.matches("(?s).*D=IFM1\\|DEMO01\\|D100\\|NORTH01\\|54\\|1\\|510002\\|[^~]*\\|1=Jo Smith\\|~.*"));
    }
}
