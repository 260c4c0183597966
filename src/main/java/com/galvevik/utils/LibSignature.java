/*
 * Adapts the library's signature flow to a three-method callback for the app. initParams builds
 * the DataPay and the library LibSignature, with an adapter that forwards each result and drops
 * the returned DataPay and the void status. confirmPayment then starts the flow. initParams has to
 * run first, because libSignature is null until then.
 */
package com.galvevik.utils;

import android.content.Context;

import com.ps.mpos.lib.core.model.DataPay;
import com.ps.mpos.lib.util.ConstantsPay;

/**
 * The signature step for the app's screens: hands on to the library's LibSignature (CONFIRM_PAYMENT
 * with the image, then TC_ADVICE, and the void-failed step on a failure) on the PVC api.
 */
public class LibSignature {

    public interface ItfResultSignature {
        void onSuccessSignature();

        void onFailureSignature(int typeFail, String msg, boolean isError);

        void appendLogSignature(String msg);
    }

    Context context;
    ItfResultSignature cbResult;
    com.ps.mpos.lib.core.control.LibSignature libSignature;

    public LibSignature(Context ctx, ItfResultSignature cb) {
        context = ctx;
        cbResult = cb;
    }

    public void initParams(String trxType, String tid, String desc, String amount, String udid) {
        // tid fills the transaction-request id, while txId, pan, label, name and email are left
        // empty.
        DataPay dataPay = new DataPay(tid, "", amount, "", "", "", "", desc, udid, trxType);
        libSignature = new com.ps.mpos.lib.core.control.LibSignature(context, dataPay, ConstantsPay.TYPE_API_PVC,
                new com.ps.mpos.lib.core.control.LibSignature.ItfResultSignature() {
                    @Override
                    public void onSuccessSignature(DataPay dataPay) {
                        cbResult.onSuccessSignature();
                    }

                    @Override
                    public void onFailureSignature(int typeFail, String msg, int statusVoidTransactionFailed, boolean isTimeout) {
                        // The library's isTimeout flag is passed on as isError;
                        // statusVoidTransactionFailed goes no further.
                        cbResult.onFailureSignature(typeFail, msg, isTimeout);
                    }

                    @Override
                    public void appendLogSignature(String msg) {
                        cbResult.appendLogSignature(msg);
                    }
                });
    }

    /**
     * encodedImage and type go to the library unchanged, and results come back through cbResult.
     */
    public void confirmPayment(String encodedImage, int type) {
        libSignature.confirmPayment(encodedImage, type);
    }
}
