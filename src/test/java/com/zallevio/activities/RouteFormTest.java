package com.zallevio.activities;

import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;

import com.zallevio.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cell 25 opens the route form; filled in and sent, it reaches the server as IFM1. */
@RunWith(RobolectricTestRunner.class)
public class RouteFormTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theFilledRouteFormReachesTheServer() throws Exception {
        host.login("D100", "1234");
        host.downloadRoute("NORTH01");
        host.tap("Forms");
        assertTrue(host.top() instanceof Forms);
        int n = 0;
        for (android.view.View field : host.top().getWindow().getDecorView().getTouchables())
            if (field instanceof AutoCompleteTextView)
                ((AutoCompleteTextView) field).setText(n++ == 0 ? "TRK7" : "1200");
        host.run("tap:button2;tap:OK;tap:OK;tap:Next"); // the date picker, the time picker on top

        long end = System.currentTimeMillis() + 30000;
        while (!host.serverLog().contains("D=IFM1|") && System.currentTimeMillis() < end)
            host.settle(500);
        String log = host.serverLog();
        assertTrue(log, log.matches("(?s).*D=IFM1\\|DEMO01\\|D100\\|NORTH01\\|53\\|1\\|510001\\|.*1=TRK7\\|2=1200\\|3=Full\\|4=\\d{14}\\|.*"));
    }
}
