/*
 * Drives the sales-history screens end to end under Robolectric, against the stub server held by
 * the TestEnv rule. Each test seeds sales with env.server.recordSale, logs in with env.logIn, then
 * opens screens through start, history and detail, which chain by relaunching the intent each
 * screen asked for. Assertions read both the views and what the stub server recorded: sales,
 * receipts, settlements and balances. history must be called only after a level-2 token is stored,
 * since it passes PrefLibTV.getTKL2 as the tokenL2 extra, and detail needs a history whose list
 * already has an adapter.
 */
package com.galvevik.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.mpos.pvcombank.TestEnv.last;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.TextView;

import com.ps.mpos.lib.core.control.LibVoidFail;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.Utils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.server.StubServer;
import vn.mpos.pvcombank.R;
import vn.mpos.pvcombank.TestEnv;

/** Jobs 12-17: level-2 login, sales history and search, detail, void, receipt resend, settlement. */
@RunWith(RobolectricTestRunner.class)
public class SalesHistoryJobsTest {

	@Rule public TestEnv env = new TestEnv();

	/**
	 * One day in milliseconds, kept in long by the L suffix; it dates a sale on the day before
	 * today so that sale falls under its own date header.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Sets the intent's component to c before building, so either a bare new Intent or an intent
	 * captured with getNextStartedActivity starts exactly that activity; setup() takes it through
	 * create, start and resume, and get() returns it.
	 */
	static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	static ActivityPaymentHistory history(Context ctx) {
		ActivityPaymentHistory h = start(ActivityPaymentHistory.class, new Intent().putExtra("tokenL2", PrefLibTV.getTKL2(ctx)));
		// The list is filled only after the history reply arrives, so callers get the activity
		// once its adapter exists; reading rows earlier would find a null adapter.
		TestEnv.until(() -> ((StickyListHeadersListView) h.findViewById(R.id.listView1)).getAdapter() != null);
		return h;
	}

	/** Taps the history's row, as the user does, and opens the detail screen it asks for. */
	static ActivityPaymentInfo detail(ActivityPaymentHistory h, int row) {
		StickyListHeadersListView list = h.findViewById(R.id.listView1);
		// Clicks the wrapped ListView with the same value as position and id; the history reacts
		// by starting the detail screen, whose intent is then launched with start.
		list.getWrappedList().performItemClick(null, row, row);
		ActivityPaymentInfo d = start(ActivityPaymentInfo.class, shadowOf(h).getNextStartedActivity());
		// TextView03 holds the transaction id, as detailShowsTheSale checks, so non-empty text
		// shows the detail reply has been displayed.
		TestEnv.until(() -> ((TextView) d.findViewById(R.id.TextView03)).length() > 0);
		return d;
	}

	@Test
	public void subLoginWithPinOpensHistoryWithTheToken() throws Exception {
		// An empty string from logIn means success; checking it first keeps a failed setup from
		// surfacing later as a puzzling screen assertion.
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 1));
		ActivitySubLogin a = start(ActivitySubLogin.class, new Intent());
		// The sub-login screen prefills the user of the logged-in merchant, so only the PIN is
		// typed.
		assertEquals("merchant01", ((EditText) a.findViewById(R.id.user_id)).getText().toString());
		((EditText) a.findViewById(R.id.user_pin)).setText("123456");
		a.findViewById(R.id.log_in).performClick();
		TestEnv.until(a::isFinishing);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityPaymentHistory.class.getName(), next.getComponent().getClassName());
		// The token handed to the history is 32 characters long and equals the value the app
		// stored, which is what history() later reads back.
		assertEquals(32, next.getStringExtra("tokenL2").length());
		assertEquals(next.getStringExtra("tokenL2"), PrefLibTV.getTKL2(a));
	}

	@Test
	public void subLoginKeepsTheSessionKeyAndTokenOutOfTheDebugLog() throws Exception {
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 1));
		// Debug logging is on only around the login and is reset in finally, because mDEBUG is
		// static and would otherwise stay on for later tests.
		Utils.mDEBUG = true;
		try {
			ActivitySubLogin a = start(ActivitySubLogin.class, new Intent());
			((EditText) a.findViewById(R.id.user_pin)).setText("123456");
			a.findViewById(R.id.log_in).performClick();
			TestEnv.until(a::isFinishing);
		} finally {
			Utils.mDEBUG = false;
		}
		String key = PrefLibTV.getSessionKey(ctx), token = PrefLibTV.getTKL2(ctx);
		// Every captured log message is scanned for the stored session key and the level-2 token,
		// and the message itself is the failure text, so a failure names the offending line.
		for (ShadowLog.LogItem l : ShadowLog.getLogs()) assertFalse(l.msg, l.msg.contains(key) || l.msg.contains(token));
	}

	@Test
	public void subLoginReplyThatDoesNotDecryptHidesTheLoadingUnderItsError() throws Exception {
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 1));
		ActivitySubLogin a = start(ActivitySubLogin.class, new Intent());
		// Set after the screen is built but before the click, so only the sub-login request goes
		// to the server whose replies cannot be decrypted.
		System.setProperty(StubServer.PROPERTY, TestEnv.undecryptableReplies(env.server));
		((EditText) a.findViewById(R.id.user_pin)).setText("123456");
		a.findViewById(R.id.log_in).performClick();
		TestEnv.until(() -> TestEnv.dialogText() != null);
		assertEquals(a.getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2), TestEnv.dialogText());
		// The error dialog must replace the loading indicator, not sit on top of it.
		assertFalse(TestEnv.loadingShown());
	}

	@Test
	public void historyGroupsSalesByDayAndSearchNarrowsThem() throws Exception {
		long now = System.currentTimeMillis();
		// One sale yesterday and two today; the total field then shows 150000 + 20000 + 300000 =
		// 470000.
		env.server.recordSale("merchant01", "4111111111111111", 150000, now - DAY);
		env.server.recordSale("merchant01", "5555555555554444", 20000, now);
		env.server.recordSale("merchant01", "4111111111111111", 300000, now);
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 2));
		ActivityPaymentHistory h = history(ctx);

		StickyListHeadersListView list = h.findViewById(R.id.listView1);
		StickyListHeadersAdapter rows = list.getAdapter();
		assertEquals(3, rows.getCount());
		assertEquals("VND  470000", text(h, R.id.total_amound));
		// Rows 0 and 1 share a header and row 2 has another, so today's two sales come first and
		// yesterday's sale comes last, under a header with yesterday's date in dd/MM/yyyy.
		assertEquals(rows.getHeaderId(0), rows.getHeaderId(1));
		assertNotEquals(rows.getHeaderId(1), rows.getHeaderId(2));
		TextView header = rows.getHeaderView(2, null, list).findViewById(R.id.date);
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(now - DAY)), header.getText().toString());

		AutoCompleteTextView search = h.findViewById(R.id.user_id);
		search.requestFocus();
		// The text 4444 matches only the card ending in 4444, so one suggestion is left, showing
		// the amount and the card number with its middle six digits masked.
		search.setText("4444");
		TestEnv.until(() -> search.getAdapter().getCount() == 1);
		assertEquals("VND 20000 - 555555XXXXXX4444", ((TextView) search.getAdapter().getView(0, null, list).findViewById(R.id.tv_tag)).getText().toString());
	}

	@Test
	public void searchFilteredWithEmptyTextOffersEverySaleAgain() throws Exception {
		env.server.recordSale("merchant01", "4111111111111111", 150000, System.currentTimeMillis());
		env.server.recordSale("merchant01", "5555555555554444", 20000, System.currentTimeMillis());
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 2));
		AutoCompleteTextView search = history(ctx).findViewById(R.id.user_id);
		search.requestFocus();
		search.setText("4444");
		TestEnv.until(() -> search.getAdapter().getCount() == 1);
		((Filterable) search.getAdapter()).getFilter().filter("");
		TestEnv.until(() -> search.getAdapter().getCount() == 2);
	}

	@Test
	public void reversedSaleRowHasAViewTypeTheListKnows() throws Exception {
		env.server.recordSale("merchant01", "4111111111111111", 150000, System.currentTimeMillis());
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 2));
		// A one-element array lets the callback lambda set a flag that the test can poll.
		boolean[] reversed = {false};
		// Reverses the recorded sale by its udid without any screen, so the history later loads a
		// sale that is already in status 101.
		new LibVoidFail(ctx, "150000", env.server.sales().get(0).getString("udid"), ok -> reversed[0] = ok).runVoidFailedTransaction(false, "");
		TestEnv.until(() -> reversed[0]);
		assertEquals(101, env.server.sales().get(0).getInt("transactionStatus"));
		StickyListHeadersAdapter rows = ((StickyListHeadersListView) history(ctx).findViewById(R.id.listView1)).getAdapter();
		// ListView recycling requires every row's view type to be below getViewTypeCount; a
		// reversed row outside that range would break the list once it is laid out.
		assertTrue(rows.getItemViewType(0) < rows.getViewTypeCount());
	}

	@Test
	public void detailShowsTheSale() throws Exception {
		String tx = env.server.recordSale("merchant01", "4111111111111111", 150000, System.currentTimeMillis());
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 2));
		ActivityPaymentInfo d = detail(history(ctx), 0);
		JSONObject sale = env.server.sales().get(0);
		// Each field is compared with what recordSale stored; the approval code and invoice number
		// follow a label, so only their endings are checked.
		assertEquals(tx, text(d, R.id.TextView03));
		assertEquals("000001", text(d, R.id.TextView01));
		assertEquals("10000001", text(d, R.id.TextView11));
		assertEquals("000000100000001", text(d, R.id.TextView13));
		assertEquals("NGUYEN VAN AN", text(d, R.id.textView2));
		assertEquals("411111XXXXXX1111", text(d, R.id.number));
		assertEquals("VND  150000", text(d, R.id.iamount));
		assertTrue(text(d, R.id.approval_code).endsWith(" " + sale.getString("approvalCode")));
		assertTrue(text(d, R.id.invoice_no).endsWith(" " + sale.getString("invoiceNumber")));
	}

	@Test
	public void voidTurnsTheSaleVoidedAndAsksHistoryToReload() throws Exception {
		String tx = env.server.recordSale("merchant01", "4111111111111111", 150000, System.currentTimeMillis());
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 2));
		ActivityPaymentHistory h = history(ctx);
		ActivityPaymentInfo d = detail(h, 0);
		confirmVoid(d);
		// After the void the server holds the sale in status 102, and the card balance is as
		// asserted. Result code 3 on the detail screen is the signal for the history to reload.
		assertEquals(102, env.server.sales().get(0).getInt("transactionStatus"));
		assertEquals(5000000, env.server.balance("4111111111111111"));
		assertEquals(3, shadowOf(d).getResultCode());
		// The void also mails a receipt for the same transaction to the merchant's stored address.
		assertEquals("shop01@example.com", last(env.server.receipts()).getString("email"));
		assertEquals(tx, last(env.server.receipts()).getString("transactionID"));
	}

	@Test
	public void voidOfSecondAcquirerSaleLogsInThereAndMarksTheBankRecord() throws Exception {
		String tx = env.server.recordSale("merchant01", "9704000000000018", 250000, System.currentTimeMillis());
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 2));
		ActivityPaymentInfo d = detail(history(ctx), 0);
		confirmVoid(d);
		// The loop covers every sale record on the server, so both records of this sale must carry
		// the same transaction id and status 102.
		for (JSONObject sale : env.server.sales()) {
			assertEquals(tx, sale.getString("transactionID"));
			assertEquals(102, sale.getInt("transactionStatus"));
		}
		assertEquals(3000000, env.server.balance("9704000000000018"));
	}

	@Test
	public void resentReceiptReachesTheTypedAddress() throws Exception {
		String tx = env.server.recordSale("merchant01", "4111111111111111", 150000, System.currentTimeMillis());
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 2));
		ActivityPaymentInfo d = detail(history(ctx), 0);
		d.findViewById(R.id.btn_send_mail).performClick();
		ActivitySendEmail m = start(ActivitySendEmail.class, shadowOf(d).getNextStartedActivity());
		((EditText) m.findViewById(R.id.edt_email)).setText("an.nguyen@example");
		// The first address has no dot after the at sign; it must be refused with a toast, and the
		// screen must stay open.
		m.findViewById(R.id.send_receipt).performClick();
		// Runs pending main-thread work so that the validation toast is posted before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Invalid e-mail address.", ShadowToast.getTextOfLatestToast());
		((EditText) m.findViewById(R.id.edt_email)).setText("an.nguyen@example.com");
		m.findViewById(R.id.send_receipt).performClick();
		// Only a valid address sends the request. The screen then finishes, and the server's
		// latest receipt goes to the typed address for this sale.
		TestEnv.until(m::isFinishing);
		assertEquals(m.getString(R.string.SEND_RECEIPT_RESENT), ShadowToast.getTextOfLatestToast());
		assertEquals("an.nguyen@example.com", last(env.server.receipts()).getString("email"));
		assertEquals(tx, last(env.server.receipts()).getString("transactionID"));
	}

	@Test
	public void settlementClosesTheBatch() throws Exception {
		long now = System.currentTimeMillis();
		env.server.recordSale("merchant01", "4111111111111111", 150000, now - DAY);
		env.server.recordSale("merchant01", "5555555555554444", 20000, now);
		assertEquals("", env.logIn("QPOS0001", "merchant01", "123456", 4, 2));
		ActivityPaymentHistory h = history(ctx);
		h.findViewById(R.id.settle).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirmation dialog counts both sales, yesterday's included.
		assertEquals(h.getString(R.string.SETTLEMENT_TOTAL_TRANSACTION_COUNT) + " 2", ((TextView) confirm.findViewById(R.id.textView3)).getText().toString());
		confirm.findViewById(R.id.settle_credit).performClick();
		TestEnv.until(h::isFinishing);
		JSONObject batch = last(env.server.settlements());
		assertEquals("000001", batch.getString("batchNo"));
		assertEquals(2, batch.getInt("count"));
		// The closed batch holds 2 sales totalling 150000 + 20000 = 170000, stored as a string.
		assertEquals("170000", batch.getString("totalAmount"));
	}

	static void confirmVoid(ActivityPaymentInfo d) {
		// Voiding needs the void button to be visible, and SalesHistoryRulesTest shows it is GONE
		// when the merchant may not void. The second click confirms in the dialog that opens, and
		// the wait ends when the detail screen closes itself.
		assertEquals(View.VISIBLE, d.findViewById(R.id.void_payment).getVisibility());
		d.findViewById(R.id.void_payment).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_void_payment).performClick();
		TestEnv.until(d::isFinishing);
	}

	/**
	 * Reads a view's text by id; if the view is not a TextView, the cast fails.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
