package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.widget.GridView;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemID;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.services.TimerService;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

/**
 * With a Flash profile, at an arrived pickup, FXOAddPackage adds a package under a tracking
 * number the dispatcher handed out (ITM1, ITU8), ScanItemListFlash prints its labels through
 * FXOPrintLabelManager to the Bluetooth printer whose address was scanned, and a scan of the package's
 * code (view.ScanTool) marks it scanned. The stop's wait (CustomerWaitService after the customer
 * contact, then TimerService from the wait-time action) ends when its package is added: WaitTime is stored and
 * the app stops both services.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanItemListFlashTest {
    private static final String PRINTER = "00:11:22:AA:BB:CC";
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void anAddedPackageIsReportedLabelledAndScanned() throws Exception {
        host.login("D100", "1234");
        Host.flag(M4Flag.FLG_CustomerProfileID, '1'); // Flash
        M4Profile.setData("CUSTWAITTIMETRIGGER", "0", true); // the wait may be timed as soon as the customer is contacted
        host.run("install:scanner");
        host.downloadRoute("SOUTH02"); // its first stop is a pickup
        // The label's sender and receiver; the delivery is due at 14:30.
        host.drop("EDR1|SOUTH02|1|FXO_PKGTRK=700000000001^700000000002|\n"
                + "EDS1|520001|2|FROMSTOP=^^P^LAKESIDE CLINIC^^1 LAKE RD^^RIVERTON^TX^75001^5550001111^20261217|"
                + "TOSTOP=^^P^PINE PHARMACY^^2 PINE ST^^RIVERTON^TX^75002^5550002222^20261217^1430|");
        for (long end = System.currentTimeMillis() + 30000; M4ItemID.getItemIdCount() == 0
                || VStop.getStopBySerialno("520001").getExtraData("TOSTOP", false) == null; host.settle(500))
            assertTrue("no tracking numbers or addresses", System.currentTimeMillis() < end);
        host.run("tap:Route");
        host.openStop("Lakeside Clinic");
        GridView commands = host.top().findViewById(R.id.icon_activity);
        commands.getChildAt(0).findViewById(R.id.ImageButton01).performClick(); // process
        host.settle(300);
        host.press("Arrive");
        host.run("press:Customer contact;services;back;tap:Process;press:Wait time;services");
        M4Stop stop = VStop.curStop.stop;
        assertNotNull(stop.getExtraData("WaitStart", false));
        host.press("Scan item");
        assertTrue(host.top() instanceof ScanItemListFlash);

        host.run("tap:Add package;wait:1500;type:txt05_value=1;tap:Add;tap:OK"); // TimerService ticks each second
        assertEquals("00:00", stop.getExtraData("WaitTime", false));
        assertNull(host.service(TimerService.class));
        assertNotNull(stop.getExtraData("WaitEnd", false));
        M4Item added = VStop.curStop.stop.getItems().lastElement();
        assertEquals("FXA700000000001700000000001", added.getScancode());
        host.awaitPacket("ITM1|520001|003|700000000001|");
        host.awaitPacket("ITU8|520001|003|ItemPkgTrackingNumber=700000000001^Brand=Small|");

        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        host.run("tap:OK;tap:Scan barcode"); // print the labels; the printer's address is scanned
        host.run("scan:" + PRINTER);
        host.tap("OK"); // every package selected
        String printed = received(shadowOf(socket).getOutputStreamSink(), "0003 OF 0003");
        assertTrue(printed.startsWith("\u001b{PRINT:")); // the EZ print command
        assertTrue(printed.contains("|FXA700000000001700000000001|"));
        assertTrue(printed.contains("|PKG520001001|"));
        assertTrue(printed.contains("2:30PM")); // a 12-hour time beside its AM/PM

        host.tap("Scan barcode");
        host.run("scan:FXA700000000001700000000001");
        assertTrue(added.isScanned());
    }

    /** The bytes that reached the printer, read until the given text arrived. */
    private String received(InputStream printer, String last) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (long end = System.currentTimeMillis() + 10000; !data.toString("ISO-8859-1").contains(last); host.settle(100)) {
            assertTrue("the printer got " + data, System.currentTimeMillis() < end);
            while (printer.available() > 0)
                data.write(printer.read());
        }
        return data.toString("ISO-8859-1");
    }
}
