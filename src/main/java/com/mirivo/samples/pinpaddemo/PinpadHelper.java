package com.mirivo.samples.pinpaddemo;

import android.os.SystemClock;

import com.mirivo.pinpad.Pinpad;
import com.mirivo.pinpad.PinpadException;
import com.mirivo.pinpad.rfid.ContactlessCard;
import com.mirivo.pinpad.rfid.RC663;
import com.mirivo.samples.pinpaddemo.utils.StringUtils;

import java.io.IOException;

public class PinpadHelper {
	
	public static final int CARD_NOT_PRESENT = 0x00;
	public static final int CARD_MS = 0x01;
	public static final int CARD_SC = 0x02;
	public static final int CARD_CC = 0x03;

	public static final int TYPE_ALL_CARD = 0x01;
	public static final int TYPE_SWIPE_CARD = 0x02;
	public static final int TYPE_TAP_CARD = 0x03;
	
	private static ContactlessCard contactlessCard = null;

	public static final void initScreen(Pinpad pinpad) throws IOException, PinpadException {
		pinpad.uiInitScreen();
		pinpad.uiKeyboardControl(false);
		if (pinpad.getDisplayHeight() > 32) {
			pinpad.uiOpenTextWindow(0, 0, 16, 4, 1, 0);
		} else {
			pinpad.uiOpenTextWindow(0, 0, 16, 2, 1, 0);
		}
	}

	public static final void clearScreen(Pinpad pinpad) throws PinpadException, IOException {
		pinpad.sysStatusLine(false);
		pinpad.uiStopAnimation(-1);
		pinpad.uiFillScreen(0);
	}

	public static void beepSuccess(Pinpad pinpad) throws PinpadException, IOException {
		pinpad.sysBeep(5300, 500, 50);
		SystemClock.sleep(500);
	}

	public static void beepFailure(Pinpad pinpad) throws PinpadException, IOException {
		pinpad.sysBeep(2000, 100, 100);
		SystemClock.sleep(20);
		pinpad.sysBeep(2000, 100, 100);
		SystemClock.sleep(20);
		pinpad.sysBeep(2000, 100, 100);
		SystemClock.sleep(20);
		pinpad.sysBeep(2000, 100, 100);
		SystemClock.sleep(20);
		pinpad.sysBeep(2000, 100, 100);
		SystemClock.sleep(20);
	}

	public static void beepAttention(Pinpad pinpad) throws PinpadException, IOException {
		pinpad.sysBeep(2000, 250, 50);
		SystemClock.sleep(250);
	}

	public static final void showAborted(Pinpad pinpad) throws PinpadException, IOException {
		clearScreen(pinpad);
		pinpad.uiDrawString("\u0001GIAO DICH\nTU CHOI");
		beepFailure(pinpad);
		SystemClock.sleep(1000);
		initScreen(pinpad);
	}

	public static final void showCanceled(Pinpad pinpad) throws PinpadException, IOException {
		clearScreen(pinpad);
		pinpad.uiDrawString("\u0001GIAO DICH\nTU CHOI");
		beepFailure(pinpad);
		SystemClock.sleep(1000);
		initScreen(pinpad);
	}

	public static final void showSuccessful(Pinpad pinpad) throws PinpadException, IOException {
		clearScreen(pinpad);
		pinpad.uiDrawString("\u0001DANG HOAN TAT\nGIAO DICH...");
		beepSuccess(pinpad);
		SystemClock.sleep(1000);
		initScreen(pinpad);
	}

	public static final void showDenied(Pinpad pinpad) throws PinpadException, IOException {
		clearScreen(pinpad);
		pinpad.uiDrawString("\u0001GIAO DICH\nTU CHOI");
		beepFailure(pinpad);
		SystemClock.sleep(1000);
		initScreen(pinpad);
	}

	public static final void showBusy(Pinpad pinpad) throws PinpadException, IOException {
		clearScreen(pinpad);
		pinpad.uiDrawString("\u0001VUI LONG\nCHO...");
	}
	
	// Checks whether a smart card is in the smart card reader
	public static final boolean isCardAvailable(Pinpad pinpad) throws PinpadException, IOException {
		try {
			pinpad.scCheckCard(0);
			return true;
		} catch (PinpadException e) {
			if (e.getErrorCode() != 8) {
				throw e;
			}
			return false;
		}
	}

	public static final int readKey(Pinpad pinpad) throws PinpadException, IOException {
		pinpad.uiKeyboardControl(true);
		int key = 0;
		try {
			key = pinpad.uiReadKey();
		} catch (PinpadException e) {
			if (e.getErrorCode() != 8) {
				throw e;
			}
			key = 0;
		}
		return key;
	}

	/**
	 * Entering PIN
	 */
	public static final void enterPin(final Pinpad pinpad, String amount) throws PinpadException, IOException, TransactionCanceledException, TransactionAbortedException {
		
		final int[] result = new int[] { -1 };

		if(amount.length() <= 9) {
			pinpad.uiEnterPinAsync(0, 1, 20, '*', amount + " VND\nNHAP PIN:", new Pinpad.PINEntryCompleteListener() {
				@Override
				public void onPINEntryComplete(int code) {
					result[0] = code;
					synchronized (result) {
						result.notify();
					}
				}
			});
		} else {
			pinpad.uiEnterPinAsync(0, 1, 20, '*', amount + "\nNHAP PIN:", new Pinpad.PINEntryCompleteListener() {
				@Override
				public void onPINEntryComplete(int code) {
					result[0] = code;
					synchronized (result) {
						result.notify();
					}
				}
			});
		}

		synchronized (result) {
			try {
				while (result[0] == -1) {
					result.wait();
				}
			} catch (InterruptedException e) {
				// Result stays -1: thrown below as a failure
			}
		}

		if (result[0] != 0) {
			switch (result[0]) {
			case 18:
				throw new TransactionCanceledException("PIN canceled");
			case 9:
				throw new TransactionCanceledException("PIN timeout");
			default:
				throw new PinpadException(result[0]);
			}
		}

	}

	/**
	 * Present magnetic stripe or smart card
	 */
	public static final int presentCard(Pinpad pinpad) throws PinpadException, IOException, TransactionException {
		
		// If card is already in, remove it 
		removeCard(pinpad);

		clearScreen(pinpad);
		pinpad.uiDrawString("\u0001VUI LONG \nCAM/QUET THE");
		
		pinpad.scInit(0, (byte) 5, 0);
		pinpad.msStart();

		final int[] result = new int[] { 0 };

		pinpad.setMagstripeListener(new Pinpad.MagstripeListener() {
			@Override
			public void onMagstripeRead() {
				System.out.println("Magstripe card is read");
				synchronized (result) {
					++result[0];
					result.notify();
				}
			}
		});

		pinpad.setSmartCardListener(new Pinpad.SmartCardListener() {			
			@Override
			public void onSmartCardRemoved() {
				System.out.println("Smart card is removed");
			}
			@Override
			public void onSmartCardInserted() {
				System.out.println("Smart card is inserted");
				synchronized (result) {
					result[0] += CARD_SC;
					result.notify();
				}
			}
		});

		for (;;) {
			int key = readKey(pinpad);
			if (key == 67) {
				pinpad.setMagstripeListener(null);
				pinpad.setSmartCardListener(null);
				throw new TransactionCanceledException("Transaction is canceled by user");
			}
			// Wait for card event
			synchronized (result) {
				try {
					result.wait(100);
				} catch (InterruptedException e) {
					// Ignore
				}
			}
			// Wait for completion (some time for action after event is occurred)
			if ((result[0] & CARD_MS) != 0) {
				synchronized (result) {
					try {
						result.wait(200);
					} catch (InterruptedException e) {
						// Ignore
					}
				}
			}
			if (result[0] != 0) {
				pinpad.setMagstripeListener(null);
				pinpad.setSmartCardListener(null);
				return result[0];
			}
		}
	}
	
	public static final int presentCardByType(Pinpad pinpad, int cardType) throws PinpadException, IOException, TransactionException {

		System.out.println("1. clear screen");
		clearScreen(pinpad);
		pinpad.uiDrawString("\u0001 PLEASE PRESENT\n      CARD");
		System.out.println("2. present card");
		pinpad.scInit(0, (byte) 5, 0);
		pinpad.msStart();

		final int[] result = new int[] { 0 };
		
		if (cardType == TYPE_ALL_CARD || cardType == TYPE_SWIPE_CARD) {
			pinpad.setMagstripeListener(new Pinpad.MagstripeListener() {
				@Override
				public void onMagstripeRead() {
					System.out.println("Magstripe card is read");
					synchronized (result) {
						++result[0];
						result.notify();
					}
				}
			});

			pinpad.setSmartCardListener(new Pinpad.SmartCardListener() {
				@Override
				public void onSmartCardRemoved() {
					System.out.println("Smart card is removed");
				}

				@Override
				public void onSmartCardInserted() {
					System.out.println("Smart card is inserted");
					synchronized (result) {
						result[0] += CARD_SC;
						result.notify();
					}
				}
			});
		}
		
		RC663 rcReader = null;
		if (cardType == TYPE_ALL_CARD || cardType == TYPE_TAP_CARD) {
			try {
				contactlessCard = null;
				rcReader = new RC663(pinpad);
				
				rcReader.setCardListener(new RC663.CardListener() {
					
					@Override
					public void onCardDetect(ContactlessCard card) {
						System.out.println("---onCardDetect----");
						PinpadHelper.contactlessCard = card;
						synchronized (result) {
							result[0] += CARD_CC;
							result.notify();
						}
					}
				});
				rcReader.enable();
			}catch (Exception e) {
				System.out.println("error: " + e.getMessage() + " (device not support NFC)");
				rcReader = null;
			}
		}
		
		for (;;) {
			System.out.println("3. listener action in PR");
			int key = readKey(pinpad);
			if (key == 67) {
				pinpad.setMagstripeListener(null);
				pinpad.setSmartCardListener(null);
				if (rcReader != null) {
					rcReader.disable();
				}
				throw new TransactionCanceledException("Transaction is canceled by user");
			}
			// Wait for card event
			synchronized (result) {
				try {
					result.wait(100);
				} catch (InterruptedException e) {
					// Ignore
				}
			}
			// Wait for completion (some time for action after event is occurred)
			
			if ((result[0] & CARD_MS) != 0) {
				System.out.println("---wait for smart card event----");
				synchronized (result) {
					try {
						result.wait(200);
					} catch (InterruptedException e) {
						// Ignore
					}
				}
			}
			if (result[0] != 0) {
				System.out.println("---end present card-----");
				pinpad.setMagstripeListener(null);
				pinpad.setSmartCardListener(null);
				if (rcReader != null) {
					rcReader.disable();
				}
				return result[0];
			}
		}
	}
	
	public static final int presentCardByTypeCheckCard(Pinpad pinpad, int cardType) throws PinpadException, IOException, TransactionException {

		clearScreen(pinpad);
		pinpad.uiDrawString("\u0001 PLEASE PRESENT\n      CARD");
		pinpad.scInit(0, (byte) 5, 0);
		pinpad.msStart();

		final int[] result = new int[] { 0 };
		
		if (cardType == TYPE_ALL_CARD || cardType == TYPE_SWIPE_CARD) {
			pinpad.setMagstripeListener(new Pinpad.MagstripeListener() {
				@Override
				public void onMagstripeRead() {
					System.out.println("Magstripe card is read");
					synchronized (result) {
						++result[0];
						result.notify();
					}
				}
			});

			pinpad.setSmartCardListener(new Pinpad.SmartCardListener() {
				@Override
				public void onSmartCardRemoved() {
					System.out.println("Smart card is removed");
				}

				@Override
				public void onSmartCardInserted() {
					System.out.println("Smart card is inserted");
					synchronized (result) {
						result[0] |= CARD_SC;
						result.notify();
					}
				}
			});
		}
		
		RC663 rcReader = null;
		if (cardType == TYPE_ALL_CARD || cardType == TYPE_TAP_CARD) {
			try {
				contactlessCard = null;
				rcReader = new RC663(pinpad);
				
				rcReader.setCardListener(new RC663.CardListener() {
					
					@Override
					public void onCardDetect(ContactlessCard card) {
						System.out.println("---onCardDetect----");
						PinpadHelper.contactlessCard = card;
						synchronized (result) {
							result[0] += CARD_CC;
							result.notify();
						}
					}
				});
				rcReader.enable();
			}catch (Exception e) {
				System.out.println("error: " + e.getMessage() + " (device not support NFC)");
				rcReader = null;
			}
		}
		
		for (;;) {
			int key = readKey(pinpad);
			if (key == 67) {
				pinpad.setMagstripeListener(null);
				pinpad.setSmartCardListener(null);
				if (rcReader != null) {
					rcReader.disable();
				}
				throw new TransactionCanceledException("Transaction is canceled by user");
			}
			
			if ((cardType == TYPE_ALL_CARD || cardType == TYPE_SWIPE_CARD) && isCardAvailable(pinpad)) {
				synchronized (result) {
					result[0] |= CARD_SC;
				}
			}
			
			// Wait for card event
			synchronized (result) {
				try {
					result.wait(100);
				} catch (InterruptedException e) {
					// Ignore
				}
			}
			// Wait for completion (some time for action after event is occurred)
			if ((result[0] & CARD_MS) != 0) {
				System.out.println("---wait for smart card event----");
				synchronized (result) {
					try {
						result.wait(200);
					} catch (InterruptedException e) {
						// Ignore
					}
				}
			}
			if (result[0] != 0) {
				System.out.println("---end present card-----");
				pinpad.setMagstripeListener(null);
				pinpad.setSmartCardListener(null);
				if (rcReader != null) {
					rcReader.disable();
				}
				return result[0];
			}
		}
	}

	/**
	 * If card is present in reader, ask user to remove it
	 * 
	 */
	public static final void removeCard(Pinpad pinpad) throws PinpadException, IOException {
		pinpad.scInit(0, (byte) 5, 0);
		if (isCardAvailable(pinpad)) {
			clearScreen(pinpad);
			pinpad.uiDrawString("\u0001VUI LONG\nRUT THE");
			do {
				beepAttention(pinpad);
			} while (isCardAvailable(pinpad));
		}
	}
	

	public static final boolean confirm(Pinpad pinpad, String message)
			throws PinpadException, IOException {
		clearScreen(pinpad);
		pinpad.uiDrawString("\u0001" + message);
		for (;;) {
			int key = readKey(pinpad);
			if (key == 65) {
				return true;
			} else if (key == 67) {
				return false;
			}
			SystemClock.sleep(100);
		}
	}

	public static final int select(Pinpad pinpad, String[] items)
			throws PinpadException, IOException, TransactionAbortedException {

		int h = 1;
		if (pinpad.getDisplayHeight() > 32) {
			h = 3;
		}

		pinpad.sysStatusLine(false);
		pinpad.uiStopAnimation(-1);
		int pos = 0;
		int offs = 0;
		for (boolean redraw = true;;) {
			if (redraw) {
				String line = "\u0001CHON UNG DUNG\f";
				for (int i = offs; i < offs + h && i < items.length; ++i) {
					if (i == pos)
						line += StringUtils.padRight(">" + items[i], 16, ' ')
								.substring(0, 16);
					else
						line += StringUtils.padRight(" " + items[i], 16, ' ')
								.substring(0, 16);
				}
				pinpad.uiFillScreen(0);
				pinpad.uiDrawString(line);
				redraw = false;
			}
			int key = readKey(pinpad);
			switch (key) {
			case 97: // Up
				if (pos > 0)
					--pos;
				redraw = true;
				if (offs > pos)
					--offs;
				break;
			case 98: // Down
				if (pos < items.length - 1)
					++pos;
				redraw = true;
				if (pos - offs >= h)
					++offs;
				break;
			case 65:
				return pos;
			case 67:
				throw new TransactionAbortedException(
						"Selection is canceled by user");
			default:
				SystemClock.sleep(100);
				break;
			}
		}
	}
	
	public static ContactlessCard getContactlessCard() {
		return contactlessCard;
	}
}
