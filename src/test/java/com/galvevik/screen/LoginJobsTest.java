/*
 * Walks the login-side jobs end to end against env.server: the update notice, crash-log sending,
 * login on both acquirer paths, first-login activation, undecryptable replies, the help slides and
 * the register link. Most tests start from a login screen with a reader already picked, fill the
 * fields and click, then wait on server state, shared preferences or dialogs, because the network
 * work finishes off the test thread. Where a test needs a server other than env.server, it points
 * StubServer.PROPERTY at it before the app makes the request. count is shared with LoginRulesTest
 * to tell how many requests of one service reached one path.
 */
package com.galvevik.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvevik.common.MyApplication;
import com.galvevik.common.SaveLogController;
import com.ps.mpos.lib.core.model.PrefLibTV;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;
import vn.mpos.pvcombank.R;
import vn.mpos.pvcombank.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	@Rule
	public TestEnv env = new TestEnv();

	/**
	 * Counts recorded requests whose _path ends with path and whose serviceName equals service;
	 * optString yields an empty string for a missing key, so a request lacking either field is
	 * never counted.
	 */
	static long count(StubServer server, String path, String service) {
		return server.requests().stream().filter(r -> r.optString("_path").endsWith(path) && service.equals(r.optString("serviceName"))).count();
	}

	@Test
	public void job1_newerNoticeShowsUpdateDialogThatKeepsTheNumberAndStopsLogin() throws Exception {
		// A second server answers with the newer notice; the property switch must come before the
		// login screen is built so its first request goes there.
		StubServer notice = StubServer.start("src/test/resources/stubs/notice-v2.json", 0);
		System.setProperty(StubServer.PROPERTY, notice.base());
		try {
			ActivityLogin login = TestEnv.loginScreenWithReaderPicked("QPOS0001");
			// Other dialogs may be on top, so the search runs over all shown dialogs for the one
			// holding a WebView.
			TestEnv.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.webView1) != null));
			Dialog update = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.webView1) != null).findFirst().get();
			assertTrue(update.isShowing());
			assertEquals("<p>Version 2.0 is out.</p>", shadowOf((WebView) update.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data);
			update.findViewById(R.id.ok).performClick();
			// Confirming keeps the notice's number, 2, for the home screen to read later.
			assertEquals(2, HomeNotify.getNotify(login));
			// It also opens the update page.
			assertEquals("https://play.example/app", shadowOf(login).getNextStartedActivity().getDataString());

			((EditText) login.findViewById(R.id.user_id)).setText("merchant01");
			((EditText) login.findViewById(R.id.user_pin)).setText("123456");
			login.findViewById(R.id.log_in).performClick();
			// Waits for a session key, then checks that the notice server never saw LOGIN_LEVEL_1
			// and that no screen was started.
			TestEnv.until(() -> !PrefLibTV.getSessionKey(login).isEmpty());
			assertEquals(0, count(notice, "/softpay/s", "LOGIN_LEVEL_1"));
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			// Stopped in finally so a failed assertion doesn't leave the server running into the
			// next test.
			notice.stop();
		}
	}

	@Test
	public void job2_crashLogScreenSendsTheLogAndRestartsAtLogin() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Builds the stack text with MyApplication's own formatter and saves it after the crash
		// marker line.
		String stack = ((MyApplication) app).getStackTraceString(new IllegalStateException("reader lost"));
		SaveLogController.getInstance(app).saveLog("____LOG_CRASH____\n" + stack);
		Intent crash = new Intent("vn.mpos.pvcombank.SEND_LOG").putExtra("msgError", stack);
		// Resolving the action proves the manifest routes it to ActivitySendLog, not just that the
		// class exists.
		ResolveInfo ri = app.getPackageManager().resolveActivity(crash, 0);
		assertEquals(ActivitySendLog.class.getName(), ri.activityInfo.name);

		ActivitySendLog screen = Robolectric.buildActivity(ActivitySendLog.class, crash).setup().get();
		screen.findViewById(R.id.btnDialogOk).performClick();
		// After OK, the last log the server received holds the exception text, and the next screen
		// is the login screen.
		Intent next = TestEnv.nextStartedActivity(screen);
		JSONObject sent = TestEnv.last(env.server.logs());
		assertTrue(sent.getString("description").contains("IllegalStateException: reader lost"));
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());

		// the login screen the restart opens stays: nothing starts another one
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
		// Lets the login screen run what it posts at startup; then every intent it started is
		// drained, and none may be a second login screen.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; ) {
			assertNotEquals(next.getComponent(), i.getComponent());
		}
		assertFalse(login.isFinishing());
	}

	@Test
	public void job2_linesLoggedAfterASaveAreSentToo() throws Exception {
		SaveLogController log = SaveLogController.getInstance(RuntimeEnvironment.getApplication());
		log.appendLogAction("card read");
		// Two saves with a line appended between them; the line added after the first save must
		// still be sent.
		log.saveLog();
		log.appendLogAction("sale approved");
		log.saveLog();
		// Built without a crash intent, so only the saved log is sent.
		ActivitySendLog screen = Robolectric.buildActivity(ActivitySendLog.class).setup().get();
		screen.findViewById(R.id.btnDialogOk).performClick();
		TestEnv.nextStartedActivity(screen);
		// Appended lines arrive with the ACTION prefix in the sent description.
		assertTrue(TestEnv.last(env.server.logs()).getString("description").contains("ACTION | sale approved"));
	}

	@Test
	public void job4_loginOnBothAcquirersOpensHome() throws Exception {
		// Reader QPOS0001 with merchant01 leads straight to ActivityMain.
		Intent next = TestEnv.logInOnLoginScreen(TestEnv.loginScreenWithReaderPicked("QPOS0001"), "merchant01", "123456");
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		// Login goes once to each acquirer path, no more, no fewer.
		assertEquals(1, count(env.server, "/softpay/s", "LOGIN_LEVEL_1"));
		assertEquals(1, count(env.server, "/mpos-pp/s", "LOGIN_LEVEL_1"));
		Context ctx = RuntimeEnvironment.getApplication();
		// The stored session key is the one env.server issued for merchant01, and the shop name
		// comes from the same login.
		assertEquals(env.server.sessionKeyOf("merchant01"), PrefLibTV.getSessionKey(ctx));
		assertEquals("Coffee Corner", PrefLibTV.getShopName(ctx));
	}

	@Test
	public void job5_firstLoginAsksActivationCodeAndNewPinThenOpensHome() throws Exception {
		// QPOS0002 with merchant02 leads to the activation screen instead of home.
		ActivityLogin login = TestEnv.loginScreenWithReaderPicked("QPOS0002");
		Intent activation = TestEnv.logInOnLoginScreen(login, "merchant02", "246810");
		assertEquals(ActivityLoginActivation.class.getName(), activation.getComponent().getClassName());

		ActivityLoginActivation screen = Robolectric.buildActivity(ActivityLoginActivation.class, activation).setup().get();
		((EditText) screen.findViewById(R.id.user_active_code)).setText("ACT7391");
		((EditText) screen.findViewById(R.id.user_pin)).setText("135790");
		((EditText) screen.findViewById(R.id.user_pin_b)).setText("135790");
		screen.findViewById(R.id.bcontinue).performClick();
		assertEquals(ActivityMain.class.getName(), TestEnv.nextStartedActivity(screen).getComponent().getClassName());
		// Activation replaces the PIN on the server and removes the activation code.
		assertEquals("135790", env.server.merchant("merchant02").getString("pin"));
		assertFalse(env.server.merchant("merchant02").has("activationCode"));
	}

	@Test
	public void job4_loginReplyThatDoesNotDecryptHidesTheLoadingUnderItsError() throws Exception {
		ActivityLogin login = TestEnv.loginScreenWithReaderPicked("QPOS0001");
		((EditText) login.findViewById(R.id.user_id)).setText("merchant01");
		((EditText) login.findViewById(R.id.user_pin)).setText("123456");
		login.findViewById(R.id.log_in).performClick();
		// INIT is answered by the server; the reply to LOGIN_LEVEL_1 that follows is not
		for (int i = 0; i < 500 && env.server.requests().stream().noneMatch(r -> r.optString("_path").endsWith("/init")); i++) Thread.sleep(10);
		// From here on, every reply is one the app cannot decrypt.
		System.setProperty(StubServer.PROPERTY, TestEnv.undecryptableReplies(env.server));
		TestEnv.until(() -> TestEnv.dialogText() != null);
		assertEquals(login.getString(R.string.error_try_again), TestEnv.dialogText());
		// The loading dialog must be gone while the error shows, not left under it.
		assertFalse(TestEnv.loadingShown());
	}

	@Test
	public void job5_activationReplyThatDoesNotDecryptHidesTheLoadingUnderItsError() {
		// Set before the screen exists, so the activation request's reply is already
		// undecryptable.
		System.setProperty(StubServer.PROPERTY, TestEnv.undecryptableReplies(env.server));
		ActivityLoginActivation screen = Robolectric.buildActivity(ActivityLoginActivation.class, new Intent().putExtra("upin", "246810")).setup().get();
		((EditText) screen.findViewById(R.id.user_active_code)).setText("ACT7391");
		((EditText) screen.findViewById(R.id.user_pin)).setText("135790");
		((EditText) screen.findViewById(R.id.user_pin_b)).setText("135790");
		screen.findViewById(R.id.bcontinue).performClick();
		// ProgressDialog is a subclass of AlertDialog, so the loading dialog is skipped while
		// waiting for the message.
		TestEnv.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(screen.getString(R.string.error_try_again), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(TestEnv.loadingShown());
	}

	@Test
	public void job27_helpSlidesPageForwardAndBack() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.findViewById(R.id.v_help).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The help fragment is added with its class name as tag on the platform fragment manager,
		// and the idle above lets that transaction run.
		FragmentHelp help = (FragmentHelp) login.getFragmentManager().findFragmentByTag(FragmentHelp.class.getName());
		ViewFlipper slides = help.mViewFlipperGuide;
		// Clicks next one time fewer than the slide count; with four slides, three clicks reach
		// index 3, the last.
		for (int i = 1; i < slides.getChildCount(); i++) {
			help.btnNext.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(slides.getChildCount() - 1, slides.getDisplayedChild());
		// On the last slide the next button is hidden, and one press of back shows index count
		// minus 2.
		assertEquals(View.GONE, help.btnNext.getVisibility());
		help.btnPre.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(slides.getChildCount() - 2, slides.getDisplayedChild());
		help.getView().findViewById(R.id.btn_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel removes the fragment.
		assertFalse(help.isAdded());
	}

	@Test
	public void job29_registerLinkOpensTheRegisterPage() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.findViewById(R.id.register_merchant).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		// The register link starts ActivityRegisterMerchant, titled with the register string.
		ActivityRegisterMerchant page = Robolectric.buildActivity(ActivityRegisterMerchant.class, next).setup().get();
		assertEquals(login.getString(R.string.register_merchant), ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
		assertEquals("", shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
	}
}
