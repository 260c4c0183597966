/*
 * Builds a title-less dialog with a transparent window from one layout. The layout holds a title,
 * body text, an optional name field and OK/Cancel buttons. Callers can fill these parts in before
 * or after the dialog is shown. Every setter first calls setContentCustom, which inflates the
 * layout only once, guarded by a flag. This lets setters work before show() runs onCreate, and
 * onCreate then skips inflating again. Until a caller replaces them, both buttons just dismiss the
 * dialog.
 */
package com.galvevik.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import vn.mpos.pvcombank.R;

public class MyDialog extends Dialog {

    public MyDialog(Context context) {
        super(context);
    }

    public MyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected MyDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentCustom();
    }

    /**
     * Set by whichever runs first, onCreate or a setter, so later calls return early and keep the
     * views and listeners that earlier setters configured.
     */
    private boolean contentCustomSet = false;
    private void setContentCustom()
    {
        if (contentCustomSet) {
            return;
        }
        contentCustomSet = true;
        // Window features must be requested before setContentView adds content, so these two steps
        // cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_base);

        Button btnDialogCancel = findViewById(R.id.btnDialogCancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Removes the window's default background so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        findViewById(R.id.btnDialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * With true, back press and outside touch can close the dialog, and Cancel dismisses it. With
     * false, neither closes it and Cancel is hidden, leaving OK as the visible button.
     */
    public void setCancelButton(boolean showClose) {
        setContentCustom();
        Button btnDialogCancel = findViewById(R.id.btnDialogCancel);

        if (showClose) {
            setCancelable(true);
            btnDialogCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            setCancelable(false);
            btnDialogCancel.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the default dismiss listener, so the passed listener must call dismiss() itself if
     * the dialog should close.
     */
    public void setOnClickListenerOk(View.OnClickListener onClickListener) {
        setContentCustom();
        findViewById(R.id.btnDialogOk).setOnClickListener(onClickListener);
    }
    public void setOnClickListenerCancel(View.OnClickListener onClickListener) {
        setContentCustom();
        // A null listener hides Cancel and the ll_center view instead of clearing a listener. A
        // non-null one replaces the default dismiss, as with OK.
        if (onClickListener == null) {
            findViewById(R.id.btnDialogCancel).setVisibility(View.GONE);
            findViewById(R.id.ll_center).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnDialogCancel).setOnClickListener(onClickListener);
        }

    }

    public void setTitle(String title) {
        setContentCustom();
        ((TextView)findViewById(R.id.txtTitleDialog)).setText(title);
    }

    public void setBodyText(String text) {
        setContentCustom();
        ((TextView)findViewById(R.id.txtDesDialog)).setText(text);
    }

    /**
     * Unlike the setters this does not call setContentCustom, so it relies on onCreate or an
     * earlier setter having set the layout.
     */
    public TextView getBodyTextView() {
        return findViewById(R.id.txtDesDialog);
    }

    public void setTextOk(String text) {
        setContentCustom();
        ((Button)findViewById(R.id.btnDialogOk)).setText(text);
    }

    public void setTextCancel(String text) {
        setContentCustom();
        ((Button)findViewById(R.id.btnDialogCancel)).setText(text);
    }

    public void setVisibleEditName() {
        setVisibleEditName("");
    }

    /**
     * A null or empty hint keeps the layout's own hint, and the field is made visible either way.
     * For example, the no-argument overload passes "" and only changes visibility.
     */
    public void setVisibleEditName(String hint) {
        setContentCustom();
        if (!TextUtils.isEmpty(hint)) {
            ((EditText)findViewById(R.id.edtxt_set_name)).setHint(hint);
        }

        findViewById(R.id.edtxt_set_name).setVisibility(View.VISIBLE);
    }

    public EditText getBodyEditName() {
        return findViewById(R.id.edtxt_set_name);
    }
    /**
     * Trims surrounding whitespace, so "  abc " returns "abc". It reads the field whether or not
     * it was made visible.
     */
    public String getEditName() {
        setContentCustom();
        return ((EditText) findViewById(R.id.edtxt_set_name)).getText().toString().trim();
    }

}
