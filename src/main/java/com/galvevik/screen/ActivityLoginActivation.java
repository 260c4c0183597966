/*
 * Collects an activation code and a new PIN typed twice, checks them, and sends a
 * CONFIRM_ACTIVATION request encrypted with the stored session key through MposRestClient. On
 * success it stores the returned session key and reader settings in PrefLibTV, then opens
 * ActivityMain with extras copied from this activity's own launching intent. ButterKnife.bind in
 * onCreate fills the EditText fields and routes button clicks to onClick, which leads to
 * attemptResetPass and then resetPassword. mActivationCode and mPin hold the last values checked,
 * so the retry button in the failure dialog can resend them without reading the fields again.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.customview.ViewToolBar;
import com.ixlero.core.DataUtils;
import com.ps.mpos.lib.core.control.EncodeDecode;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

public class ActivityLoginActivation extends Activity {

    private String tag = "ActivityLoginActivation";
    /**
     * Package-private so the generated binding class can assign them; they stay null until
     * ButterKnife.bind runs in onCreate.
     */
    EditText edtActivationCode;
    EditText edtUserPin;
    EditText edtReUserPin;

    /**
     * Written only by attemptResetPass and read by the retry path in onFailure.
     */
    private String mActivationCode;
    private String mPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_code);
        // Must follow setContentView, because the binding looks the views up in the window's decor
        // view and throws if a required id is absent.
        ButterKnife.bind(this);

        ViewToolBar viewToolBar = new ViewToolBar(this, findViewById(R.id.container));
        viewToolBar.showTextTitle(getString(R.string.txt_menu_change_pass));
        viewToolBar.showButtonBack(true);
    }

    /**
     * Receives clicks from the listeners the binding class attaches; ids other than bcancel and
     * bcontinue fall through the switch and do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bcancel:
                finish();
                break;
            case R.id.bcontinue:
                attemptResetPass();
                break;
        }
    }

    /**
     * Checks run in a fixed order: all three fields filled, then the two PINs equal, then length.
     * For example, "12345" typed twice gets the instruction message, while "123456" and "123457"
     * get the not-match message.
     */
    private void attemptResetPass() {
        mActivationCode = DataUtils.getTextInEdt(edtActivationCode);
        mPin = DataUtils.getTextInEdt(edtUserPin);
        String reUserPin = DataUtils.getTextInEdt(edtReUserPin);
        if (!TextUtils.isEmpty(mActivationCode) && !TextUtils.isEmpty(mPin) && !TextUtils.isEmpty(reUserPin)) {
            if (mPin.equals(reUserPin)) {
                // Only mPin is measured; reUserPin is equal to it at this point, so it has the
                // same length.
                if (mPin.length() < 6) {
                    showDialogWithMessage(getString(R.string.CHANGE_PIN_LBL_INSTRUCTION));
                } else {
                    resetPassword(mActivationCode, mPin);
                }
            } else {
                showDialogWithMessage(getString(R.string.CHANGE_PIN_LBL_PIN_NOT_MATCH));
            }
        } else {
            showDialogWithMessage(getString(R.string.ALERT_MISSING_FIELD_TITLE));
        }
    }

    private void showDialogWithMessage(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLoginActivation.this);
        // The dialog is not cancelable, so only OK closes it.
        builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.ALERT_BTN_OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a loading dialog, builds and encrypts the request, and posts it; the callbacks dismiss
     * the loading dialog and either move on to ActivityMain or show an error dialog.
     */
    public void resetPassword(String activationCode, String pin) {
        final ProgressDialog pdialog = Utils.showLoading(ActivityLoginActivation.this, 1);
        pdialog.show();
        // If building the JSON or encrypting it throws, the exception is only logged and
        // jsonParams is still null when the post below runs.
        StringEntity jsonParams = null;
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("serviceName", "CONFIRM_ACTIVATION");
            jsonRequest.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
            jsonRequest.put("udid", "0");
            jsonRequest.put("versionNo", Build.VERSION.RELEASE);
            jsonRequest.put("platform", "ANDROID");
            jsonRequest.put("userID", PrefLibTV.getUserId(this));
            jsonRequest.put("newPIN", pin);
            jsonRequest.put("activationCode", activationCode);
            // The current PIN comes from the "upin" extra of the launching intent, while newPIN is
            // the value typed on this screen.
            jsonRequest.put("userPIN", getIntent().getStringExtra("upin"));
            jsonParams = new StringEntity(EncodeDecode.doAESEncrypt(jsonRequest.toString(), PrefLibTV.getSessionKey(this)));
        } catch (Exception e) {
            Utils.LOGE(tag, "resetPassword: ", e);
        }

        MposRestClient.getInstance(this).post(this, ConstantsPay.getUrlServer(this), jsonParams, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The reply is decrypted with the session key read from PrefLibTV at callback
                    // time; a missing "sessionKey" makes getString throw into the outer catch,
                    // which shows the generic try-again dialog.
                    final JSONObject jsonObj = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(ActivityLoginActivation.this)));
                    // The key is replaced before the error check, so later requests use the new
                    // key even when the server reports an error.
                    PrefLibTV.setSessionKey(ActivityLoginActivation.this, jsonObj.getString("sessionKey"));
                    pdialog.dismiss();
                    if (jsonObj.has("error")) {
                        try {
                            final JSONObject errorObject = jsonObj.getJSONObject("error");
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLoginActivation.this);
                            // The code is padded to at least two digits: code 5 shows as "05" and
                            // code 2002 shows as "2002".
                            builder.setMessage(getString(R.string.error) + " " + String.format("%02d", errorObject.getInt("code")) + ": " + errorObject.getString("message")).setCancelable(false)
                                    .setPositiveButton(getString(R.string.ALERT_BTN_OK), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // code 2002 sends the user back to the login screen
                                                if (errorObject.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT) {
                                                    Intent login = new Intent(getBaseContext(), ActivityLogin.class);
                                                    // Clearing the task leaves the login screen as the
                                                    // only activity in it.
                                                    login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(login);
                                                    ActivityLoginActivation.this.finish();
                                                }
                                            } catch (JSONException e) {
                                                Utils.LOGE(tag, "resetPassword-2002: ", e);
                                            }
                                        }
                                    });
                            builder.create().show();
                        } catch (JSONException e) {
                            Utils.LOGE(tag, "resetPassword-JsonException: ", e);
                        }
                    } else {
                        try {
                            // Both values are optional; a failure here is only logged and
                            // navigation to ActivityMain still goes ahead.
                            if (jsonObj.has("readerEncryptMode")) {
                                PrefLibTV.setReaderEncryptMode(ActivityLoginActivation.this, jsonObj.getString("readerEncryptMode"));
                            }
                            if (jsonObj.has("parameterList")) {
                                // The shop name is the "value" of the first entry in
                                // parameterList.
                                PrefLibTV.setShopName(ActivityLoginActivation.this, ((JSONObject) jsonObj.getJSONArray("parameterList").get(0)).getString("value"));
                            }
                        } catch (Exception e) {
                            Utils.LOGE(tag, "resetPassword-readerEncryptMode: ", e);
                        }


                        Intent intent = new Intent(ActivityLoginActivation.this, ActivityMain.class);
                        // A missing "flag_devices" extra counts as DEVICE_AUDIO. The audio path
                        // passes the caller's "config" extra through, and any other device is sent
                        // on as DEVICE_PINPAD with its config taken from the response.
                        if (getIntent().getIntExtra("flag_devices", ConstantsPay.DEVICE_AUDIO) == ConstantsPay.DEVICE_AUDIO) {
                            intent.putExtra("flag_devices", ConstantsPay.DEVICE_AUDIO);
                            intent.putExtra("config", getIntent().getStringExtra("config"));
                        } else {
                            intent.putExtra("flag_devices", ConstantsPay.DEVICE_PINPAD);
                            try {
                                PrefLibTV.setTagConfig(ActivityLoginActivation.this, jsonObj.getJSONObject("readerConfiguration").getJSONArray("initTagsValuesList").getJSONObject(0).toString());
                                PrefLibTV.setCAKey(ActivityLoginActivation.this, jsonObj.getBoolean("caPublicKeyExpired"));
                                // The CA key list is stored only when the flag just saved from
                                // "caPublicKeyExpired" reads back true.
                                if (PrefLibTV.getCAKey(ActivityLoginActivation.this)) {
                                    PrefLibTV.setCAData(ActivityLoginActivation.this, jsonObj.getJSONObject("caPublicKey").getJSONArray("keyList").toString());
                                }
                            } catch (Exception e) {
                                Utils.LOGE(tag, "resetPassword-setTagConfig: ", e);
                            }
                        }
                        intent.putExtra("notify", getIntent().getStringExtra("notify"));
                        intent.putExtra("canSaleService", getIntent().getBooleanExtra("canSaleService", false));
                        intent.putExtra("dataReversalLogin", getIntent().getSerializableExtra("dataReversalLogin"));
                        intent.putExtra("dataEvent", getIntent().getSerializableExtra("dataEvent"));
                        startActivity(intent);
                        // RESULT_OK is set before finish so the activity that started this screen
                        // receives it.
                        setResult(RESULT_OK);
                        ActivityLoginActivation.this.finish();
                    }
                } catch (Exception e) {
                    // Catches any failure in decrypting or parsing the reply; the OK button only
                    // closes the dialog and leaves the user on this screen.
                    pdialog.dismiss();
                    Utils.LOGE(tag, "resetPassword-Exception: ", e);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLoginActivation.this);
                    builder.setMessage(getString(R.string.error_try_again)).setCancelable(false)
                            .setPositiveButton(getString(R.string.ALERT_BTN_OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.create().show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Called for network or HTTP failures. OK retries with the same values and Cancel
                // closes the screen.
                Utils.LOGE("Login act Error: ", error.getMessage());
                pdialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLoginActivation.this);
                builder.setMessage(getString(R.string.error_try_again)).setCancelable(false)
                        .setPositiveButton(getString(R.string.ALERT_BTN_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resends mActivationCode and mPin as stored by attemptResetPass.
                                resetPassword(mActivationCode, mPin);
                            }
                        }).setNegativeButton(getString(R.string.ALERT_BTN_CANCEL), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityLoginActivation.this.finish();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * The back path sets RESULT_CANCELED, in contrast to the RESULT_OK set after a successful
     * activation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }
}
