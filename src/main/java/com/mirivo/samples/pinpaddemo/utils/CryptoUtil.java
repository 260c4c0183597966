/*
 * Decrypts whole 8-byte blocks with a double-length 3DES key.
 */
package com.mirivo.samples.pinpaddemo.utils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	/**
	 * 3DES ECB without padding. A double-length key (16 bytes) is used as K1 K2 K1.
	 */
	public static byte[] decrypt3DESECB(byte[] key, byte[] data) throws IOException {
		// k is key[0..15] followed by key[0..7]; a key shorter than 16 bytes throws
		// IndexOutOfBoundsException.
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		System.arraycopy(key, 0, k, 16, 8);
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
			// Data whose length is not a multiple of 8 fails in doFinal and comes out as the
			// IOException below.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException("3DES decryption failed", e);
		}
	}
}
