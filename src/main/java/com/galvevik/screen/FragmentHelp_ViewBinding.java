/*
 * Connects a FragmentHelp's layout to its fields and its click handler. The constructor looks up
 * each required view in the given root view and stores typed references into the fragment's
 * fields. Clicks on the next, previous and cancel buttons all go to the single
 * FragmentHelp.onClick. The three clickable views are also kept here so that unbind can detach
 * their listeners later. unbind works once per binding: the first call clears target, and a second
 * call throws.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class FragmentHelp_ViewBinding implements Unbinder {
  /**
   * Set to null on the first unbind, which is how a second call is detected.
   */
  private FragmentHelp target;

  /**
   * Kept here because the cancel button has no field on the fragment, yet its listener must still
   * be removed in unbind.
   */
  private View btnNextView;
  private View btnPreView;
  private View btnCancelView;

  public FragmentHelp_ViewBinding(final FragmentHelp target, View source) {
    this.target = target;

    View view;
    target.mViewFlipperGuide = Utils.findRequiredViewAsType(source, R.id.view_flipper_guide, "field 'mViewFlipperGuide'", ViewFlipper.class);
    // findRequiredView throws IllegalStateException if the id is missing from the layout, and
    // castView then checks that the view really is an ImageView.
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'btnNext' and method 'onClick'");
    target.btnNext = Utils.castView(view, R.id.btn_next, "field 'btnNext'", ImageView.class);
    btnNextView = view;
    // DebouncingOnClickListener ignores a click that comes right after another, so a double tap
    // calls onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_pre, "field 'btnPre' and method 'onClick'");
    target.btnPre = Utils.castView(view, R.id.btn_pre, "field 'btnPre'", ImageView.class);
    btnPreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tvWelcome = Utils.findRequiredViewAsType(source, R.id.tv_welcome, "field 'tvWelcome'", TextView.class);
    target.tvNewVersion = Utils.findRequiredViewAsType(source, R.id.tv_new_version, "field 'tvNewVersion'", TextView.class);
    target.tvFaster = Utils.findRequiredViewAsType(source, R.id.tv_faster, "field 'tvFaster'", TextView.class);
    target.tvStability = Utils.findRequiredViewAsType(source, R.id.tv_stability, "field 'tvStability'", TextView.class);
    target.tvUtilities = Utils.findRequiredViewAsType(source, R.id.tv_utilities, "field 'tvUtilities'", TextView.class);
    // Cancel gets a listener but no fragment field, which is why the description names only the
    // method.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onClick'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // Copied to a local before the field is cleared, so the fragment's fields can still be reached
    // below.
    FragmentHelp target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewFlipperGuide = null;
    target.btnNext = null;
    target.btnPre = null;
    target.tvWelcome = null;
    target.tvNewVersion = null;
    target.tvFaster = null;
    target.tvStability = null;
    target.tvUtilities = null;

    // Removing the listeners matters because each anonymous listener holds the fragment, and the
    // views would otherwise keep it reachable.
    btnNextView.setOnClickListener(null);
    btnNextView = null;
    btnPreView.setOnClickListener(null);
    btnPreView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
