/*
 * Checks the refusals on the login, activation and change-PIN screens: wrong PIN, no reader,
 * mismatched or short PINs, an expired session and a wrong old PIN. Local checks are confirmed by
 * showing that no request reached env.server; server refusals by the error dialog text, which
 * joins the error label, the server's code and LibError's message for that code. submit drives one
 * activation attempt and always dismisses the resulting message, so the same screen can be
 * submitted again.
 */
package com.galvevik.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ps.mpos.lib.core.model.LibError;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vn.mpos.pvcombank.R;
import vn.mpos.pvcombank.TestEnv;

/** Rules and error paths of login, activation and change PIN. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

	@Rule
	public TestEnv env = new TestEnv();

	@Test
	public void loginNeedsAReaderAndAWrongPinShowsTheServersError() {
		ActivityLogin login = TestEnv.loginScreenWithReaderPicked("QPOS0001");
		// A wrong PIN starts no screen, so the helper returns null and the server's refusal is
		// shown instead.
		assertNull(TestEnv.logInOnLoginScreen(login, "merchant01", "111111"));
		assertEquals(login.getString(R.string.error) + " 3012: " + LibError.getErrorMsg(3012, login), TestEnv.dialogText());

		// Requests so far, to prove below that the no-reader login sends nothing.
		int sent = env.server.requests().size();
		// Built without picking a reader, so the reader check runs before any request.
		ActivityLogin noReader = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		((EditText) noReader.findViewById(R.id.user_id)).setText("merchant01");
		((EditText) noReader.findViewById(R.id.user_pin)).setText("123456");
		noReader.findViewById(R.id.log_in).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(login.getString(R.string.no_reader_device_plugged), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, env.server.requests().size());
	}

	/** The message dialog on top (the loading one is an AlertDialog too), or null. */
	private static AlertDialog shown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns the latest alert only while it is showing and isn't the loading dialog, else
		// null, so callers can wait on it.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	private static String submit(ActivityLoginActivation screen, String code, String pin, String again) {
		((EditText) screen.findViewById(R.id.user_active_code)).setText(code);
		((EditText) screen.findViewById(R.id.user_pin)).setText(pin);
		((EditText) screen.findViewById(R.id.user_pin_b)).setText(again);
		screen.findViewById(R.id.bcontinue).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the click debounce
		// The server answers off the test thread, so the message may not be there yet.
		TestEnv.until(() -> shown() != null);
		AlertDialog d = shown();
		String msg = shadowOf(d).getMessage().toString();
		// Dismisses the message so the next submit finds its own dialog.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return msg;
	}

	@Test
	public void activationPinsMustMatchAndHaveSixDigitsAndAnExpiredSessionGoesBackToLogin() throws Exception {
		Intent activation = TestEnv.logInOnLoginScreen(TestEnv.loginScreenWithReaderPicked("QPOS0002"), "merchant02", "246810");
		ActivityLoginActivation screen = Robolectric.buildActivity(ActivityLoginActivation.class, activation).setup().get();
		// Matching is checked first: 135790 against 135791 fails.
		assertEquals(screen.getString(R.string.CHANGE_PIN_LBL_PIN_NOT_MATCH), submit(screen, "ACT7391", "135790", "135791"));
		// Five-digit PINs that match fail on length with the instruction text.
		assertEquals(screen.getString(R.string.CHANGE_PIN_LBL_INSTRUCTION), submit(screen, "ACT7391", "13579", "13579"));
		// Both refusals happened locally; no activation was sent.
		assertEquals(0, LoginJobsTest.count(env.server, "/softpay/s", "CONFIRM_ACTIVATION"));

		// From here the session is no longer valid on env.server, so a well-formed submit fails
		// there.
		env.server.expireSessions("merchant02");
		assertTrue(submit(screen, "ACT7391", "135790", "135790").startsWith(screen.getString(R.string.error) + " 2002: "));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		// The return to login clears the task, so the activation screen can't be reached with
		// back.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// The failed activation leaves the old PIN in place.
		assertEquals("246810", env.server.merchant("merchant02").getString("pin"));
	}

	@Test
	public void changePinChecksTheFieldsAndAWrongOldPinIsRefused() throws Exception {
		ActivityMain main = TestEnv.homeAfterMerchantLogin();
		// Row 4 of the drawer opens the change-PIN form.
		MainJobsTest.menu(main, 4);
		View form = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		((EditText) form.findViewById(R.id.user_pin)).setText("111111");
		((EditText) form.findViewById(R.id.user_pin_new)).setText("654321");
		((EditText) form.findViewById(R.id.user_pin_new_retype)).setText("654322");
		form.findViewById(R.id.btn_continue).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A new PIN and a retype that differ are refused by a toast before any request.
		assertEquals(main.getString(R.string.CHANGE_PIN_LBL_PIN_NOT_MATCH), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.user_pin_new)).setText("6543");
		((EditText) form.findViewById(R.id.user_pin_new_retype)).setText("6543");
		form.findViewById(R.id.btn_continue).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Four matching digits are refused for length.
		assertEquals("The new PIN must have at least 6 characters.", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.user_pin_new)).setText("654321");

		((EditText) form.findViewById(R.id.user_pin_new_retype)).setText("654321");
		// Both new fields now match at six digits, so the wrong old PIN reaches the server and is
		// refused there.
		form.findViewById(R.id.btn_continue).performClick();
		TestEnv.until(() -> TestEnv.dialogText() != null);
		assertEquals(main.getString(R.string.error) + " 3012: " + LibError.getErrorMsg(3012, main), TestEnv.dialogText());
		// The refused change leaves the stored PIN as it was.
		assertEquals("123456", env.server.merchant("merchant01").getString("pin"));
	}
}
