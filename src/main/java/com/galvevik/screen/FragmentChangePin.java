/*
 * Lets a signed-in user change their PIN. The user fills in the old PIN, the new PIN and the
 * retyped new PIN; tapping continue or pressing Done on the keyboard runs startRunChangePin, which
 * calls changePin only if validateField passes. validateField must run first, because it is what
 * fills oldPin and newPin from the fields. changePin builds a JSON request, AES-encrypts it under
 * the stored session key and posts it. The reply is decrypted with the same key, the stored
 * session key is replaced by the returned one, and the result is shown in a dialog, with the
 * fields cleared on success.
 */
package com.galvevik.screen;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.utils.MyDialogShow;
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

public class FragmentChangePin extends BaseFragment {

    String tag = "FragmentChangePin";
    private View v;

    /**
     * ButterKnife fills these three fields in initView, so they stay null until onCreateView has
     * run.
     */
    @BindView(R.id.user_pin)
    protected EditText edtUserPin;
    @BindView(R.id.user_pin_new)
    protected EditText edtUserPinNew;
    @BindView(R.id.user_pin_new_retype)
    protected EditText edtUserPinRe;

    MyProgressDialog mPgdl;
    ToastUtil mToast;

    /**
     * Set by validateField on every submit attempt, even one that fails, and passed to changePin
     * only when validation succeeds.
     */
    String oldPin, newPin;

    public FragmentChangePin() {
    }

    public static Fragment newInstance() {
        Fragment fragment = new FragmentChangePin();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_change_pin, container, false);

        mPgdl = new MyProgressDialog(context);
        mToast = new ToastUtil(context);

        initView();

        return v;
    }

    private void initView() {
        ButterKnife.bind(this, v);

        // Pressing Done on the last field submits the form the same way the continue button does.
        // Returning true only for Done leaves every other editor action to default handling.
        edtUserPinRe.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startRunChangePin();

                    handled = true;
                }
                return handled;
            }
        });
    }

    @OnClick({R.id.btn_continue, R.id.cancel})
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            case R.id.btn_continue:

                startRunChangePin();

                break;
        }
    }

    /**
     * Run only after the server reports success, so all three entries are emptied for the next
     * change.
     */
    private void clearData() {
        edtUserPin.setText("");
        edtUserPinNew.setText("");
        edtUserPinRe.setText("");
    }

    private void startRunChangePin() {
        if (validateField()) {
            changePin(oldPin, newPin);
        }
    }

    /**
     * The checks run in order, and only the first failing one shows a toast. For example,
     * "123456", "12345", "12345" has no empty field and the two new entries match, but the length
     * is 5, below 6, so the instruction toast appears and false is returned.
     */
    private boolean validateField() {

        boolean isSubmit = false;

        oldPin = edtUserPin.getText().toString();
        newPin = edtUserPinNew.getText().toString();
        String newPinRe = edtUserPinRe.getText().toString();

        if (oldPin.equals("") || newPin.equals("") || newPinRe.equals("")) {
            mToast.showToast(getString(R.string.ALERT_MISSING_FIELD_TITLE));
        } else if (!newPin.equals(newPinRe)) {
            mToast.showToast(getString(R.string.CHANGE_PIN_LBL_PIN_NOT_MATCH));
        } else if (newPin.length() < 6) {
            mToast.showToast(getString(R.string.CHANGE_PIN_LBL_INSTRUCTION));
        } else {
            isSubmit = true;
        }

        return isSubmit;
    }

    public void changePin(String oldPin, String newPin) {

        // If building or encrypting the body throws, the exception is only logged, and the post
        // below still goes out with this entity left null.
        StringEntity stringEntity = null;

        try {
            JSONObject data = new JSONObject();
            data.put("serviceName", "CHANGE_PASSWORD");
            data.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            data.put("udid", "0");
            data.put("versionNo", Build.VERSION.RELEASE);
            data.put("platform", "ANDROID");
            data.put("userID", PrefLibTV.getUserId(context));
            data.put("userPIN", oldPin);
            data.put("newPIN", newPin);
            data.put("sessionKey", PrefLibTV.getSessionKey(context));

            // The whole JSON body is encrypted with the session key from PrefLibTV, and onSuccess
            // reads that key again to decrypt the reply.
            stringEntity = new StringEntity(EncodeDecode.doAESEncrypt(data.toString(), PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            Utils.LOGE(tag, "Exception", e);
        }

        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), stringEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // The loading dialog shows when the request starts, and both onSuccess and
                // onFailure hide it.
                mPgdl.showLoading("");
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    mPgdl.hideLoading();

                    JSONObject myJson = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context)));
                    // The returned session key is stored before the error check, so later requests
                    // use it whether or not the change succeeded. A reply without sessionKey
                    // throws here and ends in the re-login dialog below.
                    PrefLibTV.setSessionKey(context, myJson.getString("sessionKey"));

                    if (myJson.has("error")) {
                        try {
                            JSONObject error = myJson.getJSONObject("error");
                            // Pads the numeric code to at least two digits, so code 5 is shown as
                            // "05" and code 123 stays "123".
                            String errorCode = String.format("%02d", error.getInt("code"));
                            String errorDescription = LibError.getErrorMsg(error.getInt("code"), context);
                            MyDialogShow.showDialogError(getString(R.string.error) + " " + errorCode + ": " + errorDescription, context);

                        } catch (JSONException ex) {
                            Utils.LOGE(tag, "Exception", ex);
                        }
                    } else {

                        // The success message reuses the error dialog helper, showing the
                        // change_pin string.
                        MyDialogShow.showDialogError(getString(R.string.change_pin), context);

                        clearData();
                    }

                } catch (Exception e) {
                    // Any failure to decrypt or parse the reply, for example under a stale key, is
                    // shown as a timed-out session that asks the user to log in again.
                    Utils.LOGE(tag, "Exception", e);
                    MyDialogShow.showDialogErrorReLogin(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2), context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Runs on network failure or a non-success status. It hides the loader and shows
                // the same request-timeout message whatever the cause.
                Utils.LOGE("Login Error: ", error.getMessage());
                mPgdl.hideLoading();
                MyDialogShow.showDialogError(getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), context);
            }
        });
    }
}
