/*
 * Main screen shown after login. It builds the side drawer from the arrItems table and swaps the
 * matching fragment into the container whenever a row is picked. It also acts on launch-intent
 * extras: a pending reversal opens a dialog that leads either to card insertion or to a forced
 * re-login, and partner data is forwarded to another screen. Logout posts a request and then
 * always returns to the login screen. The order of calls matters: currMenu tracks the visible
 * screen, arrItems must be filled before the adapter reads it, and logUtil is set in
 * checkHaveReversalTrans before logIn uses it.
 */
package com.galvevik.screen;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mirivo.samples.pinpaddemo.PinpadManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.DataStoreApp;
import com.galvevik.common.MyApplication;
import com.galvevik.common.MyServiceLocation;
import com.galvevik.common.SaveLogController;
import com.galvevik.common.obj.DataEvent;
import com.galvevik.common.obj.DataFromPartner;
import com.galvevik.customview.DialogDetailReversal;
import com.galvevik.customview.MyDialog;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.MyDialogShow;
import com.galvevik.utils.MyUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlero.core.MyProgressDialog;
import com.ixlero.core.ToastUtil;
import com.ps.mpos.lib.core.control.EncodeDecode;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.DataPay;
import com.ps.mpos.lib.core.model.DataReversalLogin;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

public class ActivityMain extends AppCompatActivity {
	
	String TAG = ActivityMain.class.getSimpleName(); 
	
	ToastUtil mToast;
	MyProgressDialog mPgdl;
	
	DrawerLayout drawer;
	ActionBarDrawerToggle mDrawerToggle;

	MyApplication myAppData;
	DataStoreApp dataApp;
	/**
	 * Starts at -1 so that the first selectMenuItem(0), whose id MENU_ID_HOME is 0, is not skipped
	 * by the equality check in onNavigationDrawerItemSelected.
	 */
	int currMenu = -1;
	boolean mFlagEMV = false;
	boolean mFlagUpdateFW = false;
	boolean canSaleService = false;

	private PinpadManager mPinpadManager;
	
	AdapterMenu adapterMenu;
	/**
	 * Each row holds a drawable resource at [0], a title string at [1] and a menu id at [2]. The
	 * row index is the list position and is separate from the id; for example, row 1 is the guide
	 * entry with id 2.
	 */
	Object[][] arrItems;
	DataEvent dataEvent;
	
	View vMenu;
	ListView lvMenu;
	private ViewToolBar vToolBar;
	/**
	 * These ButterKnife fields are filled only by ButterKnife.bind in onCreate, so they must not
	 * be touched before it runs.
	 */
	@BindView(R.id.top_menu) LinearLayout vTopMenu;
	@BindView(R.id.tv_integrated) TextView tvIntegrated;
	@BindView(R.id.img_integrated) ImageView imvIntegrated;
	SaveLogController logUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Must follow setContentView, because binding looks the ids up in the inflated layout.
		ButterKnife.bind(this);

		dataApp = new DataStoreApp(this);

		Log.i(TAG, "onCreate: isLandscape="+dataApp.getIsLandscape());
		MyUtils.setRequestedOrientation(this, dataApp.getIsLandscape());
		
		// The location service started here is stopped again in onDestroy.
		startService(new Intent(this, MyServiceLocation.class));

		myAppData = (MyApplication) getApplication();

		canSaleService = getIntent().getBooleanExtra("canSaleService", false);

		mPgdl = new MyProgressDialog(this);
		mToast = new ToastUtil(this);

		drawer = findViewById(R.id.drawer_layout);
		vToolBar = new ViewToolBar(this, drawer);
		setSupportActionBar(vToolBar.toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// syncState is called after the listener is set so the toolbar icon matches the drawer's
		// current open or closed state.
		mDrawerToggle = new ActionBarDrawerToggle(this, drawer, vToolBar.toolbar, R.string.openDrawer, R.string.closeDrawer);
		drawer.setDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();

		vToolBar.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				if (drawer.isDrawerOpen(Gravity.START)) {
					drawer.closeDrawer(Gravity.START);
				}else{
					drawer.openDrawer(Gravity.START);
				}
			}
		});
		
		// Runs before the intent checks, so the home fragment is already placed when a reversal
		// dialog or a partner redirect follows.
		initMenu();


		// Stored in a field for showDialogEvent, whose share and view actions read its title,
		// desc, name, url and typeAction.
		dataEvent = (DataEvent) getIntent().getSerializableExtra("dataEvent");
		// checkHaveReversalTrans may call finish(), but finish() does not end onCreate, so the
		// top-bar setup below still runs.
		checkHaveReversalTrans();

		// The partner top bar is shown only when the application holds integrated data and a
		// non-empty logo URL is stored.
		if(myAppData.getDataIntegrated() != null && !TextUtils.isEmpty(dataApp.getIntergratLogoUrl())){
			vTopMenu.setVisibility(View.VISIBLE);
			tvIntegrated.setText(dataApp.getMerchantName());
			ImageLoader.getInstance().displayImage(dataApp.getIntergratLogoUrl(),
					imvIntegrated, MyUtils.getDisplayImageOption());
		}else{
			vTopMenu.setVisibility(View.GONE);
		}
	}



	/**
	 * A reversal takes precedence: partner data is checked only when no dataReversalLogin extra is
	 * present. typeApi defaults to 0. logUtil is assigned here, and logIn relies on that
	 * assignment having happened.
	 */
	private void checkHaveReversalTrans(){
		final DataReversalLogin dataReversal = (DataReversalLogin) getIntent().getSerializableExtra("dataReversalLogin");
		final int typeApi = getIntent().getIntExtra("typeApi", 0);
		logUtil = SaveLogController.getInstance(this);

		if(dataReversal != null){
			logUtil.appendLogAction("- show DialogDetailReversal typeApi="+typeApi);
			Utils.LOGD(TAG, "show DialogDetailReversal typeApi="+typeApi);
			DialogDetailReversal dialogDetailReversal = new DialogDetailReversal();
			// Not cancelable, so the user must pick continue or cancel before doing anything else.
			dialogDetailReversal.setCancelable(false);
			dialogDetailReversal.initVariable(dataReversal.transactionDate, dataReversal.pan,
					dataReversal.amount, dataReversal.cardholderName,dataReversal.itemDesc);
			dialogDetailReversal.setClickListener(new DialogDetailReversal.OnMyClickListener() {
				@Override
				public void clickOk(DialogFragment dialog, String email) {
					logUtil.appendLogAction("- select continue");
					logUtil.saveLog();
					gotoSignature(dataReversal, email, typeApi);
					dialog.dismiss();
				}
				@Override
				public void clickCancel(DialogFragment dialog) {
					logUtil.appendLogAction("- select cancel");
					// The dialog stays open while logIn runs; logIn dismisses it only when the
					// login response carries no error.
					logIn(dialog, dataReversal.getPw(), typeApi);
				}
			});
			dialogDetailReversal.show(getFragmentManager(), DialogDetailReversal.class.getName());
		}else {
			checkHaveDataIntegrated();
		}
	}

	/**
	 * Builds a DataPay from the reversal data, adds the entered email and passes typeApi along.
	 * This activity is not finished, so back returns here.
	 */
	private void gotoSignature(DataReversalLogin dataReversal, String email, int typeApi){
		Intent intent = new Intent(this, ActivityInsertCard.class);
		DataPay dataPay = new DataPay(dataReversal);
		dataPay.setEmail(email);
		intent.putExtra("mp.it.DATA_PAY_MP", dataPay);
		intent.putExtra("typeApi", typeApi);
		startActivity(intent);
	}

	/**
	 * Sends LOGIN_LEVEL_1 with forceReversal set, encrypting the JSON with the session key for
	 * typeApi. The reply is decrypted with that same key, and its new sessionKey is stored. If the
	 * reply has no error, the dialog is dismissed and VOID_PAYMENT_SUCCESS is shown. Otherwise msg
	 * is built and a retry dialog calls logIn again with the same dialog, pw and typeApi.
	 */
	public void logIn(final DialogFragment dialog, final String pw, final int typeApi){
		logUtil.appendLogRequestApi("LOGIN(ActivityMain)");
		StringEntity entity = null;
		try{
			JSONObject reqObj = new JSONObject();
			reqObj.put("serviceName", "LOGIN_LEVEL_1");
			reqObj.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
			reqObj.put("udid", "0");
			reqObj.put("versionNo", Build.VERSION.RELEASE);
			reqObj.put("platform", "ANDROID");
			// The user id and the session key are both selected by typeApi, so the decrypt in
			// onSuccess must use the same typeApi.
			reqObj.put("userID", ConstantsPay.getUserIdByType(typeApi, this));
			reqObj.put("userPIN", pw);
			reqObj.put("appId", "YOUR_APP_ID");
			reqObj.put("forceReversal", 1);

			entity = new StringEntity(EncodeDecode.doAESEncrypt(reqObj.toString(), ConstantsPay.getSessionKey(typeApi, this)));
		} catch (Exception e) {
			Utils.LOGE(TAG, "logIn: ", e);
		}

		MposRestClient.getInstance(this).post(this, ConstantsPay.getUrlApiSale(typeApi, this),
				entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						mPgdl.showLoading("");
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] responseBody) {
						String msg = "";
						try{
							JSONObject json = new JSONObject(
									EncodeDecode.doAESDecrypt(new String(responseBody), ConstantsPay.getSessionKey(typeApi, ActivityMain.this)));
							// The new key is saved before the error check. A reply without
							// sessionKey throws here, lands in the outer catch, and produces the
							// generic retry message.
							ConstantsPay.setSessionKeyByType(typeApi, ActivityMain.this, json.getString("sessionKey"));

							mPgdl.hideLoading();
							if(json.has("error")){
								try {
									JSONObject errorObject = json.getJSONObject("error");
									// The code is padded to two digits: code 7 gives "<error> 07:
									// " followed by the library's message for 7.
									msg = getString(R.string.error)+" "+ String.format("%02d", errorObject.getInt("code"))
											+ ": " + LibError.getErrorMsg(errorObject.getInt("code"), ActivityMain.this);
								} catch (JSONException e) {
									Utils.LOGE(TAG, "login JSONException: ", e);
									msg = getString(R.string.error_try_again);
								}
							}else{
								dialog.dismiss();
								MyDialogShow.showDialogError(getString(R.string.VOID_PAYMENT_SUCCESS) , ActivityMain.this);
								logUtil.appendLogRequestApi("LOGIN(ActivityMain) success");
								logUtil.saveLog();
							}
						} catch (Exception e) {
							mPgdl.hideLoading();
							Utils.LOGE(TAG, "login Exception: ", e);
							msg = getString(R.string.error_try_again);
						}
						// msg is empty only on the success branch, so any error or exception ends
						// in logging plus the retry-or-finish dialog.
						if(!TextUtils.isEmpty(msg)){
							logUtil.appendLogRequestApi("LOGIN(ActivityMain) Exception(timeout|parse json)");
							logUtil.saveLog();
							MyDialogShow.showDialogRetryCancelFinish("", msg, ActivityMain.this, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									logIn(dialog, pw, typeApi);
								}
							},true);
						}
					}

					// Reached on network or HTTP failure. It always offers a retry with the same
					// arguments.
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						logUtil.appendLogRequestApiFail("LOGIN(ActivityMain) onFailure", responseBody);
						logUtil.saveLog();
						Utils.LOGE(TAG, "Login onFailure: ", error);
						mPgdl.hideLoading();
						MyDialogShow.showDialogRetryCancelFinish("", getString(R.string.error_onfaild_request), ActivityMain.this, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								logIn(dialog, pw, typeApi);
							}
						},true);
					}
				});
	}
	
	
	/**
	 * Partner data is forwarded only when its amount is non-empty. This activity is then finished,
	 * so back does not return to the menu.
	 */
	private void checkHaveDataIntegrated(){
		DataFromPartner dataIntegrated = (DataFromPartner) getIntent().getSerializableExtra("mp.it.DATA_PARTNER");
		if(dataIntegrated != null && !TextUtils.isEmpty(dataIntegrated.getAmount())){
			Intent intent = new Intent(this, ActivityHomeEnter.class);
			intent.putExtra("mp.it.DATA_PARTNER", dataIntegrated);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Utils.LOGD(TAG, "onResume MainActivity");
		// Stored logs are pushed on every resume, including the first one after onCreate.
		SaveLogController.getInstance(this).pushLog();
	}
	
	/**
	 * initMenuData must run first, because the adapter's getCount and selectMenuItem both read
	 * arrItems.
	 */
	private void initMenu(){

		initMenuData();
		vMenu = findViewById(R.id.rlt);
        lvMenu = findViewById(R.id.lv);

        adapterMenu = new AdapterMenu(this);
        lvMenu.setAdapter(adapterMenu);
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Utils.LOGD(TAG,"---onItemClick lvMenu:" + position);
            	selectMenuItem(position);
            }
        });

        // Selecting row 0 shows the home fragment and sets currMenu to 0.
        selectMenuItem(0);

		// Builds "v name-code"; for example, versionName 1.2 with versionCode 12 shows "v 1.2-12".
		try {
			((TextView) findViewById(R.id.tv_version)).setText("v "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName
					+ "-"
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionCode
			);
		} catch (PackageManager.NameNotFoundException e) {
			Utils.LOGE(TAG, "NameNotFoundException: ", e);
		}
	}
	
	/**
	 * index is a list row; the screen is chosen by the id in column 2 of that row.
	 */
	private void selectMenuItem(int index){
		if(lvMenu != null){
			lvMenu.setItemChecked(index, true);
        }
        closeDrawer();
        onNavigationDrawerItemSelected(index, (int)arrItems[index][2]);
	}
	
	private void closeDrawer(){
		if(drawer != null){
			drawer.closeDrawer(vMenu);
		}
	}
	
	/** Switch between the fragments */
	public void onNavigationDrawerItemSelected(int position, int id) {
		
		Utils.LOGD(TAG,"--onNavigationDrawerItemSelected: id="+id + " currMenu:" +currMenu);
		// Re-selecting the screen already shown returns early, so the fragment is not replaced
		// again.
		if(currMenu == id) return;
		
		// Logout never becomes currMenu, so picking it again always reopens the confirm dialog,
		// and the current screen's toolbar colours are kept.
		if( id != MENU_ID_LOGOUT) currMenu = id;
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (id == MENU_ID_HOME) {
			fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance(), "FragmentHome").commit();
			setTitleBar(getString(R.string.txt_menu_home));
		}
		else if (id == MENU_ID_NEWS) {
			fragmentManager.beginTransaction().replace(R.id.container, FragmentWebview.newInstance("http://www.bank.example/san-pham-the-dmsp4.html")).commit();
			setTitleBar(getString(R.string.txt_menu_news));
		}
		else if (id == MENU_ID_GUIDE) {
			fragmentManager.beginTransaction().replace(R.id.container, FragmentWebview.newInstance("https://merchant.bank.example/merchant/public/usermanual_vn.html")).commit();
			setTitleBar(getString(R.string.txt_menu_guide));
		}
		else if (id == MENU_ID_TNC) {
			
			fragmentManager.beginTransaction().replace(R.id.container, FragmentWebview.newInstance("https://merchant.bank.example/merchant/public/privacypolicy.html")).commit();
			setTitleBar(getString(R.string.txt_menu_policy));
		}
		else if (id == MENU_ID_PRIVACY) {
			fragmentManager.beginTransaction().replace(R.id.container, FragmentWebview.newInstance("https://merchant.bank.example/merchant/public/tnc.html")).commit();
			setTitleBar(getString(R.string.txt_menu_privacy));
		}
		else if (id == MENU_ID_CHANGE_PASS) {
			fragmentManager.beginTransaction().replace(R.id.container, FragmentChangePin.newInstance()).commit();
			setTitleBar(getString(R.string.txt_menu_change_pass));
		}
		else if (id == MENU_ID_LOGOUT) {
			showDialogConfirmLogout();
		}else {
			// Any id without a branch shows a toast and leaves the container unchanged.
			mToast.showToast("No screen found");
		}
		
		// The home screen has a transparent toolbar. For logout currMenu is the screen
		// that stays, so its colours stay too.
		if(currMenu == MENU_ID_HOME){
			vToolBar.setBgColorToolbar(R.color.transparent);
			vToolBar.setColorTitle(R.color.yellow_pvc);
		}else{
			vToolBar.setBgColorToolbar(R.color.yellow_pvc);
			vToolBar.setColorTitle(R.color.white);
		}
	}

	public void setTitleBar(String title) {
		vToolBar.showTextTitle(title);
	}
	
	/**
	 * Holds the time of the back press that last showed the exit toast.
	 */
	private long mStartPressBack = 0;
	@Override
	public void onBackPressed() {
		Utils.LOGD(TAG,"onbackpress: getFragmentManager().getBackStackEntryCount()="+getFragmentManager().getBackStackEntryCount());
		// Counts the framework fragment back stack, not the support manager used for menu screens.
		// The drawer is unlocked when the last entry is popped.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			if(getFragmentManager().getBackStackEntryCount() == 1){
				setDrawerLayoutEnable(true);
			}
			getFragmentManager().popBackStack();
		} else {
			// a second back press within 1.5s exits
			if(System.currentTimeMillis() - mStartPressBack < 1500L){
				super.onBackPressed();
			}else{
				mStartPressBack = System.currentTimeMillis();
				mToast.showToast(getString(R.string.alert_confirm_exit_app));
			}
		}
	}


	/**
	 * OK runs logOut and then dismisses the dialog; cancel only dismisses it. The dialog cannot be
	 * cancelled otherwise.
	 */
	void showDialogConfirmLogout() {
		final MyDialog mdialog = new MyDialog(this, R.style.SpecialDialog);
		mdialog.setCancelable(false);
		mdialog.setTitle(getString(R.string.txt_notice));
		mdialog.setBodyText(getString(R.string.ALERT_LOGOUT_MSG));
		mdialog.setTextOk(getString(R.string.ALERT_BTN_OK));
		mdialog.setOnClickListenerOk(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logOut();
				mdialog.dismiss();
			}
		});
		mdialog.setOnClickListenerCancel(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mdialog.dismiss();
			}
		});
		mdialog.setTextCancel(getString(R.string.ALERT_BTN_CANCEL));

		mdialog.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		try{
			stopService(new Intent(this, MyServiceLocation.class));
		}catch (Exception e)
		{
			Utils.LOGE(TAG, "Exception", e);
		}

	}


	/**
	 * Draws drawer rows from arrItems. It reuses recycled row views through a ViewHolder kept in
	 * the view tag, so each id is looked up only once per row view.
	 */
	private class AdapterMenu extends BaseAdapter {
        LayoutInflater inflater = null;
        
        public AdapterMenu(Context context){
        	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

		@Override
		public int getCount() {
			return arrItems.length;
		}

		@Override
		public Object getItem(int position) {
			return arrItems[position];
		}

		@Override
		public long getItemId(int position) {
			// Returns the position, not the menu id in column 2.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_list_menu, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The casts rely on the column types in initMenuData: an int resource at [0] and a
			// String at [1].
			holder.imvThumb.setBackgroundResource((int) arrItems[position][0]);
			holder.tvTitle.setText((String) arrItems[position][1]);
			
			return convertView;
		}
        
		class ViewHolder {
    		public ImageView imvThumb;
    		public TextView tvTitle;
    		
    		public ViewHolder(View convertView){
    			imvThumb = convertView.findViewById(R.id.imv_thumb);
    			tvTitle = convertView.findViewById(R.id.tv_title);
    			
    		}
    	}
    }
	
	/**
	 * Ids do not follow row order: the rows use 0, 2, 6, 3, 4, 5. MENU_ID_NEWS has no row, so that
	 * branch runs only if id 1 is passed directly.
	 */
	private final static int MENU_ID_HOME = 0;
	private final static int MENU_ID_NEWS = 1;
	private final static int MENU_ID_GUIDE = 2;
    private final static int MENU_ID_TNC = 6;
    private final static int MENU_ID_PRIVACY = 3;
    private final static int MENU_ID_CHANGE_PASS = 4;
	private final static int MENU_ID_LOGOUT = 5;
	
	/**
	 * Row order sets the drawer order and the positions. Row 0 is what startup selects through
	 * selectMenuItem(0).
	 */
	private void initMenuData(){
		arrItems = new Object[][] { 
				{	R.drawable.ic_home_red, 
					getString(R.string.txt_menu_home),
					MENU_ID_HOME 
				},
				{	R.drawable.ic_guide_red,
					getString(R.string.txt_menu_guide),
					MENU_ID_GUIDE
				},

				{	R.drawable.ic_new_red,
						getString(R.string.txt_menu_policy),
						MENU_ID_TNC
				},
				{	R.drawable.ic_privacy,
						getString(R.string.txt_menu_privacy),
						MENU_ID_PRIVACY
				},
				{	R.drawable.ic_lock_red,
						getString(R.string.txt_menu_change_pass),
						MENU_ID_CHANGE_PASS
				},
				{	R.drawable.ic_logout,
					getString(R.string.txt_menu_logout),
					MENU_ID_LOGOUT
				}};
	}
	
	/**
	 * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks swipe-open; onBackPressed unlocks
	 * it again with true.
	 */
	public void setDrawerLayoutEnable(boolean isShow){
		if(isShow){
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}else{
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		
	}

	/**
	 * Sends plain, unencrypted JSON. Both onSuccess and onFailure call gotoLogin, so the local
	 * logout happens whatever the server answers.
	 */
	private void logOut() {	
		StringEntity entity = null;
		try {
			JSONObject reqObj = new JSONObject();
			reqObj.put("serviceName", "GATEWAY_MERCHANT_LOGOUT");
			reqObj.put("readerSerial", PrefLibTV.getSerialNumber(getApplicationContext()));			
			reqObj.put("os", "Android");
			reqObj.put("deviceIdentifier",dataApp.getRegisterId());
			Utils.LOGD("Data: ", reqObj.toString());
			entity = new StringEntity(reqObj.toString());
		} catch (JSONException | UnsupportedEncodingException e) {
			Utils.LOGE(TAG, "logOut: " + e );
		}

		MposRestClient.getInstance(this).post(getApplicationContext(), "https://api.payments.example/gateway",
				entity, "application/json; charset=utf-8",
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						mPgdl.showLoading("");
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] responseBody) {
						mPgdl.hideLoading();
						gotoLogin();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						Utils.LOGE(TAG, "Logout Error: ", error);
						mPgdl.hideLoading();
						gotoLogin();
					}
				});
	}

	/**
	 * Clears the library's stored data and the app data before opening login. NEW_TASK with
	 * CLEAR_TASK removes every activity in the task, so back cannot return to the menu.
	 */
	protected void gotoLogin() {
		PrefLibTV.clearDataAuto(this);
		dataApp.clearData();
		Intent intent = new Intent(getBaseContext(), ActivityLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	
	/**
	 * With typeAction "share", the button reads txt_share and opens a share chooser. For any other
	 * value it reads txt_view_detail and opens the event url.
	 */
	private void showDialogEvent() {
		if(dataEvent!=null){
			String btn = "";
			if("share".equals(dataEvent.typeAction)){
				btn = getString(R.string.txt_share);
			}else{
				btn = getString(R.string.txt_view_detail);
			}
			MyDialogShow.showDialogCancelAndClick(dataEvent.title, dataEvent.desc, btn, this, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if("share".equals(dataEvent.typeAction)){
						showShareWowFriend();
					}else{
						gotoWeb(dataEvent.url);
					}
				}
			},true,false);
		}
	}

	private void showShareWowFriend() {
		try {
			// Shares plain text, with the event name as subject and its url as body; any exception
			// is only logged.
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, dataEvent.name);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, dataEvent.url);
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.txt_share)));
		} catch (Exception e) {
			Utils.LOGE(TAG, "Exception", e);
		}
	}

	private void gotoWeb(String url){
		try {
			// Opens the url in whatever app handles ACTION_VIEW; if starting it throws, the
			// exception is only logged.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			Utils.LOGE(TAG, "Exception", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are only logged; no request code is acted on.
		Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
	}
}
