/*
 * Stand-in for the audio-reader EMV kernel of the SDK (com.mirivo.audioreaderemv), which can't be
 * had here. It keeps the EMV configuration loaded into the plugged-in reader, and runs a chip sale
 * on the card the run gives with stubs.card.Card.insert(...): its one application is chosen
 * without asking the holder, the PAN is offered for checking, the online data are
 * Card.emvTlv(amount 81, date 9A) as the card stand-in encodes them, and the card approves (CB 1,
 * or 81 when a script is malformed) only if the host answers 8A "00" and, when it sends 91, an
 * ARPC that the card's arpc accepts; else it declines (CB 0, result 3); the run reads the card's
 * last answer in cardOutcome. The callbacks run on the calling thread, which blocks until they
 * return.
 */
package com.mirivo.audioreaderemv.backend;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderException;
import com.mirivo.audioreaderemv.tlv.BerTlv;
import com.mirivo.audioreaderemv.tlv.Tag;
import com.mirivo.audioreaderemv.util.HexUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.zip.CRC32;

import stubs.card.Card;

public class EMVProcessor {

	static final int RESULT_OK = 0, RESULT_INVALID_PARAMETER = 1, RESULT_INVALID_DATA = 2, RESULT_DECLINED = 3;
	static final int STATE_NOT_CONFIGURED = 0, STATE_CONFIGURED = 1;
	private static final int MAX_SIZE = 256;
	private static final int NO_CARD = 5;

	public static class TransactionResponse {
		private final int result;

		TransactionResponse(int result) {
			this.result = result;
		}

		public int getProcessingResult() {
			return result;
		}
	}

	public static class ConfigrationParametersResponse {
		public final int result, state, maxSize;
		public final String version;

		ConfigrationParametersResponse(int result, int state, int maxSize, String version) {
			this.result = result;
			this.state = state;
			this.maxSize = maxSize;
			this.version = version;
		}
	}

	public static class ResetParametersResponse {
		public final int result, state, maxSize;

		ResetParametersResponse(int result, int state, int maxSize) {
			this.result = result;
			this.state = state;
			this.maxSize = maxSize;
		}
	}

	public static class LoadParametersResponse {
		public final int result, state, dataReceived;

		LoadParametersResponse(int result, int state, int dataReceived) {
			this.result = result;
			this.state = state;
			this.dataReceived = dataReceived;
		}
	}

	/** CB of the card's last answer to the host's (1 or 0x81 approved, 0 declined); -1 until one. */
	public static volatile int cardOutcome = -1;

	/** The reader's EMV configuration (BER-TLV). */
	private static byte[] parameters = new byte[0];

	private final AudioReader reader;

	public EMVProcessor(AudioReader reader) {
		this.reader = reader;
	}

	/** Version: CRC-32 of the configuration loaded. */
	public ConfigrationParametersResponse getConfigrationParameters() throws IOException {
		reader.getSerialNumber();
		CRC32 crc = new CRC32();
		crc.update(parameters);
		return new ConfigrationParametersResponse(RESULT_OK, state(), MAX_SIZE, String.format("%08X", crc.getValue()));
	}

	public ResetParametersResponse resetParameters() throws IOException {
		reader.getSerialNumber();
		parameters = new byte[0];
		return new ResetParametersResponse(RESULT_OK, state(), MAX_SIZE);
	}

	/** Sends the configuration in chunks of at most maxChunk bytes; it is kept if it is valid BER-TLV. */
	public LoadParametersResponse loadParameters(byte[] tlvs, int maxChunk) throws IOException {
		reader.getSerialNumber();
		if (maxChunk <= 0 || maxChunk > MAX_SIZE) {
			return new LoadParametersResponse(RESULT_INVALID_PARAMETER, state(), 0);
		}
		int received = 0;
		for (int offset = 0; offset < tlvs.length; offset += maxChunk) {
			received += Math.min(maxChunk, tlvs.length - offset);
		}
		try {
			BerTlv.createList(tlvs);
		} catch (IllegalArgumentException e) {
			return new LoadParametersResponse(RESULT_INVALID_DATA, state(), received);
		}
		parameters = tlvs.clone();
		return new LoadParametersResponse(RESULT_OK, state(), received);
	}

	public TransactionResponse initEMVProcessing(byte[] initTlvs, EMVProcessorCallback callback) throws IOException {
		reader.getSerialNumber();
		Card card = Card.current();
		if (card == null || !card.chip) {
			throw new AudioReaderException(NO_CARD);
		}
		Map<Tag, byte[]> init = BerTlv.createMap(initTlvs);
		byte[] amountBytes = init.get(new Tag(0x81));
		long amount = 0;
		for (int i = 0; amountBytes != null && i < amountBytes.length; i++) {
			amount = (amount << 8) | (amountBytes[i] & 0xFF);
		}
		byte[] date = init.get(new Tag(0x9A));
		String online = card.emvTlv(amount, date != null ? HexUtil.byteArrayToHexString(date) : "000000");
		Map<String, String> cardData = Card.parseTlv(online);

		byte[] pan = callback.onPanCheckingRequest(BerTlv.listToByteArray(Collections.singletonList(
				EMVProcessorHelper.createTlv(0x5A, cardData.get("5A")))));
		BerTlv accepted = BerTlv.find(pan, 0xCC);
		if (accepted == null || EMVProcessorHelper.decodeInt(accepted.getValue()) != 0) {
			return new TransactionResponse(RESULT_DECLINED);
		}

		byte[] reply = callback.onOnlineProcessingRequest(HexUtil.hexStringToByteArray(online));
		byte[] arc = null, arpc = null;
		boolean scriptFailed = false;
		for (BerTlv tlv : BerTlv.createList(reply)) {
			int tag = tlv.getTag().toIntValue();
			if (tag == 0x8A) {
				arc = tlv.getValue();
			} else if (tag == 0x91) {
				arpc = tlv.getValue();
			} else if (tag == 0xE3) {
				try {
					BerTlv.createList(tlv.getValue());
				} catch (IllegalArgumentException e) {
					scriptFailed = true;
				}
			}
		}
		boolean approved = arc != null && "00".equals(EMVProcessorHelper.decodeAscii(arc));
		if (approved && arpc != null) {
			approved = card.acceptsArpc(cardData.get("9F26"), HexUtil.byteArrayToHexString(arpc), HexUtil.byteArrayToHexString(arc));
		}
		int outcome = !approved ? 0 : scriptFailed ? 0x81 : 0x01;
		cardOutcome = outcome;
		callback.onConfirmOrReverseOnlineRequest(BerTlv.listToByteArray(Collections.singletonList(
				new BerTlv(0xCB, new byte[] { (byte) outcome }))));
		return new TransactionResponse(approved ? RESULT_OK : RESULT_DECLINED);
	}

	private static int state() {
		return parameters.length > 0 ? STATE_CONFIGURED : STATE_NOT_CONFIGURED;
	}
}
