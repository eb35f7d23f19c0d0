package com.zallevio.ui;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * With the geofence on, reaching the active stop's fence sends GEO1 (arrive); an ACMD GOF row from the
 * server raises the departure, sent as GEO1 too.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void enteringTheActiveStopsFenceAndTheServersCommandSendGeoEvents() throws Exception {
        host.startServer();
        host.seed(new File("stubs/server/profile.seed"));
        StringBuilder flg = new StringBuilder(M4Profile.getData("FLG"));
        flg.setCharAt(M4Flag.FLG_GeoFence, '1'); // start the geofence, no alert
        M4Profile.setData("FLG", flg.toString(), true);
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        host.downloadRoute("NORTH01");
        host.run("tap:Route;tap:Start Route;press:Start;gps:39.7901,-89.6442"); // Maple Hardware, the active stop
        host.awaitPacket("GEO1|510002|3|0|39.790100|-89.6442");

        host.drop("ACMD|GEO||60|\nACMD|GOF||D|");
        host.awaitPacket("GEO1|510002|4|1|39.790100|-89.6442");
    }
}
