/*
 * Stand-in for the audio-reader EMV SDK's callback, which can't be had here (see EMVProcessor).
 * Each call carries BER-TLV data and runs on the thread that called initEMVProcessing.
 */
package com.mirivo.audioreaderemv.backend;

public interface EMVProcessorCallback {

	/** E1 with one E4 per candidate; answer C5 with the index chosen (FF: none). */
	byte[] onCardHolderSelectionRequest(byte[] data);

	/** 5A; answer CC 00 to accept the PAN. */
	byte[] onPanCheckingRequest(byte[] data);

	/** The card's online data; answer the host's reply (8A, 91, E3 scripts). */
	byte[] onOnlineProcessingRequest(byte[] data);

	/** CB: 1 approved, 81 approved with a script failure, 0 declined by the card. */
	void onConfirmOrReverseOnlineRequest(byte[] data);
}
