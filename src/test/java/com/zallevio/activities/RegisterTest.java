package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Registration is a licence check; an empty key is stopped on the device, any other the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void anEmptyKeyIsStoppedAndAnyOtherIsRefused() throws Exception {
        host.startServer();
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01");
        assertTrue(host.top() instanceof Register);

        host.tap("Button01");
        assertTrue(host.screen().contains(text(R.string.register_error_required)));
        host.run("back;type:AutoCompleteTextView01=KEY-1234;tap:Button01");
        for (int i = 0; i < 100 && !host.screen().contains(text(R.string.register_error_invalid)); i++)
            host.settle(100);

        assertTrue(host.screen().contains(text(R.string.register_error_invalid)));
        assertTrue(host.serverLog().contains("webapi/register"));
        assertTrue(host.top() instanceof Register);
        assertEquals("", M4Profile.getData("CLI"));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
