/*
 * Connects the views of an ActivitySubLogin layout to its fields and sends clicks on the cancel
 * and login buttons to the activity's onClick. Required-view lookups fail at once if an ID is
 * missing from the layout. unbind undoes this by clearing the fields and listeners, and it can run
 * only once.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class ActivitySubLogin_ViewBinding implements Unbinder {
  private ActivitySubLogin target;

  private View btnCancelView;
  private View loginView;

  /**
   * Uses the window's decor view as the root for every lookup.
   */
  public ActivitySubLogin_ViewBinding(ActivitySubLogin target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActivitySubLogin_ViewBinding(final ActivitySubLogin target, View source) {
    this.target = target;

    View view;
    target.edtUserId = Utils.findRequiredViewAsType(source, R.id.user_id, "field 'edtUserId'", EditText.class);
    target.edtUserPin = Utils.findRequiredViewAsType(source, R.id.user_pin, "field 'edtUserPin'", EditText.class);
    target.tvSelectDevice = Utils.findRequiredViewAsType(source, R.id.tv_select_device, "field 'tvSelectDevice'", TextView.class);
    target.vHelp = Utils.findRequiredViewAsType(source, R.id.v_help, "field 'vHelp'", LinearLayout.class);
    target.vDevices = Utils.findRequiredView(source, R.id.v_device, "field 'vDevices'");
    target.vRegister = Utils.findRequiredView(source, R.id.v_register, "field 'vRegister'");
    target.vSpace = Utils.findRequiredView(source, R.id.v_space, "field 'vSpace'");
    target.vSplash = Utils.findRequiredView(source, R.id.v_splash, "field 'vSplash'");
    // One lookup serves both the btnCancel field and its click listener.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onClick'");
    target.btnCancel = Utils.castView(view, R.id.btn_cancel, "field 'btnCancel'", Button.class);
    btnCancelView = view;
    // Debounced listener, so rapid repeat taps do not call onClick several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The login button gets only a listener; the activity keeps no field for it, so the view is
    // held here only so unbind can detach it.
    view = Utils.findRequiredView(source, R.id.log_in, "method 'onClick'");
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ActivitySubLogin target = this.target;
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edtUserId = null;
    target.edtUserPin = null;
    target.tvSelectDevice = null;
    target.vHelp = null;
    target.vDevices = null;
    target.vRegister = null;
    target.vSpace = null;
    target.vSplash = null;
    target.btnCancel = null;

    // Listeners are removed so the views no longer hold references back to the activity.
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    loginView.setOnClickListener(null);
    loginView = null;
  }
}
