/*
 * Wraps a single ProgressDialog created in the constructor, which showLoading and hideLoading
 * reuse. On API 18 and later, both skip the dialog when the Activity is destroyed. The context is
 * cast to Activity there, so it must be one.
 */
package com.ps.mpos.lib.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ps.mpos.lib.core.R;

public class MyProgressDialog {

    ProgressDialog pgdl;
    Context context;

    public MyProgressDialog(Context context) {
        super();
        this.context = context;
        pgdl = new ProgressDialog(context);
    }


    public void showLoading() {
        // An empty message makes the dialog show the txt_loading string.
        showLoading("");
    }

    public void showLoading(String message) {
        if (context != null && pgdl != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (!((Activity) context).isDestroyed()) {
                    pgdl.setMessage(TextUtils.isEmpty(message) ? context.getString(R.string.txt_loading)
                            : message);
                    pgdl.show();
                    // Not cancelable, so back or outside taps cannot close it; only hideLoading
                    // does.
                    pgdl.setCancelable(false);
                }
            } else {
                pgdl.setMessage(TextUtils.isEmpty(message) ? context.getString(R.string.txt_loading)
                        : message);
                pgdl.show();
                pgdl.setCancelable(false);
            }
        }
    }

    public void hideLoading() {
        // Any exception from the cast or from dismiss is caught and printed rather than thrown to
        // the caller.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (pgdl != null && pgdl.isShowing() && !((Activity) context).isDestroyed()) {
                    pgdl.dismiss();
                }
            } else {
                if (pgdl != null && pgdl.isShowing()) {
                    pgdl.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
