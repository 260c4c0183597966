/*
 * Fills FragmentWebview's three view fields from the inflated layout and routes button_reload taps
 * to the fragment's onClick. Taps go through a debouncing listener, so a quick double tap triggers
 * one reload. Each required lookup throws if its id is missing or has the wrong type. unbind nulls
 * the fields, detaches the click listener and may be called only once.
 */
package com.galvevik.screen;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class FragmentWebview_ViewBinding implements Unbinder {
  private FragmentWebview target;

  private View buttonReloadView;

  @UiThread
  public FragmentWebview_ViewBinding(final FragmentWebview target, View source) {
    this.target = target;

    View view;
    target.vReload = Utils.findRequiredView(source, R.id.reload, "field 'vReload'");
    target.pgb = Utils.findRequiredViewAsType(source, R.id.progressBar1, "field 'pgb'", ProgressBar.class);
    target.wv = Utils.findRequiredViewAsType(source, R.id.webView1, "field 'wv'", WebView.class);
    // The reload button is kept only here, not on the fragment, so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.button_reload, "method 'onClick'");
    buttonReloadView = view;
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
    FragmentWebview target = this.target;
    // A second unbind throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vReload = null;
    target.pgb = null;
    target.wv = null;

    buttonReloadView.setOnClickListener(null);
    buttonReloadView = null;
  }
}
