package com.zallevio.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.senecore.MobilePrinting.MobilePrinting;
import com.zallevio.activities.ItemDetailJRN;
import com.zallevio.activities.MainActivity;
import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The print cell of an item at an arrived pickup prints its label on the bonded Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class PrinterManagerTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theItemLabelReachesThePrinter() throws Exception {
        host.startServer();
        // The labels are the customer's (TYP D9) whose pickups carry the PKP order type and its item codes.
        host.seed(new File("stubs/server/profile.seed"));
        M4Profile.setData("TYP", "D9", true);
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 10000));
        host.downloadRoute("SOUTH02");
        host.run("tap:Route;tap:Lakeside Clinic;tap:Process;press:Arrive;back;tap:Items;tap:T520001 - 001");
        assertTrue(host.top() instanceof ItemDetailJRN);
        host.run("printer:00:11:22:33:44:55;tap:Print");
        for (int i = 0; i < 20 && MobilePrinting.printed.isEmpty(); i++)
            host.settle(50);
        assertArrayEquals(new String[] {"00:11:22:33:44:55", "PKG520001001", "COOLER SPECIMENS"}, MobilePrinting.printed.get(0));
    }
}
