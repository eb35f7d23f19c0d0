package com.nornelia.android.conn.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallevio.db.DbManager;
import com.zallevio.model.M4Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Packet encryption with the profile's base key (BSK) and current key (KEY). */
@RunWith(RobolectricTestRunner.class)
public class CssEncryptTest {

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
    public void withoutABaseKeyNothingIsEncrypted() {
        assertFalse(new CssEncrypt().isEncrypt());
    }

    @Test
    public void aPacketEncryptedWithTheBaseKeyDecodesBack() throws Exception {
        M4Profile.setData("BSK", "BASEKEY", true);
        CssEncrypt enc = new CssEncrypt();
        assertTrue(enc.isEncrypt());
        assertEquals("BASEKEY", M4Profile.getData("KEY"));

        byte[] packet = enc.AESEncode("NS=M2&ID=7&D=ARR1|1|");
        byte[] padded = new byte[packet.length + 4];
        System.arraycopy(packet, 0, padded, 0, packet.length);
        assertEquals("NS=M2&ID=7&D=ARR1|1|", new String(enc.AESDecode(padded, packet.length)));
    }

    @Test
    public void aNukReplyUnderTheBaseKeySetsTheNewKey() throws Exception {
        M4Profile.setData("BSK", "BASEKEY", true);
        CssEncrypt enc = new CssEncrypt();
        CssEncryptor server = new CssEncryptor("BASEKEYZYXWVUTSRQPONMLKJIHGFEDCB");
        assertFalse(enc.CheckNewKey(server.encryptString("GOT=7")));
        assertTrue(enc.CheckNewKey(server.encryptString("NUK=NEWKEY")));

        String newKey = M4Profile.getData("KEY");
        assertTrue(newKey.startsWith("NEWKEY"));
        assertArrayEquals("ARR1".getBytes(), new CssEncryptor(newKey).decrypt(enc.AESEncode("ARR1")));
    }
}
