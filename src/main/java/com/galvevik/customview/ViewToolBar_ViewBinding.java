/*
 * Assigns ViewToolBar's toolbar and tvTitleBar from views found by id in source, and clears them
 * on unbind. findRequiredViewAsType throws if a view is missing or has another type, naming the
 * quoted field in its message.
 */
package com.galvevik.customview;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class ViewToolBar_ViewBinding implements Unbinder {
  private ViewToolBar target;

  public ViewToolBar_ViewBinding(ViewToolBar target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.ll_toolbar, "field 'toolbar'", Toolbar.class);
    target.tvTitleBar = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'tvTitleBar'", TextView.class);
  }

  @Override
  public void unbind() {
    ViewToolBar target = this.target;
    // Unbinding works only once, because target is cleared here and a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tvTitleBar = null;
  }
}
