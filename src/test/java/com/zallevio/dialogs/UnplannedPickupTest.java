package com.zallevio.dialogs;

import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import com.zallevio.activities.MainActivity;
import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Job 32: once a delivery is departed, cell 42 offers it as an unplanned pickup and, confirmed, reports
 * it to the stand-in (PUP1 with the stop's customer number and the driver).
 */
@RunWith(RobolectricTestRunner.class)
public class UnplannedPickupTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void aDepartedDeliveryIsReportedAsAnUnplannedPickup() throws Exception {
        host.startServer();
        host.seed(new File("stubs/server/profile.seed"));
        flag(11, '1'); // unplanned pickups, a cell of the main grid
        flag(15, '0'); // no signature
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 10000));
        host.downloadRoute("NORTH01");
        host.run("tap:Route");
        openStop("Start Route");
        press("Start");
        openStop("Maple Hardware");
        host.tap("Process");
        press("Arrive");
        press("Set status");
        host.run("tap:Completed OK;tap:OK");
        press("Depart");
        host.back();
        assertTrue(host.top() instanceof MainActivity);

        host.run("tap:Unplanned pickup");
        assertTrue(host.screen().contains("Maple Hardware in Springfield, IL"));
        host.run("tap:OK;tap:Yes");
        awaitPacket("PUP1|510002|C2001|D100|");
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
