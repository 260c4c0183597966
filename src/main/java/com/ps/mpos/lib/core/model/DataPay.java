/*
 * Built either from raw fields or from a DataReversalLogin. The constructor values have no setters
 * apart from txId and email. The later fields (auth code, invoice number, card type, signature
 * image, location) start null and are filled through setters.
 */
package com.ps.mpos.lib.core.model;

import java.io.Serializable;

/**
 * One approved sale on its way to signature and receipt.
 */
public class DataPay implements Serializable {
	/**
	 * A fixed version id keeps serialized instances readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	String trId;
	String txId;
	String amount;
	String pan;
	String label;
	String name;
	String email;
	String desc;
	String udid;
	String trxType;
	String authCode;
	String invoiceNumber;
	String typeCard;
	String signatureImage;
	String latitue;
	String longitue;

	public DataPay(String trId, String txId, String amount, String pan, String label, String name,
			String email, String desc, String udid, String trxType) {
		this.trId = trId;
		this.txId = txId;
		this.amount = amount;
		this.pan = pan;
		this.label = label;
		this.name = name;
		this.email = email;
		this.desc = desc;
		this.udid = udid;
		this.trxType = trxType;
	}

	/**
	 * The sale that login reported as waiting for its signature.
	 */
	public DataPay(DataReversalLogin d) {
		// transactionRequestID becomes trId, cardholderName becomes name and itemDesc becomes
		// desc; txId, label and email start empty.
		this(d.transactionRequestID, "", d.amount, d.pan, "", d.cardholderName, "", d.itemDesc, d.udid, d.trxType);
	}

	public String getTrId() {
		return trId;
	}

	public String getTxId() {
		return txId;
	}

	public void setTxId(String txId) {
		this.txId = txId;
	}

	public String getAmount() {
		return amount;
	}

	public String getPan() {
		return pan;
	}

	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDesc() {
		return desc;
	}

	public String getUdid() {
		return udid;
	}

	public String getTrxType() {
		return trxType;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	/**
	 * "1" magstripe, "2" EMV.
	 */
	public void setTypeCard(String typeCard) {
		// typeCard has no getter here, so outside this package it can only be written.
		this.typeCard = typeCard;
	}

	public String getSignatureImage() {
		return signatureImage;
	}

	public void setSignatureImage(String signatureImage) {
		this.signatureImage = signatureImage;
	}

	public String getLatitue() {
		return latitue;
	}

	/**
	 * latitue and longitue hold the coordinates as strings and stay null until set.
	 */
	public void setLatitue(String latitue) {
		this.latitue = latitue;
	}

	public String getLongitue() {
		return longitue;
	}

	public void setLongitue(String longitue) {
		this.longitue = longitue;
	}
}
