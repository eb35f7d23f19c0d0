package com.zallevio.dialogs;

import static org.junit.Assert.assertTrue;

import com.zallevio.activities.MainActivity;
import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Once a delivery is departed, cell 42 offers it as an unplanned pickup and, confirmed, reports
 * it to the stand-in (PUP1 with the stop's customer number and the driver).
 */
@RunWith(RobolectricTestRunner.class)
public class UnplannedPickupTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void aDepartedDeliveryIsReportedAsAnUnplannedPickup() throws Exception {
        host.startServer();
        host.seed(new File("stubs/server/profile.seed"));
        Host.flag(M4Flag.FLG_UnplannedPickup, '1'); // unplanned pickups, a cell of the main grid
        Host.flag(M4Flag.FLG_SignerRequired, '0'); // no signature
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 10000));
        host.downloadRoute("NORTH01");
        host.run("tap:Route");
        host.openStop("Start Route");
        host.press("Start");
        host.openStop("Maple Hardware");
        host.tap("Process");
        host.press("Arrive");
        host.press("Set status");
        host.run("tap:Completed OK;tap:OK");
        host.press("Depart");
        host.back();
        assertTrue(host.top() instanceof MainActivity);

        host.run("tap:Unplanned pickup");
        assertTrue(host.screen().contains("Maple Hardware in Springfield, IL"));
        host.run("tap:OK;tap:Yes");
        host.awaitPacket("PUP1|510002|C2001|D100|");
    }
}
