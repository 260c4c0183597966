/*
 * Stand-in for the bank's payment server and its gateways, which can't be had here. It answers
 * the app's own requests on 127.0.0.1: the encrypted payment API and the audio reader's PIN page
 * (MposApi); the plain JSON gateway/api/integrated calls, news, the notice file and the partner
 * form API (GatewayApi); the audio reader's firmware files (.../firmware/NAME: the Intel HEX text
 * file NAME in the data folder's firmware/). Merchants, cards, orders and the rest come from
 * stubs/server/data/data.json; every answer is computed from that data, the state kept in memory
 * and what the request carries. Tests start it in-process and point the app at it with the system
 * property mpos.server (read in MposRestClient.toServer); the accessors below give them the record
 * of what it received.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

	/** The app's setting: the base address its requests are sent to. */
	public static final String PROPERTY = "mpos.server";
	public static final String DATA_FILE = "stubs/server/data/data.json";

	final JSONObject data;
	final Map<String, JSONObject> merchants = new LinkedHashMap<>(); // user id -> merchant
	final Map<String, JSONObject> cards = new LinkedHashMap<>();     // PAN -> card
	final List<Sale> sales = new ArrayList<>();
	final List<JSONObject> requests = new ArrayList<>(), receipts = new ArrayList<>(), logs = new ArrayList<>(),
			pushes = new ArrayList<>(), reversals = new ArrayList<>(), settlements = new ArrayList<>(),
			partnerOrders = new ArrayList<>(), postpays = new ArrayList<>(), statusUpdates = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	final MposApi mpos = new MposApi(this);
	private Path dataDir;
	final GatewayApi gateway = new GatewayApi(this);
	private final HttpServer http;
	private int seq;

	/** Starts on a free port with the data file of the repo (run from the project's root). */
	public static StubServer start() throws Exception {
		return start(DATA_FILE, 0);
	}

	public static StubServer start(String dataFile, int port) throws Exception {
		StubServer s = new StubServer(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), port);
		s.dataDir = Paths.get(dataFile).toAbsolutePath().getParent();
		s.http.start();
		return s;
	}

	/** Runs it alone: stubs.server.StubServer [port] [data file]; prints the setting to use. */
	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 1 ? args[1] : DATA_FILE, args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("-D" + PROPERTY + "=" + s.base());
	}

	private StubServer(String json, int port) throws Exception {
		data = new JSONObject(json);
		JSONArray m = data.getJSONArray("merchants"), c = data.getJSONArray("cards");
		for (int i = 0; i < m.length(); i++) merchants.put(m.getJSONObject(i).getString("userId"), m.getJSONObject(i));
		for (int i = 0; i < c.length(); i++) cards.put(c.getJSONObject(i).getString("pan"), c.getJSONObject(i));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
	}

	/** The value for the setting, e.g. http://127.0.0.1:41234. */
	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	// ---- the record, for tests ----

	/** Every request received, decrypted, with its path under "_path". */
	public synchronized List<JSONObject> requests() { return new ArrayList<>(requests); }
	/** SEND_RECEIPT: userID, email, transactionID, amount. */
	public synchronized List<JSONObject> receipts() { return new ArrayList<>(receipts); }
	/** SAVE_LOG_ACTION requests. */
	public synchronized List<JSONObject> logs() { return new ArrayList<>(logs); }
	/** API_PUSH_NOTIFICATION requests. */
	public synchronized List<JSONObject> pushes() { return new ArrayList<>(pushes); }
	/** API_REVERSAL_TRANSACTION requests. */
	public synchronized List<JSONObject> reversals() { return new ArrayList<>(reversals); }
	/** CREDIT_SETTLEMENT: userID, batchNo, count, totalAmount. */
	public synchronized List<JSONObject> settlements() { return new ArrayList<>(settlements); }
	/** Partner form orders (send_order_*), with the orderId given. */
	public synchronized List<JSONObject> partnerOrders() { return new ArrayList<>(partnerOrders); }
	/** MERCHANT_INTEGRATED_CHECK_POSTPAY requests. */
	public synchronized List<JSONObject> postpays() { return new ArrayList<>(postpays); }
	/** Plain UPDATE_TRANSACTION_STATUS requests. */
	public synchronized List<JSONObject> statusUpdates() { return new ArrayList<>(statusUpdates); }

	/** Every sale recorded, oldest first, as SALES_HISTORY_DETAIL shows it plus userID, udid, signed, tcAdvice. */
	public synchronized List<JSONObject> sales() throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (Sale x : sales) l.add(x.detail(this).put("userID", x.userId).put("udid", x.udid).put("signed", x.signed).put("tcAdvice", x.tcAdvice));
		return l;
	}

	public synchronized long balance(String pan) throws Exception {
		return cards.get(pan).getLong("balance");
	}

	/** A copy of the merchant as it stands (its PIN changes with CHANGE_PASSWORD and activation). */
	public synchronized JSONObject merchant(String userId) throws Exception {
		return new JSONObject(merchants.get(userId).toString());
	}

	/** Test data: records a signed sale of the card for the merchant on the date given (ms), as the server would; returns its transactionID. */
	public synchronized String recordSale(String userId, String pan, long amount, long date) throws Exception {
		return mpos.recordSale(userId, pan, amount, date);
	}

	/**
	 * Test data: an order the customer bought today on the insurer's site, as the insurer tells the
	 * bank; its id is prefix + today (yyyyMMdd) + the insurer's code. Returns the id.
	 */
	public synchronized String insuranceOrder(String prefix, String code, long amount, String description) throws Exception {
		String id = prefix + new SimpleDateFormat("yyyyMMdd").format(new Date()) + code;
		data.getJSONArray("orders").put(new JSONObject().put("orderId", id).put("amount", String.valueOf(amount))
				.put("description", description).put("status", "ACTIVE").put("flag", true));
		return id;
	}

	/** Test data: a swiped sale of the card for the merchant, approved but left waiting for the customer's signature (103); returns its transactionID. */
	public synchronized String recordUnsignedSale(String userId, String pan, long amount, String itemDesc) throws Exception {
		return mpos.recordUnsignedSale(userId, pan, amount, itemDesc);
	}

	/** Ends the user's logged-in sessions as the server's idle timeout does: their next call is answered 2002. */
	public synchronized void expireSessions(String userId) {
		mpos.expireSessions(userId);
	}

	/** Session key of the user's latest logged-in session, or null. */
	public synchronized String sessionKeyOf(String userId) {
		return mpos.sessionKeyOf(userId);
	}

	// ---- HTTP ----

	static class Refused extends Exception {
		final int status;

		Refused(int status, String msg) {
			super(msg);
			this.status = status;
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		byte[] in = readAll(ex.getRequestBody());
		int status = 200;
		String type = "application/json; charset=utf-8", out;
		try {
			if (path.endsWith("/public/version.txt")) {
				type = "text/plain; charset=utf-8";
				out = gateway.notice();
			} else if (path.endsWith("/pinpad")) {
				type = "text/html; charset=utf-8";
				out = mpos.pinPage(form("POST".equals(ex.getRequestMethod()) ? new String(in, StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery()));
			} else if (path.contains("/firmware/")) {
				Path file = dataDir.resolve("firmware").resolve(Paths.get(path).getFileName().toString());
				if (!Files.isRegularFile(file)) throw new Refused(404, "no such firmware: " + path);
				type = "text/plain; charset=us-ascii";
				out = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII);
			} else if (path.endsWith("/api/app/index.php")) {
				out = gateway.partner(form(new String(in, StandardCharsets.UTF_8)));
			} else if (path.endsWith("/s/getallnews") || path.endsWith("/s/getnews")) {
				out = gateway.news(path, new String(in));
			} else if (path.matches(".*/(softpay|mpos-pp|mpos/payment)/s(/init|/void-failed-trx)?")) {
				out = mpos.handle(path, new String(in), base);
			} else if (path.matches(".*/(gateway|api|integrated/(check|service|merchant))")) {
				// the app's StringEntity(String) sends ISO-8859-1
				out = gateway.handle(path, new JSONObject(new String(in, StandardCharsets.ISO_8859_1)));
			} else {
				throw new Refused(404, "no such path: " + path);
			}
		} catch (Refused e) {
			status = e.status;
			out = e.getMessage();
		} catch (Exception e) {
			status = 500;
			out = String.valueOf(e);
		}
		byte[] b = out.getBytes();
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0; ) bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	static Map<String, String> form(String s) throws Exception {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
		return m;
	}

	void record(List<JSONObject> list, JSONObject req, String path) throws Exception {
		JSONObject o = new JSONObject(req.toString()).put("_path", path);
		requests.add(o);
		if (list != null) list.add(o);
	}

	// ---- the app's request encryption (EncodeDecode): AES/ECB/PKCS5, key cut or padded with 'F' to 16, Base64 ----

	static String encrypt(String plain, String key) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, aesKey(key));
		return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes()));
	}

	/** The request as JSON if the key opens it, else null. */
	static JSONObject decrypt(String body, String key) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, aesKey(key));
			return new JSONObject(new String(c.doFinal(Base64.getMimeDecoder().decode(body.trim()))));
		} catch (Exception e) {
			return null;
		}
	}

	/** The first of the keys that opens the body, with the request it opens; a request none opens is refused. */
	static Map.Entry<String, JSONObject> open(String body, Iterable<String> keys) throws Refused {
		for (String k : keys) {
			JSONObject req = decrypt(body, k);
			if (req != null) return new AbstractMap.SimpleEntry<>(k, req);
		}
		throw new Refused(403, "no key this server holds opens the request");
	}

	private static SecretKeySpec aesKey(String k) {
		String s = k.length() > 16 ? k.substring(0, 16) : String.format("%1$-16s", k).replace(" ", "F");
		return new SecretKeySpec(s.getBytes(), "AES");
	}

	// ---- ids and time ----

	String hexRandom(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	int nextSeq() {
		return ++seq;
	}
}
