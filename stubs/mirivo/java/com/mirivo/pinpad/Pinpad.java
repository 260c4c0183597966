/*
 * Stand-in for the pinpad SDK (com.mirivo.pinpad), which can't be had here. A Pinpad is the link
 * to a paired Bluetooth pinpad, which it opens when the adapter is on: the pinpad's serial number
 * is its Bluetooth name (the address when it has none), and every call but emvGetLastStatus fails
 * with IOException once the link is closed.
 *
 * The customer in front of it acts from stubs.card.Card, a moment after the pinpad asks, on the
 * pinpad's own thread: the card the run gives with Card.insert(...) is inserted (chip) or swiped
 * (stripe) once the readers are armed (msStart); the card holder types the card's PIN when a PIN
 * entry starts, unless the run says otherwise with nextPinEntry; an inserted card is taken out
 * when the pinpad beeps, or when the run takes it back with Card.insert(null) (the EMV calls that
 * need it then end with status 55, card removed). No key is pressed on its keyboard.
 *
 * The EMV kernel keeps the tags the app sets and the card's data, computes TVR, TSI, the CVM and
 * its decisions from the terminal settings (9F33, 9F35, 9F1B, DF03-DF05), takes the cryptograms
 * from Card and checks the issuer's ARPC (tag 91) with the card's arpc. Encodings (stubs.card.Card):
 * KSN = Card.ksn(serial, counter); stripe data = 1 status byte + Card.encryptBlock(track1 +
 * track2, KSN); enciphered EMV tags = Card.encryptBlock(hex of their TLV, Card.ksn(serial, 0));
 * PIN block under a given key = Card.encryptPinBlock (ISO-0 with the card's PAN), under the key
 * slot = 3DES of the ISO-0 PIN field alone.
 */
package com.mirivo.pinpad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.mirivo.pinpad.emv.EMVApplication;
import com.mirivo.pinpad.emv.EMVCommonApplications;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import stubs.card.Card;

public class Pinpad {

	public interface MagstripeListener {
		void onMagstripeRead();
	}

	public interface SmartCardListener {
		void onSmartCardInserted();

		void onSmartCardRemoved();
	}

	public interface PINEntryCompleteListener {
		void onPINEntryComplete(int code);
	}

	// EMV kernel statuses
	private static final int EMV_OK = 0, LIST_AVAILABLE = 1, APPLICATION_AVAILABLE = 2, NO_COMMON_APPLICATION = 3,
			AUTH_COMPLETED = 7, ONLINE_PIN = 10, TRANSACTION_ONLINE = 13, TRANSACTION_APPROVED = 14,
			TRANSACTION_DENIED = 15, PIN_INCORRECT = 17, CARD_REMOVED = 55, APPLICATION_NOT_FOUND = 56, INVALID_DATA = 67;
	// error codes
	private static final int NO_DATA = 8, TIMEOUT = 9, NO_PIN = 41;

	/** How long the customer takes to act on a prompt. */
	private static final long CUSTOMER_DELAY_MS = 200;

	/** The terminal's key slots: the PIN transport key injected in slot 5, which the app also holds. */
	private static final Map<Integer, byte[]> KEY_SLOTS = new HashMap<>();
	static {
		KEY_SLOTS.put(5, Card.unhex("22222222222222222222222222222222"));
	}

	private static final ScheduledExecutorService CUSTOMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "pinpad");
		t.setDaemon(true);
		return t;
	});
	private static final SecureRandom RANDOM = new SecureRandom();
	private static Integer nextPinCode;
	private static String nextPin;

	private final String serialNumber;
	private volatile boolean open;
	private volatile MagstripeListener magstripeListener;
	private volatile SmartCardListener smartCardListener;
	private Card slot;   // chip card in the smart-card reader
	private Card swiped; // stripe card whose data waits to be read
	private Card card;   // card of the transaction under way
	private String pin;  // PIN of the last entry, until it is used
	private String ksn;
	private int ksnCounter, atc;

	// EMV kernel
	private final Map<Integer, byte[]> emv = new HashMap<>();
	private EMVApplication[] terminalApps = new EMVApplication[0];
	private int status, cvm;
	private boolean cvmDone, firstAcDone, issuerAuthFailed;

	/**
	 * The run: how the customer ends the next PIN entry, instead of typing the card's PIN: code 0
	 * with the PIN typed ("" ends as 41, no PIN), 18 cancel, 9 timeout, or any other code.
	 */
	public static synchronized void nextPinEntry(int code, String typedPin) {
		nextPinCode = code;
		nextPin = typedPin;
	}

	/** Opens the link to the pinpad. */
	public Pinpad(BluetoothDevice device) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			throw new IOException("Bluetooth is off");
		}
		String name = device.getName();
		serialNumber = name != null ? name : device.getAddress().replace(":", "");
		open = true;
	}

	/** Closes the link. */
	public void close() {
		open = false;
	}

	private void checkLink() throws IOException {
		if (!open) {
			throw new IOException("Pinpad connection is closed");
		}
	}

	// ---- system and display ----

	public DeviceInfo getIdentification() throws IOException {
		checkLink();
		return new DeviceInfo(serialNumber, "PINPAD", "EMV", "1.0");
	}

	public void sysSetDate(Calendar date) throws IOException {
		checkLink();
	}

	public void sysEnableEvents(int events) throws IOException {
		checkLink();
	}

	public void sysStatusLine(boolean show) throws IOException {
		checkLink();
	}

	/** The customer takes an inserted card out when the pinpad beeps. */
	public void sysBeep(int frequency, int durationMs, int volume) throws IOException {
		checkLink();
		Card removed;
		synchronized (this) {
			removed = slot;
			slot = null;
		}
		SmartCardListener l = smartCardListener;
		if (removed != null && l != null) {
			l.onSmartCardRemoved();
		}
	}

	public int getDisplayHeight() throws IOException {
		checkLink();
		return 64;
	}

	public void uiInitScreen() throws IOException {
		checkLink();
	}

	public void uiOpenTextWindow(int x, int y, int columns, int rows, int font, int flags) throws IOException {
		checkLink();
	}

	public void uiStopAnimation(int id) throws IOException {
		checkLink();
	}

	public void uiFillScreen(int color) throws IOException {
		checkLink();
	}

	public void uiDrawString(String text) throws IOException {
		checkLink();
	}

	public synchronized void uiKeyboardControl(boolean enable) throws IOException {
		checkLink();
	}

	public synchronized int uiReadKey() throws IOException {
		checkLink();
		throw new PinpadException(NO_DATA);
	}

	// ---- PIN ----

	/**
	 * Calls the listener later, on the pinpad's thread, when the customer has ended the entry.
	 */
	public void uiEnterPinAsync(int x, int y, int timeoutSec, char mask, String prompt,
			final PINEntryCompleteListener listener) throws IOException {
		checkLink();
		int code;
		String typed;
		long delay = CUSTOMER_DELAY_MS;
		Card inUse;
		synchronized (this) {
			inUse = card;
		}
		synchronized (Pinpad.class) {
			if (nextPinCode != null) {
				code = nextPinCode;
				typed = nextPin;
				nextPinCode = null;
			} else {
				Card holder = inUse != null ? inUse : Card.current();
				code = holder != null ? 0 : TIMEOUT;
				typed = holder != null ? holder.pin : null;
				if (holder == null) {
					delay = timeoutSec * 1000L;
				}
			}
		}
		if (code == 0 && (typed == null || typed.isEmpty())) {
			code = NO_PIN;
		}
		final int result = code;
		final String entered = typed;
		CUSTOMER.schedule(() -> {
			synchronized (Pinpad.this) {
				pin = result == 0 ? entered : null;
			}
			listener.onPINEntryComplete(result);
		}, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Encrypted PIN block of the last entry. keyMode 3: under the key given, ISO-0 with the PAN
	 * (pan, or the card's); otherwise under key slot keyIndex, and format 14 is ISO-0 without PAN.
	 */
	public byte[] uiVerifyPINOnline(int keyMode, int keyIndex, byte[] key, int format, byte[] pan) throws IOException {
		checkLink();
		String p;
		Card c;
		synchronized (this) {
			p = pin;
			c = card;
			pin = null;
		}
		if (p == null) {
			throw new PinpadException(NO_PIN);
		}
		byte[] k = keyMode == 3 ? key : KEY_SLOTS.get(keyIndex);
		if (k == null || k.length != 16) {
			throw new PinpadException(NO_DATA);
		}
		if (format == 14) {
			String pinField = ("0" + Integer.toHexString(p.length()) + p + "FFFFFFFFFFFFFF").substring(0, 16);
			return Card.des3(Cipher.ENCRYPT_MODE, k, Card.unhex(pinField));
		}
		String account = pan != null ? new String(pan) : c != null ? c.pan : null;
		if (account == null) {
			throw new PinpadException(NO_DATA);
		}
		return Card.unhex(Card.encryptPinBlock(p, account, Card.hex(k)));
	}

	// ---- card readers ----

	public void setMagstripeListener(MagstripeListener listener) {
		magstripeListener = listener;
	}

	public void setSmartCardListener(SmartCardListener listener) {
		smartCardListener = listener;
	}

	public void scInit(int slotNumber, byte voltage, int flags) throws IOException {
		checkLink();
	}

	/** Arms the readers: the customer presents the run's card a moment later. */
	public void msStart() throws IOException {
		checkLink();
		final Card c = Card.current();
		synchronized (this) {
			if (c == null || c == slot || c == swiped) {
				return;
			}
		}
		CUSTOMER.schedule(() -> present(c), CUSTOMER_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	private void present(Card c) {
		if (!open) {
			return;
		}
		synchronized (this) {
			if (c.chip && slot != null) {
				return;
			}
			if (c.chip) {
				slot = c;
			} else {
				swiped = c;
			}
			card = c;
		}
		if (c.chip) {
			SmartCardListener l = smartCardListener;
			if (l != null) {
				l.onSmartCardInserted();
			}
		} else {
			MagstripeListener l = magstripeListener;
			if (l != null) {
				l.onMagstripeRead();
			}
		}
	}

	/** Returns when a chip card is in the reader; otherwise fails with error 8. */
	public synchronized void scCheckCard(int slotNumber) throws IOException {
		checkLink();
		if (slot == null) {
			throw new PinpadException(NO_DATA);
		}
	}

	/** ATR of the card in the reader: TS 3B, T0 68, TB1 and TC1 00, 8 historical bytes of the card. */
	public synchronized byte[] scCardPowerOn(int slotNumber) throws IOException {
		checkLink();
		if (slot == null) {
			throw new PinpadException(NO_DATA);
		}
		byte[] atr = new byte[12];
		atr[0] = 0x3B;
		atr[1] = 0x68;
		System.arraycopy(sha256(slot.pan), 0, atr, 4, 8);
		return atr;
	}

	public void scCardPowerOff(int slotNumber) throws IOException {
		checkLink();
	}

	/** Status 0 when the ATR is well formed: TS 3B or 3F, and as long as T0 says. */
	public synchronized void emvATRValidation(boolean warmReset, byte[] atr) throws IOException {
		checkLink();
		boolean ok = atr.length >= 2 && (atr[0] == 0x3B || atr[0] == 0x3F)
				&& atr.length >= 2 + Integer.bitCount((atr[1] >> 4) & 0x0F) + (atr[1] & 0x0F);
		status = ok ? EMV_OK : INVALID_DATA;
	}

	/** Next key serial number of the reader's DUKPT key. */
	public synchronized byte[] dukptGenerateKeyOnline(int keyIndex) throws IOException {
		checkLink();
		ksn = Card.ksn(serialNumber, ++ksnCounter);
		return Card.unhex(ksn);
	}

	/** Data of the swiped card, encrypted under the current KSN; error 8 when none was swiped. */
	public synchronized byte[] msGetCardData3DESCBC(int keyIndex, int iv) throws IOException {
		checkLink();
		if (swiped == null) {
			throw new PinpadException(NO_DATA);
		}
		if (ksn == null) {
			ksn = Card.ksn(serialNumber, ++ksnCounter);
		}
		byte[] enc = Card.unhex(Card.encryptBlock(swiped.track1() + swiped.track2(), ksn));
		swiped = null;
		byte[] data = new byte[enc.length + 1];
		System.arraycopy(enc, 0, data, 1, enc.length);
		return data;
	}

	// ---- EMV kernel ----

	/** Status of the last EMV call, 0 when it succeeded. */
	public synchronized int emvGetLastStatus() {
		return status;
	}

	public synchronized void emvDeinitialise() throws IOException {
		checkLink();
		emv.clear();
		status = EMV_OK;
	}

	public synchronized void emvInit() throws IOException {
		checkLink();
		emv.clear();
		emv.put(0x95, new byte[5]);
		emv.put(0x9B, new byte[2]);
		cvmDone = firstAcDone = issuerAuthFailed = false;
		status = EMV_OK;
	}

	/** Values are hex, except 9F1E (serial number) and 8A (response code), which are text. */
	public synchronized void emvSetDataAsString(int tag, String value) throws IOException {
		checkLink();
		if (tag == 0x9F1E || tag == 0x8A) {
			emv.put(tag, value.getBytes());
			status = EMV_OK;
		} else if (value.length() % 2 == 0 && value.matches("[0-9A-Fa-f]*")) {
			emv.put(tag, Card.unhex(value));
			status = EMV_OK;
		} else {
			status = INVALID_DATA;
		}
	}

	public synchronized void emvSetDataAsBinary(int tag, byte[] value) throws IOException {
		checkLink();
		emv.put(tag, value.clone());
		status = EMV_OK;
	}

	/** The tag's value in hex; null, with an error status, when the kernel has no such tag. */
	public synchronized String emvGetDataAsString(int tag) throws IOException {
		checkLink();
		byte[] v = emv.get(tag);
		status = v != null ? EMV_OK : INVALID_DATA;
		return v != null ? Card.hex(v) : null;
	}

	/** BER-TLV of those of the listed tags the kernel has. */
	public synchronized byte[] emvGetTags(byte[] tagList) throws IOException {
		checkLink();
		status = EMV_OK;
		return tlvOf(tagList);
	}

	/** The listed tags' TLV, encrypted under the reader's initial key; null when it has none of them. */
	public synchronized byte[] emvGetTags3DESCBC(int keyIndex, int iv, byte[] tagList) throws IOException {
		checkLink();
		byte[] tlv = tlvOf(tagList);
		status = EMV_OK;
		if (tlv.length == 0) {
			return null;
		}
		return Card.unhex(Card.encryptBlock(Card.hex(tlv), Card.ksn(serialNumber, 0)));
	}

	public synchronized void emvLoadAppList(int index, boolean clear, EMVApplication[] applications) throws IOException {
		checkLink();
		terminalApps = applications;
		status = EMV_OK;
	}

	/** The card's application if the terminal lists it (by AID or AID prefix). */
	public synchronized EMVCommonApplications emvGetCommonAppList() throws IOException {
		checkLink();
		if (!cardIn()) {
			return null;
		}
		Map<String, String> c = cardData();
		List<EMVApplication> common = new ArrayList<>();
		for (EMVApplication app : terminalApps) {
			if (c.get("4F").startsWith(Card.hex(app.getAID()))) {
				common.add(new EMVApplication(Card.unhex(c.get("4F")), new String(Card.unhex(c.get("50"))), 1));
				break;
			}
		}
		status = common.isEmpty() ? NO_COMMON_APPLICATION : common.size() == 1 ? APPLICATION_AVAILABLE : LIST_AVAILABLE;
		return new EMVCommonApplications(common.toArray(new EMVApplication[0]), false);
	}

	/** Selects the application: its AID, label, language and code table become available. */
	public synchronized void emvInitialAppProcessing(byte[] aid) throws IOException {
		checkLink();
		if (!cardIn()) {
			return;
		}
		Map<String, String> c = cardData();
		if (!Card.hex(aid).equals(c.get("4F"))) {
			status = APPLICATION_NOT_FOUND;
			return;
		}
		emv.put(0x4F, aid.clone());
		emv.put(0x84, aid.clone());
		emv.put(0x50, Card.unhex(c.get("50")));
		emv.put(0x5F2D, "en".getBytes());
		emv.put(0x9F11, new byte[] { 1 });
	}

	/** Reads the card's records: PAN, track 2 equivalent, holder, expiry and effective dates. */
	public synchronized void emvReadAppData(int[] tags) throws IOException {
		checkLink();
		if (!cardIn()) {
			return;
		}
		Map<String, String> c = cardData();
		for (String t : new String[] { "5A", "57", "5F20", "5F24" }) {
			emv.put(Integer.parseInt(t, 16), Card.unhex(c.get(t)));
		}
		int yy = Integer.parseInt(slot.expiry.substring(0, 2));
		emv.put(0x5F25, Card.unhex(String.format("%02d%s01", (yy + 95) % 100, slot.expiry.substring(2))));
		emv.put(0x5F34, new byte[] { 0 });
	}

	/** The card holds no keys for offline data authentication: TVR "not performed". */
	public synchronized void emvAuthentication(boolean cda) throws IOException {
		checkLink();
		if (cardIn()) {
			setBit(0x95, 0, 0x80);
		}
	}

	/** Expired or not yet effective application, against the transaction date (9A). */
	public synchronized void emvProcessRestrictions() throws IOException {
		checkLink();
		byte[] date = emv.get(0x9A);
		if (!cardIn() || date == null) {
			return;
		}
		String today = Card.hex(date);
		if (today.compareTo(Card.hex(emv.get(0x5F24))) > 0) {
			setBit(0x95, 1, 0x40);
		}
		if (today.compareTo(Card.hex(emv.get(0x5F25))) < 0) {
			setBit(0x95, 1, 0x20);
		}
	}

	/** Floor limit check: amount (9F02) at or over the terminal floor limit (9F1B). */
	public synchronized void emvTerminalRisk(boolean random) throws IOException {
		checkLink();
		if (!cardIn()) {
			return;
		}
		byte[] floor = emv.get(0x9F1B);
		if (amount() >= (floor != null ? Long.parseLong(Card.hex(floor), 16) : 0)) {
			setBit(0x95, 3, 0x80);
		}
		setBit(0x9B, 0, 0x08);
	}

	/** 10 (online PIN) when the card has a PIN and the terminal (9F33) can take one; then 7. */
	public synchronized void emvGetAuthenticationMethod() throws IOException {
		checkLink();
		if (!cardIn()) {
			return;
		}
		byte[] caps = emv.get(0x9F33);
		if (cvmDone) {
			status = AUTH_COMPLETED;
		} else if (caps != null && caps.length > 1 && (caps[1] & 0x40) != 0 && slot.pin != null && !slot.pin.isEmpty()) {
			cvm = 0x42;
			status = ONLINE_PIN;
		} else {
			cvmDone = true;
			emv.put(0x9F34, Card.unhex("1F0302"));
			setBit(0x9B, 0, 0x40);
			status = AUTH_COMPLETED;
		}
	}

	/** Compares the last PIN entry with the card's PIN. */
	public synchronized void emvVerifyPinOffline() throws IOException {
		checkLink();
		if (!cardIn()) {
			return;
		}
		cvm = 0x41;
		status = pin != null && pin.equals(slot.pin) ? EMV_OK : PIN_INCORRECT;
		pin = null;
	}

	/** 1 verified, 2 failed, 4 PIN not entered, -1 method not recognised. */
	public synchronized void emvSetAuthenticationResult(int result) throws IOException {
		checkLink();
		cvmDone = true;
		setBit(0x9B, 0, 0x40);
		if (result == 2) {
			setBit(0x95, 2, 0x80);
		} else if (result == 4) {
			setBit(0x95, 2, 0x08);
		} else if (result != 1) {
			setBit(0x95, 2, 0x40);
		}
		int outcome = result != 1 ? 1 : cvm == 0x42 ? 0 : 2;
		emv.put(0x9F34, new byte[] { (byte) cvm, 3, (byte) outcome });
		status = EMV_OK;
	}

	/**
	 * First: denied if TVR meets the denial action code, online if the terminal is online only
	 * (9F35) or TVR meets the online action code, else approved. After going online: denied or
	 * approved.
	 */
	public synchronized void emvMakeTransactionDecision() throws IOException {
		checkLink();
		if (!cardIn()) {
			return;
		}
		byte[] type = emv.get(0x9F35);
		boolean onlineOnly = type != null && ((type[0] & 0x0F) == 1 || (type[0] & 0x0F) == 4);
		if (meets(0xDF04)) {
			status = TRANSACTION_DENIED;
		} else if (!firstAcDone && (onlineOnly || meets(0xDF05))) {
			status = TRANSACTION_ONLINE;
		} else {
			status = TRANSACTION_APPROVED;
		}
	}

	/**
	 * GENERATE AC: ac 0 AAC, 1 TC, 2 ARQC. The first time the card gives what is asked; after
	 * going online it gives a TC only if the response code (8A) is "00" and the issuer was
	 * authenticated, else an AAC. 9F27 is 00, 40 or 80.
	 */
	public synchronized void emvGenerateCertificate(int ac, int phase) throws IOException {
		checkLink();
		if (!cardIn()) {
			return;
		}
		int cid;
		if (!firstAcDone) {
			cid = ac == 2 ? 0x80 : ac == 1 ? 0x40 : 0;
			firstAcDone = true;
		} else {
			byte[] arc = emv.get(0x8A);
			boolean approved = arc != null && "00".equals(new String(arc)) && !issuerAuthFailed;
			cid = ac >= 1 && approved ? 0x40 : 0;
		}
		byte[] date = emv.get(0x9A);
		atc++;
		byte[] unpredictable = new byte[4];
		RANDOM.nextBytes(unpredictable);
		emv.put(0x9F36, new byte[] { (byte) (atc >> 8), (byte) atc });
		emv.put(0x9F37, unpredictable);
		emv.put(0x9F26, Card.unhex(slot.cryptogram(amount(), date != null ? Card.hex(date) : "000000")));
		emv.put(0x9F27, new byte[] { (byte) cid });
		emv.put(0x9F10, Card.unhex(String.format("06010A03%02X%02X0000", cid, emv.get(0x95)[2])));
		setBit(0x9B, 0, 0x20);
		status = EMV_OK;
	}

	/** Checks the ARPC in 91 (8 bytes, then the response code, "3030" if absent) with the card's arpc. */
	public synchronized void emvAuthenticateIssuer() throws IOException {
		checkLink();
		if (!cardIn()) {
			return;
		}
		byte[] v = emv.get(0x91);
		byte[] cryptogram = emv.get(0x9F26);
		if (v == null || cryptogram == null) {
			status = INVALID_DATA;
			return;
		}
		issuerAuthFailed = !slot.acceptsArpc(Card.hex(cryptogram), Card.hex(v), "3030");
		if (issuerAuthFailed) {
			setBit(0x95, 4, 0x40);
		}
		setBit(0x9B, 0, 0x10);
	}

	/** Runs the issuer script in DF24, a template of the type given (71 or 72). */
	public synchronized void emvScriptProcessing(int type) throws IOException {
		checkLink();
		if (!cardIn()) {
			return;
		}
		byte[] script = emv.get(0xDF24);
		boolean ok;
		try {
			ok = script != null && Card.parseTlv(Card.hex(script)).containsKey(String.format("%02X", type));
		} catch (RuntimeException e) {
			ok = false;
		}
		if (ok) {
			setBit(0x9B, 0, 0x04);
		} else {
			setBit(0x95, 4, type == 0x71 ? 0x20 : 0x10);
		}
	}

	// ---- kernel helpers ----

	/** Sets the status for a call that needs the card: 0, or card removed. */
	private boolean cardIn() {
		if (Card.current() == null) {
			slot = null;
		}
		status = slot != null ? EMV_OK : CARD_REMOVED;
		return slot != null;
	}

	/** The card's own data, as the card stand-in encodes it. */
	private Map<String, String> cardData() {
		return Card.parseTlv(slot.emvTlv(0, "000000"));
	}

	private long amount() {
		byte[] a = emv.get(0x9F02);
		return a != null ? Long.parseLong(Card.hex(a)) : 0;
	}

	private void setBit(int tag, int index, int mask) {
		emv.get(tag)[index] |= mask;
	}

	/** Whether TVR has a bit of the action code in tag. */
	private boolean meets(int tag) {
		byte[] code = emv.get(tag);
		byte[] tvr = emv.get(0x95);
		for (int i = 0; code != null && i < Math.min(code.length, tvr.length); i++) {
			if ((code[i] & tvr[i]) != 0) {
				return true;
			}
		}
		return false;
	}

	private byte[] tlvOf(byte[] tagList) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < tagList.length;) {
			int start = i;
			int tag = tagList[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				do {
					tag = (tag << 8) | (tagList[i] & 0xFF);
				} while ((tagList[i++] & 0x80) != 0);
			}
			byte[] v = emv.get(tag);
			if (v != null) {
				out.write(tagList, start, i - start);
				if (v.length > 127) {
					out.write(0x81);
				}
				out.write(v.length);
				out.write(v, 0, v.length);
			}
		}
		return out.toByteArray();
	}

	private static byte[] sha256(String s) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
