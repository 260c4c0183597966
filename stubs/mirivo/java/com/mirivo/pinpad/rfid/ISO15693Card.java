/*
 * Stand-in for the pinpad SDK's ISO15693Card, which can't be had here (see RC663).
 */
package com.mirivo.pinpad.rfid;

public class ISO15693Card extends ContactlessCard {

	public ISO15693Card(byte[] uid) {
		super(uid);
	}
}
