package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zallevio.host.Host;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cell 31 lists the route's stops; a delivery opens StopDetail, the start stop ActionList. */
@RunWith(RobolectricTestRunner.class)
public class RouteListTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theStopsAreListedAndEachOpensTheScreenOfItsType() throws Exception {
        host.login("D100", "1234");
        host.downloadRoute("NORTH01");
        host.tap("Route");
        ListView list = host.top().findViewById(android.R.id.list);
        assertEquals(4, list.getCount());
        assertEquals("Finish Route", ((VStop) list.getItemAtPosition(3)).stop.getStringData(9));

        list.setSelection(1); // scrolls the delivery into view
        host.settle(100);
        host.tap("Maple Hardware");
        assertTrue(host.top() instanceof StopDetail);
        host.back();
        host.tap("Start Route");
        assertTrue(host.top() instanceof ActionList);
    }
}
