/*
 * Collects the payment library's constants, picks server addresses and routes per-API credentials.
 * URL_SERVER and INIT are mutable static state set by initAPI; getUrlServer(Context) fills them
 * lazily from the stored device flag, and later calls reuse them. The typeApi getters and setters
 * route between two PrefLibTV stores by comparing typeApi with TYPE_API_PVC and TYPE_API_STB. The
 * STB addresses are fixed constants outside that shared state.
 */
package com.ps.mpos.lib.util;

import android.content.Context;
import android.text.TextUtils;

import com.ps.mpos.lib.core.model.PrefLibTV;

public class ConstantsPay {
    public static final String CURRENCY = "VND";
    public static final String CURRENCY_SPACE_PRE = " VND";
    public static final String CURRENCY_SPACE_POST = "VND ";

    public static final String KEY_SOFT_PAY = "YOUR_SOFT_PAY_KEY";

    public static final String PREFIX_UDID_SERVICE = "SERVICE-";
    public static final String PREFIX_MOBILE_DESCRIPTION_SERVICE = "-";
    public static final String PREFIX_DESCRIPTION_SERVICE_PREPAID = "SERVICE-PREPAID";
    public static final String PREFIX_DESCRIPTION_SERVICE_POSTPAID = "SERVICE-POSTPAID";
    public static final String PREFIX_DESCRIPTION_SERVICE_BUY_CARD = "SERVICE-BUYCARD";
    public static final String PREFIX_UDID_CASHBACK = "CASHBACK-";
    public static final String PREFIX_DESCRIPTION_CASHBACK = "CASHBACK-";
    public static final String PREFIX_UDID_INSTALLMENT = "INSTALLMENT-";
    public static final String PREFIX_DESCRIPTION_INSTALLMENT = "INSTALLMENT-";

    public static final String CONTENT_TYPE = "application/json; charset=utf-8";
    public static final String PLATFORM = "ANDROID";

    private static final String URL_SERVER_SACOM = "https://gateway-b.example/mpos-pp";

    private static final String URL_SERVER_SACOM_INIT = "https://gateway-b.example/mpos-pp/s/init";
    private static final String URL_SERVER_SACOM_API = "https://gateway-b.example/mpos-pp/s";
    private static final String URL_SERVER_VIETIN = "https://gateway-c.example/mpos/payment";
    private static final String URL_SERVER_PVCOM = "https://gateway-a.example:6789/softpay";

    public static final String URL_VOID_FAILD = "/void-failed-trx";

    //LOGIN
    public static final String LOGIN_LEVEL_2 = "LOGIN_LEVEL_2";
    public static final String LOGIN = "LOGIN_LEVEL_1";

    //START
    public static String INIT = "";
    /**
     * Empty until initAPI runs; getUrlServer(Context) treats the empty value as not yet chosen,
     * and INIT is set at the same time.
     */
    public static String URL_SERVER = "";

    //API
    public static final String MPOS_API = "MPOS_API";
    public static final String CHANGE_PASSWORD = "CHANGE_PASSWORD";
    public static final String GET_EZPK = "GET_EZPK";
    public static final String CONFIRM_EMV_TRANSACTION = "CONFIRM_EMV_TRANSACTION";
    public static final String PAYMENT_MAGSTRIPE = "PAYMENT_MAGSTRIPE";
    public static final String PAYMENT_EMV = "PAYMENT_EMV";
    public static final String CONFIRM_PAYMENT = "CONFIRM_PAYMENT";
    public static final String CONFIRM_VOID = "CONFIRM_VOID";
    public static final String GET_HISTORY = "SALES_HISTORY";
    public static final String SEND_RECEIPT = "SEND_RECEIPT";
    public static final String SALES_HISTORY_DETAIL = "SALES_HISTORY_DETAIL";
    public static final String DOWNLOAD_RECEIPT_IMAGE = "DOWNLOAD_RECEIPT_IMAGE";
    public static final String VOID_FAILED_TRANSACTION = "VOID_FAILED_TRANSACTION";
    public static final String LOGOUT = "LOGOUT";
    public static final String TC_ADVICE = "TC_ADVICE";
    public static final String CONFIRM_ACTIVATION = "CONFIRM_ACTIVATION";
    public static final String UPDATE_CA_PUBLIC_KEY = "UPDATE_CA_PUBLIC_KEY";
    public static final String CREDIT_SETTLEMENT = "CREDIT_SETTLEMENT";


    public static final String CARD_MAGSTRIPE = "1";
    public static final String CARD_EMV = "2";

    public static final String TRX_TYPE_NORMAL = "1";
    public static final String TRX_TYPE_SERVICE = "2";
    public static final String TRX_TYPE_PAY_VNPT = "3";
    public static final String TRX_TYPE_PAY_PVCB = "4";


    public static final int CODE_REQUEST_TIMEOUT = 2002;

    public static final int ERROR_CODE_DEFAULT = 0;

    //PINPAD - AUDIO- DSPREADER
    public static final int DEVICE_NONE = 0;
    /**
     * The device flags are powers of two, and each READER_TYPE string carries the same value as
     * text, e.g. DEVICE_DSPREAD 4 and READER_TYPE_DSPREAD "4".
     */
    public static final int DEVICE_AUDIO = 1;
    public static final int DEVICE_PINPAD = 2;
    public static final int DEVICE_DSPREAD = 4;
    public static final String READER_TYPE_PINPAD = "2";
    public static final String READER_TYPE_AUDIO = "1";
    public static final String READER_TYPE_DSPREAD = "4";

    public static final int SHOW_VIEW_PRE_PAY = 0;
    public static final int SHOW_VIEW_POST_PAY = 1;
    public static final int SHOW_VIEW_CARD_CODE = 2;

    public static final int CODE_REQUEST_SALE_STB = 9999;

    /**
     * Selects which backend and credential set the typeApi helpers below use; any other value
     * gives empty results from the getters.
     */
    public static final int TYPE_API_PVC = 1;
    public static final int TYPE_API_STB = 2;

    /**
     * Derives both endpoints from one base: a base b gives URL_SERVER b + "/s" and INIT b +
     * "/s/init". It overwrites any earlier values for the whole process.
     */
    public static void initAPI(String urlApi) {
        URL_SERVER = urlApi + "/s";
        INIT = urlApi + "/s/init";
    }

    public static String getUrlServer(Context context) {
        // Only a call made while URL_SERVER is empty reads the device flag; after that the stored
        // address is returned even if the flag changes, until initAPI or getUrlServer(int) runs
        // again.
        return TextUtils.isEmpty(ConstantsPay.URL_SERVER) ? getUrlServer(PrefLibTV.getFlagDevices(context)) : ConstantsPay.URL_SERVER;
    }

    // audio readers use one server, every other device type the other
    public static String getUrlServer(int flagDevices) {
        // Each call rewrites URL_SERVER and INIT as a side effect before returning the new
        // URL_SERVER.
        if (flagDevices == DEVICE_AUDIO) {
            initAPI(URL_SERVER_VIETIN);
        } else {
            initAPI(URL_SERVER_PVCOM);
        }
        return URL_SERVER;
    }

    static String tag = "ConstantsPay";

    /**
     * Returns "" for a typeApi that is neither TYPE_API_PVC nor TYPE_API_STB; the STB address does
     * not depend on URL_SERVER.
     */
    public static String getUrlApiSale(int typeApi, Context context) {
        String url = "";
        if (typeApi == TYPE_API_PVC) {
            url = getUrlServer(context);
        } else if (typeApi == TYPE_API_STB) {
            url = getUrlServerSTB();
        }
        return url;
    }

    /**
     * Unknown typeApi values give an empty key rather than falling back to either store.
     */
    public static String getSessionKey(int typeApi, Context context) {
        String key = "";
        if (typeApi == TYPE_API_PVC) {
            key = PrefLibTV.getSessionKey(context);
        } else if (typeApi == TYPE_API_STB) {
            key = PrefLibTV.getSessionKeySTB(context);
        }
        return key;
    }

    /**
     * Unlike the getters, any value other than TYPE_API_PVC writes to the STB store, so an unknown
     * typeApi still changes STB state.
     */
    public static void setSessionKeyByType(int typeApi, Context context,  String sessionKey) {
        if (typeApi == TYPE_API_PVC) {
            PrefLibTV.setSessionKey(context, sessionKey);
        } else {
            PrefLibTV.setSessionKeySTB(context, sessionKey);
        }
    }
    /**
     * Same routing as setSessionKeyByType: only TYPE_API_PVC selects the first token store.
     */
    public static void setTokenL2ByType(int typeApi, Context context,  String tokenL2) {
        if (typeApi == TYPE_API_PVC) {
            PrefLibTV.setTKL2(context, tokenL2);
        } else {
            PrefLibTV.setTKL2Stb(context, tokenL2);
        }
    }

    /**
     * Any non-PVC typeApi, unknown ones included, reads the STB user id.
     */
    public static String getUserIdByType(int typeApi, Context context) {
        Utils.LOGD(tag, "getUserIdByType: typeApi=" + typeApi);
        String userId = "";
        if (typeApi == TYPE_API_PVC) {
            userId = PrefLibTV.getUserId(context);
        } else {
            userId = PrefLibTV.getUserIdSTB(context);
        }
        return userId;
    }

    /**
     * Reads the level-2 token with the same two-way routing as getUserIdByType.
     */
    public static String getTkl2ByType(int typeApi, Context context) {
        Utils.LOGD(tag, "getTkl2ByType: typeApi=" + typeApi);
        String tk = "";
        if (typeApi == TYPE_API_PVC) {
            tk = PrefLibTV.getTKL2(context);
        } else {
            tk = PrefLibTV.getTKL2Stb(context);
        }
        return tk;
    }

    /**
     * Returns a fixed constant; initAPI does not change the STB addresses.
     */
    public static String getUrlInitServerSTB(){
        return URL_SERVER_SACOM_INIT;
    }

    public static String getUrlServerSTB(){
        return URL_SERVER_SACOM_API;
    }


}
