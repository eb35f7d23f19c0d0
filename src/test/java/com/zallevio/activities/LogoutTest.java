package com.zallevio.activities;

import static org.junit.Assert.assertTrue;

import com.zallevio.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Cell 32 asks the end mileage, logs out at the server (LOG2 status 3) and returns to Login. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void logoutSendsTheMileageAndReturnsToLogin() throws Exception {
        host.startServer();
        host.seed(new File("stubs/server/profile.seed"));
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01");
        host.run("type:AutoCompleteTextView01=D100;type:AutoCompleteTextView02=1234;tap:Button01");
        assertTrue(host.await(MainActivity.class, 5000));

        // A mileage too large for a number is refused; its error's OK asks again.
        host.run("tap:Log out;type:mileage_edit1=99999999999;tap:OK");
        assertTrue(host.screen().contains("Logout error"));
        host.run("tap:OK;type:mileage_edit1=1200;tap:OK");
        assertTrue(host.await(Login.class, 5000));
        host.settle(500);
        assertTrue(host.serverLog().matches("(?s).*LOG2\\|D100\\|1234\\|\\d+\\|(?:[^|]*\\|){5}3\\|1200\\|.*"));
    }
}
