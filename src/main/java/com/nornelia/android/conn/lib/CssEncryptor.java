package com.nornelia.android.conn.lib;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * Encrypt/Decrypt Class Module
 */
public class CssEncryptor {
	public static final String versionID = "@(#)$Id: CssEncryptor.java 11 2013-12-04 18:50:13Z jsmith $";

	private PaddedBufferedBlockCipher paddedBufferedBlockCipher;
	private KeyParameter keyParam;

	/**
	 * Constructor for Class
	 * @param baseKey	Class uses Base Key to Encrypt/Decrypt Packet, to Send New Encryption Key
	 */
	public CssEncryptor(byte[] baseKey) {
		super();
		paddedBufferedBlockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
		keyParam = new KeyParameter(baseKey);
	}

	/**
	 * Constructor for Class
	 * @param baseKey	Class uses Base Key to Encrypt/Decrypt Packet, to Send New Encryption Key
	 */

	public CssEncryptor(String baseKey) {
		this(baseKey.getBytes());
	}

	/**
	 * Call Cipher
	 * @return processed byte buffer
	 */
	private byte[] callCipher(byte[] data) throws CryptoException {
		int size = paddedBufferedBlockCipher.getOutputSize(data.length);
		byte[] result = new byte[size];
		int olen = paddedBufferedBlockCipher.processBytes(data, 0 , data.length, result, 0);
		olen += paddedBufferedBlockCipher.doFinal(result, olen);

		//resize as necessary
		if(olen < size) {

			byte[] tmp = new byte[olen];
			System.arraycopy(result, 0, tmp, 0, olen);
			result = tmp;
		}
		return result;
	}

	/**
	 * Encrypts data with padding
	 * @return encrypted byte buffer
	 */
	public synchronized byte[] encrypt(byte[] data) throws CryptoException {
		if (data == null || data.length == 0) {
			return new byte[0];
		}
		paddedBufferedBlockCipher.init(true, keyParam);

		return callCipher(data);
	}

	/**
	 * Encrypts string with padding
	 * @param data		String to be Encrypted
	 * @return 			Encrypted Data
	 */
	public byte[] encryptString(String data) throws CryptoException {

		if( data == null || data.length() == 0 ) {
			return new byte[0];
		}

		return encrypt(data.getBytes());
	}

	/**
	 * Decrypts data with padding
	 * @return decrypted byte buffer
	 */
	public synchronized byte[] decrypt(byte [] data) throws CryptoException {
		if( data == null || data.length == 0 ) {
			return new byte[0];
		}
		paddedBufferedBlockCipher.init(false, keyParam);
		return callCipher(data);
	}

	/**
	 * Decrypts string with padding
	 */
	public String decryptString(byte[] encrypted) throws CryptoException {
		if( encrypted == null || encrypted.length == 0 ) {
			return "";
		}

		return new String(decrypt(encrypted));
	}

}
