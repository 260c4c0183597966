/*
 * Stand-in for the pinpad SDK's EMV application entry, which can't be had here (see Pinpad).
 */
package com.mirivo.pinpad.emv;

public class EMVApplication {

	private final byte[] aid;
	private final String label;

	public EMVApplication(byte[] aid, String label, int priority) {
		this.aid = aid;
		this.label = label;
	}

	public byte[] getAID() {
		return aid;
	}

	public String getLabelString() {
		return label;
	}
}
