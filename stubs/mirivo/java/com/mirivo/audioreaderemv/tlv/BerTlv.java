/*
 * Stand-in for the audio-reader EMV SDK's BER-TLV element, which can't be had here: it encodes and
 * parses BER-TLV (multi-byte tags, short and long lengths, 00 padding between elements). Malformed
 * data fail with IllegalArgumentException.
 */
package com.mirivo.audioreaderemv.tlv;

import com.mirivo.audioreaderemv.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BerTlv {

	private final Tag tag;
	private final byte[] value;

	public BerTlv(int tag, byte[] value) {
		this.tag = new Tag(tag);
		this.value = value;
	}

	public Tag getTag() {
		return tag;
	}

	public byte[] getValue() {
		return value;
	}

	public String getValueAsHexString() {
		return HexUtil.byteArrayToHexString(value);
	}

	public static List<BerTlv> createList(byte[] data) {
		List<BerTlv> list = new ArrayList<BerTlv>();
		int i = 0;
		while (i < data.length) {
			if (data[i] == 0) {
				i++;
				continue;
			}
			int tag = data[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				do {
					check(i < data.length);
					tag = (tag << 8) | (data[i] & 0xFF);
				} while ((data[i++] & 0x80) != 0);
			}
			check(i < data.length);
			int length = data[i++] & 0xFF;
			if (length > 0x80) {
				int n = length & 0x7F;
				check(n <= 3 && i + n <= data.length);
				length = 0;
				while (n-- > 0) {
					length = (length << 8) | (data[i++] & 0xFF);
				}
			}
			check(length != 0x80 && i + length <= data.length);
			byte[] value = new byte[length];
			System.arraycopy(data, i, value, 0, length);
			i += length;
			list.add(new BerTlv(tag, value));
		}
		return list;
	}

	public static Map<Tag, byte[]> createMap(byte[] data) {
		Map<Tag, byte[]> map = new LinkedHashMap<Tag, byte[]>();
		for (BerTlv tlv : createList(data)) {
			map.put(tlv.tag, tlv.value);
		}
		return map;
	}

	/** The first top-level element with this tag, or null. */
	public static BerTlv find(byte[] data, int tag) {
		for (BerTlv tlv : createList(data)) {
			if (tlv.tag.toIntValue() == tag) {
				return tlv;
			}
		}
		return null;
	}

	public static byte[] listToByteArray(List<BerTlv> list) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (BerTlv tlv : list) {
			byte[] t = tlv.tag.toBytes();
			out.write(t, 0, t.length);
			int n = tlv.value.length;
			if (n > 0xFF) {
				out.write(0x82);
				out.write(n >> 8);
			} else if (n > 0x7F) {
				out.write(0x81);
			}
			out.write(n);
			out.write(tlv.value, 0, n);
		}
		return out.toByteArray();
	}

	private static void check(boolean ok) {
		if (!ok) {
			throw new IllegalArgumentException("Malformed BER-TLV data");
		}
	}
}
