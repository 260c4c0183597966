/*
 * Stand-in test card for the card-reader stand-ins (Dspread QPOS, Mirivo pinpad, audio reader) and
 * the payment-server stand-in. The real cards and readers can't be had here: a run gives the card
 * with Card.insert(...), the reader stand-ins compute what they report from it, and the server
 * stand-in reads the same encodings back. This is the one place where those encodings are agreed.
 */
package stubs.card;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Card {

	public final String pan;
	public final String expiry;   // YYMM
	public final String holder;
	public final boolean chip;
	public final String pin;

	private static volatile Card current;

	public Card(String pan, String expiry, String holder, boolean chip, String pin) {
		this.pan = pan;
		this.expiry = expiry;
		this.holder = holder;
		this.chip = chip;
		this.pin = pin;
	}

	/** The card the customer swipes or inserts next (null: none). */
	public static void insert(Card card) {
		current = card;
	}

	public static Card current() {
		return current;
	}

	public String maskedPan() {
		return pan.substring(0, 6) + repeat('X', pan.length() - 10) + pan.substring(pan.length() - 4);
	}

	/** Application label of the card's scheme, from its first digit. */
	public String label() {
		return pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MASTERCARD" : pan.startsWith("3") ? "JCB" : "ATM";
	}

	public String track1() {
		return "B" + pan + "^" + holder + "^" + expiry + "101" + "00000";
	}

	public String track2() {
		return pan + "=" + expiry + "101" + "00000";
	}

	// ---- track data encryption under the reader's KSN ----

	/** Key serial number of a reader: its serial as hex, with a counter, 20 hex digits. */
	public static String ksn(String readerSerial, int counter) {
		String h = hex(readerSerial.getBytes()) + "0000000000000000";
		return (h.substring(0, 15) + String.format("%05X", counter & 0xFFFFF)).toUpperCase();
	}

	public static String encryptTrack(String track, String ksn) {
		return hex(aes(Cipher.ENCRYPT_MODE, keyOfKsn(ksn), track.getBytes()));
	}

	public static String decryptTrack(String encHex, String ksn) {
		return new String(aes(Cipher.DECRYPT_MODE, keyOfKsn(ksn), unhex(encHex)));
	}

	private static byte[] keyOfKsn(String ksn) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(ksn.getBytes());
			byte[] k = new byte[16];
			System.arraycopy(d, 0, k, 0, 16);
			return k;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- PIN block (ISO 9564 format 0) ----

	/** Clear ISO-0 PIN block: PIN field XOR the rightmost 12 PAN digits without the check digit. */
	public static String isoPinBlock(String pin, String pan) {
		String pinField = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
		String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
		byte[] a = unhex(pinField), b = unhex(panField);
		for (int i = 0; i < 8; i++) a[i] ^= b[i];
		return hex(a);
	}

	/** PIN of a clear ISO-0 PIN block. */
	public static String pinOfBlock(String blockHex, String pan) {
		byte[] a = unhex(blockHex), b = unhex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) a[i] ^= b[i];
		String f = hex(a);
		int len = Integer.parseInt(f.substring(1, 2), 16);
		return f.substring(2, 2 + len);
	}

	/** PIN block encrypted under a double-length 3DES key (the server's eZPK, hex). */
	public static String encryptPinBlock(String pin, String pan, String keyHex) {
		return hex(des3(Cipher.ENCRYPT_MODE, unhex(keyHex), unhex(isoPinBlock(pin, pan))));
	}

	public static String decryptPinBlock(String encHex, String pan, String keyHex) {
		return pinOfBlock(hex(des3(Cipher.DECRYPT_MODE, unhex(keyHex), unhex(encHex))), pan);
	}

	// ---- EMV data ----

	/** The card's online-authorisation TLV for an amount (minor units), as a chip reader builds it. */
	public String emvTlv(long amount, String yymmdd) {
		StringBuilder sb = new StringBuilder();
		tlv(sb, "4F", label().equals("VISA") ? "A0000000031010" : "A0000000041010");
		tlv(sb, "50", hex(label().getBytes()));
		String t2 = pan + "D" + expiry + "101" + "00000";
		tlv(sb, "57", t2 + (t2.length() % 2 == 0 ? "" : "F"));
		tlv(sb, "5A", pan + (pan.length() % 2 == 0 ? "" : "F"));
		tlv(sb, "5F20", hex(holder.getBytes()));
		tlv(sb, "5F24", expiry + "31");
		tlv(sb, "5F2A", "0704");
		tlv(sb, "9A", yymmdd);
		tlv(sb, "9C", "00");
		tlv(sb, "9F02", String.format("%012d", amount));
		tlv(sb, "9F26", cryptogram(amount, yymmdd));
		tlv(sb, "9F27", "80");
		tlv(sb, "95", "0000000000");
		return sb.toString();
	}

	/** Application cryptogram: 8 bytes of a digest over the card and the sale. */
	public String cryptogram(long amount, String yymmdd) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((pan + expiry + amount + yymmdd).getBytes());
			return hex(d).substring(0, 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Parses simple BER-TLV hex (1 or 2 byte tags, short or 0x81 lengths) into tag -> value hex. */
	public static Map<String, String> parseTlv(String hex) {
		Map<String, String> m = new LinkedHashMap<>();
		int i = 0;
		hex = hex.toUpperCase();
		while (i + 4 <= hex.length()) {
			int t = Integer.parseInt(hex.substring(i, i + 2), 16);
			int tagLen = (t & 0x1F) == 0x1F ? 4 : 2;
			String tag = hex.substring(i, i + tagLen);
			i += tagLen;
			int len = Integer.parseInt(hex.substring(i, i + 2), 16);
			i += 2;
			if (len == 0x81) {
				len = Integer.parseInt(hex.substring(i, i + 2), 16);
				i += 2;
			}
			if (i + len * 2 > hex.length()) break;
			m.put(tag, hex.substring(i, i + len * 2));
			i += len * 2;
		}
		return m;
	}

	private static void tlv(StringBuilder sb, String tag, String value) {
		int len = value.length() / 2;
		sb.append(tag).append(len > 127 ? "81" : "").append(String.format("%02X", len)).append(value.toUpperCase());
	}

	// ---- plain helpers ----

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	public static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(mode, new SecretKeySpec(key, "AES"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] des3(int mode, byte[] key16, byte[] data) {
		try {
			byte[] k = new byte[24];
			System.arraycopy(key16, 0, k, 0, 16);
			System.arraycopy(key16, 0, k, 16, 8);
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(k, "DESede"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String repeat(char c, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(c);
		return sb.toString();
	}

	// ---- issuer reply (added for the server stand-in) ----

	/**
	 * ARPC the issuer returns in tag 91 with the response code arc (hex, e.g. "3030"): 8 bytes of a
	 * digest keyed with the card's personalisation (PAN and holder name) over the cryptogram and arc.
	 * The card checks it with its own data, the issuer computes it from its record of the card.
	 */
	public String arpc(String cryptogram, String arcHex) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest((pan + holder + cryptogram + arcHex).toUpperCase().getBytes())).substring(0, 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether tag 91's value (ARPC, then the response code; arcIfAbsent when it holds none) answers this card's cryptogram. */
	public boolean acceptsArpc(String cryptogram, String tag91, String arcIfAbsent) {
		return tag91.length() >= 16 && tag91.substring(0, 16).equals(arpc(cryptogram, tag91.length() >= 20 ? tag91.substring(16, 20) : arcIfAbsent));
	}

	// ---- data a reader encrypts under its DUKPT key (added for the pinpad and audio-reader stand-ins) ----

	/** Text as the pinpad and the audio reader encrypt it: 3DES-ECB under the KSN's key, zero-padded to 8 bytes (hex). */
	public static String encryptBlock(String text, String ksn) {
		byte[] t = text.getBytes();
		byte[] p = new byte[(t.length + 7) & ~7];
		System.arraycopy(t, 0, p, 0, t.length);
		return hex(des3(Cipher.ENCRYPT_MODE, keyOfKsn(ksn), p));
	}

	/** Text of an encryptBlock result, without its zero padding. */
	public static String decryptBlock(String encHex, String ksn) {
		String s = new String(des3(Cipher.DECRYPT_MODE, keyOfKsn(ksn), unhex(encHex)));
		int end = s.indexOf('\0');
		return end < 0 ? s : s.substring(0, end);
	}
}
