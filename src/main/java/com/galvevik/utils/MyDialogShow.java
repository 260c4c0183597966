/*
 * Every public method builds a MyDialog with createDialog, wires its buttons with setOk and
 * setCancel, sets whether Back may close it, then shows it. setOk dismisses, then runs the
 * caller's listener, then finishes the host if asked. setCancel either hides Cancel or wires it to
 * dismiss and, if asked, finish.
 */
package com.galvevik.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.galvevik.customview.MyDialog;
import com.galvevik.screen.ActivityLogin;

import vn.mpos.pvcombank.R;

/**
 * Message dialogs on MyDialog. Each dialog dismisses itself before it runs the caller's listener,
 * since callers keep no reference to it. An empty title shows txt_notice. The variants that
 * finish the host cast the context to an Activity.
 */
public class MyDialogShow {

    /**
     * No Cancel and no finish; setCancelable is not called, so MyDialog's own default applies.
     */
    public static void showDialogError(String msg, Context c) {
        MyDialog dialog = createDialog("", msg, c);
        setOk(dialog, c.getString(R.string.ALERT_BTN_OK), c, null, false);
        setCancel(dialog, false, c, false);
        dialog.show();
    }

    public static void showDialogErrorFinish(String msg, Context c) {
        MyDialog dialog = createDialog("", msg, c);
        setOk(dialog, c.getString(R.string.ALERT_BTN_OK), c, null, true);
        setCancel(dialog, false, c, false);
        // Back cannot close it, so leaving the dialog always goes through OK, which finishes the
        // host.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void showDialogErrorReLogin(String msg, final Context c) {
        MyDialog dialog = createDialog("", msg, c);
        setOk(dialog, c.getString(R.string.ALERT_BTN_OK), c, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before the host is finished, so the login screen is started from a context
                // that is still live.
                gotoReLogin(c);
            }
        }, true);
        setCancel(dialog, false, c, false);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void showDialogRetry(String msg, Context c, View.OnClickListener onRetry) {
        showDialogRetry("", msg, c, onRetry);
    }

    public static void showDialogRetry(String title, String msg, Context c, View.OnClickListener onRetry) {
        MyDialog dialog = createDialog(title, msg, c);
        // onRetry may be null; OK then only dismisses.
        setOk(dialog, c.getString(R.string.retry_button), c, onRetry, false);
        setCancel(dialog, false, c, false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Cancel only closes the dialog.
     */
    public static void showDialogRetryCancel(String title, String msg, Context c, View.OnClickListener onRetry, boolean showCancel) {
        MyDialog dialog = createDialog(title, msg, c);
        setOk(dialog, c.getString(R.string.retry_button), c, onRetry, false);
        // With showCancel false the dialog has only the Retry button.
        setCancel(dialog, showCancel, c, false);
        dialog.show();
    }

    /**
     * Cancel closes the dialog and finishes the host.
     */
    public static void showDialogRetryCancelFinish(String title, String msg, Context c, View.OnClickListener onRetry, boolean showCancel) {
        MyDialog dialog = createDialog(title, msg, c);
        setOk(dialog, c.getString(R.string.retry_button), c, onRetry, false);
        setCancel(dialog, showCancel, c, true);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * One action button labelled btnText, a Cancel button when showCancel, and the host finished
     * after either button when finishAfter.
     */
    public static void showDialogCancelAndClick(String title, String msg, String btnText, Context c,
                                                View.OnClickListener onClick, boolean showCancel, boolean finishAfter) {
        MyDialog dialog = createDialog(title, msg, c);
        setOk(dialog, btnText, c, onClick, finishAfter);
        setCancel(dialog, showCancel, c, finishAfter);
        // Back can dismiss only when a Cancel button exists, so a dialog with just the action
        // button can only be left through that button.
        dialog.setCancelable(showCancel);
        dialog.show();
    }

    /**
     * Opens the login screen as a new task. The caller finishes its own screen.
     */
    public static void gotoReLogin(Context c) {
        Intent i = new Intent(c, ActivityLogin.class);
        // NEW_TASK lets a non-Activity context start it. CLEAR_TASK drops the old screens, so Back
        // from login does not return to them.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        c.startActivity(i);
    }

    private static MyDialog createDialog(String title, String msg, Context c) {
        MyDialog dialog = new MyDialog(c, R.style.SpecialDialog);
        dialog.setTitle(TextUtils.isEmpty(title) ? c.getString(R.string.txt_notice) : title);
        dialog.setBodyText(msg);
        return dialog;
    }

    private static void setOk(final MyDialog dialog, String text, final Context c,
                              final View.OnClickListener listener, final boolean finishHost) {
        dialog.setTextOk(text);
        dialog.setOnClickListenerOk(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first closes the dialog even if the listener finishes the activity.
                // The listener runs before finish, so it can still use the host.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
                if (finishHost) {
                    ((Activity) c).finish();
                }
            }
        });
    }

    private static void setCancel(final MyDialog dialog, boolean show, final Context c, final boolean finishHost) {
        if (!show) {
            // null hides the button
            dialog.setOnClickListenerCancel(null);
            return;
        }
        dialog.setTextCancel(c.getString(R.string.ALERT_BTN_CANCEL));
        dialog.setOnClickListenerCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (finishHost) {
                    ((Activity) c).finish();
                }
            }
        });
    }
}
