/*
 * Holds public static final constants: web addresses for the gateway, bank portal, insurer pages
 * and a text file, upper-case operation names, the platform tag, a JSON content type and two
 * result codes. Each is a compile-time constant, so its value is copied into every class that
 * reads it. A changed value takes effect only once those classes are rebuilt.
 */
package com.galvevik.utils;

@SuppressWarnings("text")
public class Config {

    // api mpos
    public static final String URL_MPOS = "https://api.gateway-one.example";
    public static final String URL_PVCB = "https://portal.bank-one.example";
    /**
     * URL_GATEWAY, URL_GATEWAY_API and URL_INTERGRATED repeat the host of URL_MPOS as literals
     * with a path added, so changing URL_MPOS does not move them.
     */
    public static final String URL_GATEWAY = "https://api.gateway-one.example/gateway";
    public static final String URL_GATEWAY_API = "https://api.gateway-one.example/api";
    public static final String URL_INTERGRATED = "https://api.gateway-one.example/integrated/mpos";

    public static final String URL_MANUAL = "";
    /**
     * These portal pages start with the same text as URL_PVCB but are written out in full, so they
     * do not follow a change to it.
     */
    public static final String URL_USER_MANUAL = "https://portal.bank-one.example/merchant/public/usermanual_vn.html";
    public static final String URL_REGISTER = "";
    public static final String URL_NEWS =  "http://www.bank-one.example/san-pham-the-dmsp4.html";
    public static final String URL_TERM =  "https://portal.bank-one.example/merchant/public/tnc.html";
    public static final String URL_POLICY =  "https://portal.bank-one.example/merchant/public/privacypolicy.html";



    // api mpos PTI
    public static final String URL_PTI_XEMAY = "https://m.insurer-one.example/dang-ky-bao-hiem-trach-nhiem-dan-su-chu-xe-may.htm";
    public static final String URL_PTI_OTO = "https://m.insurer-one.example/dang-ky-bao-hiem-trach-nhiem-dan-su-chu-xe-oto.htm";

    /**
     * Each success address is its own literal: it repeats the path of the matching registration
     * address above without the .htm ending and adds a further suffix.
     */
    public static final String URL_PTI_XEMAY_SUCCESS = "https://m.insurer-one.example/dang-ky-bao-hiem-trach-nhiem-dan-su-chu-xe-may-o";
    public static final String URL_PTI_OTO_SUCCESS = "https://m.insurer-one.example/dang-ky-bao-hiem-trach-nhiem-dan-su-chu-xe-oto-o";

    public static final String ip_v2_mpos ="https://www.site-one.example";
    /**
     * Points to a text file under the ip_v2_mpos host, but it is a separate literal rather than
     * built from that constant.
     */
    public static final String ntf = "https://www.site-one.example/public/app/versiontest.txt";


    /**
     * From here on, each operation name's value equals its identifier, except LOGIN and
     * GET_HISTORY. The values are exact, case-sensitive text.
     */
    public static final String PREPARE_TRANSACTION = "PREPARE_TRANSACTION";

    public static final String CONFIRM_ACTIVATION = "CONFIRM_ACTIVATION";

    public static final String CONFIRM_VOID = "CONFIRM_VOID";

    public static final String UPDATE_CA_PUBLIC_KEY = "UPDATE_CA_PUBLIC_KEY";

    public static final String MERCHANT_INTEGRATED_CHECK_PREPAY = "MERCHANT_INTEGRATED_CHECK_PREPAY";

    public static final String MERCHANT_INTEGRATED_CHECK_POSTPAY = "MERCHANT_INTEGRATED_CHECK_POSTPAY";

    /**
     * The value is LOGIN_LEVEL_1, not LOGIN, pairing it with LOGIN_LEVEL_2 below.
     */
    public static final String LOGIN = "LOGIN_LEVEL_1";

    public static final String LOGIN_LEVEL_2 = "LOGIN_LEVEL_2";

    public static final String CHANGE_PASSWORD = "CHANGE_PASSWORD";

    public static final String CHECK_TRANSACTION_STATUS = "CHECK_TRANSACTION_STATUS";

    public static final String GATEWAY_MERCHANT_LOGIN = "GATEWAY_MERCHANT_LOGIN";
    public static final String GATEWAY_MERCHANT_LOGOUT = "GATEWAY_MERCHANT_LOGOUT";
    public static final String PLATFORM = "ANDROID";
    public static final String CONTENT_TYPE = "application/json; charset=utf-8";


    public static final String PAYMENT_MAGSTRIPE = "PAYMENT_MAGSTRIPE";

    public static final String PAYMENT_EMV = "PAYMENT_EMV";

    public static final String CONFIRM_PAYMENT = "CONFIRM_PAYMENT";

    public static final String CREDIT_SETTLEMENT = "CREDIT_SETTLEMENT";

    public static final String API_REVERSAL_TRANSACTION = "API_REVERSAL_TRANSACTION";

    public static final String GET_EZPK = "GET_EZPK";

    public static final String SEND_RECEIPT = "SEND_RECEIPT";

    public static final String TC_ADVICE = "TC_ADVICE";

    public static final String CONFIRM_EMV_TRANSACTION = "CONFIRM_EMV_TRANSACTION";

    public static final String VOID_FAILED_TRANSACTION = "VOID_FAILED_TRANSACTION";

    public static final String GET_TOKEN_TRANSACTION = "GET_TOKEN_TRANSACTION";

    public static final String MPOS_API = "MPOS_API";

    public static final String GET_ALL_CARD_TYPE = "GET_ALL_CARD_TYPE";

    public static final String LOGOUT = "LOGOUT";

    /**
     * Held as text, so it must be compared with equals. CODE_REQUEST_TIMEOUT below is an int and
     * cannot be compared with it directly.
     */
    public static final String CODE_REQUEST_SUCCESS = "1000";

    public static final String CODE_STATUS_SUCCESS = "SUCCESS";

    /**
     * The value is SALES_HISTORY, which is also the start of SALES_HISTORY_DETAIL's value.
     */
    public static final String GET_HISTORY = "SALES_HISTORY";

    public static final String SALES_HISTORY_DETAIL = "SALES_HISTORY_DETAIL";

    public static final String PAY_SERVICE_TRANSACTION = "PAY_SERVICE_TRANSACTION";

    public static final String UPDATE_TRANSACTION_STATUS = "UPDATE_TRANSACTION_STATUS";

    public static final String DOWNLOAD_RECEIPT_IMAGE = "DOWNLOAD_RECEIPT_IMAGE";
    public static final int CODE_REQUEST_TIMEOUT = 2002;

}
