/*
 * Runs the login screen: it lets the user pick a card reader over Bluetooth, runs a two-stage
 * login against the payment server, and opens the next screen. On create, it either logs in
 * automatically from the saved account, PIN, reader serial and device type, or asks for Bluetooth
 * and a reader; the chosen reader's serial ends up in serialNumber. runLogin validates the form
 * and calls init, which posts an encrypted INIT request to obtain a session key; its success calls
 * logIn, which posts the credentials encrypted under that key. A successful PVC login stores
 * merchant data, builds intentNext, then repeats init/logIn with the STB type unless a reversal
 * was recorded, and every STB outcome but an unreadable reply ends in loadMerchantInfo and
 * gotoNextScreen. Instance fields carry the state between these asynchronous callbacks.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirivo.pinpad.DeviceInfo;
import com.mirivo.pinpad.Pinpad;
import com.mirivo.pinpad.PinpadException;
import com.mirivo.samples.pinpaddemo.DeviceActivity;
import com.mirivo.samples.pinpaddemo.PinpadHelper;
import com.mirivo.samples.pinpaddemo.PinpadManager;
import com.mirivo.samples.pinpaddemo.TransactionException;
import com.dspread.DeviceListActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.DataStoreApp;
import com.galvevik.common.JsonParser;
import com.galvevik.common.MyApplication;
import com.galvevik.common.SaveLogController;
import com.galvevik.utils.MyDialogShow;
import com.ixlero.core.MyProgressDialog;
import com.ixlero.core.ToastUtil;
import com.ps.mpos.lib.core.control.EncodeDecode;
import com.ps.mpos.lib.core.control.GetData;
import com.ps.mpos.lib.core.control.LibReaderController;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.DataReversalLogin;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;
import com.ps.mpos.lib.util.UtilsSystem;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

/**
 * isUpdateApp, read by logIn and gotoNextScreen, is inherited from HomeNotify; while it is set,
 * both methods return without moving on.
 */
public class ActivityLogin extends HomeNotify {


    /**
     * Request codes matched in onActivityResult; the reader list from DeviceListActivity answers
     * under LibReaderController.REQUEST_DEVICE_DSPREAD instead.
     */
    private static final int REQUEST_ENABLE_BT   = 1;
    private static final int REQUEST_DEVICE      = 2;
    private static final int REQUEST_CODE_LOCATION = 123;
    /**
     * Used when ActivityLoginActivation is opened for a result; RESULT_OK under this code finishes
     * the login screen.
     */
    private static final int REQUEST_ACTIVATION = 4;

    /**
     * Captured from the form by runLogin and read later inside the asynchronous logIn callbacks,
     * so they must be set before init starts.
     */
    private String mAcc, mPin;

    @BindView(R.id.edt_account)
    protected EditText edtUserId;

    @BindView(R.id.edt_password)
    protected EditText edtUserPin;

    @BindView(R.id.tv_selected_device)
    protected TextView tvSelectDevice;

    @BindView(R.id.v_audio)
    protected View vAudio;
    @BindView(R.id.v_pinpad)
    protected View vPinpad;

    @BindView(R.id.tv_version)
    protected TextView tvVersion;

    @BindView(R.id.v_splash)
    protected View vSplash;

    @BindView(R.id.tv_mpos_register_merchant)
    protected TextView tvRegister;

    private MyProgressDialog mPgdl;
	/**
	 * mAccStb is built as "mp_" plus the account after a PVC login succeeds and is sent with
	 * mPinStb as the STB credentials; gotoNextScreen saves both.
	 */
	private String mFWVersion, mAccStb;
    private String mPinStb="YOUR_STB_PIN";
	
	String tag = "ActivityLogin";

    private PinpadManager mPinpadManager;


    /**
     * Serial of the chosen reader; an empty value makes runLogin stop with a no-reader toast. It
     * is filled from saved prefs on auto login, from the reader list result, or from the pinpad
     * identification.
     */
    private String serialNumber = "";
    /**
     * Selects which reader list waitForDevice opens and which branch logIn uses to build
     * intentNext.
     */
    private int mFlagDevices = ConstantsPay.DEVICE_DSPREAD;

    /**
     * True while logging in from saved credentials; it hides the progress dialog in favour of the
     * splash and keeps the saved Bluetooth address. showError resets it.
     */
    private boolean isAutoLogin = false;
    private MyApplication myAppData;
    /**
     * Filled by checkHaveForceReversal when the server reports a pending transaction; when set,
     * the PVC login skips the STB stage and the data goes to the next screen.
     */
    private DataReversalLogin dataReversalLogin;
    /**
     * Address returned by the reader list; loadMerchantInfo saves it to prefs only on manual
     * login.
     */
    private String bluetoothAddressDspread;
    /**
     * Set by a successful PVC login and read later by loadMerchantInfo, even from STB failure
     * callbacks, so the STB stage always reuses the destination chosen by PVC.
     */
    private boolean waitResult = false;
    private Intent intentNext = null;
    private ToastUtil toastUtil;
    private DataStoreApp dataStore;

    SaveLogController logUtil;

    /**
     * Holds the launching intent only on a fresh start; it is null when the activity is recreated
     * from saved state.
     */
    Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The log controller is fetched first so pushLog runs before any login step appends to it.
        logUtil= SaveLogController.getInstance(this);
        logUtil.pushLog();
        // Binding must follow setContentView and precede every use of the bound views below,
        // starting with tvRegister.
        ButterKnife.bind(this);
        myAppData  = (MyApplication) getApplication();
        dataStore  = new DataStoreApp(this);
        toastUtil  = new ToastUtil(this);
        mPgdl      = new MyProgressDialog(this);
        mPinpadManager = PinpadManager.getInstance(this);
        isAutoLogin = PrefLibTV.getIsSaveLogin(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (savedInstanceState != null) {
            Log.i(tag, "onCreate: Recreating activity with a saved state");
            intent = null;
        } else {
            Log.i(tag, "onCreate: RCreating activity");
            intent = getIntent();
        }

        try {
            // Underlines the whole register label by spanning from 0 to its full length.
            SpannableString mySpannableString = new SpannableString(tvRegister.getText());
            mySpannableString.setSpan(new UnderlineSpan(), 0, mySpannableString.length(), 0);
            tvRegister.setText(mySpannableString);

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersion.setText("v " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.LOGE(tag, "NameNotFoundException", e);
        }


        // Prefills the last successful account; with auto login the PIN is filled
        // programmatically, so focus moves to the PIN field only for manual login.
        String userAcc = PrefLibTV.getUserId(this);

        if (!TextUtils.isEmpty(userAcc)){
            edtUserId.setText(userAcc);

            if (!isAutoLogin) {
                edtUserPin.requestFocus();
            }
		}

        edtUserPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// The event is null when the keyboard action fires without a key event; filtering
            	// on ACTION_DOWN keeps a down/up pair from starting login twice. Returning false
            	// leaves default handling in place.
            	if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) runLogin();
                return false;
            }
        });

        // Saved PIN, serial and device type are read only when the saved-login preference is on.
        String userPin = "";
        if (isAutoLogin) {
            userPin = PrefLibTV.getPassword(this);
            serialNumber = PrefLibTV.getSerialNumber(this);
            mFlagDevices = PrefLibTV.getFlagDevices(this);
        }

        // All four values must be present. For example, a saved PIN with an empty serial takes the
        // else branch: the Bluetooth prompt appears and isAutoLogin is forced to false.
        if (isAutoLogin && !TextUtils.isEmpty(userPin) && !TextUtils.isEmpty(serialNumber) && !TextUtils.isEmpty(userAcc)) {
            logUtil.appendLogAction("- Auto login");
            vSplash.setVisibility(View.VISIBLE);
            edtUserPin.setText(userPin);
            // The API base must be set before runLogin reaches the network.
            initAPIByDevices(ConstantsPay.TYPE_API_PVC);
            runLogin();
        } else {
            initBluetoothAndDevice();
            isAutoLogin = false;
            // On the manual path the splash is hidden after 1500 ms; on the auto path it stays
            // until showError hides it or the screen moves on.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vSplash.setVisibility(View.GONE);
                }
            }, 1500);
        }

        // Release builds (Utils.mDEBUG false) on a rooted device show the jailbreak error dialog,
        // even if auto login has already started above.
        if (!Utils.mDEBUG && Utils.isRooted()) {
            logUtil.appendLogAction("---->>>>Device is rooted");
            MyDialogShow.showDialogErrorFinish(getString(R.string.ALERT_JAIL_BROKEN_DEVICE_MSG), this);
        }

	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utils.LOGD(tag, "onNewIntent: ------->>");
    }

    /**
     * With Bluetooth on, this goes straight to reader selection; otherwise it requests enabling
     * under REQUEST_ENABLE_BT, and onActivityResult continues to waitForDevice only on RESULT_OK.
     * A null adapter only gives a toast.
     */
    private void initBluetoothAndDevice() {
        // Initialize bluetooth manager.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                waitForDevice();
            } else {
                UtilsSystem.enableBluetooth(this, REQUEST_ENABLE_BT);
            }
        } else {
            showToast(getString(R.string.msg_bluetooth_is_not_supported));
        }
    }

    /**
     * Any flag other than DEVICE_DSPREAD opens the pinpad list. This is also called from the
     * worker thread in invokeHelper after an IOException.
     */
    private void waitForDevice() {
        Utils.LOGD(tag, "waitForDevice: mFlagDevices=" + mFlagDevices);
        if (mFlagDevices == ConstantsPay.DEVICE_DSPREAD) {
            showDeviceDspread();
        } else {
            showActivityListDevicesPR();
        }
    }

    private void showActivityListDevicesPR() {   // launch the activity that lists bluetooth pinpads
        Intent intent = new Intent(this, DeviceActivity.class);
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one;
        // RESULT_OK under REQUEST_DEVICE leads to connectPinpad.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, REQUEST_DEVICE);
    }

    /**
     * The result carries the reader's Bluetooth address and serial number, read in
     * onActivityResult.
     */
    private void showDeviceDspread() {
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        serverIntent.putExtra(DeviceListActivity.EXTRA_IS_CONNECT_DEVICE, true);
        serverIntent.putExtra("mp.it.V_TITLE", getString(R.string.app_name));
        serverIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(serverIntent, LibReaderController.REQUEST_DEVICE_DSPREAD);
    }


    /**
     * Posting to the UI thread lets worker threads such as invokeHelper's call this; toastUtil is
     * recreated if it is null.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toastUtil == null) {
                    toastUtil = new ToastUtil(ActivityLogin.this);
                }
                toastUtil.showToast(text);
            }
        });
    }

    /**
     * The version label opens the system Bluetooth settings, and the pinpad view restarts reader
     * selection.
     */
    @OnClick({R.id.register_merchant, R.id.log_in, R.id.v_pinpad, R.id.version, R.id.v_help})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.version:
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
                break;
            case R.id.log_in:
                runLogin();
                break;
            case R.id.v_pinpad:
                initBluetoothAndDevice();
                break;
            case R.id.register_merchant:
                startActivity(new Intent(this, ActivityRegisterMerchant.class));
                break;
            case R.id.v_help:
                showDialogHelp();
                break;
            default:
                break;
        }
    }

    /**
     * typeApi is only logged; both API types start from the same base URL.
     */
    private void initAPIByDevices(int typeApi) {
        logUtil.appendLogAction("- init Api By Device: type="+typeApi);
        ConstantsPay.initAPI("https://api.payment.example:6789/softpay");
    }

    /**
     * Auto login shows the splash instead of a progress dialog.
     */
    private void showProgressBar() {
        if (!isAutoLogin) {
            mPgdl.showLoading();
        }
    }

    private void showDialogHelp() {
        FragmentHelp dialogFragment = FragmentHelp.newInstance(FragmentHelp.TYPE_PAYMENT);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getFragmentManager(), FragmentHelp.class.getName());
    }

    /**
     * Ends any auto login and clears the serial, so a retry needs a reader chosen again; the
     * splash is hidden so the error dialog and form are visible.
     */
    private void showError(String error) {
        if (isAutoLogin) {
            isAutoLogin = false;
            serialNumber = "";
        }
        vSplash.setVisibility(View.GONE);
        MyDialogShow.showDialogError(error, this);
    }

    private void showSerialNumber(int flagDevices, String serialNumber) {
        setViewDeviceSelect(flagDevices);
        tvSelectDevice.setText(getString(R.string.LOGIN_LBL_READER_SERIAL_NO) + serialNumber);
    }

    /**
     * Only AUDIO and PINPAD change the selection; any other value, such as DEVICE_DSPREAD, leaves
     * both views as they were.
     */
    private void setViewDeviceSelect(final int flagDevices) {
    	if (flagDevices == ConstantsPay.DEVICE_AUDIO){
            vAudio.setSelected(true);
    		vPinpad.setSelected(false);
    	}else if (flagDevices == ConstantsPay.DEVICE_PINPAD){
    		vAudio.setSelected(false);
    		vPinpad.setSelected(true);
    	} 
	}

    /**
     * Runs on invokeHelper's worker thread: it reads the identification, stores the serial and
     * updates the label through runOnUiThread, then initialises the pinpad screen, sets its clock
     * and enables events.
     */
    private void connectPinpad() {
        invokeHelper(new MethodInvoker() {
            @Override
            public void invoke(Pinpad pinpad) throws PinpadException, IOException, TransactionException {
                final DeviceInfo devInfo = pinpad.getIdentification();
                mFWVersion = "6";
                serialNumber = devInfo.getDeviceSerialNumber();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSerialNumber(ConstantsPay.DEVICE_PINPAD, devInfo.getDeviceSerialNumber());
                    }
                });
                PinpadHelper.initScreen(pinpad);
                Calendar calendar = Calendar.getInstance(); // sync the pinpad clock with the phone
                pinpad.sysSetDate(calendar);
                pinpad.sysEnableEvents(448);
            }
        });
    }


    /**
     * Shows a blocking dialog whose key listener consumes every key, back included, runs the
     * invoker on a new thread with the pinpad from PinpadManager, and dismisses the dialog in
     * finally whatever the outcome.
     */
    private void invokeHelper(final MethodInvoker invoker) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(getString(R.string.msg_please_wait));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                return true;
            }
        });
        dialog.show();
        final Pinpad pinpad = mPinpadManager.getPinpad();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    invoker.invoke(pinpad);
                } catch (PinpadException e) {
                    Utils.LOGE(tag, "Exception", e);
                    StringWriter w = new StringWriter();
                    e.printStackTrace(new PrintWriter(w));
                } catch (IOException e) {
                    Utils.LOGE(tag, "Exception", e);
                    // On an I/O error the pinpad is disconnected, the message is toasted, and
                    // reader selection reopens.
                    mPinpadManager.disconnect();
                    showToast(e.getMessage());
                    waitForDevice();
                } catch (TransactionException e) {
                    Utils.LOGE(tag, "Exception", e);
                } finally {
                    dialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Callback run off the UI thread by invokeHelper; UI work inside it must go through
     * runOnUiThread, as connectPinpad does.
     */
    private interface MethodInvoker {
        void invoke(Pinpad pinpad) throws PinpadException, IOException, TransactionException;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    waitForDevice();
                }
                break;
            case REQUEST_DEVICE:
                // When the pinpad selection returns
                if (resultCode == Activity.RESULT_OK) {
                    connectPinpad();
                }
                break;

            case LibReaderController.REQUEST_DEVICE_DSPREAD:
                if (resultCode == Activity.RESULT_OK) {
                    // Missing extras make both address and serial empty, so a later runLogin stops
                    // with the no-reader toast.
                    bluetoothAddressDspread = (data.getExtras() == null ? "" : data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
                    serialNumber = (data.getExtras() != null ? data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_SERIALNUMBER) : "");

                    Utils.LOGD(tag, "onActivityResult: bluetoothAddressDspread=" + bluetoothAddressDspread+" serialNumber="+serialNumber);
                    showSerialNumber(ConstantsPay.DEVICE_DSPREAD, serialNumber);
                }
                break;
            case REQUEST_ACTIVATION:
                // Any other result leaves the login screen open for another attempt.
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    /**
     * Only the account is trimmed. The checks run in order (missing field, no device type, no
     * serial), each stopping with a toast; network work starts only when all pass.
     */
    private void runLogin() {

        mAcc = edtUserId.getText().toString().trim();
        mPin = edtUserPin.getText().toString();

        if (TextUtils.isEmpty(mAcc) || TextUtils.isEmpty(mPin)) {
            showToast(getString(R.string.ALERT_LOGIN_FAIL_MISSING_FIELD_MSG));
            return;
        }

        if (mFlagDevices == ConstantsPay.DEVICE_NONE) {
            showToast(getString(R.string.txt_select_device));
            return;
        }

        if (!TextUtils.isEmpty(serialNumber)) {
            init();
        } else {
            showToast(getString(R.string.no_reader_device_plugged));
        }
    }

    /**
     * A login always begins with the PVC API type.
     */
    private void init() {
        init(ConstantsPay.TYPE_API_PVC);
    }

    /**
     * Clears TKL2, and on manual login the saved Bluetooth address, before any request, so they
     * stay empty until loadMerchantInfo writes the address back.
     */
    private void init(final int typeApi) {

        PrefLibTV.setTKL2(this, "");
        if (!isAutoLogin) {
            PrefLibTV.setBluetoothAddress(this, "");
        }

        // Without internet nothing is sent; the retry button calls init again with the same type.
        if (!GetData.CheckInternet(this)) {
            MyDialogShow.showDialogRetry("", getString(R.string.check_internet), this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    init(typeApi);
                }
            });
            return;
        }
        Utils.LOGD(tag, "dataStore.getRegisterId():" + dataStore.getRegisterId()+" typeApi="+typeApi);
        logUtil.appendLogRequestApi("INIT typeApi="+typeApi);
        StringEntity entity = null;
        try {
            // The body is built as JSON, then AES-encrypted with a fixed key; if building fails,
            // entity stays null and the post still runs.
            JSONObject enJson = new JSONObject();
            enJson.put("readerSerialNo", serialNumber);
            enJson.put("udid", "0");
            enJson.put("versionNo", Build.VERSION.RELEASE);
            enJson.put("platform", "ANDROID");
            Utils.LOGD(tag, "Data: " + enJson.toString());
            entity = new StringEntity(EncodeDecode.doAESEncrypt(enJson.toString(), "YOUR_AES_KEY"));
        } catch (Exception e) {
            Utils.LOGE(tag, "init Exception: ", e);
        }

        initAPIByDevices(typeApi);
        // PVC posts to ConstantsPay.INIT and STB to getUrlInitServerSTB; both share the handler
        // below, branching on typeApi.
        MposRestClient.getInstance(this).post(this, typeApi==ConstantsPay.TYPE_API_PVC?ConstantsPay.INIT:ConstantsPay.getUrlInitServerSTB(), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                showProgressBar();
                super.onStart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                mPgdl.hideLoading();
                logUtil.appendLogRequestApiFail("INIT onFailure", errorResponse);
                if (typeApi==ConstantsPay.TYPE_API_PVC) {
                    MyDialogShow.showDialogRetry("", getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), ActivityLogin.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            init(typeApi);
                        }
                    });
                } else {
                    loadMerchantInfo(intentNext, waitResult, typeApi);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {

                    // The reply is decrypted with the same fixed key; its sessionKey is stored per
                    // type and used by logIn. A missing sessionKey throws and ends in the error
                    // dialog for either type.
                    JSONObject json = new JSONObject(EncodeDecode.doAESDecrypt(new String(response), "YOUR_AES_KEY"));
                    ConstantsPay.setSessionKeyByType(typeApi, ActivityLogin.this, json.getString("sessionKey"));
                    logIn(false, typeApi);
                } catch (Exception ex) {
                    logUtil.appendLogException("INIT exception:", ex.getMessage());
                    Utils.LOGE(tag, "Exception", ex);
                    mPgdl.hideLoading();
                    showError(getString(R.string.error_try_again));
                }
            }
        });
    }

    /**
     * Posts LOGIN_LEVEL_1 encrypted under the session key that init stored for this type;
     * haveForceReversal true sends forceReversal 1.
     */
    private void logIn(final boolean haveForceReversal, final int typeApi) {
        Log.d(tag, "logIn() called with: haveForceReversal = [" + haveForceReversal + "], typeApi = [" + typeApi);

        if (isUpdateApp) {
            mPgdl.hideLoading();
            return;
        }
        logUtil.appendLogRequestApi("LOGIN: haveForceReversal="+haveForceReversal+" -- "+serialNumber+" typeApi="+typeApi);
        StringEntity entity = null;
        try {
            JSONObject enJson = new JSONObject();
            enJson.put("serviceName", "LOGIN_LEVEL_1");
            enJson.put("readerSerialNo", serialNumber);
            enJson.put("udid", "0");
            enJson.put("versionNo", Build.VERSION.RELEASE);
            enJson.put("platform", "ANDROID");
            enJson.put("appId", "YOUR_APP_ID");
            enJson.put("forceReversal", haveForceReversal ? 1 : 0);

            // PVC sends the typed credentials; STB sends the derived mAccStb with mPinStb.
            if (typeApi==ConstantsPay.TYPE_API_PVC) {
                enJson.put("userID", mAcc);
                enJson.put("userPIN", mPin);
            } else {
                logUtil.appendLogRequestApi("LOGIN: mAccStb="+mAccStb);
                enJson.put("userID", mAccStb);
                enJson.put("userPIN", mPinStb);
            }
            // keep the PIN out of the log
            JSONObject logJson = new JSONObject(enJson.toString());
            logJson.remove("userPIN");
            Utils.LOGD(tag, "Data: " + logJson.toString());
            Utils.LOGD(tag, "ConstantsPay.getUrlApiSale(typeApi, this):--> " + ConstantsPay.getUrlApiSale(typeApi, this));
            // The session key is the one saved by init's onSuccess for the same typeApi.
            entity = new StringEntity(EncodeDecode.doAESEncrypt(enJson.toString(), ConstantsPay.getSessionKey(typeApi, this)));
        } catch (Exception e) {
            Utils.LOGE(tag, "Exception", e);
        }

        MposRestClient.getInstance(this).post(this, ConstantsPay.getUrlApiSale(typeApi, this), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                showProgressBar();
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // Decryption must use the current key before the reply's sessionKey replaces
                    // it on the next line; reversing the order would decrypt with the new key.
                    String strResponse = EncodeDecode.doAESDecrypt(new String(response), ConstantsPay.getSessionKey(typeApi, ActivityLogin.this));

                    JSONObject json = new JSONObject(strResponse);

                    ConstantsPay.setSessionKeyByType(typeApi, ActivityLogin.this, json.getString("sessionKey"));

                    mPgdl.hideLoading();
                    // keep the keys out of the log
                    JSONObject logJson = new JSONObject(json.toString());
                    logJson.remove("sessionKey");
                    logJson.remove("eZPK");
                    Utils.LOGD(tag, "Login: " + logJson.toString());

                    if (json.has("error")) {
                        String error = "";
                        try {
                            JSONObject errorObject = json.getJSONObject("error");
                            // The code is zero-padded to two digits: code 5 gives "05", code 123
                            // stays "123".
                            error = getString(R.string.error) + " " + String.format("%02d", errorObject.getInt("code")) + ": " + LibError.getErrorMsg(errorObject.getInt("code"), ActivityLogin.this);

                        } catch (JSONException e) {
                            Utils.LOGE(tag, "Exception", e);
                            error = getString(R.string.error_try_again);
                        }
                        logUtil.appendLogRequestApi("LOGIN error return by server:"+error);
                        // A server error ends a PVC login, but an STB error still continues to the
                        // next screen.
                        if (typeApi==ConstantsPay.TYPE_API_PVC) {
                            showError(error);
                        } else {
                            loadMerchantInfo(intentNext, waitResult, typeApi);
                        }
                    } else {
                        // Saved so the next start can auto-login with the same reader, device type
                        // and account.
                        PrefLibTV.setSerialNumber(ActivityLogin.this, serialNumber);
                        PrefLibTV.setFlagDevices(ActivityLogin.this, mFlagDevices);
                        PrefLibTV.setUserId(ActivityLogin.this, mAcc);
                        if (typeApi == ConstantsPay.TYPE_API_PVC) {
                            // For example, account "shop1" becomes "mp_shop1" for the STB stage;
                            // the email and eZPK come only from the PVC reply.
                            mAccStb = "mp_" + mAcc;
                            PrefLibTV.setEmailMerchant(ActivityLogin.this, JsonParser.getDataJson(json, "email"));
                            PrefLibTV.setEzpk(ActivityLogin.this, JsonParser.getDataJson(json, "eZPK"));
                        }

                        // trxType "2" repeats the login with forceReversal 1 and stops here; the
                        // repeated reply runs through this same handler.
                        if (checkHaveForceReversal(json)) {
                             logIn(true, typeApi);
                            return;
                        }

                        JSONObject jnotifi;
                        // The notification is parsed from a string field, or is an empty object,
                        // and is passed on as the "notify" extra.
                        if (json.has("androidNotification")) {
                            jnotifi = new JSONObject(json.getString("androidNotification"));
                        } else {
                            jnotifi = new JSONObject();
                        }

                        // These optional fields sit in their own try, so a failure here, such as a
                        // missing caPublicKeyExpired, is logged and login continues.
                        try {
                            if (json.has("readerEncryptMode")) {
                                PrefLibTV.setReaderEncryptMode(ActivityLogin.this, json.getString("readerEncryptMode"));
                            }
                            if (json.has("parameterList")) {
                                // The shop name is the "value" of the first parameterList entry.
                                PrefLibTV.setShopName(ActivityLogin.this, ((JSONObject)json.getJSONArray("parameterList").get(0)).getString("value"));
                            }
                            // Pinpad only: reader configuration is read for PVC, the CA flag for
                            // both types, and the key list is stored only when that flag is true.
                            if (mFlagDevices == ConstantsPay.DEVICE_PINPAD) {
                                if (typeApi == ConstantsPay.TYPE_API_PVC) {
                                    if (json.has("readerConfiguration")) {
                                        initTagsValueList(json.getJSONObject("readerConfiguration"));
                                    } else {
                                        logUtil.appendLogException("ERROR: not found readerConfiguration");
                                    }
                                }
                                PrefLibTV.setCAKey(ActivityLogin.this, json.getBoolean("caPublicKeyExpired"));
                                if (PrefLibTV.getCAKey(ActivityLogin.this)) {
                                    PrefLibTV.setCAData(ActivityLogin.this, json.getJSONObject("caPublicKey").getJSONArray("keyList").toString());
                                }
                            }
                        } catch (Exception err ) {
                            Utils.LOGE(tag, "Exception", err);
                        }


                        // MID and TID come from the first application entry only; an empty list
                        // leaves the saved values unchanged.
                        if (json.has("applicationList")) {
                            JSONArray lst = json.getJSONArray("applicationList");
                            if (lst!=null && lst.length() > 0) {
                                JSONObject j0 = lst.getJSONObject(0);
                                PrefLibTV.setMId(ActivityLogin.this, JsonParser.getDataJson(j0, "MID"));
                                PrefLibTV.setTId(ActivityLogin.this, JsonParser.getDataJson(j0, "TID"));
                            }
                        }
                        // loginMode is required; a missing value throws to the outer catch. Mode
                        // 10 opens the activation screen with the PIN and waits for its result;
                        // any other mode opens the main screen, and this one finishes. Both set
                        // flag_devices to DEVICE_PINPAD.
                        int loginMode = json.getInt("loginMode");
                        switch (mFlagDevices) {
                            case ConstantsPay.DEVICE_PINPAD:
                            case ConstantsPay.DEVICE_DSPREAD:
                                if (loginMode == 10) {
                                    intentNext = new Intent(ActivityLogin.this, ActivityLoginActivation.class);
                                    intentNext.putExtra("flag_devices", ConstantsPay.DEVICE_PINPAD);
                                    intentNext.putExtra("notify", jnotifi.toString());
                                    intentNext.putExtra("upin", mPin);
                                    waitResult = true;
                                } else {
                                    intentNext = new Intent(ActivityLogin.this, ActivityMain.class);
                                    intentNext.putExtra("flag_devices", ConstantsPay.DEVICE_PINPAD);
                                    intentNext.putExtra("notify", jnotifi.toString());
                                    waitResult = false;
                                }
                                break;
                        }
                        // PVC with a recorded reversal goes straight to the next screen, PVC
                        // without one starts the STB init, and STB success always goes to the next
                        // screen.
                        if (typeApi == ConstantsPay.TYPE_API_PVC) {
                            if (dataReversalLogin != null) {
                                loadMerchantInfo(intentNext, waitResult, typeApi);
                            } else {
                                init(ConstantsPay.TYPE_API_STB);
                            }
                        } else {
                            loadMerchantInfo(intentNext, waitResult, typeApi);
                        }
                    }
                } catch (Exception ex) {
                    // A decryption, parse or required-field failure anywhere above lands here and
                    // shows the generic error for both types.
                    logUtil.appendLogRequestApi("LOGIN Exception(timeout|parse json");
                    Utils.LOGE(tag, "Exception", ex);
                    mPgdl.hideLoading();
                    showError(getString(R.string.error_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                logUtil.appendLogRequestApiFail("LOGIN onFailure", errorResponse);
                Utils.LOGE(tag, "Login Error: ", error);
                mPgdl.hideLoading();
                if (typeApi == ConstantsPay.TYPE_API_PVC) {
                    showError(getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
                } else {
                    loadMerchantInfo(intentNext, waitResult, typeApi);
                }
            }
        });

    }

    /**
     * Returns true only for trxType "2". trxType "1" with a non-empty amount records the
     * transaction, including the PIN via setPw, and returns false; anything else records nothing.
     */
    private boolean checkHaveForceReversal(JSONObject json) {
        String amount = JsonParser.getDataJson(json, "amount");
        String trxType = JsonParser.getDataJson(json, "trxType");
        Utils.LOGD(tag, "amount:" + amount + " trxType:" + trxType+"<---");
        logUtil.appendLogAction("- checkHaveForceReversal: trxType="+trxType+" amount="+amount);

        if ("2".equals(trxType)) {
            return true;
        } else if (!TextUtils.isEmpty(amount) && "1".equals(trxType)) {
            dataReversalLogin = new DataReversalLogin();
            dataReversalLogin.amount = amount;
            dataReversalLogin.trxType = trxType;
            dataReversalLogin.pan = JsonParser.getDataJson(json, "PAN");
            dataReversalLogin.itemDesc = JsonParser.getDataJson(json, "itemDesc");
            dataReversalLogin.cardholderName = JsonParser.getDataJson(json, "cardholderName");
            dataReversalLogin.transactionRequestID = JsonParser.getDataJson(json, "transactionRequestID");
            dataReversalLogin.transactionDate = JsonParser.getDataJson(json, "transactionDate");
            dataReversalLogin.udid = JsonParser.getDataJson(json, "udid");
            dataReversalLogin.setPw(mPin);
        }

        return false;
    }

    /**
     * Finds the first entry whose readerType equals DEVICE_PINPAD as text, stores it whole, then
     * stores each issuer matched case-insensitively as MasterCard, VISA or JCB; other issuers are
     * ignored. A missing key makes getJSONArray throw, and the catch only logs it.
     */
    private void initTagsValueList(JSONObject jReaderConfiguration) {
        if (jReaderConfiguration == null) {
            Utils.LOGW(tag, "jReaderConfiguration null");
            logUtil.appendLogException("ERROR: jReaderConfiguration null");
            return;
        }
        try {
            JSONArray jInitTagsValueList = jReaderConfiguration.getJSONArray("initTagsValuesList");
            if (jInitTagsValueList==null || jInitTagsValueList.length() <= 0) {
                logUtil.appendLogException("ERROR: initTagsValuesList is null or length == 0");
                return;
            }

            int ln = jInitTagsValueList.length();
            for (int i=0; i<ln; i++) {
                JSONObject jobj = jInitTagsValueList.getJSONObject(i);

                String readerType = JsonParser.getDataJson(jobj, "readerType");
                if (String.valueOf(ConstantsPay.DEVICE_PINPAD).equals(readerType)) {
                    PrefLibTV.setTagConfig(this, jobj.toString());

                    JSONArray jIsserValuesList = jobj.getJSONArray("isserValuesList");
                    if (jIsserValuesList==null || jIsserValuesList.length() <= 0) {
                        logUtil.appendLogException("ERROR: jIsserValuesList is null or length == 0");
                        // The reader entry has already been saved by this point, so an empty
                        // issuer list keeps the tag config but no issuer configs.
                        return;
                    }
                    int ln2 = jIsserValuesList.length();
                    for (int k=0; k<ln2; k++) {
                        JSONObject jIssuer = jIsserValuesList.getJSONObject(k);
                        String issuerName = JsonParser.getDataJson(jIssuer, "issuerName");
                        if ("MasterCard".equalsIgnoreCase(issuerName)) {
                            PrefLibTV.setTagConfigMaster(this, jIssuer.toString());
                        } else if ("VISA".equalsIgnoreCase(issuerName)) {
                            PrefLibTV.setTagConfigVisa(this, jIssuer.toString());
                        } else if ("JCB".equalsIgnoreCase(issuerName)) {
                            PrefLibTV.setTagConfigJCB(this, jIssuer.toString());
                        }
                    }
                    // Only the first matching reader entry is used.
                    break;
                }
            }

        } catch (Exception ex) {
            logUtil.appendLogException("ERROR: error parse initTagsValueList>"+ex.getMessage());
            Utils.LOGE(tag, "Exception", ex);
        }

    }

    /**
     * Saves the reader address only on manual login; auto login keeps the address stored earlier,
     * since init did not clear it either.
     */
    private void loadMerchantInfo(Intent intent, boolean waitResult, int typeApi) {
        if (!isAutoLogin) {
            PrefLibTV.setBluetoothAddress(ActivityLogin.this, bluetoothAddressDspread);
        }
        gotoNextScreen(intent, waitResult, typeApi);
    }

    /**
     * Stores the STB credentials, attaches the reversal data and API type when present, and resets
     * the integrated data and landscape flag before leaving.
     */
    private void gotoNextScreen(Intent intent, boolean waitResult, int typeApi) {

        if (isUpdateApp) {
            return;
        }

        PrefLibTV.setUserIdSTB(ActivityLogin.this, mAccStb);
        PrefLibTV.setPasswordStb(ActivityLogin.this, mPinStb);
        logUtil.appendLogAction("- goto Next Screen");
        if (dataReversalLogin!=null) {
            logUtil.appendLogAction("have dataReversalLogin");
            intent.putExtra("dataReversalLogin", dataReversalLogin);
            intent.putExtra("typeApi", typeApi);
        }
        myAppData.setDataIntegrated(null);
        dataStore.clearIntegrateData();
        dataStore.createIsLandscape(false);
        // With waitResult the login screen stays under the activation screen until
        // REQUEST_ACTIVATION returns; otherwise the log is saved, the next screen starts, and this
        // one finishes.
        if (waitResult) {
            startActivityForResult(intent, REQUEST_ACTIVATION);
        } else {
            logUtil.saveLog();
            startActivity(intent);
            finish();
        }
    }
}
