/*
 * Shows one card sale fetched from the server and lets the user void it; after a successful void
 * it records the void, optionally mails a receipt, and closes through finishSuccess. onCreate
 * requests the detail, and fillSalesData copies it into the views and into fields (transaction id,
 * amount, PAN, holder name, description flags) that every later step reads, so a void depends on a
 * detail response having been applied first. Confirming the void either runs a level-2 login first
 * (trxType "4") or calls voidPayment directly. A successful void then chains through a status
 * update, the merchant email step and finishSuccess. Each encrypted request uses the stored
 * session key for its API type, and each encrypted reply replaces that key, so these calls run one
 * after another.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.DataStoreApp;
import com.galvevik.common.JsonParser;
import com.galvevik.common.NotifyPushController;
import com.galvevik.common.SaveLogController;
import com.galvevik.common.obj.BaseObjJson;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.Config;
import com.galvevik.utils.MyDialogShow;
import com.galvevik.utils.MyUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlero.core.MyProgressDialog;
import com.ixlero.core.ToastUtil;
import com.ps.mpos.lib.core.control.EncodeDecode;
import com.ps.mpos.lib.core.control.GetData;
import com.ps.mpos.lib.core.control.LibLoginHandler;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

/**
 * Implements the login callback interface so that the level-2 login started from the void dialog
 * reports back through onSuccessLogin, onFailureLogin and showLoading.
 */
public class ActivityPaymentInfo extends Activity implements LibLoginHandler.ItfHandlerResultLogin {
    String tag = "ActivityPaymentInfo";
    /**
     * Filled by fillSalesData from the detail response and reused when voiding. amountPay, pan and
     * holderName go into the void notification, and all six values go into the status update used
     * for trxType "4".
     */
    String amountPay, holderName, pan, applicationLabel, invoiceNumber, transactionDate;
    /**
     * Void confirmation dialog, kept as a field so that onSuccessLogin and the pvcb status update,
     * which get no dialog argument, can still pass it on to be dismissed.
     */
    Dialog dialog;
    /**
     * Created anew each time the void button is pressed for trxType "4"; its results arrive
     * through this activity's login callbacks.
     */
    LibLoginHandler libLoginHandler;
    MyProgressDialog mPgdl;
    SaveLogController logUtil;
    ToastUtil mToast;
    /**
     * Transaction id taken from the detail response, not from the intent. The void, status update
     * and receipt requests all send this value, so it stays null until a detail response has been
     * applied.
     */
    private String mTranId;
    private String mTokenL2;
    /**
     * Set by fillSalesData from the description prefix. For a non-"4" void, either flag routes the
     * flow through updateTransactionStatusInMpos before the email step.
     */
    private boolean isPayInstallment = false;
    private boolean isPayCashBack = false;
    /**
     * Intent extra read once in onCreate. The value "4" selects the STB API type and requires a
     * level-2 login before voiding; any other value, including null, uses the PVC API type.
     */
    private String trxType;

    @BindView(R.id.imv_arrow_time_range)
    protected ImageView imvArrow;
    /**
     * Made visible in initUI only when void permission is stored. fillSalesData later hides it for
     * status 102 or for service payments.
     */
    @BindView(R.id.btn_void_payment)
    protected Button btnVoidPay;
    @BindView(R.id.vTimeInclude)
    protected View vTimeInclude;

    ViewToolBar vToolBar;

    /**
     * Builds the toolbar and the helpers before initUI and getSalesDetail, because getSalesDetail
     * appends to logUtil at once and its callbacks use mPgdl.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_info);
        DataStoreApp dataStore = new DataStoreApp(this);
        MyUtils.setRequestedOrientation(this, dataStore.getIsLandscape());

        vToolBar = new ViewToolBar(this, findViewById(R.id.container));
        vToolBar.showTextTitle(getString(R.string.NAV_BAR_TITLE_SALES_DETAIL));
        vToolBar.showButtonBack(true);

        logUtil = new SaveLogController(this);
        mPgdl = new MyProgressDialog(this);
        mToast = new ToastUtil(this);

        trxType = getIntent().getStringExtra("trxType");
        initUI();
        getSalesDetail();
    }

    /**
     * Binds the annotated views first; the visibility calls below would hit null fields without
     * it. The void button is only switched to visible here and otherwise keeps the visibility the
     * layout gives it.
     */
    private void initUI() {
        ButterKnife.bind(this);
        imvArrow.setVisibility(View.GONE);
        vTimeInclude.setVisibility(View.GONE);

        if(PrefLibTV.getPermitVoid(this)){
            btnVoidPay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes clicks by view id: the send-mail id opens the receipt screen and the void id opens
     * the confirmation dialog. Any other id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_mail:
                gotoSendMail();
                break;
            case R.id.void_payment:
                showDialogConfirmVoid();
                break;
        }
    }

    /**
     * Opens the receipt email screen for mTranId with request code 2, passing the fixed extras
     * type false and amount "-1".
     */
    private void gotoSendMail() {
        Intent intent = new Intent(this, ActivitySendEmail.class);
        intent.putExtra("type", false);
        intent.putExtra("tid", mTranId);
        intent.putExtra("amount", "-1");
        startActivityForResult(intent, 2);
    }


    /**
     * Requests the transaction detail. The JSON body carries the intent's tid and tokenL2 and is
     * AES-encrypted with the current session key. A retry calls this method again, so it resends
     * the same intent values with whatever key is stored at that moment.
     */
    public void getSalesDetail() {
        logUtil.appendLogRequestApi("SALES_HISTORY_DETAIL");
        StringEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serviceName", "SALES_HISTORY_DETAIL");
            jsonObject.put("udid", "0");
            jsonObject.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
            jsonObject.put("versionNo", Build.VERSION.RELEASE);
            jsonObject.put("platform", "ANDROID");
            jsonObject.put("userID", PrefLibTV.getUserId(this));
            jsonObject.put("sessionKey", PrefLibTV.getSessionKey(this));
            jsonObject.put("transactionID", getIntent().getStringExtra("tid"));
            jsonObject.put("tokenL2", getIntent().getStringExtra("tokenL2"));
            Utils.LOGD("Data: ", jsonObject.toString());
            stringEntity = new StringEntity(EncodeDecode.doAESEncrypt(jsonObject.toString(), PrefLibTV.getSessionKey(this)));

        } catch (Exception e) {
            Utils.LOGE(tag, "getSalesDetail: " + e.getMessage());
        }

        // Posts to ConstantsPay.getUrlServer. The progress dialog opened in onStart is hidden
        // again on both the failure path and the success path.
        MposRestClient.getInstance(this).post(this, ConstantsPay.getUrlServer(this), stringEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                mPgdl.showLoading("");
                super.onStart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                Utils.LOGE("Sales detail error: ", throwable.getMessage());
                logUtil.appendLogRequestApiFail("SALES_HISTORY_DETAIL onFailure", responseBody);
                mPgdl.hideLoading();

                // Network or HTTP failure: the retry button calls getSalesDetail again, which
                // rebuilds and re-encrypts the body.
                MyDialogShow.showDialogRetryCancelFinish("", getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), ActivityPaymentInfo.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getSalesDetail();
                    }
                }, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    mPgdl.hideLoading();
                    // Decrypts with the same stored key that encrypted the request, then saves the
                    // reply's sessionKey before the error check. An error reply without a
                    // sessionKey therefore throws here and lands in the outer catch, which shows
                    // the session-timeout re-login dialog.
                    JSONObject jsonObject = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(ActivityPaymentInfo.this)));
                    PrefLibTV.setSessionKey(ActivityPaymentInfo.this, jsonObject.getString("sessionKey"));
                    Utils.LOGD("Sales detail: ", jsonObject.toString());

                    if (jsonObject.has("error")){
                        try {
                            JSONObject errorObject = jsonObject.getJSONObject("error");
                            // Formats the code to at least two digits and appends LibError's text
                            // for that code; for example, code 5 gives "05" and 14004 stays
                            // "14004".
                            String strError = getString(R.string.error) + " " + String.format("%02d", errorObject.getInt("code")) + ": " + LibError.getErrorMsg(errorObject.getInt("code"), ActivityPaymentInfo.this);
                            logUtil.appendLogRequestApi("SALES_HISTORY_DETAIL error server:" + strError);

                            // ConstantsPay.CODE_REQUEST_TIMEOUT and 14004 lead to the re-login
                            // dialog. Every other server code shows its message through the
                            // finishing error dialog helper.
                            if (errorObject.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT || errorObject.getInt("code") == 14004){
                                MyDialogShow.showDialogErrorReLogin(strError, ActivityPaymentInfo.this);
                            }else {
                                MyDialogShow.showDialogErrorFinish(strError, ActivityPaymentInfo.this);
                            }

                        } catch (JSONException e) {
                            // Reached when the error object or its code cannot be read; the
                            // finishing error dialog is then shown with an empty message.
                            MyDialogShow.showDialogErrorFinish("", ActivityPaymentInfo.this);
                        }
                    } else {
                        try {
                            logUtil.appendLogRequestApi("SALES_HISTORY_DETAIL onsuccess");
                            // Stores again the key saved a few lines above. mTranId and mTokenL2
                            // come from the response rather than from the intent.
                            PrefLibTV.setSessionKey(ActivityPaymentInfo.this, jsonObject.getString("sessionKey"));
                            mTranId = jsonObject.getString("transactionID");
                            mTokenL2 = jsonObject.getString("tokenL2");
                            // Any JSONException from fillSalesData, such as a missing
                            // transactionStatus, batchNo or application object, is caught just
                            // below and offers a retry. Some views may already have been filled by
                            // then.
                            fillSalesData( jsonObject.getJSONObject("transactionDetail"));
                        }catch (JSONException ex){
                            Utils.LOGE(tag, "Exception", ex);
                            MyDialogShow.showDialogRetryCancelFinish("", getString(R.string.error_try_again) , ActivityPaymentInfo.this, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getSalesDetail();
                                }
                            },true);
                        }

                    }

                } catch (Exception e) {
                    // Reached on decryption or parse failures outside the inner handlers,
                    // including a missing sessionKey; all of them are shown as an expired level-2
                    // session.
                    logUtil.appendLogRequestApi("SALES_HISTORY_DETAIL exception(timeout)");
                    Utils.LOGE(tag, "Exception", e);
                    MyDialogShow.showDialogErrorReLogin(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2), ActivityPaymentInfo.this);
                }
            }
        });
    }

    /**
     * Copies the decrypted detail into fields and views. Values read through
     * JsonParser.getDataJson are stored as returned, while getString, getInt, getLong and
     * getJSONObject throw JSONException when their key is absent, which the caller turns into a
     * retry dialog. holderName falls back to "NO NAME" only when its key is missing.
     */
    public void fillSalesData(JSONObject detail) throws JSONException {
        amountPay = JsonParser.getDataJson(detail, "amountAuthorized");
        holderName = detail.has("cardHolderName") ? detail.getString("cardHolderName") : "NO NAME";
        pan = JsonParser.getDataJson(detail, "maskedPAN");
        applicationLabel = JsonParser.getDataJson(detail, "applicationLabel");
        invoiceNumber = JsonParser.getDataJson(detail, "invoiceNumber");
        transactionDate = JsonParser.getDataJson(detail, "transactionDate");

        // Chooses the card logo from the label. Text starting with VISA, or exactly "0", gives the
        // Visa image; text starting with MASTERCARD, or exactly "1", gives the Mastercard image;
        // anything else gives the default asset.
        if (applicationLabel.startsWith("VISA") || applicationLabel.equals("0")) {
            ImageLoader.getInstance().displayImage("assets://visa.png", (ImageView) findViewById(R.id.thumb));
        } else if (applicationLabel.startsWith("MASTERCARD") || applicationLabel.equals("1")) {
            ImageLoader.getInstance().displayImage("assets://master.png", (ImageView) findViewById(R.id.thumb));
        } else {
            ImageLoader.getInstance().displayImage("assets://default.png", (ImageView) findViewById(R.id.thumb));
        }

        // Status 102 shows the voided badge and hides the void button with INVISIBLE, so the
        // button keeps its space in the layout.
        if (detail.getInt("transactionStatus") == 102){
            ((ImageView) findViewById(R.id.imageView1)).setBackgroundResource(R.drawable.img_alert_voided);
            btnVoidPay.setVisibility(View.INVISIBLE);
        }

        ((TextView) findViewById(R.id.textView2)).setText(holderName);
        ((TextView) findViewById(R.id.TextView01)).setText(detail.getString("batchNo"));

        ((TextView) findViewById(R.id.TextView03)).setText(detail.getString("transactionID"));
        ((TextView) findViewById(R.id.TextView05)).setText(Utils.convertTimestamp(detail.getLong("transactionDate"), 1));
        ((TextView) findViewById(R.id.TextView07)).setText(Utils.convertTimestamp(detail.getLong("transactionDate"), 2));
        ((TextView) findViewById(R.id.TextView08)).setText(applicationLabel);
        ((TextView) findViewById(R.id.TextView11)).setText(detail.getJSONObject("application").getString("TID"));
        ((TextView) findViewById(R.id.TextView13)).setText(detail.getJSONObject("application").getString("MID"));

        //update ui sau get info
        ((TextView) findViewById(R.id.number)).setText(pan);
        ((TextView) findViewById(R.id.approval_code)).setText(getString(R.string.SALES_DETAIL_APPROVAL_CODE) + " " + (detail.has("approvalCode") ? detail.getString("approvalCode") : ""));
        ((TextView) findViewById(R.id.invoice_no)).setText(getString(R.string.SALES_DETAIL_RECEIPT_NO) + " " + invoiceNumber);
        ((TextView) findViewById(R.id.iamount)).setText("VND " + " " + amountPay);
        ((TextView) findViewById(R.id.time)).setText(Utils.convertTimestamp(detail.getLong("transactionDate"), 1));

        // The description is trimmed before any prefix test, so leading spaces don't defeat the
        // matching. An absent or blank description leaves the description view untouched.
        String desc = detail.has("itemDescription") ? detail.getString("itemDescription").trim() : "";
        if (!TextUtils.isEmpty(desc)) {
            // prefixes are matched case-insensitively, the shown text keeps its case
            String descUpper = desc.toUpperCase();
            // Service prefixes, or a detail trxType of "2", remove the void button and replace the
            // text through getDescOfPayService. That helper receives the upper-cased text, so the
            // rest of a service description is shown in capitals.
            if (descUpper.startsWith("SERVICE-PREPAID") || descUpper.startsWith("SERVICE-POSTPAID") || descUpper.startsWith("SERVICE-BUYCARD")
                    || "2".equals(JsonParser.getDataJson(detail, "trxType"))) {
                btnVoidPay.setVisibility(View.GONE);
                desc = getDescOfPayService(descUpper);
            } else if (descUpper.startsWith("INSTALLMENT-")) {
                // 12 is the length of "INSTALLMENT-", so "INSTALLMENT-6 months" becomes "6 months"
                // before the installment label is put in front.
                desc = desc.substring(12);
                desc = getString(R.string.pay_installment) + ": " + desc;
                isPayInstallment = true;
            } else if (descUpper.startsWith("CASHBACK-")) {
                isPayCashBack = true;
                // 9 is the length of "CASHBACK-". Unlike installments, no label is added; only the
                // prefix is dropped.
                desc = desc.substring(9);
            }
            ((TextView) findViewById(R.id.description)).setText(getString(R.string.SALES_DETAIL_DESC) + " " + desc);
        }
    }

    /**
     * Builds "<service text>-<type>-<rest>" from an upper-cased description. Each branch cuts
     * exactly the length of its prefix (15, 16 or 15), then one leading dash is dropped, so
     * "SERVICE-PREPAID-ABC" gives the rest "ABC". When only the trxType "2" rule sent the text
     * here, no prefix matches: type stays empty, the whole text becomes the rest, and the result
     * looks like "<service text>--TEXT".
     */
    private String getDescOfPayService(String desc) {
        String result = getString(R.string.txt_desc_service_pay);
        String type = "";
        if (desc.startsWith("SERVICE-PREPAID")) {
            type = getString(R.string.prepay);
            desc = desc.substring(15);
        } else if (desc.startsWith("SERVICE-POSTPAID")) {
            type = getString(R.string.postpay);
            desc = desc.substring(16);
        } else if (desc.startsWith("SERVICE-BUYCARD")) {
            type = getString(R.string.card_code);
            desc = desc.substring(15);
        }
        return result + "-" + type + "-" + (desc.startsWith("-") ? desc.substring(1) : desc);
    }

    /**
     * Builds a full-screen confirmation dialog whose fields are copied from the text fillSalesData
     * already put on screen, so it should only open after the detail has loaded. The new dialog
     * replaces any earlier one in the dialog field, which the login callback and the status-update
     * chain later pass on to be dismissed.
     */
    private void showDialogConfirmVoid() {
        dialog = new Dialog(this, R.style.SpecialDialog);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_void_payment, null);
        ViewToolBar vToolbar = new ViewToolBar(this, view);
        vToolbar.showTextTitle(getString(R.string.NAV_BAR_TITLE_VOID_PAYMENT));

        vToolbar.showButtonCancel(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ((TextView) view.findViewById(R.id.amount)).setText(((TextView) findViewById(R.id.iamount)).getText());
        ((TextView) view.findViewById(R.id.card_number)).setText(((TextView) findViewById(R.id.number)).getText());
        ((TextView) view.findViewById(R.id.card_type)).setText(((TextView) findViewById(R.id.TextView08)).getText());
        ((TextView) view.findViewById(R.id.approval_code)).setText(((TextView) findViewById(R.id.approval_code)).getText());
        ((TextView) view.findViewById(R.id.invoice_number)).setText(((TextView) findViewById(R.id.invoice_no)).getText());
        ((TextView) view.findViewById(R.id.transaction_id)).setText(getString(R.string.VOID_TRANS_ID) + ": " + ((TextView) findViewById(R.id.TextView03)).getText());

        view.findViewById(R.id.btn_void_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pvcb transactions need a level-2 login before voiding
                if ("4".equals(trxType)) {
                    // The login runs asynchronously with the stored STB credentials; voidPayment
                    // is not called here but from onSuccessLogin.
                    libLoginHandler = new LibLoginHandler(ActivityPaymentInfo.this, ActivityPaymentInfo.this);
                    libLoginHandler.setLevelLogin(2);
                    libLoginHandler.init(PrefLibTV.getSerialNumber(ActivityPaymentInfo.this),
                            PrefLibTV.getUserIdSTB(ActivityPaymentInfo.this),
                            PrefLibTV.getPasswordStb(ActivityPaymentInfo.this),
                            PrefLibTV.getFlagDevices(ActivityPaymentInfo.this), ConstantsPay.TYPE_API_STB);

                } else {
                    voidPayment(dialog);
                }
            }
        });

        // requestWindowFeature has to come before setContentView on an Android dialog, which fixes
        // the order of these calls. Touches outside the dialog do not cancel it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Continues with the void after the level-2 login, reusing the confirmation dialog kept in the
     * field; bResult is not checked.
     */
    @Override
    public void onSuccessLogin(boolean bResult) {
        voidPayment(dialog);
    }

    /**
     * A login failure only shows the message. Nothing dismisses the confirmation dialog, so the
     * user can press void again.
     */
    @Override
    public void onFailureLogin(String strMsg, int error) {
        MyDialogShow.showDialogError(strMsg, this);
    }

    /**
     * Maps the login handler's loading flag onto the shared progress dialog.
     */
    @Override
    public void showLoading(boolean isLoading) {
        if (isLoading) {
            mPgdl.showLoading();
        } else {
            mPgdl.hideLoading();
        }
    }

    /**
     * Sends CONFIRM_VOID for mTranId. trxType "4" switches the user id, session key, level-2 token
     * and URL to the STB set through ConstantsPay; otherwise the PVC set is used. The chosen type
     * is also kept in typeBackApi, so the reply is decrypted, and its session key stored, for the
     * same API that sent the request.
     */
    public void voidPayment(Dialog dialog) {
        int typeApi = ConstantsPay.TYPE_API_PVC;
        if ("4".equals(trxType)) {
            typeApi = ConstantsPay.TYPE_API_STB;
        }

        logUtil.appendLogRequestApi("CONFIRM_VOID");
        StringEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serviceName", "CONFIRM_VOID");
            jsonObject.put("udid", "0");
            jsonObject.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
            jsonObject.put("versionNo", Build.VERSION.RELEASE);
            jsonObject.put("platform", "ANDROID");
            jsonObject.put("userID", ConstantsPay.getUserIdByType(typeApi, this));
            jsonObject.put("sessionKey", ConstantsPay.getSessionKey(typeApi, this));
            jsonObject.put("transactionID", mTranId);
            jsonObject.put("tokenL2", ConstantsPay.getTkl2ByType(typeApi, this));
            Utils.LOGD("Data: ", jsonObject.toString());
            stringEntity = new StringEntity(EncodeDecode.doAESEncrypt(jsonObject.toString(), ConstantsPay.getSessionKey(typeApi, this)));

        } catch (Exception e) {
            Utils.LOGE(tag, "voidPayment: " + e.getMessage());
        }

        final int typeBackApi = typeApi;
        // Inside these callbacks, dialog is the method parameter, which shadows the field; it is
        // what the retry and the follow-up chain pass along.
        MposRestClient.getInstance(this).post(this, ConstantsPay.getUrlApiSale(typeApi, this), stringEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                mPgdl.showLoading("");
                super.onStart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                Utils.LOGE("Confirm void error: ", throwable.getMessage());
                logUtil.appendLogRequestApiFail("CONFIRM_VOID onFailure", responseBody);
                mPgdl.hideLoading();

                // A network failure on the void uses the retry/cancel helper rather than the
                // finishing variant that the detail request uses. A retry resends with the key
                // stored at that time.
                MyDialogShow.showDialogRetryCancel("",
                        getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), ActivityPaymentInfo.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                voidPayment(dialog);
                            }
                        }, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    mPgdl.hideLoading();
                    JSONObject jsonObject = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), ConstantsPay.getSessionKey(typeBackApi, ActivityPaymentInfo.this)));
                    ConstantsPay.setSessionKeyByType(typeBackApi, ActivityPaymentInfo.this, jsonObject.getString("sessionKey"));
                    Utils.LOGD("Confirm void: ", jsonObject.toString());

                    // A server-side void error stops the chain here: no notification, status
                    // update or email follows. Codes other than the timeout pair use the
                    // non-finishing error dialog.
                    if (jsonObject.has("error")){
                        try {
                            JSONObject errorObject = jsonObject.getJSONObject("error");
                            String strError = getString(R.string.error) + " " + String.format("%02d", errorObject.getInt("code")) + ": " + LibError.getErrorMsg(errorObject.getInt("code"), ActivityPaymentInfo.this);
                            logUtil.appendLogRequestApi("CONFIRM_VOID error server:" + strError);
                            if (errorObject.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT || errorObject.getInt("code") == 14004){
                                MyDialogShow.showDialogErrorReLogin(strError, ActivityPaymentInfo.this);
                            }else {
                                MyDialogShow.showDialogError(strError, ActivityPaymentInfo.this);
                            }

                        } catch (JSONException e) {
                            Utils.LOGE(tag, "Exception", e);
                            MyDialogShow.showDialogError("", ActivityPaymentInfo.this);
                        }
                    } else {
                        logUtil.appendLogRequestApi("CONFIRM_VOID onsuccess");
                        // Only a reply without an error counts as a successful void. It pushes a
                        // notification with the amount, masked PAN and holder name, then starts
                        // the post-void updates.
                        pushNotifyVoid(amountPay, pan, holderName);
                        checkUpdateTransToMpos(dialog, typeBackApi);
                    }

                } catch (Exception e) {
                    logUtil.appendLogRequestApi("CONFIRM_VOID exception(timeout)");
                    Utils.LOGE(tag, "Exception", e);
                    MyDialogShow.showDialogErrorReLogin(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2), ActivityPaymentInfo.this);
                }
            }
        });
    }

    private void pushNotifyVoid(String amount, String pan, String holderName) {
        NotifyPushController notifyPushController = new NotifyPushController(this);
        notifyPushController.pushNotify(2, amount, pan, holderName);
    }

    /**
     * Picks the post-void step. The STB API type always goes to the pvcb status update. For the
     * PVC type, only sales that fillSalesData flagged as installment or cashback go through
     * updateTransactionStatusInMpos; all others go straight to the email step. Every branch ends
     * in checkSendEmailToMerchant.
     */
    private void checkUpdateTransToMpos(Dialog dl, int typeBack) {
        if (typeBack == ConstantsPay.TYPE_API_STB) {
            updateTransactionStatusInPvcb();
        } else {
            if (isPayInstallment || isPayCashBack) {
                updateTransactionStatusInMpos(dl, "", validatedAmount(amountPay), mTranId);
            } else {
                checkSendEmailToMerchant(dl);
            }
        }
    }

    /**
     * Strips every non-digit, so "1,500,000" becomes "1500000" and "12.50" becomes "1250". Null or
     * empty input gives an empty string.
     */
    private String validatedAmount(String amount) {
        if (!TextUtils.isEmpty(amount)) {
            return amount.replaceAll("[\\D]", "");
        }
        return "";
    }

    /**
     * Reports the void to a fixed endpoint with a plain JSON body that is not encrypted. udid is
     * only sent when non-empty, and the only caller passes an empty one. Whatever the outcome, the
     * flow continues to checkSendEmailToMerchant, so a failed update only produces a log line and
     * a toast.
     */
    private void updateTransactionStatusInMpos(final Dialog dl, String udid, String amount, String txId) {
        logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS: " + udid);
        StringEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serviceName", "UPDATE_TRANSACTION_STATUS");
            if (!TextUtils.isEmpty(udid)) {
                jsonObject.put("udid", udid);
            }
            jsonObject.put("amount", amount);
            jsonObject.put("status", "VOIDED");
            jsonObject.put("txId", txId);

            Utils.LOGD("Data: ", "stb UPDATE_TRANSACTION_STATUS: " + jsonObject.toString());
            stringEntity = new StringEntity(jsonObject.toString());

        } catch (Exception e) {
            Utils.LOGE(tag, "Exception", e);
        }

        MposRestClient.getInstance(this).post(this, "https://api.payhost.example/api", stringEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                mPgdl.showLoading();
                super.onStart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                logUtil.appendLogRequestApiFail("UPDATE_TRANSACTION_STATUS onFailure", responseBody);
                mPgdl.hideLoading();
                checkSendEmailToMerchant(dl);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mPgdl.hideLoading();
                String msg;
                try {
                    JsonParser parser = new JsonParser();
                    BaseObjJson objResult = new BaseObjJson();
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    Utils.LOGD(tag, "-updateTransactionStatusInMpos:" + jsonObject.toString());
                    parser.checkHaveError(jsonObject, objResult);
                    // Counts as success only when the code that JsonParser.checkHaveError writes
                    // into objResult equals Config.CODE_REQUEST_SUCCESS. On a mismatch with no
                    // message, the merchant-info error text is used instead.
                    if (Config.CODE_REQUEST_SUCCESS.equals(objResult.code)) {
                        logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS success");
                        msg = null;
                    } else {
                        if (TextUtils.isEmpty(objResult.message)) {
                            msg = getString(R.string.error_get_info_merchant);
                        } else {
                            msg = objResult.message;
                        }
                        logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS error:" + msg);
                    }
                } catch (Exception e) {
                    logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS Exception:" + e.getMessage());
                    msg = getString(R.string.error_try_again);
                    Utils.LOGE(tag, "Exception", e);
                }
                if (!TextUtils.isEmpty(msg)) {
                    mToast.showToast(msg);
                }
                checkSendEmailToMerchant(dl);
            }
        });
    }

    /**
     * Reports the void to the same server as the detail request, encrypted with PrefLibTV's
     * session key and sending status 102 with the sale fields stored by fillSalesData. No progress
     * dialog is shown, and every outcome continues to checkSendEmailToMerchant with the dialog
     * field.
     */
    private void updateTransactionStatusInPvcb() {
        logUtil.appendLogRequestApi("pvcb UPDATE_TRANSACTION_STATUS: voided");
        StringEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serviceName", "UPDATE_TRANSACTION_STATUS");
            jsonObject.put("userID", PrefLibTV.getUserId(this));
            jsonObject.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
            jsonObject.put("udid", "0");
            jsonObject.put("transactionID", mTranId);
            jsonObject.put("transactionStatusInfo", "102");
            jsonObject.put("amount", amountPay);
            jsonObject.put("transactionDate", transactionDate);
            jsonObject.put("trxType", "4");
            jsonObject.put("applicationLabel", applicationLabel);
            jsonObject.put("cardholderName", holderName);
            jsonObject.put("PAN", pan);
            jsonObject.put("invoiceNumber", invoiceNumber);

            Utils.LOGD("Data: ", "pvcb UPDATE_TRANSACTION_STATUS: " + jsonObject.toString());
            stringEntity = new StringEntity(EncodeDecode.doAESEncrypt(jsonObject.toString(), PrefLibTV.getSessionKey(this)));

        } catch (Exception e) {
            Utils.LOGE(tag, "Exception", e);
        }

        MposRestClient.getInstance(this).post(this, ConstantsPay.getUrlServer(this), stringEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                logUtil.appendLogRequestApiFail("UPDATE_TRANSACTION_STATUS (pvcb) onFailure", responseBody);
                checkSendEmailToMerchant(dialog);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String msg;
                try {
                    JsonParser parser = new JsonParser();
                    BaseObjJson objResult = new BaseObjJson();
                    // Decrypts with the key that encrypted the request, then replaces it with the
                    // reply's sessionKey. A missing sessionKey throws into the catch below, which
                    // shows the try-again toast.
                    JSONObject jsonObject = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(ActivityPaymentInfo.this)));
                    PrefLibTV.setSessionKey(ActivityPaymentInfo.this, jsonObject.getString("sessionKey"));
                    Utils.LOGD(tag, "-updateTransactionStatusIn pvcb:" + jsonObject.toString());

                    if (jsonObject.has("error")) {
                        parser.checkHaveError(jsonObject, objResult);
                        if (TextUtils.isEmpty(objResult.message)) {
                            msg = getString(R.string.error_update_trans_mpos);
                        } else {
                            msg = objResult.message;
                        }
                        logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS (pvcb) error:" + msg);

                    } else {
                        logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS (pvcb) success");
                        msg = null;
                    }
                } catch (Exception e) {
                    logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS (pvcb) Exception:" + e.getMessage());
                    msg = getString(R.string.error_try_again);
                    Utils.LOGE(tag, "Exception", e);
                }
                if (!TextUtils.isEmpty(msg)) {
                    showToast(msg);
                }
                checkSendEmailToMerchant(dialog);
            }
        });
    }

    /**
     * Last stage of every successful void. It dismisses the passed dialog if there is one and only
     * logs a failing dismiss, so the flow still goes on. It then mails the receipt to the stored
     * merchant email, or finishes right away when none is stored.
     */
    private void checkSendEmailToMerchant(Dialog dl) {
        if (dl != null) {
            try {
                dl.dismiss();
            } catch (Exception e) {
                Utils.LOGE(tag, "Exception", e);
            }
        }

        final String email = PrefLibTV.getEmailMerchant(this);
        if (!TextUtils.isEmpty(email)) {
            sendEmailByType(email);
        } else {
            finishSuccess();
        }
    }

    /**
     * Result code 3 is what the launching screen receives after a completed void; every path
     * through the email step ends here.
     */
    private void finishSuccess() {
        setResult(3);
        finish();
    }

    /**
     * Sends a SEND_RECEIPT request for mTranId to the given email. Without connectivity it shows
     * the failure toast and finishes without sending. Otherwise a network failure, a reply
     * containing an error, or any decrypt or parse exception shows the failure toast, and only a
     * clean reply shows success. In every case the activity finishes with result 3.
     */
    public void sendEmailByType(String email) {
        if (!GetData.CheckInternet(getApplicationContext())) {
            showToastResultSendEmail(true);
            finishSuccess();
            return;
        }
        StringEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serviceName", "SEND_RECEIPT");
            jsonObject.put("udid", "0");
            jsonObject.put("readerSerialNo", PrefLibTV.getSerialNumber(getApplicationContext()));
            jsonObject.put("versionNo", Build.VERSION.RELEASE);
            jsonObject.put("platform", "ANDROID");
            jsonObject.put("userID", PrefLibTV.getUserId(getApplicationContext()));
            jsonObject.put("sessionKey", PrefLibTV.getSessionKey(getApplicationContext()));
            jsonObject.put("transactionID", mTranId);
            jsonObject.put("email", email);
            Utils.LOGD("Data: ", jsonObject.toString());
            stringEntity = new StringEntity(EncodeDecode.doAESEncrypt(jsonObject.toString(), PrefLibTV.getSessionKey(getApplicationContext())));

        } catch (Exception e) {
            Utils.LOGE(tag, "sendEmailByType: " + e.getMessage());
        }

        MposRestClient.getInstance(this).post(this, ConstantsPay.getUrlServer(this), stringEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                mPgdl.showLoading("");
                super.onStart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                Utils.LOGE("Send receipt error: ", throwable.getMessage());
                mPgdl.hideLoading();
                showToastResultSendEmail(true);
                finishSuccess();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                boolean isError;
                try {
                    mPgdl.hideLoading();
                    JSONObject jsonObject = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(getApplicationContext())));
                    // The new key is saved before the error check, so a reply without a sessionKey
                    // counts as an error through the catch below.
                    PrefLibTV.setSessionKey(getApplicationContext(), jsonObject.getString("sessionKey"));
                    Utils.LOGD("Send receipt: ", jsonObject.toString());
                    isError = jsonObject.has("error");

                } catch (Exception e) {
                    Utils.LOGE(tag, "Exception", e);
                    isError = true;
                }
                showToastResultSendEmail(isError);
                finishSuccess();
            }
        });
    }

    private void showToastResultSendEmail(boolean isError) {
        if (isError) {
            mToast.showToast(getString(R.string.error_send_email_invoice_merchant));
        } else {
            mToast.showToast(getString(R.string.success_send_email_invoice_merchant));
        }
    }

    /**
     * Skips the toast when mToast is null; only the pvcb status update uses this wrapper.
     */
    private void showToast(String message) {
        if (mToast != null) {
            mToast.showToast(message);
        }
    }

    /**
     * Calls saveLog on the log controller, which holds the lines appended by each request step,
     * when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (logUtil != null) {
            logUtil.saveLog();
        }
    }
}
