/*
 * Stand-in for the pinpad SDK's STSRICard, which can't be had here (see RC663).
 */
package com.mirivo.pinpad.rfid;

public class STSRICard extends ContactlessCard {

	public STSRICard(byte[] uid) {
		super(uid);
	}
}
