package com.zallevio.activities;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Amazon line haul: departing a pickup opens AmazonTrailers; a trailer added there is sent as
 * PUP2 before the depart. Its own class because the route must hold no hook or drop stop.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonTrailersTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void aTrailerAddedAtThePickupIsSent() throws Exception {
        host.login("D100", "1234");
        M4Profile.setData("TYP", "L21", true); // Amazon line haul
        M4Profile.initData();
        host.downloadRoute("AMAZON05");
        host.run("tap:Route");
        ListView list = host.top().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.settle(300);
        host.tap("Process");
        host.press("Arrive");
        host.press("Depart");
        host.run("type:EditText02=TR5001;tap:Done;tap:Yes");

        host.awaitPacket("DEP1|550001|");
        String log = host.serverLog();
        assertTrue(log.contains("D=PUP2|550001|") && log.contains("|A|TR5001|"));
        assertTrue(log.indexOf("D=PUP2|550001|") < log.indexOf("D=DEP1|550001|"));
    }
}
