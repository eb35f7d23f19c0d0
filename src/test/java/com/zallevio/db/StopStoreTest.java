package com.zallevio.db;

import static org.junit.Assert.assertEquals;

import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

/** A stop and its items as the server's STP2 and ITM2 rows store them, read back through the db managers. */
@RunWith(RobolectricTestRunner.class)
public class StopStoreTest {
    private static final String STOP = "STP2|R02|0945|2|423510|20110422|212121|0923101619079|1204|%s|Terminal B"
            + "|Rochester|NY|146230000|5853502600|5853502600|0900|1000|0000|2359|4|0| |H    ||NOTE|||1||1.00|0.00"
            + "|0.00|0.00|||43.090755|77.601334| | | |1|";
    private static final String ITEM = "ITM2|423510|%s|655538874|%s| |1.00| |1.00|285.00|1.00|0.00|P||1.00|1|";

    @Before
    public void open() {
        DbManager.close();
        M4Profile.Init(RuntimeEnvironment.getApplication());
        DbManager.EmptyAll();
    }

    @After
    public void close() {
        DbManager.close();
    }

    @Test
    public void aStopRowStoredTwiceKeepsOneStopWithTheNewerData() {
        StopManager stops = new StopManager();
        stops.replace(String.format(STOP, "Hook Trailer"));
        stops.replace(String.format(STOP, "Drop Trailer"));

        assertEquals(1, stops.size());
        M4Stop stop = stops.getStop(4, "423510");
        assertEquals("423510", stop.serialno);
        assertEquals("Drop Trailer", stop.getStringData(9));
    }

    @Test
    public void theStopReadsBackItsItemsByItsSerialNumber() {
        new StopManager().replace(String.format(STOP, "Hook Trailer"));
        ItemManager items = new ItemManager();
        items.replace(String.format(ITEM, "001", "SWP HAND TOOLS"));
        items.replace(String.format(ITEM, "002", "PLT STEEL FITTINGS"));
        items.replace(String.format(ITEM, "002", "PLT STEEL PIPES"));

        Vector<M4Stop> route = M4Stop.listStops();
        assertEquals(1, route.size());
        M4Stop stop = route.get(0);
        stop.initItems();
        Vector<M4Item> stopItems = stop.getItems();
        assertEquals(2, stopItems.size());
        assertEquals("PLT STEEL PIPES", items.listByField(2, "002").get(0).getStringData(4));
        assertEquals(stop, stopItems.get(1).stop);
    }
}
