/*
 * Runs a second-level login screen for a user whose ID is already stored: initUI hides the
 * unrelated login layout parts, prefills the ID and wires the PIN field, and runLoginLevel2 sends
 * the login. runLoginLevel2 validates the fields, builds a JSON request, encrypts it with the
 * stored session key and posts it to the payment server. Each reply is decrypted with that same
 * key, and the new session key from the reply replaces it. The reply then opens the payment
 * history with the returned tokenL2, or shows an error, re-login or retry dialog. The request log
 * collected in logUtil is saved when the screen is destroyed.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.DataStoreApp;
import com.galvevik.common.SaveLogController;
import com.galvevik.utils.MyDialogShow;
import com.galvevik.utils.MyUtils;
import com.ixlero.core.MyProgressDialog;
import com.ixlero.core.ToastUtil;
import com.ps.mpos.lib.core.control.EncodeDecode;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

import static com.ps.mpos.lib.util.Utils.LOGD;
import static com.ps.mpos.lib.util.Utils.LOGE;

public class ActivitySubLogin extends Activity {
    /**
     * Log tag used by the response callbacks when they report exceptions.
     */
    String tag = ActivitySubLogin.class.getSimpleName();
    @BindView(R.id.user_id) protected EditText edtUserId;
    @BindView(R.id.user_pin) protected EditText edtUserPin;
    @BindView(R.id.tv_select_device) protected TextView tvSelectDevice;
    @BindView(R.id.v_help) protected LinearLayout vHelp;

    @BindView(R.id.v_device) protected View vDevices;
    @BindView(R.id.v_register) protected View vRegister;
    @BindView(R.id.v_space) protected View vSpace;
    @BindView(R.id.v_splash) protected View vSplash;
    @BindView(R.id.btn_cancel) protected Button btnCancel;

    SaveLogController logUtil;
    ToastUtil mToast;
    MyProgressDialog mPrgdl;
    String mUser;
    String mPin;
    /**
     * The automatic path in initUI needs this to be true and a stored password to exist; only then
     * is the PIN filled in and the login sent without user input.
     */
    boolean isAutoLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Orientation comes from a stored preference rather than from the sensor.
        MyUtils.setRequestedOrientation(this, new DataStoreApp(this).getIsLandscape());
        this.logUtil = new SaveLogController(this);
        this.mToast = new ToastUtil(this);
        this.mPrgdl = new MyProgressDialog(this);
        initUI();
      }

    private void initUI() {
        // Binding has to happen before any of the annotated view fields below are touched,
        // otherwise they are still null.
        ButterKnife.bind(this);
        vDevices.setVisibility(View.GONE);
        vRegister.setVisibility(View.GONE);
        tvSelectDevice.setVisibility(View.GONE);
        vHelp.setVisibility(View.GONE);
        vSpace.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        // The user ID is prefilled from preferences, so this screen only asks for the PIN when an
        // ID is stored.
        edtUserId.setText(PrefLibTV.getUserId(this));
        edtUserPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                runLoginLevel2();
                // Any editor action on the PIN field starts the login; returning false leaves the
                // event unconsumed so the keyboard's default handling still runs.
                return false;
            }
        });

        mPin = PrefLibTV.getPassword(this);
        if (isAutoLogin && !TextUtils.isEmpty(mPin)){
            vSplash.setVisibility(View.VISIBLE);
            edtUserPin.setText(mPin);
            runLoginLevel2();
        } else if (!TextUtils.isEmpty(edtUserId.getText().toString())) {
            vSplash.setVisibility(View.GONE);
            edtUserId.setEnabled(false);
            edtUserPin.requestFocus();
        }
    }

    @OnClick({R.id.log_in, R.id.btn_cancel})
    public void onClick(View v){
        switch (v.getId()){
            case R.id.log_in:
                runLoginLevel2();
                break;

            case R.id.btn_cancel:
                finish();
                break;
                
        }
    }

    /**
     * Copies both fields into mUser and mPin; if either is empty it shows a toast and reports
     * false, so no request is sent.
     */
    private boolean validateData(){
        mPin = edtUserPin.getText().toString();
        mUser = edtUserId.getText().toString();
        if (TextUtils.isEmpty(mPin) || TextUtils.isEmpty(mUser)){
            mToast.showToast(getString(R.string.ALERT_LOGIN_FAIL_MISSING_FIELD_MSG));
            return false;
        }
        return true;
    }

    /**
     * Every entry point ends here (button, keyboard action, retry dialogs), so validation and the
     * full request are repeated on each attempt.
     */
    private void runLoginLevel2() {
        if (!validateData()) return;
        logUtil.appendLogRequestApi("LOGIN_LEVEL_2");
        LOGD("LoginSCB", "runLoginLevel2");
        StringEntity bodyEntity = null;
        try {
            JSONObject jRequest = new JSONObject();
            jRequest.put("serviceName", "LOGIN_LEVEL_2");
            jRequest.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
            jRequest.put("udid", "0");
            jRequest.put("versionNo", Build.VERSION.RELEASE);
            jRequest.put("platform", "ANDROID");
            jRequest.put("sessionKey", PrefLibTV.getSessionKey(this));
            // The request takes the ID from stored preferences, not from mUser; validateData only
            // checks that the field is non-empty.
            jRequest.put("userID", PrefLibTV.getUserId(this));
            jRequest.put("userPIN", mPin);
            // copy of the request without the PIN and session key, for logging only
            JSONObject jLog = new JSONObject(jRequest.toString());
            jLog.remove("userPIN");
            jLog.remove("sessionKey");
            LOGD("Data: ", jLog.toString());
            LOGD("LoginSCB", "Data: " + jLog.toString());
            // The whole JSON, including the PIN, is AES-encrypted with the session key that is
            // current at send time.
            bodyEntity = new StringEntity(EncodeDecode.doAESEncrypt(jRequest.toString(), PrefLibTV.getSessionKey(ActivitySubLogin.this)));
        } catch (Exception e) {
            LOGE("ActSubLogin", "runLoginLevel2: "+e.getMessage());
        }
        MposRestClient.getInstance(ActivitySubLogin.this).post(ActivitySubLogin.this, ConstantsPay.getUrlServer(ActivitySubLogin.this), bodyEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // Shown as the request starts; each path in onSuccess and onFailure hides it
                // again.
                mPrgdl.showLoading("");
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    // Decrypts with the key still in preferences, which is the one used for the
                    // request; this must run before the key is replaced on the next line.
                    JSONObject jResponse = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(ActivitySubLogin.this)));

                    // A reply without a sessionKey throws here and lands in the outer catch, which
                    // shows the session timeout dialog.
                    PrefLibTV.setSessionKey(ActivitySubLogin.this, jResponse.getString("sessionKey"));

                    mPrgdl.hideLoading();
                    // keep the session key and token out of the log
                    JSONObject jLogRes = new JSONObject(jResponse.toString());
                    jLogRes.remove("sessionKey");
                    jLogRes.remove("tokenL2");
                    LOGD("Login lv2: ", jLogRes.toString());
                    if (jResponse.has("error")) {
                        try {
                            JSONObject jError = jResponse.getJSONObject("error");
                            // The code is padded to two digits, so code 5 gives "05" and code 123
                            // stays "123".
                            String message = getString(R.string.error) + " " + String.format("%02d", jError.getInt("code")) + ": " + jError.getString("message");
                            logUtil.appendLogRequestApi(ConstantsPay.LOGIN_LEVEL_2 + " error from server:" + message);
                            // The request timeout code and code 14004 lead to a re-login dialog;
                            // every other server error code shows a dialog that finishes the
                            // screen.
                            if ((jError.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT) || (jError.getInt("code") == 14004)) {
                                MyDialogShow.showDialogErrorReLogin(message, ActivitySubLogin.this);
                            } else {
                                MyDialogShow.showDialogErrorFinish(message, ActivitySubLogin.this);
                            }
                        } catch (JSONException e) {
                            LOGE(tag, "Exception", e);
                            MyDialogShow.showDialogErrorFinish(getString(R.string.error_default), ActivitySubLogin.this);

                        }
                    } else {
                        try {
                            LOGD("LoginSCB", "LOGIN_LEVEL_2 onsuccess");
                            logUtil.appendLogRequestApi(ConstantsPay.LOGIN_LEVEL_2 + " onsuccess");
                            // tokenL2 is both passed to the next screen and stored in preferences;
                            // a missing tokenL2 throws before startActivity and offers a retry
                            // instead.
                            Intent intent = new Intent(ActivitySubLogin.this, ActivityPaymentHistory.class);
                            intent.putExtra("tokenL2", jResponse.getString("tokenL2"));
                            PrefLibTV.setTKL2(ActivitySubLogin.this, jResponse.getString("tokenL2"));
                            startActivity(intent);
                            // Finishing removes this screen, so back from the payment history does
                            // not return to the login.
                            finish();
                        } catch (JSONException e) {
                            LOGE(tag, "Exception", e);
                            MyDialogShow.showDialogRetryCancelFinish("", getString(R.string.error_try_again), ActivitySubLogin.this, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    runLoginLevel2();
                                }
                            }, true);
                        }
                    }
                } catch (Exception ex) {
                    // Reached when decryption, parsing or the session key step fails.
                    mPrgdl.hideLoading();
                    logUtil.appendLogRequestApi(ConstantsPay.LOGIN_LEVEL_2 + " Exception:"+ ex.getMessage());
                    LOGE(tag, "Exception", ex);
                    MyDialogShow.showDialogErrorReLogin(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2), ActivitySubLogin.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The raw response body is logged along with the failure.
                logUtil.appendLogRequestApiFail(ConstantsPay.LOGIN_LEVEL_2 + " onFailure", responseBody);
                LOGE("Login lv2 Error: ", error.getMessage());
                mPrgdl.hideLoading();
                // Network or HTTP failure offers a retry that runs the whole login again,
                // including validation.
                MyDialogShow.showDialogRetryCancelFinish("", getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), ActivitySubLogin.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        runLoginLevel2();
                    }
                }, true);
            }
        });
       }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Writes the collected request log to storage; the null check covers a screen destroyed
        // before onCreate set logUtil.
        if (this.logUtil!=null) {
            this.logUtil.saveLog();
        }
       }
}
