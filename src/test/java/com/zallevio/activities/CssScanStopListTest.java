package com.zallevio.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zallevio.host.Host;
import com.zallevio.managers.CssScanObjectManager;
import com.zallevio.model.M4Flag;
import com.zallevio.utils.Constants;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With a TB profile a delivery's items screen is CssScanStopList; scanning the stop's code
 * arrives the stop (ARR1), scans it off (SCS1 OFF), keeps that in CssScanObjectManager and asks for the
 * delivery signature.
 */
@RunWith(RobolectricTestRunner.class)
public class CssScanStopListTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void scanningTheStopCodeScansTheDeliveryOff() throws Exception {
        host.login("D100", "1234");
        Host.flag(M4Flag.FLG_CustomerProfileID, '5'); // TB
        host.run("install:scanner");
        host.downloadRoute("NORTH01");
        host.drop("EDS1|510002|1|ScanCode=TB510002|");
        for (long end = System.currentTimeMillis() + 30000; VStop.getStopBySerialno("510002").getScanCode() == null; host.settle(500))
            assertTrue("no stop code", System.currentTimeMillis() < end);
        if (!(host.top() instanceof RouteList))
            host.run("tap:Route");
        host.openStop("Maple Hardware");
        host.tap("Items");
        assertTrue(host.top() instanceof CssScanStopList);

        host.run("tap:Scan barcode;scan:tb510002");
        assertTrue(VStop.getStopBySerialno("510002").hasArrived());
        boolean scannedOff = false;
        for (CssScanObjectManager object : CssScanObjectManager.Get())
            scannedOff |= object.getScancode().equals("TB510002") && object.isScanOff();
        assertTrue(scannedOff);
        assertTrue(VStop.getCurStop().getAction(Constants.ACT_DSIGNATURE).required); // the delivery signature, as this scan is counted
        assertNotNull(host.dialog());
        assertTrue(host.screen().contains("Please sign for the delivery"));
        host.awaitPacket("ARR1|510002|");
        host.awaitPacket("SCS1|510002|0|");
        assertTrue(host.serverLog().contains("|TB510002|OFF|"));
    }
}
