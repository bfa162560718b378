/*
 * Encrypts text with AES under the fixed KEY and returns it as Base64 without line breaks; the
 * tests decrypt getMdn's result with this same KEY.
 */
package com.common;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoManager {
	public static final byte[] KEY = "RtapDroidMdnKey1".getBytes();

	// AES over the text's UTF-8 bytes, as Base64
	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
