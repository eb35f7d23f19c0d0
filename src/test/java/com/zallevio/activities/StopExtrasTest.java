package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The extra actions that a store delivery offers (profile Macy, flag 17 = 2): the Joerns order-reason
 * alert, SKUAlert and SKUImages, AddOnList (WNM1), CODDialog (DEP2 with the payment), EnterEmail (EDS1 and the
 * SGN2 receipt at depart) and the JSL drop-off note (JSLDefsPopup, EDS1). EnterInfoDialog is a Drayage
 * action (flag 17 = 3), which excludes Macy; EnterQuantityDialog and SearchableListDialog are offered nowhere.
 */
@RunWith(RobolectricTestRunner.class)
public class StopExtrasTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theExtraActionsOfAStoreDeliveryReachTheServer() throws Exception {
        host.login("D100", "1234");
        Host.flag(M4Flag.FLG_CustomerProfileID, '2'); // Macy
        Host.flag(M4Flag.FLG_StopAddOns, '3'); // add-ons and SKU alert
        Host.flag(M4Flag.FLG_Sign, '4'); // email optional
        Host.flag(M4Flag.FLG_StatusNote, '1'); // status note shown
        Host.flag(M4Flag.FLG_SignerRequired, '0'); // no signature required
        host.downloadRoute("RETAIL06");
        ItemCheckList.setRouteIdCheckListDone("Y"); // Macy opens the route after its load-out checklist
        host.run("tap:Route");
        profile("D9"); // Joerns: StopDetail alerts the order reason
        ListView list = host.top().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.settle(300);
        assertEquals(host.top().getString(R.string.jrn_alert_jrnorder_msg), text("message"));
        host.tap("OK");
        profile("D");
        host.tap("Process");

        host.press("Arrive");
        host.press("SKU alert");
        assertEquals("Acme Furniture", text("sku_vendor_value"));
        host.run("tap:sku_images");
        assertTrue(host.top() instanceof SKUImages);
        host.run("back;back");
        host.press("Set status");
        host.run("tap:Completed OK;tap:OK");
        host.press("Add-ons");
        host.run("tap:Gold $24.00;tap:Add-on plans");
        host.press("COD");
        assertEquals("125.00", text("cod_amount"));
        host.run("tap:OK"); // paid by check
        host.press("Email");
        host.run("type:edit1=pat@example.com;tap:OK");
        profile("C1"); // JSL: the status note is the drop-off place
        host.press("Drop-off");
        host.run("tap:Back door;tap:OK");
        profile("D");
        host.press("Depart");
        host.run("tap:Yes"); // email a receipt
        assertTrue(host.top() instanceof RouteList);

        awaitPacket("upload {SNO=560001");
        String log = host.serverLog();
        assertTrue(log.contains("D=EDS1|560001|2|email=pat@example.com|StatusNote=Back door|"));
        assertTrue(log.matches("(?s).*D=DEP2\\|560001\\|\\d{14}\\| \\|K\\|12500\\|1\\|.*"));
        assertTrue(log.contains("|W560001|Gold=24.00|"));
        assertTrue(log.contains("TRIGCMD=email"));
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private static void profile(String type) {
        M4Profile.setData("TYP", type, true);
        M4Profile.initData();
    }

    private void awaitPacket(String packet) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !host.serverLog().contains(packet); host.settle(500))
            assertTrue("no " + packet, System.currentTimeMillis() < end);
    }
}
