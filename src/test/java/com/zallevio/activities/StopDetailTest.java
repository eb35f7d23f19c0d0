package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 16: a stop of the route opens StopDetail with its command grid; set-as-next sends NEX1, the secure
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
        openStop("Start Route");
        press("Start");
        openStop("Oak Street Bakery");

        assertTrue(host.top() instanceof StopDetail);
        assertEquals("T510003", ((TextView) host.find("TextView09")).getText().toString());
        assertTrue(host.find("Forms").isEnabled());
        host.run("tap:Set as next;tap:OK");
        host.run("tap:priority;type:edit1=1234");
        assertFalse(host.dialog().getWindow().getDecorView().findViewById(android.R.id.button1).isEnabled());
        host.run("type:edit1=D100;tap:OK");
        assertEquals("Gate code 4711", ((TextView) host.find("message")).getText().toString());

        host.run("back;back");
        flag(17, '1'); // Flash
        openStop("Oak Street Bakery");
        host.run("tap:tEdit;type:edit1=45 Oak Street Rear;tap:OK");
        awaitPacket("EDS1|510003|1|Address1=45 Oak Street Rear|");
        assertTrue(host.serverLog().contains("D=NEX1|510003|"));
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
