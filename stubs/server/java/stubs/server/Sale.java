/*
 * A sale as the payment-server stand-in (StubServer) records it: approved by PAYMENT_MAGSTRIPE or
 * PAYMENT_EMV (or reported by an encrypted UPDATE_TRANSACTION_STATUS), then signed, voided,
 * reversed or settled by the later requests.
 */
package stubs.server;

import org.json.JSONObject;

class Sale {
	static final int APPROVED = 100, REVERSED = 101, VOIDED = 102, UNSIGNED = 103;

	String txId, udid, userId, pan, holder, label, authCode, invoice, trxType = "1", itemDesc = "";
	int requestId, status = UNSIGNED, batch;
	long amount, date;
	boolean chip, emvConfirmed, signed, tcAdvice;

	/** Approved, or waiting for its signature: not voided or reversed. */
	boolean inForce() {
		return status == APPROVED || status == UNSIGNED;
	}

	String maskedPan() {
		return mask(pan);
	}

	static String mask(String pan) {
		return pan.length() < 10 ? pan : pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "X") + pan.substring(pan.length() - 4);
	}

	/** A row of SALES_HISTORY's transactionList. */
	JSONObject row() throws Exception {
		return new JSONObject().put("transactionDate", date).put("transactionID", txId).put("amountAuthorized", String.valueOf(amount))
				.put("applicationLabel", label).put("maskedPAN", maskedPan()).put("approvalCode", authCode)
				.put("invoiceNumber", invoice).put("transactionStatus", status).put("trxType", trxType);
	}

	/** SALES_HISTORY_DETAIL's transactionDetail. */
	JSONObject detail(StubServer s) throws Exception {
		JSONObject m = s.merchants.get(userId);
		return row().put("cardHolderName", holder).put("batchNo", String.format("%06d", batch)).put("itemDescription", itemDesc)
				.put("application", new JSONObject().put("TID", m.getString("tid")).put("MID", m.getString("mid")));
	}
}
