package com.zallevio.activities;

import static org.junit.Assert.assertEquals;

import com.zallevio.db.DbManager;
import com.zallevio.db.ProfileManager;
import com.zallevio.db.StopManager;
import com.zallevio.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The reset key 9999 in Login empties the stored data and the profile. */
@RunWith(RobolectricTestRunner.class)
public class DataResetTest {

    @Test
    public void theResetKeyEmptiesTheData() throws Exception {
        Host host = new Host();
        host.seed(new File("stubs/server/profile.seed"));
        new StopManager().replace("STP2|R02|0945|2|423510|20110422|212121|0923101619079|1204|Hook Trailer|Terminal B"
                + "|Rochester|NY|146230000|5853502600|5853502600|0900|1000|0000|2359|4|0| |H    ||NOTE|||1||1.00|0.00"
                + "|0.00|0.00|||43.090755|77.601334| | | |1|");
        host.launch();
        host.run("tap:Login_button;tap:CheckBox01;tap:Button01");
        host.run("type:AutoCompleteTextView05=9999;tap:Button01;tap:OK;wait:1000");

        DbManager.InitDb(RuntimeEnvironment.getApplication()); // the reset ended the app, which closed the database
        assertEquals(0, new StopManager().size());
        assertEquals("", new ProfileManager().getProfile().get("CLI"));
    }
}
