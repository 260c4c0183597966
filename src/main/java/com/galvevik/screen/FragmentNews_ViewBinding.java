/*
 * Binds FragmentNews's reload view and list into its fields, and routes clicks on button1 to
 * FragmentNews.onClick, which fetches the news again. unbind clears both fields and the listener,
 * and throws if it is called twice.
 */
package com.galvevik.screen;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import vn.mpos.pvcombank.R;

public class FragmentNews_ViewBinding implements Unbinder {
  private FragmentNews target;

  /**
   * Kept because button1 has no fragment field, so unbind can reach its listener only through this
   * field.
   */
  private View button1View;

  public FragmentNews_ViewBinding(final FragmentNews target, View source) {
    this.target = target;

    View view;
    target.vReload = Utils.findRequiredView(source, R.id.reload, "field 'vReload'");
    target.lvContent = Utils.findRequiredViewAsType(source, R.id.listView1, "field 'lvContent'", ListView.class);
    view = Utils.findRequiredView(source, R.id.button1, "method 'onClick'");
    button1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    FragmentNews target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vReload = null;
    target.lvContent = null;

    button1View.setOnClickListener(null);
    button1View = null;
  }
}
