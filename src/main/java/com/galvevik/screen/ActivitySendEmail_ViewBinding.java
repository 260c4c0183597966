/*
 * Binds ActivitySendEmail's email field and sends clicks on the cancel and send-receipt buttons to
 * the activity's onClick, which tells them apart by id. Both listeners debounce repeated taps, and
 * both button views are kept so that unbind can detach them. unbind nulls the field, removes both
 * listeners and throws if it is called a second time.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class ActivitySendEmail_ViewBinding implements Unbinder {
  private ActivitySendEmail target;

  private View btnCancelView;

  private View sendReceiptView;

  public ActivitySendEmail_ViewBinding(ActivitySendEmail target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActivitySendEmail_ViewBinding(final ActivitySendEmail target, View source) {
    this.target = target;

    View view;
    // This view must exist and be an EditText, because onCreate attaches an editor listener to it
    // right after binding.
    target.edtEmail = Utils.findRequiredViewAsType(source, R.id.edt_email, "field 'edtEmail'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onClick'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Both buttons share one onClick, so the ids used here must match the cases in the activity's
    // switch.
    view = Utils.findRequiredView(source, R.id.send_receipt, "method 'onClick'");
    sendReceiptView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ActivitySendEmail target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edtEmail = null;

    // Listeners are removed before the references are dropped, so the buttons stop holding
    // callbacks into the activity.
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    sendReceiptView.setOnClickListener(null);
    sendReceiptView = null;
  }
}
