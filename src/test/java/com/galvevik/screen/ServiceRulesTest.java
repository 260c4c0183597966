/*
 * Drives the card-service, amount-entry and main screens in Robolectric against the StubServer
 * that the TestEnv rule starts, and checks the message each refused input shows. A check done on
 * the device is proved by an empty request list on the server. A refusal by the server is proved
 * by the message dialog together with the recorded request. Each test builds its screen fresh,
 * after @Before has turned location on and stored the reader serial.
 */
package com.galvevik.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvevik.common.MyApplication;
import com.galvevik.common.obj.DataIntegrated;
import com.galvevik.customview.AmountEditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vn.mpos.pvcombank.R;
import vn.mpos.pvcombank.TestEnv;

/** The rules the service, installment and order payments rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

	/**
	 * Starts the server for each test and fails the test on any exception left on a background
	 * thread; env.server holds the requests checked below.
	 */
	@Rule
	public TestEnv env = new TestEnv();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void locationOn() {
		TestEnv.serviceScreensReady();
	}

	@Test
	public void postpaidAmountMustBeWholeThousands() {
		ActivityCardService screen = Robolectric.buildActivity(ActivityCardService.class).setup().get();
		screen.findViewById(R.id.postpay).performClick();
		// Runs what the postpaid click posted before the fields are filled.
		shadowOf(Looper.getMainLooper()).idle();
		AmountEditText amount = screen.findViewById(R.id.edt_money);
		// 15500 is not a whole number of thousands, so the screen has to refuse it.
		amount.setText("15500");
		((EditText) screen.findViewById(R.id.edt_mobile)).setText("0912345678");
		screen.findViewById(R.id.play_now).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The error sits on the amount field itself and no request went out, so the check ran
		// before any network call.
		assertEquals(app.getString(R.string.error_wrong_amount_format), String.valueOf(amount.getError()));
		assertTrue(env.server.requests().isEmpty());
	}

	@Test
	public void mobileNumberTheServerRefusesIsShownAsBad() {
		ActivityCardService screen = Robolectric.buildActivity(ActivityCardService.class).setup().get();
		Spinner value = screen.findViewById(R.id.spn_card_value);
		// select also moves the looper's clock 100 ms, so the screen sees position 2 before the
		// tap.
		TestEnv.select(value, 2);
		// ten digits pass the screen's own check, but a mobile number starts with 0
		((EditText) screen.findViewById(R.id.edt_mobile)).setText("9123456780");
		screen.findViewById(R.id.play_now).performClick();

		// This answer comes back from the server on another thread, so the main looper is pumped
		// until the dialog shows.
		TestEnv.until(() -> TestEnv.dialogText() != null);
		assertEquals(app.getString(R.string.error_wrong_mobile), TestEnv.dialogText());
		// The one request carried the chosen value: spinner position 2 sent service code prepaid
		// with amount 20000.
		assertEquals("prepaid 20000", env.server.requests().get(0).optString("serviceCode") + " " + env.server.requests().get(0).optString("amount"));
	}

	@Test
	public void installmentBelowTheBanksMinimumIsRefusedBeforeAnyRequest() {
		Intent plan = new Intent(app, ActivityHomeEnter.class).putExtra("mp.it.installment_out_id", "INS3M")
				.putExtra("mp.it.installment_min_amount", "3000000").putExtra("mp.it.installment_name_bank", "Example Bank");
		ActivityHomeEnter enter = Robolectric.buildActivity(ActivityHomeEnter.class, plan).setup().get();
		// These key presses enter an amount below the minimum given in the intent extra.
		TestEnv.press(enter, R.id.Button02, R.id.Button09, R.id.Button09, R.id.Button10, R.id.Button10);
		((EditText) enter.findViewById(R.id.edt_acc_gowow)).setText("0912345678");
		enter.findViewById(R.id.pay_now).performClick();

		// The minimum from the extra is shown grouped with commas and a VND suffix, next to the
		// bank name from the other extra.
		assertEquals(String.format(app.getString(R.string.wrong_min_amount_installment), "Example Bank", "3,000,000 VND"), TestEnv.dialogText());
		assertTrue(env.server.requests().isEmpty());
	}

	@Test
	public void unknownOrAlreadyPaidOrderCannotBePaid() {
		DataIntegrated partner = new DataIntegrated();
		// Set on the application before ActivityMain is built, so the screen has this partner data
		// from its creation.
		partner.setPreType("2");
		((MyApplication) app).setDataIntegrated(partner);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

		// The first code is unknown to the server, and its message dialog repeats the code.
		enterOrderCode(main, "TNDSOTO20240501Z99");
		assertEquals(String.format(app.getString(R.string.error_7004_order_id_not_found), "TNDSOTO20240501Z99"), TestEnv.dialogText());

		enterOrderCode(main, "TNDSMOTO20240502B02");
		// The second code is known but already paid, so the order dialog opens with status paid
		// and without its OK button.
		Dialog order = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.paid), ((TextView) order.findViewById(R.id.tv_status)).getText().toString());
		assertEquals(View.GONE, order.findViewById(R.id.ok).getVisibility());
	}

	/**
	 * Opens the order-code dialog, submits the code and waits until either a message dialog or the
	 * order dialog (the one holding tv_order_code) is on top.
	 */
	private static void enterOrderCode(ActivityMain main, String code) {
		main.findViewById(R.id.v_order_pay).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.edt_order_code)).setText(code);
		input.findViewById(R.id.btn_invoice_pay).performClick();
		TestEnv.until(() -> TestEnv.dialogText() != null || ShadowDialog.getLatestDialog().findViewById(R.id.tv_order_code) != null);
	}
}
