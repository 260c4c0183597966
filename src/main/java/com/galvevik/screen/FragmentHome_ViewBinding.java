/*
 * Binds FragmentHome's layout. The three optional entry views are stored in the fragment's fields
 * so initView can show or hide them. Five views in all, including start payment and sales history,
 * send clicks through a debouncing listener to FragmentHome.onClick. All five are kept here so
 * unbind can remove their listeners; unbind also sets the three fragment fields to null and throws
 * if it is called twice.
 */
package com.galvevik.screen;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class FragmentHome_ViewBinding implements Unbinder {
  private FragmentHome target;

  /**
   * Held so their listeners can be removed later; start payment and sales history have no fragment
   * field, so they can only be reached from here.
   */
  private View vServiceLinkView;
  private View vInstallmentView;
  private View vOrderPayView;
  private View startPaymentView;
  private View salesHistoryView;

  public FragmentHome_ViewBinding(final FragmentHome target, View source) {
    this.target = target;

    View view;
    // No cast is needed because the fragment's fields are declared as plain View.
    view = Utils.findRequiredView(source, R.id.v_service_link, "field 'vServiceLink' and method 'onClick'");
    target.vServiceLink = view;
    vServiceLinkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.v_installment, "field 'vInstallment' and method 'onClick'");
    target.vInstallment = view;
    vInstallmentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.v_order_pay, "field 'vOrderPay' and method 'onClick'");
    target.vOrderPay = view;
    vOrderPayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // A listener only, so the description names just the method.
    view = Utils.findRequiredView(source, R.id.start_payment, "method 'onClick'");
    startPaymentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.sales_history, "method 'onClick'");
    salesHistoryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    FragmentHome target = this.target;
    // If unbind ran twice, the second call would call setOnClickListener on view fields that are
    // already null; clearing target first turns that into a clear IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vServiceLink = null;
    target.vInstallment = null;
    target.vOrderPay = null;

    // Each listener captures the fragment, so removing it stops the views from keeping the
    // fragment reachable.
    vServiceLinkView.setOnClickListener(null);
    vServiceLinkView = null;
    vInstallmentView.setOnClickListener(null);
    vInstallmentView = null;
    vOrderPayView.setOnClickListener(null);
    vOrderPayView = null;
    startPaymentView.setOnClickListener(null);
    startPaymentView = null;
    salesHistoryView.setOnClickListener(null);
    salesHistoryView = null;
  }
}
