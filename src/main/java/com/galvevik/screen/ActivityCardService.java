/*
 * Android screen for buying mobile services: a prepaid top-up, a postpaid bill payment, or a phone
 * card code. Three tab buttons go through showViewByType, which shows the matching input groups
 * and refills listCardvalue, the list behind the amount spinner. For the card-code tab, issuers
 * and their card values come from the MyApplication cache, or from a GET_ALL_CARD_TYPE request
 * whose reply fills that cache and the telco spinner. The play_now button runs validateField,
 * which fills the amount, mobile, email and mobileOperator fields. runGetAmount then posts
 * GET_TOKEN_TRANSACTION, and a complete reply leads to the confirm screen; a RESULT_OK from that
 * screen closes this one.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.DataStoreApp;
import com.galvevik.common.JsonParser;
import com.galvevik.common.MyApplication;
import com.galvevik.common.SaveLogController;
import com.galvevik.common.obj.BaseObjJson;
import com.galvevik.customview.AmountEditText;
import com.galvevik.customview.PhoneNumberEditText;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.Config;
import com.galvevik.utils.MyDialogShow;
import com.galvevik.utils.MyUtils;
import com.ixlero.core.DataUtils;
import com.ixlero.core.MyProgressDialog;
import com.ixlero.core.ScreenUtils;
import com.ixlero.core.ToastUtil;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.DataConfirmCard;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

/**
 * Form values are kept in plain fields between validateField and the request. The amount, mobile,
 * email and mobileOperator fields only match the screen right after validateField returns true,
 * which is the only point where runGetAmount is called.
 */
public class ActivityCardService extends Activity {

    /**
     * Log tag, also read by the inner MySpinnerAdapter when formatting fails.
     */
    String tag = ActivityCardService.class.getSimpleName();

    /**
     * Application object used as a cache for the telco list and card types, so later visits to the
     * card-code tab can skip the network request.
     */
    MyApplication mData;
    ToastUtil mToast;
    ViewToolBar vToolBar;
    MyProgressDialog mPrgdl;

    // 0: prepaid, 1: postpaid, 2: card code
    int currTypeView = ConstantsPay.SHOW_VIEW_PRE_PAY;

    @BindView(R.id.view_mobilephone)
    protected View vMobile;
    @BindView(R.id.view_phone_card)
    protected View vCardCode;
    @BindView(R.id.view_telco)
    protected View vTelco;
    @BindView(R.id.view_money)
    protected View vMoney;
    @BindView(R.id.view_card_value)
    protected View vCardValue;
    @BindView(R.id.view_prepaid)
    protected View vPrepay;
    @BindView(R.id.view_postpaid)
    protected View vPostpay;
    @BindView(R.id.amount_money_postpay)
    protected AmountEditText edtMoney;
    @BindView(R.id.mobile_number_input)
    protected PhoneNumberEditText edtMobile;
    @BindView(R.id.email_input)
    protected EditText edtEmail;
    @BindView(R.id.spn_card_value)
    protected Spinner spnCardValue;
    @BindView(R.id.spn_telco)
    protected Spinner spnTelco;
    @BindView(R.id.tv_note_mobile_number_input)
    protected TextView tvInputMobile;
    @BindView(R.id.tv_title_card_value)
    protected TextView tvTitleAmount;

    /**
     * Always "1". It is sent only with card-code requests, and it is copied into the confirm data
     * for every tab.
     */
    String quantity = "1";
    /**
     * Set only by card-code validation, and set to "" when that validation fails. On the prepaid
     * and postpaid tabs it keeps whatever an earlier card-code validation left, and
     * gotoConfirmActivity copies it in either case.
     */
    String mobileOperator;
    String amount;
    String mobile;
    String email;

    /**
     * Both lists are the backing lists of their adapters, so they are changed in place and
     * followed by notifyDataSetChanged rather than replaced. Index 0 of each is always a prompt
     * string.
     */
    List<String> listCardvalue, listTelco;
    MySpinnerAdapter aCardValue;
    ArrayAdapter<String> aSpnTelco;
    /**
     * Maps each issuer to its card values, built from the ';'-separated "type" field of the
     * card-type reply.
     */
    Map<String, List<String>> dataCardTypes;

    /**
     * Tab view drawn as selected. showViewByType clears the old one, lets the show method reassign
     * it, then marks the new one.
     */
    View vCurrSelect;
    /**
     * Set true once the telco spinner has been filled. It decides whether the card-code tab
     * fetches data or only resets its selections.
     */
    boolean isLoadDataCard = false;

    SaveLogController logUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before ButterKnife.bind, and bind before initView, because
        // initView uses the bound spinners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_service);
        // Screen orientation follows the landscape preference stored by DataStoreApp.
        MyUtils.setRequestedOrientation(this, new DataStoreApp(this).getIsLandscape());

        mData = (MyApplication) getApplication();
        vToolBar = new ViewToolBar(this, findViewById(R.id.container));
        vToolBar.showTextTitle(getString(R.string.txt_service_card_mobile));
        vToolBar.showButtonBack(true);

        mToast = new ToastUtil(this);
        mPrgdl = new MyProgressDialog(this);
        logUtil = new SaveLogController(this);

        ButterKnife.bind(this);
        initView();

        logUtil.appendLogAction("--------- IN SCREEN CARD-SERVICE ---------");
    }

    private void initView() {
        currTypeView = ConstantsPay.SHOW_VIEW_PRE_PAY;
        listCardvalue = new ArrayList<>();
        // The last argument sets isMoney, so every entry after the prompt is drawn as a formatted
        // amount followed by " VND".
        aCardValue = new MySpinnerAdapter(this,
                android.R.layout.simple_spinner_item, listCardvalue, true);
        aCardValue.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCardValue.setAdapter(aCardValue);


        listTelco = new ArrayList<>();
        aSpnTelco = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, listTelco);
        aSpnTelco.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTelco.setAdapter(aSpnTelco);
        // Position 0 is the "select telco" prompt. Choosing it, including the selection Android
        // reports once the adapter is first laid out, cuts the card values down to the prompt
        // alone. Any other position loads that issuer's card values.
        spnTelco.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Utils.LOGD(tag, "position:" + position);
                if (position == 0) {
                    initAmountForPrePay(true, false);
                } else {
                    putDataCardTypes(listTelco.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The screen always opens on the prepaid tab.
        showViewByType(currTypeView);
    }

    /**
     * The order matters: deselect the old tab, let the show method pick vCurrSelect, then select
     * it. currTypeView is recorded last, even for an unknown type, where the visible views stay as
     * they were.
     */
    private void showViewByType(int cardtype) {
        if (vCurrSelect != null) vCurrSelect.setSelected(false);
        switch (cardtype) {
            case ConstantsPay.SHOW_VIEW_PRE_PAY:
                showViewPrePay();
                break;
            case ConstantsPay.SHOW_VIEW_POST_PAY:
                showViewPostPay();
                break;
            case ConstantsPay.SHOW_VIEW_CARD_CODE:
                showViewCardCode();
                break;
            default:
                break;
        }
        if (vCurrSelect != null) vCurrSelect.setSelected(true);
        currTypeView = cardtype;
    }

    /**
     * Card code needs an issuer and a card value; the free amount entry is hidden.
     */
    private void showViewCardCode() {
        ScreenUtils.showHideView(vMobile, true);
        ScreenUtils.showHideView(vTelco, true);
        ScreenUtils.showHideView(vMoney, false);
        ScreenUtils.showHideView(vCardValue, true);

        tvInputMobile.setText(getString(R.string.mobile_recei_card_code));
        tvTitleAmount.setText(getString(R.string.card_value));

        vCurrSelect = vCardCode;


        // The first visit loads issuer data from the cache or the network. Later visits reset the
        // telco spinner to its prompt and the card values to the prompt alone, so values left by
        // the prepaid list or a previous issuer don't remain and the user must pick an issuer
        // again.
        if (!isLoadDataCard) {
            initDataCardTypes();
        } else {
            spnTelco.setSelection(0);
            initAmountForPrePay(true, false);
        }
    }

    /**
     * Postpaid uses the free amount entry instead of the spinners. tvTitleAmount is left alone
     * because its group is hidden.
     */
    private void showViewPostPay() {
        ScreenUtils.showHideView(vMobile, true);
        ScreenUtils.showHideView(vTelco, false);
        ScreenUtils.showHideView(vMoney, true);
        ScreenUtils.showHideView(vCardValue, false);

        tvInputMobile.setText(getString(R.string.mobile_number_receiver));

        vCurrSelect = vPostpay;
    }

    /**
     * The six fixed amounts are loaded again on each visit, replacing any issuer values a
     * card-code visit left, and the selection goes back to the prompt.
     */
    private void showViewPrePay() {
        ScreenUtils.showHideView(vMobile, true);
        ScreenUtils.showHideView(vTelco, false);
        ScreenUtils.showHideView(vMoney, false);
        ScreenUtils.showHideView(vCardValue, true);

        tvInputMobile.setText(getString(R.string.mobile_number_receiver));
        tvTitleAmount.setText(getString(R.string.money_need_pay));
        initAmountForPrePay(true, true);
        spnCardValue.setSelection(0);
        vCurrSelect = vPrepay;
    }

    @OnClick({R.id.prepay, R.id.postpay, R.id.card_code, R.id.play_now})
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.prepay:
                showViewByType(ConstantsPay.SHOW_VIEW_PRE_PAY);
                break;
            case R.id.postpay:
                showViewByType(ConstantsPay.SHOW_VIEW_POST_PAY);
                break;
            case R.id.card_code:
                showViewByType(ConstantsPay.SHOW_VIEW_CARD_CODE);
                break;

            case R.id.play_now:
                Utils.LOGD(tag, "spnCardValue select pos:" + spnCardValue.getSelectedItemPosition());
                if (validateField()) {
                    // The udid is "SERVICE-" followed by Utils.zenUdid(). The same value is sent
                    // in the request and handed to the confirm screen.
                    runGetAmount("SERVICE-" + Utils.zenUdid());
                }
                break;
        }
    }

    /**
     * Leaves listCardvalue with the prompt at index 0. If havedata is true, the six prepaid
     * amounts follow it. isReset decides whether the spinner is told to redraw.
     */
    private void initAmountForPrePay(boolean isReset, boolean havedata) {
        Utils.LOGD(tag, "initAmoutForPrePay: isReset:" + isReset + " havedata:" + havedata);
        // Guard for a call made before initView. A new list here would not be the list the adapter
        // holds.
        if (listCardvalue == null) {
            listCardvalue = new ArrayList<>();
        }
        listCardvalue.clear();
        listCardvalue.add(getString(R.string.card_value_select));
        if (havedata) {
            listCardvalue.add("10000");
            listCardvalue.add("20000");
            listCardvalue.add("50000");
            listCardvalue.add("100000");
            listCardvalue.add("200000");
            listCardvalue.add("500000");
        }
        Utils.LOGD(tag, "size listCardValue:" + listCardvalue.size());
        // Every caller passes isReset true. With false, the spinner would keep drawing old rows
        // until some later notify.
        if (isReset && aCardValue != null) {
            Utils.LOGD(tag, "reload adapter cardvalue");
            aCardValue.notifyDataSetChanged();
        }
    }

    /**
     * Loads the card values of one issuer, or only the prompt if the issuer is unknown. Example:
     * if dataCardTypes maps "X" to ["10000","20000"], listCardvalue becomes [prompt, "10000",
     * "20000"], and its size is 3.
     */
    private void putDataCardTypes(String telco) {
        Utils.LOGD(tag, "putDataCardTypes telco:" + telco);
        if (dataCardTypes != null && dataCardTypes.containsKey(telco)) {
            listCardvalue.clear();
            listCardvalue.add(getString(R.string.card_value_select));
            listCardvalue.addAll(dataCardTypes.get(telco));
            Utils.LOGD(tag, "listCardvalue.size:" + listCardvalue.size());
            aCardValue.notifyDataSetChanged();
        } else {
            initAmountForPrePay(true, false);
        }
    }

    /**
     * Both the card-type map and the telco list in the cache must be non-empty. Otherwise a
     * network fetch runs, and its success path calls putDataCardToSpinner.
     */
    private void initDataCardTypes() {
        final Map<String, List<String>> mapTemp = mData.getDataCardTypes();
        List<String> listTemp = mData.getDataTelcos();
        if (mapTemp != null && mapTemp.size() > 0 && listTemp != null && !listTemp.isEmpty()) {
            putDataCardToSpinner(mapTemp, listTemp);
        } else {
            runGetDataCardTypes();
        }
    }

    /**
     * Keeps a reference to the map and rebuilds the telco list behind its prompt. The card values
     * are reset to the prompt only, since no issuer is chosen yet; isLoadDataCard is flagged after
     * that.
     */
    private void putDataCardToSpinner(Map<String, List<String>> mapTemp, List<String> listTemp) {
        this.dataCardTypes = mapTemp;
        listTelco.clear();
        listTelco.add(getString(R.string.telco_select));
        listTelco.addAll(listTemp);
        aSpnTelco.notifyDataSetChanged();

        initAmountForPrePay(true, false);
        isLoadDataCard = true;
    }

    /**
     * The request body carries only the service name. Both retry dialogs call this method again
     * with the same shared responseHandler.
     */
    private void runGetDataCardTypes() {
        StringEntity entity = null;
        try {
            JSONObject jsonSend = new JSONObject();
            jsonSend.put("serviceName", "GET_ALL_CARD_TYPE");
            Utils.LOGD("Data: ", jsonSend.toString());
            entity = new StringEntity(jsonSend.toString());
        } catch (JSONException | UnsupportedEncodingException e) {
            Utils.LOGE(tag, "runGetDataCardTypes: ", e);
        }

        MposRestClient.getInstance(this).post(this, "https://api.service.example/gateway", entity, "application/json; charset=utf-8", responseHandler);
    }

    /**
     * One handler shared by every card-type request. onStart shows the loading dialog, and both
     * the failure and success paths hide it first.
     */
    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onStart() {
            mPrgdl.showLoading("");
            super.onStart();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            mPrgdl.hideLoading();
            // Timeout dialog whose retry button re-sends the card-type request.
            MyDialogShow.showDialogRetryCancelFinish("", getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), ActivityCardService.this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runGetDataCardTypes();
                }
            }, true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String msgError;
            mPrgdl.hideLoading();
            Utils.LOGD(tag, "content:" + new String(responseBody));
            try {
                JsonParser parser = new JsonParser();
                BaseObjJson base = new BaseObjJson();
                JSONObject jobj = new JSONObject(new String(responseBody));

                // checkHaveError is given jobj and base; base.code and base.message are read
                // afterwards.
                parser.checkHaveError(jobj, base);
                // Success needs both the success code and a "listItems" key. A success with an
                // empty array shows no dialog and fills nothing, so isLoadDataCard stays false and
                // the next card-code visit fetches again.
                if (Config.CODE_REQUEST_SUCCESS.equals(base.code) && jobj.has("listItems")) {// success
                    JSONArray jsArray = jobj.getJSONArray("listItems");
                    if (jsArray != null && jsArray.length() > 0) {
                        Map<String, List<String>> jDataConfig = new HashMap<>();
                        List<String> listTemp = new ArrayList<>();
                        String issuer, keys;
                        // Each item gives an issuer and its values; a "type" of "10000;20000"
                        // becomes ["10000", "20000"]. An item that throws is skipped, and the
                        // items parsed before it are kept. A repeated issuer appears twice in
                        // listTemp, while the map keeps only its last types.
                        for (int i = 0, size = jsArray.length(); i < size; i++) {
                            try {
                                JSONObject jobjItem = jsArray.getJSONObject(i);
                                issuer = JsonParser.getDataJson(jobjItem, "issuer");
                                keys = JsonParser.getDataJson(jobjItem, "type");
                                Utils.LOGD(tag, "issuer:" + issuer);
                                listTemp.add(issuer);
                                jDataConfig.put(issuer,
                                        new ArrayList<>(Arrays.asList(keys.split(";"))));
                            } catch (Exception ex) {
                                Utils.LOGE(tag, "JsonParser item: ", ex);
                            }
                        }
                        // The cache in the application object is filled before the spinner, so
                        // later screens reuse this reply.
                        mData.setDataTelcos(listTemp);
                        mData.setDataCardTypes(jDataConfig);
                        putDataCardToSpinner(jDataConfig, listTemp);
                    }
                    msgError = "";
                } else { // error
                    if (TextUtils.isEmpty(base.message)) {
                        msgError = ActivityCardService.this.getString(R.string.error_try_again);
                    } else {
                        msgError = base.message;
                    }
                }
            } catch (Exception e) {
                Utils.LOGE(tag, "JsonParser error: ", e);
                msgError = ActivityCardService.this.getString(R.string.error_try_again);
            }

            // An empty msgError means success, and no dialog is shown. Any other value gets a
            // dialog with a retry button.
            if (!TextUtils.isEmpty(msgError)) {
                MyDialogShow.showDialogRetryCancelFinish("", msgError,
                        ActivityCardService.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                runGetDataCardTypes();
                            }
                        }, true);
            }
        }
    };

    /**
     * Each tab branch sets amount. All checks run so that every field error shows at once, except
     * that the card-code amount check is skipped once the telco check fails.
     */
    private boolean validateField() {
        // only spinner errors are shown as a toast
        String err = "";
        // Cleared so a value from an earlier tab or attempt is never reused.
        amount = "";
        boolean rs = true;
        if (currTypeView == ConstantsPay.SHOW_VIEW_POST_PAY) {
            amount = edtMoney.getMyText();
            if (TextUtils.isEmpty(amount)) {
                edtMoney.setError(ActivityCardService.this.getString(R.string.error_no_input_amount));
                rs = false;
            } else if (!DataUtils.validateAmount(amount)) {
                edtMoney.setError(ActivityCardService.this.getString(R.string.error_wrong_amount));
                rs = false;
            } else {
                try {
                    // Postpaid amounts must be whole thousands: 15000 passes and 15500 fails. A
                    // value that does not fit in a long falls to the catch and gets the
                    // wrong-amount error.
                    long amountValue = Long.parseLong(amount);
                    if (amountValue % 1000 != 0) {
                        edtMoney.setError(ActivityCardService.this.getString(R.string.error_wrong_amount_format));
                        rs = false;
                    }
                } catch (NumberFormatException e) {
                    edtMoney.setError(ActivityCardService.this.getString(R.string.error_wrong_amount));
                    rs = false;
                }

            }
        } else if (currTypeView == ConstantsPay.SHOW_VIEW_PRE_PAY) {
            // Position 0 is the prompt. amount is still read below, so it holds the prompt text,
            // but rs is false and nothing is sent.
            if (spnCardValue.getSelectedItemPosition() == 0) {
                err = ActivityCardService.this.getString(R.string.error_please_select_amount);
                setErrorForSpinner(spnCardValue, err);
                rs = false;
            }
            amount = listCardvalue.get(spnCardValue.getSelectedItemPosition());
        } else if (currTypeView == ConstantsPay.SHOW_VIEW_CARD_CODE) {
            // "<= 0" also covers -1, the position an empty spinner reports.
            if (spnTelco.getSelectedItemPosition() <= 0) {
                err = ActivityCardService.this.getString(R.string.error_please_select_telco);
                setErrorForSpinner(spnTelco, err);
                rs = false;
            }
            if (rs && spnCardValue.getSelectedItemPosition() == 0) {
                err = ActivityCardService.this.getString(R.string.error_please_select_amount);
                setErrorForSpinner(spnCardValue, err);
                rs = false;
            }
            amount = listCardvalue.get(spnCardValue.getSelectedItemPosition());
            // Index 0 of both lists is the prompt, so spinner positions map straight to list
            // entries. With no telco chosen (-1 while the list is empty), rs is false already.
            mobileOperator = rs ? listTelco.get(spnTelco.getSelectedItemPosition()) : "";
        }

        // The mobile number is checked on every tab, as it is the recipient in each service.
        mobile = edtMobile.getMyText();
        if (TextUtils.isEmpty(mobile)) {
            edtMobile.setError(ActivityCardService.this.getString(R.string.error_no_input_mobile));
            rs = false;
        } else if (!DataUtils.validateMobile(mobile)) {
            edtMobile.setError(ActivityCardService.this.getString(R.string.error_wrong_mobile));
            rs = false;
        }

        // Email is optional and is checked only when something was typed.
        email = DataUtils.getTextInEdt(edtEmail);

        if (!TextUtils.isEmpty(email)) {
            if (!DataUtils.validateEmail(email)) {
                edtEmail.setError(ActivityCardService.this.getString(R.string.error_wrong_email));
                rs = false;
            }
        }
        // err holds only the last spinner error, so at most one toast is shown.
        if (!TextUtils.isEmpty(err)) {
            mToast.showToast(err);
        }
        return rs;
    }

    /**
     * The selected view is expected to be a TextView, as MySpinnerAdapter and the telco adapter's
     * layout produce. A null view or a failed cast is logged and ignored, and the toast is then
     * the only feedback.
     */
    void setErrorForSpinner(Spinner spinner, String msg) {
        try {
            TextView selectedtv = (TextView) spinner.getSelectedView();
            selectedtv.setError(msg);
        } catch (Exception e) {
            Utils.LOGE(tag, "setErrorForSpinner", e);
        }
    }

    /**
     * Builds the request from the fields validateField set. "issuer" and "quantity" are added only
     * for card code, and serviceCode stays "" for an unknown tab type.
     */
    private void runGetAmount(final String udid) {
        logUtil.appendLogRequestApi("GET_TOKEN_TRANSACTION");
        StringEntity entity = null;
        try {
            JSONObject jsonSend = new JSONObject();
            jsonSend.put("serviceName", "GET_TOKEN_TRANSACTION");
            jsonSend.put("amount", amount);
            jsonSend.put("udid", udid);
            jsonSend.put("readerSerial", PrefLibTV.getSerialNumber(this));
            jsonSend.put("msisdn", mobile);
            String serviceCode = "";
            switch (currTypeView) {
                case ConstantsPay.SHOW_VIEW_CARD_CODE:
                    serviceCode = "buycard";
                    jsonSend.put("issuer", mobileOperator);
                    jsonSend.put("quantity", quantity);
                    break;
                case ConstantsPay.SHOW_VIEW_POST_PAY:
                    serviceCode = "postpaid";
                    break;
                case ConstantsPay.SHOW_VIEW_PRE_PAY:
                    serviceCode = "prepaid";
                    break;
            }
            jsonSend.put("serviceCode", serviceCode);
            Utils.LOGD("Data: ", jsonSend.toString());
            entity = new StringEntity(jsonSend.toString());

        } catch (UnsupportedEncodingException | JSONException e) {
            Utils.LOGE(tag, "runGetAmount: ", e);
        }

        // A new handler for each request. It shows the loading dialog on start and hides it on
        // both outcomes.
        MposRestClient.getInstance(this).post(this, "https://api.service.example/gateway", entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                mPrgdl.showLoading("");
                super.onStart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mPrgdl.hideLoading();
                // A timeout only shows an error. No retry is offered, unlike the card-type
                // request.
                MyDialogShow.showDialogError(ActivityCardService.this.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), ActivityCardService.this);
                logUtil.appendLogRequestApiFail("GET_TOKEN_TRANSACTION onFailure", responseBody);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String msgError = "";
                boolean isfail = true;
                mPrgdl.hideLoading();
                Utils.LOGD(tag, "content:" + new String(responseBody));
                try {
                    JsonParser parser = new JsonParser();
                    BaseObjJson base = new BaseObjJson();
                    JSONObject jobj = new JSONObject(new String(responseBody));

                    parser.checkHaveError(jobj, base);
                    // Success needs all three of domestic fee, international fee and token. If any
                    // one is empty, isfail stays true with no message, and the default error text
                    // is shown.
                    if (Config.CODE_REQUEST_SUCCESS.equals(base.code)) {// success
                        String amountDomestic = JsonParser.getDataJson(jobj, "domesticCardFee");
                        String amountInternational = JsonParser.getDataJson(jobj, "internationalCardFee");
                        String token = JsonParser.getDataJson(jobj, "token");
                        if (!TextUtils.isEmpty(amountDomestic)
                                && !TextUtils.isEmpty(amountInternational)
                                && !TextUtils.isEmpty(token)) {
                            isfail = false;
                            gotoConfirmActivity(amountDomestic, amountInternational, token, udid);
                        }
                    } else if ("1011".equals(base.code)) { // invalid mobile number
                        msgError = ActivityCardService.this.getString(R.string.error_wrong_mobile);
                    } else if ("1014".equals(base.code)) { // invalid amount
                        msgError = ActivityCardService.this.getString(R.string.error_wrong_amount);
                    } else if ("4001".equals(base.code)) { // GATEWAY_SERVICE_NOTFOUND
                        msgError = ActivityCardService.this.getString(R.string.error_4001_GATEWAY_SERVICE_NOTFOUND);
                    } else if ("4002".equals(base.code)) { // GATEWAY_ISSUER_NOTFOUND
                        msgError = ActivityCardService.this.getString(R.string.error_4002_GATEWAY_ISSUER_NOTFOUND);
                    } else if ("4004".equals(base.code)) { // GATEWAY_SERVICE_NOTFOUND
                        msgError = ActivityCardService.this.getString(R.string.error_4004_GATEWAY_SERVICE_NOTFOUND);
                    } else if ("4005".equals(base.code)) { // TRANSACTION_ALREADY_EXISTED
                        msgError = ActivityCardService.this.getString(R.string.error_4005_TRANSACTION_ALREADY_EXISTED);
                    } else if ("4006".equals(base.code)) { // TRANSACTION_NOT_FOUND
                        msgError = ActivityCardService.this.getString(R.string.error_4006_TRANSACTION_NOT_FOUND);
                    } else if ("4016".equals(base.code)) { // CARD_READER_NOTFOUND
                        msgError = ActivityCardService.this.getString(R.string.error_4016_CARD_READER_NOTFOUND);
                    } else if (!TextUtils.isEmpty(base.message)) {
                        msgError = base.message;
                    }
                } catch (Exception e) {
                    Utils.LOGE(tag, "parseJsonError: ", e);
                }

                if (isfail) {
                    logUtil.appendLogRequestApi("GET_TOKEN_TRANSACTION Exception(parse json or from server):" + msgError);
                    // Server or parse errors are logged through logUtil before the dialog.
                    MyDialogShow.showDialogError(TextUtils.isEmpty(msgError) ? ActivityCardService.this.getString(R.string.error_default) : msgError, ActivityCardService.this);
                }
            }
        });
    }

    /**
     * amount fills both amount and cardValue. typeService takes the tab type, so the confirm
     * screen knows which service is being paid.
     */
    private void gotoConfirmActivity(String amountDomestic, String amountInternational,
                                     String token, String udid) {
        Intent it = new Intent(this, ActivityConfirmCardService.class);
        DataConfirmCard dataConfirm = new DataConfirmCard();
        dataConfirm.amountInternational = amountInternational;
        dataConfirm.amountDomestic = amountDomestic;
        dataConfirm.amount = amount;
        dataConfirm.mobile = mobile;
        dataConfirm.cardValue = amount;
        dataConfirm.email = email;
        dataConfirm.typeService = currTypeView;
        dataConfirm.issuer = mobileOperator;
        dataConfirm.quantity = quantity;
        dataConfirm.token = token;
        dataConfirm.udid = udid;
        it.putExtra("mp.it.DATA_CARD", dataConfirm);
        // The action log is saved before leaving for the confirm screen.
        logUtil.saveLog();
        // Request code 101 ties this call to onActivityResult.
        startActivityForResult(it, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the confirm screen closes this one. Any other result leaves the form
        // as filled, so the user can edit and pay again.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * Spinner adapter that formats amount rows. Its data field is the same list given to the
     * superclass, so changes to listCardvalue show up in both.
     */
    public class MySpinnerAdapter extends ArrayAdapter<String> {

        private List<String> data;
        LayoutInflater inflater;
        boolean isMoney = false;
        String temp = "";

        public MySpinnerAdapter(Context context, int textViewResourceId, List<String> data, boolean isMoney) {
            super(context, textViewResourceId, data);
            this.data = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.isMoney = isMoney;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, parent, false);
        }

        /**
         * convertView is not used, so each call inflates a new view. For drop-down rows the first
         * inflated view is replaced by the drop-down layout. The temp field is overwritten on
         * every call.
         */
        public View getCustomView(int position, ViewGroup parent, boolean isDropDown) {
            TextView tv = (TextView) inflater.inflate(
                    android.R.layout.simple_spinner_item, parent, false);
            temp = data.get(position);
            if (isDropDown)
                tv = (TextView) inflater.inflate(
                        android.R.layout.simple_spinner_dropdown_item, parent, false);
            // Row 0 is the prompt and is always shown as plain text, whatever isMoney is.
            if (position == 0) {
                tv.setText(temp);
            } else {
                try {
                    if (isMoney) {
                        // Amounts are shown as Utils.zenMoney output plus " VND".
                        tv.setText(Utils.zenMoney(temp) + " VND");
                    } else {
                        tv.setText(temp);
                    }
                } catch (Exception e) {
                    Utils.LOGE(tag, "zenMoney: ", e);
                    // If formatting throws, no text is set; the view only carries the raw value as
                    // its tag.
                    tv.setTag(temp);
                }

            }
            return tv;
        }
    }
}
