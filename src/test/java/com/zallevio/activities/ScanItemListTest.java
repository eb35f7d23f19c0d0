package com.zallevio.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.ListView;

import com.zallevio.host.Host;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Job 24: at an arrived stop whose items must be scanned, ScanItemList marks the item the scanner hands
 * back and reports it (SCS1), refuses a code of no item, and the day's master code (utils.ScanAll)
 * marks the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanItemListTest {
    private static final Intent SCAN = new Intent("com.google.zxing.client.android.SCAN");
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void scannedItemsAreMarkedAndReportedAndAnUnknownCodeIsRefused() throws Exception {
        host.login("D100", "1234");
        flag(23, '3'); // items of deliveries and pickups must be scanned
        installScanner();
        host.downloadRoute("NORTH01");
        host.run("tap:Route");
        openStop("Start Route");
        press("Start");
        openStop("Maple Hardware");
        host.tap("Process");
        press("Arrive"); // the items to scan come next
        assertTrue(host.top() instanceof ScanItemList);

        host.tap("Scan barcode");
        scan("PKG510002001");
        assertTrue(item("001").isScanned());
        assertFalse(item("002").isScanned());
        awaitPacket("SCS1|510002|001|");

        scan("NOPE123");
        assertTrue(host.dialog() != null && host.screen().contains("\"NOPE123\""));
        host.tap("OK");

        scan("9999" + new SimpleDateFormat("MMdd").format(new Date()));
        assertTrue(item("002").isScanned());
        awaitPacket("SCS1|510002|002|");
    }

    private M4Item item(String lineno) {
        for (M4Item item : VStop.curStop.stop.getItems())
            if (item.getStringData(2).equals(lineno))
                return item;
        throw new AssertionError("no item " + lineno);
    }

    /** The external scanner hands its result back to the screen that asked for it. */
    private void scan(String code) {
        shadowOf(host.top()).receiveResult(SCAN, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        host.settle(300);
    }

    private static void installScanner() {
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.google.zxing.client.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(scanner);
    }

    private void openStop(String name) {
        ListView list = host.top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (((VStop) list.getItemAtPosition(i)).stop.getStringData(9).equals(name))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        host.settle(300);
    }

    /** An action of ActionList runs on a long press of its button. */
    private void press(String action) {
        ListView list = host.top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Button button = list.getAdapter().getView(i, null, list).findViewById(R.id.Button01);
            if (button.getText().toString().equals(action))
                button.performLongClick();
        }
        host.settle(300);
    }

    private static void flag(int pos, char value) {
        StringBuilder flg = new StringBuilder(M4Profile.getData("FLG"));
        flg.setCharAt(pos, value);
        M4Profile.setData("FLG", flg.toString(), true);
        M4Profile.initData();
    }

    private void awaitPacket(String packet) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !host.serverLog().contains("D=" + packet); host.settle(500))
            assertTrue("no " + packet, System.currentTimeMillis() < end);
    }
}
