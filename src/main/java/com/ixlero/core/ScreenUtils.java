/*
 * Static UI helpers: a dialog guard that defers to UtilsSystem, hiding the soft keyboard, and
 * switching a view between shown and gone.
 */
package com.ixlero.core;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ps.mpos.lib.util.UtilsSystem;

public class ScreenUtils
{
	/**
	 * false when the context is null or its Activity is destroyed.
	 */
	public static boolean canShowDialog(Context context)
	{
		return UtilsSystem.canShowDialog(context);
	}

	public static void dismisKeybroad(Activity activity)
	{
		View view = activity.getCurrentFocus();
		if (view == null)
		{
			// With nothing focused, the decor view still gives a window token for the keyboard
			// call.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showHideView(View view, boolean show)
	{
		// GONE rather than INVISIBLE, so a hidden view takes no layout space.
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
