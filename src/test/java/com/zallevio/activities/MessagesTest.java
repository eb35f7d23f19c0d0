package com.zallevio.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zallevio.db.CanMsgManager;
import com.zallevio.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The driver sends a canned (CAN1) and a free-text (MSG1) message; a message from the server is alerted,
 * acknowledged (MDA1, MRA1) and listed.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void messagesGoOutAndAnIncomingOneIsAcknowledgedAndListed() throws Exception {
        host.login("D100", "1234");
        for (int i = 0; i < 150 && new CanMsgManager().size() == 0; i++)
            host.settle(200); // the canned messages come with the first polls after login

        host.run("tap:Messages;tap:OK");
        host.run("select:Spinner02=Running Late;type:EditText01=15;tap:Button01");
        host.run("tap:Messages;tap:OK;type:AutoCompleteTextView01=Gate is locked;tap:Button01");

        Field logField = Host.class.getDeclaredField("log");
        logField.setAccessible(true);
        File inbox = new File(((File) logField.get(host)).getParentFile(), "inbox/DEMO01");
        inbox.mkdirs();
        String sent = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        Files.writeString(new File(inbox, "x.tmp").toPath(), "MSG2|7|" + sent + "|Dispatch|Dock change|Use door 4|0|\n");
        new File(inbox, "x.tmp").renameTo(new File(inbox, "x.txt"));
        for (int i = 0; i < 150 && host.find("Use door 4") == null; i++)
            host.settle(200);
        host.run("tap:OK;tap:Messages;tap:Read;tap:OK");
        assertTrue(host.top() instanceof ReadMessages);
        assertNotNull(host.find("Dock change"));

        String log = "";
        for (int i = 0; i < 150 && !log.contains("D=MRA1|"); i++) {
            host.settle(200);
            log = host.serverLog();
        }
        assertTrue(log, log.matches("(?s).*D=CAN1\\|\\d+\\|D100\\|0\\|3\\|15\\|.*"));
        assertTrue(log, log.matches("(?s).*D=MSG1\\|\\d+\\|D100\\|0\\|Gate is locked\\|.*"));
        assertTrue(log, log.contains("D=MDA1|7|"));
        assertTrue(log, log.contains("D=MRA1|7|"));
    }
}
