package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Scanning the item of a store delivery that needs the receiver's ID opens IDCapture, which records the ID,
 * of a type from profile IDNUMBERLIST, on the stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class IDCaptureTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theIdIsRecordedOnTheStop() throws Exception {
        host.startServer();
        Field logField = Host.class.getDeclaredField("log");
        logField.setAccessible(true);
        File data = ((File) logField.get(host)).getParentFile();
        // The store routes are named date-location-name-id; this one is NORTH01, its delivery needing an ID.
        String north = Files.readString(new File(data, "routes/NORTH01.txt").toPath());
        Files.writeString(new File(data, "routes/1216-SPR-CVS01-77.txt").toPath(),
                north.replace("NORTH01", "1216-SPR-CVS01-77") + "EDS1|510002|1|IDRequired=Y|\n");
        host.seed(new File("stubs/server/profile.seed"));
        StringBuilder flg = new StringBuilder(M4Profile.getData("FLG"));
        flg.setCharAt(M4Flag.FLG_CustomerProfileID, 'B'); // the store customer, whose deliveries may need the receiver's ID
        flg.setCharAt(M4Flag.FLG_Scancode, '1'); // delivery items are scanned
        M4Profile.setData("FLG", flg.toString(), true);
        M4Profile.setData("IDNUMBERLIST", "Driver license,Passport,State ID", true);
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=D100;"
                + "type:AutoCompleteTextView02=1234;type:AutoCompleteTextView06=E77;"
                + "type:AutoCompleteTextView07=E77;tap:Button01"); // the store's employee id
        assertTrue(host.await(MainActivity.class, 10000));
        host.downloadRoute("CVS01");
        host.run("tap:Maple Hardware;tap:Key in;type:edit1=PKG510002001;tap:OK");
        assertTrue(host.top() instanceof IDCapture);
        host.run("select:Spinner01=Passport;type:EditText01=Jo;type:EditText02=Smith;type:EditText03=X1234567;type:EditText04=IL;tap:Done");

        assertTrue(host.top() instanceof OmniScanList);
        M4Stop stop = null;
        for (VStop each : VStop.vstops)
            if (each.stop.serialno.equals("510002"))
                stop = each.stop;
        assertEquals("Passport", stop.getIdNumberType());
        assertEquals("X1234567", stop.getIdNumber());
        assertEquals("Jo", stop.getIDFirstName());
        assertEquals("Smith", stop.getIDLastName());
        assertEquals("IL", stop.getJurisdictionID());
    }
}
