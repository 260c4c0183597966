/*
 * JUnit rule plus the static helpers the app's tests share. before starts StubServer, publishes
 * its base address through the StubServer.PROPERTY system property and collects uncaught
 * exceptions. after drains the main looper, clears the property, stops the server and removes the
 * card, then fails on the first collected exception. The helpers drive Robolectric: until and its
 * timer variant pump the main looper while replies arrive on other threads, and most other helpers
 * wait through them. The login helpers build on each other: pairing a reader, picking it on the
 * login screen, then logging in to reach home.
 */
package vn.mpos.pvcombank;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dspread.DeviceListActivity;
import com.galvevik.screen.ActivityLogin;
import com.galvevik.screen.ActivityMain;
import com.ps.mpos.lib.core.control.LibLoginHandler;
import com.ps.mpos.lib.core.model.PrefLibTV;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.card.Card;
import stubs.server.StubServer;

/**
 * Test rule: starts the payment-server stand-in and points the app at it; an exception on a
 * background thread is kept (so MyApplication's crash handler, which exits, is never reached)
 * and fails the test.
 */
public class TestEnv extends ExternalResource {

	/**
	 * Set in before, so it is null until the rule runs; tests read requests and records from it.
	 */
	public StubServer server;
	/**
	 * Exceptions from any thread land here; after reports only the first.
	 */
	private final List<Throwable> uncaught = new ArrayList<>();

	@Override
	protected void before() throws Throwable {
		server = StubServer.start();
		// Points the app at this server through the system property; after clears it, so the next
		// test's server replaces it.
		System.setProperty(StubServer.PROPERTY, server.base());
		// Replaces the JVM-wide default handler, so a background exception is collected instead of
		// reaching the app's own handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
	}

	@Override
	protected void after() {
		// runs what clicks posted (ButterKnife re-enables clicks through a posted runnable, in a static)
		shadowOf(Looper.getMainLooper()).idle();
		// The looper drains first, while the server still answers; the uncaught check comes last,
		// so the server is stopped even when that check fails.
		System.clearProperty(StubServer.PROPERTY);
		server.stop();
		Card.insert(null);
		if (!uncaught.isEmpty()) throw new AssertionError("uncaught on a background thread", uncaught.get(0));
	}

	/** A base address where every request is answered 200 with the notice file: plain text no key decrypts. */
	public static String undecryptableReplies(StubServer server) {
		// The trailing ? turns whatever path the app appends into a query string: base + "/api"
		// becomes ".../public/version.txt?/api", still the same file.
		return server.base() + "/public/version.txt?";
	}

	public static boolean loadingShown() {
		// Looks at every dialog shown so far, not only the latest, for a progress dialog still
		// showing.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** Runs the main looper until the condition holds (replies arrive on loopj's threads). */
	public static void until(BooleanSupplier done) {
		// At most 1500 turns of idle plus a 10 ms sleep, about 15 s; each turn runs what other
		// threads posted to the main looper.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupted wait fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
		// One last idle and check, so a condition met during the final sleep still counts.
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** Pairs (bonds) a Bluetooth reader whose name is its serial number. */
	public static BluetoothDevice pairReader(String address, String serial) {
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		shadowOf(a).setEnabled(true);
		BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
		shadowOf(d).setName(serial);
		HashSet<BluetoothDevice> set = new HashSet<>();
		set.add(d);
		// The bonded set holds only this device, replacing any set earlier, so a picker's row 0 is
		// this reader.
		shadowOf(a).setBondedDevices(set);
		return d;
	}

	/** Hands the result the answering screen (a picker, the PIN page) set back to the screen that started it. */
	public static void handBackResult(Activity caller, Intent request, Activity answering) {
		// Delivers the answering screen's result code and intent to the caller for the given
		// request, as a finished child activity would.
		shadowOf(caller).receiveResult(request, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
	}

	/** Like until, with the readers' and the screens' timers running on: the main looper's clock moves 200 ms a turn. */
	public static void untilWithTimersRunning(BooleanSupplier done) {
		// Each check first moves the clock 200 ms; with until's 1500 turns about 300 s of screen
		// time can pass, and a 1.5 s timer fires by the eighth turn.
		until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return done.getAsBoolean();
		});
	}

	/** The fragment of that tag and type once it shows, with the timers running on. */
	public static Fragment waitFragment(Activity a, String tag, Class<?> type) {
		Fragment[] f = {null};
		// The assignment inside isInstance keeps the latest lookup in f; the fragment counts only
		// once its view exists.
		untilWithTimersRunning(() -> type.isInstance(f[0] = a.getFragmentManager().findFragmentByTag(tag)) && f[0].getView() != null);
		return f[0];
	}

	/** The screen the activity starts next, once it starts one (often after the server's answer). */
	public static Intent nextStartedActivity(Activity screen) {
		// peek waits without taking the intent; get then takes it, so the next call sees the
		// following start.
		until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Taps the screen's keys (the amount keypad) in turn. */
	public static void press(Activity screen, int... keys) {
		for (int k : keys) screen.findViewById(k).performClick();
	}

	/** Picks the spinner's item and lets its selection reach the screen. */
	public static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		// 100 ms of clock, so the spinner's posted selection callback runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The latest of the server's records. */
	public static JSONObject last(List<JSONObject> records) {
		// Fails as an assertion on an empty list instead of an index error.
		assertFalse(records.isEmpty());
		return records.get(records.size() - 1);
	}

	/** Where the service screens start from: location on and permitted, and the reader's serial the login keeps. */
	public static void serviceScreensReady() {
		allowLocation(true, true);
		// QPOS0001 is the same serial homeAfterMerchantLogin picks.
		PrefLibTV.setSerialNumber(RuntimeEnvironment.getApplication(), "QPOS0001");
	}

	/** Turns the GPS on or off and grants or denies the location permission the sale screens ask for. */
	public static void allowLocation(boolean gpsOn, boolean permitted) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
		if (permitted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * The logged-in state the login screen leaves: the reader's serial and kind (flagDevices), the
	 * second acquirer's user and PIN, the merchant's e-mail, and the login through LibLoginHandler
	 * (levelLogin 2 also holds a tokenL2); "" when logged in, else the failure shown.
	 */
	public String logIn(String serial, String user, String pin, int flagDevices, int levelLogin) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		PrefLibTV.setSerialNumber(ctx, serial);
		PrefLibTV.setFlagDevices(ctx, flagDevices);
		// The second acquirer's user is the login user with mp_ in front: merchant01 becomes
		// mp_merchant01.
		PrefLibTV.setUserIdSTB(ctx, "mp_" + user);
		PrefLibTV.setPasswordStb(ctx, "YOUR_STB_PIN");
		// Null until a callback answers; "" means logged in, any other text is the failure
		// message.
		final String[] result = {null};
		LibLoginHandler handler = new LibLoginHandler(ctx, new LibLoginHandler.ItfHandlerResultLogin() {
			@Override
			public void onSuccessLogin(boolean wait) {
				result[0] = "";
			}

			@Override
			public void onFailureLogin(String msg, int type) {
				result[0] = msg;
			}

			@Override
			public void showLoading(boolean is) {
			}
		});
		handler.setLevelLogin(levelLogin);
		handler.init(serial, user, pin, flagDevices, 1);
		until(() -> result[0] != null);
		// The merchant's e-mail is copied from the server's record for that user only after a
		// successful login.
		if (result[0].isEmpty()) PrefLibTV.setEmailMerchant(ctx, server.merchant(user).optString("email"));
		return result[0];
	}

	/** The launcher with the reader (its Bluetooth name = serial) chosen in the picker it opens. */
	public static ActivityLogin loginScreenWithReaderPicked(String serial) {
		pairReader("00:11:22:AA:BB:CC", serial);
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// The login screen opens the picker for a result; its intent is taken and the queue
		// cleared, so later checks of started screens don't see it.
		Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).clearNextStartedActivities();
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		// Row 0 is the reader just paired, the only bonded device.
		shadowOf((ListView) picker.findViewById(com.ps.mpos.lib.core.R.id.listView)).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The picker's result is handed back explicitly, so the login screen receives the chosen
		// reader.
		handBackResult(login, pick, picker);
		return login;
	}

	/** Types user ID and PIN, taps Log in; returns the next screen's intent, or null when a dialog ends the login. */
	public static Intent logInOnLoginScreen(ActivityLogin login, String user, String pin) {
		((EditText) login.findViewById(R.id.user_id)).setText(user);
		((EditText) login.findViewById(R.id.user_pin)).setText(pin);
		login.findViewById(R.id.log_in).performClick();
		// Waits for either outcome: a started screen or a message dialog.
		until(() -> shadowOf(login).peekNextStartedActivity() != null || dialogText() != null);
		// Gives null when only the dialog came.
		return shadowOf(login).getNextStartedActivity();
	}

	/** Home as merchant01's login on its reader opens it. */
	public static ActivityMain homeAfterMerchantLogin() {
		// Picks reader QPOS0001 and logs in as merchant01; home is built from the intent the login
		// started.
		Intent next = logInOnLoginScreen(loginScreenWithReaderPicked("QPOS0001"), "merchant01", "123456");
		return Robolectric.buildActivity(ActivityMain.class, next).setup().get();
	}

	/** Text of the app's message dialog on top, or null. */
	public static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing dialog that has the app's txtDesDialog view counts; progress and other
		// dialogs give null.
		TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.txtDesDialog);
		return t == null ? null : t.getText().toString();
	}

	/** The customer signs on the sale screen's signature pad once it shows, and taps continue. */
	public static void signOnSignaturePad(Activity sale) {
		// Waits with timers running, because the pad shows as a fragment tagged DialogSignature.
		View pad = waitFragment(sale, "DialogSignature", Fragment.class).getView();
		View signature = pad.findViewById(com.ps.mpos.lib.core.R.id.signatureView1);
		long t = SystemClock.uptimeMillis();
		// The three events share the down time t and follow at +50 and +90 ms, a stroke from
		// (10,10) through (120,60) to (200,80), so the pad holds a line before continue is tapped.
		signature.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
		signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 200, 80, 0));
		pad.findViewById(com.ps.mpos.lib.core.R.id.v_continue).performClick();
	}
}
