package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zallevio.db.MediaManager;
import com.zallevio.host.Host;
import com.zallevio.model.M4Media;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/** Job 34: a route picture from the camera is stored as media and uploaded to the stand-in (SGN1 over MURL). */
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
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(camera.outFile)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(new Intent("android.media.action.IMAGE_CAPTURE"), Activity.RESULT_OK, new Intent());
        host.settle(300);
        host.run("type:comments_edit=Dock 4;tap:Done");

        String name = camera.outFile.getName();
        List<M4Media> media = new MediaManager().listMedia(0, 1, name.split("[_.]")[3], "");
        assertEquals(camera.outFile.getPath(), media.get(0).filePath);
        String log = "";
        for (int i = 0; i < 150 && !log.contains(" file " + name); i++) {
            host.settle(200);
            log = host.serverLog();
        }
        assertTrue(log, log.contains("NOTES=Dock 4} file " + name));
        Field serverLog = Host.class.getDeclaredField("log");
        serverLog.setAccessible(true);
        File saved = new File(((File) serverLog.get(host)).getParentFile(), "media/" + name);
        assertEquals(camera.outFile.length(), saved.length());
    }
}
