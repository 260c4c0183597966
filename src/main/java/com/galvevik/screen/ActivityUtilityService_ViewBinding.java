/*
 * Binds the views of ActivityUtilityService's layout into its fields and routes clicks on play_now
 * and imv_capture to its onClick. ButterKnife.bind in onCreate creates it, so the fields are set
 * before initView runs. unbind reverses this by nulling the fields and removing the listeners.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class ActivityUtilityService_ViewBinding implements Unbinder {
  private ActivityUtilityService target;

  private View viewCapture;

  private View viewPlayNow;

  public ActivityUtilityService_ViewBinding(ActivityUtilityService target) {
    // Uses the window's decor view as the root, so all four views and both buttons must exist in
    // the activity's content, or findRequiredView throws.
    this(target, target.getWindow().getDecorView());
  }

  public ActivityUtilityService_ViewBinding(final ActivityUtilityService target, View source) {
    this.target = target;

    View view;
    target.edtOrderCode = Utils.findRequiredViewAsType(source, R.id.edt_order_code, "field 'edtOrderCode'", EditText.class);
    target.edtEmail = Utils.findRequiredViewAsType(source, R.id.edt_email, "field 'edtEmail'", EditText.class);
    target.spnServices = Utils.findRequiredViewAsType(source, R.id.spn_services, "field 'spnServices'", Spinner.class);
    target.spnSupplier = Utils.findRequiredViewAsType(source, R.id.spn_supplier, "field 'spnSupplier'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.play_now, "method 'onClick'");
    viewPlayNow = view;
    // ButterKnife's debouncing listener drops a repeat click that arrives before the previous one
    // has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.imv_capture, "method 'onClick'");
    viewCapture = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ActivityUtilityService target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edtOrderCode = null;
    target.edtEmail = null;
    target.spnServices = null;
    target.spnSupplier = null;

    viewPlayNow.setOnClickListener(null);
    viewPlayNow = null;
    viewCapture.setOnClickListener(null);
    viewCapture = null;
  }
}
