package com.galvevik.screen;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

/**
 * Both clear and v_continue call onClick, so the handler must tell them apart by view id. Every
 * view is required, so a missing id throws during binding.
 */
public class Signature_ViewBinding implements Unbinder {
  private Signature target;

  private View clearView;

  private View vContinueView;

  @UiThread
  public Signature_ViewBinding(Signature target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Signature_ViewBinding(final Signature target, View source) {
    this.target = target;

    View view;
    target.tvAmount = Utils.findRequiredViewAsType(source, R.id.amount, "field 'tvAmount'", TextView.class);
    target.tvHolderName = Utils.findRequiredViewAsType(source, R.id.tv_holder_name, "field 'tvHolderName'", TextView.class);
    target.tvAppLabelPan = Utils.findRequiredViewAsType(source, R.id.tv_applicationlabel_pan, "field 'tvAppLabelPan'", TextView.class);
    view = Utils.findRequiredView(source, R.id.clear, "method 'onClick'");
    clearView = view;
    // The debouncing listener ignores taps that arrive before the previous click's reset runs. A
    // double tap therefore calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.v_continue, "method 'onClick'");
    vContinueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Signature target = this.target;
    // unbind may run only once. A second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvAmount = null;
    target.tvHolderName = null;
    target.tvAppLabelPan = null;

    // Both listeners are cleared so the buttons no longer hold the activity after unbinding.
    clearView.setOnClickListener(null);
    clearView = null;
    vContinueView.setOnClickListener(null);
    vContinueView = null;
  }
}
