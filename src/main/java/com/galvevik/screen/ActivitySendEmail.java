/*
 * Resends a transaction receipt to an email address typed by the user. The send button and the
 * keyboard's Done action both go through runSendEmail, which validates the address before
 * sendEmailReceipt builds the request. The request carries the stored user and session fields plus
 * a transaction id whose kind depends on the "type" extra, and it is AES-encrypted with the
 * current session key. The reply is decrypted with that same key, and the sessionKey it returns
 * replaces the stored one, so each request depends on the key left by the one before. A reply with
 * an error opens a dialog, a reply without one shows a toast and closes the screen, and a failed
 * request offers a retry with the same address.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.DataStoreApp;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.MyDialogShow;
import com.galvevik.utils.MyUtils;
import com.ixlero.core.DataUtils;
import com.ixlero.core.MyProgressDialog;
import com.ixlero.core.ToastUtil;
import com.ps.mpos.lib.core.control.EncodeDecode;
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

public class ActivitySendEmail extends Activity {
    protected EditText edtEmail;
    MyProgressDialog mPgdl;
    ToastUtil mToast;
    String tag = "ActivitySendEmail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);
        // Binding must come before the editor listener below, because it is what fills edtEmail.
        ButterKnife.bind(this);

        MyUtils.setRequestedOrientation(this, new DataStoreApp(this).getIsLandscape());
        mToast = new ToastUtil(this);
        mPgdl = new MyProgressDialog(this);
        ViewToolBar vToolBar = new ViewToolBar(this, findViewById(R.id.container));
        vToolBar.showTextTitle(getString(R.string.NAV_BAR_TITLE_RESEND_RECEIPT));
        vToolBar.showButtonBack(true);
        edtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only Done starts a send and consumes the event. Other actions return false and get
            // the default keyboard handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                runSendEmail();
                return true;
            }
            return false;
        }
        });
    }

    public void onClick(View view) {
        // The ids match the two buttons wired by the view binding. Cancel closes the screen
        // without sending.
        switch (view.getId()) {
        case R.id.btn_cancel:
            finish();
            break;
        case R.id.send_receipt:
            runSendEmail();
            break;
        default:
            break;
        }
    }

    private void runSendEmail() {
        String email = DataUtils.getTextInEdt(edtEmail);
        // An invalid address only shows a toast, and no request is made.
        if (DataUtils.validateEmail(email)) {
            sendEmailReceipt(email);
        } else {
            mToast.showToast(getString(R.string.ERROR_5114));
        }
    }

    private void sendEmailReceipt(final String email) {
        StringEntity entity = null;
        try {
            JSONObject data = new JSONObject();
            data.put("serviceName", "SEND_RECEIPT");
            data.put("udid", "0");
            data.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
            data.put("versionNo", Build.VERSION.RELEASE);
            data.put("platform", "ANDROID");
            data.put("userID", PrefLibTV.getUserId(this));
            data.put("sessionKey", PrefLibTV.getSessionKey(this));
            // The "tid" extra is read as an int when "type" is true or missing, and as a String
            // otherwise. For example, type=false with tid "A12" sends transactionID "A12", while
            // type=true with no int tid sends transactionRequestID 0.
            if(getIntent().getBooleanExtra("type",true)){
                data.put("transactionRequestID", getIntent().getIntExtra("tid",0));
            }else{
                data.put("transactionID", getIntent().getStringExtra("tid"));
            }
            data.put("email", email);
            // the session key stays out of the log
            JSONObject logData = new JSONObject(data.toString());
            logData.remove("sessionKey");
            Utils.LOGD("Data: ", logData.toString());
            // This encrypts with the session key stored at send time. onSuccess reads the stored
            // key again to decrypt, so the key must not change while the request is in flight.
            entity = new StringEntity(EncodeDecode.doAESEncrypt(data.toString(),
                    PrefLibTV.getSessionKey(this)));
        } catch (Exception e) {
            // On an exception entity stays null and the post below still goes out.
            Utils.LOGE("ActSendEmail", "sendEmailReceipt: " + e.getMessage());
        }

        MposRestClient.getInstance(this).post(this,
                ConstantsPay.getUrlServer(this), entity, "application/json; charset=utf-8",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        mPgdl.showLoading("");
                        super.onStart();
                    }

                    @Override @SuppressWarnings("TryWithIdenticalCatches")
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        try {
                            mPgdl.hideLoading();
                            String content = new String(responseBody);
                            // Decryption has to happen before setSessionKey below, because the old
                            // key is needed to read the reply that carries the new one.
                            content = EncodeDecode.doAESDecrypt(content, PrefLibTV.getSessionKey(ActivitySendEmail.this));
                            JSONObject result = new JSONObject(content);
                            // If the reply has no sessionKey, getString throws and the outer catch
                            // shows the re-login dialog.
                            PrefLibTV.setSessionKey(ActivitySendEmail.this, result.getString("sessionKey"));
                            // the new session key stays out of the log
                            JSONObject logResult = new JSONObject(result.toString());
                            logResult.remove("sessionKey");
                            Utils.LOGD("Send receipt error: ", logResult.toString());
                            // An "error" object marks a failure even though the HTTP request
                            // itself succeeded.
                            if (result.has("error")) {
                                String msgError;
                                try {
                                    JSONObject errorObject = result.getJSONObject("error");
                                    // The code is zero-padded to two digits, so code 5 gives
                                    // "<error> 05: <message>" with the message looked up by
                                    // LibError.
                                    msgError = getString(R.string.error)
                                    + " " + String.format("%02d", errorObject.getInt("code")) + ": "
                                    + LibError.getErrorMsg(errorObject.getInt("code"), ActivitySendEmail.this);
                                    // A request-timeout code sends the user to log in again, and
                                    // every other code gets a plain error dialog.
                                    if (errorObject.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT) {
                                        MyDialogShow.showDialogErrorReLogin(msgError, ActivitySendEmail.this);
                                    } else {
                                        MyDialogShow.showDialogError(msgError, ActivitySendEmail.this);
                                    }
                                } catch (JSONException ex) {
                                    // A malformed error object is only logged and no dialog
                                    // appears. The loading indicator has already been hidden by
                                    // then.
                                    Utils.LOGE(tag, "Exception", ex);
                                }
                            } else {
                                mToast.showToast(getString(R.string.SEND_RECEIPT_RESENT));
                                finish();
                            }
                        } catch (Exception e) {
                            Utils.LOGE(tag, "Exception", e);
                            // Any failure to decrypt or parse is treated as a session timeout and
                            // leads to the re-login dialog.
                            MyDialogShow.showDialogErrorReLogin(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2), ActivitySendEmail.this);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        Utils.LOGE("Send receipt error: ", error.getMessage());
                        mPgdl.hideLoading();
                        MyDialogShow.showDialogRetryCancel("",
                                getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT),
                            ActivitySendEmail.this,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A retry rebuilds the whole request, so it is encrypted
                                        // with whatever session key is stored at that moment. The
                                        // address is the one captured when the first attempt was
                                        // made.
                                        sendEmailReceipt(email);
                                    }
                                }, true);
                    }
                });
    }
}
