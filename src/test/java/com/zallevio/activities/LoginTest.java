package com.zallevio.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A driver of the server's list logs in to the main grid; a wrong PIN shows the server's reason. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void aWrongPinShowsTheReasonAndTheRightOneReachesTheGrid() throws Exception {
        host.startServer();
        host.seed(new File("stubs/server/profile.seed"));
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01");
        host.run("type:AutoCompleteTextView01=D100;type:AutoCompleteTextView02=9876;tap:Button01;wait:1000");
        assertNotNull(host.dialog());
        assertTrue(host.screen().contains("Unknown driver or wrong PIN"));

        host.run("back;type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 5000));
        GridView grid = (GridView) host.find("GridView01");
        assertTrue(grid.getCount() >= 4);
        assertNotNull(host.find("Log out"));
        assertTrue(M4Profile.getData("VID").equals("D100"));
    }
}
