/*
 * AES helpers for the server exchange: doAESEncrypt encrypts the string's default-charset bytes
 * and Base64-encodes the result, and doAESDecrypt undoes both steps in reverse order. Both build
 * their key through generateKey, so the two sides agree whenever they are given the same keyVal.
 */
package com.ps.mpos.lib.core.control;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncodeDecode {

	/**
	 * Encrypt data for sending to the server, result is Base64 encoded
	 */
	public static String doAESEncrypt(String plainText, String keyVal) throws Exception {
		Key key = generateKey(keyVal);

		// Plain "AES" with no mode or padding takes the provider's default transformation, and the
		// decrypt side below relies on the same default.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encryptedByteValue = cipher.doFinal(plainText.getBytes());
		return Base64.encodeBytes(encryptedByteValue);
	}

	/**
	 * Decrypt Base64 encoded data from the server
	 */
	public static String doAESDecrypt(String cypherText, String keyVal) throws Exception {
		Key key = generateKey(keyVal);

		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] decryptedByteValue = cipher.doFinal(Base64.decode(cypherText));
		return new String(decryptedByteValue);
	}

	/**
	 * Forces the key to 16 characters, so ASCII input gives a 128-bit AES key; for example "abc"
	 * becomes "abcFFFFFFFFFFFFF", and any spaces already in keyVal also become F.
	 */
	private static Key generateKey(String keyVal) throws Exception {
		// Cái key phải có độ dài = 16, nếu quá dài thì lấy 16 ký tự đầu, nếu không đủ thì bù "F"
		String key = keyVal.length() > 16 ? keyVal.substring(0, 16) : String.format("%1$-16s", keyVal).replace(" ", "F");
		byte[] keyB = key.getBytes();
		return new SecretKeySpec(keyB, "AES");
	}

}
