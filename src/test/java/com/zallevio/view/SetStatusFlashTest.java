package com.zallevio.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * On Flash: at Riverton Lab's two tickets a customer's refusal, an individual exception, goes to the
 * ticket chosen in SelectTicketsFlash alone, and the depart reports it on that ticket.
 */
@RunWith(RobolectricTestRunner.class)
public class SetStatusFlashTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void aRefusalGoesToTheChosenTicketAlone() throws Exception {
        host.run("install:scanner");
        host.login("D100", "1234");
        Host.flag(M4Flag.FLG_CustomerProfileID, '1'); // Flash
        host.downloadRoute("SOUTH02");
        host.run("tap:Route");
        host.openStop("Riverton Lab");
        host.run("tap:OK;tap:Process;tap:OK");
        host.press("Arrive");
        host.press("Customer contact");
        host.press("Set status");
        host.run("tap:Customer Refused;tap:Select all;check:T520004;tap:OK;tap:OK");
        host.press("Scan item");
        host.run("tap:Scan barcode;scan:9999" + new SimpleDateFormat("MMdd").format(new Date()) + ";back");
        host.press("Depart");
        host.awaitPacket("DEP1|520004|");
        assertTrue(host.serverLog().matches("(?s).*D=DEP1\\|520004\\|\\d{14}\\| \\|8\\|.*"));
        assertFalse(host.serverLog().matches("(?s).*D=DEP1\\|520002\\|\\d{14}\\| \\|8\\|.*"));
    }
}
