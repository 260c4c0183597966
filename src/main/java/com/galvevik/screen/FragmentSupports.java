/*
 * Shows the support screen: onCreateView inflates it, and ButterKnife.bind attaches click
 * listeners for three support entries, all routed to onClick, which switches on the view id.
 */
package com.galvevik.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import vn.mpos.pvcombank.R;

public class FragmentSupports extends BaseFragment {
	/**
	 * The root view is kept so initView can bind against it after inflation.
	 */
	private View mView;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_support, container, false);
		initView();
		return mView;
	}

	private void initView() {
		ButterKnife.bind(this, mView);
		
	}

	public void onClick(View view){
		switch (view.getId()) {
		case R.id.support_pay:
			break;
		case R.id.support_service:
			break;
		case R.id.support_other:
			break;
		}
	}
}
