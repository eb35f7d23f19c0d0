package com.zallevio.dialogs;

import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import com.zallevio.activities.RouteList;
import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.ui.TakeDoorTag;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 19: action 14 sets a stop's status from the route's return codes and the depart packet carries
 * its priority; on Flash a status that calls for a door tag opens TakeDoorTag.
 */
@RunWith(RobolectricTestRunner.class)
public class SetStatusDialogTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theStatusTravelsInTheDepartAndADoorTagFollowsWhereItIsCalledFor() throws Exception {
        host.login("D100", "1234");
        flag(15, '0'); // no signature required
        host.downloadRoute("NORTH01");
        host.run("tap:Route");
        openStop("Start Route");
        press("Start");
        openStop("Maple Hardware");
        host.tap("Process");
        press("Arrive");
        press("Set status");
        host.run("tap:Not Home;tap:OK");
        press("Depart");
        assertTrue(host.top() instanceof RouteList);
        awaitPacket("DEP1|510002|");
        assertTrue(host.serverLog().matches("(?s).*D=DEP1\\|510002\\|\\d{14}\\| \\|2\\|.*"));

        flag(17, '1'); // Flash
        openStop("Oak Street Bakery");
        host.tap("Process");
        press("Arrive");
        press("Set status");
        host.run("tap:No One Available;tap:OK");
        assertTrue(host.top() instanceof TakeDoorTag);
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
