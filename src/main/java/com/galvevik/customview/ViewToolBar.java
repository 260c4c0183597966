/*
 * Wraps a toolbar and its title TextView found inside a given root view, with methods to set the
 * navigation icon, title text, colors and visibility. The constructor binds through ButterKnife,
 * which fills toolbar and tvTitleBar via ViewToolBar_ViewBinding. Every other method relies on
 * that binding. The title and color methods return silently when toolbar is null.
 */
package com.galvevik.customview;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ps.mpos.lib.util.Utils;

import vn.mpos.pvcombank.R;

public class ViewToolBar  {
    String tag = getClass().getSimpleName();

    View viewRoot;
    // Bound by ViewToolBar_ViewBinding
    public Toolbar toolbar;

    protected TextView tvTitleBar;

    public ViewToolBar(Context context, View viewRoot) {
        this.context = context;
        this.viewRoot = viewRoot;

        // ButterKnife.bind locates ViewToolBar_ViewBinding and runs its constructor, which is
        // where toolbar and tvTitleBar get assigned.
        ButterKnife.bind(this, viewRoot);
    }

    Context context;

    /**
     * The back arrow calls onBackPressed on context, so context must be an Activity or the cast
     * fails on click. Passing false only removes the icon.
     */
    public void showButtonBack(boolean show) {
        Utils.LOGD(tag, "---showActionbar: show=" + show);
        if (show) {
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.LOGD("ViewToolBar" , "onclick navigation---------");
                    ((Activity)context).onBackPressed();
                }
            });
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * Passing false changes nothing, leaving the current icon and listener in place.
     */
    public void showButtonCancel(boolean show, View.OnClickListener onClick) {
        Utils.LOGD(tag, "---showActionbar: show=" + show);
        if (show) {
            toolbar.setNavigationIcon(R.drawable.abc_ic_clear_material);
            toolbar.setNavigationOnClickListener(onClick);
        }
    }

    public void showTextTitle(String title) {
        if(toolbar == null) {
            return;
        }
        Utils.LOGD(tag, "title setToolBar:" + title);
        // A null or empty title hides the view instead of showing blank text.
        if (TextUtils.isEmpty(title)) {
            tvTitleBar.setVisibility(View.GONE);
        } else {
            tvTitleBar.setVisibility(View.VISIBLE);
            tvTitleBar.setText(title);
        }
    }

    /**
     * Works like showTextTitle but parses markup, so "<b>Total</b>" renders bold.
     */
    public void showTextTitleFormatHtml(String title) {
        if(toolbar == null) {
            return;
        }
        Utils.LOGD(tag, "title setToolBar:" + title);
        if (TextUtils.isEmpty(title)) {
            tvTitleBar.setVisibility(View.GONE);
        } else {
            tvTitleBar.setVisibility(View.VISIBLE);
            tvTitleBar.setText(Html.fromHtml(title));
        }
    }

    public void setColorTitle(int idResColor) {
        if(toolbar == null) {
            return;
        }
        // idResColor is a color resource id, not a color value, and is resolved through the
        // context's resources.
        tvTitleBar.setTextColor(context.getResources().getColor(idResColor));
    }
    public void setVisible(int visibility) {
        toolbar.setVisibility(visibility);
    }

    public void setBgColorToolbar(int idResColor) {
        if(toolbar!= null) {
            toolbar.setBackgroundColor(context.getResources().getColor(idResColor));
        }
    }
}
