/*
 * The plain side of the payment-server stand-in (StubServer): the JSON calls on .../gateway,
 * .../api and .../integrated/* ("error":{"code":"1000"} is success), the news API (AES under its
 * fixed keys, with a checksum), the notice file and the partner form API.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class GatewayApi {
	/** Fixed keys and checksum salt written in the app's news screens (FragmentNews, ActivityNewsDetail). */
	static final String[] NEWS_KEYS = {"YOUR_AES_KEY_16B", "YOUR_AES_KEY"};
	static final String NEWS_SALT = "YOUR_CHECKSUM_SALT";

	final StubServer s;
	final Map<String, JSONObject> serviceOrders = new LinkedHashMap<>(); // token -> GET_TOKEN_TRANSACTION order
	final Map<String, JSONObject> prepared = new LinkedHashMap<>();      // udid -> PREPARE_TRANSACTION

	GatewayApi(StubServer s) {
		this.s = s;
	}

	String handle(String path, JSONObject req) throws Exception {
		String service = req.optString("serviceName");
		s.record("SAVE_LOG_ACTION".equals(service) ? s.logs : "API_PUSH_NOTIFICATION".equals(service) ? s.pushes
				: "API_REVERSAL_TRANSACTION".equals(service) ? s.reversals : "MERCHANT_INTEGRATED_CHECK_POSTPAY".equals(service) ? s.postpays
				: "UPDATE_TRANSACTION_STATUS".equals(service) ? s.statusUpdates : null, req, path);
		JSONObject r = new JSONObject();
		answer(service, req, r);
		if (!r.has("error")) r.put("error", new JSONObject().put("code", "1000").put("message", ""));
		return r.toString();
	}

	private void answer(String service, JSONObject req, JSONObject r) throws Exception {
		JSONObject data = s.data, o;
		switch (service) {
			case "GET_ALL_CARD_TYPE":
				r.put("listItems", data.getJSONArray("serviceCards")).put("listService", data.getJSONArray("utilities"));
				break;
			case "GET_TOKEN_TRANSACTION":
				serviceToken(req, r);
				break;
			case "PAY_SERVICE_TRANSACTION":
				if ((o = serviceOrders.get(req.optString("token"))) == null) {
					fail(r, "4006", "Transaction not found");
				} else if ("SUCCESS".equals(o.getString("status"))) {
					if (o.getString("txid").equals(req.optString("txid"))) fail(r, "1013", "Already paid");
					else fail(r, "4005", "The order is paid by another transaction");
				} else {
					Sale x = paying(req.optString("txid"), o.getString("amount"), o.getString("domesticCardFee"), o.getString("internationalCardFee"));
					if (x == null) {
						fail(r, "4006", "No approved sale pays this order");
						break;
					}
					o.put("status", "SUCCESS").put("txid", x.txId);
					if (o.has("orderCode")) find(data.getJSONArray("bills"), "orderCode", o.getString("orderCode")).put("paid", true);
				}
				break;
			case "CHECK_TRANSACTION_STATUS":
				for (JSONObject so : serviceOrders.values()) if (so.getString("udid").equals(req.optString("udid"))) r.put("status", so.getString("status"));
				if (!r.has("status")) fail(r.put("status", "NOT_FOUND"), "4006", "Transaction not found");
				break;
			case "PREPARE_TRANSACTION":
				prepare(req, r);
				break;
			case "UPDATE_TRANSACTION_STATUS":
				o = req.has("udid") ? prepared.get(req.optString("udid")) : null;
				for (JSONObject p : prepared.values()) if (o == null && p.optString("txId").equals(req.optString("txId"))) o = p;
				if (!req.optString("status").matches("APPROVED|VOIDED")) fail(r, "1014", "Unknown status");
				else if (o == null) fail(r, "4006", "Transaction not found");
				else o.put("status", req.getString("status")).put("txId", req.optString("txId"));
				break;
			case "MERCHANT_INTEGRATED_CHECK_PREPAY":
				if ((o = find(data.getJSONArray("orders"), "orderId", req.optString("orderId"))) == null) fail(r, "7004", "Order not found");
				else r.put("description", o.getString("description")).put("amount", o.getString("amount")).put("status", o.getString("status")).put("flag", o.optBoolean("flag"));
				break;
			case "MERCHANT_INTEGRATED_CHECK_POSTPAY":
				if ((o = find(data.getJSONArray("orders"), "orderId", req.optString("orderId"))) == null) fail(r, "7004", "Order not found");
				else if (paying(req.optString("txid"), o.getString("amount")) == null) fail(r, "4006", "No approved sale pays this order");
				else o.put("status", "PAID").put("txid", req.optString("txid"));
				break;
			case "API_REVERSAL_TRANSACTION":
				if (!req.optString("passengerMobile").matches("\\d{10,13}")) {
					fail(r, "1011", "Invalid mobile number");
					break;
				}
				boolean found = false;
				for (Sale x : s.sales) {
					if (x.txId.equals(req.optString("txId")) || !req.has("txId") && x.udid.equals(req.optString("udid"))) {
						found = true;
						if (x.inForce()) s.mpos.refund(x, Sale.REVERSED);
					}
				}
				if (!found) fail(r, "4006", "Transaction not found");
				break;
			case "GATEWAY_MERCHANT_LOGOUT":
				s.mpos.logout(req.optString("readerSerial"));
				break;
			case "API_PUSH_NOTIFICATION":
			case "SAVE_LOG_ACTION":
				break; // recorded
			default:
				fail(r, "4001", "Service not found");
		}
	}

	private void serviceToken(JSONObject req, JSONObject r) throws Exception {
		boolean reader = false;
		for (JSONObject m : s.merchants.values()) reader |= m.getString("readerSerial").equals(req.optString("readerSerial"));
		if (!reader) {
			fail(r, "4016", "Card reader not found");
			return;
		}
		for (JSONObject so : serviceOrders.values()) {
			if (so.getString("udid").equals(req.optString("udid"))) {
				fail(r, "4005", "Transaction already exists");
				return;
			}
		}
		String sc = req.optString("serviceCode");
		JSONObject o = new JSONObject().put("udid", req.optString("udid")).put("serviceCode", sc).put("status", "PENDING");
		long amount;
		if (req.has("orderCode")) {
			JSONObject bill = find(s.data.getJSONArray("bills"), "orderCode", req.optString("orderCode"));
			if (bill == null || !bill.getString("serviceCode").equals(sc)) {
				fail(r, "4006", "Bill not found");
				return;
			}
			if (!bill.getString("issuer").equals(req.optString("issuer"))) {
				fail(r, "4002", "Issuer not found");
				return;
			}
			if (bill.optBoolean("paid")) {
				fail(r, "4005", "The bill is already paid");
				return;
			}
			amount = bill.getLong("amount");
			o.put("orderCode", bill.getString("orderCode"));
		} else {
			amount = digits(req.optString("amount")) * Math.max(1, digits(req.optString("quantity")));
			if (!sc.matches("prepaid|postpaid|buycard")) {
				fail(r, "4001", "Service not found");
				return;
			}
			if (!"buycard".equals(sc) && !req.optString("msisdn").matches("0\\d{9,10}")) {
				fail(r, "1011", "Invalid mobile number");
				return;
			}
			JSONObject issuer = find(s.data.getJSONArray("serviceCards"), "issuer", req.optString("issuer"));
			if ("buycard".equals(sc) && issuer == null) {
				fail(r, "4002", "Issuer not found");
				return;
			}
			if (amount <= 0 || amount % 1000 != 0
					|| "buycard".equals(sc) && !Arrays.asList(issuer.getString("type").split(";")).contains(String.valueOf(digits(req.optString("amount"))))) {
				fail(r, "1014", "Invalid amount");
				return;
			}
			o.put("msisdn", req.optString("msisdn"));
		}
		JSONObject fees = s.data.getJSONObject("fees");
		String token = s.hexRandom(16);
		o.put("amount", String.valueOf(amount)).put("token", token)
				.put("domesticCardFee", String.valueOf(amount + Math.round(amount * fees.getDouble("domesticPercent") / 100)))
				.put("internationalCardFee", String.valueOf(amount + Math.round(amount * fees.getDouble("internationalPercent") / 100)));
		serviceOrders.put(token, o);
		r.put("amount", o.getString("amount")).put("domesticCardFee", o.getString("domesticCardFee"))
				.put("internationalCardFee", o.getString("internationalCardFee")).put("token", token);
	}

	private void prepare(JSONObject req, JSONObject r) throws Exception {
		JSONObject p, info = req.optJSONObject("installmentInfo");
		long amount;
		if (info != null) {
			amount = digits(info.optString("amount"));
			if ((p = find(s.data.getJSONArray("installments"), "installmentOutId", info.optString("installmentOutId"))) == null) {
				fail(r, "4001", "Installment program not found");
				return;
			}
			if (amount < p.getLong("minAmount")) {
				fail(r, "1014", "The amount is below the program's minimum");
				return;
			}
			if (amount > p.getLong("maxAmount")) {
				fail(r, "8002", "The amount is over the limit of one payment");
				return;
			}
			if (!info.optString("customerMobile").matches("0\\d{9,10}")) {
				fail(r, "1011", "Invalid mobile number");
				return;
			}
		} else {
			info = req.optJSONObject("cashbackInfo");
			p = info == null ? null : find(s.data.getJSONArray("cashbacks"), "cashbackProgramId", info.optString("cashbackProgramId"));
			amount = info == null ? 0 : digits(info.optString("originalAmount"));
			if (p == null || amount <= 0) {
				fail(r, p == null ? "4001" : "1014", p == null ? "Cashback program not found" : "Invalid amount");
				return;
			}
			r.put("cashbackInfo", new JSONObject().put("cashbackProgramId", p.getString("cashbackProgramId")).put("originalAmount", String.valueOf(amount))
					.put("cashbackAmount", String.valueOf(amount * p.getInt("percent") / 100)).put("username", info.optString("username")));
		}
		prepared.put(req.optString("udid"), new JSONObject().put("udid", req.optString("udid")).put("amount", String.valueOf(amount)).put("status", "PREPARED"));
	}

	String news(String path, String body) throws Exception {
		boolean list = path.endsWith("/s/getallnews");
		Map.Entry<String, JSONObject> opened = StubServer.open(body, Arrays.asList(NEWS_KEYS));
		String key = opened.getKey();
		JSONObject req = opened.getValue();
		s.record(null, req, path);
		JSONObject r = new JSONObject(), out = new JSONObject();
		JSONObject p = new JSONObject(req.optString("jsonParams", "{}"));
		JSONArray news = s.data.getJSONArray("news");
		if (!md5((list ? "MPOS_API" : "") + NEWS_SALT + req.optString("requestTime")).equals(req.optString("checksum"))) {
			fail(r, "401", "Bad checksum");
		} else if (list) {
			JSONArray d = new JSONArray();
			int size = p.optInt("pageSize", 100), from = p.optInt("pageIndex") * size;
			for (int i = from; i < Math.min(news.length(), from + size); i++) {
				JSONObject n = news.getJSONObject(i);
				d.put(new JSONObject().put("id", n.getInt("id")).put("title", n.getString("title")).put("modifiedDate_CLX", n.getString("modifiedDate_CLX")));
			}
			r.put("jsonResponse", out.put("data", d).toString());
		} else {
			JSONObject n = find(news, "id", p.optString("id"));
			if (n == null) fail(r, "404", "No such news item");
			else r.put("jsonResponse", out.put("content", n.getString("content")).toString());
		}
		return StubServer.encrypt(r.toString(), key);
	}

	String notice() throws Exception {
		if (!s.data.has("notice")) throw new StubServer.Refused(404, "no notice");
		return s.data.getJSONObject("notice").toString();
	}

	/** The partner form API (ControlApiTW): "status" "1" is success, the text in data.message. */
	String partner(Map<String, String> f) throws Exception {
		s.record(null, new JSONObject(f), "/api/app/index.php");
		JSONObject partner = s.data.getJSONObject("partner"), d = new JSONObject();
		String key = f.containsKey("key") ? f.get("key") : "", status = "1";
		switch (key) {
			case "get_card":
				d.put("list", partner.getJSONArray("cards"));
				break;
			case "get_province":
				d.put("list", partner.getJSONArray("provinces"));
				break;
			case "get_sim_number":
			case "get_sim_data":
				JSONArray free = new JSONArray(), all = partner.getJSONArray("get_sim_number".equals(key) ? "simNumbers" : "simData");
				for (int i = 0; i < all.length(); i++) if (!ordered(all.getJSONObject(i).getString("sim_number"))) free.put(all.getJSONObject(i));
				d.put("list", free);
				break;
			case "send_order_card":
			case "send_order_sim_number":
			case "send_order_sim_data":
				String problem = orderProblem(key, f, partner);
				if (problem != null) {
					status = "0";
					d.put("message", problem);
					break;
				}
				int id = s.partnerOrders.size() + 1;
				s.partnerOrders.add(new JSONObject(f).put("orderId", id));
				d.put("message", "Order " + id + " received").put("orderId", id);
				break;
			default:
				status = "0";
				d.put("message", "Unknown key " + key);
		}
		return new JSONObject().put("status", status).put("data", d).toString();
	}

	private String orderProblem(String key, Map<String, String> f, JSONObject partner) throws Exception {
		List<String> need = new ArrayList<>(Arrays.asList("email", "phone", "name", "province_id", "district_id", "address"));
		need.addAll("send_order_card".equals(key) ? Arrays.asList("card_code", "qty")
				: "send_order_sim_number".equals(key) ? Arrays.asList("sim_number") : Arrays.asList("sim_number", "combo_id"));
		for (String n : need) if (!f.containsKey(n) || f.get(n).isEmpty()) return "Missing " + n;
		if ("send_order_card".equals(key)) {
			if (find(partner.getJSONArray("cards"), "card_code", f.get("card_code")) == null) return "Unknown card";
			return f.get("qty").matches("[1-9]\\d*") ? null : "Invalid quantity";
		}
		JSONObject sim = find(partner.getJSONArray("send_order_sim_number".equals(key) ? "simNumbers" : "simData"), "sim_number", f.get("sim_number"));
		if (sim == null || f.containsKey("combo_id") && !f.get("combo_id").equals(sim.optString("combo_id"))) return "Unknown SIM";
		return ordered(f.get("sim_number")) ? "The SIM is already ordered" : null;
	}

	private boolean ordered(String simNumber) {
		for (JSONObject o : s.partnerOrders) if (simNumber.equals(o.optString("sim_number"))) return true;
		return false;
	}

	/** The approved (or unsigned) sale of that txid for one of the amounts, or null. */
	private Sale paying(String txid, String... amounts) {
		for (Sale x : s.sales) {
			if (x.txId.equals(txid) && x.inForce() && Arrays.asList(amounts).contains(String.valueOf(x.amount))) return x;
		}
		return null;
	}

	static JSONObject find(JSONArray a, String field, String value) throws Exception {
		for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString(field).equals(value)) return a.getJSONObject(i);
		return null;
	}

	private static long digits(String s) {
		String d = s.replaceAll("\\D", "");
		return d.isEmpty() ? 0 : Long.parseLong(d);
	}

	private static void fail(JSONObject r, String code, String message) throws Exception {
		r.put("error", new JSONObject().put("code", code).put("message", message));
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}
}
