/*
 * Stand-in for the pinpad SDK's ISO14443Card, which can't be had here (see RC663).
 */
package com.mirivo.pinpad.rfid;

public class ISO14443Card extends ContactlessCard {

	public ISO14443Card(byte[] uid) {
		super(uid);
	}
}
