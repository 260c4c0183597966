/*
 * Calls ControlApiTW's partner catalogue and order calls end to end against the StubServer and
 * checks what the server recorded. The lists feed the orders: the first card and the second
 * province are read from them. Every call goes through call, which turns the asynchronous handler
 * into a blocking JSON result. The steps must run in this order, because the second SIM order is
 * refused only once the first has taken the number.
 */
package com.galvevik.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galvevik.common.MyAsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

import cz.msebera.android.httpclient.Header;
import vn.mpos.pvcombank.TestEnv;

/** Job 34: the partner's catalogue and order calls (ControlApiTW). */
@RunWith(RobolectricTestRunner.class)
public class ControlApiTWJobTest {

	@Rule
	public TestEnv env = new TestEnv();

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * One client serves every call of the test.
	 */
	private final ControlApiTW api = new ControlApiTW();

	@Test
	public void cardAndSimAreOrderedFromThePartnersListsAndAnOrderedSimLeavesItsList() throws Exception {
		String card = call(h -> api.getCard(ctx, h)).getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("card_code");
		String province = call(h -> api.getProvince(ctx, h)).getJSONObject("data").getJSONArray("list").getJSONObject(1).getString("province_id");
		// Orders quantity 2 of the first listed card, delivered to the second listed province.
		JSONObject ordered = call(h -> api.sendOrderCard(ctx, card, "2", "an@example.com", "0901111222", "Nguyen Van An", province, "760", "1 Le Loi", h));
		assertEquals("1 Order 1 received", ordered.getString("status") + " " + ordered.getJSONObject("data").getString("message"));

		JSONArray sims = call(h -> api.getSimNumber(ctx, h)).getJSONObject("data").getJSONArray("list");
		String sim = sims.getJSONObject(0).getString("sim_number");
		assertEquals("1", call(h -> api.sendOrderSimNumber(ctx, sim, "an@example.com", "0901111222", "Nguyen Van An", province, "760", "1 Le Loi", h)).getString("status"));
		// An ordered SIM leaves the list, so the list is now one entry shorter than before.
		assertEquals(sims.length() - 1, call(h -> api.getSimNumber(ctx, h)).getJSONObject("data").getJSONArray("list").length());
		// The same number ordered again by another customer is refused with status 0.
		JSONObject again = call(h -> api.sendOrderSimNumber(ctx, sim, "binh@example.com", "0903333444", "Tran Binh", province, "760", "2 Le Loi", h));
		assertEquals("0 The SIM is already ordered", again.getString("status") + " " + again.getJSONObject("data").getString("message"));

		// The server's partner orders, in arrival order, hold the card order first and the first
		// SIM order second.
		assertEquals(card + " 2 " + sim, env.server.partnerOrders().get(0).getString("card_code") + " " + env.server.partnerOrders().get(0).getString("qty")
				+ " " + env.server.partnerOrders().get(1).getString("sim_number"));
	}

	/** Makes the call and waits for the partner's answer. */
	private static JSONObject call(Consumer<MyAsyncHttpResponseHandler> request) throws Exception {
		// An array, so that the anonymous handler can set the reply from another thread while the
		// wait below reads it.
		final String[] reply = {null};
		request.accept(new MyAsyncHttpResponseHandler() {
			@Override
			public void onSuccessString(int statusCode, Header[] headers, String data) {
				reply[0] = data;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failure becomes an object without data, so the callers' getJSONObject("data")
				// throws at once instead of the wait timing out.
				reply[0] = "{\"failed\":" + statusCode + "}";
			}
		});
		// until pumps the main looper, where the handler's callbacks arrive, for about 15 s at
		// most.
		TestEnv.until(() -> reply[0] != null);
		return new JSONObject(reply[0]);
	}
}
