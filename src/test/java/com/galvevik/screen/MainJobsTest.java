/*
 * Runs the jobs reached from home after a merchant login: the drawer menu and back handling, the
 * web pages, change PIN, the location service, logout and a sale left unsigned. menu and title are
 * shared helpers, and LoginRulesTest also uses menu; menu clicks a drawer row and idles the main
 * looper so the fragment swap and title change are done before any check. The unsigned-sale tests
 * share pendingSale, which records the sale on env.server before login so that home finds it and
 * shows DialogDetailReversal. Server-side effects are read back from env.server, and device-side
 * ones from PrefLibTV.
 */
package com.galvevik.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevik.common.MyServiceLocation;
import com.galvevik.customview.DialogDetailReversal;
import com.ps.mpos.lib.core.model.DataPay;
import com.ps.mpos.lib.core.model.PrefLibTV;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;
import vn.mpos.pvcombank.R;
import vn.mpos.pvcombank.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

	@Rule
	public TestEnv env = new TestEnv();

	static void menu(ActivityMain main, int row) {
		// Rows, as these tests use them: 1 to 3 are web pages, 4 is change PIN, 5 is logout.
		shadowOf((ListView) main.findViewById(R.id.lv)).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(ActivityMain main) {
		return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
	}

	@Test
	public void job6_homeShowsAndTheDrawerListsTheMenu() {
		ActivityMain main = TestEnv.homeAfterMerchantLogin();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentHome);
		assertEquals(main.getString(R.string.txt_menu_home), title(main));
		ListView lv = (ListView) main.findViewById(R.id.lv);
		// Six rows; each item is an Object array whose element 1 is the label, and the last row is
		// logout.
		assertEquals(6, lv.getAdapter().getCount());
		assertEquals(main.getString(R.string.txt_menu_logout), ((Object[]) lv.getAdapter().getItem(5))[1]);
		// The first back press only warns with a toast, which needs the looper to run; a second
		// press finishes the activity.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.alert_confirm_exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void job26_guidePolicyAndTermsPagesOpenInTheWebView() {
		ActivityMain main = TestEnv.homeAfterMerchantLogin();
		String[] urls = {"https://merchant.bank.example/merchant/public/usermanual_vn.html",
				"https://merchant.bank.example/merchant/public/privacypolicy.html", "https://merchant.bank.example/merchant/public/tnc.html"};
		String[] titles = {"Guide", "Privacy policy", "Terms and conditions"};
		// Row r maps to urls[r - 1] and titles[r - 1], e.g. row 2 to the privacy policy page and
		// its title.
		for (int row = 1; row <= 3; row++) {
			menu(main, row);
			FragmentWebview page = (FragmentWebview) main.getSupportFragmentManager().findFragmentById(R.id.container);
			assertEquals(urls[row - 1], shadowOf((WebView) page.getView().findViewById(R.id.webView1)).getLastLoadedUrl());
			assertEquals(titles[row - 1], title(main));
		}
	}

	@Test
	public void job18_changePinTellsSuccessAndTheServerTakesTheNewPin() throws Exception {
		ActivityMain main = TestEnv.homeAfterMerchantLogin();
		menu(main, 4);
		View form = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		((EditText) form.findViewById(R.id.user_pin)).setText("123456");
		((EditText) form.findViewById(R.id.user_pin_new)).setText("654321");
		((EditText) form.findViewById(R.id.user_pin_new_retype)).setText("654321");
		form.findViewById(R.id.btn_continue).performClick();
		// The success text comes after the server's answer, so the test waits for it.
		TestEnv.until(() -> "Your PIN has been changed.".equals(TestEnv.dialogText()));
		assertEquals("654321", env.server.merchant("merchant01").getString("pin"));
		// The old-PIN field is cleared after success.
		assertEquals("", ((EditText) form.findViewById(R.id.user_pin)).getText().toString());
	}

	@Test
	public void job30_locationServiceStoresTheFix() {
		Application app = RuntimeEnvironment.getApplication();
		// Both permissions are granted before home opens, so home starts MyServiceLocation.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityMain main = TestEnv.homeAfterMerchantLogin();
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(MyServiceLocation.class.getName(), started.getComponent().getClassName());
		// create, then startCommand with flags 0 and start id 1, runs the started service's
		// lifecycle by hand.
		Robolectric.buildService(MyServiceLocation.class, started).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(21.0285);
		fix.setLongitude(105.8542);
		fix.setTime(System.currentTimeMillis());
		// The fix is delivered to listeners on the main looper, so it is idled before reading.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// The coordinates are stored as strings in the same decimal form they were given.
		assertEquals("21.0285", PrefLibTV.getLatitude(app));
		assertEquals("105.8542", PrefLibTV.getLongtitude(app));
	}

	/** The platform's rule: asking updates of a provider the device lacks throws. */
	@Implements(LocationManager.class)
	public static class ShadowDeviceLocationManager extends ShadowLocationManager {
		@Implementation
		protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
			// Rejects a provider not in getAllProviders before delegating, so asking for GPS
			// updates with GPS removed throws.
			if (!getAllProviders().contains(provider)) throw new IllegalArgumentException("provider \"" + provider + "\" does not exist");
			super.requestLocationUpdates(provider, minTime, minDistance, listener);
		}
	}

	@Test
	@Config(shadows = ShadowDeviceLocationManager.class)
	public void job30_withoutGpsTheServiceStoresTheNetworkFix() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS removed and the shadow above, a service that asked for GPS anyway would throw;
		// the stored latitude proves it used the network provider.
		shadowOf(lm).removeProvider(LocationManager.GPS_PROVIDER);
		// Built without an intent, so this test doesn't need home.
		Robolectric.buildService(MyServiceLocation.class).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(10.7769);
		fix.setLongitude(106.7009);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("10.7769", PrefLibTV.getLatitude(app));
	}

	@Test
	public void job32_logoutAsksThenReturnsToLogin() throws Exception {
		ActivityMain main = TestEnv.homeAfterMerchantLogin();
		// Row 5 asks to confirm logout first.
		menu(main, 5);
		assertEquals(main.getString(R.string.ALERT_LOGOUT_MSG), TestEnv.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
		Intent next = TestEnv.nextStartedActivity(main);
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		// Login opens with the task cleared, the server drops the session, and the saved reader
		// address is cleared.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertNull(env.server.sessionKeyOf("merchant01"));
		assertEquals("", PrefLibTV.getBluetoothAddress(main));
	}

	/** Home after logging in with a sale left unsigned: the dialog that asks to sign it or cancel it. */
	private DialogDetailReversal pendingSale(ActivityMain[] main) throws Exception {
		// Recorded before login, so that home's login finds a sale of 250000 left unsigned.
		env.server.recordUnsignedSale("merchant01", "4111111111111111", 250000, "2 lattes");
		// main is an array so the helper can hand the activity back along with the dialog it
		// returns.
		main[0] = TestEnv.homeAfterMerchantLogin();
		// The dialog is shown by a posted transaction and found afterwards by its class name tag.
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogDetailReversal) main[0].getFragmentManager().findFragmentByTag(DialogDetailReversal.class.getName());
	}

	@Test
	public void job7_saleLeftUnsignedIsSignedFromHome() throws Exception {
		ActivityMain[] main = {null};
		DialogDetailReversal ask = pendingSale(main);
		// The amount is shown with grouping and currency: 250000 becomes 250,000 VND.
		assertEquals("250,000 VND", ((TextView) ask.getView().findViewById(R.id.tv_amount)).getText().toString());
		ask.getView().findViewById(R.id.btn_ok).performClick();
		Intent sign = shadowOf(main[0]).getNextStartedActivity();
		ActivityInsertCard screen = Robolectric.buildActivity(ActivityInsertCard.class, sign).setup().get();
		TestEnv.signOnSignaturePad(screen);
		// getBoolean throws the checked JSONException when the key is absent, so it is rethrown as
		// AssertionError inside the lambda.
		TestEnv.until(() -> {
			try {
				return env.server.sales().get(0).getBoolean("tcAdvice");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		JSONObject sale = env.server.sales().get(0);
		// Then the sale is marked signed, with status 100.
		assertEquals(100, sale.getInt("transactionStatus"));
		assertTrue(sale.getBoolean("signed"));
	}

	@Test
	public void job7_saleOfTrxType2SignedFromHomeChecksItsStatusWhenThePayServiceRequestFails() throws Exception {
		ActivityMain[] main = {null};
		pendingSale(main).getView().findViewById(R.id.btn_ok).performClick();
		Intent sign = shadowOf(main[0]).getNextStartedActivity();
		DataPay p = (DataPay) sign.getSerializableExtra("mp.it.DATA_PAY_MP");
		// Same sale, rebuilt with every field copied and the last argument set to 2, the type this
		// test is about.
		sign.putExtra("mp.it.DATA_PAY_MP", new DataPay(p.getTrId(), p.getTxId(), p.getAmount(), p.getPan(), p.getLabel(), p.getName(), p.getEmail(), p.getDesc(), p.getUdid(), "2"));
		ActivityInsertCard screen = Robolectric.buildActivity(ActivityInsertCard.class, sign).setup().get();
		TestEnv.signOnSignaturePad(screen);
		// one task at a time until the server has the TC advice, whose answer ends the signature
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs one main-looper task at a time, sleeping 10 ms when idle, for up to 1500 rounds
		// until TC_ADVICE reaches the server, so the gateway can be taken away right after it and
		// before the next request.
		for (int i = 0; i < 1500 && env.server.requests().stream().noneMatch(r -> "TC_ADVICE".equals(r.optString("serviceName"))); i++) {
			if (looper.isIdle()) Thread.sleep(10);
			else looper.runOneTask();
		}
		// A server started and stopped at once leaves an address nothing listens on, so the next
		// request fails.
		StubServer gone = StubServer.start(); // then the gateway is out of reach
		System.setProperty(StubServer.PROPERTY, gone.base());
		gone.stop();
		// The failure must end in the failed-request dialog.
		TestEnv.until(() -> screen.getString(R.string.error_onfaild_request).equals(TestEnv.dialogText()));
	}

	@Test
	public void job7_saleLeftUnsignedIsCancelledFromHome() throws Exception {
		ActivityMain[] main = {null};
		DialogDetailReversal ask = pendingSale(main);
		// Cancel voids the sale.
		ask.getView().findViewById(R.id.btn_cancel).performClick();
		TestEnv.until(() -> main[0].getString(R.string.VOID_PAYMENT_SUCCESS).equals(TestEnv.dialogText()));
		// The void sets status 101, and the card's balance reads 5000000 afterwards.
		assertEquals(101, env.server.sales().get(0).getInt("transactionStatus"));
		assertEquals(5000000, env.server.balance("4111111111111111"));
	}
}
