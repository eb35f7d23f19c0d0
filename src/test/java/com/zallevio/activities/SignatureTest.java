package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallevio.db.MediaManager;
import com.zallevio.host.Host;
import com.zallevio.model.M4Media;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** A drawn signature is saved as stop media and, at depart, uploaded to the stand-in (SGN1 over MURL). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class SignatureTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theDrawnSignatureIsStoredAndUploadedAtDepart() throws Exception {
        host.login("D100", "1234");
        host.downloadRoute("NORTH01");
        host.run("tap:Route;tap:Start Route;press:Start;tap:Maple Hardware;tap:Process;press:Arrive;press:Signature;"
                + "draw:signature_view;type:AutoCompleteTextView01=Jo Smith;press:Accept");

        List<M4Media> media = new MediaManager().listStopMedia("510002");
        String name = new File(media.get(0).filePath).getName();
        assertTrue(name, name.matches("\\d+_1_0_510002\\.png"));
        host.press("Set status");
        host.run("tap:COMPLETED OK;tap:OK");
        host.press("Depart");

        String log = "";
        for (int i = 0; i < 150 && !log.contains(" file " + name); i++) {
            host.settle(200);
            log = host.serverLog();
        }
        assertTrue(log.contains("D=DEP1|510002|") && log.contains("|Jo Smith|"));
        assertTrue(log.contains("upload {SNO=510002, IP=127.0.0.1, KEY=DEMO01, LNO=, LAT=0.0, LON=0.0, LAB=Sig, NOTES= } file "
                + name));
        Field logField = Host.class.getDeclaredField("log");
        logField.setAccessible(true);
        File saved = new File(((File) logField.get(host)).getParentFile(), "media/" + name);
        assertEquals(new File(media.get(0).filePath).length(), saved.length());
    }
}
