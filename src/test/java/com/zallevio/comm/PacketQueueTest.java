package com.zallevio.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.nornelia.android.pktoutbox.lib.CssSendPktThread;
import com.zallevio.host.Host;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.VApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The monitor sends SMON; packets queued while the server is down are counted in the notification and
 * sent once it is back; the poll fetches the rows the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketQueueTest {
    private final Host host = new Host();
    private Process restarted;

    @After
    public void stop() throws Exception {
        host.stopServer();
        if (restarted != null) {
            restarted.destroy();
            restarted.waitFor();
        }
    }

    @Test
    public void packetsQueuedWhileTheServerIsDownAreCountedThenSentAndThePollFetchesRows() throws Exception {
        host.login("D100", "1234");
        VApplication.ManageInfoTask monitor = new VApplication.ManageInfoTask();
        monitor(monitor);
        assertTrue(host.serverLog().contains("D=SMON&INF=DEMO01,D100,"));

        host.stopServer();
        for (int i = 1; i <= 3; i++)
            MobilSend.FreeFormMsg("D100", "Queued " + i);
        Field longDelay = CssSendPktThread.class.getDeclaredField("LONGDELAY_TIME");
        longDelay.setAccessible(true);
        longDelay.setLong(null, 0); // the 3 minutes without a sent packet, which a test does not wait for
        monitor(monitor);
        ShadowNotificationManager notices = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        int queued = MobilSend.CSS_Outbox.GetPacketCount();
        assertTrue(queued >= 3);
        assertEquals(queued + " packets queued",
                notices.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        File data = serverData();
        restarted = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/DispatchServer.java",
                String.valueOf(host.port), data.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(data, "server.log"))).start();
        long end = System.currentTimeMillis() + 30000;
        while (MobilSend.CSS_Outbox.GetPacketCount() > 0 && System.currentTimeMillis() < end)
            host.settle(500);
        assertTrue(host.serverLog().contains("|D100|D100|Queued 3|"));
        assertEquals(0, MobilSend.CSS_Outbox.GetPacketCount());

        File inbox = new File(data, "inbox/DEMO01");
        inbox.mkdirs();
        Files.writeString(new File(inbox, "x.tmp").toPath(), "CNM1|0000BEEF|1|In Service^2|Poll check\n");
        new File(inbox, "x.tmp").renameTo(new File(inbox, "x.txt"));
        end = System.currentTimeMillis() + 25000;
        while (!"0000BEEF".equals(M4Profile.getData("SCM")) && System.currentTimeMillis() < end)
            host.settle(500);
        assertEquals("0000BEEF", M4Profile.getData("SCM"));
        monitor(monitor);
        assertEquals(0, notices.size());
    }

    /** One tick of the app's monitor, as its timer runs it, and the main looper's time for what it posts. */
    private void monitor(VApplication.ManageInfoTask monitor) {
        monitor.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        host.settle(100);
    }

    /** The stand-in's data folder: where Host keeps its log. */
    private File serverData() throws Exception {
        Field log = Host.class.getDeclaredField("log");
        log.setAccessible(true);
        return ((File) log.get(host)).getParentFile();
    }
}
