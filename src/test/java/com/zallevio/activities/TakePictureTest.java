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

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** A route picture from the camera is stored as media and uploaded to the stand-in (SGN1 over MURL). */
@RunWith(RobolectricTestRunner.class)
public class TakePictureTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theCameraPictureIsStoredAndUploaded() throws Exception {
        host.login("D100", "1234");
        host.downloadRoute("NORTH01");
        host.run("tap:Route;tap:Picture");
        TakePicture camera = (TakePicture) host.top();
        host.run("camera;type:comments_edit=Dock 4;tap:Done");

        String name = camera.outFile.getName();
        List<M4Media> media = new MediaManager().listMedia(0, 1, name.split("[_.]")[3], "");
        assertEquals(camera.outFile.getPath(), media.get(0).filePath);
        String log = "";
        for (int i = 0; i < 150 && !log.contains(" file " + name); i++) {
            host.settle(200);
            log = host.serverLog();
        }
        assertTrue(log, log.contains("NOTES=Dock 4} file " + name));
        Field logField = Host.class.getDeclaredField("log");
        logField.setAccessible(true);
        File saved = new File(((File) logField.get(host)).getParentFile(), "media/" + name);
        assertEquals(camera.outFile.length(), saved.length());
    }
}
