/*
 * Connects ActivityPaymentInfo to its layout by filling three view fields and sending clicks on
 * the void-payment and send-mail buttons to the activity's single onClick. Each button gets a
 * debouncing listener, and its view is kept in a field so that unbind can detach it. unbind nulls
 * the activity fields, removes both listeners and can run only once.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class ActivityPaymentInfo_ViewBinding implements Unbinder {
  private ActivityPaymentInfo target;

  private View voidPayView;

  private View sendMailView;

  public ActivityPaymentInfo_ViewBinding(ActivityPaymentInfo target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActivityPaymentInfo_ViewBinding(final ActivityPaymentInfo target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the btnVoidPay field and the click listener, and castView then checks
    // that the view is a Button.
    view = Utils.findRequiredView(source, R.id.void_payment, "field 'btnVoidPay' and method 'onClick'");
    target.btnVoidPay = Utils.castView(view, R.id.void_payment, "field 'btnVoidPay'", Button.class);
    voidPayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The field imvArrow is filled from the view with id log_out, and that view must be an
    // ImageView.
    target.imvArrow = Utils.findRequiredViewAsType(source, R.id.log_out, "field 'imvArrow'", ImageView.class);
    target.vTimeInclude = Utils.findRequiredView(source, R.id.time, "field 'vTimeInclude'");
    // The send-mail button gets only a listener and no activity field, so the activity tells the
    // two buttons apart by view id in onClick.
    view = Utils.findRequiredView(source, R.id.btn_send_mail, "method 'onClick'");
    sendMailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ActivityPaymentInfo target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnVoidPay = null;
    target.imvArrow = null;
    target.vTimeInclude = null;

    // Listeners are removed before the references are dropped, so the buttons stop holding
    // callbacks into the activity.
    voidPayView.setOnClickListener(null);
    voidPayView = null;
    sendMailView.setOnClickListener(null);
    sendMailView = null;
  }
}
