/*
 * Value holder for one history row, filled once through the constructor and read back through
 * getters; there are no setters, though the package-private fields can still be written from the
 * same package. Rows that share a type value fall under one date header, so type, not date, is the
 * grouping key.
 */
package com.ps.mpos.lib.core.model;

/**
 * One row of the sales history. type is the start of the sale's day, which groups the rows under
 * a date header.
 */
public class PaymentItem {
	long type;
	/**
	 * date and time are kept as preformatted strings, and nothing here parses them.
	 */
	String date;
	String time;
	String id;
	String curence;
	String amount;
	String name;
	String number;
	String approvalCode;
	String invoiceNo;
	int status;
	String trxType;

	public PaymentItem(long type, String date, String time, String id, String unused, String curence,
			String amount, String name, String number, String approvalCode, String invoiceNo,
			int status, String trxType) {
		this.type = type;
		this.date = date;
		this.time = time;
		this.id = id;
		this.curence = curence;
		this.amount = amount;
		this.name = name;
		this.number = number;
		this.approvalCode = approvalCode;
		this.invoiceNo = invoiceNo;
		this.status = status;
		this.trxType = trxType;
	}

	public long getType() {
		return type;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public String getId() {
		return id;
	}

	public String getCurence() {
		return curence;
	}

	public String getAmount() {
		return amount;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getApprovalCode() {
		return approvalCode;
	}

	public String getInvoiceNo() {
		return invoiceNo;
	}

	public int getStatus() {
		return status;
	}

	public String getTrxType() {
		return trxType;
	}
}
