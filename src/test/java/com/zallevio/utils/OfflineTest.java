package com.zallevio.utils;

import static org.junit.Assert.assertTrue;

import com.cheetahoffline.ui.OfflineCompanion;
import com.zallevio.activities.Login;
import com.zallevio.activities.MainActivity;
import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Job 5: with the offline companion app installed, a driver who logged in once goes on offline when the server
 * is down, and the app's packets go to the companion.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void withTheServerDownTheDriverGoesOnOffline() throws Exception {
        OfflineCompanion companion = host.install("offline");
        host.startServer();
        host.seed(new File("stubs/server/profile.seed"));
        String flags = M4Profile.getData("FLG");
        M4Profile.setData("FLG", flags.substring(0, 17) + "4" + flags.substring(18), true); // customer: Cardinal Health
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 10000));
        host.settle(25000); // the return codes come with the poll
        host.run("tap:Log out;type:mileage_edit1=1200;tap:OK");
        assertTrue(host.await(Login.class, 5000));

        host.stopServer();
        host.run("tap:Button01;wait:1000;tap:OK");
        assertTrue(host.await(MainActivity.class, 5000));
        host.settle(15000);
        synchronized (companion.packets) {
            assertTrue(companion.packets.toString(), !companion.packets.isEmpty());
        }
    }
}
