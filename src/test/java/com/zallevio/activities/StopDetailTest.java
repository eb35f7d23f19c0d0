package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A stop of the route opens StopDetail with its command grid; set-as-next sends NEX1, the secure
 * notes open with the driver's id, and (Flash) the address fix sends EDS1.
 */
@RunWith(RobolectricTestRunner.class)
public class StopDetailTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theStopDetailSetsTheNextStopShowsTheSecureNotesAndFixesTheAddress() throws Exception {
        host.login("D100", "1234");
        host.downloadRoute("NORTH01");
        host.run("tap:Route");
        host.openStop("Start Route");
        host.press("Start");
        host.openStop("Oak Street Bakery");

        assertTrue(host.top() instanceof StopDetail);
        assertEquals("T510003", ((TextView) host.find("TextView09")).getText().toString());
        assertTrue(host.find("Forms").isEnabled());
        host.run("tap:Set as next;tap:OK");
        host.run("tap:priority;type:edit1=1234");
        assertFalse(host.dialog().getWindow().getDecorView().findViewById(android.R.id.button1).isEnabled());
        host.run("type:edit1=D100;tap:OK");
        assertEquals("Gate code 4711", ((TextView) host.find("message")).getText().toString());

        host.run("back;back");
        Host.flag(M4Flag.FLG_CustomerProfileID, '1'); // Flash
        host.openStop("Oak Street Bakery");
        host.run("tap:tEdit;type:edit1=45 Oak Street Rear;tap:OK");
        host.awaitPacket("EDS1|510003|1|Address1=45 Oak Street Rear|");
        assertTrue(host.serverLog().contains("D=NEX1|510003|"));
        // a cancelled edit is not saved by a later OK without edits
        host.run("tap:tEdit;type:edit1=9 Wrong Street;tap:Cancel;tap:tEdit;tap:OK");
        host.run("tap:tEdit;type:edit1=47 Oak Street;tap:OK");
        host.awaitPacket("EDS1|510003|1|Address1=47 Oak Street|");
        assertFalse(host.serverLog().contains("Wrong Street"));
    }
}
