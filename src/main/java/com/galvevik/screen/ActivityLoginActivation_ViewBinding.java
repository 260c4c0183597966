/*
 * Binds ActivityLoginActivation's three EditText fields to views found by id and sends clicks on
 * the continue and cancel buttons to the activity's onClick. The two button views are kept so
 * unbind can detach their listeners, and unbind works only once because it clears target and
 * throws on a second call.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class ActivityLoginActivation_ViewBinding implements Unbinder {
  private ActivityLoginActivation target;

  private View viewCancel;

  private View viewContinue;

  public ActivityLoginActivation_ViewBinding(ActivityLoginActivation target) {
    // With no view given, the activity's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  public ActivityLoginActivation_ViewBinding(final ActivityLoginActivation target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing, naming the field in the message.
    target.edtActivationCode = Utils.findRequiredViewAsType(source, R.id.user_active_code, "field 'edtActivationCode'", EditText.class);
    target.edtUserPin = Utils.findRequiredViewAsType(source, R.id.user_pin, "field 'edtUserPin'", EditText.class);
    target.edtReUserPin = Utils.findRequiredViewAsType(source, R.id.user_pin_b, "field 'edtReUserPin'", EditText.class);
    view = Utils.findRequiredView(source, R.id.bcontinue, "method 'onClick'");
    viewContinue = view;
    // DebouncingOnClickListener ignores rapid repeat taps, so one quick double tap on continue
    // calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bcancel, "method 'onClick'");
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ActivityLoginActivation target = this.target;
    // target doubles as the bound flag: null means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edtActivationCode = null;
    target.edtUserPin = null;
    target.edtReUserPin = null;

    // Removing the listeners stops the views from holding a reference to the activity.
    viewContinue.setOnClickListener(null);
    viewContinue = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
  }
}
