/*
 * A Serializable bag of public fields: amounts and quantity are kept as strings, and typeService
 * is a bare int code.
 */
package com.ps.mpos.lib.core.model;

import java.io.Serializable;

/**
 * A service purchase (top-up, card code or bill) on its way to confirmation and payment.
 */
public class DataConfirmCard implements Serializable {
	private static final long serialVersionUID = 1L;

	public String amount;
	public String amountDomestic;
	public String amountInternational;
	public String amountPay;
	public String cardValue;
	public String email;
	public String issuer;
	public String mobile;
	public String nameTypeService;
	public String quantity;
	public String token;
	public int typeService;
	public String udid;
}
