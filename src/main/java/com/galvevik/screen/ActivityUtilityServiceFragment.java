/*
 * A fragment whose only behavior is inflating fragment_activity_utility_service into the given
 * container without attaching it, leaving attachment to the fragment manager.
 */
package com.galvevik.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import vn.mpos.pvcombank.R;

public class ActivityUtilityServiceFragment extends Fragment {

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_activity_utility_service, container, false);
	}
}
