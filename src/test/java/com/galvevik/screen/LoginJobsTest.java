package com.galvevik.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dspread.DeviceListActivity;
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
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;
import vn.mpos.pvcombank.R;
import vn.mpos.pvcombank.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	@Rule
	public TestEnv env = new TestEnv();

	/** The launcher with the reader (its Bluetooth name = serial) chosen in the picker it opens. */
	static ActivityLogin loginScreen(String serial) {
		TestEnv.pairReader("00:11:22:AA:BB:CC", serial);
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).clearNextStartedActivities();
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		shadowOf((ListView) picker.findViewById(com.ps.mpos.lib.core.R.id.listView)).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(login).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return login;
	}

	/** Types user ID and PIN, taps Log in; returns the next screen's intent, or null when a dialog ends the login. */
	static Intent logIn(ActivityLogin login, String user, String pin) {
		((EditText) login.findViewById(R.id.user_id)).setText(user);
		((EditText) login.findViewById(R.id.user_pin)).setText(pin);
		login.findViewById(R.id.log_in).performClick();
		TestEnv.until(() -> shadowOf(login).peekNextStartedActivity() != null || dialogText() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Text of the app's message dialog on top, or null. */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.txtDesDialog);
		return t == null ? null : t.getText().toString();
	}

	static long count(StubServer server, String path, String service) {
		return server.requests().stream().filter(r -> r.optString("_path").endsWith(path) && service.equals(r.optString("serviceName"))).count();
	}

	@Test
	public void job1_newerNoticeShowsUpdateDialogThatKeepsTheNumberAndStopsLogin() throws Exception {
		StubServer notice = StubServer.start("src/test/resources/stubs/notice-v2.json", 0);
		System.setProperty(StubServer.PROPERTY, notice.base());
		try {
			ActivityLogin login = loginScreen("QPOS0001");
			TestEnv.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.webView1) != null));
			Dialog update = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.webView1) != null).findFirst().get();
			assertTrue(update.isShowing());
			assertEquals("<p>Version 2.0 is out.</p>", shadowOf((WebView) update.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data);
			update.findViewById(R.id.ok).performClick();
			assertEquals(2, HomeNotify.getNotify(login));
			assertEquals("https://play.example/app", shadowOf(login).getNextStartedActivity().getDataString());

			((EditText) login.findViewById(R.id.user_id)).setText("merchant01");
			((EditText) login.findViewById(R.id.user_pin)).setText("123456");
			login.findViewById(R.id.log_in).performClick();
			TestEnv.until(() -> !PrefLibTV.getSessionKey(login).isEmpty());
			assertEquals(0, count(notice, "/softpay/s", "LOGIN_LEVEL_1"));
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			notice.stop();
		}
	}

	@Test
	public void job2_crashLogScreenSendsTheLogAndRestartsAtLogin() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String stack = ((MyApplication) app).getStackTraceString(new IllegalStateException("reader lost"));
		SaveLogController.getInstance(app).saveLog("____LOG_CRASH____\n" + stack);
		Intent crash = new Intent("vn.mpos.pvcombank.SEND_LOG").putExtra("msgError", stack);
		ResolveInfo ri = app.getPackageManager().resolveActivity(crash, 0);
		assertEquals(ActivitySendLog.class.getName(), ri.activityInfo.name);

		ActivitySendLog screen = Robolectric.buildActivity(ActivitySendLog.class, crash).setup().get();
		screen.findViewById(R.id.btnDialogOk).performClick();
		TestEnv.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		JSONObject sent = env.server.logs().get(env.server.logs().size() - 1);
		assertTrue(sent.getString("description").contains("IllegalStateException: reader lost"));
		assertEquals(ActivityLogin.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void job4_loginOnBothAcquirersOpensHome() throws Exception {
		Intent next = logIn(loginScreen("QPOS0001"), "merchant01", "123456");
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		assertEquals(1, count(env.server, "/softpay/s", "LOGIN_LEVEL_1"));
		assertEquals(1, count(env.server, "/mpos-pp/s", "LOGIN_LEVEL_1"));
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals(env.server.sessionKeyOf("merchant01"), PrefLibTV.getSessionKey(ctx));
		assertEquals("Coffee Corner", PrefLibTV.getShopName(ctx));
	}

	@Test
	public void job5_firstLoginAsksActivationCodeAndNewPinThenOpensHome() throws Exception {
		ActivityLogin login = loginScreen("QPOS0002");
		Intent activation = logIn(login, "merchant02", "246810");
		assertEquals(ActivityLoginActivation.class.getName(), activation.getComponent().getClassName());

		ActivityLoginActivation screen = Robolectric.buildActivity(ActivityLoginActivation.class, activation).setup().get();
		((EditText) screen.findViewById(R.id.user_active_code)).setText("ACT7391");
		((EditText) screen.findViewById(R.id.user_pin)).setText("135790");
		((EditText) screen.findViewById(R.id.user_pin_b)).setText("135790");
		screen.findViewById(R.id.bcontinue).performClick();
		TestEnv.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(ActivityMain.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("135790", env.server.merchant("merchant02").getString("pin"));
		assertFalse(env.server.merchant("merchant02").has("activationCode"));
	}

	@Test
	public void job27_helpSlidesPageForwardAndBack() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.findViewById(R.id.v_help).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FragmentHelp help = (FragmentHelp) login.getFragmentManager().findFragmentByTag(FragmentHelp.class.getName());
		ViewFlipper slides = help.mViewFlipperGuide;
		for (int i = 1; i < slides.getChildCount(); i++) {
			help.btnNext.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(slides.getChildCount() - 1, slides.getDisplayedChild());
		assertEquals(View.GONE, help.btnNext.getVisibility());
		help.btnPre.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(slides.getChildCount() - 2, slides.getDisplayedChild());
		help.getView().findViewById(R.id.btn_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(help.isAdded());
	}

	@Test
	public void job29_registerLinkOpensTheRegisterPage() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.findViewById(R.id.register_merchant).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		ActivityRegisterMerchant page = Robolectric.buildActivity(ActivityRegisterMerchant.class, next).setup().get();
		assertEquals(login.getString(R.string.register_merchant), ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
		assertEquals("", shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
	}
}
