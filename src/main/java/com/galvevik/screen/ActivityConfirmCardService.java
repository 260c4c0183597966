/*
 * Confirmation screen shown before paying for a digital service such as a mobile top-up, a card
 * code, or a SIM or virtual card purchase. onCreate sets the layout, binds views through
 * ButterKnife, and then initData reads a DataConfirmCard from the launching intent. Depending on
 * the "from" extra and the service type, initData builds a service label and a payment description
 * and fills the summary fields. Pressing pay_now calls startPay, which requires location services.
 * It then forwards the amounts, description and card data to ActivityInsertCard and finishes this
 * screen with RESULT_OK.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.galvevik.common.DataStoreApp;
import com.galvevik.common.SaveLogController;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.MyDialogShow;
import com.galvevik.utils.MyUtils;
import com.ps.mpos.lib.core.model.DataConfirmCard;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;
import com.ps.mpos.lib.util.UtilsSystem;

import vn.mpos.pvcombank.R;

/**
 * ActivityConfirmCardService for Service thanh toan tra truoc sau, the, sim, visa
 * Nap tien cho dich vu so
 */
public class ActivityConfirmCardService extends Activity {

    String tag = "ActivityConfirmCardService";
    ViewToolBar vToolBar;
    protected TextView tvService, tvMobile, tvCardValue, tvEmail, tvMobileOperator, tvTitleMobile,
            tvAmountInternational, tvAmountDomestic;
    protected View vMobileOperator, vEmail;
    /**
     * Service label built in initData; it is shown on screen and copied into
     * dataCard.nameTypeService when payment starts.
     */
    String typeService;
    /**
     * Read from the intent in initData; stays null if the extra is absent, in which case no other
     * field is filled.
     */
    DataConfirmCard dataCard;
    /**
     * Payment description passed to the next screen; built in initData as a service tag plus, for
     * top-up and card-code flows, "-" and the mobile number.
     */
    String description;
    SaveLogController logUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_card_service);
        // Orientation follows the stored landscape preference before any view work happens.
        MyUtils.setRequestedOrientation(this, new DataStoreApp(this).getIsLandscape());
        // Must follow setContentView, because the generated binding searches the window for the
        // views that initData uses.
        ButterKnife.bind(this);
        vToolBar = new ViewToolBar(this, findViewById(R.id.container));
        vToolBar.showTextTitle(getString(R.string.PAYMENT_CONFIRM_PAYMENT_TITLE));
        vToolBar.showButtonBack(true);
        logUtil = new SaveLogController(this);
        logUtil.appendLogAction("--------- IN SCREEN CONFIRM-CARD-SERVICE ---------");

        // Runs last, since it writes to views that ButterKnife.bind has just assigned.
        initData();
    }

    /**
     * Method init view cho 3 case: postpay; prepay, sim, visa va buy card
     */
    private void initData() {
        String service = "";
        boolean addMobile = true;
        // The card data arrives as a Serializable extra under "mp.it.DATA_CARD"; startPay sends
        // the same object on under that key.
        dataCard = (DataConfirmCard) getIntent().getSerializableExtra("mp.it.DATA_CARD");
        // Without card data there is nothing to confirm, so an error dialog is shown and no views
        // are filled.
        if (dataCard == null) {
            logUtil.appendLogResponse(">>error: data receiver");
            MyDialogShow.showDialogErrorFinish(getString(R.string.error_default), this);
            return;
        }
        logUtil.appendLogResponse("data.typeService:" + dataCard.typeService);
        String from = getIntent().getStringExtra("from");
        // The "from" extra picks one of three flows. The card-order and utility flows leave the
        // description empty and never append the mobile; all other callers use the top-up or
        // card-code tags.
        if ("FragmentOrderCardTW".equals(from)) {
            // step select card
            switch (dataCard.typeService) {
                case 1:
                    // visa
                    service = getString(R.string.buy);
                    service += " " + getString(R.string.txt_buy_virtual_visa);
                    tvTitleMobile.setText(getString(R.string.mobile_number));
                    vMobileOperator.setVisibility(View.GONE);
                    break;

                case 2:
                    // sim
                    service = getString(R.string.buy);
                    service += " " + getString(R.string.txt_sim_number);
                    tvTitleMobile.setText(getString(R.string.mobile_number));
                    vMobileOperator.setVisibility(View.GONE);
                    break;

                case 3:
                    // sim data
                    service = getString(R.string.buy);
                    service += " " + getString(R.string.txt_sim_data);
                    tvTitleMobile.setText(getString(R.string.mobile_number));
                    vMobileOperator.setVisibility(View.GONE);
                    break;

                default:
                    // For an unknown type the label is a single space.
                    service += " ";
                    break;
            }
            description = "";
            addMobile = false;
        } else if ("ActivtyUtilityService".equals(from)) {
            // utility service
            service = dataCard.nameTypeService + " ";
            description = "";
            tvTitleMobile.setText(getString(R.string.service_code));
            vMobileOperator.setVisibility(View.GONE);
            addMobile = false;
        } else {
            // step select card
            switch (dataCard.typeService) {
                // Prepaid and postpaid differ only in label and tag; for example prepaid with
                // mobile M gives the description "SERVICE-PREPAID-M".
                case ConstantsPay.SHOW_VIEW_PRE_PAY:
                    service = getString(R.string.topup);
                    service += " " + getString(R.string.prepay).toLowerCase();
                    description = "SERVICE-PREPAID";
                    tvTitleMobile.setText(getString(R.string.mobile_number_receiver));
                    vMobileOperator.setVisibility(View.GONE);
                    break;

                case ConstantsPay.SHOW_VIEW_POST_PAY:
                    service = getString(R.string.topup);
                    service += " " + getString(R.string.postpay).toLowerCase();
                    description = "SERVICE-POSTPAID";
                    tvTitleMobile.setText(getString(R.string.mobile_number_receiver));
                    vMobileOperator.setVisibility(View.GONE);
                    break;

                case ConstantsPay.SHOW_VIEW_CARD_CODE:
                    // The label starts empty here, so it begins with a space before the
                    // capitalised card-code text; only this case shows the operator row, filled
                    // from dataCard.issuer.
                    service += " " + upperCaseFirstInString(getString(R.string.card_code));
                    description = "SERVICE-BUYCARD";
                    tvTitleMobile.setText(getString(R.string.mobile_recei_card_code));
                    vMobileOperator.setVisibility(View.VISIBLE);
                    tvMobileOperator.setText(dataCard.issuer);
                    break;

                default:
                    service += " ";
                    break;
            }
        }
        typeService = service;
        tvService.setText(typeService);
        // The mobile is shown formatted whenever present, but it is appended to the description
        // only when the flow kept addMobile true.
        if (!TextUtils.isEmpty(dataCard.mobile)) {
            tvMobile.setText(Utils.zenPhoneNumber(dataCard.mobile));
            if (addMobile)
                description += "-" + dataCard.mobile;
        }

        // Card value and both amounts are shown formatted and suffixed with "VND" only when
        // present; otherwise those fields keep their layout text.
        if (!TextUtils.isEmpty(dataCard.cardValue)) {
            tvCardValue.setText(Utils.zenMoney(dataCard.cardValue) + " " + "VND");
        }

        if (!TextUtils.isEmpty(dataCard.amountInternational)) {
            tvAmountInternational.setText(Utils.zenMoney(dataCard.amountInternational) + " " + "VND");
        }

        if (!TextUtils.isEmpty(dataCard.amountDomestic)) {
            tvAmountDomestic.setText(Utils.zenMoney(dataCard.amountDomestic) + " " + "VND");
        }

        // The email row is hidden entirely when there is no email, not left blank.
        if (!TextUtils.isEmpty(dataCard.email)) {
            tvEmail.setText(dataCard.email);
            vEmail.setVisibility(View.VISIBLE);
        } else {
            vEmail.setVisibility(View.GONE);
        }
    }

    /**
     * Capitalises the first character only; for example "card code" becomes "Card code", and null
     * or empty text is returned as it is.
     */
    String upperCaseFirstInString(String text) {
        if (!TextUtils.isEmpty(text)) {
            return text.substring(0, 1).toUpperCase() + text.substring(1);
        }
        return text;
    }

    /**
     * Called by the binding's debounced listener; only pay_now is handled.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pay_now:
                startPay();
                break;
        }
    }

    /**
     * Without location services enabled it only shows an alert and stays on this screen.
     */
    private void startPay() {
        if (!UtilsSystem.checkIsEnableGps(this)) {
            UtilsSystem.buildAlertMessageNoGps(this, getString(R.string.ALERT_LOCATION_SERVICE_ANDROID_MSG));
        } else {
            // The on-screen label goes back into the card data, so the next screen receives it
            // with the serialized object.
            dataCard.nameTypeService = typeService;
            // Clears the stored TKL2 preference before a new card read starts.
            PrefLibTV.setTKL2(this, "");
            Intent intent = new Intent(this, ActivityInsertCard.class);
            intent.putExtra("mp.it.V_UDID", dataCard.udid);
            intent.putExtra("mp.it.V_TRX_TYPE", "2");
            // Audio card readers are charged the domestic amount, and other readers get
            // dataCard.amount; both specific amounts are also sent separately.
            intent.putExtra("mp.it.V_AMOUNT", PrefLibTV.getFlagDevices(this) == ConstantsPay.DEVICE_AUDIO ? dataCard.amountDomestic : dataCard.amount);
            intent.putExtra("mp.it.V_AMOUNT_INTERNATIONAL", dataCard.amountInternational);
            intent.putExtra("mp.it.V_AMOUNT_DOMESTIC", dataCard.amountDomestic);
            intent.putExtra("mp.it.V_DESCRIPTION", description);
            intent.putExtra("mp.it.DATA_CARD", dataCard);
            // Writes out the log collected on this screen before leaving it.
            logUtil.saveLog();
            startActivity(intent);

            // RESULT_OK tells the caller that payment was started, and finish removes this screen
            // from the back stack.
            setResult(RESULT_OK);
            finish();
        }
    }
}
