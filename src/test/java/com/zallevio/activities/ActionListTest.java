package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallevio.db.StopManager;
import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ActionList arrives at a stop (ARR1, its time stored), undoes the arrival (UAR1), arrives again
 * and departs (DEP1) at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionListTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void aStopIsArrivedUnarrivedAndDeparted() throws Exception {
        host.login("D100", "1234");
        Host.flag(M4Flag.FLG_ArriveActions, '1'); // unarrive offered
        Host.flag(M4Flag.FLG_SignerRequired, '0'); // no signature required
        host.downloadRoute("NORTH01");
        host.run("tap:Route");
        host.openStop("Start Route");
        host.press("Start");
        host.openStop("Maple Hardware");
        host.tap("Process");

        host.press("Arrive");
        assertTrue(new StopManager().getStop(4, "510002").getTime(38) > 0);
        host.press("Undo arrive");
        assertEquals(0, new StopManager().getStop(4, "510002").getTime(38));
        host.press("Arrive");
        host.press("Set status");
        host.run("tap:Completed OK;tap:OK");
        host.press("Depart");
        assertTrue(host.top() instanceof RouteList);

        host.awaitPacket("DEP1|510002|");
        String log = host.serverLog();
        int arrive = log.indexOf("D=ARR1|510002|"), unarrive = log.indexOf("D=UAR1|510002|");
        assertTrue(arrive > 0 && unarrive > arrive && log.lastIndexOf("D=ARR1|510002|") > unarrive);
        assertTrue(log.matches("(?s).*D=DEP1\\|510002\\|\\d{14}\\| \\|1\\|.*"));
    }
}
