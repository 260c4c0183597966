/*
 * Looks up three required views in a source view tree and stores them in ActivityMain's fields,
 * then sets those fields back to null on unbind. The one-argument constructor uses the activity's
 * window decor view as the source, so the activity's content must already be set when it runs. The
 * binding can be cleared only once: a second unbind finds target null and throws.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class ActivityMain_ViewBinding implements Unbinder {
  private ActivityMain target;

  public ActivityMain_ViewBinding(ActivityMain target) {
    // The decor view holds the whole window hierarchy, so every id below is searched from the top
    // of the window.
    this(target, target.getWindow().getDecorView());
  }

  public ActivityMain_ViewBinding(ActivityMain target, View source) {
    this.target = target;

    // ButterKnife throws here if an id is missing or the view is not of the requested class, so a
    // layout change fails at bind time rather than later.
    target.vTopMenu = Utils.findRequiredViewAsType(source, R.id.v_top_menu, "field 'vTopMenu'", LinearLayout.class);
    target.imvIntegrated = Utils.findRequiredViewAsType(source, R.id.imv_logo_integrated, "field 'imvIntegrated'", ImageView.class);
    target.tvIntegrated = Utils.findRequiredViewAsType(source, R.id.tv_name_integrated, "field 'tvIntegrated'", TextView.class);
  }

  @Override
  public void unbind() {
    ActivityMain target = this.target;
    // Nulling target first makes every later unbind hit this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vTopMenu = null;
    target.imvIntegrated = null;
    target.tvIntegrated = null;
  }
}
