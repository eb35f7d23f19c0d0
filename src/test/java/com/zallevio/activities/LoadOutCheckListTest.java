package com.zallevio.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Cells 70 and 71 fetch the load-out and load-in checklists from the stand-in's API and show them; the
 * load-out list is checked row by row, its Done then leads back, and the route opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class LoadOutCheckListTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theChecklistsComeFromTheApi() throws Exception {
        host.startServer();
        host.seed(new File("stubs/server/profile-api.seed")); // UDPURL http: the route API of the server
        StringBuilder flg = new StringBuilder(M4Profile.getData("FLG"));
        flg.setCharAt(M4Flag.FLG_CustomerProfileID, '2'); // the customer whose main screen has the checklists
        M4Profile.setData("FLG", flg.toString(), true);
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 10000));
        host.downloadRoute("NORTH01"); // over the route API

        host.run("tap:Item checklist;tap:OK");
        assertTrue(host.top() instanceof LoadOutCheckList);
        awaitView("HW-1002");
        for (String item : new String[] {"HW-1001", "HW-1002", "BK-2001", "BK-2002", "BK-2003"}) {
            host.run("tap:Done"); // disabled until every row is checked
            assertTrue(host.top() instanceof LoadOutCheckList);
            host.run("check:" + item);
        }
        host.run("tap:Done;tap:Route"); // the route opens once its checklist is done (Macy's)
        assertTrue(host.top() instanceof RouteList);
        host.run("back;tap:Cancel rescheduled stops;tap:OK");
        assertTrue(host.top() instanceof LoadInCheckList);
        awaitView("BK-2003");
        String log = host.serverLog();
        assertTrue(log.contains("POST /CheetahMobileAPI/loadout HTTP/1.1 { \"key\": \"DEMO01\", \"phone\": "));
        assertTrue(log.contains("POST /CheetahMobileAPI/loadin HTTP/1.1 { \"key\": \"DEMO01\", \"phone\": "));
        assertTrue(log.contains("\"driverId\": \"D100\""));
    }

    private void awaitView(String text) {
        for (long end = System.currentTimeMillis() + 90000; host.find(text) == null && System.currentTimeMillis() < end; )
            host.settle(100);
        assertNotNull(host.find(text));
    }
}
