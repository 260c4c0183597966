/*
 * Checks the rules around the sales-history screens: when the main screen's button goes to the
 * sub-login instead of the history, how server errors send the user back to a fresh login screen,
 * and how canVoid and canSettle hide voiding and settlement. It reuses start, history and detail
 * from SalesHistoryJobsTest, so it relies on the same TestEnv rule and stub server. assertReLogin
 * holds the shared check of the error dialog and the login restart.
 */
package com.galvevik.screen;

import static com.galvevik.screen.SalesHistoryJobsTest.detail;
import static com.galvevik.screen.SalesHistoryJobsTest.history;
import static com.galvevik.screen.SalesHistoryJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.customview.MyDialog;
import com.ps.mpos.lib.core.model.PrefLibTV;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.mpos.pvcombank.R;
import vn.mpos.pvcombank.TestEnv;

/** The rules the sales-history jobs rest on: the level-2 gate, the way back to login, canVoid and canSettle. */
@RunWith(RobolectricTestRunner.class)
public class SalesHistoryRulesTest {

	@Rule public TestEnv env = new TestEnv();

	final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void salesHistoryButtonAsksForLevel2LoginUntilATokenIsHeld() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Lets the main screen finish the work it posts after setup before the first tap.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.sales_history).performClick();
		assertEquals(ActivitySubLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// With a level-2 token stored, the same button skips the sub-login and hands that token to
		// the history.
		PrefLibTV.setTKL2(ctx, "5F3A9C");
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.sales_history).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // ButterKnife's click debounce is static: let it re-arm for the next test
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityPaymentHistory.class.getName(), next.getComponent().getClassName());
		assertEquals("5F3A9C", next.getStringExtra("tokenL2"));
	}

	@Test
	public void rejectedTokenAndExpiredSessionLeadBackToLogin() throws Exception {
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 1));
		// The history is opened with a token the server never issued, so its request fails with
		// code 14004.
		ActivityPaymentHistory h = start(ActivityPaymentHistory.class, new Intent().putExtra("tokenL2", "5F3A9C"));
		assertReLogin(h, 14004);

		// a failed re-login leaves a session nobody is logged into
		assertNotEquals("", env.logIn("QPOS0001", "merchant01", "000000", 4, 1));
		ActivitySubLogin s = start(ActivitySubLogin.class, new Intent());
		((EditText) s.findViewById(R.id.user_pin)).setText("123456");
		s.findViewById(R.id.log_in).performClick();
		// The sub-login against that session fails with code 2002 and leads back to login the same
		// way.
		assertReLogin(s, 2002);
	}

	@Test
	public void voidAndSettleFollowCanVoidAndCanSettle() throws Exception {
		// This test expects the second merchant to be barred from both voiding and settling.
		env.server.recordSale("merchant02", "4111111111111111", 150000, System.currentTimeMillis());
		assertEquals("", env.logIn("QPOS0002", "merchant02", "246810", 4, 2));
		ActivityPaymentHistory h = history(ctx);
		h.findViewById(R.id.settle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Can't settle", ShadowToast.getTextOfLatestToast());
		// No settlement confirmation appears: whatever dialog is latest has no settle_credit
		// button.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.settle_credit));

		ActivityPaymentInfo d = detail(h, 0);
		// The detail screen hides the void button entirely, so confirmVoid's visibility check
		// would fail on this sale.
		assertEquals(View.GONE, d.findViewById(R.id.void_payment).getVisibility());
	}

	/** The error dialog names the code, and its OK starts the login screen afresh. */
	static void assertReLogin(Activity a, int code) {
		// Waits for a MyDialog that is actually showing, not just any latest dialog.
		TestEnv.until(() -> ShadowDialog.getLatestDialog() instanceof MyDialog && ShadowDialog.getLatestDialog().isShowing());
		TextView body = ShadowDialog.getLatestDialog().findViewById(R.id.txtDesDialog);
		// The body must contain the code followed by a colon and a space, for example "14004: ".
		assertTrue(body.getText().toString().contains(code + ": "));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		// The flags are compared whole, so exactly a new task with the old one cleared is
		// required; any extra flag fails the check.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
	}
}
