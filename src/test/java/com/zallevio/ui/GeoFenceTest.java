package com.zallevio.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Job 42: with the geofence on, reaching the active stop's fence sends GEO1 (arrive); an ACMD GOF row from the
 * server raises the departure, sent as GEO1 too.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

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
        host.run("tap:Route;tap:Start Route");
        host.find("Button01").performLongClick(); // the start stop done, Maple Hardware is the active stop
        host.settle(500);

        Location there = new Location(LocationManager.GPS_PROVIDER);
        there.setLatitude(39.7901);
        there.setLongitude(-89.6442);
        there.setElapsedRealtimeNanos(10000000000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(there);
        awaitServer("D=GEO1|510002|3|0|39.790100|-89.6442");

        File inbox = new File(serverData(), "inbox/DEMO01");
        inbox.mkdirs();
        Files.writeString(new File(inbox, "x.tmp").toPath(), "ACMD|GEO||60|\nACMD|GOF||D|\n");
        new File(inbox, "x.tmp").renameTo(new File(inbox, "x.txt"));
        awaitServer("D=GEO1|510002|4|1|39.790100|-89.6442");
    }

    private void awaitServer(String packet) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!host.serverLog().contains(packet) && System.currentTimeMillis() < end)
            host.settle(500);
        assertTrue(packet, host.serverLog().contains(packet));
    }

    /** The stand-in's data folder: where Host keeps its log. */
    private File serverData() throws Exception {
        Field log = Host.class.getDeclaredField("log");
        log.setAccessible(true);
        return ((File) log.get(host)).getParentFile();
    }
}
