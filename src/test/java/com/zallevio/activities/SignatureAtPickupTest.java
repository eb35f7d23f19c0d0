package com.zallevio.activities;

import static org.junit.Assert.assertTrue;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * At a pickup (Lakeside Clinic, type 2) whose signature is required: signed, then the app starts again and
 * rebuilds the stop's actions from its data before the depart, which the signature taken must let through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class SignatureAtPickupTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void aSignatureTakenBeforeARestartStillCountsAtDepart() throws Exception {
        host.login("D100", "1234");
        Host.flag(M4Flag.FLG_SignerRequired, '1'); // the signature is required at pickups
        host.downloadRoute("SOUTH02");
        host.run("tap:Route;tap:Lakeside Clinic;tap:Process;press:Arrive;press:Signature;draw:signature_view;"
                + "type:AutoCompleteTextView01=Jo Smith;press:Accept");

        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 10000));
        host.run("tap:Route;tap:Lakeside Clinic;tap:Process");
        host.press("Set status");
        host.run("tap:COMPLETED OK;tap:OK");
        host.press("Depart");
        assertTrue(host.screen(), host.top() instanceof RouteList);
        host.awaitPacket("DEP1|520001|");
    }
}
