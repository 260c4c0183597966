/*
 * Looks up a prepaid order by its id on the payment gateway and lets the user confirm it before
 * the order data goes back to the caller. getInfoOrderId stores the id, posts a JSON request and
 * sends the reply to one shared response handler. That handler shows a loading indicator, then
 * shows either a retry dialog for network or server errors or a result dialog built from the
 * reply. Only pressing OK in the result dialog reaches the ResultCheckCodePTI callback, which gets
 * a DataFromPartner assembled from the reply. The stored order id is shared state that the handler
 * reads for retries and display, so a new lookup replaces it.
 */
package com.galvevik.common;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.obj.BaseObjJson;
import com.galvevik.common.obj.DataFromPartner;
import com.galvevik.utils.Config;
import com.galvevik.utils.MyDialogShow;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.Utils;
import com.ps.mpos.lib.view.MyProgressDialog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

public class CheckCodePTIController {

    /**
     * Receives the confirmed order; when null, OK only closes the dialog.
     */
    ResultCheckCodePTI callBack;
    Context context;
    /**
     * Id of the most recent lookup; getInfoOrderId writes it, and the response handler reads it
     * when it shows results or retries.
     */
    String orderId;
    /**
     * One progress dialog per controller; it is shown when a request starts and hidden on both the
     * success and failure paths.
     */
    MyProgressDialog mPgdl;

    public CheckCodePTIController(Context context, ResultCheckCodePTI callBack) {
        this.context = context;
        this.callBack = callBack;
        mPgdl = new MyProgressDialog(context);
    }

    /**
     * Reused for every request this controller sends, so each reply is read against the current
     * orderId field.
     */
    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onStart() {
            mPgdl.showLoading("");
            super.onStart();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            mPgdl.hideLoading();
            // The retry button repeats the lookup with the stored order id.
            MyDialogShow.showDialogRetryCancel("",
                    context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT),
                    context, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getInfoOrderId(orderId);
                        }
                    }, true);

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            mPgdl.hideLoading();
            // Empty means the reply was handled; any branch that sets a message ends in the retry
            // dialog below.
            String error = "";
            JSONObject jsonObj;
            JsonParser jsonParser = new JsonParser();
            try {
                // Decodes the body with the platform default charset.
                jsonObj = new JSONObject(new String(responseBody));
                Utils.LOGD("getInfoOrderId: ", jsonObj.toString());

                BaseObjJson objJson = new BaseObjJson();
                // Copies error.code and error.message into objJson when the reply has an error
                // object; the success check below compares that code.
                jsonParser.checkHaveError(jsonObj, objJson);
                if (Config.CODE_REQUEST_SUCCESS.equals(objJson.code)) { // success
                    String description = JsonParser.getDataJson(jsonObj, "description");
                    String amount = JsonParser.getDataJson(jsonObj, "amount");
                    String status = JsonParser.getDataJson(jsonObj, "status");
                    // True only when the key exists, is not JSON null and holds true; a missing
                    // key gives false instead of throwing.
                    boolean flag = jsonObj.has("flag") && !jsonObj.isNull("flag") && jsonObj.getBoolean("flag");

                    // A pipe in the description becomes a line break, so "A|B" shows A and B on
                    // separate lines.
                    if (!TextUtils.isEmpty(description)) description = description.replace("|", "\n");
                    showDialogResultCheckOrderId(orderId, status, amount, description, flag);
                } else if ("7004".equals(objJson.code)) {
                    error = String.format(context.getString(R.string.error_7004_order_id_not_found), orderId);
                } else {
                    error = context.getString(R.string.error_get_info_merchant) + "("
                            + context.getString(R.string.error) + " " + objJson.code + ")";
                }
            } catch (JSONException e) {
                // Reached for a body that is not valid JSON or a flag value that cannot be read as
                // a boolean; the generic message is shown without a code.
                error = context.getString(R.string.error_get_info_merchant);
                Utils.LOGE("Exception", "parse json: ", e);
            }
            if (!TextUtils.isEmpty(error)) {
                MyDialogShow.showDialogRetryCancel("",
                        error,
                        context, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getInfoOrderId(orderId);
                            }
                        }, true);

            }
        }


        // Builds the result dialog; which rows and buttons show depends on status and on whether
        // amount is empty, which gives three cases.
        private void showDialogResultCheckOrderId(final String orderId, String status, final String amount, final String description, final boolean flag) {
            final Dialog dialog = new Dialog(context, R.style.SpecialDialog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_ket_qua_nhap_code, null);

            ((TextView) layout.findViewById(R.id.tv_order_code)).setText(orderId);
            LinearLayout vAmount = layout.findViewById(R.id.v_amount);
            TextView tvInfo = layout.findViewById(R.id.tv_info);
            TextView tvStatus = layout.findViewById(R.id.tv_status);
            final Button ok = layout.findViewById(R.id.ok);
            Button cancel = layout.findViewById(R.id.cancel);


            // A non-empty amount is formatted by Utils.zenMoney with a VND suffix, and the
            // description fills the info line.
            if (!TextUtils.isEmpty(amount)) {
                ((TextView) layout.findViewById(R.id.tv_amount)).setText(Utils.zenMoney(amount) + " VND");
                tvInfo.setText(description);
            }

            // ACTIVE with no amount: the amount and status rows are hidden, a prompt to continue
            // is shown, and both buttons are made visible.
            if ("ACTIVE".equals(status)) {
                if (TextUtils.isEmpty(amount)) {
                    vAmount.setVisibility(View.GONE);
                    tvInfo.setText(context.getString(R.string.not_found_order_select_continue));
                    ok.setVisibility(View.VISIBLE);
                    cancel.setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.v_status).setVisibility(View.GONE);
                } else {
                    // ACTIVE with an amount: marked not paid, and button visibility stays as the
                    // layout defines it.
                    tvStatus.setText(context.getString(R.string.not_paid));
                }

            } else {
                // Any other status, including an empty one: marked paid and only Cancel remains,
                // so the callback cannot be reached.
                tvStatus.setText(context.getString(R.string.paid));
                ok.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);

            }


            // OK closes the dialog and then hands the order to the caller.
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (callBack != null) {
                        callBack.onResultCheckCodePTI(createDataPartner(orderId, amount, description, flag));
                    }

                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });

            // Must come before setContentView, since Android rejects window feature requests once
            // content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.windowAnimations = R.style.PauseDialogAnimation;

            // A tap outside the dialog does not dismiss it; it is meant to close through its
            // buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(layout);
            dialog.show();
        }


        // Manual is true exactly when the reply carried an amount: amount "150000" gives true, and
        // an empty amount gives false.
        private DataFromPartner createDataPartner(String orderId, String amount, String description, boolean flag) {
            DataFromPartner dataPartner = new DataFromPartner();
            dataPartner.setAmount(amount);
            dataPartner.setOrderId(orderId);
            dataPartner.setDescription(description);
            dataPartner.setFlag(flag);
            dataPartner.setManual(!TextUtils.isEmpty(amount));
            return dataPartner;
        }

    };


    /**
     * Saves the id for the handler, then posts serviceName, orderId and the stored merchant id as
     * a JSON body; the reply goes to responseHandler.
     */
    public void getInfoOrderId(String orderId) {
        this.orderId = orderId;
        StringEntity entity = null;
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("serviceName", "MERCHANT_INTEGRATED_CHECK_PREPAY");
            parameter.put("orderId", orderId);
            parameter.put("merchantId", PrefLibTV.getMerchantsId(context));

            Utils.LOGD("Data: ", parameter.toString());
            entity = new StringEntity(parameter.toString());
        } catch (UnsupportedEncodingException | JSONException e) {
            Log.e("CheckCodePTIController", "123", e);
            Utils.LOGE("CheckCodePTIController", "getInfoOrderId: ", e);
        }
        MposRestClient.getInstance(context).post(context, "https://api.gateway.example/integrated/check", entity, "application/json; charset=utf-8", responseHandler);
    }

    /**
     * Implemented by the caller to receive the order after the user confirms it with OK.
     */
    public interface ResultCheckCodePTI {

        void onResultCheckCodePTI(DataFromPartner dataPartner);

    }
}
