package com.zallevio.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallevio.db.CanMsgManager;
import com.zallevio.db.FormManager;
import com.zallevio.db.ItemManager;
import com.zallevio.db.RetCodeManager;
import com.zallevio.db.StopManager;
import com.zallevio.host.Host;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cell 30 downloads a route of the server; its rows fill the tables and DLA1 acknowledges it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRouteTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theRouteRowsFillTheTablesAndTheDownloadIsAcknowledged() throws Exception {
        host.login("D100", "1234");
        host.downloadRoute("NORTH01");
        host.settle(15000);

        assertEquals(4, new StopManager().size());
        assertEquals(5, new ItemManager().size());
        assertTrue(new RetCodeManager().size() > 0);
        assertTrue(new CanMsgManager().size() > 0);
        assertTrue(new FormManager().size() > 0);
        assertEquals(4, VStop.vstops.size());
        assertTrue(host.serverLog().contains("D=DLA1|"));
    }
}
