/*
 * Stand-in for the pinpad SDK's FeliCaCard, which can't be had here (see RC663).
 */
package com.mirivo.pinpad.rfid;

public class FeliCaCard extends ContactlessCard {

	public FeliCaCard(byte[] uid) {
		super(uid);
	}
}
