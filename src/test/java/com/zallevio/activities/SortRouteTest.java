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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Command 67 opens SortRoute; a stop dragged across a stop of two tickets, and then that stop swiped off,
 * Save sends each, and the server's answer, through the poll, re-sorts the route list, keeping the two tickets one
 * stop, and takes the removed stop off it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp") // the start's screen, where the third stop is not wholly in sight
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
        host.downloadRoute("SOUTH02"); // over the route API; Riverton Lab holds 520002 and 520004
        host.run("tap:Route;tap:Reorder;drag:Pine Pharmacy=Riverton Lab;tap:Save");
        String list = awaitRouteList("Lakeside Clinic,Pine Pharmacy,Riverton Lab,");
        assertTrue(host.serverLog(), host.serverLog().contains("\"serialnos\": [520001,520001,520003,520002,520004] }"));
        assertTrue(list, list.equals("Lakeside Clinic,Pine Pharmacy,Riverton Lab,"));

        host.run("tap:Reorder;swipe:Riverton Lab;tap:Yes;tap:Save");
        list = awaitRouteList("Lakeside Clinic,Pine Pharmacy,");
        String log = host.serverLog();
        assertTrue(log, log.contains("routesequence HTTP/1.1 { \"key\": \"DEMO01\", \"routeID\": 0, \"serialnos\": [520002,520004] }"));
        assertTrue(log, log.contains("\"serialnos\": [520001,520001,520003] }"));
        assertTrue(list, list.equals("Lakeside Clinic,Pine Pharmacy,"));
        assertTrue(log, log.indexOf("/CheetahMobileAPI/download/") == log.lastIndexOf("/CheetahMobileAPI/download/"));
    }

    /** Waits (the app polls every 10 to 30 seconds) until the route list's rows are these stops; returns its rows. */
    private String awaitRouteList(String stops) {
        String names = "";
        for (long end = System.currentTimeMillis() + 45000; !names.equals(stops) && System.currentTimeMillis() < end; ) {
            host.settle(500);
            ListAdapter rows = ((ListActivity) host.top()).getListAdapter();
            names = "";
            for (int i = 0; i < rows.getCount(); i++)
                names += ((VStop) rows.getItem(i)).stop.getStringData(9) + ",";
        }
        return names;
    }
}
