package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallevio.host.Host;
import com.zallevio.ui.R;
import com.zallevio.ui.Warning;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The launcher and the disclaimer lead to Register or, with a profile, to Login; ABORT closes the app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void withoutAProfileTheStartLeadsThroughTheDisclaimerToRegister() {
        Host host = new Host();
        assertTrue(host.launch() instanceof CheetahHome);
        host.tap("Login_button");
        assertTrue(host.top() instanceof Warning);
        assertEquals(false, host.find("Button01").isEnabled());
        host.run("tap:CheckBox01;tap:Button01");
        assertTrue(host.top() instanceof Register);
    }

    @Test
    public void withTheSeedTheStartLeadsToLogin() throws Exception {
        Host host = new Host();
        host.seed(new File("stubs/server/profile.seed"));
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01");
        assertTrue(host.top() instanceof Login);
    }

    @Test
    public void anAbortedProfileClosesTheApp() throws Exception {
        Host host = new Host();
        host.seed(new File("stubs/server/profile.seed"));
        com.zallevio.model.M4Profile.setData("NS", "ABORT", true);
        host.launch();
        assertTrue(host.top() == null || host.top().isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_exitapp),
                ShadowToast.getTextOfLatestToast());
    }
}
