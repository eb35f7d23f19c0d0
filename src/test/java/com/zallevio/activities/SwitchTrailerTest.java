package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * On a line-haul profile with trailer commands, SwitchTrailer swaps a temporary trailer at its hook
 * stop (action 37), switches the hooked trailer and adds one from the main grid (cell 36): each sends XTL1.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchTrailerTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void trailersAreSwappedSwitchedAndAdded() throws Exception {
        host.startServer();
        host.seed(new File("stubs/server/profile.seed"));
        M4Profile.setData("TYP", "L", true); // line haul, set before login: the main grid shows cell 36
        StringBuilder flg = new StringBuilder(M4Profile.getData("FLG"));
        flg.setCharAt(M4Flag.FLG_SpecTrailerOper, '1'); // trailer commands
        M4Profile.setData("FLG", flg.toString(), true);
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 10000));
        host.downloadRoute("LINEHAUL04");
        host.run("tap:Route");

        host.openStop("North Yard");
        host.press("Swap trailer");
        host.run("type:trailer_newid_value=TR1000;type:trailer_newlen_value=48;tap:Button01;back");
        host.openStop("East Yard");
        host.press("Hook trailer");
        host.run("back;tap:Trailers");
        assertEquals("TR2000", ((TextView) host.find("trailer_curid_value")).getText().toString());
        host.run("type:trailer_newid_value=TR3000;type:trailer_newlen_value=53;tap:Button01;tap:Trailers");
        assertEquals(host.top().getString(R.string.act_addtrailer), ((TextView) host.find("TextView02")).getText().toString());
        host.run("type:trailer_newid_value=TR4000;type:trailer_newlen_value=53;tap:Button01");

        awaitPacket("|0|TR4000|53|A|");
        String log = host.serverLog();
        assertTrue(log.contains("|D100|LINEHAUL04|TMP0001|540003|TR1000|48|L|"));
        assertTrue(log.contains("|D100|LINEHAUL04|TR2000|540005|TR3000|53|A|"));
    }

    private void awaitPacket(String packet) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !host.serverLog().contains(packet); host.settle(500))
            assertTrue("no " + packet, System.currentTimeMillis() < end);
    }
}
