/*
 * Wires the card-service screen's views into an ActivityCardService instance and routes clicks on
 * four of them to the activity's onClick. The constructor looks up every view by resource id in
 * the given root, stores it in the activity's fields, and keeps its own reference to each
 * clickable view. unbind reverses this once: it clears the activity's fields, detaches the
 * listeners and drops the references, so it must not be called twice.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galvevik.customview.AmountEditText;
import com.galvevik.customview.PhoneNumberEditText;

import vn.mpos.pvcombank.R;

public class ActivityCardService_ViewBinding implements Unbinder {
    /**
     * Activity being bound; set to null by unbind, which is how a second unbind is detected.
     */
    private ActivityCardService target;

    /**
     * Kept here only so unbind can detach the click listener; the play-now view has no activity
     * field, so this is its only reference.
     */
    private View viewPrepay;
    private View viewPostpay;
    private View viewCardCode;
    private View viewPlayNow;

    public ActivityCardService_ViewBinding(ActivityCardService target) {
        // With no root given, the whole window decor view is searched, so the activity's content
        // must already be set when this runs.
        this(target, target.getWindow().getDecorView());
    }

    public ActivityCardService_ViewBinding(final ActivityCardService target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws IllegalStateException if the id is missing from the layout; the
        // description string names the field and method so that error points at the right member.
        view = Utils.findRequiredView(source, R.id.prepay, "field 'vPrepay' and method 'onClick'");
        target.vPrepay = view;
        viewPrepay = view;
        // A debouncing listener drops extra clicks that arrive before the next frame, so a quick
        // double tap reaches onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.postpay, "field 'vPostpay' and method 'onClick'");
        target.vPostpay = view;
        viewPostpay = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.card_code, "field 'vCardCode' and method 'onClick'");
        target.vCardCode = view;
        viewCardCode = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // These container views are bound as plain View with no listener; no cast is needed.
        target.vMobile = Utils.findRequiredView(source, R.id.v_input_mobile, "field 'vMobile'");
        target.vTelco = Utils.findRequiredView(source, R.id.v_telco, "field 'vTelco'");
        target.vMoney = Utils.findRequiredView(source, R.id.v_money, "field 'vMoney'");
        target.vCardValue = Utils.findRequiredView(source, R.id.v_card, "field 'vCardValue'");
        // findRequiredViewAsType also casts, failing if the layout view is not of the given class
        // (for example if edt_money is not an AmountEditText).
        target.tvInputMobile = Utils.findRequiredViewAsType(source, R.id.tv_input_mobile, "field 'tvInputMobile'", TextView.class);
        target.tvTitleAmount = Utils.findRequiredViewAsType(source, R.id.tv_title_amount, "field 'tvTitleAmount'", TextView.class);
        target.edtEmail = Utils.findRequiredViewAsType(source, R.id.edt_email, "field 'edtEmail'", EditText.class);
        target.edtMoney = Utils.findRequiredViewAsType(source, R.id.edt_money, "field 'edtMoney'", AmountEditText.class);
        target.edtMobile = Utils.findRequiredViewAsType(source, R.id.edt_mobile, "field 'edtMobile'", PhoneNumberEditText.class);
        target.spnTelco = Utils.findRequiredViewAsType(source, R.id.spn_telco, "field 'spnTelco'", Spinner.class);
        target.spnCardValue = Utils.findRequiredViewAsType(source, R.id.spn_card_value, "field 'spnCardValue'", Spinner.class);
        // Bound for its click only, so it is stored here and not in the activity.
        view = Utils.findRequiredView(source, R.id.play_now, "method 'onClick'");
        viewPlayNow = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        ActivityCardService target = this.target;
        // Guards against a second unbind; the target has already been released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.vPrepay = null;
        target.vPostpay = null;
        target.vCardCode = null;
        target.vMobile = null;
        target.vTelco = null;
        target.vMoney = null;
        target.vCardValue = null;
        target.tvInputMobile = null;
        target.tvTitleAmount = null;
        target.edtEmail = null;
        target.edtMoney = null;
        target.edtMobile = null;
        target.spnTelco = null;
        target.spnCardValue = null;

        // Each listener holds the activity through the captured target, so detaching it lets the
        // activity be collected even if the views outlive it.
        viewPrepay.setOnClickListener(null);
        viewPrepay = null;
        viewPostpay.setOnClickListener(null);
        viewPostpay = null;
        viewCardCode.setOnClickListener(null);
        viewCardCode = null;
        viewPlayNow.setOnClickListener(null);
        viewPlayNow = null;
    }
}
