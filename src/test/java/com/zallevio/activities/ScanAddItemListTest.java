package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallevio.db.ItemManager;
import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * At an arrived delivery that takes scanned additions, ScanAddItemList adds the item whose code
 * the scanner hands back, stores it and reports it (ITM1); the same code again adds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanAddItemListTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void aScannedCodeBecomesANewItemOfTheStop() throws Exception {
        host.login("D100", "1234");
        Host.flag(M4Flag.FLG_ScanAdd, '2'); // scan-add at deliveries
        host.run("install:scanner");
        host.downloadRoute("NORTH01");
        host.run("tap:Route");
        host.openStop("Start Route");
        host.press("Start");
        host.openStop("Maple Hardware");
        host.tap("Process");
        host.press("Arrive");
        for (int i = 0; i < 3 && host.top() instanceof ActionList; i++)
            host.back();
        host.tap("Items");
        assertTrue(host.top() instanceof ScanAddItemList);

        int items = new ItemManager().size();
        host.tap("Scan and add");
        host.run("scan:NEWPKG0099");
        M4Item added = VStop.curStop.stop.getItems().lastElement();
        assertEquals("NEWPKG0099", added.getScancode());
        assertEquals("003", added.getStringData(2));
        assertEquals(items + 1, new ItemManager().size());
        host.awaitPacket("ITM1|510002|003|T510002-003| | |1.0|NEWPKG0099|");

        host.run("tap:Scan and add;scan:newpkg0099");
        assertEquals(3, VStop.curStop.stop.getItems().size());
    }
}
