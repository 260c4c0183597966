/*
 * Binds the confirmation screen's summary views into an ActivityConfirmCardService instance and
 * sends pay_now clicks to its onClick. The constructor finds each view by id in the root, assigns
 * the activity's fields, and keeps the pay button for later cleanup. unbind clears those fields,
 * detaches the listener and may run only once.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class ActivityConfirmCardService_ViewBinding implements Unbinder {
    /**
     * Bound activity; nulled by unbind to mark the bindings as released.
     */
    private ActivityConfirmCardService target;

    /**
     * The pay button has no field in the activity, so this is the only reference that unbind can
     * use to remove its listener.
     */
    private View viewPayNow;

    public ActivityConfirmCardService_ViewBinding(ActivityConfirmCardService target) {
        // Searches the window decor view, so the activity's layout must already be set, as
        // onCreate does before ButterKnife.bind.
        this(target, target.getWindow().getDecorView());
    }

    public ActivityConfirmCardService_ViewBinding(final ActivityConfirmCardService target, View source) {
        this.target = target;

        View view;
        // Any missing id throws IllegalStateException here, naming the field, instead of leaving a
        // null that initData would hit later.
        target.vMobileOperator = Utils.findRequiredView(source, R.id.v_mobile_operator, "field 'vMobileOperator'");
        target.vEmail = Utils.findRequiredView(source, R.id.v_email, "field 'vEmail'");
        // The typed lookup casts each view to TextView and fails if the layout holds another
        // class.
        target.tvService = Utils.findRequiredViewAsType(source, R.id.tv_service, "field 'tvService'", TextView.class);
        target.tvMobile = Utils.findRequiredViewAsType(source, R.id.tv_mobile, "field 'tvMobile'", TextView.class);
        target.tvCardValue = Utils.findRequiredViewAsType(source, R.id.tv_card_value, "field 'tvCardValue'", TextView.class);
        target.tvEmail = Utils.findRequiredViewAsType(source, R.id.tv_email, "field 'tvEmail'", TextView.class);
        target.tvMobileOperator = Utils.findRequiredViewAsType(source, R.id.tv_mobile_operator, "field 'tvMobileOperator'", TextView.class);
        target.tvTitleMobile = Utils.findRequiredViewAsType(source, R.id.tv_title_mobile, "field 'tvTitleMobile'", TextView.class);
        target.tvAmountInternational = Utils.findRequiredViewAsType(source, R.id.tv_amount_international, "field 'tvAmountInternational'", TextView.class);
        target.tvAmountDomestic = Utils.findRequiredViewAsType(source, R.id.tv_amount_domestic, "field 'tvAmountDomestic'", TextView.class);
        view = Utils.findRequiredView(source, R.id.pay_now, "method 'onClick'");
        viewPayNow = view;
        // Debounced so a rapid second tap cannot call onClick, and so startPay, twice within one
        // frame.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        ActivityConfirmCardService target = this.target;
        // A second unbind throws, because the target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Dropping the view fields stops the activity holding on to its view hierarchy after
        // unbind.
        target.vMobileOperator = null;
        target.vEmail = null;
        target.tvService = null;
        target.tvMobile = null;
        target.tvCardValue = null;
        target.tvEmail = null;
        target.tvMobileOperator = null;
        target.tvTitleMobile = null;
        target.tvAmountInternational = null;
        target.tvAmountDomestic = null;

        // Removing the listener breaks the button's link back to the activity through the captured
        // target.
        viewPayNow.setOnClickListener(null);
        viewPayNow = null;
    }
}
