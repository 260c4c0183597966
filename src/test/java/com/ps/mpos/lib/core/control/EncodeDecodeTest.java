/*
 * Checks that EncodeDecode's AES round trip gives the request body back, and that keys are brought
 * to 16 characters: short ones padded with F, long ones cut. It also checks that the cipher text
 * holds no newline and that another key does not give the body back.
 */
package com.ps.mpos.lib.core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EncodeDecodeTest {

	private static final String BODY = "{\"serviceName\":\"LOGIN_LEVEL_1\",\"userID\":\"merchant01\"}";

	@Test
	public void requestDecryptsBackUnderShortAndLongKeys() throws Exception {
		String shortKey = "abc";                       // padded with 'F' to 16
		String longKey = "0123456789abcdefEXTRA";       // cut to its first 16
		// Decrypting with the padded key proves the padding rule: abc becomes abc followed by
		// thirteen F.
		assertEquals(BODY, EncodeDecode.doAESDecrypt(EncodeDecode.doAESEncrypt(BODY, shortKey), "abcFFFFFFFFFFFFF"));
		assertEquals(BODY, EncodeDecode.doAESDecrypt(EncodeDecode.doAESEncrypt(BODY, longKey), "0123456789abcdef"));
		String cipher = EncodeDecode.doAESEncrypt(BODY, shortKey);
		assertEquals(-1, cipher.indexOf('\n'));
		try {
			String wrong = EncodeDecode.doAESDecrypt(cipher, "another-key");
			// A wrong key may throw or return other text; only getting BODY back fails the test.
			if (BODY.equals(wrong)) fail("a wrong key decrypted the body");
		} catch (Exception expected) {
			// bad padding under the wrong key
		}
	}
}
