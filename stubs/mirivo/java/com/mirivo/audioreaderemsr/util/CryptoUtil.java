/*
 * Stand-in for the audio-reader EMSR SDK's crypto helper, which can't be had here: AES-CBC with a
 * zero IV and no padding (the data are a multiple of 16 bytes).
 */
package com.mirivo.audioreaderemsr.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	public static byte[] encryptAESCBC(byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
