package com.neusoft.neusoftclient.util;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of the password kept in the connection database. The same text always gives the
 * same cipher text, so a stored password can be matched in SQL.
 */
public class DESUtil {
	/**
	 * getBytes uses the platform charset, and DESKeySpec reads the first 8 bytes. Any other key
	 * makes every stored password fail to decrypt.
	 */
	private static final byte[] KEY = "vpnpass!".getBytes();

	public static String encrypt(String text) {
		try {
			// A null text throws inside the try and comes out as IllegalArgumentException too.
			byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
			// NO_WRAP leaves out line breaks, so the stored string compares exactly in SQL.
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalArgumentException("encrypt", e);
		}
	}

	public static String decrypt(String text) {
		try {
			byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(data, "UTF-8");
		} catch (Exception e) {
			throw new IllegalArgumentException("decrypt", e);
		}
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		// PKCS5 pads to whole 8-byte blocks: "secret" is 6 bytes, giving 8 cipher bytes and 12
		// Base64 characters.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
		return cipher;
	}
}
