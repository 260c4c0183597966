/*
 * Serializable record of one card transaction to reverse: txId, amount, approval code, pan, card
 * holder, udid and customer contacts. Every value comes in through the single constructor and is
 * read back through getters. Mobile is the only field with a setter, so it alone can change after
 * creation. The fixed serialVersionUID keeps serialized forms readable across builds while the
 * fields stay compatible.
 */
package com.galvevik.common.obj;

import java.io.Serializable;

public class DataReversalTrans implements Serializable {
    private static final long serialVersionUID = -6447576603424182312L;
    String txId;
    String amount;
    String approvalCode;
    String pan;
    String cardHolder;
    String udid;
    String mobile;
    String email;

    /**
     * Arguments are positional strings of the same type, so swapping two of them compiles
     * silently; keep the order txId, amount, approvalCode, pan, cardHolder, udid, mobile, email.
     */
    public DataReversalTrans(String txId, String amount, String approvalCode,
                             String pan, String cardHolder, String udid,
                             String mobile, String email) {
        super();
        this.txId = txId;
        this.amount = amount;
        this.approvalCode = approvalCode;
        this.pan = pan;
        this.cardHolder = cardHolder;
        this.udid = udid;
        this.mobile = mobile;
        this.email = email;
    }

    public String getTxId() {
        return txId;
    }


    public String getAmount() {
        return amount;
    }


    public String getApprovalCode() {
        return approvalCode;
    }

    public String getPan() {
        return pan;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public String getUdid() {
        return udid;
    }


    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The only mutator; every other field keeps the value given to the constructor.
     */
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
