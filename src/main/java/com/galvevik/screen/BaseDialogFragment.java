/*
 * A DialogFragment base that keeps the attaching activity as context for subclasses; context is
 * null until onAttach runs.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;

public class BaseDialogFragment extends DialogFragment {

	protected Context context;

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}
}
