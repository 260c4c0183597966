/*
 * Hosts FragmentWebview under a toolbar, taking the page address, load type and title from the
 * starting intent. A missing title falls back to the register-merchant string, a missing URL
 * becomes an empty string, and a missing typeLoad becomes 0. The fragment is added only on first
 * creation, so after recreation the fragment manager's restored copy is kept.
 */
package com.galvevik.screen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.galvevik.common.DataStoreApp;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.MyUtils;

import vn.mpos.pvcombank.R;

public class ActivityRegisterMerchant extends AppCompatActivity {

	ViewToolBar vToolBar;

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		MyUtils.setRequestedOrientation(this, new DataStoreApp(this).getIsLandscape());

		String title = getIntent().getStringExtra("title");
		String urlLoad = getIntent().getStringExtra("urlLoad");
		int typeLoad = getIntent().getIntExtra("typeLoad", 0);
		if(TextUtils.isEmpty(title)){
			title = getString(R.string.register_merchant);
		}
		if(TextUtils.isEmpty(urlLoad)){
			// TextUtils.isEmpty also covers null, so this makes sure newInstance never receives a
			// null URL.
			urlLoad = "";
		}
		vToolBar = new ViewToolBar(this,findViewById(R.id.container));
		vToolBar.showTextTitle(title);
		vToolBar.showButtonBack(true);

		// On recreation the fragment manager restores the fragment that is already in the frame,
		// and adding another here would stack a second copy on top.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.frame, FragmentWebview.newInstance(urlLoad, typeLoad)).commit();
		}
	}
}
