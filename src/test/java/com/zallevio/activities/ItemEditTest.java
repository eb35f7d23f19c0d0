package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * At an arrived pickup of an LTL profile, ItemEditList shows the route's items (ItemDetail opens
 * one), ItemEdit adds an item (ITM2), and changing that item's pieces is stored and reported (ITU2).
 */
@RunWith(RobolectricTestRunner.class)
public class ItemEditTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void anAddedItemIsChangedAndReported() throws Exception {
        host.login("D100", "1234");
        M4Profile.setData("TYP", "L", true); // LTL, whose drivers add and modify items
        Host.flag(M4Flag.FLG_AddModItems, '3'); // add and modify
        host.downloadRoute("SOUTH02"); // its first stop is a pickup
        host.run("tap:Route");
        host.openStop("Lakeside Clinic");
        host.tap("Process");
        host.press("Arrive");
        for (int i = 0; i < 3 && host.top() instanceof ActionList; i++)
            host.back();
        if (!(host.top() instanceof ItemEditList))
            host.tap("Items");
        assertTrue(host.top() instanceof ItemEditList);

        host.tap("SP-3001");
        assertTrue(host.top() instanceof ItemDetail);
        assertTrue(host.screen().contains("\"SP-3001\"") && host.screen().contains("\"PKG520001001\""));
        host.back();

        host.run("tap:Add;type:item_code_value=BOX-9;type:item_pieces_value=2;type:item_weight_value=12;"
                + "type:item_zip_value=62703;tap:Add;tap:Yes");
        assertTrue(host.top() instanceof ItemEditList);
        M4Item added = VStop.curStop.stop.getItems().lastElement();
        assertEquals("BOX-9", added.getStringData(3));
        host.awaitPacket("ITM2|520001|003|BOX-9|62703|2.0|12.0|");

        host.tap("BOX-9");
        assertTrue(host.top() instanceof ItemEdit);
        host.run("type:item_pieces_value=5;tap:Modify;tap:Yes");
        assertTrue(host.top() instanceof ItemEditList);
        assertEquals("5.0", added.getValue(8));
        host.awaitPacket("ITU2|520001|003|BOX-9|62703|5.0|12.0|");
    }
}
