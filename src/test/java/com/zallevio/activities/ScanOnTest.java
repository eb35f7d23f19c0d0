package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zallevio.host.Host;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With scan-on required, cell 31 opens ScanOn; the codes the scanner hands back are recorded in SCANON. */
@RunWith(RobolectricTestRunner.class)
public class ScanOnTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void scannedCodesAreRecorded() throws Exception {
        host.run("install:scanner");
        host.login("D100", "1234");
        String flags = M4Profile.getData("FLG");
        M4Profile.setData("FLG", flags.substring(0, M4Flag.FLG_Scancode) + "11" + flags.substring(M4Flag.FLG_ScanOn + 1), true); // scan items on, delivery
        M4Flag.Init();
        host.downloadRoute("NORTH01");

        host.run("tap:Scan on;tap:Scan barcode");
        String[] codes = {"PKG510002001", "PKG510002002", "PKG510003001", "PKG510003002", "PKG510003003"};
        for (String code : codes)
            host.run("scan:" + code);
        host.tap("OK");

        M4ExtraData scanon = M4ExtraData.getExtraData("SCANON");
        assertEquals(String.join("^", codes), scanon.getData("SCANONCODES"));
        assertEquals("DONE", scanon.getData("SCANONSTATUS"));
        assertNotNull(host.find("Route"));
    }
}
