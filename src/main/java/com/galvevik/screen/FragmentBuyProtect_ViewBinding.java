/*
 * Connects FragmentBuyProtect's two clickable views to its onClick method and later detaches them.
 * The constructor looks up v_car and v_moto in the inflated view, keeps them in fields and gives
 * each one a debouncing listener that forwards the tapped view to target.onClick. unbind clears
 * the target and both listeners, and it may run only once.
 */
package com.galvevik.screen;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class FragmentBuyProtect_ViewBinding implements Unbinder {
  private FragmentBuyProtect target;

  private View vCar;

  private View vMoto;

  public FragmentBuyProtect_ViewBinding(final FragmentBuyProtect target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is not in source, and the text names the bound method in
    // that error.
    view = Utils.findRequiredView(source, R.id.v_car, "method 'onClick'");
    vCar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.v_moto, "method 'onClick'");
    vMoto = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // A second call to unbind throws instead of passing silently, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    vCar.setOnClickListener(null);
    vCar = null;
    vMoto.setOnClickListener(null);
    vMoto = null;
  }
}
