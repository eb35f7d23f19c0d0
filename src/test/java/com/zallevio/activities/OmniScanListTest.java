package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.zallevio.host.Host;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 28: with an Omni profile a stop opens OmniScanList listing its orders: scanned at the store's
 * pickup (SCS1 ON), which then departs, and scanned off at the delivery (SCS1 OFF); from a delivered
 * order's detail OmniScanRefusedItems adds a package the customer refused. Omni route ids read "&lt;area&gt;-&lt;date&gt;-&lt;route&gt;" and order codes
 * "&lt;stop&gt;+CX&lt;order&gt;+I&lt;item&gt;", so the stand-in serves such a route instead of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class OmniScanListTest {
    private static final String ROUTE = "CVS-0108-301";
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void aScannedOrderIsMarkedAndReported() throws Exception {
        host.startServer();
        String log = host.serverLog();
        for (long end = System.currentTimeMillis() + 5000; !log.contains("data in ") && System.currentTimeMillis() < end; log = host.serverLog())
            Thread.sleep(50);
        File data = new File(log.substring(log.indexOf("data in ") + 8).split("\\s")[0]);
        StringBuilder route = new StringBuilder();
        for (String row : Files.readAllLines(new File(data, "routes/NORTH01.txt").toPath())) {
            String[] f = row.split("\\|", -1);
            if (!row.startsWith("STP2|") || f[4].equals("510003"))
                continue;
            f[1] = ROUTE;
            if (f[4].equals("510002")) { // the order is picked up at the store, then delivered
                String[] store = f.clone();
                store[2] = "0800";
                store[4] = "510005";
                store[9] = "Corner Store";
                store[10] = "5 Main St";
                store[23] = "P   ";
                route.append(String.join("|", store)).append('\n').append(items("510005"));
                route.append(String.join("|", f)).append('\n').append(items("510002"));
            } else {
                route.append(String.join("|", f)).append('\n');
            }
        }
        for (File other : new File(data, "routes").listFiles()) // an Omni device works the first route it is offered
            other.delete();
        Files.write(new File(data, "routes/" + ROUTE + ".txt").toPath(), route.toString().getBytes(StandardCharsets.UTF_8));
        host.seed(new File("stubs/server/profile.seed"));
        M4Profile.setData("TYP", "D14", true); // Omni
        Host.flag(23, '3'); // its orders are scanned
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.google.zxing.client.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(scanner);
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 10000));
        host.downloadRoute(ROUTE);
        if (!(host.top() instanceof RouteList))
            host.run("tap:Route");
        host.openStop("Corner Store");
        assertTrue(host.top() instanceof OmniScanList);
        assertEquals(1, ((ListView) host.top().findViewById(android.R.id.list)).getCount());
        host.tap("Scan barcode");
        scan("510002+cx0001+i1");
        host.tap("Depart");
        host.awaitPacket("DEP1|510005|");
        assertTrue(host.serverLog().contains("|510005|0|") && host.serverLog().contains("|510002+CX0001+I1|ON|"));

        host.openStop("Maple Hardware");
        assertTrue(host.top() instanceof OmniScanList);
        assertEquals(1, ((ListView) host.top().findViewById(android.R.id.list)).getCount());
        host.tap("Scan barcode");
        scan("510002+CX0001+I1");
        assertTrue(item("001").isScanned());
        host.awaitPacket("SCS1|510002|");
        assertTrue(host.serverLog().contains("|510002+CX0001+I1|OFF|"));

        host.tap("checkBox1"); // show the scanned orders too
        ListView orders = host.top().findViewById(android.R.id.list);
        for (int i = 0; i < orders.getCount(); i++)
            if (((OmniScanList.ScanItem) orders.getItemAtPosition(i)).getScancode().equals("510002+CX0001+I1"))
                orders.performItemClick(orders.getAdapter().getView(i, null, orders), i, i);
        host.settle(300);
        assertTrue(host.top() instanceof ItemDetail);
        host.tap("scanrefitems");
        assertTrue(host.top() instanceof OmniScanRefusedItems);
        assertTrue(host.screen().contains("\"Delivery 301\"") && host.screen().contains("\"Maple Hardware\""));
        host.tap("Scan barcode");
        scan("ret-0001"); // a package the customer hands back
        M4Item refused = VStop.getStopBySerialno("510002").getItems().lastElement();
        assertEquals("RET-0001", refused.getScancode());
        assertTrue(refused.getStringData(4).contains("Refused Item"));
    }

    /** The order's package as the route lists it for one of its stops. */
    private static String items(String serialno) {
        return "ITM2|" + serialno + "|001|HW-1001|PLT NAILS AND SCREWS| |1.00|510002+CX0001+I1|1.00|30.00|1.00|0.00|P||1.00|1|\n";
    }

    /** The external scanner hands its result back to the screen that asked for it. */
    private void scan(String code) {
        shadowOf(host.top()).receiveResult(new Intent("com.google.zxing.client.android.SCAN"), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code));
        host.settle(300);
    }

    private M4Item item(String lineno) {
        for (M4Item item : VStop.getStopBySerialno("510002").getItems())
            if (item.getStringData(2).equals(lineno))
                return item;
        throw new AssertionError("no item " + lineno);
    }
}
