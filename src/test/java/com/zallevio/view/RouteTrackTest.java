package com.zallevio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;

import com.zallevio.activities.Login;
import com.zallevio.activities.MainActivity;
import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * With route tracking on, login loads the approved routes; once the route has begun, driving off them
 * alerts the driver and reports the off-route state in GPS1, and a stop of the route counts as on route; after
 * logging out, the next login tracks through one GPS listener, not one more.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTrackTest {
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private long elapsed;

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void drivingOffTheApprovedRouteAlertsAndAStopIsOnRoute() throws Exception {
        host.startServer();
        host.seed(new File("stubs/server/profile.seed"));
        StringBuilder flg = new StringBuilder(M4Profile.getData("FLG"));
        flg.setCharAt(M4Flag.FLG_Route, '1'); // track on
        M4Profile.setData("FLG", flg.toString(), true);
        host.launch();
        // login downloads the approved routes from the stand-in: NORTH01's road runs from the depot to Maple Hardware
        String login = "type:AutoCompleteTextView01=D100;type:AutoCompleteTextView02=1234;tap:Button01;tap:Start";
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;" + login);
        assertTrue(host.await(MainActivity.class, 10000));
        LocationManager gps = app.getSystemService(LocationManager.class);
        int listeners = shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        assertTrue(Files.readString(new File(app.getExternalFilesDir(null), "CHKApprovedRoutes.txt").toPath()).startsWith("V|"));
        host.downloadRoute("NORTH01");
        host.run("tap:Route;tap:Start Route");
        host.find("Button01").performLongClick(); // the start stop's action begins the route
        host.settle(500);

        for (int i = 0; i < 10; i++)
            fix(39.90 + i * 0.001, -89.50);
        assertEquals("Off Route", shadowOf((AlertDialog) host.dialog()).getTitle().toString());
        assertEquals("Off Route", notice());
        long end = System.currentTimeMillis() + 20000;
        while (!host.serverLog().contains("|0.00|2000|") && System.currentTimeMillis() < end)
            host.settle(500);
        assertTrue(host.serverLog().contains("D=GPS1|"));
        assertTrue(host.serverLog().contains("|39.908000|-89.500000|0.00|2000|"));

        fix(39.8012, -89.6553); // at Oak Street Bakery, off the approved road
        fix(39.8012, -89.6553);
        assertEquals("On Route", notice());

        host.run("back;tap:Log out;type:mileage_edit1=1200;tap:OK"); // the next login starts tracking anew
        assertTrue(host.await(Login.class, 5000));
        host.run(login);
        assertTrue(host.await(MainActivity.class, 10000));
        assertEquals(listeners, shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    /** A GPS fix of the device, five seconds after the one before. */
    private void fix(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(elapsed += 5000000000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        host.settle(50);
    }

    private String notice() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
