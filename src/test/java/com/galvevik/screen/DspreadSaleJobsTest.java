/*
 * Runs whole sales through the UI as a user would: login through TestEnv, start-payment on home,
 * the amount typed on the keypad, the card screen, the reader's signature pad, and the result
 * dialog whose message each test reads. The server-side effects are then checked through TestEnv's
 * fake server: the order of service calls, stored sales and their statuses, balances, receipts,
 * pushes and reversal requests.
 */
package com.galvevik.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.common.ReversalTransactionController.DialogReversal;
import com.galvevik.customview.DialogResult;
import com.ps.mpos.lib.core.model.LibError;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import stubs.card.Card;
import vn.mpos.pvcombank.R;
import vn.mpos.pvcombank.TestEnv;

/** Jobs 8, 8b, 9, 10, 11 and 31: a card sale on the Dspread reader from home to its end. */
@RunWith(RobolectricTestRunner.class)
public class DspreadSaleJobsTest {

	@Rule
	public TestEnv env = new TestEnv();

	@Test
	public void job8_9_10_31_chipSaleIsSignedThenReceiptsAndNoticeGoOut() throws Exception {
		Card.insert(new Card("4111111111111111", "2812", "NGUYEN VAN AN", true, "1234"));
		ActivityInsertCard sale = startSale("150000", "Cà phê sữa", "an@example.com");
		TestEnv.signOnSignaturePad(sale);
		String shown = resultText(sale);

		JSONObject x = env.server.sales().get(0);
		assertEquals(sale.getString(R.string.SALES_DETAIL_TRANS_ID) + " " + x.getString("transactionID"), shown);
		assertEquals(100, x.getInt("transactionStatus"));
		assertTrue(x.getBoolean("signed") && x.getBoolean("tcAdvice"));
		// The accented description is sent without its diacritics.
		assertEquals("Ca phe sua", x.getString("itemDescription"));
		// services drops the first request on that path; the two SEND_RECEIPT calls are the
		// customer's receipt and then the merchant's.
		assertEquals("[PAYMENT_EMV, CONFIRM_EMV_TRANSACTION, CONFIRM_PAYMENT, TC_ADVICE, SEND_RECEIPT, SEND_RECEIPT]", services("/softpay/s", 1));
		assertEquals("an@example.com", env.server.receipts().get(0).getString("email"));
		assertEquals("shop01@example.com", env.server.receipts().get(1).getString("email"));
		// The push carries the success text followed by the amount and currency.
		assertEquals(sale.getString(R.string.notify_pay_success) + " 150000 VND", env.server.pushes().get(0).getString("payload"));
	}

	@Test
	public void job8_stripeSaleAsksThePinOnTheReader() throws Exception {
		Card.insert(new Card("5555555555554444", "2706", "TRAN THI BICH", false, "4321"));
		ActivityInsertCard sale = startSale("80000", "", "");
		TestEnv.signOnSignaturePad(sale);
		resultText(sale);

		List<JSONObject> sent = env.server.requests().stream().filter(r -> "PAYMENT_MAGSTRIPE".equals(r.optString("serviceName"))).collect(Collectors.toList());
		assertEquals(2, sent.size());
		// Two PAYMENT_MAGSTRIPE calls: the first without a PIN block, the second with the PIN
		// taken on the reader.
		assertTrue(sent.get(0).optString("encryptedPINBlock").isEmpty() && !sent.get(1).getString("encryptedPINBlock").isEmpty());
		assertEquals(100, env.server.sales().get(0).getInt("transactionStatus"));
		assertEquals(200000 - 80000, env.server.balance("5555555555554444"));
		assertEquals(1, env.server.receipts().size());   // no customer e-mail: the merchant's copy only
	}

	@Test
	public void job8b_cardOfTheOtherAcquirerIsSoldThereAndRecordedAtTheBank() throws Exception {
		Card.insert(new Card("9704000000000018", "2912", "PHAM THI DUNG", true, "2468"));
		ActivityInsertCard sale = startSale("300000", "", "");
		TestEnv.signOnSignaturePad(sale);
		String shown = resultText(sale);

		List<JSONObject> sales = env.server.sales();
		JSONObject stb = sales.get(0), bank = sales.get(1);
		// The first stored sale is under the prefixed user ID and the second under the merchant's
		// own, sharing one transactionID with trxType 4; only UPDATE_TRANSACTION_STATUS follows,
		// with no confirm or receipts.
		assertEquals("mp_merchant01", stb.getString("userID"));
		assertEquals(100, stb.getInt("transactionStatus"));
		assertEquals("merchant01", bank.getString("userID"));
		assertEquals(stb.getString("transactionID"), bank.getString("transactionID"));
		assertEquals("4", bank.getString("trxType"));
		assertEquals(sale.getString(R.string.SALES_DETAIL_TRANS_ID) + " " + stb.getString("transactionID"), shown);
		assertEquals("[PAYMENT_EMV, UPDATE_TRANSACTION_STATUS]", services("/softpay/s", 1));
	}

	@Test
	public void job8_expiredCardShowsTheServersDecline() throws Exception {
		Card.insert(new Card("4000000000000002", "2001", "PHAM MINH DUC", true, "1111"));
		ActivityInsertCard sale = startSale("50000", "", "");
		String shown = resultText(sale);

		// A decline is shown as the error word, the code and LibError's text for it, and no sale
		// is stored.
		assertEquals(sale.getString(R.string.error) + " 54: " + LibError.getErrorMsg(54, sale), shown);
		assertTrue(env.server.sales().isEmpty());
	}

	@Test
	public void job11_cardDeclinesAfterApprovalSoTheSaleIsVoidedAndAReversalAsked() throws Exception {
		// the chip holds another holder name than the issuer's record: the issuer's ARPC fails the card's check
		Card.insert(new Card("4111111111111111", "2812", "NGUYEN VAN A", true, "1234"));
		ActivityInsertCard sale = startSale("120000", "", "");
		DialogReversal reversal = (DialogReversal) TestEnv.waitFragment(sale, DialogResult.class.getName(), DialogReversal.class);
		// The stored status of 101 and the untouched balance of 5000000 are checked before the
		// user answers the dialog.
		assertEquals(101, env.server.sales().get(0).getInt("transactionStatus"));
		assertEquals(5000000, env.server.balance("4111111111111111"));

		EditText phone = (EditText) reversal.getView().findViewById(R.id.phone);
		// A four-digit number is rejected with a toast, and a ten-digit one then goes through.
		phone.setText("0912");
		reversal.getView().findViewById(R.id.v_continue).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sale.getString(R.string.error_wrong_mobile), ShadowToast.getTextOfLatestToast());
		phone.setText("0912345678");
		reversal.getView().findViewById(R.id.v_continue).performClick();
		// Scheduled timers run while the test waits for both the screen to finish and the push to
		// arrive.
		TestEnv.untilWithTimersRunning(() -> sale.isFinishing() && !env.server.pushes().isEmpty());
		assertEquals(sale.getString(R.string.notify_pay_void_fail) + " 120000 VND", env.server.pushes().get(0).getString("payload"));
		JSONObject asked = env.server.reversals().get(0);
		assertEquals("0912345678", asked.getString("passengerMobile"));
		assertEquals(env.server.sales().get(0).getString("transactionID"), asked.getString("txId"));
		assertEquals(sale.getString(R.string.alert_contact_soon), ShadowToast.getTextOfLatestToast());
		// After the reversal request, the app returns to the login screen.
		assertEquals(ActivityLogin.class.getName(), shadowOf(sale).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void job9_infoTextColorSetOnTheReaderColorsTheSignaturePad() throws Exception {
		Card.insert(new Card("4111111111111111", "2812", "NGUYEN VAN AN", true, "1234"));
		ActivityInsertCard sale = startSale("150000", "", "");
		// The color is set after the card screen is up but before the pad appears, and it must
		// still reach the pad's amount text.
		sale.dspreadControl.setINFO_TEXT_COLOR(R.color.blue_pvc);
		View pad = TestEnv.waitFragment(sale, "DialogSignature", Fragment.class).getView();
		TextView amount = pad.findViewById(com.ps.mpos.lib.core.R.id.amount);
		assertEquals(sale.getColor(R.color.blue_pvc), amount.getCurrentTextColor());
	}

	@Test
	public void job9_signedWithTheConnectionGoneTheSaleEndsWithAnAnswer() throws Exception {
		Card.insert(new Card("4111111111111111", "2812", "NGUYEN VAN AN", true, "1234"));
		ActivityInsertCard sale = startSale("150000", "", "");
		TestEnv.waitFragment(sale, "DialogSignature", Fragment.class);
		ConnectivityManager cm = sale.getSystemService(ConnectivityManager.class);
		// Removing both network types makes the device look offline once the pad is shown, so
		// signing ends with the timeout message.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		TestEnv.signOnSignaturePad(sale);
		assertEquals(sale.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), resultText(sale));
	}

	// ---- the screens, as the app opens them ----

	private static final int[] KEYS = {R.id.Button11, R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04,
			R.id.Button05, R.id.Button06, R.id.Button07, R.id.Button08, R.id.Button09};

	/** Logged in, home's start-payment, the amount on the keypad, description and e-mail; pay opens the card screen. */
	private ActivityInsertCard startSale(String amount, String desc, String email) {
		ActivityHomeEnter enter = Robolectric.buildActivity(ActivityHomeEnter.class, homeEnterIntent()).setup().get();
		// KEYS is indexed by digit: '0' maps to Button11 and '7' maps to Button07 through c - '0';
		// an amount with a non-digit character would index outside the array.
		for (char c : amount.toCharArray()) enter.findViewById(KEYS[c - '0']).performClick();
		((EditText) enter.findViewById(R.id.edt_description)).setText(desc);
		((EditText) enter.findViewById(R.id.edt_email)).setText(email);
		TestEnv.allowLocation(true, true);
		enter.findViewById(R.id.pay_now).performClick();
		// The card screen is started for a result, and that intent is reused to build it.
		Intent next = shadowOf(enter).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ActivityInsertCard.class, next).setup().get();
	}

	/** Logs in on the login screen with the reader chosen in its picker, then taps start-payment on home. */
	private static Intent homeEnterIntent() {
		ActivityMain home = TestEnv.homeAfterMerchantLogin();
		// Idling the main looper lets home finish its posted setup work before start-payment is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.start_payment).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	/** The message on the result dialog that ends the sale. */
	private static String resultText(Activity sale) {
		// Waits for the result dialog fragment, found by its class-name tag.
		View dialog = TestEnv.waitFragment(sale, DialogResult.class.getName(), DialogResult.class).getView();
		return ((TextView) dialog.findViewById(R.id.tv_error)).getText().toString();
	}

	private String services(String path, int skip) {
		// Keeps requests whose _path ends with path, drops the first skip of them and returns
		// their serviceName values in order, in List.toString form.
		return env.server.requests().stream().filter(r -> r.optString("_path").endsWith(path)).skip(skip)
				.map(r -> r.optString("serviceName")).collect(Collectors.toList()).toString();
	}
}
