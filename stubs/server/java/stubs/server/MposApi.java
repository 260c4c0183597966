/*
 * The encrypted payment API of the payment-server stand-in (StubServer), on .../softpay/s,
 * .../mpos/payment/s and the second acquirer's .../mpos-pp/s, with their /init and
 * /void-failed-trx. A body is the Base64 of AES under a fixed key of the app (INIT, void on
 * timeout) or a session key INIT handed out; the reply is encrypted with the same key and carries
 * the session key. Card data is read with the encodings agreed in stubs.card.Card.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.card.Card;

class MposApi {
	/** Fixed keys written in the app: INIT (ActivityLogin, LibLoginHandler), void on timeout (LibVoidFail, InsertCardPinpad, InsertCardEMVSR). */
	static final String[] INIT_KEYS = {"YOUR_AES_KEY", "INIT_KEY_PLACEHOLDER"};
	static final String[] VOID_KEYS = {"YOUR_AES_KEY_16B", "YOUR_VOID_KEY_16", "VOID_SESSION_KEY"};

	/** error.code answers; the app shows LibError's text for them, 2002 and 14004 make it log in again, 9999 moves the sale to the other acquirer. */
	static final int SESSION_EXPIRED = 2002, UNKNOWN_USER = 3011, WRONG_PIN = 3012, READER_NOT_REGISTERED = 3020,
			WRONG_ACTIVATION_CODE = 3021, NOT_FOUND = 3030, NOT_ALLOWED = 3031, BAD_EMAIL = 5114, OTHER_ACQUIRER = 9999,
			TOKEN_L2_INVALID = 14004;
	/** approval.status.code answers other than 100 (ISO 8583 response codes). */
	static final int DO_NOT_HONOR = 5, INVALID_AMOUNT = 13, NO_SUCH_CARD = 14, INSUFFICIENT_FUNDS = 51, EXPIRED_CARD = 54,
			WRONG_CARD_PIN = 55;

	static class Session {
		String key, acquirer, userId, eZPK, tokenL2, readerSerial;
	}

	final StubServer s;
	final Map<String, Session> sessions = new LinkedHashMap<>();
	final Map<String, String[]> pinEntries = new HashMap<>(); // transactionID -> {PAN, PIN typed on the PIN page}

	MposApi(StubServer s) {
		this.s = s;
	}

	String handle(String path, String body, String base) throws Exception {
		String acquirer = path.contains("/mpos-pp/") ? "STB" : "PVC";
		boolean init = path.endsWith("/init"), voidPath = path.endsWith("/void-failed-trx");
		List<String> keys = new ArrayList<>();
		if (init) {
			keys.addAll(Arrays.asList(INIT_KEYS));
		} else if (voidPath) {
			keys.addAll(Arrays.asList(VOID_KEYS));
		} else {
			for (Session se : sessions.values()) if (se.acquirer.equals(acquirer)) keys.add(se.key);
		}
		Map.Entry<String, JSONObject> opened = StubServer.open(body, keys);
		String key = opened.getKey();
		JSONObject req = opened.getValue();
		s.record(null, req, path);
		JSONObject r = new JSONObject();
		if (init) {
			Session se = new Session();
			se.key = s.hexRandom(8);
			se.acquirer = acquirer;
			se.readerSerial = req.optString("readerSerialNo");
			sessions.put(se.key, se);
			r.put("sessionKey", se.key);
		} else {
			r.put("sessionKey", key);
			if (voidPath) voidFailed(req.optString("userID"), req, r);
			else serve(sessions.get(key), req, r, base);
		}
		return StubServer.encrypt(r.toString(), key);
	}

	private void serve(Session se, JSONObject req, JSONObject r, String base) throws Exception {
		String service = req.optString("serviceName");
		if (se.userId == null && !"LOGIN_LEVEL_1".equals(service)) {
			error(r, SESSION_EXPIRED, "Session expired, log in again");
			return;
		}
		JSONObject m = s.merchants.get(se.userId);
		Sale x;
		switch (service) {
			case "LOGIN_LEVEL_1":
				login(se, req, r);
				break;
			case "LOGIN_LEVEL_2":
				if (pinOk(m, req, r)) r.put("tokenL2", se.tokenL2 = s.hexRandom(16));
				break;
			case "CHANGE_PASSWORD":
				if (pinOk(m, req, r)) m.put("pin", req.optString("newPIN"));
				break;
			case "CONFIRM_ACTIVATION":
				if (!pinOk(m, req, r)) break;
				if (!req.optString("activationCode").equals(m.optString("activationCode", null))) {
					error(r, WRONG_ACTIVATION_CODE, "Wrong activation code");
					break;
				}
				m.remove("activationCode");
				m.put("pin", req.optString("newPIN"));
				merchantInfo(m, r);
				break;
			case "PAYMENT_MAGSTRIPE":
				magstripe(se, m, req, r, base);
				break;
			case "PAYMENT_EMV":
				emv(se, m, req, r);
				break;
			case "CONFIRM_EMV_TRANSACTION":
				if ((x = byRequestId(se, req, r)) == null) break;
				x.emvConfirmed = true;
				if (!req.optString("trxType").isEmpty()) x.trxType = req.optString("trxType");
				break;
			case "CONFIRM_PAYMENT":
				if ((x = byRequestId(se, req, r)) == null) break;
				if (x.status != Sale.UNSIGNED || x.chip && !x.emvConfirmed) {
					error(r, NOT_ALLOWED, "The sale is not waiting for a signature");
					break;
				}
				x.status = Sale.APPROVED;
				x.signed = req.has("signatureImage");
				x.itemDesc = req.optString("itemDesc");
				r.put("transactionID", x.txId);
				break;
			case "TC_ADVICE":
				if ((x = byRequestId(se, req, r)) != null) x.tcAdvice = true;
				break;
			case "VOID_FAILED_TRANSACTION":
				voidFailed(se.userId, req, r);
				break;
			case "SALES_HISTORY":
				if (tokenOk(se, req, r)) history(se, m, r);
				break;
			case "SALES_HISTORY_DETAIL":
				if (!tokenOk(se, req, r) || (x = byTxId(se, req, r)) == null) break;
				r.put("transactionID", x.txId).put("tokenL2", se.tokenL2).put("transactionDetail", x.detail(s));
				break;
			case "CONFIRM_VOID":
				if (!tokenOk(se, req, r) || (x = byTxId(se, req, r)) == null) break;
				if (!m.optBoolean("canVoid", true) || x.status != Sale.APPROVED || x.batch != m.optInt("batch", 1)) {
					error(r, NOT_ALLOWED, "This sale can't be voided");
					break;
				}
				refund(x, Sale.VOIDED);
				break;
			case "CREDIT_SETTLEMENT":
				if (!tokenOk(se, req, r)) break;
				if (!m.optBoolean("canSettle", true)) error(r, NOT_ALLOWED, "This batch can't be settled");
				else settle(se, m);
				break;
			case "SEND_RECEIPT":
				sendReceipt(se, req, r);
				break;
			case "UPDATE_TRANSACTION_STATUS":
				updateStatus(se, m, req, r);
				break;
			default:
				error(r, NOT_FOUND, "Unknown service " + service);
		}
	}

	private void login(Session se, JSONObject req, JSONObject r) throws Exception {
		JSONObject m = s.merchants.get(req.optString("userID"));
		if (m == null || !se.acquirer.equals(m.optString("acquirer", "PVC"))) {
			error(r, UNKNOWN_USER, "Unknown user ID");
			return;
		}
		if (!pinOk(m, req, r)) return;
		if (!m.getString("readerSerial").equals(req.optString("readerSerialNo"))) {
			error(r, READER_NOT_REGISTERED, "The reader is not registered to this merchant");
			return;
		}
		se.userId = m.getString("userId");
		se.readerSerial = req.optString("readerSerialNo");
		se.eZPK = s.hexRandom(16);
		se.tokenL2 = null;
		Sale pending = null;
		for (Sale x : s.sales) {
			if (x.userId.equals(se.userId) && x.status == Sale.UNSIGNED) {
				if (req.optInt("forceReversal") == 1) refund(x, Sale.REVERSED);
				else pending = x;
			}
		}
		r.put("email", m.optString("email")).put("eZPK", se.eZPK).put("loginMode", m.has("activationCode") ? 10 : 1)
				.put("applicationList", new JSONArray().put(new JSONObject().put("MID", m.getString("mid")).put("TID", m.getString("tid"))));
		merchantInfo(m, r);
		if (pending != null) {
			// "1": waits for the signature; "2": a chip sale the reader never confirmed, to be reversed
			r.put("amount", String.valueOf(pending.amount)).put("trxType", pending.chip && !pending.emvConfirmed ? "2" : "1")
					.put("PAN", pending.maskedPan()).put("itemDesc", pending.itemDesc).put("cardholderName", pending.holder)
					.put("transactionRequestID", pending.requestId).put("transactionDate", String.valueOf(pending.date)).put("udid", pending.udid);
		}
	}

	private void merchantInfo(JSONObject m, JSONObject r) throws Exception {
		r.put("readerEncryptMode", m.optString("readerEncryptMode", "1"))
				.put("parameterList", new JSONArray().put(new JSONObject().put("name", "shopName").put("value", m.getString("shopName"))))
				.put("readerConfiguration", s.data.getJSONObject("readerConfiguration")).put("caPublicKeyExpired", m.optBoolean("caPublicKeyExpired"));
	}

	private void magstripe(Session se, JSONObject m, JSONObject req, JSONObject r, String base) throws Exception {
		String[] t = null; // PAN and expiry of the first track that opens under the KSN
		for (String f : new String[]{"magstripeTrack2Data", "magstripeTrack1Data", "magstripeData"}) {
			if (t == null && !req.optString(f).isEmpty()) t = panAndExpiry(req.optString(f), req.optString("KSN"));
		}
		long amount = amount(req);
		JSONObject card = t == null ? null : s.cards.get(t[0]);
		int code = cardCheck(card, t == null ? "" : t[1], amount);
		if (code != 0) {
			decline(r, code);
			return;
		}
		String pin, txId = null;
		if ("1".equals(req.optString("readerType"))) {
			// audio reader: the PIN is typed on this server's page, then the sale is sent again with its id
			txId = req.optString("transactionID");
			if (txId.isEmpty()) {
				txId = newTxId();
				pinEntries.put(txId, new String[]{t[0], null});
				r.put("transactionID", txId).put("pinPadUrl", base + "/pinpad?transactionID=" + txId);
				return;
			}
			String[] e = pinEntries.remove(txId);
			pin = e != null && t[0].equals(e[0]) ? e[1] : null;
		} else {
			if (req.optString("encryptedPINBlock").isEmpty()) {
				r.put("eZPK", se.eZPK); // first round: ask for the PIN under this session's key
				return;
			}
			pin = pinOf(req.optString("encryptedPINBlock"), t[0], se.eZPK);
		}
		if (!card.getString("pin").equals(pin)) {
			decline(r, WRONG_CARD_PIN);
		} else if (card.getLong("balance") < amount) {
			decline(r, INSUFFICIENT_FUNDS);
		} else {
			approve(se, m, req, r, card, amount, false, txId);
		}
	}

	private void emv(Session se, JSONObject m, JSONObject req, JSONObject r) throws Exception {
		Map<String, String> tlv = Card.parseTlv(req.optString("emvTags").replace(" ", ""));
		String enciphered = req.optString("emvEncipherTags").replace(" ", "");
		if (!tlv.containsKey("5A") && !enciphered.isEmpty()) {
			// the pinpad sends the card's tags enciphered under its initial key (Card.ksn(serial, 0))
			try {
				for (Map.Entry<String, String> e : Card.parseTlv(Card.decryptBlock(enciphered, Card.ksn(req.optString("readerSerialNo"), 0))).entrySet()) {
					if (!tlv.containsKey(e.getKey())) tlv.put(e.getKey(), e.getValue());
				}
			} catch (RuntimeException e) {
				// not enciphered tags of this reader
			}
		}
		String pan = tlv.containsKey("5A") ? tlv.get("5A").replace("F", "") : "";
		long amount = amount(req);
		JSONObject card = s.cards.get(pan);
		int code = cardCheck(card, tlv.containsKey("5F24") ? tlv.get("5F24").substring(0, 4) : "", amount);
		if (code == 0 && !String.format("%012d", amount).equals(tlv.get("9F02"))) code = INVALID_AMOUNT;
		if (code != 0) {
			decline(r, code);
			return;
		}
		if (req.optBoolean("checkPANOnly")) {
			r.put("PAN", Sale.mask(pan));
			return;
		}
		if ("PVC".equals(se.acquirer) && "STB".equals(card.optString("acquirer"))) {
			error(r, OTHER_ACQUIRER, "The card is served by the other acquirer");
			return;
		}
		String arqc = tlv.containsKey("9F26") ? tlv.get("9F26") : "";
		Card c = new Card(pan, card.getString("expiry"), card.getString("holder"), true, card.getString("pin"));
		if (!arqc.equalsIgnoreCase(c.cryptogram(amount, tlv.containsKey("9A") ? tlv.get("9A") : ""))) {
			decline(r, DO_NOT_HONOR);
		} else if (!req.optString("encryptedPINBlock").isEmpty() && !c.pin.equals(pinOf(req.optString("encryptedPINBlock"), pan, se.eZPK))) {
			decline(r, WRONG_CARD_PIN);
		} else if (card.getLong("balance") < amount) {
			decline(r, INSUFFICIENT_FUNDS);
		} else {
			approve(se, m, req, r, card, amount, true, null);
			// issuer script: Dspread reads the bracketed KEY_RAW_ARRAY_91 (tag 91 as TLV), the pinpad "91" (its value)
			String iad = c.arpc(arqc, "3030") + "3030";
			r.put("emvTags", "{KEY_RAW_ARRAY_71=[], KEY_RAW_ARRAY_72=[], KEY_RAW_ARRAY_91=[910A" + iad + "], 91=" + iad + "}");
		}
	}

	private void approve(Session se, JSONObject m, JSONObject req, JSONObject r, JSONObject card, long amount, boolean chip, String txId) throws Exception {
		card.put("balance", card.getLong("balance") - amount);
		Sale x = new Sale();
		x.requestId = 1000 + s.nextSeq();
		x.txId = txId != null ? txId : newTxId();
		x.udid = req.optString("udid");
		x.userId = se.userId;
		x.pan = card.getString("pan");
		x.holder = card.getString("holder");
		x.label = new Card(x.pan, "", "", chip, "").label();
		x.amount = amount;
		x.date = System.currentTimeMillis();
		x.chip = chip;
		x.batch = m.optInt("batch", 1);
		m.put("invoice", m.optInt("invoice") + 1);
		x.invoice = String.format("%06d", m.getInt("invoice"));
		x.authCode = String.format("%06d", Math.floorMod((x.pan + amount + x.requestId).hashCode(), 1000000));
		if (!req.optString("trxType").isEmpty()) x.trxType = req.optString("trxType");
		s.sales.add(x);
		r.put("transactionRequestID", x.requestId).put("transactionID", x.txId).put("amount", String.valueOf(amount))
				.put("approval", new JSONObject().put("status", new JSONObject().put("code", Sale.APPROVED)).put("pan", x.maskedPan())
						.put("applicationLabel", x.label).put("cardHolderName", x.holder).put("authCode", x.authCode).put("invoiceNumber", x.invoice)
						.put("amountAuthorized", amount));
	}

	/** 0 if the card may pay the amount, else the decline code. */
	private static int cardCheck(JSONObject card, String expiry, long amount) throws Exception {
		if (card == null) return NO_SUCH_CARD;
		if (amount <= 0) return INVALID_AMOUNT;
		if (!card.getString("expiry").equals(expiry) || expiry.compareTo(LocalDate.now().format(DateTimeFormatter.ofPattern("yyMM"))) < 0) return EXPIRED_CARD;
		return 0;
	}

	/** PAN and expiry of track data under the KSN: a Dspread track (Card.encryptTrack) or the pinpad's and audio reader's tracks 1 + 2 (Card.encryptBlock). */
	private static String[] panAndExpiry(String enc, String ksn) {
		for (int i = 0; i < 2; i++) {
			try {
				String plain = i == 0 ? Card.decryptTrack(enc, ksn) : Card.decryptBlock(enc, ksn);
				Matcher t = Pattern.compile("B(\\d{12,19})\\^[^^]*\\^(\\d{4})").matcher(plain);
				if (t.find()) return new String[]{t.group(1), t.group(2)};
				t = Pattern.compile("(?<![0-9])(\\d{12,19})[=D](\\d{4})").matcher(plain);
				if (t.find()) return new String[]{t.group(1), t.group(2)};
			} catch (RuntimeException e) {
				// not this encoding
			}
		}
		return null;
	}

	private static String pinOf(String block, String pan, String eZPK) {
		try {
			return Card.decryptPinBlock(block, pan, eZPK);
		} catch (RuntimeException e) {
			return "";
		}
	}

	private void voidFailed(String userId, JSONObject req, JSONObject r) throws Exception {
		for (int i = s.sales.size() - 1; i >= 0; i--) {
			Sale x = s.sales.get(i);
			if (x.userId.equals(userId) && x.udid.equals(req.optString("udid")) && x.amount == amount(req)
					&& x.inForce()) {
				refund(x, Sale.REVERSED);
				return;
			}
		}
		error(r, NOT_FOUND, "No sale to void");
	}

	void refund(Sale x, int status) throws Exception {
		x.status = status;
		JSONObject card = s.cards.get(x.pan);
		if (card != null) card.put("balance", card.getLong("balance") + x.amount);
	}

	private void history(Session se, JSONObject m, JSONObject r) throws Exception {
		JSONArray list = new JSONArray();
		long total = 0;
		int count = 0;
		for (int i = s.sales.size() - 1; i >= 0; i--) {
			Sale x = s.sales.get(i);
			if (!x.userId.equals(se.userId) || x.batch != m.optInt("batch", 1)) continue;
			list.put(x.row());
			if (x.status == Sale.APPROVED) {
				total += x.amount;
				count++;
			}
		}
		r.put("transactionList", list);
		if (list.length() > 0) {
			r.put("tokenL2", se.tokenL2).put("canSettle", count > 0 && m.optBoolean("canSettle", true)).put("canVoid", m.optBoolean("canVoid", true))
					.put("totalAmount", String.valueOf(total)).put("totalTransactionCount", count);
		}
	}

	private void settle(Session se, JSONObject m) throws Exception {
		int batch = m.optInt("batch", 1), count = 0;
		long total = 0;
		for (Sale x : s.sales) {
			if (x.userId.equals(se.userId) && x.batch == batch && x.status == Sale.APPROVED) {
				total += x.amount;
				count++;
			}
		}
		s.settlements.add(new JSONObject().put("userID", se.userId).put("batchNo", String.format("%06d", batch))
				.put("count", count).put("totalAmount", String.valueOf(total)));
		m.put("batch", batch + 1);
	}

	private void sendReceipt(Session se, JSONObject req, JSONObject r) throws Exception {
		Sale x = null;
		for (Sale y : s.sales) {
			if (y.userId.equals(se.userId) && (y.txId.equals(req.optString("transactionID"))
					|| req.has("transactionRequestID") && String.valueOf(y.requestId).equals(req.optString("transactionRequestID")))) x = y;
		}
		if (x == null) {
			error(r, NOT_FOUND, "No such transaction");
		} else if (!req.optString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			error(r, BAD_EMAIL, "Invalid e-mail address");
		} else {
			s.receipts.add(new JSONObject().put("userID", se.userId).put("email", req.getString("email")).put("transactionID", x.txId)
					.put("amount", String.valueOf(x.amount)).put("maskedPAN", x.maskedPan()));
		}
	}

	/** The bank's record of a sale made on the other acquirer: "100" adds it, "102" marks it voided. */
	private void updateStatus(Session se, JSONObject m, JSONObject req, JSONObject r) throws Exception {
		Sale x = null;
		for (Sale y : s.sales) if (y.userId.equals(se.userId) && y.txId.equals(req.optString("transactionID"))) x = y;
		String status = req.optString("transactionStatusInfo");
		if ("100".equals(status) && x == null && !req.optString("transactionID").isEmpty()) {
			x = new Sale();
			x.txId = req.getString("transactionID");
			x.requestId = 1000 + s.nextSeq();
			x.userId = se.userId;
			x.udid = req.optString("udid");
			x.pan = req.optString("PAN");
			x.holder = req.optString("cardholderName");
			x.label = req.optString("applicationLabel");
			x.amount = amount(req);
			x.date = req.optLong("transactionDate", System.currentTimeMillis());
			x.authCode = req.optString("authCode");
			x.invoice = req.optString("invoiceNumber");
			x.itemDesc = req.optString("itemDesc");
			x.trxType = req.optString("trxType", "4");
			x.signed = req.has("signatureImage");
			x.status = Sale.APPROVED;
			x.batch = m.optInt("batch", 1);
			s.sales.add(x);
		} else if ("102".equals(status) && x != null) {
			x.status = Sale.VOIDED;
		} else if (x == null || !"100".equals(status)) {
			error(r, NOT_FOUND, "No such transaction to update");
		}
	}

	/** A chip sale approved, confirmed and signed; a card of the other acquirer is paid on "mp_" + userId and then reported as UPDATE_TRANSACTION_STATUS "100". */
	String recordSale(String userId, String pan, long amount, long date) throws Exception {
		JSONObject card = s.cards.get(pan);
		Session se = new Session();
		se.acquirer = card.optString("acquirer", "PVC");
		se.userId = "PVC".equals(se.acquirer) ? userId : "mp_" + userId;
		approve(se, s.merchants.get(se.userId), new JSONObject().put("udid", s.hexRandom(8)), new JSONObject(), card, amount, true, null);
		Sale x = s.sales.get(s.sales.size() - 1);
		x.date = date;
		x.status = Sale.APPROVED;
		x.emvConfirmed = x.signed = x.tcAdvice = true;
		if (!userId.equals(se.userId)) {
			se.userId = userId;
			updateStatus(se, s.merchants.get(userId), new JSONObject().put("transactionID", x.txId).put("transactionStatusInfo", "100")
					.put("udid", x.udid).put("amount", amount).put("transactionDate", date).put("applicationLabel", x.label)
					.put("cardholderName", x.holder).put("PAN", x.maskedPan()).put("authCode", x.authCode).put("invoiceNumber", x.invoice)
					.put("signatureImage", "").put("trxType", "4"), new JSONObject());
		}
		return x.txId;
	}

	/** GET shows the PIN page of an audio-reader sale; POST (transactionID, pin) is what the page sends. */
	String pinPage(Map<String, String> f) throws Exception {
		String txId = f.containsKey("transactionID") ? f.get("transactionID") : "";
		String[] e = pinEntries.get(txId);
		if (e == null) throw new StubServer.Refused(404, "no sale waits for a PIN: " + txId);
		if (f.containsKey("pin")) {
			e[1] = f.get("pin");
			return "<html><body>OK</body></html>";
		}
		return "<html><body><form onsubmit=\"var x=new XMLHttpRequest();x.open('POST','pinpad',false);"
				+ "x.send('transactionID=" + txId + "&pin='+encodeURIComponent(this.pin.value));window.Android.Done();return false;\">"
				+ "<input name=\"pin\" type=\"password\" inputmode=\"numeric\"><button>OK</button></form></body></html>";
	}

	String recordUnsignedSale(String userId, String pan, long amount, String itemDesc) throws Exception {
		Session se = new Session();
		se.acquirer = "PVC";
		se.userId = userId;
		approve(se, s.merchants.get(userId), new JSONObject().put("udid", s.hexRandom(8)), new JSONObject(), s.cards.get(pan), amount, false, null);
		Sale x = s.sales.get(s.sales.size() - 1);
		x.itemDesc = itemDesc;
		return x.txId;
	}

	void expireSessions(String userId) {
		for (Session se : sessions.values()) if (userId.equals(se.userId)) se.userId = null;
	}

	String sessionKeyOf(String userId) {
		String key = null;
		for (Session se : sessions.values()) if (userId.equals(se.userId)) key = se.key;
		return key;
	}

	void logout(String readerSerial) {
		sessions.values().removeIf(se -> readerSerial.equals(se.readerSerial));
	}

	private Sale byRequestId(Session se, JSONObject req, JSONObject r) throws Exception {
		for (Sale x : s.sales) if (x.userId.equals(se.userId) && String.valueOf(x.requestId).equals(req.optString("transactionRequestID"))) return x;
		error(r, NOT_FOUND, "No such transaction");
		return null;
	}

	private Sale byTxId(Session se, JSONObject req, JSONObject r) throws Exception {
		for (Sale x : s.sales) if (x.userId.equals(se.userId) && x.txId.equals(req.optString("transactionID"))) return x;
		error(r, NOT_FOUND, "No such transaction");
		return null;
	}

	private static boolean pinOk(JSONObject m, JSONObject req, JSONObject r) throws Exception {
		if (m.getString("pin").equals(req.optString("userPIN"))) return true;
		error(r, WRONG_PIN, "Wrong PIN");
		return false;
	}

	private static boolean tokenOk(Session se, JSONObject req, JSONObject r) throws Exception {
		if (se.tokenL2 != null && se.tokenL2.equals(req.optString("tokenL2"))) return true;
		error(r, TOKEN_L2_INVALID, "Log in again to see the sales");
		return false;
	}

	private String newTxId() {
		return String.valueOf(2400000000L + s.nextSeq());
	}

	static long amount(JSONObject req) {
		String a = req.optString("amount").replaceAll("\\D", "");
		return a.isEmpty() ? 0 : Long.parseLong(a);
	}

	private static void decline(JSONObject r, int code) throws Exception {
		r.put("approval", new JSONObject().put("status", new JSONObject().put("code", code)));
	}

	private static void error(JSONObject r, int code, String message) throws Exception {
		r.put("error", new JSONObject().put("code", code).put("message", message));
	}
}
