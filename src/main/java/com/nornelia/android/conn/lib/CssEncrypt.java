package com.nornelia.android.conn.lib;

import android.util.Log;

import com.zallevio.model.M4Profile;

/**
 * Encrypt/Decrypt Class
 */
public class CssEncrypt {
	public static final String versionID = "@(#)$Id: CssEncrypt.java 12 2013-12-06 21:11:08Z jsmith $";
	private static final String TAG = "ENC";
	
	private String baseKey;								// Base Key
	private String currKey;								// Current Key
	private boolean encodeFlag = false;					// If Encrypt

	/**
	 * Init Class
	 */
	public CssEncrypt() {

		// Read Base Key Data from Current Profile
		String k = M4Profile.getData("BSK");
		if (k == null || k.length() == 0) {
			encodeFlag = false;
			return;
		}

		encodeFlag = true;
		baseKey = padString(M4Profile.getData("BSK"));
		k = M4Profile.getData("BSK");
		// Read Current Key (KEY) Data from Current Profile
		// If Current Key is Empty, Set to Base Key value
		try {
			k = M4Profile.getData("KEY");
			if (k == null || k.length() == 0 || k.compareTo(" ") == 0) {
				k = M4Profile.getData("BSK");
				M4Profile.setData("KEY", k, true);
			}
		} catch (Exception e) {
		}
		currKey = padString(k);

	}

	/**
	 * Pad or Truncate Length to Correct Key Length
	 * @param key
	 * @return String
	 */
	private String padString(String key) {
		StringBuffer tmp;

		try {
			// Truncate
			if (key.length() > 13)
				tmp = new StringBuffer(key.substring(0, 13));
			else
				tmp = new StringBuffer(key);

			int cnt = 32 - tmp.length();
			// Pad String till Length 32
			for (int i = cnt; i>0; --i) {
				char j = (char)('A' + i);
				tmp.append(j);
			}
		} catch (Exception e) {
			return "";
		}

		return tmp.toString();
	}
	
	/**
	 * Check if New Encryption Key is available, if yes, reset current key
	 * @param enc [] 	Encrypted Data Contains New Encrypt Key
	 * @return		True (New Key is Received), False (No New Key Received, or Fail)
	 */
	public boolean CheckNewKey(byte [] enc) {
		boolean rc = false;
		
        try {
        	CssEncryptor el = new CssEncryptor(baseKey);
			byte[] dec = el.decrypt(enc);
			String dec2 = new String(dec).trim();

			if (dec2.startsWith("NUK=")) {
				//set newer key	
				currKey = padString(dec2.substring(4));
				M4Profile.setData("KEY", currKey, true);
				rc = true;
			}
			
		} catch (Exception e) {
			Log.e(TAG, "CHK4: Exception: " + e.toString(), e);	
		}
	
		return rc;
	}

	/**
	 * AES Encode Packet
	 * @param str	Contains the Packet to be Encrypted
	 * @return		Encrypted Packet
	 */
	public byte[] AESEncode(String str) {
        byte[] enc;
        
        try {
        	CssEncryptor el = new CssEncryptor(currKey);
			enc = el.encryptString(str);
		} catch (Exception e) {
			enc = new byte[0];
		}
        return enc;
	}

	/**
	 * AES Decode String
	 * @param buf		Contains the Packet to be Decrypted
	 * @param  bcnt		byte count for actual data size
	 * @return			Decrypted Packet
	 */
	public byte[] AESDecode(byte[] buf, int bcnt) {
        byte[] dec;
        
        try {
        	byte[] encBuf = new byte[bcnt];
            
        	CssEncryptor el = new CssEncryptor(currKey);
        	System.arraycopy(buf, 0, encBuf, 0, bcnt);
			dec = el.decrypt(encBuf);
		} catch (Exception e) {
			dec = new byte[0];
		}
 
		return dec;
	}

	/**
	 * Check If Encrypt
	 * @return 	True (If Encrypt), False (If Not Encrypt)
	 */
	public boolean isEncrypt() {
		return encodeFlag;
	}
}
