/*
 * Stand-in for the audio-jack card reader of the SDK (com.mirivo.audioreader), which can't be had
 * here. It is the reader the run plugs in with AudioReaderManager.plug: it powers on only when one
 * is plugged in, and reads the card the run gives with stubs.card.Card.insert(...) (a chip card is
 * inserted, a stripe card swiped). Stripe data come as the EMSR DUKPT block (format 3): card type,
 * track lengths, the tracks masked, then Card.encryptBlock(track 1 + track 2, KSN) (zero-padded to
 * 8 bytes), an HMAC-SHA1 of each track under the KSN, and the KSN = Card.ksn(serial, counter). The
 * firmware it flashes is any non-empty file; its version becomes the file's CRC-32 in hex.
 */
package com.mirivo.audioreader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.card.Card;

public class AudioReader {

	// status codes
	private static final int NOT_CONNECTED = 1, NOT_POWERED = 2, CANCELLED = 3, NO_CARD_DATA = 4;

	public static class Battery {
		public final int level;

		Battery(int level) {
			this.level = level;
		}
	}

	public static class CardInfo {
		/** 0 magnetic stripe, 1 chip. */
		public final int cardType;

		CardInfo(int cardType) {
			this.cardType = cardType;
		}
	}

	public static class Identification {
		public final String name, version;

		Identification(String name, String version) {
			this.name = name;
			this.version = version;
		}
	}

	public static class FirmwareInformation {
		final String version;

		FirmwareInformation(String version) {
			this.version = version;
		}
	}

	// the plugged-in reader's own state
	private static String firmwareVersion = "1.0";
	private static int ksnCounter, cardsRead;

	private final String serialNumber;
	private boolean powered, mask = true;
	private volatile boolean cancelled;
	private int format = 3, maskFirst = 4, maskLast = 4;
	private final boolean[] tracks = { true, true, true };
	private Card card;

	AudioReader(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public static void setDebug(boolean debug) {
	}

	public static FirmwareInformation getFirmwareFileInformation(InputStream in) throws IOException {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			image.write(buffer, 0, n);
		}
		if (image.size() == 0) {
			throw new IOException("Empty firmware file");
		}
		CRC32 crc = new CRC32();
		crc.update(image.toByteArray());
		return new FirmwareInformation(String.format("%08X", crc.getValue()));
	}

	public synchronized void powerOn() throws IOException {
		if (serialNumber == null) {
			throw new AudioReaderException(NOT_CONNECTED);
		}
		powered = true;
		cancelled = false;
	}

	public synchronized void powerOff() throws IOException {
		checkPowered();
		powered = false;
	}

	/** Stops a waitForCard under way. */
	public void cancel() throws IOException {
		cancelled = true;
	}

	public synchronized void close() {
		powered = false;
	}

	/** Masks the PAN in the clear tracks but its first and last digits. */
	public synchronized void setMagneticCardMaskMode(boolean mask, int first, int last) {
		this.mask = mask;
		this.maskFirst = first;
		this.maskLast = last;
	}

	/** Format of the stripe data (3: EMSR DUKPT block) and which of tracks 1-3 to read. */
	public synchronized void setMagneticCardMode(int format, int track1, int track2, int track3) {
		this.format = format;
		tracks[0] = track1 != 0;
		tracks[1] = track2 != 0;
		tracks[2] = track3 != 0;
	}

	/** Charge left: 1% less for each card read. */
	public synchronized Battery getBattery() throws IOException {
		checkPowered();
		return new Battery(Math.max(0, 100 - cardsRead));
	}

	public synchronized String getSerialNumber() throws IOException {
		checkPowered();
		return serialNumber;
	}

	public synchronized Identification getIdent() throws IOException {
		checkPowered();
		return new Identification("EMSR", firmwareVersion);
	}

	/** Flashes a firmware image: the reader then reports its version. */
	public synchronized void updateFirmware(FirmwareInformation firmware) throws IOException {
		checkPowered();
		firmwareVersion = firmware.version;
	}

	/** Waits until the run gives a card; null when none came in time. */
	public CardInfo waitForCard(int timeoutMs) throws IOException {
		checkPowered();
		long end = System.currentTimeMillis() + timeoutMs;
		for (;;) {
			if (cancelled) {
				throw new AudioReaderException(CANCELLED);
			}
			Card c = Card.current();
			if (c != null) {
				synchronized (this) {
					card = c;
					cardsRead++;
				}
				return new CardInfo(c.chip ? 1 : 0);
			}
			if (System.currentTimeMillis() >= end) {
				return null;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AudioReaderException(CANCELLED);
			}
		}
	}

	/** The swiped card's data: the format byte, then the DUKPT block. */
	public synchronized byte[] getCardData() throws IOException {
		checkPowered();
		if (card == null || card.chip) {
			throw new AudioReaderException(NO_CARD_DATA);
		}
		String track1 = tracks[0] ? card.track1() : "", track2 = tracks[1] ? card.track2() : "";
		String ksn = Card.ksn(serialNumber, ++ksnCounter);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(format);
		out.write(0); // payment card
		out.write(0);
		out.write(track1.length());
		out.write(track2.length());
		out.write(0); // no track 3
		write(out, masked(track1).getBytes());
		write(out, masked(track2).getBytes());
		if (track1.length() + track2.length() > 0) {
			write(out, Card.unhex(Card.encryptBlock(track1 + track2, ksn)));
			write(out, hmac(track1, ksn));
			write(out, hmac(track2, ksn));
			write(out, Card.unhex(ksn));
		}
		card = null;
		return out.toByteArray();
	}

	private void checkPowered() throws IOException {
		if (serialNumber == null) {
			throw new AudioReaderException(NOT_CONNECTED);
		}
		if (!powered) {
			throw new AudioReaderException(NOT_POWERED);
		}
	}

	private String masked(String track) {
		String pan = card.pan;
		if (!mask || track.isEmpty() || pan.length() <= maskFirst + maskLast) {
			return track;
		}
		StringBuilder m = new StringBuilder(pan.substring(0, maskFirst));
		while (m.length() < pan.length() - maskLast) {
			m.append('*');
		}
		return track.replace(pan, m.append(pan.substring(pan.length() - maskLast)));
	}

	private static byte[] hmac(String track, String ksn) {
		if (track.isEmpty()) {
			return new byte[20];
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(Card.unhex(ksn), "HmacSHA1"));
			return mac.doFinal(track.getBytes());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void write(ByteArrayOutputStream out, byte[] data) {
		out.write(data, 0, data.length);
	}
}
