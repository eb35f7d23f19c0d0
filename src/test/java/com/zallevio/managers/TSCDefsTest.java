package com.zallevio.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On a transit (TSC) route a shuttle stop asks for its passengers, which arrive and depart it
 * (ARR1, DEP1 with the counts); the next trip's reminder starts the trip (STU2).
 */
@RunWith(RobolectricTestRunner.class)
public class TSCDefsTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void aShuttleStopTakesItsPassengersAndTheTripStarts() throws Exception {
        host.login("D100", "1234");
        M4Profile.setData("TYP", "T1", true); // transit, TSC
        M4Profile.initData();
        host.downloadRoute("TRANSIT03");
        host.run("tap:Route");
        ListView list = host.top().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.settle(300);
        host.run("type:edit1=3;type:edit2=1;tap:OK");
        assertEquals("P:3,D:1", VStop.getStopBySerialno("530001").getSigner());

        host.run("back;tap:Route;tap:Yes");
        host.awaitPacket("STU2|530002|TripStarted=");
        String log = host.serverLog();
        assertTrue(log.contains("D=ARR1|530001|"));
        assertTrue(log.matches("(?s).*D=DEP1\\|530001\\|\\d{14}\\|P:3,D:1\\|.*"));
    }
}
