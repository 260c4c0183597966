/*
 * Serializable carrier for one payment order: order code, virtual URL, customer contacts, amounts,
 * an optional voucher and service details. Amounts, totals and voucher values are all strings, and
 * nothing here parses them or checks that the total matches the amount and voucher. Callers
 * therefore own any formatting and arithmetic. Some fields are public and written directly, while
 * the rest are package-private behind plain accessors.
 */
package com.galvevik.common.obj;

import java.io.Serializable;

public class DataPayTrustWorld implements Serializable {

    String urlVirtual;
    String orderCode;
    /**
     * Public contact fields have no accessors and are read or written directly.
     */
    public String mobile;
    public String address;
    public String email;

    /**
     * Kept as text, so a value such as "100,000" passes through exactly as it was given.
     */
    String amountPay;
    String phoneCustomer;
    String amountInput; // input user
    String total;
    /**
     * Code, amount and description of the voucher each have their own setter, so any of them may
     * be null while the others are set.
     */
    String codeVoucher;
    String amountVoucher;
    String descVoucher;
    /**
     * Like the contact fields, these public service fields have no accessors.
     */
    public String descTW;
    public String quality;
    public String typeService;
    public String name;

    public String getAmountPay() {
        return amountPay;
    }

    public void setAmountPay(String amountPay) {
        this.amountPay = amountPay;
    }

    public String getAmountInput() {
        return amountInput;
    }

    public void setAmountInput(String amountInput) {
        this.amountInput = amountInput;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getCodeVoucher() {
        return codeVoucher;
    }

    public void setCodeVoucher(String codeVoucher) {
        this.codeVoucher = codeVoucher;
    }

    public String getAmountVoucher() {
        return amountVoucher;
    }

    public void setAmountVoucher(String amountVoucher) {
        this.amountVoucher = amountVoucher;
    }

    public String getDescVoucher() {
        return descVoucher;
    }

    public void setDescVoucher(String descVoucher) {
        this.descVoucher = descVoucher;
    }


    public String getUrlVirtual() {
        return urlVirtual;
    }

    public void setUrlVirtual(String urlVirtual) {
        this.urlVirtual = urlVirtual;
    }



    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    /**
     * Unlike the other accessor pairs, the setter comes before the getter here; both simply store
     * and return the value.
     */
    public void setPhoneCustomer(String phoneCustomer) {
        this.phoneCustomer = phoneCustomer;
    }

    public String getPhoneCustomer() {
        return phoneCustomer;
    }
}
