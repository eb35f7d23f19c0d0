package com.zallevio.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * At an arrived stop whose items must be scanned, ScanItemList marks the item the scanner hands
 * back and reports it (SCS1), refuses a code of no item, and the day's master code (utils.ScanAll)
 * marks the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanItemListTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void scannedItemsAreMarkedAndReportedAndAnUnknownCodeIsRefused() throws Exception {
        host.login("D100", "1234");
        Host.flag(M4Flag.FLG_Scancode, '3'); // items of deliveries and pickups must be scanned
        host.run("install:scanner");
        host.downloadRoute("NORTH01");
        host.run("tap:Route");
        host.openStop("Start Route");
        host.press("Start");
        host.openStop("Maple Hardware");
        host.tap("Process");
        host.press("Arrive"); // the items to scan come next
        assertTrue(host.top() instanceof ScanItemList);

        host.tap("Scan barcode");
        host.run("scan:PKG510002001");
        assertTrue(item("001").isScanned());
        assertFalse(item("002").isScanned());
        host.awaitPacket("SCS1|510002|001|");

        host.run("scan:NOPE123");
        assertTrue(host.dialog() != null && host.screen().contains("\"NOPE123\""));
        host.run("tap:OK;tap:Scan barcode;scan:9999" + new SimpleDateFormat("MMdd").format(new Date()));
        assertTrue(item("002").isScanned());
        host.awaitPacket("SCS1|510002|002|");
    }

    private M4Item item(String lineno) {
        for (M4Item item : VStop.curStop.stop.getItems())
            if (item.getStringData(2).equals(lineno))
                return item;
        throw new AssertionError("no item " + lineno);
    }
}
