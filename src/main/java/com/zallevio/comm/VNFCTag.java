package com.zallevio.comm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the text written on a stop's or item's NFC tag. While enabled, tags go to the owning
 * activity as new intents (foreground dispatch), and getTag reads the text from such an intent.
 */
public class VNFCTag
{
	private Activity activity;
	private NfcAdapter adapter;

	public VNFCTag(Activity activity)
	{
		this.activity = activity;
		adapter = NfcAdapter.getDefaultAdapter(activity);
	}

	/**
	 * True when the device has NFC and it is switched on.
	 */
	public boolean hasNFC(Context ctx)
	{
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(ctx);
		return nfc != null && nfc.isEnabled();
	}

	/**
	 * Sends every tag to this activity's onNewIntent. Call from onResume; does nothing without NFC.
	 */
	public void enable()
	{
		if (adapter == null)
			return;
		Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The system adds the tag to this intent, so from Android 12 on it must be mutable.
		PendingIntent pi = PendingIntent.getActivity(activity, 0, intent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		adapter.enableForegroundDispatch(activity, pi, null, null);
	}

	/**
	 * Pairs with enable; call from onPause.
	 */
	public void disable()
	{
		if (adapter != null)
			adapter.disableForegroundDispatch(activity);
	}

	/**
	 * The text of the tag's first NDEF record, or null when the intent carries no tag or the tag
	 * holds no text record.
	 */
	public String getTag(Intent intent)
	{
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		Ndef ndef = (tag != null) ? Ndef.get(tag) : null;
		NdefMessage msg = (ndef != null) ? ndef.getCachedNdefMessage() : null;
		if (msg == null)
			return null;

		NdefRecord rec = msg.getRecords()[0];
		if (rec.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(rec.getType(), NdefRecord.RTD_TEXT))
			return null;
		// Text record payload: a status byte (bit 7 set for UTF-16, low 6 bits the length of the
		// language code), the language code, then the text.
		byte[] p = rec.getPayload();
		if (p.length == 0 || 1 + (p[0] & 0x3F) > p.length)
			return null;
		int start = 1 + (p[0] & 0x3F);
		return new String(p, start, p.length - start,
				(p[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
	}
}
