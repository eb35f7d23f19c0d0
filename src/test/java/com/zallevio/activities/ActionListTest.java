package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import com.zallevio.db.StopManager;
import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 18: ActionList arrives at a stop (ARR1, its time stored), undoes the arrival (UAR1), arrives again
 * and departs (DEP1) at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionListTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void aStopIsArrivedUnarrivedAndDeparted() throws Exception {
        host.login("D100", "1234");
        flag(37, '1'); // unarrive offered
        flag(15, '0'); // no signature required
        host.downloadRoute("NORTH01");
        host.run("tap:Route");
        openStop("Start Route");
        press("Start");
        openStop("Maple Hardware");
        host.tap("Process");

        press("Arrive");
        assertTrue(new StopManager().getStop(4, "510002").getTime(38) > 0);
        press("Undo arrive");
        assertEquals(0, new StopManager().getStop(4, "510002").getTime(38));
        press("Arrive");
        press("Set status");
        host.run("tap:Completed OK;tap:OK");
        press("Depart");
        assertTrue(host.top() instanceof RouteList);

        awaitPacket("DEP1|510002|");
        String log = host.serverLog();
        int arrive = log.indexOf("D=ARR1|510002|"), unarrive = log.indexOf("D=UAR1|510002|");
        assertTrue(arrive > 0 && unarrive > arrive && log.lastIndexOf("D=ARR1|510002|") > unarrive);
        assertTrue(log.matches("(?s).*D=DEP1\\|510002\\|\\d{14}\\| \\|1\\|.*"));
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
