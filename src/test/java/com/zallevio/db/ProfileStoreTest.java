package com.zallevio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zallevio.model.M4Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The profile store: M4Profile over DbManager and ProfileManager. */
@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {

    @Before
    public void open() {
        DbManager.close();
        M4Profile.Init(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        DbManager.close();
    }

    @Test
    public void aNewProfileHoldsEveryKeyWithOnlyTheFlagsSet() {
        assertEquals("", M4Profile.getData("CLI"));
        assertEquals("N0YNN0NNNN0N7002N000Y000010000010001000N00000000", M4Profile.getData("FLG"));
        assertNull(M4Profile.getData("NO SUCH KEY"));
    }

    @Test
    public void onlyValuesSetInTheDatabaseOutliveAReload() {
        M4Profile.setData("CLI", "C100", true);
        M4Profile.setData("VID", "D7", false);
        assertEquals("D7", M4Profile.getData("VID"));

        DbManager.close();
        M4Profile.Init(RuntimeEnvironment.getApplication());

        assertEquals("C100", M4Profile.getData("CLI"));
        assertEquals("", M4Profile.getData("VID"));
    }

    @Test
    public void emptyAllResetsTheProfile() {
        M4Profile.setData("CLI", "C100", true);
        DbManager.EmptyAll();
        assertEquals("", new ProfileManager().getProfile().get("CLI"));
    }
}
