/*
 * Binds ActivityLogin's views by id. tvVersion, tvRegister and vPinpad are each stored in a field
 * and also get a click listener, edtUserId, edtUserPin, tvSelectDevice, vAudio and vSplash are
 * stored only, and log_in and v_help get only a listener. Every listener forwards to the
 * activity's single onClick, which tells the views apart by id. Views that have listeners are kept
 * in this class so unbind can detach them after nulling the activity's fields.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class ActivityLogin_ViewBinding implements Unbinder {
  private ActivityLogin target;

  private View viewVersion;

  private View viewRegisterMerchant;

  private View viewPinpad;

  private View viewLogIn;

  private View viewHelp;

  public ActivityLogin_ViewBinding(ActivityLogin target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActivityLogin_ViewBinding(final ActivityLogin target, View source) {
    this.target = target;

    View view;
    // The description names both the field and the method, so the exception thrown for a missing
    // id identifies both uses.
    view = Utils.findRequiredView(source, R.id.version, "field 'tvVersion' and method 'onClick'");
    // castView throws if the view found is not a TextView, with the field named in the message.
    target.tvVersion = Utils.castView(view, R.id.version, "field 'tvVersion'", TextView.class);
    viewVersion = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.register_merchant, "field 'tvRegister' and method 'onClick'");
    target.tvRegister = Utils.castView(view, R.id.register_merchant, "field 'tvRegister'", TextView.class);
    viewRegisterMerchant = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.edtUserId = Utils.findRequiredViewAsType(source, R.id.user_id, "field 'edtUserId'", EditText.class);
    target.edtUserPin = Utils.findRequiredViewAsType(source, R.id.user_pin, "field 'edtUserPin'", EditText.class);
    target.tvSelectDevice = Utils.findRequiredViewAsType(source, R.id.tv_select_device, "field 'tvSelectDevice'", TextView.class);
    // vAudio is stored without a click listener, unlike vPinpad.
    target.vAudio = Utils.findRequiredView(source, R.id.v_audio, "field 'vAudio'");
    view = Utils.findRequiredView(source, R.id.v_pinpad, "field 'vPinpad' and method 'onClick'");
    target.vPinpad = view;
    viewPinpad = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.vSplash = Utils.findRequiredView(source, R.id.v_splash, "field 'vSplash'");
    // log_in has no field on the activity; only its listener is kept here so it can be removed
    // later.
    view = Utils.findRequiredView(source, R.id.log_in, "method 'onClick'");
    viewLogIn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.v_help, "method 'onClick'");
    viewHelp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ActivityLogin target = this.target;
    // Calling unbind twice throws, because target was set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The activity's fields are nulled so its views are not reached through them after unbinding.
    target.tvVersion = null;
    target.tvRegister = null;
    target.edtUserId = null;
    target.edtUserPin = null;
    target.tvSelectDevice = null;
    target.vAudio = null;
    target.vPinpad = null;
    target.vSplash = null;

    // Each stored view loses its listener, ending the reference the listener held to the activity.
    viewVersion.setOnClickListener(null);
    viewVersion = null;
    viewRegisterMerchant.setOnClickListener(null);
    viewRegisterMerchant = null;
    viewPinpad.setOnClickListener(null);
    viewPinpad = null;
    viewLogIn.setOnClickListener(null);
    viewLogIn = null;
    viewHelp.setOnClickListener(null);
    viewHelp = null;
  }
}
