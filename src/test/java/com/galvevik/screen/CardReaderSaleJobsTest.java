/*
 * Drives card sales end to end against TestEnv's fake server: a login, a stub card and a paired
 * reader, the sale screen, and then the Signature screen reached through the intent that the sale
 * screen starts. startPinpadSale and saleIntent are shared with the error tests, so their setup
 * order matters to both: log in, insert the card, pair the pinpad and store its address before the
 * sale screen is built, because the screen opens the device picker at once. Assertions read the
 * server's requests, stored sales, balances, receipts and pushes.
 */
package com.galvevik.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.mpos.pvcombank.TestEnv.last;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import com.mirivo.audioreader.AudioReaderManager;
import com.mirivo.samples.pinpaddemo.DeviceActivity;
import com.mirivo.samples.pinpaddemo.PinpadManager;
import com.ps.mpos.lib.core.control.LibPinpadReaderController;
import com.ps.mpos.lib.core.model.DataPay;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.galvevik.customview.DialogResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import stubs.card.Card;
import vn.mpos.pvcombank.R;
import vn.mpos.pvcombank.TestEnv;

/** Jobs 8c and 8d: a card sale on the Bluetooth pinpad and on the audio-jack reader, then the signature. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderSaleJobsTest {

	/**
	 * SERIAL is the reader serial given to login and pairing; PINPAD is the Bluetooth address that
	 * the picker connects to.
	 */
	static final String SERIAL = "QPOS0001", PINPAD = "00:11:22:AA:BB:CC";
	/**
	 * Card arguments are the PAN, expiry, holder name, chip flag and PIN; the stripe card's PIN
	 * 4321 is the one the audio-reader test posts.
	 */
	static final Card VISA_CHIP = new Card("4111111111111111", "2812", "NGUYEN VAN AN", true, "1234");
	static final Card MASTER_STRIPE = new Card("5555555555554444", "2706", "TRAN THI BICH", false, "4321");

	@Rule
	public TestEnv env = new TestEnv();

	final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void unplugReaders() {
		PinpadManager.getInstance(ctx).disconnect();
		AudioReaderManager.plug(null);
	}

	@Test
	public void chipSaleOnPinpadIsConfirmedAndGoesToSignature() throws Exception {
		InsertCardPinpad screen = startPinpadSale(env, VISA_CHIP, "150000");
		TestEnv.until(screen::isFinishing);

		DataPay pay = toSign(screen);
		assertEquals("150000", pay.getAmount());
		// The PAN reaches the signature screen masked to its first six and last four digits.
		assertEquals("411111XXXXXX1111", pay.getPan());
		assertEquals("VISA", pay.getLabel());
		assertEquals("buyer@example.com", pay.getEmail());
		assertEquals("CONFIRM_EMV_TRANSACTION", last(env.server.requests()).getString("serviceName"));
		assertEquals(103, last(env.server.sales()).getInt("transactionStatus"));
		// The starting balance of 5000000 less the amount shows that the card was debited exactly
		// once.
		assertEquals(5000000 - 150000, env.server.balance(VISA_CHIP.pan));
	}

	@Test
	public void chipSaleOnPinpadCarriesTodaysDate() throws Exception {
		InsertCardPinpad screen = startPinpadSale(env, VISA_CHIP, "150000");
		TestEnv.until(screen::isFinishing);

		// Tag 9A, the EMV transaction date, must match today's date on the test clock in yyMMdd
		// form.
		assertEquals(new SimpleDateFormat("yyMMdd").format(new Date()), Card.parseTlv(paymentEmv().getString("emvTags")).get("9A"));
	}

	@Test
	public void stripeSaleOnPinpadSendsThePinBlockAndGoesToSignature() throws Exception {
		InsertCardPinpad screen = startPinpadSale(env, MASTER_STRIPE, "80000");
		TestEnv.until(screen::isFinishing);

		DataPay pay = toSign(screen);
		assertEquals("555555XXXXXX4444", pay.getPan());
		assertEquals("TRAN THI BICH", pay.getName());
		JSONObject withPin = last(env.server.requests());
		assertEquals("PAYMENT_MAGSTRIPE", withPin.getString("serviceName"));
		// readerType is 2 for the pinpad; the audio-reader test expects 1.
		assertEquals(2, withPin.getInt("readerType"));
		assertFalse(withPin.getString("encryptedPINBlock").isEmpty()); // the server checked it against the card's PIN
		assertEquals(200000 - 80000, env.server.balance(MASTER_STRIPE.pan));
	}

	@Test
	public void stripeSaleOnAudioReaderTakesThePinOnTheServerPage() throws Exception {
		assertEquals("", env.logIn(SERIAL, "merchant01", "123456", 1, 1));
		AudioReaderManager.plug(SERIAL);
		Card.insert(MASTER_STRIPE);
		InsertCardEMVSR screen = Robolectric.buildActivity(InsertCardEMVSR.class, saleIntent(InsertCardEMVSR.class, "50000")).setup().get();
		// Waits until the screen has started the PIN page for a result.
		TestEnv.until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);

		Intent pinPage = shadowOf(screen).getNextStartedActivity();
		EnterPinPad page = Robolectric.buildActivity(EnterPinPad.class, pinPage).setup().get();
		// what the page does when the customer types the PIN: post it, then call Android.Done()
		Uri url = Uri.parse(pinPage.getStringExtra("url"));
		// clearQuery strips the page URL's parameters so the form goes to the bare endpoint, with
		// transactionID copied over from the URL.
		post(url.buildUpon().clearQuery().toString(), "transactionID=" + url.getQueryParameter("transactionID") + "&pin=4321");
		((EnterPinPad.WebAppInterface) shadowOf(page.wv).getJavascriptInterface("Android")).Done();
		// Delivers the page's result to the sale screen as onActivityResult would, after which the
		// sale screen finishes.
		TestEnv.handBackResult(screen, pinPage, page);
		TestEnv.until(screen::isFinishing);

		DataPay pay = toSign(screen);
		assertEquals("50000", pay.getAmount());
		assertEquals(last(env.server.sales()).getString("transactionID"), pay.getTxId());
		assertEquals(1, last(env.server.requests()).getInt("readerType"));
		assertEquals(200000 - 50000, env.server.balance(MASTER_STRIPE.pan));
	}

	@Test
	public void signatureConfirmSignsTheSaleAndSendsTheReceipt() throws Exception {
		InsertCardPinpad sale = startPinpadSale(env, MASTER_STRIPE, "80000");
		TestEnv.until(sale::isFinishing);
		Signature screen = Robolectric.buildActivity(Signature.class, shadowOf(sale).getNextStartedActivity()).setup().get();

		// Continue without any stroke only raises a toast; a single ACTION_DOWN is then enough to
		// count as signed, since SignatureView draws a tap as a dot.
		screen.findViewById(R.id.v_continue).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.PAYMENT_VERIFY_SIGNATURE_MSG), ShadowToast.getTextOfLatestToast()); // not signed yet
		screen.findViewById(R.id.signatureView1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		screen.findViewById(R.id.v_continue).performClick();
		TestEnv.until(() -> screen.getFragmentManager().findFragmentByTag(DialogResult.class.getName()) != null);

		JSONObject signed = last(env.server.sales());
		// Signing moves the stored status from 103 to 100 and sets both the signed and tcAdvice
		// flags.
		assertEquals(100, signed.getInt("transactionStatus"));
		assertTrue(signed.getBoolean("signed"));
		assertTrue(signed.getBoolean("tcAdvice"));
		// The customer's receipt goes out first and the merchant's copy last.
		assertEquals("buyer@example.com", env.server.receipts().get(0).getString("email"));
		assertEquals("shop01@example.com", last(env.server.receipts()).getString("email")); // the merchant's copy
		assertEquals(1, env.server.pushes().size());
	}

	@Test
	public void chipSaleOnThePinpadControllerSendsAnAfternoonTimeAsItIs() throws Exception {
		// The old zone is kept for the finally block; the offset chosen next makes local time
		// 14:xx: at UTC hour 3, floorMod(14-3+12, 24)-12 gives 11, so UTC+11, and the +12/-12
		// keeps the offset within -12 to +11.
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is now 14:xx
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(14 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12)));
		LibPinpadReaderController pinpad = null;
		try {
			assertEquals("", env.logIn(SERIAL, "merchant01", "123456", 2, 1));
			PrefLibTV.setEzpk(ctx, "00112233445566778899AABBCCDDEEFF"); // the PIN key the login screen keeps
			Card.insert(VISA_CHIP);
			TestEnv.pairReader(PINPAD, SERIAL);
			PinpadManager.getInstance(ctx).connect(PINPAD);
			Intent sale = new Intent(ctx, ActivityInsertCard.class).putExtra("mp.it.V_AMOUNT", "150000").putExtra("mp.it.V_UDID", "U1");
			ActivityInsertCard screen = Robolectric.buildActivity(ActivityInsertCard.class, sale).setup().get();
			pinpad = new LibPinpadReaderController(screen, sale, null, screen);
			pinpad.initPinpadReader();
			TestEnv.until(() -> paymentEmv() != null);

			JSONObject emv = paymentEmv();
			String time = Card.parseTlv(emv.getString("emvTags")).get("9F21");
			// 15 is also accepted in case the hour rolls over between setting the zone and
			// building the tags.
			assertTrue(time, time.startsWith("14") || time.startsWith("15"));
		} finally {
			// The default zone is shared by the whole JVM, so it is restored and the controller
			// released even when an assertion fails.
			TimeZone.setDefault(zone);
			if (pinpad != null) pinpad.destroyPR();
		}
	}

	// ---- the run ----

	private JSONObject paymentEmv() {
		// The first PAYMENT_EMV request or null, so that callers can poll for it.
		return env.server.requests().stream().filter(r -> "PAYMENT_EMV".equals(r.optString("serviceName"))).findFirst().orElse(null);
	}

	static Intent saleIntent(Class<? extends Activity> screen, String amount) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("amount", amount)
				.putExtra("udid", "UDID-" + amount).putExtra("description", "Coffee beans").putExtra("email", "buyer@example.com");
	}

	/** Logs in, then starts the pinpad sale; its picker connects the paired pinpad last used. */
	static InsertCardPinpad startPinpadSale(TestEnv env, Card card, String amount) throws Exception {
		assertEquals("", env.logIn(SERIAL, "merchant01", "123456", 2, 1));
		Card.insert(card);
		TestEnv.pairReader(PINPAD, SERIAL);
		PrefLibTV.setBluetoothAddress(RuntimeEnvironment.getApplication(), PINPAD);
		InsertCardPinpad screen = Robolectric.buildActivity(InsertCardPinpad.class, saleIntent(InsertCardPinpad.class, amount)).setup().get();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		DeviceActivity picker = Robolectric.buildActivity(DeviceActivity.class, pick).setup().get();
		// The picker finishes once it has connected; its result is then delivered to the sale
		// screen.
		TestEnv.until(picker::isFinishing);
		TestEnv.handBackResult(screen, pick, picker);
		return screen;
	}

	static DataPay toSign(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(Signature.class.getName(), next.getComponent().getClassName());
		// The signature screen receives the sale as a Serializable DataPay under
		// mp.it.DATA_PAY_MP.
		return (DataPay) next.getSerializableExtra("mp.it.DATA_PAY_MP");
	}

	private static void post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(form.getBytes());
		}
		// Asserts HTTP 200; getResponseCode completes the exchange after the body stream is
		// closed.
		assertEquals(200, c.getResponseCode());
	}
}
