/*
 * Collects a payment amount, optional description and receipt email, and an optional cashback
 * account or installment mobile number, then opens ActivityInsertCard for the card step. The
 * amount comes either from a partner intent (DataFromPartner) or from a twelve-button keypad that
 * edits the digit string content, with mContent holding its display form. attemptPayNow runs an
 * ordered chain of checks (amount, email, cashback or installment fields, GPS, location
 * permission) and either starts the card screen directly or first posts a PREPARE_TRANSACTION
 * request and starts it from the success callback. onCreate must read the intent extras before
 * deciding whether to wire the keypad or pay at once.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.DataStoreApp;
import com.galvevik.common.JsonParser;
import com.galvevik.common.SaveLogController;
import com.galvevik.common.obj.BaseObjJson;
import com.galvevik.common.obj.DataFromPartner;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.Config;
import com.galvevik.utils.LibErrorMpos;
import com.galvevik.utils.MyDialogShow;
import com.galvevik.utils.MyTextUtils;
import com.galvevik.utils.MyUtils;
import com.ixlero.core.DataUtils;
import com.ixlero.core.MyProgressDialog;
import com.ixlero.core.ToastUtil;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.Utils;
import com.ps.mpos.lib.util.UtilsSystem;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil;

import org.json.JSONObject;

import vn.mpos.pvcombank.R;

public class ActivityHomeEnter extends Activity {
    String tag = getClass().getSimpleName();
    RelativeLayout viewRoot;
    @BindView(R.id.tv_space_liked)
    protected TextView tvSpaceLiked;
    @BindView(R.id.v_liked_gowow)
    protected View vLikedGoWoW;
    @BindView(R.id.toggleButton_gowow)
    protected ToggleButton tgbtnGowow;
    @BindView(R.id.tv_intro_gowow)
    protected TextView tvIntroGowow;
    @BindView(R.id.tv_space_gowow)
    protected TextView tvSpaceGowow;
    @BindView(R.id.imv_pencil)
    protected ImageView imvPencil;
    @BindView(R.id.v_acc_gowow)
    protected View vAccGoWoW;
    @BindView(R.id.edt_gowow)
    protected EditText edtGowow;
    @BindView(R.id.v_above1)
    protected View vAbove1;
    @BindView(R.id.v_above2)
    protected View vAbove2;
    @BindView(R.id.edt_desc)
    protected EditText edtDesc;
    @BindView(R.id.edt_email)
    protected EditText edtEmail;
    @BindView(R.id.result)
    protected TextView result;
    ViewToolBar vToolBar;
    MyProgressDialog mPgdl;
    ToastUtil mToast;
    List<EditText> listEdt;
    DataFromPartner dataFromPartner;
    /**
     * requestCodeLocation goes to the permission request and is matched in
     * onRequestPermissionsResult; requestCodePayment starts ActivityInsertCard, and
     * onActivityResult closes this screen when that result is RESULT_OK.
     */
    final int requestCodeLocation = 1, requestCodePayment = 2;
    private String email, accountGowow;
    /**
     * content is the raw digit string sent to the server and the next screen, and an empty string
     * means no amount yet; mContent is only what the result view shows.
     */
    private String content = "", mContent = "";
    /**
     * When true, onCreate skips all cashback and installment setup, so both modes stay off.
     */
    private boolean payPartnerInputCode = false;
    private boolean payCashBack = false;
    /**
     * A non-empty value switches the screen into installment mode and makes attemptPayNow go
     * through the PREPARE_TRANSACTION request.
     */
    private String installmentOutId = "";
    private String mobileInstallment;
    SaveLogController logUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_enter);
        logUtil = SaveLogController.getInstance(this);
        final DataStoreApp dataStoreApp = new DataStoreApp(this);
        MyUtils.setRequestedOrientation(this, dataStoreApp.getIsLandscape());
        this.viewRoot = findViewById(R.id.container);
        // TOOLS BAR VIEW
        vToolBar = new ViewToolBar(this, viewRoot);
        vToolBar.showTextTitle(getString(R.string.pvcb).toUpperCase());
        vToolBar.showButtonBack(true);
        // Must run before any bound view is touched; result.setText and everything after it depend
        // on the bound fields.
        ButterKnife.bind(this);
        mToast = new ToastUtil(this);
        mPgdl = new MyProgressDialog(this);
        result.setText("0");
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Stays true unless the partner supplied a non-empty, digits-only amount; only then is the
        // keypad left unwired and payment attempted at once.
        boolean isLackAmount = true;
        try {
            payPartnerInputCode = getIntent().getBooleanExtra("mp.it.partner_input_order_id", false);
            dataFromPartner = (DataFromPartner) getIntent().getSerializableExtra("mp.it.DATA_PARTNER");
            if (dataFromPartner != null) {
                // An amount such as "12.5" fails isDigitsOnly, so the keypad is used instead;
                // "150000" is taken as content and, being longer than three characters, shown
                // through Utils.zenMoney.
                if (!TextUtils.isEmpty(dataFromPartner.getAmount()) && TextUtils.isDigitsOnly(dataFromPartner.getAmount())) {
                    content = dataFromPartner.getAmount();
                    if (content.length() > 3)
                        mContent = Utils.zenMoney(content);
                    else
                        mContent = content;
                    result.setText(mContent);
                    isLackAmount = false;
                }
                // An order id fills and locks the description; a description is then appended
                // after a hyphen, so order "A1" and description "tea" give "A1-tea".
                if (!TextUtils.isEmpty(dataFromPartner.getOrderId())) {
                    edtDesc.setText(dataFromPartner.getOrderId());
                    edtDesc.setEnabled(false);
                }
                if (!TextUtils.isEmpty(dataFromPartner.getDescription())) {
                    edtDesc.setText(edtDesc.getText().toString() + "-" + dataFromPartner.getDescription());
                }
                if (!TextUtils.isEmpty(dataFromPartner.getEmailReceipt())) {
                    edtEmail.setText(dataFromPartner.getEmailReceipt());
                    edtEmail.setEnabled(false);
                }
                Utils.LOGD(tag, "--dataPartner:" + content);
            }
        } catch (Exception e) {
            // A failure part way keeps whatever was already set, including isLackAmount, so the
            // keypad is wired only if the amount had not yet been accepted.
            Utils.LOGE("Exception", "parse data integrated: ", e);
        }
        if (isLackAmount) {
            findViewById(R.id.Button01).setOnClickListener(clickListener);
            findViewById(R.id.Button02).setOnClickListener(clickListener);
            findViewById(R.id.Button03).setOnClickListener(clickListener);
            findViewById(R.id.Button04).setOnClickListener(clickListener);
            findViewById(R.id.Button05).setOnClickListener(clickListener);
            findViewById(R.id.Button06).setOnClickListener(clickListener);
            findViewById(R.id.Button07).setOnClickListener(clickListener);
            findViewById(R.id.Button08).setOnClickListener(clickListener);
            findViewById(R.id.Button09).setOnClickListener(clickListener);
            findViewById(R.id.Button10).setOnClickListener(clickListener);
            findViewById(R.id.Button11).setOnClickListener(clickListener);
            findViewById(R.id.Button12).setOnClickListener(clickListener);
        } else {
            // Email format is not checked here. This runs before the cashback and installment
            // setup below, so payCashBack is still false and installmentOutId still empty, and
            // passing the checks goes straight to the card screen.
            attemptPayNow(false);
        }
        if (!payPartnerInputCode) {
            installmentOutId = getIntent().getStringExtra("mp.it.installment_out_id");
            this.payCashBack = dataStoreApp.getHaveCashback();
            // Installment wins over cashback: payCashBack is forced off and the account field is
            // reused for a phone number.
            if (!TextUtils.isEmpty(installmentOutId)) {
                this.payCashBack = false;
                tvIntroGowow.setVisibility(View.GONE);
                imvPencil.setVisibility(View.GONE);
                showHideEdtAccountGowow(true);
                edtGowow.setHint(getString(R.string.mobile_number));
                edtGowow.setInputType(InputType.TYPE_CLASS_PHONE);
            } else {
                if (payCashBack) {// neu là enter mode cashback
                    vLikedGoWoW.setVisibility(View.VISIBLE);
                    tvSpaceLiked.setVisibility(View.VISIBLE);
                    // The account field follows the toggle's current state, and the receipt email
                    // is mirrored into it from now on.
                    showHideEdtAccountGowow(tgbtnGowow.isChecked());
                    handlerInputEmailReceiptToAccGowow();
                }
            }
        }
        // The overlay views above the keyboard track its visibility, and closing the keyboard also
        // clears focus from the text fields.
        KeyboardVisibilityEvent.setEventListener(ActivityHomeEnter.this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                showViewAboveByType(isOpen);
            }
        });
    }

    //Khi người vừa nhập vào email receipt thì sync vào edt_gowow
    private void handlerInputEmailReceiptToAccGowow() {
        edtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only while the toggle is checked; each edit of the email overwrites whatever was
                // typed in the account field.
                if (tgbtnGowow.isChecked())
                    edtGowow.setText(editable.toString());
            }
        });
    }

    @OnClick({R.id.pay_now, R.id.toggleButton_gowow, R.id.v_liked_gowow,
            R.id.v_above1, R.id.v_above2})
    protected void onClick(View view) {
        switch (view.getId()) {
            case R.id.toggleButton_gowow:
                Log.i(tag, "OnClick: toggle button");
                showHideEdtAccountGowow(tgbtnGowow.isChecked());
                break;
            case R.id.v_liked_gowow:
                // Tapping the row behaves like tapping the toggle itself: flip the state, then
                // update the field's visibility.
                tgbtnGowow.setChecked(!tgbtnGowow.isChecked());
                showHideEdtAccountGowow(tgbtnGowow.isChecked());
                break;
            case R.id.v_above2:
            case R.id.v_above1:
                // The overlays act as a tap-outside area: tapping one hides both overlays and the
                // keyboard.
                showViewAboveByType(false);
                UIUtil.hideKeyboard(this, viewRoot);
                break;
            case R.id.pay_now:
                attemptPayNow(true);
                break;
        }
    }

    private void showHideEdtAccountGowow(boolean isShow) {
        vAccGoWoW.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (isShow) {
            // Showing the field prefills it with the receipt email, replacing earlier input;
            // hiding it leaves the text as it was.
            edtGowow.setText(DataUtils.getTextInEdt(edtEmail));
        }
    }

    private void showViewAboveByType(boolean isKeyboardShow) {
        vAbove1.setVisibility(isKeyboardShow ? View.VISIBLE : View.GONE);
        vAbove2.setVisibility(isKeyboardShow ? View.VISIBLE : View.GONE);
        clearFocusEditText(!isKeyboardShow);
    }

    private void clearFocusEditText(boolean isClear) {
        if (isClear)
            for (EditText edt : listEdt) {
                edt.clearFocus();
            }
    }

    /**
     * Each check returns early on failure, in this order: amount present, email format (only when
     * asked and only if an email was typed), cashback account, installment fields, GPS on,
     * location permission. After a permission request the user must press pay again.
     */
    private void attemptPayNow(boolean isValidEmail) {
        if (TextUtils.isEmpty(content)) {
            MyDialogShow.showDialogError(getString(R.string.ALERT_PAYMENT_MISSING_AMOUNT_MSG), this);
            return;
        }
        email = DataUtils.getTextInEdt(edtEmail);
        if (isValidEmail && !TextUtils.isEmpty(email) && !DataUtils.validateEmail(email)) {
            edtEmail.setError(getString(R.string.error_wrong_email));
            return;
        }
        if (payCashBack && tgbtnGowow.isChecked() && !validateForCashBack()) {
            return;
        }
        if (!TextUtils.isEmpty(installmentOutId) && !validateForInstallment()) {
            return;
        }
        if (!UtilsSystem.checkIsEnableGps(this)) {
            UtilsSystem.buildAlertMessageNoGps(this, getString(R.string.ALERT_LOCATION_SERVICE_ANDROID_MSG));
            return;
        }
        if (MyUtils.lacksLocationPermission(getApplicationContext())) {
            MyUtils.requestPermission(this, requestCodeLocation);
            return;
        }
        // A fresh udid is made on each attempt; retries of the prepare request reuse the one
        // passed in.
        final String udid = Utils.zenUdid();
        // Plain payment: no installment, and cashback either off or its toggle unchecked.
        if (TextUtils.isEmpty(installmentOutId) && (!payCashBack || !tgbtnGowow.isChecked())) {
            gotoInsertCard(udid);
            return;
        }
        //send request tới api để check thông tin giao dịch
        String prepareUdid = (payCashBack ? "CASHBACK-" : "INSTALLMENT-") + udid;
        // Installment mode always has payCashBack false, so it gets the "INSTALLMENT-" prefix and
        // cashback gets "CASHBACK-".
        checkInfoInstallment(installmentOutId, prepareUdid);

    }

    /**
     * Stores accountGowow for the prepare request. A digits-only account must be 9 to 13
     * characters, so ten digits pass and eight fail; anything else must be a valid email.
     */
    private boolean validateForCashBack() {
        Log.i(tag, "validateForCashBack: ----------tgbtnGowow.isChecked()=" + tgbtnGowow.isChecked());
        accountGowow = DataUtils.getTextInEdt(edtGowow);
        if (TextUtils.isEmpty(accountGowow)) {
            edtGowow.setError(getString(R.string.please_enter_account_gowow));
            return false;
        }
        if (TextUtils.isDigitsOnly(accountGowow)) {//neu cashback đăng ký bang số mobile
            if (accountGowow.length() < 9 || accountGowow.length() > 13) {
                edtGowow.setError(getString(R.string.error_wrong_mobile));
                return false;
            }
        } else if (!DataUtils.validateEmail(accountGowow)) {//neu cashback đăng ký bang email
            edtGowow.setError(getString(R.string.error_wrong_email));
            return false;
        }
        return true;
    }

    /**
     * Stores mobileInstallment and returns true only for a valid mobile and an amount at least the
     * intent's minimum. A missing or non-numeric minimum makes parseLong throw, which is logged
     * and yields false with no message shown.
     */
    private boolean validateForInstallment() {
        mobileInstallment = DataUtils.getTextInEdt(edtGowow);
        String minAmount = getIntent().getStringExtra("mp.it.installment_min_amount");
        if (TextUtils.isEmpty(mobileInstallment)) {
            edtGowow.setError(getString(R.string.error_no_input_mobile));
        } else if (!DataUtils.validateMobile(mobileInstallment)) {
            edtGowow.setError(getString(R.string.error_wrong_mobile));
        } else {
            try {
                long min = Long.parseLong(minAmount);
                long amount = Long.parseLong(content);
                // With a minimum of "3000000" and content "2500000", the dialog names the bank and
                // shows the formatted minimum followed by " VND".
                if (amount < min) {//số tiền nhập nhỏ hơn minAmount
                    String cardName = getIntent().getStringExtra("mp.it.installment_name_bank");
                    // A null bank name becomes empty so the formatted message does not contain
                    // "null".
                    cardName = TextUtils.isEmpty(cardName) ? "" : cardName;
                    MyDialogShow.showDialogError(String.format(getString(R.string.wrong_min_amount_installment), cardName, Utils.zenMoney(minAmount) + " VND"), this);
                    return false;
                }
                return true;
            } catch (NumberFormatException ex) {
                Utils.LOGE(tag, "validateForInstallment: ", ex);
            }
        }
        return false;
    }

    /**
     * Builds the PREPARE_TRANSACTION body with the udid and either cashbackInfo (program id,
     * original amount, account) or installmentInfo (out id, amount, mobile). A JSON or encoding
     * error is only logged before the post.
     */
    private void checkInfoInstallment(final String installmentOutId, final String udid) {
        logUtil.appendLogRequestApi("PREPARE_TRANSACTION");
        JSONObject request;
        StringEntity entity = null;
        try {
            request = new JSONObject();
            request.put("serviceName", "PREPARE_TRANSACTION");
            request.put("udid", udid);
            if (payCashBack) {
                DataStoreApp dataStoreApp = new DataStoreApp(this);
                JSONObject cashbackInfo = new JSONObject();
                cashbackInfo.put("cashbackProgramId", dataStoreApp.getCashBackId());
                cashbackInfo.put("originalAmount", content);
                cashbackInfo.put("username", accountGowow);
                request.put("cashbackInfo", cashbackInfo);
            } else {
                JSONObject installmentInfo = new JSONObject();
                installmentInfo.put("installmentOutId", installmentOutId);
                installmentInfo.put("amount", content);
                installmentInfo.put("customerMobile", mobileInstallment);
                request.put("installmentInfo", installmentInfo);
            }
            Utils.LOGD("Data: ", request.toString());
            entity = new StringEntity(request.toString());
        } catch (Exception e) {
            Utils.LOGE(tag, "Exception", e);
        }
        MposRestClient.getInstance(this).post(this, "https://api.vendor.example/api", entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // The loading dialog opened here is hidden at the start of both onFailure and
                // onSuccess.
                mPgdl.showLoading();
                super.onStart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                logUtil.appendLogRequestApiFail("PREPARE_TRANSACTION onFailure", responseBody);
                mPgdl.hideLoading();
                MyDialogShow.showDialogRetryCancel("", getString(R.string.error_onfaild_request),
                        ActivityHomeEnter.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Retry resends the same out id and udid, so the server sees the
                                // same transaction id again.
                                checkInfoInstallment(installmentOutId, udid);
                            }
                        }, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mPgdl.hideLoading();
                String err = null;
                try {
                    JsonParser parser = new JsonParser();
                    BaseObjJson base = new BaseObjJson();
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    Utils.LOGD(tag, "-checkInfoInstallment:" + jsonObject.toString());
                    // checkHaveError fills base.code and base.message from the response; only
                    // Config.CODE_REQUEST_SUCCESS leads on to the card screen.
                    parser.checkHaveError(jsonObject, base);
                    if (Config.CODE_REQUEST_SUCCESS.equals(base.code)) {//OK
                        logUtil.appendLogRequestApi("PREPARE_TRANSACTION success");
                        if (payCashBack) {
                            // In cashback mode the server's cashbackInfo object is required;
                            // org.json's getJSONObject throws when the key is absent, which ends
                            // in the generic try-again message.
                            JSONObject jsonCashBack = jsonObject.getJSONObject("cashbackInfo");
                            if (jsonCashBack == null) {
                                err = getString(R.string.error_get_info_cash_back);
                            } else
                                gotoInsertCard(udid, installmentOutId, jsonCashBack);
                        } else
                            gotoInsertCard(udid, installmentOutId);
                    } else {
                        // Message priority: the text mapped from the code, then the server's
                        // message, then a default for the current mode.
                        err = LibErrorMpos.getErrorMsg(base.code, ActivityHomeEnter.this);
                        if (TextUtils.isEmpty(err)) {
                            if (TextUtils.isEmpty(base.message)) {
                                err = payCashBack ? getString(R.string.error_get_info_cash_back) : getString(R.string.error_get_info_installment);
                            } else
                                err = base.message;
                        }
                        logUtil.appendLogRequestApi("PREPARE_TRANSACTION error:" + err);
                    }
                } catch (Exception ex) {
                    logUtil.appendLogRequestApi("PREPARE_TRANSACTION Exception:" + ex.getMessage());
                    err = getString(R.string.error_try_again);
                    Utils.LOGE(tag, "Exception", ex);
                }
                // Any error, whether from a failed code or a parse exception, offers a retry that
                // resends the same request.
                if (!TextUtils.isEmpty(err))
                    MyDialogShow.showDialogRetryCancel("", err, ActivityHomeEnter.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkInfoInstallment(installmentOutId, udid);
                        }
                    }, true);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case requestCodeLocation: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    mToast.showToast(getString(R.string.need_allow_access_location));
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.LOGD(tag, "onActivityResult: requestCode = " + requestCode + " resultCode=" + resultCode);
        // Any other result, such as a cancel, leaves this screen open with the amount kept.
        if (requestCodePayment == requestCode && resultCode == RESULT_OK) {
            finish();
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        // Keeps content at most ten characters. Keys one to nine append a digit; "00" and "0"
        // append only to a non-empty string, so no leading zeros; Button12 deletes the last
        // character. The display is then refreshed from content.
        public void onClick(View v) {
            int id = v.getId();
            if (content.length() < 10) {
                if (id == R.id.Button01) {
                    content += "1";
                } else if (id == R.id.Button02) {
                    content += "2";
                } else if (id == R.id.Button03) {
                    content += "3";
                } else if (id == R.id.Button04) {
                    content += "4";
                } else if (id == R.id.Button05) {
                    content += "5";
                } else if (id == R.id.Button06) {
                    content += "6";
                } else if (id == R.id.Button07) {
                    content += "7";
                } else if (id == R.id.Button08) {
                    content += "8";
                } else if (id == R.id.Button09) {
                    content += "9";
                } else if (id == R.id.Button10) {
                    if (!"".equals(content)) {
                        content += "00";
                    }
                    // Appending "00" to nine digits gives eleven, which is cut back to the first
                    // nine: "123456789" stays "123456789". With eight digits the result is ten and
                    // is kept.
                    if (content.length() > 10) {
                        content = content.substring(0, 9);
                    }
                } else if (id == R.id.Button11) {
                    if (!"".equals(content)) {
                        content += "0";
                    }
                } else if (id == R.id.Button12) {
                    if (content.length() == 0) {
                        // Deleting from an empty amount returns without touching the display.
                        return;
                    }
                    content = content.substring(0, content.length() - 1);
                }
            } else {
                // At the ten-character cap only delete does anything; every other key is ignored.
                if (id == R.id.Button12) {
                    content = content.substring(0, content.length() - 1);
                }
            }

            // Amounts over three digits are formatted by Utils.zenMoney, an empty amount shows
            // "0", and shorter ones show as typed.
            if (content.length() > 3) {
                mContent = Utils.zenMoney(content);
            } else if (content.length() == 0) {
                mContent = "0";
            } else {
                mContent = content;
            }
            result.setText(mContent);

        }
    };

    int REQUEST_CODE_TEST = 888;

    private void gotoInsertCard(String udid) {
        gotoInsertCard(udid, null);
    }

    private void gotoInsertCard(String udid, String installmentOutId) {
        gotoInsertCard(udid, installmentOutId, null);
    }

    /**
     * Stores an empty string through PrefLibTV.setTKL2, converts the description with MyTextUtils,
     * and passes the raw amount, udid, email and partner data. For cashback only a true flag is
     * added, not the cashbackInfo object; the log is saved before the card screen starts.
     */
    private void gotoInsertCard(String udid, String installmentOutId, JSONObject cashbackInfo) {
        PrefLibTV.setTKL2(this, "");
        Intent it = new Intent(this, ActivityInsertCard.class);
        String desc = DataUtils.getTextInEdt(edtDesc);
        if (!TextUtils.isEmpty(desc)) {
            desc = new MyTextUtils().convertString(desc);
        }
        if (!TextUtils.isEmpty(installmentOutId)) {//nếu là thanh toán trả góp thì thêm biến đó vào intent để sang màn insert card dùng
            it.putExtra("mp.it.installment_out_id", installmentOutId);
            // Description "A1" becomes "INSTALLMENT-A1"; an empty description becomes
            // "INSTALLMENT-".
            desc = "INSTALLMENT-" + desc;
        }
        Utils.LOGD(tag, "---desc convert:" + desc + " installmentOutId=" + installmentOutId);
        it.putExtra("mp.it.amount_origin", content);
        // Both amount extras carry the same string.
        it.putExtra("mp.it.V_AMOUNT", content);
        it.putExtra("mp.it.V_UDID", udid);
        it.putExtra("mp.it.V_DESCRIPTION", desc);
        it.putExtra("mp.it.V_EMAIL", email);
        it.putExtra("mp.it.DATA_PARTNER", dataFromPartner);
        if (cashbackInfo != null) it.putExtra("mp.it.pay_cash_back", true);
        logUtil.saveLog();
        startActivityForResult(it, requestCodePayment);
    }


    /**
     * Returns false only when amount is empty and true otherwise; reason is not read.
     */
    private boolean validateAmountGetInServer(String amount, String reason) {
        String err = "";
        if (TextUtils.isEmpty(amount))
            err = getString(R.string.error_wrong_amount);
        if (!TextUtils.isEmpty(err)) {
            return false;
        }
        return true;
    }
}
