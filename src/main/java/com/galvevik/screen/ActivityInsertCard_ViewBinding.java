/*
 * Looks up fifteen views of ActivityInsertCard by id and assigns them to its fields, searching
 * under the window's decor view unless another root is given. Only the retry-connect text view
 * gets a debounced click listener, which forwards to the activity's onClick. unbind nulls all
 * fifteen fields and detaches that listener.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class ActivityInsertCard_ViewBinding implements Unbinder {
  /**
   * Null after unbind, so a second unbind then throws.
   */
  private ActivityInsertCard target;

  /**
   * Same object as target.tvRetryConnectDevice. It is held here so unbind can remove its listener
   * after the activity's field has been nulled.
   */
  private View viewRetryConnect;

  public ActivityInsertCard_ViewBinding(ActivityInsertCard target) {
    // The activity's layout must be set before this runs, since every id is searched under the
    // decor view.
    this(target, target.getWindow().getDecorView());
  }

  public ActivityInsertCard_ViewBinding(final ActivityInsertCard target, View source) {
    this.target = target;

    View view;
    // A missing id, or a view of another type, makes binding fail with an exception that names the
    // quoted field.
    target.imvWaitCard = Utils.findRequiredViewAsType(source, R.id.imv_wait_card, "field 'imvWaitCard'", ImageView.class);
    target.imvWaitServer = Utils.findRequiredViewAsType(source, R.id.imv_wait_server, "field 'imvWaitServer'", ImageView.class);
    target.tvNote = Utils.findRequiredViewAsType(source, R.id.tv_note, "field 'tvNote'", TextView.class);
    target.tvSelectDevice = Utils.findRequiredViewAsType(source, R.id.tv_device, "field 'tvSelectDevice'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_retry_connect, "field 'tvRetryConnectDevice' and method 'onClick'");
    target.tvRetryConnectDevice = Utils.castView(view, R.id.tv_retry_connect, "field 'tvRetryConnectDevice'", TextView.class);
    viewRetryConnect = view;
    // Each tap reaches the activity's onClick with the tapped view, so onClick has to tell views
    // apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tvBattery = Utils.findRequiredViewAsType(source, R.id.tv_battery, "field 'tvBattery'", TextView.class);
    target.tvPercent = Utils.findRequiredViewAsType(source, R.id.tv_percen, "field 'tvPercent'", TextView.class);
    target.tsStage = Utils.findRequiredViewAsType(source, R.id.ts_stage, "field 'tsStage'", TextSwitcher.class);
    target.tvAmountInput = Utils.findRequiredViewAsType(source, R.id.tv_amount_input, "field 'tvAmountInput'", TextView.class);
    target.tvAmountDiscount = Utils.findRequiredViewAsType(source, R.id.tv_amount_discount, "field 'tvAmountDiscount'", TextView.class);
    target.tvAmountPay = Utils.findRequiredViewAsType(source, R.id.tv_amount_pay, "field 'tvAmountPay'", TextView.class);
    target.tvPowerBy = Utils.findRequiredViewAsType(source, R.id.tv_power_by, "field 'tvPowerBy'", TextView.class);
    // The view with id v_space_amount must be a TextView in the layout, or this cast fails at bind
    // time.
    target.tvSpaceAmount = Utils.findRequiredViewAsType(source, R.id.v_space_amount, "field 'tvSpaceAmount'", TextView.class);
    target.tbRowInput = Utils.findRequiredViewAsType(source, R.id.row_input, "field 'tbRowInput'", TableRow.class);
    target.tbRowDiscount = Utils.findRequiredViewAsType(source, R.id.row_discount, "field 'tbRowDiscount'", TableRow.class);
  }

  @Override
  public void unbind() {
    ActivityInsertCard target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a repeated unbind throws instead of touching the
    // activity again.
    this.target = null;

    target.imvWaitCard = null;
    target.imvWaitServer = null;
    target.tvNote = null;
    target.tvSelectDevice = null;
    target.tvRetryConnectDevice = null;
    target.tvBattery = null;
    target.tvPercent = null;
    target.tsStage = null;
    target.tvAmountInput = null;
    target.tvAmountDiscount = null;
    target.tvAmountPay = null;
    target.tvPowerBy = null;
    target.tvSpaceAmount = null;
    target.tbRowInput = null;
    target.tbRowDiscount = null;

    // The listener captures target, so it is detached here to stop taps reaching the activity
    // after unbind.
    viewRetryConnect.setOnClickListener(null);
    viewRetryConnect = null;
  }
}
