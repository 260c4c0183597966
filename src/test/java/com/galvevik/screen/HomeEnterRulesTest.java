/*
 * Drives the amount-entry activity through its keypad, pay button and location checks under
 * Robolectric, reading results from the amount label, field errors, dialogs, toasts and started
 * intents. Each test gets a fresh screen from open, and keypad state carries over between type
 * calls within a test, so each expected value builds on the presses before it. pay idles the main
 * looper after the click so the debounced handler runs before anything is checked.
 */
package com.galvevik.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.mpos.pvcombank.R;
import vn.mpos.pvcombank.TestEnv;

/** The rules of the amount screen that a card sale rests on: keypad limits, e-mail, location. */
@RunWith(RobolectricTestRunner.class)
public class HomeEnterRulesTest {

	@Rule
	public TestEnv env = new TestEnv();

	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityHomeEnter enter;

	/** The screen as FragmentHome's start-payment opens it. */
	@Before
	public void open() {
		// The intent names the activity explicitly, and setup runs it through create, start and
		// resume so its views exist before any test touches them.
		enter = Robolectric.buildActivity(ActivityHomeEnter.class, new Intent(app, ActivityHomeEnter.class)).setup().get();
	}

	@Test
	public void keypadNeverStartsWithZeroAndStopsAtTenDigits() {
		// Button11 enters 0 and Button10 enters 00, and neither may lead the amount, so the label
		// stays at 0; Button12 removes the last digit, which still leaves 0 shown.
		assertEquals("0", type(R.id.Button11, R.id.Button10, R.id.Button12));
		// Button01 to Button08 add the digits 1 to 8, and the label groups thousands with commas.
		assertEquals("12,345,678", type(R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04, R.id.Button05, R.id.Button06, R.id.Button07, R.id.Button08));
		assertEquals("123,456,789", type(R.id.Button09, R.id.Button10));   // 00 from nine digits would make eleven: cut back
		// Button11 adds the tenth digit, giving 1234567890; at ten digits Button05 and Button10
		// change nothing.
		assertEquals("1,234,567,890", type(R.id.Button11, R.id.Button05, R.id.Button10));
		// Deleting from ten digits drops the last one, back to nine.
		assertEquals("123,456,789", type(R.id.Button12));
	}

	@Test
	public void payNeedsAnAmountAndAWellFormedEmailWhichMayBeLeftOut() {
		// Location service on and permission granted, so only the amount and e-mail rules decide
		// the outcome.
		TestEnv.allowLocation(true, true);
		// No digit was typed yet, so pay stops at the missing-amount dialog.
		pay();
		TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDesDialog);
		assertEquals(enter.getString(R.string.ALERT_PAYMENT_MISSING_AMOUNT_MSG), msg.getText().toString());

		// 5, then 00, then 0 gives 5000, which reaches the sale intent below without the grouping
		// commas.
		type(R.id.Button05, R.id.Button10, R.id.Button11);
		EditText email = (EditText) enter.findViewById(R.id.edt_email);
		email.setText("an@example");
		pay();
		// A malformed address is reported on the field itself, and no activity starts.
		assertEquals(enter.getString(R.string.error_wrong_email), email.getError().toString());
		assertNull(shadowOf(enter).getNextStartedActivity());

		// An empty e-mail passes, and the sale carries it on as an empty extra.
		email.setText("");
		pay();
		Intent sale = shadowOf(enter).getNextStartedActivity();
		assertEquals(ActivityInsertCard.class.getName(), sale.getComponent().getClassName());
		assertEquals("5000", sale.getStringExtra("mp.it.V_AMOUNT"));
		assertEquals("", sale.getStringExtra("mp.it.V_EMAIL"));
	}

	@Test
	public void payNeedsLocationOnThenItsPermission() {
		type(R.id.Button05);
		// Location service off with the permission granted: pay stops at the alert asking to turn
		// location on.
		TestEnv.allowLocation(false, true);
		pay();
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(enter.getString(R.string.ALERT_LOCATION_SERVICE_ANDROID_MSG), shadowOf(gps).getMessage().toString());

		// Service on but permission missing: pay asks for fine location only.
		TestEnv.allowLocation(true, false);
		pay();
		assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(enter).getLastRequestedPermission().requestedPermissions);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(enter).getNextStartedActivity().getAction());
		// A denial with request code 1 ends in the toast, and no sale starts.
		enter.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
		// The toast is posted, so the looper must run before it can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(enter.getString(R.string.need_allow_access_location), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(enter).getNextStartedActivity());
	}

	@Test
	public void closingTheKeyboardTakesTheFocusFromTheFields() {
		EditText email = (EditText) enter.findViewById(R.id.edt_email);
		// requestFocus returns true only if the field could take focus, so the later check is
		// meaningful.
		assertTrue(email.requestFocus());
		enter.findViewById(R.id.v_above1).performClick();   // a tap above the keyboard closes it
		assertFalse(email.hasFocus());
	}

	/** Taps pay (its click is debounced until the main looper runs). */
	private void pay() {
		enter.findViewById(R.id.pay_now).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands the key ids to TestEnv.press in order and returns the amount label as shown, grouping
	 * commas included.
	 */
	private String type(int... keys) {
		TestEnv.press(enter, keys);
		return ((TextView) enter.findViewById(R.id.result)).getText().toString();
	}
}
