package com.zallevio.dialogs;

import static org.junit.Assert.assertTrue;

import com.zallevio.activities.RouteList;
import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.ui.TakeDoorTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Action 14 sets a stop's status from the route's return codes and the depart packet carries
 * its priority; on Flash a status that calls for a door tag opens TakeDoorTag.
 */
@RunWith(RobolectricTestRunner.class)
public class SetStatusDialogTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theStatusTravelsInTheDepartAndADoorTagFollowsWhereItIsCalledFor() throws Exception {
        host.login("D100", "1234");
        Host.flag(M4Flag.FLG_SignerRequired, '0'); // no signature required
        host.downloadRoute("NORTH01");
        host.run("tap:Route");
        host.openStop("Start Route");
        host.press("Start");
        host.openStop("Maple Hardware");
        host.tap("Process");
        host.press("Arrive");
        host.press("Set status");
        host.run("tap:Not Home;tap:OK");
        host.press("Depart");
        assertTrue(host.top() instanceof RouteList);
        host.awaitPacket("DEP1|510002|");
        assertTrue(host.serverLog().matches("(?s).*D=DEP1\\|510002\\|\\d{14}\\| \\|2\\|.*"));

        Host.flag(M4Flag.FLG_CustomerProfileID, '1'); // Flash
        host.openStop("Oak Street Bakery");
        host.tap("Process");
        host.press("Arrive");
        host.press("Set status");
        host.run("tap:No One Available;tap:OK");
        assertTrue(host.top() instanceof TakeDoorTag);
    }
}
