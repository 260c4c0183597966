/*
 * Looks up ActivityHomeEnter's views by id, under the window's decor view or a given root, and
 * writes them into the activity's fields, so the layout must already be set. The five clickable
 * views are also stored in the binder itself, because unbind nulls the activity's fields first and
 * still needs those views to detach their listeners. listEdt gathers the three edit texts a second
 * time as one list.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

/**
 * Binds ActivityHomeEnter's views to its fields. Taps on five of those views go to its onClick
 * method, and unbind undoes all of this.
 */
public class ActivityHomeEnter_ViewBinding implements Unbinder {
  /**
   * The activity being bound. unbind sets it to null, and that is how a second unbind call is
   * detected.
   */
  private ActivityHomeEnter target;

  /**
   * This field and the next four hold the views that get click listeners. They are kept so unbind
   * can detach the listeners, including the one on pay_now, which has no field in the activity.
   */
  private View viewAbove1;

  private View viewAbove2;

  private View viewLikedGoWoW;

  private View viewToggleGowow;

  private View viewPayNow;

  /**
   * Delegates with the window's decor view as the root, so every id is searched across the whole
   * window.
   */
  public ActivityHomeEnter_ViewBinding(ActivityHomeEnter target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActivityHomeEnter_ViewBinding(final ActivityHomeEnter target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception that names the quoted field when the id is
    // absent or the view has another type. A layout change therefore shows up at bind time, not as
    // a null later.
    target.edtDesc = Utils.findRequiredViewAsType(source, R.id.edt_description, "field 'edtDesc'", EditText.class);
    target.edtEmail = Utils.findRequiredViewAsType(source, R.id.edt_email, "field 'edtEmail'", EditText.class);
    target.edtGowow = Utils.findRequiredViewAsType(source, R.id.edt_acc_gowow, "field 'edtGowow'", EditText.class);
    view = Utils.findRequiredView(source, R.id.v_above1, "field 'vAbove1' and method 'onClick'");
    target.vAbove1 = view;
    viewAbove1 = view;
    // The debouncing listener drops taps that arrive before the main thread's next pass, so a fast
    // double tap calls onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.v_above2, "field 'vAbove2' and method 'onClick'");
    target.vAbove2 = view;
    viewAbove2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.v_liked_gowow, "field 'vLikedGoWoW' and method 'onClick'");
    target.vLikedGoWoW = view;
    viewLikedGoWoW = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // v_acc_gowow gets no listener, so the binder keeps no reference to it and unbind only nulls
    // the activity's field.
    target.vAccGoWoW = Utils.findRequiredView(source, R.id.v_acc_gowow, "field 'vAccGoWoW'");
    view = Utils.findRequiredView(source, R.id.toggleButton_gowow, "field 'tgbtnGowow' and method 'onClick'");
    // castView is applied to the view already found because the same object is needed both as the
    // typed field and as the raw view that holds the listener.
    target.tgbtnGowow = Utils.castView(view, R.id.toggleButton_gowow, "field 'tgbtnGowow'", ToggleButton.class);
    viewToggleGowow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.result = Utils.findRequiredViewAsType(source, R.id.result, "field 'result'", TextView.class);
    target.tvSpaceLiked = Utils.findRequiredViewAsType(source, R.id.v_space_end_liked_gowow, "field 'tvSpaceLiked'", TextView.class);
    target.tvSpaceGowow = Utils.findRequiredViewAsType(source, R.id.v_space_end_edt_gowow, "field 'tvSpaceGowow'", TextView.class);
    target.tvIntroGowow = Utils.findRequiredViewAsType(source, R.id.tv_intro_gowow, "field 'tvIntroGowow'", TextView.class);
    target.imvPencil = Utils.findRequiredViewAsType(source, R.id.ic_pencil, "field 'imvPencil'", ImageView.class);
    // pay_now only triggers onClick; the activity has no field for it.
    view = Utils.findRequiredView(source, R.id.pay_now, "method 'onClick'");
    viewPayNow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // listEdt reuses the ids of edtDesc, edtEmail and edtGowow, so it holds those same three views
    // in that order and the activity can treat them as a group.
    target.listEdt = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.edt_description, "field 'listEdt'", EditText.class), 
        Utils.findRequiredViewAsType(source, R.id.edt_email, "field 'listEdt'", EditText.class), 
        Utils.findRequiredViewAsType(source, R.id.edt_acc_gowow, "field 'listEdt'", EditText.class));
  }

  @Override
  public void unbind() {
    // target is read into a local and then cleared, so any later call hits the exception while
    // this call can still null every field.
    ActivityHomeEnter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edtDesc = null;
    target.edtEmail = null;
    target.edtGowow = null;
    target.vAbove1 = null;
    target.vAbove2 = null;
    target.vLikedGoWoW = null;
    target.vAccGoWoW = null;
    target.tgbtnGowow = null;
    target.result = null;
    target.tvSpaceLiked = null;
    target.tvSpaceGowow = null;
    target.tvIntroGowow = null;
    target.imvPencil = null;
    target.listEdt = null;

    // Each anonymous listener captures target. Without removing them, a tap after unbind would
    // still call onClick on the old activity.
    viewAbove1.setOnClickListener(null);
    viewAbove1 = null;
    viewAbove2.setOnClickListener(null);
    viewAbove2 = null;
    viewLikedGoWoW.setOnClickListener(null);
    viewLikedGoWoW = null;
    viewToggleGowow.setOnClickListener(null);
    viewToggleGowow = null;
    viewPayNow.setOnClickListener(null);
    viewPayNow = null;
  }
}
