/*
 * Stand-in for the audio-reader EMV SDK's BER-TLV tag, which can't be had here: a tag number
 * (e.g. 0x9F12), equal to another of the same number.
 */
package com.mirivo.audioreaderemv.tlv;

public class Tag {

	private final int value;

	public Tag(int value) {
		this.value = value;
	}

	public int toIntValue() {
		return value;
	}

	/** Bit 6 of the tag's first byte. */
	public boolean isConstructed() {
		int first = value;
		while (first > 0xFF) {
			first >>>= 8;
		}
		return (first & 0x20) != 0;
	}

	byte[] toBytes() {
		int n = value > 0xFFFFFF ? 4 : value > 0xFFFF ? 3 : value > 0xFF ? 2 : 1;
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (value >>> (8 * (n - 1 - i)));
		}
		return b;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tag && ((Tag) o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}
}
