/*
 * Binds ActivityNewsDetail's reload view and sends clicks on button1 to the activity's onClick
 * through a debouncing listener. The constructor locates both views in the source tree. unbind
 * nulls the field, removes the listener and drops the stored button reference; calling it twice
 * throws.
 */
package com.galvevik.screen;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class ActivityNewsDetail_ViewBinding implements Unbinder {
  private ActivityNewsDetail target;

  /**
   * Kept only so that unbind can detach the click listener it attached.
   */
  private View button1View;

  public ActivityNewsDetail_ViewBinding(ActivityNewsDetail target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActivityNewsDetail_ViewBinding(final ActivityNewsDetail target, View source) {
    this.target = target;

    View view;
    target.vReload = Utils.findRequiredView(source, R.id.reload, "field 'vReload'");
    view = Utils.findRequiredView(source, R.id.button1, "method 'onClick'");
    button1View = view;
    // ButterKnife's debouncing listener ignores a second click that arrives before the first has
    // been handled, so getDetail is not started twice by one double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ActivityNewsDetail target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vReload = null;

    button1View.setOnClickListener(null);
    button1View = null;
  }
}
