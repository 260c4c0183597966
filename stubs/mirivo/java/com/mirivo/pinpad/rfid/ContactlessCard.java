/*
 * Stand-in for the pinpad SDK's contactless card, which can't be had here (see RC663).
 */
package com.mirivo.pinpad.rfid;

public class ContactlessCard {

	public final byte[] uid;

	public ContactlessCard(byte[] uid) {
		this.uid = uid;
	}
}
