/*
 * Drives the end of a card-reader payment. It reads the sale parameters from an Intent, turns a
 * successful server sale response into a DataPay, and reports the outcome through ItfResultPay.
 * After a successful sale it either opens a signature dialog, whose signature a LibSignature
 * confirms, or reports success at once, depending on the handler-signature flag. Failures go
 * through returnFailurePayment, sometimes after LibVoidFail voids the failed transaction. Each
 * result path sets currStageProcess to STAGE_PROCESS_END, and log lines go to Utils.LOGD and, if
 * one is set, to an ItfAppendLog callback.
 */
package com.ps.mpos.lib.core.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galvevik.common.JsonParser;
import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.core.model.DataError;
import com.ps.mpos.lib.core.model.DataPay;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;
import com.ps.mpos.lib.view.DialogSignature;

import org.json.JSONException;
import org.json.JSONObject;

public class LibReaderController {

    /**
     * Values passed as typeVoidFail to onFailPay: NO_RUN when no void was attempted, and
     * RUN_SUCCESS or RUN_FAILURE to carry the result LibVoidFail reported.
     */
    public static final int STATUS_VOID_FAIL_NO_RUN = 0;
    public static final int STATUS_VOID_FAIL_RUN_SUCCESS = 1;
    public static final int STATUS_VOID_FAIL_RUN_FAILURE = -1;

    /**
     * Codes meant for finish(int), which hands them to onFinishWithTypeError when a result
     * callback is set.
     */
    public static final int STATUS_FINISH_AR_CANCEL_PIN = 1;
    public static final int STATUS_FINISH_PR_NOT_SUPPORT_BT = 2;
    public static final int STATUS_FINISH_PR_ABORTED_EXP = 3;
    public static final int STATUS_FINISH_PR_CANCELED_EXP = 4;
    public static final int STATUS_FINISH_PR_DENIED_EXP = 5;
    public static final int STATUS_FINISH_PR_EXCEPTION = 6;

    String tag = "LibReaderController";
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_DEVICE = 2;
    public static final int REQUEST_DEVICE_DSPREAD = 3;

    /**
     * Stage codes for currStageProcess; of these, the shown methods set only STAGE_SIGNATURE and
     * STAGE_PROCESS_END.
     */
    public static final int STAGE_SALE_TIMEOUT = 0;
    public static final int STAGE_PROCESS_START = 1;
    public static final int STAGE_SALE_FAILURE = 2;
    public static final int STAGE_PROCESS_START_MAGSTRIPE = 3;
    public static final int STAGE_RUN_SCRIPT_FAILURE = 4;
    public static final int STAGE_PROCESS_MAGSTRIPE_SALE = 5;
    public static final int STAGE_RUN_REVERSE_ONLINE = 6;
    public static final int STAGE_PROCESS_WAIT_INPUT_PIN = 7;
    public static final int STAGE_CONFIRM_PAYMENT_FAILURE = 8;
    public static final int STAGE_PROCESS_MAGSTRIPE_PIN = 9;
    public static final int STAGE_CONFIRM_PAYMENT_FAIL_SERVER = 10;
    public static final int STAGE_PROCESS_END = 10;
    public static final int STAGE_PROCESS_START_EMV = 11;
    public static final int STAGE_TC_ADVICE_FAILURE = 12;
    public static final int STAGE_PROCESS_EMV_SALE = 13;
    public static final int STAGE_TC_ADVICE_FAIL_SERVER = 14;
    public static final int STAGE_PROCESS_EMV_RUN_SCRIPT = 15;
    public static final int STAGE_PROCESS_EMV_CONFIRM = 17;
    public static final int STAGE_SIGNATURE = 19;

    /**
     * Dialog styling values copied onto each DialogSignature in showDialogSignature; when no
     * setter was called, 0 is passed through unchanged.
     */
    private int TITLE_BG_COLOR = 0;
    private int TITLE_TEXT_COLOR = 0;
    private int INFO_BG_COLOR = 0;
    private int INFO_TEXT_COLOR = 0;
    private int CONTINUE_BG_ICON = 0;
    private String titleSignature = "";

    /**
     * Source of the sale parameters; it must be assigned before initVariable,
     * addAmountTrxTypeToRequest or onSuccessSale run, since each reads extras from it without a
     * null check.
     */
    Intent intent;
    String amount;
    String udid;
    String trxType;
    protected int typeApi = ConstantsPay.TYPE_API_PVC;

    String pan = "", holderName = "", txId = "", currency=" VND";
    int currStageProcess = 0;
    boolean isPayWithPin = false;
    /**
     * When true, a successful sale goes through the signature dialog before onSuccessPay; when
     * false, onSuccessPay is called at once.
     */
    boolean isLibHandlerSignature = true;

    Context context;
    LibSignature libSignature;


    public interface ItfAppendLog {
        enum TypeLog {request, action}

        void appendLog(TypeLog type, String msg);
    }

    ItfAppendLog cbSaveLog;

    public interface ItfResultPay {
        void onSuccessPay(DataPay dataPay);

        void onFailPay(DataPay dataPay, int typeFail, String msg, int typeVoidFail, boolean isRelogin);

        void onFinishWithTypeError(int errStatus);
    }

    ItfResultPay cbResultPay;


    /**
     * The context is cast to Activity in runOnUiThread and showDialogSignature, so those paths
     * need an Activity; getString tolerates a null context.
     */
    public LibReaderController(Context context) {
        this.context = context;
    }

    /**
     * A missing HANDLER_SIGNATURE extra keeps the signature step on, and a null or empty type
     * becomes TRX_TYPE_NORMAL, which addAmountTrxTypeToRequest relies on because it calls equals
     * on trxType.
     */
    protected void initVariable(ItfResultPay cbResult) {
        amount = intent.getStringExtra("mp.it.V_AMOUNT");
        udid = intent.getStringExtra("mp.it.V_UDID");
        trxType = intent.getStringExtra("mp.it.V_TRX_TYPE");
        isLibHandlerSignature = intent.getBooleanExtra("mp.it.HANDLER_SIGNATURE", true);
        setCallback(cbResult);
        if (TextUtils.isEmpty(trxType))
            trxType = ConstantsPay.TRX_TYPE_NORMAL;
    }


    public void setCallback(ItfResultPay itfResultPay) {
        this.cbResultPay = itfResultPay;
    }

    public void setTypeApi(int typeApi) {
        this.typeApi = typeApi;
    }

    public void setCallBackSaveLog(ItfAppendLog itfSaveLog) {
        this.cbSaveLog = itfSaveLog;
    }

    /**
     * set title for dialog signature
     */
    public void setTitleSignature(String title) {
        titleSignature = title;
    }

    public int getCurrStageProcess() {
        return currStageProcess;
    }

    /**
     * Returns an empty string instead of throwing when no context is set, so messages built from
     * resources lose only the resource text.
     */
    protected String getString(int id) {
        if (context != null)
            return context.getString(id);
        else
            return "";
    }

    public void setTITLE_BG_COLOR(int TITLE_BG_COLOR) {
        Utils.LOGD(tag, "setTITLE_BG_COLOR: " + TITLE_BG_COLOR);
        this.TITLE_BG_COLOR = TITLE_BG_COLOR;
    }

    public void setTITLE_TEXT_COLOR(int TITLE_TEXT_COLOR) {
        this.TITLE_TEXT_COLOR = TITLE_TEXT_COLOR;
    }

    public void setINFO_BG_COLOR(int INFO_BG_COLOR) {
        this.INFO_BG_COLOR = INFO_BG_COLOR;
    }

    public void setINFO_TEXT_COLOR(int INFO_TEXT_COLOR) {
        this.INFO_TEXT_COLOR = INFO_TEXT_COLOR;
    }

    public void setCONTINUE_BG_ICON(int CONTINUE_BG_ICON) {
        this.CONTINUE_BG_ICON = CONTINUE_BG_ICON;
    }

    public void setLibHandlerSignature(boolean libHandlerSignature) {
        isLibHandlerSignature = libHandlerSignature;
    }

    /**
     * Does nothing when either the context or the runnable is null.
     */
    void runOnUiThread(Runnable runnable) {
        if (context != null && runnable != null) {
            ((Activity) context).runOnUiThread(runnable);
        }
    }


    void finish(int errStatus) {
        if (cbResultPay != null)
            cbResultPay.onFinishWithTypeError(errStatus);
    }

    /**
     * Only service transactions carry the split amounts: with trxType TRX_TYPE_SERVICE the request
     * gets amountDomestic, amountInternational and trxType, and any other type gets trxType alone.
     */
    protected void addAmountTrxTypeToRequest(JSONObject jsonRequest) throws JSONException {
        if (trxType.equals(ConstantsPay.TRX_TYPE_SERVICE))
        {
            jsonRequest.put("amountDomestic", intent.getStringExtra("mp.it.V_AMOUNT_DOMESTIC"));
            jsonRequest.put("amountInternational", intent.getStringExtra("mp.it.V_AMOUNT_INTERNATIONAL"));
        }

        jsonRequest.put("trxType", trxType);
    }

    void onSuccessSaleByMagstripe(JSONObject jsonRoot, JSONObject jsonBody) {
        onSuccessSale(jsonRoot, jsonBody, ConstantsPay.CARD_MAGSTRIPE);
    }


    void onSuccessSaleByEmv(JSONObject jsonRoot, JSONObject jsonBody) {
        onSuccessSale(jsonRoot, jsonBody, ConstantsPay.CARD_EMV);
    }

    void onSuccessSale(JSONObject jsonRoot, JSONObject jsonBody, String typeCard) {
        String description = intent.getStringExtra("mp.it.V_DESCRIPTION");
        String email = intent.getStringExtra("mp.it.V_EMAIL");
        // Taken from the field before the local amount below shadows it, so DataPay carries the
        // amount from the intent; the amount echoed by the server is only logged.
        String requestedAmount = String.valueOf(amount);

        String tid = JsonParser.getDataJson(jsonRoot, "transactionRequestID");
        String txId = JsonParser.getDataJson(jsonRoot, "transactionID");
        String amount = JsonParser.getDataJson(jsonRoot, "amount");
        String pan = JsonParser.getDataJson(jsonBody, "pan");
        String label = JsonParser.getDataJson(jsonBody, "applicationLabel");
        String name = JsonParser.getDataJson(jsonBody, "cardHolderName");
        String code = JsonParser.getDataJson(jsonBody, "authCode");
        String invoice = JsonParser.getDataJson(jsonBody, "invoiceNumber");

        Utils.LOGD(tag, "onSuccessSale: trId="+tid+" txid="+txId+" amount="+amount+" pan="+pan+" label="+label+" name="+name+" authCode="+code+" invoice="+invoice);
        appendLogAction(" name:"+name+" ----label:"+label+" ----amount: "+amount);
        // The server's transactionRequestID and transactionID fill the first two fields, while
        // email, description, udid and trxType come from the intent and initVariable.
        DataPay dataPay = new DataPay(String.valueOf(tid), txId, requestedAmount, pan, label, name, email, description, udid,trxType);
        dataPay.setAuthCode(code);
        dataPay.setInvoiceNumber(invoice);
        dataPay.setTypeCard(typeCard);
        if (isLibHandlerSignature)
            startSignature(dataPay);
        else
            returnSuccessPayment(dataPay);
    }

    public void startSignature(final DataPay dataPay) {
        currStageProcess = STAGE_SIGNATURE;
        // The LibSignature must exist before the dialog shows, because the dialog's sendSignature
        // callback calls libSignature.confirmPayment; its result callbacks end the flow through
        // returnSuccessPayment or returnFailurePayment.
        libSignature = new LibSignature(context, dataPay, typeApi, new LibSignature.ItfResultSignature() {
            @Override
            public void onSuccessSignature(DataPay dataPay) {
                returnSuccessPayment(dataPay);
            }

            @Override
            public void onFailureSignature(int typeF, String msg, int typeVoidF, boolean isRelogin) {
                // Uses the dataPay passed to startSignature, because onFailureSignature receives
                // none of its own.
                returnFailurePayment(dataPay, typeF, msg, typeVoidF, isRelogin);
            }

            @Override
            public void appendLogSignature(String msg) {
                appendLogAction(msg);
            }
        });

        showDialogSignature(dataPay);
    }


    void runVoidFailedTransaction(int typeF, String tid, String pan, String holder, boolean isTimeOut, final DataError dataError) {
        // The error code, turned into text, becomes the failure message; for example, error code 5
        // gives msg "5".
        runVoidFailedTransaction(typeF,tid,pan,holder,isTimeOut,String.valueOf(dataError.getErrorCode()));
    }
    protected void runVoidFailedTransaction(final int typeF, String tid, String pan, String holder, final boolean isTimeOut, final String msg) {

        // Only tid, pan, holder and the stored amount, udid and trxType are known here, so the
        // other DataPay fields stay empty.
        final DataPay dataPay = new DataPay("", tid, String.valueOf(amount), pan, "", holder, "", "", udid,trxType);
        appendLogRequest("VOID_FAILED_TRANSACTION");
        LibVoidFail libVoidFail = new LibVoidFail(context, amount, udid, new LibVoidFail.ItfResultVoidFail() {
            @Override
            public void onResultVoidFail(boolean isSuccess) {
                appendLogRequest("VOID_FAILED_TRANSACTION"+" result: "+(isSuccess?"ok":"false"));
                // The void result chooses typeVoidFail, and isTimeOut is forwarded in the
                // isRelogin position of onFailPay.
                returnFailurePayment(dataPay, typeF, msg, isSuccess?STATUS_VOID_FAIL_RUN_SUCCESS:STATUS_VOID_FAIL_RUN_FAILURE,isTimeOut);
            }
        });
        libVoidFail.runVoidFailedTransaction(isTimeOut,msg);
    }

    /**
     * Marks the flow as finished even when no callback is set; in that case the result is only
     * logged as a warning.
     */
    void returnSuccessPayment(final DataPay dataPay) {
        currStageProcess = STAGE_PROCESS_END;
        if (cbResultPay != null) {
            cbResultPay.onSuccessPay(dataPay);
        } else
            Utils.LOGW(tag, "onSuccessSale but not listener callback");
    }

    void returnFailurePayment(final DataPay dataPay, final int typeF, final String msg, int typeVoidF, boolean isRelogin) {
        appendLogAction("returnFailurePayment: typeF="+typeF+" typeVoidF="+typeVoidF+" relogin="+isRelogin+" msg:"+msg);
        currStageProcess = STAGE_PROCESS_END;
        if (cbResultPay != null) {
            cbResultPay.onFailPay(dataPay, typeF, msg, typeVoidF, isRelogin);
        } else
            Utils.LOGW(tag, "onFailPay -- not listener callback");
    }

    void handlerErrorSaleRequest(JSONObject jsonBody) {
        try {
            // A body without an error object, or with a code that is not an int, throws
            // JSONException and ends as the generic try-again error.
            JSONObject jsonError = jsonBody.getJSONObject("error");
            // Builds text like the error label, a space, the numeric code, a colon and the
            // LibError message for that code.
            String msg = getString(R.string.error) + " " + jsonError.getInt("code")
                    + ": " + LibError.getErrorMsg(jsonError.getInt("code"), context);

            appendLogRequest(">>error in server:" + msg);
            // 2002: transaction timed out on the server
            if (jsonError.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT)
                showDialogErrorTimeOut(msg);
            else
                showDialogError(msg);

        } catch (JSONException e) {
            e.printStackTrace();
            showDialogError(getString(R.string.error_try_again));
        }
    }

    /**
     * Reports the failure rather than showing a dialog: it calls returnFailurePayment with
     * typeFail 2, no DataPay, no void run and isRelogin false, and an empty or null msg becomes
     * the try-again text.
     */
    void showDialogError(String msg) {
        if (TextUtils.isEmpty(msg))
            msg = getString(R.string.error_try_again);
        currStageProcess = STAGE_PROCESS_END;
        returnFailurePayment(null, 2, msg, STATUS_VOID_FAIL_NO_RUN, false);
    }

    /**
     * Same as showDialogError, except that isRelogin is true and an empty msg is passed through
     * unchanged.
     */
    void showDialogErrorTimeOut(String msg) {
        currStageProcess = STAGE_PROCESS_END;
        returnFailurePayment(null, 2, msg, STATUS_VOID_FAIL_NO_RUN, true);
    }


    /**
     * Protected shorthands that route to the private overload with the action or request log type.
     */
    protected void appendLog(String msg) {
        appendLogAction(msg);
    }

    protected void appendLogAction(String msg) {
        appendLog(ItfAppendLog.TypeLog.action, msg);
    }

    protected void appendLogRequest(String msg) {
        appendLog(ItfAppendLog.TypeLog.request, msg);
    }

    /**
     * Always logs locally; the callback gets the line only when setCallBackSaveLog was given a
     * non-null listener.
     */
    private void appendLog(ItfAppendLog.TypeLog type, String msg) {
        Utils.LOGD(tag, "appendLog: " + msg);
        if (cbSaveLog != null) {
            cbSaveLog.appendLog(type, msg);
        }
    }

    private void showDialogSignature(final DataPay dataPay) {
        Utils.LOGD(tag, "showDialogSignature: ");
        Activity activity = (Activity) context;
        DialogSignature dialogSignature = DialogSignature.newInstance(dataPay);
        // Made non-cancelable, so it is not dismissed by a back press or an outside touch.
        dialogSignature.setCancelable(false);

        dialogSignature.setTITLE_BG_COLOR(TITLE_BG_COLOR);
        dialogSignature.setTITLE_TEXT_COLOR(TITLE_TEXT_COLOR);
        dialogSignature.setINFO_BG_COLOR(INFO_BG_COLOR);
        dialogSignature.setINFO_TEXT_COLOR(INFO_TEXT_COLOR);
        dialogSignature.setCONTINUE_BG_ICON(CONTINUE_BG_ICON);
        dialogSignature.setTitle(this.titleSignature);

        dialogSignature.setCallback(new DialogSignature.ItfHandlerActionSignature() {

            @Override
            public void sendSignature(String signature, int typeF) {
                // libSignature is the instance created by the latest startSignature call; showing
                // this dialog without that call would leave it null.
                libSignature.confirmPayment(signature, typeF);
            }

            @Override
            public void appendLog(String msg) {
                appendLogAction(msg);
            }
        });
        // Uses the fragment manager of the Activity that the context must be.
        dialogSignature.show(activity.getFragmentManager(), "DialogSignature");
    }

}
