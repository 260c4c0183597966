/*
 * A Serializable holder for an order's amount, id, description, receipt email, callback URL and
 * raw content, plus two flags, so it can be put whole into an Intent or Bundle.
 */
package com.galvevik.common.obj;

import java.io.Serializable;

/**
 * Order data from a PTI order-id lookup or from a partner app, carried through the payment
 * screens.
 */
public class DataFromPartner implements Serializable {
    /**
     * A fixed version id, so a serialized instance still reads back while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Fields are package-private, so classes in this package can fill emailReceipt, urlCallBack,
     * content and manual, which have no public setter here.
     */
    String amount;
    String orderId;
    String description;
    String emailReceipt;
    String urlCallBack;
    String content;
    boolean flag;
    boolean manual;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmailReceipt() {
        return emailReceipt;
    }

    public String getUrlCallBack() {
        return urlCallBack;
    }

    /**
     * The partner's JSON text.
     */
    public String getContent() {
        return content;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }
}
