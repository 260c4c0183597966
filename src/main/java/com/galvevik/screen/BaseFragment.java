/*
 * Keeps the Context passed to onAttach for subclasses to use; it is null until the fragment is
 * attached.
 */
package com.galvevik.screen;

import android.content.Context;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

	protected Context context;

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}
}
