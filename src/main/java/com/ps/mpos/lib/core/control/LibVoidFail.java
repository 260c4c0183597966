/*
 * Sends a VOID_FAILED_TRANSACTION request for an amount and udid, and reports through
 * ItfResultVoidFail only whether the HTTP call succeeded. The caller builds an instance with the
 * values and listener, then calls runVoidFailedTransaction; the isTimeout flag picks both the
 * encryption key and the endpoint.
 */
package com.ps.mpos.lib.core.control;

import android.content.Context;
import android.os.Build;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public final class LibVoidFail {
    public interface  ItfResultVoidFail {
        void onResultVoidFail(boolean isSucess);
    }

    public LibVoidFail(Context ctx, String amount, String udid, ItfResultVoidFail listener) {
        context = ctx;
        this.amount = amount;
        this.udid = udid;
        this.cbVoidFail = listener;
    }

    Context context;
    String amount;
    ItfResultVoidFail cbVoidFail;
    String udid;

    /**
     * isTimeout true uses the fixed key constant and appends "/void-failed-trx" to the server URL;
     * false uses the stored session key and posts to the server URL itself. errorParent is only
     * logged.
     */
    public void runVoidFailedTransaction(final boolean isTimeout, final String errorParent) {

        Utils.LOGD("InsertCardPinpad", " udid=" + udid + " errorParent=" + errorParent + " isTimeOut=" + isTimeout);
        StringEntity entity = null;
        String path = "";
        String sessionKey;
        if(isTimeout){
            sessionKey = "YOUR_AES_KEY_16B";
            path = "/void-failed-trx";
        }else {
            sessionKey = PrefLibTV.getSessionKey(context);
        }

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("serviceName", "VOID_FAILED_TRANSACTION");
            jsonObj.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jsonObj.put("versionNo", Build.VERSION.RELEASE);
            jsonObj.put("platform", "ANDROID");
            jsonObj.put("userID", PrefLibTV.getUserId(context));
            jsonObj.put("sessionKey", sessionKey);
            jsonObj.put("udid", udid);
            jsonObj.put("amount", amount);
            Utils.LOGD("Data: ", LibSignature.logSafe(jsonObj));
            // Encrypted with the same key that is placed in the payload.
            String request = EncodeDecode.doAESEncrypt(jsonObj.toString(),
                    sessionKey);
            entity = new StringEntity(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MposRestClient.getInstance(context).setPaymentTimeout()
                .post(context, ConstantsPay.getUrlServer(context) + path, entity,
                        "application/json; charset=utf-8",
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode,
                                                  Header[] headers, byte[] responseBody) {
                                Utils.LOGD("LibVoidFail", "runVoidFailedTransaction success:");
                                // Success means only that the HTTP call succeeded; the body is
                                // never decrypted or read, so an error reply still reports true.
                                returnResult(true);
                            }

                            @Override
                            public void onFailure(int statusCode,
                                                  Header[] headers, byte[] responseBody,
                                                  Throwable error) {
                                Utils.LOGE("runVoidFailedTransaction Error: ", error.getMessage());
                                returnResult(false);
                            }

                        });
    }

    /**
     * With no listener, the result is dropped.
     */
    void returnResult(boolean isSucess) {
        if (cbVoidFail != null)
            cbVoidFail.onResultVoidFail(isSucess);
    }
}
