/*
 * Adds debouncing click listeners to the support-pay, support-service and support-other views, and
 * each listener calls FragmentSupports.onClick. No fragment fields are set, so unbind only clears
 * target and removes the three listeners. The references kept here are the only way back to those
 * views.
 */
package com.galvevik.screen;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class FragmentSupports_ViewBinding implements Unbinder {
  /**
   * The listeners capture the constructor's final parameter rather than this field, so clearing it
   * does not stop them; removing the listeners does.
   */
  private FragmentSupports target;

  private View supportPayView;
  private View supportServiceView;
  private View supportOtherView;

  public FragmentSupports_ViewBinding(final FragmentSupports target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.support_pay, "method 'onClick'");
    supportPayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.support_service, "method 'onClick'");
    supportServiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.support_other, "method 'onClick'");
    supportOtherView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // Throws on a second call, before the already-null view fields are touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    supportPayView.setOnClickListener(null);
    supportPayView = null;
    supportServiceView.setOnClickListener(null);
    supportServiceView = null;
    supportOtherView.setOnClickListener(null);
    supportOtherView = null;
  }
}
