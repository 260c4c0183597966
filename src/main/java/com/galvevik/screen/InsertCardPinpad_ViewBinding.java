/*
 * Fills four view fields of InsertCardPinpad from its layout. Each lookup throws if its id is
 * missing or the view has a different type. unbind sets every field back to null and may be called
 * only once.
 */
package com.galvevik.screen;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class InsertCardPinpad_ViewBinding implements Unbinder {
  private InsertCardPinpad target;

  @UiThread
  public InsertCardPinpad_ViewBinding(InsertCardPinpad target) {
    // Uses the window's decor view as the root, so the activity's content must be set before this
    // constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InsertCardPinpad_ViewBinding(InsertCardPinpad target, View source) {
    this.target = target;

    target.imvAudio = Utils.findRequiredViewAsType(source, R.id.imv_wait_card, "field 'imvAudio'", ImageView.class);
    target.imvPinpad = Utils.findRequiredViewAsType(source, R.id.imv_wait_server, "field 'imvPinpad'", ImageView.class);
    target.tvBattery = Utils.findRequiredViewAsType(source, R.id.tv_battery, "field 'tvBattery'", TextView.class);
    target.tvPercent = Utils.findRequiredViewAsType(source, R.id.tv_percen, "field 'tvPercent'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InsertCardPinpad target = this.target;
    // A second unbind throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imvAudio = null;
    target.imvPinpad = null;
    target.tvBattery = null;
    target.tvPercent = null;
  }
}
