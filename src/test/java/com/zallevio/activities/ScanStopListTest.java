package com.zallevio.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zallevio.host.Host;
import com.zallevio.model.M4Flag;
import com.zallevio.view.VStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * ScanStopList matches the stop by the code the dispatcher gave it (EDS1 ScanCode): a barcode of
 * another stop is refused, and the stop's NFC tag, read by comm.VNFCTag, marks it scanned and reports the
 * method (STU2 ScanMethod=S).
 */
@RunWith(RobolectricTestRunner.class)
public class ScanStopListTest {
    private final Host host = new Host();

    @After
    public void stop() throws Exception {
        host.stopServer();
    }

    @Test
    public void theStopIsMatchedByItsCodeFromAnNfcTag() throws Exception {
        host.login("D100", "1234");
        Host.flag(M4Flag.FLG_CustomerProfileID, '4'); // Cardinal Health, whose stop codes read "C|a|b"
        Host.flag(M4Flag.FLG_SignerRequired, '0'); // no signature
        Host.flag(M4Flag.FLG_Scancode, '4'); // deliveries are scanned by stop code
        host.run("install:scanner");
        host.downloadRoute("NORTH01");
        host.drop("EDS1|510002|1|ScanCode=555-1|");
        for (long end = System.currentTimeMillis() + 30000; VStop.getStopBySerialno("510002").getScanCode() == null; host.settle(500))
            assertTrue("no stop code", System.currentTimeMillis() < end);
        host.run("tap:Route");
        host.openStop("Start Route");
        host.press("Start");
        host.openStop("Maple Hardware");
        host.tap("Process");
        host.press("Arrive");
        host.press("Scan stop");
        assertTrue(host.top() instanceof ScanStopList);

        host.run("tap:Scan barcode;scan:C|555|2");
        assertNotNull(host.dialog());
        assertTrue(host.screen().contains("\"555-2\""));
        host.tap("OK");

        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host.top(), tag("C|555|1"));
        host.settle(300);
        assertTrue(VStop.getStopBySerialno("510002").isScanned());
        assertTrue(host.top() instanceof ActionList);
        host.awaitPacket("STU2|510002|ScanMethod=S|");
    }

    /** What the NFC service hands the foreground activity for a tag holding one NDEF text record. */
    private static Intent tag(String text) {
        byte[] lang = "en".getBytes(StandardCharsets.US_ASCII), body = text.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + lang.length + body.length];
        payload[0] = (byte) lang.length;
        System.arraycopy(lang, 0, payload, 1, lang.length);
        System.arraycopy(body, 0, payload, 1 + lang.length, body.length);
        NdefMessage message = new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload));
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 1024);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 1);
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {6 /* NDEF */}, new Bundle[] {ndef}, 0L);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }
}
