package com.zallevio.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zallevio.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Cell 35 opens SelfDispatch; a keyed-in ticket and the tickets TakeBarcode collected in one bulk
 * scan are sent together for self dispatch (RQT1).
 */
@RunWith(RobolectricTestRunner.class)
public class SelfDispatchTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void keyedAndScannedTicketsAreSentForSelfDispatch() throws Exception {
        host.startServer();
        host.seed(new File("stubs/server/profile.seed"));
        Host.flag(8, 'Y'); // the main grid with self dispatch
        host.run("install:scanner");
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 10000));
        host.downloadRoute("NORTH01");

        host.run("tap:Self dispatch;type:EditText01=T777003;tap:imageButton1");
        assertTrue(host.top() instanceof SelfDispatch);
        host.tap("Scan");
        assertTrue(host.top() instanceof TakeBarcode);
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        host.run("scan:T777001;scan:T777002;scan:T777001");
        shadowOf(host.top()).receiveResult(scan, Activity.RESULT_CANCELED, null); // the driver ends the scans
        host.settle(300);
        assertTrue(host.top() instanceof SelfDispatch);
        assertTrue(host.screen().contains("\"T777002\""));

        host.run("tap:OK;tap:Send");
        for (long end = System.currentTimeMillis() + 30000; !host.serverLog().contains("D=RQT1|"); host.settle(500))
            assertTrue("no RQT1", System.currentTimeMillis() < end);
        assertTrue(host.serverLog().matches("(?s).*D=RQT1\\|\\d{14}\\|D100\\|[^|]*\\|3\\|T777003,T777001,T777002\\|0\\|.*"));
    }
}
