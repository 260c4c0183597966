/*
 * Robolectric tests drive a sale through the shared TestEnv rule, whose fake server records
 * requests, sales and balances, and through stubbed readers and cards; each test then checks what
 * the server never received or recorded. The setup helpers, card constants and serial come from
 * CardReaderSaleJobsTest, so changes there reach these tests as well. The After hook disconnects
 * the pinpad and unplugs the audio reader because both are held by static managers that would
 * otherwise carry a connection into the next test.
 */
package com.galvevik.screen;

import static com.galvevik.screen.CardReaderSaleJobsTest.MASTER_STRIPE;
import static com.galvevik.screen.CardReaderSaleJobsTest.SERIAL;
import static com.galvevik.screen.CardReaderSaleJobsTest.VISA_CHIP;
import static com.galvevik.screen.CardReaderSaleJobsTest.saleIntent;
import static com.galvevik.screen.CardReaderSaleJobsTest.startPinpadSale;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.mpos.pvcombank.TestEnv.last;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvevik.customview.DialogResult;
import com.galvevik.customview.MyDialog;
import com.mirivo.audioreader.AudioReaderManager;
import com.mirivo.audioreaderemv.backend.EMVProcessor;
import com.mirivo.pinpad.Pinpad;
import com.mirivo.samples.pinpaddemo.PinpadManager;
import com.ps.mpos.lib.core.control.LibAudioReaderController;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.core.model.PrefLibTV;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.card.Card;
import vn.mpos.pvcombank.R;
import vn.mpos.pvcombank.TestEnv;

/** What stops a sale on the pinpad or the audio reader: the card pulled out, the PIN cancelled, the server's decline, missing terminal tags, the user's cancel. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderSaleErrorsTest {

	@Rule
	public TestEnv env = new TestEnv();

	@After
	public void disconnect() {
		PinpadManager.getInstance(RuntimeEnvironment.getApplication()).disconnect();
		AudioReaderManager.plug(null);
	}

	@Test
	public void cardPulledOutBeforeTheServerAnswersLeavesTheChipSaleUnconfirmed() throws Exception {
		InsertCardPinpad screen = startPinpadSale(env, VISA_CHIP, "150000");
		// the server gets the sale; its answer waits on the main looper while the customer pulls the card
		for (int i = 0; i < 1500 && !sent("PAYMENT_EMV"); i++) {
			// Each pass idles the main looper so the sale request goes out; at most 1500 passes of
			// 10 ms, about 15 seconds, ending as soon as PAYMENT_EMV is recorded.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Card.insert(null) takes the card out while the server's answer is still queued on the
		// looper.
		Card.insert(null);
		TestEnv.until(screen::isFinishing);

		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(sent("CONFIRM_EMV_TRANSACTION"));
		assertEquals(103, last(env.server.sales()).getInt("transactionStatus")); // for the reversal at the next login
	}

	@Test
	public void pinCancelledOnThePinpadEndsTheStripeSaleUnpaid() throws Exception {
		// Queues the stub pinpad's answer to the next PIN prompt: a result code with no PIN here,
		// and code 0 with a typed PIN in the next test.
		Pinpad.nextPinEntry(18, null);
		InsertCardPinpad screen = startPinpadSale(env, MASTER_STRIPE, "80000");
		TestEnv.until(screen::isFinishing);

		assertNull(shadowOf(screen).getNextStartedActivity());
		// No PIN block in the last request and no stored sale show that the sale stopped before
		// any payment.
		assertFalse(last(env.server.requests()).has("encryptedPINBlock"));
		assertTrue(env.server.sales().isEmpty());
	}

	@Test
	public void wrongPinIsDeclinedByTheServerAndTheScreenCloses() throws Exception {
		// 9999 is not the card's PIN; the expected dialog text is the invalid-transaction string,
		// a newline, the error word, code 55 and LibError's text for that code.
		Pinpad.nextPinEntry(0, "9999");
		InsertCardPinpad screen = startPinpadSale(env, MASTER_STRIPE, "80000");
		TestEnv.until(() -> ShadowDialog.getLatestDialog() instanceof MyDialog);

		Dialog declined = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.invalid_transaction) + "\n" + screen.getString(R.string.error) + " 55: "
				+ LibError.getErrorMsg(55, screen), ((TextView) declined.findViewById(R.id.txtDesDialog)).getText().toString());
		declined.findViewById(R.id.btnDialogOk).performClick();
		assertTrue(screen.isFinishing());
		assertTrue(env.server.sales().isEmpty());
		// The balance still at its starting 200000 shows that nothing was debited.
		assertEquals(200000, env.server.balance(MASTER_STRIPE.pan));
	}

	@Test
	public void chipSaleTheServerDeclinesOnTheAudioReaderIsDeclinedOnTheCardToo() throws Exception {
		// An empty string from logIn is success; the fourth argument is 1 in the audio-reader
		// tests and 2 in the pinpad ones.
		assertEquals("", env.logIn(SERIAL, "merchant01", "123456", 1, 1));
		AudioReaderManager.plug(SERIAL);
		Card.insert(new Card("4000000000000002", "2001", "LE VAN CU", true, "1111")); // expired: the server declines it
		// cardOutcome is reset to -1 so the wait below can tell when the card has given its own
		// verdict, which is then asserted to be 0.
		EMVProcessor.cardOutcome = -1;
		Intent sale = new Intent(RuntimeEnvironment.getApplication(), ActivityInsertCard.class).putExtra("mp.it.V_AMOUNT", "50000").putExtra("mp.it.V_UDID", "U1");
		ActivityInsertCard screen = Robolectric.buildActivity(ActivityInsertCard.class, sale).setup().get();
		new LibAudioReaderController(screen, sale, screen.itfUpdateViewAR, screen).readEMSRCard();
		View shown = TestEnv.waitFragment(screen, DialogResult.class.getName(), DialogResult.class).getView();
		TestEnv.until(() -> EMVProcessor.cardOutcome != -1);
		AudioReaderManager.plug(null);

		assertEquals(screen.getString(R.string.error) + " 54: " + LibError.getErrorMsg(54, screen), ((TextView) shown.findViewById(R.id.tv_error)).getText().toString());
		assertEquals(0, EMVProcessor.cardOutcome); // the card declines too
		assertFalse(sent("VOID_FAILED_TRANSACTION"));
	}

	@Test
	public void missingTerminalTagsAbortTheChipSale() throws Exception {
		InsertCardPinpad screen = startPinpadSale(env, VISA_CHIP, "150000");
		// An empty tag config makes the chip read abort before anything reaches the server.
		PrefLibTV.setTagConfig(screen, ""); // before the card goes in
		TestEnv.until(screen::isFinishing);

		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(sent("PAYMENT_EMV"));
	}

	@Test
	public void cancelWhileTheChipSaleGoesOnlineFreesTheAudioReader() throws Exception {
		assertEquals("", env.logIn(SERIAL, "merchant01", "123456", 1, 1));
		AudioReaderManager.plug(SERIAL);
		InsertCardEMVSR screen = Robolectric.buildActivity(InsertCardEMVSR.class, saleIntent(InsertCardEMVSR.class, "150000")).setup().get();
		Card.insert(VISA_CHIP);
		// the reader asks to go online; the request waits on the main looper while the user cancels
		for (int i = 0; i < 1500 && !screen.mFlagSupport; i++) Thread.sleep(10);
		// Back is pressed after waiting up to about 15 seconds for mFlagSupport; the confirmation
		// dialog it raises is accepted on the next line.
		screen.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
		// This thread only takes the screen's monitor, so it can finish only once the reader
		// session has released it; waiting for it to die proves the cancel freed the reader.
		Thread nextRead = new Thread(() -> {
			synchronized (screen) { // what a reader session holds
			}
		});
		nextRead.start();
		TestEnv.until(() -> !nextRead.isAlive());

		assertFalse(sent("PAYMENT_EMV"));
	}

	/**
	 * True if any recorded request carries that serviceName; optString gives an empty string
	 * rather than throwing for requests without one.
	 */
	private boolean sent(String service) throws Exception {
		for (JSONObject r : env.server.requests()) {
			if (service.equals(r.optString("serviceName"))) return true;
		}
		return false;
	}
}
