package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.zallevio.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Command 29 hands the route's stops to the navigation app by a view intent. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void mapStartsNavigationToTheRoutesStops() throws Exception {
        host.login("D100", "1234");
        host.downloadRoute("NORTH01");
        host.tap("Route");
        ViewGroup cell = (ViewGroup) host.find("Map").getParent();
        for (int i = 0; i < cell.getChildCount(); i++) // its icon, tapped before the host takes the intent
            if (cell.getChildAt(i).hasOnClickListeners())
                cell.getChildAt(i).performClick();

        Intent nav = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=10+Depot Way+Springfield+IL+62701"
                + "&waypoints=120+Maple Ave+Springfield+IL+62701|45+Oak St+Springfield+IL+62702&travelmode=driving",
                nav.getDataString());
        assertTrue(RouteList.inDirection);
    }
}
