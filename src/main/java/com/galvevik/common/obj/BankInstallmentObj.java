/*
 * Plain data holder for one bank's installment option, with every value kept as a public string.
 */
package com.galvevik.common.obj;

public class BankInstallmentObj {

    public String bankId;
    public String bankName;
    public String bankLongName;
    public String logo;
    public String period;
    public String minAmount;
    public String installmentOutId;
}
