package com.zallevio.activities;

import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.widget.ListAdapter;

import com.zallevio.host.Host;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Job 14: command 67 opens SortRoute; a stop dragged to a new place, and then another swiped off, Save sends each,
 * and the server's answer, through the poll, re-sorts the route list and takes the removed stop off it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // the start's screen, where the second sortable stop is not wholly in sight
public class SortRouteTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theNewOrderAndTheRemovedStopReachTheServer() throws Exception {
        host.startServer();
        host.seed(new File("stubs/server/profile-api.seed")); // UDPURL http: the route API of the server
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 10000));
        host.downloadRoute("NORTH01"); // over the route API
        host.run("tap:Route;tap:Reorder;drag:Oak Street Bakery=Maple Hardware;tap:Save");
        String list = awaitRouteList("Start Route,Oak Street Bakery,Maple Hardware,");
        assertTrue(host.serverLog(), host.serverLog().contains("\"serialnos\": [510001,510003,510002,510004] }"));
        assertTrue(list, list.startsWith("Start Route,Oak Street Bakery,Maple Hardware,"));

        host.run("tap:Reorder;swipe:Oak Street Bakery;tap:Yes;tap:Save");
        list = awaitRouteList("Start Route,Maple Hardware,");
        String log = host.serverLog();
        assertTrue(log, log.contains("routesequence HTTP/1.1 { \"key\": \"DEMO01\", \"routeID\": 0, \"serialnos\": [510003] }"));
        assertTrue(log, log.contains("\"serialnos\": [510001,510002,510004] }"));
        assertTrue(list, list.startsWith("Start Route,Maple Hardware,") && !list.contains("Oak Street Bakery"));
        assertTrue(log, log.indexOf("/CheetahMobileAPI/download/") == log.lastIndexOf("/CheetahMobileAPI/download/"));
    }

    /** Waits (the app polls every 10 to 30 seconds) until the route list's rows begin with these stops; returns its rows. */
    private String awaitRouteList(String first) {
        String names = "";
        for (long end = System.currentTimeMillis() + 45000; !names.startsWith(first) && System.currentTimeMillis() < end; ) {
            host.settle(500);
            ListAdapter rows = ((ListActivity) host.top()).getListAdapter();
            names = "";
            for (int i = 0; i < rows.getCount(); i++)
                names += ((VStop) rows.getItem(i)).stop.getStringData(9) + ",";
        }
        return names;
    }
}
