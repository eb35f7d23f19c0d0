package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Job 14: command 67 opens SortRoute; a stop dragged to a new place, another swiped off, Save sends both. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a screen that shows both sortable stops (their rows are tall)
public class SortRouteTest {
    private final Host host = new Host();
    private RecyclerView list;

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
        M4Profile.setData("ROUTECMDS", "1111111", true); // the seventh command: reorder
        host.downloadRoute("NORTH01"); // over the route API
        host.run("tap:Route;tap:Reorder");
        assertTrue(host.top() instanceof SortRoute);
        list = (RecyclerView) ((ViewGroup) host.top().findViewById(com.zallevio.ui.R.id.content)).getChildAt(0);
        assertEquals("Maple Hardware", name(0));
        host.run("drag:Maple Hardware=Oak Street Bakery");
        assertEquals("Oak Street Bakery", name(0));
        host.run("swipe:Oak Street Bakery");
        host.tap("Yes");

        host.tap("button_save");
        long end = System.currentTimeMillis() + 10000;
        while (!host.serverLog().contains("routeID\": 0, \"serialnos\": [510001") && System.currentTimeMillis() < end)
            host.settle(200);
        String log = host.serverLog();
        assertTrue(log, log.contains("routesequence HTTP/1.1 { \"key\": \"DEMO01\", \"routeID\": 0, \"serialnos\": [510003] }"));
        assertTrue(log, log.contains("routesequence HTTP/1.1 { \"key\": \"DEMO01\", \"routeID\": 0, \"serialnos\": [510001,510002,510004] }"));
    }

    private String name(int row) {
        return ((TextView) list.getChildAt(row).findViewById(com.zallevio.ui.R.id.TextView06)).getText().toString();
    }
}
