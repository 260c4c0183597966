/*
 * Stand-in for the pinpad SDK's contactless reader (RC663 front end), which can't be had here.
 * The cards of a run (stubs.card.Card) are inserted or swiped, never tapped, so this reader never
 * detects a card and never calls its listener.
 */
package com.mirivo.pinpad.rfid;

import com.mirivo.pinpad.Pinpad;

import java.io.IOException;

public class RC663 {

	public interface CardListener {
		void onCardDetect(ContactlessCard card);
	}

	public RC663(Pinpad pinpad) {
	}

	public void setCardListener(CardListener listener) {
	}

	public void enable() throws IOException {
	}

	public void disable() throws IOException {
	}
}
