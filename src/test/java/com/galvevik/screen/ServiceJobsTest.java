/*
 * Walks each payment service from its entry screen up to the start of the sale screen. Each test
 * checks both the extras handed to the sale screen and the requests the stub server received,
 * looked up by serviceName with last. Store flags in DataStoreApp, or a DataIntegrated set on the
 * application, switch a service on before its screen is built. The partner-order and card-code
 * tests go on through sale and then wait for the result dialog and the request sent after the
 * sale. serviceScreensReady runs before every test.
 */
package com.galvevik.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.mpos.pvcombank.TestEnv.press;
import static vn.mpos.pvcombank.TestEnv.select;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvevik.common.DataStoreApp;
import com.galvevik.common.MyApplication;
import com.galvevik.common.obj.DataFromPartner;
import com.galvevik.common.obj.DataIntegrated;
import com.galvevik.customview.DialogResult;
import com.ps.mpos.lib.core.model.PrefLibTV;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.card.Card;
import stubs.server.StubServer;
import vn.mpos.pvcombank.R;
import vn.mpos.pvcombank.TestEnv;

/**
 * Jobs 19 (installment), 20 (cashback), 21 (partner order by its code), 22 (mobile card services)
 * and 23 (utility bills), each from its own screen up to the sale screen; 21 and 22 run the sale,
 * which their own post-sale requests follow.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

	@Rule
	public TestEnv env = new TestEnv();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void locationOn() {
		TestEnv.serviceScreensReady();
	}

	@Test
	public void installmentPlanIsPreparedOnTheServerBeforeTheSale() {
		DataStoreApp store = new DataStoreApp(app);
		store.createHaveInstallment(true);
		// One plan, INS3M, with a minAmount of 3000000; the amount typed later, 3500000, is above
		// it.
		store.createDataInstallment("[{\"installmentOutId\":\"INS3M\",\"period\":\"3\",\"bankName\":\"Example Bank\",\"bankId\":\"EXB\","
				+ "\"minAmount\":\"3000000\",\"bankLongName\":\"Public Bank\",\"logo\":\"\"}]");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.v_installment).performClick();
		ActivityInstallment plan = Robolectric.buildActivity(ActivityInstallment.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Continue is pressed only once the month spinner has its first entry selected.
		TestEnv.until(() -> ((Spinner) plan.findViewById(R.id.spn_month)).getSelectedItemPosition() == 0);
		plan.findViewById(R.id.btn_continue).performClick();

		ActivityHomeEnter enter = Robolectric.buildActivity(ActivityHomeEnter.class, shadowOf(plan).getNextStartedActivity()).setup().get();
		// These key presses make up the 3500000 the assertions expect; the phone number goes into
		// the same account field that the cashback test uses for its user name.
		press(enter, R.id.Button03, R.id.Button05, R.id.Button10, R.id.Button10, R.id.Button11);
		((EditText) enter.findViewById(R.id.edt_acc_gowow)).setText("0912345678");
		enter.findViewById(R.id.pay_now).performClick();
		Intent sale = TestEnv.nextStartedActivity(enter);

		// The prepare request carries the plan id, the amount and the phone number, and its udid
		// is passed on to the sale, which ties the sale to the prepared record.
		JSONObject info = last("PREPARE_TRANSACTION").optJSONObject("installmentInfo");
		assertEquals("INS3M 3500000 0912345678", info.optString("installmentOutId") + " " + info.optString("amount") + " " + info.optString("customerMobile"));
		assertEquals("INS3M", sale.getStringExtra("mp.it.installment_out_id"));
		assertEquals(last("PREPARE_TRANSACTION").optString("udid"), sale.getStringExtra("mp.it.V_UDID"));
		assertEquals("3500000", sale.getStringExtra("mp.it.V_AMOUNT"));
		assertEquals("INSTALLMENT-", sale.getStringExtra("mp.it.V_DESCRIPTION"));
	}

	@Test
	public void cashbackAccountIsSentWithTheAmountBeforeTheSale() {
		DataStoreApp store = new DataStoreApp(app);
		store.createHaveCashback(true);
		store.createCashBackId("CB5");
		ActivityHomeEnter enter = Robolectric.buildActivity(ActivityHomeEnter.class).setup().get();
		// These presses make up the 200000 checked below.
		press(enter, R.id.Button02, R.id.Button10, R.id.Button10, R.id.Button11);
		enter.findViewById(R.id.v_liked_gowow).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the debounced taps are back on
		((EditText) enter.findViewById(R.id.edt_acc_gowow)).setText("an.nguyen@example.com");
		enter.findViewById(R.id.pay_now).performClick();
		Intent sale = TestEnv.nextStartedActivity(enter);

		// The cashback program id from the store, the original amount and the typed account reach
		// the server before the sale, whose udid then starts with CASHBACK-.
		JSONObject info = last("PREPARE_TRANSACTION").optJSONObject("cashbackInfo");
		assertEquals("CB5 200000 an.nguyen@example.com", info.optString("cashbackProgramId") + " " + info.optString("originalAmount") + " " + info.optString("username"));
		assertTrue(sale.getStringExtra("mp.it.V_UDID").startsWith("CASHBACK-"));
		assertEquals("200000", sale.getStringExtra("mp.it.V_AMOUNT"));
		assertTrue(sale.getBooleanExtra("mp.it.pay_cash_back", false));
	}

	@Test
	public void partnerOrderFoundByItsCodeIsPaidAndReportedToThePartner() throws Exception {
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 1));
		DataIntegrated partner = new DataIntegrated();
		// Partner settings for this run, read when the main screen's order-pay button is used.
		partner.setPreType("2");
		partner.setPostType("2");
		((MyApplication) app).setDataIntegrated(partner);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.v_order_pay).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.edt_order_code)).setText("TNDSOTO20240501A17");
		input.findViewById(R.id.btn_invoice_pay).performClick();
		// The typed code is looked up on the server; the dialog that carries tv_order_code then
		// shows the order's amount and its unpaid status.
		TestEnv.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_order_code) != null);
		Dialog order = ShadowDialog.getLatestDialog();
		assertEquals("480,700 VND", ((TextView) order.findViewById(R.id.tv_amount)).getText().toString());
		assertEquals(app.getString(R.string.not_paid), ((TextView) order.findViewById(R.id.tv_status)).getText().toString());
		order.findViewById(R.id.ok).performClick();

		// the amount comes with the order, so the amount screen goes on to the sale by itself
		ActivityHomeEnter enter = Robolectric.buildActivity(ActivityHomeEnter.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Intent intent = TestEnv.nextStartedActivity(enter);
		// The order's 480,700 VND reaches the sale as the plain 480700, and the partner data names
		// the order.
		assertEquals("480700", intent.getStringExtra("mp.it.V_AMOUNT"));
		assertEquals("TNDSOTO20240501A17", ((DataFromPartner) intent.getSerializableExtra("mp.it.DATA_PARTNER")).getOrderId());
		ActivityInsertCard sale = sale(intent);
		// The wait runs timers and ends only when the postpay report exists and the result dialog
		// is showing.
		TestEnv.untilWithTimersRunning(() -> !env.server.postpays().isEmpty() && sale.getFragmentManager().findFragmentByTag(DialogResult.class.getName()) != null);

		JSONObject post = env.server.postpays().get(0);
		JSONObject paid = env.server.sales().get(0);
		assertEquals("TNDSOTO20240501A17 480700", post.optString("orderId") + " " + post.optString("amount"));
		// The report to the partner names the order, the amount and the transaction id of the sale
		// the server recorded.
		assertEquals(paid.optString("transactionID"), post.optString("txid"));
	}

	@Test
	public void cardCodeIsBoughtWithFeesFromTheAmountAndPaidAfterTheSale() throws Exception {
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 1));
		ActivityCardService screen = Robolectric.buildActivity(ActivityCardService.class).setup().get();
		screen.findViewById(R.id.card_code).performClick();
		Spinner telco = screen.findViewById(R.id.spn_telco), value = screen.findViewById(R.id.spn_card_value);
		// The telco spinner is filled from a server reply, so selection waits until all three
		// entries are loaded.
		TestEnv.until(() -> telco.getCount() == 3);
		select(telco, 1);
		select(value, 3);
		((EditText) screen.findViewById(R.id.edt_mobile)).setText("0912345678");
		screen.findViewById(R.id.play_now).performClick();

		ActivityConfirmCardService confirm = Robolectric.buildActivity(ActivityConfirmCardService.class, TestEnv.nextStartedActivity(screen)).setup().get();
		JSONObject order = last("GET_TOKEN_TRANSACTION");
		// The token request orders a card of 50000 from the selected issuer. The confirm screen
		// adds 550 for a domestic total of 50,550, and 1,250 for an international total of 51,250.
		assertEquals("buycard VIETTEL 50000", order.optString("serviceCode") + " " + order.optString("issuer") + " " + order.optString("amount"));
		assertEquals("50,550 VND", ((TextView) confirm.findViewById(R.id.tv_amount_domestic)).getText().toString());
		assertEquals("51,250 VND", ((TextView) confirm.findViewById(R.id.tv_amount_international)).getText().toString());
		confirm.findViewById(R.id.pay_now).performClick();
		ActivityInsertCard sale = sale(shadowOf(confirm).getNextStartedActivity());
		TestEnv.untilWithTimersRunning(() -> sale.getFragmentManager().findFragmentByTag(DialogResult.class.getName()) != null);

		// The service is paid with the sale's transaction id, and the result dialog shows the
		// card's value of 50,000 without the fee.
		JSONObject pay = last("PAY_SERVICE_TRANSACTION");
		assertEquals(env.server.sales().get(0).optString("transactionID"), pay.optString("txid"));
		View result = ((DialogFragment) sale.getFragmentManager().findFragmentByTag(DialogResult.class.getName())).getView();
		assertEquals("50,000 VND", ((TextView) result.findViewById(R.id.tv_amount)).getText().toString());
	}

	@Test
	public void cardCodeWithNoTelcosListedAsksForATelco() throws Exception {
		Path data = Files.createTempFile("data", ".json");
		String json = new String(Files.readAllBytes(Paths.get(StubServer.DATA_FILE)), StandardCharsets.UTF_8);
		// A copy of the stub data with serviceCards emptied is served by a second stub server, and
		// the property points the app at that server.
		Files.write(data, new JSONObject(json).put("serviceCards", new JSONArray()).toString().getBytes(StandardCharsets.UTF_8));
		StubServer noCards = StubServer.start(data.toString(), 0);
		System.setProperty(StubServer.PROPERTY, noCards.base());
		try {
			ActivityCardService screen = Robolectric.buildActivity(ActivityCardService.class).setup().get();
			select(screen.findViewById(R.id.spn_card_value), 3); // a prepaid amount
			screen.findViewById(R.id.card_code).performClick();
			// Waits for the card-list request to arrive and its loading to end, so the empty list
			// is in place before the tap.
			TestEnv.until(() -> !noCards.requests().isEmpty());
			TestEnv.until(() -> !TestEnv.loadingShown());
			((EditText) screen.findViewById(R.id.edt_mobile)).setText("0912345678");
			screen.findViewById(R.id.play_now).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(R.string.error_please_select_telco), ShadowToast.getTextOfLatestToast());
			// With no telco chosen, the order request must never be sent.
			assertTrue(noCards.requests().stream().noneMatch(r -> "GET_TOKEN_TRANSACTION".equals(r.optString("serviceName"))));
		} finally {
			// The extra server is stopped and the temp file deleted even when an assertion fails.
			noCards.stop();
			Files.delete(data);
		}
	}

	@Test
	public void utilityBillIsFoundByItsCodeAndItsAmountGoesToTheSale() {
		ActivityUtilityService screen = Robolectric.buildActivity(ActivityUtilityService.class).setup().get();
		Spinner service = screen.findViewById(R.id.spn_services), supplier = screen.findViewById(R.id.spn_supplier);
		// All three services must be loaded before the second service and its second supplier are
		// chosen.
		TestEnv.until(() -> service.getCount() == 3);
		select(service, 1);
		select(supplier, 1);
		((EditText) screen.findViewById(R.id.edt_order_code)).setText("PE0100012345");
		screen.findViewById(R.id.play_now).performClick();

		ActivityConfirmCardService confirm = Robolectric.buildActivity(ActivityConfirmCardService.class, TestEnv.nextStartedActivity(screen)).setup().get();
		// The bill found by its code is 356,000, and the domestic total, 359,916, is 3,916 more.
		// The sale still gets only the bill amount 356000, with transaction type 2 and the udid of
		// the token request.
		assertEquals("356,000 VND", ((TextView) confirm.findViewById(R.id.tv_card_value)).getText().toString());
		assertEquals("359,916 VND", ((TextView) confirm.findViewById(R.id.tv_amount_domestic)).getText().toString());
		confirm.findViewById(R.id.pay_now).performClick();
		Intent sale = shadowOf(confirm).getNextStartedActivity();
		assertEquals("2", sale.getStringExtra("mp.it.V_TRX_TYPE"));
		assertEquals("356000", sale.getStringExtra("mp.it.V_AMOUNT"));
		assertEquals(last("GET_TOKEN_TRANSACTION").optString("udid"), sale.getStringExtra("mp.it.V_UDID"));
	}

	// ---- steps ----

	private JSONObject last(String service) {
		JSONObject found = null;
		// Each match overwrites found, so the latest request with that serviceName wins; the
		// result is null when none matches.
		for (JSONObject r : env.server.requests()) if (service.equals(r.optString("serviceName"))) found = r;
		return found;
	}

	/** The sale screen with the paired reader and a chip card inserted, up to the customer's signature. */
	private ActivityInsertCard sale(Intent intent) {
		TestEnv.pairReader("00:11:22:AA:BB:CC", "QPOS0001");
		// The same address is stored as the app's reader, so the sale screen uses the reader that
		// was just paired.
		PrefLibTV.setBluetoothAddress(app, "00:11:22:AA:BB:CC");
		// The card is inserted before the sale screen is built, so it is present when the sale
		// starts.
		Card.insert(new Card("4111111111111111", "2812", "NGUYEN VAN AN", true, "1234"));
		ActivityInsertCard sale = Robolectric.buildActivity(ActivityInsertCard.class, intent).setup().get();
		// Returns once the signature is given, leaving the rest of the sale to the caller's wait.
		TestEnv.signOnSignaturePad(sale);
		return sale;
	}
}
