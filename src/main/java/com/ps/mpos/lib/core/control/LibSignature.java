/*
 * Sends a card payment's signature to the sale API, follows it with a TC_ADVICE request and
 * reports the outcome to an ItfResultSignature listener. confirmPayment builds a JSON request,
 * encrypts it with the current session key and posts it. A clean reply stores the next session
 * key, fills fields on the shared DataPay and chains into tcAdvice. Failures go to
 * checkVoidFailOrShowDialogByTrxType or checkVoidFailForTcAdvice, which either report straight to
 * the listener or first run a LibVoidFail request and then report. Each step also sends a trace
 * line through appendLogSignature, and the progress dialog is shown while a request runs and
 * hidden in its callbacks.
 */
package com.ps.mpos.lib.core.control;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galvevik.common.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.core.model.DataPay;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;
import com.ps.mpos.lib.view.MyProgressDialog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.json.JSONException;
import org.json.JSONObject;

public final class LibSignature {

    public interface ItfResultSignature {
        void onSuccessSignature(DataPay dataPay);

        /**
         * statusVoidTransactionFailed is 0 when no void was attempted, 1 when the void request
         * succeeded and -1 when it failed.
         */
        void onFailureSignature(int typeFail, String msg, int statusVoidTransactionFailed, boolean isTimeout);

        void appendLogSignature(String msg);
    }

    /**
     * typeApi selects which user ID, session key and sale URL ConstantsPay supplies for every
     * request this instance sends.
     */
    public LibSignature(Context ctx, DataPay dataPay, int typeApi, ItfResultSignature listener) {
        context = ctx;
        cbResult = listener;
        this.typeApi = typeApi;
        this.dataPay = dataPay;
        mPgdl = new MyProgressDialog(ctx);
    }

    String tag = "LibSignature";
    Context context;
    int typeApi;
    /**
     * Shared with the listener: the success path writes the transaction ID, signature and location
     * into this same object before passing it on.
     */
    DataPay dataPay;
    ItfResultSignature cbResult;
    MyProgressDialog mPgdl;

    // JSON text for logging, without the session key
    static String logSafe(JSONObject json) {
        try {
            // The copy is rebuilt from text, so removing the key never touches the object that is
            // encrypted and sent; if parsing fails, an empty string is logged.
            JSONObject copy = new JSONObject(json.toString());
            copy.remove("sessionKey");
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Used for the retry without a signature; numRetry is fixed at 1 and only appears in the error
     * log.
     */
    private void confirmPayment(final String encodedSignature) { //encodedSignature: images
        confirmPayment(encodedSignature, 1);

    }
    public void confirmPayment(final String encodedSignature, final int numRetry) { //encodedSignature: images
        mPgdl.hideLoading();
        // Only the presence of the image is logged, never its content.
        appendLogRequest("CONFIRM_PAYMENT: signature=" + (encodedSignature != null ? "not null" : "null"));
        StringEntity entity = null;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("serviceName", "CONFIRM_PAYMENT");
            jsonObj.put("udid", "0");
            jsonObj.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jsonObj.put("versionNo", Build.VERSION.RELEASE);
            jsonObj.put("platform", "ANDROID");
            jsonObj.put("userID", ConstantsPay.getUserIdByType(typeApi, context));
            // The same key is placed in the payload and used below as the AES key; each reply
            // carries the key for the next request.
            jsonObj.put("sessionKey", ConstantsPay.getSessionKey(typeApi, context));
            jsonObj.put("transactionRequestID", dataPay.getTrId());
            jsonObj.put("longitude", PrefLibTV.getLongtitude(context));
            jsonObj.put("latitude", PrefLibTV.getLatitude(context));
            jsonObj.put("altitude", "");
            // With the retry's null signature, JSONObject.put removes the name, so that request
            // has no signatureImage field.
            jsonObj.put("signatureImage", encodedSignature);
            jsonObj.put("itemDesc", dataPay.getDesc());
            Utils.LOGD("Data: ", logSafe(jsonObj));
            String request = EncodeDecode.doAESEncrypt(jsonObj.toString(),
                    ConstantsPay.getSessionKey(typeApi, context));
            entity = new StringEntity(request);
            entity.setContentType(new BasicHeader(
                    "Content-Type",
                    "application/json"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sets the shared client's timeout to 120000 ms; it stays in force for later requests that
        // do not set their own.
        MposRestClient.getInstance(context).setPaymentTimeout()
                .post(context,
                        ConstantsPay.getUrlApiSale(typeApi, context),
                        entity,
                        "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        mPgdl.showLoading("");
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        try {
                            mPgdl.hideLoading();
                            // The reply is decrypted with the key that encrypted the request, so
                            // this must run before the new key is stored.
                            JSONObject info = new JSONObject(EncodeDecode
                                    .doAESDecrypt(
                                            new String(responseBody),
                                            ConstantsPay.getSessionKey(typeApi, context)));
                            // The key is stored before the error check, so error replies rotate it
                            // too; a reply without sessionKey throws and ends in the outer catch
                            // with type 8.
                            ConstantsPay.setSessionKeyByType(typeApi, context, info.getString("sessionKey"));
                            Utils.LOGD("confirmPayment: ", logSafe(info));
                            if (info.has("error")) {
                                appendLogRequest("CONFIRM_PAYMENT error server");
                                String serErr = "";
                                try {
                                    JSONObject jError = info.getJSONObject("error");
                                    // The code is padded to two digits, e.g. code 5 is shown as
                                    // "05".
                                    serErr = context.getString(R.string.error) + " " + String.format("%02d", jError.getInt("code")) + ": " + LibError.getErrorMsg(jError.getInt("code"), context);
                                    // A server timeout goes through the transaction-type check
                                    // with type 8 instead of always voiding.
                                    if(jError.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT) {
                                        checkVoidFailOrShowDialogByTrxType(8, context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
                                        return;
                                    }
                                    // Every other server error voids the transaction and reports
                                    // type 10.
                                    runVoidFailedTransaction(10, true, serErr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    serErr = context.getString(R.string.error_try_again);
                                    runVoidFailedTransaction(8, true, serErr);
                                }
                            } else {
                                //success
                                if (dataPay != null) {
                                    // A transaction ID already set is kept; the reply's ID only
                                    // fills an empty one.
                                    if (TextUtils.isEmpty(dataPay.getTxId())) {
                                        dataPay.setTxId(JsonParser.getDataJson(info, "transactionID"));
                                    }
                                    dataPay.setSignatureImage(encodedSignature);
                                    dataPay.setLatitue(PrefLibTV.getLatitude(context));
                                    dataPay.setLongitue(PrefLibTV.getLongtitude(context));
                                }
                                // Only an error-free reply moves on to TC_ADVICE.
                                tcAdvice();
                            }
                        } catch (Exception ex) {
                            appendLogRequest("CONFIRM_PAYMENT Exception: " + ex.getMessage());
                            ex.printStackTrace();
                            // Any decryption, parsing or key failure voids the transaction with
                            // type 8 and the session-timeout message.
                            runVoidFailedTransaction(8, true, context.getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        mPgdl.hideLoading();
                        // The logged text comes from the response body first, then the exception
                        // message, else "no info".
                        String errStr = "no info";
                        if (responseBody != null)
                            errStr = new String(responseBody);
                        else if (error != null) {
                            errStr = error.getMessage();
                        }
                        appendLogRequest("CONFIRM_PAYMENT onFailure: " + errStr);
                        Utils.LOGE("confirmPayment error: ", numRetry + "<--numretry----error:" + errStr);
                        // An audio device retries once without a signature; the retry passes null,
                        // so its own failure takes the else branch and never retries again.
                        if (!TextUtils.isEmpty(encodedSignature)) {
                            // Retry confirm payment without signature
                            int flagDevices = PrefLibTV.getFlagDevices(context);
                            if(flagDevices == ConstantsPay.DEVICE_AUDIO){
                                confirmPayment(null);
                            }else {
                                checkVoidFailOrShowDialogByTrxType(8, context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
                            }
                        }else {
                            checkVoidFailOrShowDialogByTrxType(8, context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
                        }
                    }
                });
    }

    /**
     * Second step, reached only after CONFIRM_PAYMENT succeeds; it reads the session key that
     * reply just stored.
     */
    private void tcAdvice() {
        mPgdl.showLoading("");
        StringEntity entity = null;
        appendLogRequest("TC_ADVICE");
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("serviceName", "TC_ADVICE");
            jsonObj.put("udid", "0");
            jsonObj.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jsonObj.put("versionNo", Build.VERSION.RELEASE);
            jsonObj.put("platform", "ANDROID");
            jsonObj.put("userID", ConstantsPay.getUserIdByType(typeApi, context));
            jsonObj.put("sessionKey", ConstantsPay.getSessionKey(typeApi, context));
            jsonObj.put("transactionRequestID", dataPay.getTrId());
            Utils.LOGD("Data: ", logSafe(jsonObj));
            String request = EncodeDecode.doAESEncrypt(jsonObj.toString(),
                    ConstantsPay.getSessionKey(typeApi, context));
            // The content type comes from the post call's argument, not from the entity.
            entity = new StringEntity(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MposRestClient.getInstance(context).setPaymentTimeout()
                .post(context,
                        ConstantsPay.getUrlApiSale(typeApi, context),
                        entity,
                        "application/json; charset=utf-8",
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode,
                                                  Header[] headers, byte[] responseBody) {
                                mPgdl.hideLoading();
                                try {
                                    JSONObject info = new JSONObject(
                                            EncodeDecode.doAESDecrypt(new String(
                                                            responseBody),
                                                    ConstantsPay.getSessionKey(typeApi, context)));
                                    // Stores the next session key before looking at errors, as
                                    // confirmPayment does.
                                    ConstantsPay.setSessionKeyByType(typeApi, context, info.getString("sessionKey"));
                                    Utils.LOGD("tc: ", logSafe(info));
                                    if (info.has("error")) {

                                        String serErr = "";
                                        try {
                                            JSONObject jError = info.getJSONObject("error");
                                            serErr = context.getString(R.string.error) + " " + String.format("%02d", jError.getInt("code")) + ": " + LibError.getErrorMsg(jError.getInt("code"), context);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            serErr = context.getString(R.string.error_try_again);
                                        }
                                        appendLogRequest("TC_ADVICE error server msg=" + serErr);
                                        // Server errors use type 14; exceptions and network
                                        // failures use type 12.
                                        checkVoidFailForTcAdvice(14, serErr);
                                    } else {
                                        // success
                                        onSuccessSignature();
                                    }
                                } catch (Exception e) {
                                    appendLogRequest("TC_ADVICE Exception:" + e.getMessage());
                                    e.printStackTrace();
                                    checkVoidFailForTcAdvice(12, context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
                                }
                            }

                            @Override
                            public void onFailure(int statusCode,
                                                  Header[] headers, byte[] responseBody,
                                                  Throwable error) {
                                String errStr = "no info";
                                if (responseBody != null)
                                    errStr = new String(responseBody);
                                else if (error != null) {
                                    errStr = error.getMessage();
                                }
                                appendLogRequest("TC_ADVICE onFailure:" + errStr);
                                Utils.LOGE("tc error: ", errStr);
                                mPgdl.hideLoading();
                                checkVoidFailForTcAdvice(12, context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
                            }

                        });
    }

    /**
     * A normal transaction reports failure straight away with isTimeout true and void status 0;
     * every other type voids first.
     */
    private void checkVoidFailOrShowDialogByTrxType(int typeFail, String msg) {
        if (ConstantsPay.TRX_TYPE_NORMAL.equals(dataPay.getTrxType())) {
            onFailSignature(typeFail, msg, true, 0);
        } else {
            runVoidFailedTransaction(typeFail, true, msg);
        }
    }

    /**
     * For a normal transaction a failed TC_ADVICE still reports success, since CONFIRM_PAYMENT
     * already went through; other types void and report failure.
     */
    private void checkVoidFailForTcAdvice(int typeError, String msg) {
        if (ConstantsPay.TRX_TYPE_NORMAL.equals(dataPay.getTrxType())) {
            onSuccessSignature();
        } else {
            runVoidFailedTransaction(typeError, true, msg);
        }
    }


    /**
     * The void uses the payment's amount and udid, and its outcome becomes 1 or -1, so this path
     * always ends in onFailSignature.
     */
    private void runVoidFailedTransaction(final int typeError, final boolean isTimeOut, final String msg) {
        appendLogRequest("VOID_FAILED_TRANSACTION");
        LibVoidFail lib = new LibVoidFail(context, dataPay.getAmount(), dataPay.getUdid(), new LibVoidFail.ItfResultVoidFail() {
            @Override
            public void onResultVoidFail(boolean isSuccess) {
                appendLogRequest("VOID_FAILED_TRANSACTION result: " + (isSuccess ? "ok" : "false"));
                onFailSignature(typeError, msg, isTimeOut, isSuccess ? 1 : -1);
            }
        });
        lib.runVoidFailedTransaction(isTimeOut, msg);
    }

    private void onSuccessSignature() {
        if (cbResult != null) {
            cbResult.onSuccessSignature(dataPay);
        } else {
            Log.d(tag, "onSuccessSignature: no callback handler onSuccessSignature");
        }
    }

    /**
     * failResult goes to statusVoidTransactionFailed and isTimeout goes last; the listener's order
     * differs from this method's.
     */
    private void onFailSignature(int typeFail, String msg, boolean isTimeout, int failResult) {
        Log.i(tag, "onFailureSignature: typeFail=" + typeFail + " msg=" + msg);
        if (cbResult != null) {
            cbResult.onFailureSignature(typeFail, msg, failResult, isTimeout);
        } else {
            Log.d(tag, "onSuccessSignature: no callback handler onFailureSignature");
        }
    }

    /**
     * With no listener, trace lines are dropped.
     */
    private void appendLogRequest(String log) {
        if (cbResult != null) {
            cbResult.appendLogSignature(log);
        }
    }

}
