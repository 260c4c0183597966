/*
 * Shared string and int constants: a font asset path, origin markers, result codes, transaction
 * status words and codes, a prefix and two field names.
 */
package com.galvevik.utils;

@SuppressWarnings("text")
public class Constants {

    public static final String FONTS_PATH = "fonts/Lato-Light.ttf";
    // start from
    public static final String FROM_A_UTILITY_SERVICE = "ActivtyUtilityService";
    public static final String FROM_F_ORDER_CARD_TW = "FragmentOrderCardTW";

    public static final int RESULT_NOT_HANDLER = 2;
    public static final int RESULT_FAILURE_PAY = 3;

    public static final String STATUS_TRANS_VOIDED = "VOIDED";
    public static final String STATUS_TRANS_APPROVED = "APPROVED";

    /**
     * Numeric status codes are stored as text, next to the matching word forms above.
     */
    public static final String STATUS_CODE_TRANS_APPROVED = "100";
    public static final String STATUS_CODE_TRANS_VOIDED = "102";

    public static final String PREFIX_PVCB = "mp_";
    public static final String FIELD_CASHBACK_INFO = "cashbackInfo";
    public static final String FIELD_INSTALLMENT = "listInstallment";
}
