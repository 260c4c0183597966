/*
 * Wraps one ProgressDialog bound to the Context given at construction. It shows the dialog with a
 * message that can't be cancelled and dismisses it only while its Activity is alive.
 */
package com.ixlero.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dalritia.R;

public class MyProgressDialog
{
	ProgressDialog pgdl;
	Context context;

	public MyProgressDialog(Context c)
	{
		this.context = c;
		pgdl = new ProgressDialog(c);
	}

	public void showLoading()
	{
		showLoading("");
	}

	public void showLoading(String msg)
	{
		if (context == null || pgdl == null)
		{
			return;
		}

		// The Context is cast to Activity, so it must be one; any other Context throws
		// ClassCastException here, and showLoading does not catch it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& ((Activity) context).isDestroyed())
		{
			// If activity is destroyed, do not proceed further.
			return;
		}

		// An empty or null message falls back to the txt_loading string resource.
		if (TextUtils.isEmpty(msg))
		{
			pgdl.setMessage(context.getString(R.string.txt_loading));
		} else
		{
			pgdl.setMessage(msg);
		}
		pgdl.show();
		// This runs after show, so back presses and outside touches can't close the dialog.
		pgdl.setCancelable(false);
	}

	public void hideLoading()
	{
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// only dismiss while the activity is still alive
				if (pgdl != null && pgdl.isShowing() && ! ((Activity) context).isDestroyed()) {
					pgdl.dismiss();

				}
			} else {
				if (pgdl != null && pgdl.isShowing()) {
					pgdl.dismiss();

				}
			}

		} catch (Exception e) {
			// Any failure here, including a failed cast to Activity, is printed and ignored.
			e.printStackTrace();
		}
	}
}
