package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The two tickets of one stop open MultiTicketsActivity; unticking one in SelectTickets,
 * SplitTicketsFlash (courier) or SelectListTickets (Joerns) splits it off and opens the other's StopDetail.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiTicketsTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void aMultiTicketStopListsItsTicketsAndSplits() throws Exception {
        host.login("D100", "1234");
        host.downloadRoute("SOUTH02");
        host.run("tap:Route");
        assertEquals(3, VStop.vstops.size());
        host.openStop("Riverton Lab");
        host.run("tap:OK");
        assertTrue(host.top() instanceof MultiTicketsActivity);
        assertNotNull(host.find("T520002"));
        assertNotNull(host.find("T520004"));
        host.back();

        host.openStop("Riverton Lab");
        host.tap("T520004");
        assertSplit();
        profile("C"); // courier: SplitTicketsFlash
        host.openStop("Riverton Lab");
        untick("T520004");
        assertSplit();
        profile("D9"); // Joerns: SelectListTickets
        host.openStop("Riverton Lab");
        untick("Ticket T520004");
        assertSplit();
    }

    private void assertSplit() {
        host.tap("OK");
        assertTrue(host.top() instanceof StopDetail);
        assertEquals("T520002", VStop.curStop.stop.ticket);
        assertEquals(1, VStop.curStop.stop.numTickets);
        assertEquals(4, VStop.vstops.size());
        host.back(); // the route list joins the unstarted tickets again
    }

    private void untick(String ticket) {
        CheckBox box = ((View) host.find(ticket).getParent()).findViewById(R.id.CheckBox01);
        if (box.isChecked())
            box.performClick();
    }

    private static void profile(String type) {
        M4Profile.setData("TYP", type, true);
        M4Profile.initData();
    }
}
