/*
 * Binds ActivityInstallment's two spinners and routes debounced taps on btn_continue, which has no
 * field, to the activity's onClick. unbind nulls the spinner fields and detaches the button's
 * listener, and it throws if called a second time.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class ActivityInstallment_ViewBinding implements Unbinder {
  private ActivityInstallment target;

  /**
   * Kept only here, since the activity has no field for the continue button; this lets unbind
   * still reach it.
   */
  private View viewBtnContinue;

  public ActivityInstallment_ViewBinding(ActivityInstallment target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActivityInstallment_ViewBinding(final ActivityInstallment target, View source) {
    this.target = target;

    View view;
    target.spnBank = Utils.findRequiredViewAsType(source, R.id.spn_bank, "field 'spnBank'", Spinner.class);
    target.spnMonth = Utils.findRequiredViewAsType(source, R.id.spn_month, "field 'spnMonth'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.btn_continue, "method 'onClick'");
    viewBtnContinue = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ActivityInstallment target = this.target;
    // target is cleared before the fields, so a repeated unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spnBank = null;
    target.spnMonth = null;

    viewBtnContinue.setOnClickListener(null);
    viewBtnContinue = null;
  }
}
