/*
 * Plain holder of one pending sale: every field is a public string except pw, which is
 * package-private behind getPw and setPw, and the class is Serializable with a fixed version id.
 */
package com.ps.mpos.lib.core.model;

import java.io.Serializable;

/**
 * A sale that login reported as still waiting for its signature.
 */
public class DataReversalLogin implements Serializable {
	private static final long serialVersionUID = 1L;

	public String amount;
	public String trxType;
	public String pan;
	public String itemDesc;
	public String cardholderName;
	public String transactionRequestID;
	public String transactionDate;
	public String udid;
	String pw;

	public String getPw() {
		return pw;
	}

	public void setPw(String pw) {
		this.pw = pw;
	}
}
