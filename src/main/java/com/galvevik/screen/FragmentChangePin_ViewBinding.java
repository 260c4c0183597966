/*
 * Wires FragmentChangePin's three PIN fields and two buttons to the inflated layout. The
 * constructor assigns the EditText views straight into the fragment's fields, then attaches
 * debounced listeners to btn_continue and cancel that forward the tapped view to target.onClick.
 * unbind nulls the fragment's fields and detaches both listeners, so after it runs, any code in
 * the fragment that reads those fields gets null.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class FragmentChangePin_ViewBinding implements Unbinder {
  private FragmentChangePin target;

  private View btnContinue;

  private View cancel;

  public FragmentChangePin_ViewBinding(final FragmentChangePin target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view is not an EditText, and the
    // error message names the field.
    target.edtUserPin = Utils.findRequiredViewAsType(source, R.id.user_pin, "field 'edtUserPin'", EditText.class);
    target.edtUserPinNew = Utils.findRequiredViewAsType(source, R.id.user_pin_new, "field 'edtUserPinNew'", EditText.class);
    target.edtUserPinRe = Utils.findRequiredViewAsType(source, R.id.user_pin_new_retype, "field 'edtUserPinRe'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_continue, "method 'onClick'");
    btnContinue = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel, "method 'onClick'");
    cancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // A local copy keeps the fragment reachable for clearing its fields after this.target is
    // nulled, so a repeated call is still caught by the check.
    FragmentChangePin target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edtUserPin = null;
    target.edtUserPinNew = null;
    target.edtUserPinRe = null;

    btnContinue.setOnClickListener(null);
    btnContinue = null;
    cancel.setOnClickListener(null);
    cancel = null;
  }
}
