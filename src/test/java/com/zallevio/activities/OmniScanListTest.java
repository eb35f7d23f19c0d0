package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * With an Omni profile a stop opens OmniScanList listing its orders: scanned at the store's
 * pickup (SCS1 ON), which then departs, and scanned off at the delivery (SCS1 OFF); from a delivered
 * order's detail OmniScanRefusedItems adds a package the customer refused. The stand-in's Omni route
 * (A01-0108-301) reads "&lt;area&gt;-&lt;date&gt;-&lt;route&gt;" and its order codes "&lt;stop&gt;+CX&lt;order&gt;+I&lt;item&gt;".
 */
@RunWith(RobolectricTestRunner.class)
public class OmniScanListTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void aScannedOrderIsMarkedAndReported() throws Exception {
        host.startServer();
        host.seed(new File("stubs/server/profile.seed"));
        M4Profile.setData("TYP", "D14", true); // Omni
        Host.flag(M4Flag.FLG_Scancode, '3'); // its orders are scanned
        host.run("install:scanner");
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 10000));
        host.downloadRoute("A01-0108-301");
        if (!(host.top() instanceof RouteList))
            host.run("tap:Route");
        host.openStop("Corner Store");
        assertTrue(host.top() instanceof OmniScanList);
        assertEquals(1, ((ListView) host.top().findViewById(android.R.id.list)).getCount());
        host.tap("Scan barcode");
        host.run("scan:570003+cx0001+i1");
        host.tap("Depart");
        host.awaitPacket("DEP1|570002|");
        assertTrue(host.serverLog().contains("|570002|0|") && host.serverLog().contains("|570003+CX0001+I1|ON|"));

        host.openStop("Birch Lane Residence");
        assertTrue(host.top() instanceof OmniScanList);
        assertEquals(1, ((ListView) host.top().findViewById(android.R.id.list)).getCount());
        host.tap("Scan barcode");
        host.run("scan:570003+CX0001+I1");
        assertTrue(VStop.getStopBySerialno("570003").getItems().firstElement().isScanned());
        host.awaitPacket("SCS1|570003|");
        assertTrue(host.serverLog().contains("|570003+CX0001+I1|OFF|"));

        host.tap("checkBox1"); // show the scanned orders too
        ListView orders = host.top().findViewById(android.R.id.list);
        for (int i = 0; i < orders.getCount(); i++)
            if (((OmniScanList.ScanItem) orders.getItemAtPosition(i)).getScancode().equals("570003+CX0001+I1"))
                orders.performItemClick(orders.getAdapter().getView(i, null, orders), i, i);
        host.settle(300);
        assertTrue(host.top() instanceof ItemDetail);
        host.tap("scanrefitems");
        assertTrue(host.top() instanceof OmniScanRefusedItems);
        assertTrue(host.screen().contains("\"Delivery 301\"") && host.screen().contains("\"Birch Lane Residence\""));
        host.tap("Scan barcode");
        host.run("scan:ret-0001"); // a package the customer hands back
        M4Item refused = VStop.getStopBySerialno("570003").getItems().lastElement();
        assertEquals("RET-0001", refused.getScancode());
        assertTrue(refused.getStringData(4).contains("Refused Item"));
    }
}
