package com.zallevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.zallevio.db.StopManager;
import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** A new stop, a cancel and a message dropped at the server reach the route by the poll and are acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class LiveRouteUpdateTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void droppedRowsChangeTheRouteAndAreAcknowledged() throws Exception {
        host.login("D100", "1234");
        host.downloadRoute("NORTH01");
        String flags = M4Profile.getData("FLG");
        M4Profile.setData("FLG", flags.substring(0, M4Flag.FLG_DebugMsgFlag) + "1" + flags.substring(M4Flag.FLG_DebugMsgFlag + 1), true); // ack deleted stops (DDA1)

        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        drop("STP2|NORTH01|1030|5|510005|" + today + "|D100|T510005|C2003|Elm Street Cafe|7 Elm St|Springfield|IL|"
                + "627020000|5550100103|5550100103|1000|1200|0000|2359|10|0| |D   || |||1||1.00|5.00|0.00|0.00|||39.7950|"
                + "89.6500| | | |1|\nSTS1|510003|C|\nMSG2|7|" + System.currentTimeMillis() + "|Dispatch|Note|Call the office|0|\n");
        long end = System.currentTimeMillis() + 40000;
        while (alerts().size() < 3 && System.currentTimeMillis() < end)
            host.settle(200);
        assertEquals(host.screen(), 3, alerts().size());
        for (Dialog alert : alerts())
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button ok = ((AlertDialog) alert).getButton(which);
                if (ok != null && ok.getVisibility() == View.VISIBLE)
                    ok.performClick();
            }
        List<String> acks = Arrays.asList("D=DDA1|510003|", "D=DLA1|510003|", "D=DLA1|510005|", "D=MDA1|7|", "D=MRA1|7|");
        String log = host.serverLog();
        while (!acks.stream().allMatch(log::contains) && System.currentTimeMillis() < end + 30000) {
            host.settle(500);
            log = host.serverLog();
        }

        assertNotNull(new StopManager().getStop(4, "510005"));
        assertEquals(Arrays.asList("510001", "510002", "510005", "510004"), // re-sorted, 510003 gone
                VStop.vstops.stream().map(v -> v.stop.serialno).collect(Collectors.toList()));
        for (String ack : acks)
            assertTrue(log, log.contains(ack));
    }

    private static List<Dialog> alerts() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }

    /** Drops rows into the stand-in's inbox of this device (the data dir is the log's folder). */
    private void drop(String rows) throws Exception {
        Field log = Host.class.getDeclaredField("log");
        log.setAccessible(true);
        File inbox = new File(((File) log.get(host)).getParentFile(), "inbox/" + M4Profile.getData("CLI"));
        inbox.mkdirs();
        File tmp = new File(inbox, "update.tmp");
        Files.write(tmp.toPath(), rows.getBytes("UTF-8"));
        assertTrue(tmp.renameTo(new File(inbox, "update.txt")));
    }
}
