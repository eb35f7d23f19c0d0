package com.zallevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.cheetahoffline.ui.OfflineCompanion;
import com.zallevio.activities.RouteList;
import com.zallevio.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * With the offline companion app installed, a driver who logged in once goes on offline when the server
 * is down, loads the companion's route (cell 49), works it with the packets going to the companion, and at the
 * next login once the server is back the companion syncs them to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private static final String LOGIN = "tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
            + "type:AutoCompleteTextView02=1234;tap:Button01";
    private static final String STOP = ";tap:Process;press:Arrive;press:Signature;draw:signature_view;"
            + "type:AutoCompleteTextView01=Jo Smith;press:Accept;press:Set status;tap:COMPLETED OK;tap:OK;press:Depart";
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theCompanionsRouteIsWorkedOfflineAndSyncedWhenTheServerIsBack() throws Exception {
        OfflineCompanion companion = host.install("offline");
        host.startServer();
        host.seed(new File("stubs/server/profile-offline.seed"));
        host.launch();
        host.run(LOGIN);
        for (long end = System.currentTimeMillis() + 40000; VRetCode.StopRetCodeText == null && System.currentTimeMillis() < end; )
            host.settle(500); // the return codes come with a poll
        host.run("tap:Log out;type:mileage_edit1=1200;tap:OK;serveroff;tap:Button01;wait:2000");
        assertNotNull(host.find("Server is offline"));
        host.run("tap:OK;tap:Scan route;tap:Route");
        assertTrue(host.top() instanceof RouteList);
        assertNotNull(host.find("CH0107")); // the companion's route and its four stops
        assertEquals(4, ((ListView) host.top().findViewById(android.R.id.list)).getCount());
        host.run("tap:Start Route;press:Start;tap:Cedar Pharmacy" + STOP + ";tap:Willow Care Home" + STOP
                + ";tap:Finish Route;press:Finish");
        String kept = "";
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !kept.contains("DEP1|710003|"); ) {
            host.settle(500);
            synchronized (companion.packets) {
                kept = companion.packets.toString();
            }
        }
        assertTrue(kept, kept.contains("DEP1|710003|"));

        host.run("back;tap:Log out;type:mileage_edit1=1250;tap:OK;serveron;tap:Button01;wait:2000");
        assertNotNull(host.find("Sync now?"));
        host.run("tap:OK");
        host.awaitPacket("DEP1|710003|");
    }
}
