/*
 * Runs a card sale on an external Bluetooth PIN pad. It connects to the pad and waits for a chip
 * or magnetic-stripe card, then either drives the EMV kernel or reads the encrypted track data.
 * The card data is encrypted into JSON requests to the payment server, and an approved sale is
 * handed to the Signature screen. Pad work runs on background threads started by invokeHelper,
 * while server calls and dialogs run on the UI thread. The two sides meet through the one-element
 * arrays emvWait and magstripeWait: the pad thread blocks until an HTTP callback stores a status
 * and notifies it.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.mirivo.pinpad.DeviceInfo;
import com.mirivo.pinpad.Pinpad;
import com.mirivo.pinpad.PinpadException;
import com.mirivo.pinpad.emv.EMVApplication;
import com.mirivo.pinpad.emv.EMVCommonApplications;
import com.mirivo.samples.pinpaddemo.DeviceActivity;
import com.mirivo.samples.pinpaddemo.PinpadHelper;
import com.mirivo.samples.pinpaddemo.PinpadManager;
import com.mirivo.samples.pinpaddemo.TransactionAbortedException;
import com.mirivo.samples.pinpaddemo.TransactionCanceledException;
import com.mirivo.samples.pinpaddemo.TransactionDeniedException;
import com.mirivo.samples.pinpaddemo.TransactionException;
import com.mirivo.samples.pinpaddemo.utils.HexUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.JsonParser;
import com.galvevik.common.NotifyPushController;
import com.galvevik.common.ReversalTransactionController;
import com.galvevik.common.SaveLogController;
import com.galvevik.common.obj.DataReversalTrans;
import com.galvevik.customview.MyDialog;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.MyDialogShow;
import com.ps.mpos.lib.core.control.EncodeDecode;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.control.ReaderUtils;
import com.ps.mpos.lib.core.model.DataPay;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

/**
 * Holds the state of one sale attempt. Fields such as pan, txId, emvResponse and mDataEmv are
 * filled as the flow moves on and are read later by the confirmation, signature and reversal
 * steps. A retry after fallback runs in the same instance, so it sees whatever earlier steps
 * stored.
 */
public class InsertCardPinpad extends Activity{
	/**
	 * Log tag for the debug traces, including the stage changes and the progress ticks.
	 */
	String tag = "InsertCardPinpad";
	ViewToolBar vToolBar;
	/**
	 * udid and amount come from the launching intent in initVariable. amount is a decimal digit
	 * string: it is padded for tag 9F02, parsed as a long for tag 81 and sent unchanged in every
	 * request.
	 */
	private String udid;
	private String amount;
	private String trxType; // "2" adds domestic and international amounts to the requests
	protected TextView tvBattery;
	protected TextView tvPercent;
	/**
	 * initUI hides every one of these views except the pinpad icon; setPercent shows tvPercent
	 * again once a card is recognised.
	 */
	protected ImageView  imvPinpad,imvAudio;
	/**
	 * scanTask and timer drive the percentage display started by setPercent. setPercent cancels
	 * any older timer before making a new one, and onDestroy cancels both.
	 */
	TimerTask scanTask;
	Timer timer;

	/**
	 * Request codes that let onActivityResult tell the Bluetooth enable prompt apart from the
	 * device picker.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_DEVICE = 2;

	public static final String LOG_TAG = "PinpadDemo";

	private final boolean OFFLINE_PROCESSING = true;
	private final boolean COMMUNICATION_FAILURE = false;

	/**
	 * Set by emvCheckHaveFallBack when chip reading fails, and sent as isFallback with the next
	 * magnetic-stripe request. Nothing in this class sets it back to false, so it stays set for
	 * the rest of the screen's life.
	 */
	private boolean isFallBack = false;
	/**
	 * Key slot passed to dukptGenerateKeyOnline; the KSN it returns is sent with the stripe data.
	 * The data key index below is also used for the encrypted chip tags in readTagAsFullHexString
	 * when the reader encrypt mode is "1".
	 */
	private int KEY_IPEK_INDEX = 0;
	private int KEY_DATA_INDEX = 11; // Key index for encrypting the tracks.
	/**
	 * Shared pad connection obtained in onCreate. Its getPinpad result is the object every
	 * invokeHelper worker and the back-button handler talk to.
	 */
	private PinpadManager mPinpadManager;
	/**
	 * mData and mKSN hold the hex stripe data and KSN read in startTransaction, for use by
	 * magstripeSales. mEZPK is the key from the server reply that uiVerifyPINOnline uses when it
	 * encrypts the online PIN.
	 */
	public String mData;
	public String mKSN;
	public String mEZPK;
	public String mTid;
	/**
	 * pan and holderName are filled only by confirmEmvTransaction and read by
	 * showDialogReversalTrans; on every other path they keep these empty values.
	 */
	private String pan = "";
	private String holderName = "";
	/**
	 * Raw emvTags string from the PAYMENT_EMV reply, which processEMVOnlineTransaction parses for
	 * issuer scripts. It keeps its earlier value when a reply has no emvTags.
	 */
	String emv_script;
	private String approvalCode = "";
	/**
	 * Transaction ID from an approved PAYMENT_EMV reply or from confirmEmvTransaction, passed to
	 * the reversal dialog.
	 */
	private String txId = "";
	/**
	 * emvApproval and emvResponse keep the last successful PAYMENT_EMV reply. This lets the pad
	 * thread read transactionRequestID and the card details for confirmEmvTransaction after the
	 * server call has returned on another thread.
	 */
	JSONObject emvApproval;
	/**
	 * True while a PIN is being entered; setPercent stops advancing the counter meanwhile. It is
	 * written only on the UI thread, by showViewByStage.
	 */
	boolean isEnterPIN = false;
	JSONObject emvResponse;

	/**
	 * Stages passed to showViewByStage. Only STAGE_PROCESSING and STAGE_ENTER_PIN change any
	 * state; the others are only logged.
	 */
	private final int STAGE_NO_CONNECT_DEVICE = 0;
	private final int STAGE_CONNECTING_DEVICE = 1;
	private final int STAGE_WAIT_SWIPE_CARD = 2;
	private final int STAGE_PROCESSING = 3;
	private final int STAGE_ENTER_PIN = 4;

	/**
	 * Pad work that must run off the UI thread. invokeHelper supplies the Pinpad and handles the
	 * exceptions declared here.
	 */
	private interface MethodInvoker {
		void invoke(Pinpad pinpad)
				throws PinpadException, IOException, TransactionException;
	}

	/**
	 * Encrypted card tags read by readTagAsFullHexString and sent as emvEncipherTags in the EMV
	 * payment and confirmation requests.
	 */
	private String mPrivateTag = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insert_card);
		 // Keeps the display on for as long as this window is shown.
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ButterKnife.bind(this);
		vToolBar = new ViewToolBar(this, findViewById(R.id.container));
		vToolBar.showTextTitle(getString(R.string.txt_swipe_card));
		vToolBar.showButtonBack(true);



		// logdata must exist before the first appendLog call, because appendLog quietly drops
		// messages while logdata is null.
		logdata = new StringBuilder();
		mPinpadManager = PinpadManager.getInstance(this);
		// When the pad link drops while the screen is still active, the user is told and sent back
		// through Bluetooth setup and device selection. While the activity is finishing, the event
		// is ignored.
		mPinpadManager.setOnConnectionClosedListener(new PinpadManager.OnConnectionClosedListener() {
			@Override
			public void OnConnectionClosed() {

				if(!isFinishing()){
					showToast(getString(R.string.msg_pinpad_connection_is_closed));
					initBluetoothAndDevice();
				}
			}
		});
		// If getBluetoothName or initPinpad throws, the pad is treated as not connected. The user
		// is then led through enabling Bluetooth and choosing a device, and onActivityResult calls
		// initPinpad once a device is chosen.
		try{
			mPinpadManager.getBluetoothName();
			initPinpad();
		}catch (Exception e) {
			Utils.LOGE("Exception",e.getMessage());
			// Request user to turn on bluetooth (if needed) and select Pinpad device
			initBluetoothAndDevice();
		}

		initVariable();
		initUI();
	}

	protected void initVariable(){
		Intent intent = getIntent();
		amount = intent.getStringExtra("amount");
		udid = intent.getStringExtra("udid");
		trxType = intent.getStringExtra("trxType");
		// A missing or empty trxType defaults to "1"; only "2" makes addAmountTrxTypeToRequest add
		// the split amounts.
		if(TextUtils.isEmpty(trxType)) trxType = "1";
	}
	private void initUI(){
		imvAudio.setVisibility(View.GONE);
		imvPinpad.setVisibility(View.VISIBLE);
		tvBattery.setVisibility(View.GONE);
		tvPercent.setVisibility(View.GONE);
	}

	/**
	 * With no Bluetooth adapter the screen closes. With Bluetooth off it asks the system to enable
	 * it and continues in onActivityResult. With Bluetooth on it goes straight to the device
	 * picker.
	 */
	private void initBluetoothAndDevice(){
		// Check if Bluetooth adapter detects device with Bluetooth interface.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			// If device does have Bluetooth interface enable it.
			if (!adapter.isEnabled()) {
				UtilsSystem.enableBluetooth(this,REQUEST_ENABLE_BT);
				showViewByStage(STAGE_NO_CONNECT_DEVICE);
			} else {
				waitForDevice();
			}
		} else {
			// If there is no Bluetooth adapter show message and stop the application.
			Toast.makeText(this, R.string.msg_bluetooth_is_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Posts the stage change to the UI thread, so callers on pad threads may use it. isEnterPIN is
	 * changed only here, which keeps its writes on the same thread as the progress ticks that read
	 * it.
	 */
	private void showViewByStage(final int stage){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.LOGD(tag, "showViewByStage: stage="+stage);

				switch (stage) {
					case STAGE_WAIT_SWIPE_CARD:
					case STAGE_NO_CONNECT_DEVICE:
					case STAGE_CONNECTING_DEVICE:
						break;
					case STAGE_PROCESSING:
					isEnterPIN = false;
					break;
				case STAGE_ENTER_PIN:
					isEnterPIN = true;
					break;
				}
			}
		});
	}
	/**
	 * Saves the collected log, detaches from the pad and stops the progress timer. The listener is
	 * cleared before disconnect so that a close reported from now on no longer reaches the
	 * reconnect code. The log save is wrapped separately, so a failure there cannot stop the
	 * disconnect.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			new SaveLogController(InsertCardPinpad.this).saveLog(logdata);
		}catch (Exception e) {
			Utils.LOGE("Exception",e.getMessage());
		}
		if (mPinpadManager != null) {
			mPinpadManager.setOnConnectionClosedListener(null);
			mPinpadManager.disconnect();
		}
		try{
			if (scanTask != null) {
				scanTask.cancel();
			}
			if (timer != null) {
				timer.cancel();
			}
		} catch (Exception e) {
			Utils.LOGE("Exception",e.getMessage());
		}

	}

	/**
	 * Opens the device picker for a result, passing the last saved address as btAddress when one
	 * exists.
	 */
	private void waitForDevice() {
		showViewByStage(STAGE_CONNECTING_DEVICE);
		Intent deviceList = new Intent(this, DeviceActivity.class);

		// If we have a saved device, pass its address to the next activity.
		String device = PrefLibTV.getBluetoothAddress(this);
		if (!TextUtils.isEmpty(device)) {
			deviceList.putExtra("btAddress", device);
		}

		startActivityForResult(deviceList, REQUEST_DEVICE);
	}

	/**
	 * Toasts must be shown on the UI thread, so this helper may be called from pad threads.
	 */
	private void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(InsertCardPinpad.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * Starts a percentage counter at 0% that gains 5 every 3000 ms, with the first tick at once,
	 * and stops at 95. It pauses while isEnterPIN is true. Example: with no PIN entry, the 19th
	 * tick, 54 seconds after the start, shows 95%, and later ticks change nothing.
	 */
	public void setPercent() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tvPercent.setVisibility(View.VISIBLE);
					// One-element array, so the runnables posted by the timer can all update the
					// same count.
					final int[] per = {0};
					tvPercent.setText(per[0] + "%");
					// The Handler is created on the UI thread, so each tick posted through it
					// updates the view there rather than on the Timer thread.
					final Handler handler = new Handler();
					scanTask = new TimerTask() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Utils.LOGD(tag, "setPercent: isEnterPIN="+isEnterPIN);
									if(per[0] < 95 && !isEnterPIN) {
										per[0] = per[0] + 5;
										tvPercent.setText(per[0] + "%");
									}
								}
							});
						}
					};
					// Cancelling any earlier timer means a second call never leaves two counters
					// running.
					if (timer != null) timer.cancel();
					timer = new Timer();
					timer.schedule(scanTask, 0, 3000);
				}
			});

		}catch (Exception e) {
			// If posting fails, the view shows the please-wait text instead of a number.
			setPercent(getString(R.string.msg_please_wait));
		}

	}

	/**
	 * Replaces the counter text on the UI thread; any exception is ignored.
	 */
	public void setPercent(final String text) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tvPercent.setText(text);
				}
			});
		}catch (Exception e) {
		}

	}

	/**
	 * An enabled Bluetooth leads to the device picker, and a chosen device leads to initPinpad.
	 * Any refusal or cancel closes the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {
					// Bluetooth is enabled, wait for user to select device
					waitForDevice();
				} else {
					// User did not enable Bluetooth or an error occured
					finish();
				}
				break;
			case REQUEST_DEVICE:
				if (resultCode == Activity.RESULT_OK) {
					initPinpad();
				} else {
					finish();
				}
				break;
		}
	}

	/**
	 * Turns a space-separated hex string into bytes. It is used for the application IDs, the
	 * encrypted tag list and mEZPK.
	 */
	private byte[] decode(String data) {
		return HexUtil.hexStringToByteArray(data,' ');
	}

	/**
	 * Turns a nonzero kernel status from the previous EMV call into a TransactionAbortedException
	 * carrying the readable status text. Each pad call in the EMV flow is followed by this check,
	 * so a failed step never lets later steps run.
	 */
	private void throwOnEMVError(Pinpad pinpad) throws TransactionAbortedException {
		int emvStatus = pinpad.emvGetLastStatus();
		if (emvStatus != 0) {
			String msg = ReaderUtils.emvStatusToString(emvStatus);
			throw new TransactionAbortedException("EMV Error '" + msg + "'");
		}
	}

	/**
	 * Runs the invoker on a new thread, using the pad taken on the calling thread. An IOException
	 * or transaction exception disconnects the pad; a PinpadException is only logged and leaves
	 * the connection open. Exceptions rethrown by startTransaction end here, after it has already
	 * shown the result on the pad.
	 */
	private void invokeHelper(MethodInvoker invoker) {
		final Pinpad pinpad = mPinpadManager.getPinpad();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					invoker.invoke(pinpad);
				} catch (PinpadException e) {
					Utils.LOGE("Exception",e.getMessage());
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
				} catch (IOException e) {
					Utils.LOGE("Exception",e.getMessage());
					mPinpadManager.disconnect();
				} catch (TransactionException e) {
					Utils.LOGE("Exception",e.getMessage());
					mPinpadManager.disconnect();
				}
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// Asks before leaving. On OK the pad shows the canceled screen and the activity finishes;
		// pad errors are only logged, so leaving goes ahead either way.
		final MyDialog dialog = new MyDialog(this,R.style.SpecialDialog);
		dialog.setCancelable(false);
		dialog.setTitle(getString(R.string.txt_notice));
		dialog.setBodyText(getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG));
		dialog.setTextOk(getString(R.string.ALERT_BTN_OK));
		dialog.setOnClickListenerOk(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Pinpad pinpad = mPinpadManager.getPinpad();
					PinpadHelper.showCanceled(pinpad);
				} catch (PinpadException e) {
					Utils.LOGE("Exception",e.getMessage());
				} catch (IOException e) {
					Utils.LOGE("Exception",e.getMessage());
				}
				finish();
				dialog.dismiss();
			}
		});
		dialog.setTextCancel(getString(R.string.ALERT_BTN_NO));
		dialog.setOnClickListenerCancel(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Prepares the pad on a worker thread: sets its screen, logs its identity, sets its clock and
	 * enables events, then starts card waiting through startTransaction. The identity and clock
	 * steps catch their own errors, so only initScreen and sysEnableEvents can stop the sequence.
	 * This is also the restart point after a fallback retry.
	 */
	private void initPinpad(){
		showViewByStage(STAGE_WAIT_SWIPE_CARD);
		invokeHelper(new MethodInvoker() {
			@Override
			public void invoke(Pinpad pinpad) throws PinpadException, IOException, TransactionException {
				// Initialize pinpad
				PinpadHelper.initScreen(pinpad);

				// Read serial number and firmware info
				try {
					DeviceInfo deviceInfo = pinpad.getIdentification();
					appendLog("___PR___ "+" Serial number: " + deviceInfo.getDeviceSerialNumber()
							+ "  Firmware name: " + deviceInfo.getFirmwareName()
							+ "  Application name: " + deviceInfo.getApplicationName()
							+ "  Application version: " + deviceInfo.getApplicationVersion()
							+ " amount:"+amount+" trxType:"+trxType);

				} catch (Exception e){
					appendLog(" "+ " error get deviceINfo ");
				}

				try{
					pinpad.sysSetDate(Calendar.getInstance());
				}catch (Exception e) {
					Utils.LOGE("Exception",e.getMessage());
				}

				// The event mask is passed as it stands. If this call throws, startTransaction is
				// never posted.
				pinpad.sysEnableEvents(448);
				// startTransaction is posted to the UI thread, and from there it starts another
				// worker thread for card detection.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startTransaction();
					}
				});
			}
		});
	}

	/**
	 * Runs the EMV kernel for an inserted chip card. It sets the terminal data, picks an
	 * application, loads the scheme settings, sets the amount, authenticates, performs cardholder
	 * verification and asks the card for a cryptogram. An approving TC or ARQC leads to
	 * processEMVOnlineTransaction, and a declining result throws. A fallback return leaves without
	 * a transaction, so the retry dialog can restart the pad.
	 */
	private void processEMVTransaction(Pinpad pinpad) throws PinpadException, IOException, TransactionException, JSONException {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showViewByStage(STAGE_PROCESSING);
			}
		});
		appendLog("- Process EMV card");

		// Terminal tag settings come from stored JSON. A parse failure is logged and rethrown, and
		// startTransaction turns it into an abort.
		JSONObject joInitTag = null;
		try {
			joInitTag =  new JSONObject(PrefLibTV.getTagConfig(InsertCardPinpad.this));
		} catch (JSONException e) {
			appendLog("- ERROR joInitTag--");
			e.printStackTrace();
			throw e;
		}

		PinpadHelper.showBusy(pinpad);

		// Initialize EMV Kernel
		appendLog("- Init EMV kernel");
		// The kernel is deinitialised and initialised again, so each card starts from a freshly
		// initialised kernel.
		pinpad.emvDeinitialise();
		pinpad.emvInit();

		// Set terminal parameters
		appendLog("- Set EMV tags");
		// Terminal tags come from the stored JSON, plus the reader serial number; a missing key
		// throws JSONException.
		pinpad.emvSetDataAsString(0x9F40, joInitTag.getString("tag9F40AdditionalTerminalCapabilities"));
		pinpad.emvSetDataAsString(0x9F1E, PrefLibTV.getSerialNumber(this));
		pinpad.emvSetDataAsString(0x9F1A, joInitTag.getString("tag9F1ATerminalCountryCode"));
		pinpad.emvSetDataAsString(0x9F35, joInitTag.getString("tag9F35TerminalType"));
		throwOnEMVError(pinpad);
		pinpad.emvSetDataAsString(0x9F33, joInitTag.getString("tag9F33TerminalCapabilities"));
		throwOnEMVError(pinpad);

		// Add applications to the list
		EMVApplication []emvAppList = new EMVApplication[27];
		emvAppList[0] = new EMVApplication(decode("A0 00 00 00 03 10 10"),"VISA CR/DB", 1);
		emvAppList[1] = new EMVApplication(decode("A0 00 00 00 03 20 10"),"VISA ELECTRON", 1);
		emvAppList[2] = new EMVApplication(decode("A0 00 00 00 04 10 10"),"MASTERCARD CR/DB", 1);
		emvAppList[3] = new EMVApplication(decode("A0 00 00 00 04 30 60"),"MAESTRO", 1);
		emvAppList[4] = new EMVApplication(decode("A0 00 00 00 04 99 99"),"MASTERCARD", 1);
		emvAppList[5] = new EMVApplication(decode("A0 00 00 00 03 40 10"),"VISA", 1);
		emvAppList[6] = new EMVApplication(decode("A0 00 00 00 03 50 10"),"VISA", 1);
		emvAppList[7] = new EMVApplication(decode("A0 00 00 00 04 20 10"),"MASTERCARD", 1);
		emvAppList[8] = new EMVApplication(decode("A0 00 00 00 04 30 10"),"MASTERCARD", 1);
		emvAppList[9] = new EMVApplication(decode("A0 00 00 00 04 40 10"),"MASTERCARD", 1);
		emvAppList[10] = new EMVApplication(decode("A0 00 00 00 04 50 10"),"MASTERCARD", 1);
		emvAppList[11] = new EMVApplication(decode("A0 00 00 00 03 20 20"),"V PAY", 1);
		emvAppList[12] = new EMVApplication(decode("A0 00 00 00 03 80 10"),"VISA PLUS", 1);
		emvAppList[13] = new EMVApplication(decode("A0 00 00 00 03 30 10"),"VISA INTERLINK", 1);
		emvAppList[14] = new EMVApplication(decode("A0 00 00 00 04 60 00"),"CIRRUS", 1);
		emvAppList[15] = new EMVApplication(decode("A0 00 00 00 25 01 00"),"AMERICAN EXPRESS", 2);
		emvAppList[16] = new EMVApplication(decode("A0 00 00 00 25 00 00"),"AMERICAN EXPRESS", 2);
		emvAppList[17] = new EMVApplication(decode("A0 00 00 00 65 10 10"),"JCB", 1);
		emvAppList[18] = new EMVApplication(decode("A0 00 00 00 10 30 30"),"UNKNOWN", 1);
		emvAppList[19] = new EMVApplication(decode("A0 00 00 00 99 90 90"),"UNKNOWN", 1);
		emvAppList[20] = new EMVApplication(decode("A0 00 00 00 05 00 01"),"MAESTRO UK", 1);
		emvAppList[21] = new EMVApplication(decode("A0 00 00 00 05 00 02"),"UK SOLO", 1);
		emvAppList[22] = new EMVApplication(decode("A0 00 00 01 52 30 10"),"DISCOVER", 1);
		emvAppList[23] = new EMVApplication(decode("A0 00 00 00 29 10 10"),"LINK ATM NETWORK", 1);
		emvAppList[24] = new EMVApplication(decode("A0 00 00 01 21 10 10"),"DANKORT", 1);
		emvAppList[25] = new EMVApplication(decode("A0 00 00 01 41 00 01"),"CoGeBan", 1);
		emvAppList[26] = new EMVApplication(decode("A0 00 00 00 42 10 10"),"CB CARD", 1);

		appendLog("- Load application list");
		pinpad.emvLoadAppList(0x00,false, emvAppList);
		throwOnEMVError(pinpad);

		// Select EMV aplication; an invalid application restarts the selection
		boolean selectedApp = false;
		EMVApplication emvApp = null;
		String aid;
		while (true) {
			EMVCommonApplications emvCommon = pinpad.emvGetCommonAppList();
			int emvStatus = pinpad.emvGetLastStatus();
			appendLog("- Get common application list: emvStatus: " + emvStatus);
			switch (emvStatus) {
				case 1: {
					// More then one application is recognized.
					// Show list of common aplications and allow user to select one.
					appendLog(" **EMV_LIST_AVAILABLE");
					String[] items = new String[emvCommon.getApplications().length];
					for (int i=0; i<emvCommon.getApplications().length; i++) {
						items[i] = emvCommon.getApplications()[i].getLabelString();
					}
					// The index returned by PinpadHelper.select is used directly to pick from the
					// application array.
					int index = PinpadHelper.select(pinpad, items);
					emvApp = emvCommon.getApplications()[index];

					break;
				}

				case 2: {
					// Only one application is recognized.
					// Ask user to confirm the application.
					appendLog(" **EMV_APPLICATION_AVAILABLE");
					emvApp = emvCommon.getApplications()[0];
					// Declining the confirmation cancels the whole transaction, not just this
					// application.
					if (emvCommon.isConfirmationRequired()) {
						if (!PinpadHelper.confirm(pinpad, emvApp.getLabelString() + "?"))
							throw new TransactionCanceledException("Cancel application confirmation");
					}
					break;
				}

				case 3: {
					appendLog(" **EMV_NO_COMMON_APPLICATION");
					// Each failed read bumps the stored fallback counter. When fallback is
					// allowed, the method leaves through the retry dialog below instead of
					// throwing.
					isFallBack =emvCheckHaveFallBack();
					if(!isFallBack)
						throw new TransactionAbortedException("No common application found");
					emvApp  = null;
					break;
				}

				default:
					appendLog(" **error");
					isFallBack =emvCheckHaveFallBack();
					if(!isFallBack)
						throwOnEMVError(pinpad);
					emvApp = null;
			}
			// Returning here ends processEMVTransaction normally. startTransaction then marks the
			// card as done and shows the canceled screen, because neither wait array holds OK.
			if(isFallBack){
				showDialogCaseFallBack();
				return;
			}

			// If there is no common application we stop the procedure
			if (emvApp == null) {
				appendLog(" emvApp == null");
				throw new TransactionAbortedException("SYSTEM ERROR");
			}
			appendLog("  chose Application: "+emvApp.getLabelString());
			// The AID becomes one continuous hex string; below, its prefix chooses the scheme
			// settings.
			aid = HexUtil.byteArrayToHexString(emvApp.getAID()).trim().replace(" ","");
			appendLog("  AID: "+aid);

			// Set transaction data into chip.
			// The time and date are the current ones; the other values are sample values.
			appendLog("- Set EMV tags");
			// Time and date are taken from the current clock and formatted as HHmmss and yyMMdd;
			// for example, 14:05:09 gives 140509.
			pinpad.emvSetDataAsString(0x9F21, Utils.convertTimestamp(System.currentTimeMillis(), "HHmmss"));
			throwOnEMVError(pinpad);
			pinpad.emvSetDataAsString(0x9A, Utils.convertTimestamp(System.currentTimeMillis(), "yyMMdd"));
			throwOnEMVError(pinpad);
			pinpad.emvSetDataAsString(0x9F41, "0001");
			throwOnEMVError(pinpad);
			pinpad.emvSetDataAsString(0x9F03, "000000000000");
			throwOnEMVError(pinpad);

			// Initial applicaton processing which will select the application
			pinpad.emvInitialAppProcessing(emvApp.getAID());
			throwOnEMVError(pinpad);

			// Check the result of the initial application processing
			emvStatus = pinpad.emvGetLastStatus();
			appendLog("- Initial application processing: emvStatus="+emvStatus);
			switch (emvStatus) {
				// 56 has no break and falls into 57, so both log their names and send the loop
				// back to application selection.
				case 56:
					// The selected application does not exists on the chip.
					appendLog(" **EMV_APPLICATION_NOT_FOUND");
				case 57:
					appendLog(" **EMV_INVALID_APPLICATION");
					selectedApp = false;
					break;

				case 12:
					// The selected application is blocked.
					appendLog(" **EMV_BLOCKED_APPLICATION");
					throw new TransactionAbortedException("Application is blocked");

				default:
					// Application is found. We continue the procedure.
					appendLog(" **selected application");
					// Any other nonzero status still aborts; only a zero status marks the
					// application as selected.
					throwOnEMVError(pinpad);
					selectedApp = true;
					break;
			}
			// break loop if app is founded
			if(selectedApp){break;}
		}

		PinpadHelper.showBusy(pinpad);
		appendLog("- Read EMV tags");
		// These reads only check the kernel status; the returned values are not kept.
		pinpad.emvGetDataAsString(0x5F2D);
		throwOnEMVError(pinpad);
		appendLog(" TAG_LANGUAGE_PREFERENCE:emvstatus="+pinpad.emvGetLastStatus());

		pinpad.emvGetDataAsString(0x9F11);
		throwOnEMVError(pinpad);
		appendLog(" TAG_ISSUER_CODE_INDEX:emvstatus="+pinpad.emvGetLastStatus());

		appendLog("- emv Read AppData");
		pinpad.emvReadAppData(new int[0]);
		throwOnEMVError(pinpad);

		// Transaction data processing
		appendLog("- TRANSACTION DATA PROCESSING");
		pinpad.emvGetDataAsString(0x5F25);
		throwOnEMVError(pinpad);
		appendLog(" TAG_EFFECTIVE_DATE:emvstatus="+pinpad.emvGetLastStatus());

		pinpad.emvGetDataAsString(0x5F24);
		throwOnEMVError(pinpad);
		appendLog(" TAG_EXPIRY_DATE:emvstatus="+pinpad.emvGetLastStatus());

		JSONObject appTagConfig = null;
		appendLog(" check mAID:"+aid);
		// Scheme settings are chosen by the first ten hex digits of the AID. Any other AID keeps
		// the kernel's current action values and only logs an error.
		if(aid.startsWith("A000000003")){ // VISA
			appTagConfig =  new JSONObject(PrefLibTV.getTagConfigVisa(InsertCardPinpad.this));
			appendLog("set VISA app");
		}else if(aid.startsWith("A000000004")){ // Master
			appTagConfig =  new JSONObject(PrefLibTV.getTagConfigMaster(InsertCardPinpad.this));
			appendLog("set Master app");
		}else if(aid.startsWith("A000000065")){ // JCB
			appTagConfig =  new JSONObject(PrefLibTV.getTagConfigJCB(InsertCardPinpad.this));
			appendLog("set JCB app");
		}
		if(appTagConfig != null){
			pinpad.emvSetDataAsString(0x9F09, appTagConfig.getString("tag9F09AppVersionNumber"));
			appendLog(" set app version number:"+pinpad.emvGetLastStatus());
			throwOnEMVError(pinpad);
			pinpad.emvSetDataAsString(0xDF05, appTagConfig.getString("tagDF05TermActionOnline"));
			appendLog(" set action online:"+pinpad.emvGetLastStatus());
			throwOnEMVError(pinpad);
			pinpad.emvSetDataAsString(0xDF04, appTagConfig.getString("tagDF04TermActionDenial"));
			appendLog(" set action denial:"+pinpad.emvGetLastStatus());
			throwOnEMVError(pinpad);
			pinpad.emvSetDataAsString(0xDF03, appTagConfig.getString("tagDF03TermActionDefault"));
			appendLog(" set action default:"+pinpad.emvGetLastStatus());
			throwOnEMVError(pinpad);
		}else{
			appendLog("error not Issuer");
		}

		pinpad.emvGetDataAsString(0x9F09);
		throwOnEMVError(pinpad);
		pinpad.emvSetDataAsString(0xDF15, "9F3704");
		throwOnEMVError(pinpad);
		pinpad.emvSetDataAsString(0xDF18, "9F3704");
		throwOnEMVError(pinpad);


		pinpad.emvSetDataAsString(0x9C, joInitTag.getString("tag9CTransactionType"));
		throwOnEMVError(pinpad);

		// Amount authorised, left padded with zeros to 12 digits
		StringBuilder amountBuilder = new StringBuilder();
		// Example: amount "50000" has 5 digits, so 7 zeros are inserted at the front, giving
		// "000000050000". An amount of 12 or more digits is sent unpadded.
		amountBuilder.append(amount);
		for(int i=0; i<12-amount.length(); i++){
			amountBuilder.insert(0,"0");
		}

		pinpad.emvSetDataAsString(0x9F02, amountBuilder.toString());
		throwOnEMVError(pinpad);

		// The same amount as 8 upper-case hex digits: 50000 is c350, which is padded to 0000C350.
		// parseLong needs a plain decimal string.
		String amountHex = Long.toHexString(Long.parseLong(amount));
		StringBuilder amountHexBuilder = new StringBuilder();
		amountHexBuilder.append(amountHex);
		for(int i=0; i<8-amountHex.length(); i++){
			amountHexBuilder.insert(0,"0");
		}
		pinpad.emvSetDataAsString(0x81, amountHexBuilder.toString().toUpperCase());
		throwOnEMVError(pinpad);

		pinpad.emvSetDataAsString(0x5F2A, joInitTag.getString("tag5F2ATransactionCurrCode"));
		throwOnEMVError(pinpad);


		// Card authentication
		appendLog("- Authentication");
		pinpad.emvAuthentication(false);

		// Terminal restrictions processing
		pinpad.emvProcessRestrictions();
		throwOnEMVError(pinpad);

		// Floor limit checking
		pinpad.emvSetDataAsString(0xDF02, joInitTag.getString("tagDF02RiskAmount"));
		throwOnEMVError(pinpad);
		// Floor-limit and risk amounts come from the stored terminal JSON and are set before
		// terminal risk processing runs.
		pinpad.emvSetDataAsString(0xDF19, joInitTag.getString("tagDF19FloorLimitCurrency"));
		throwOnEMVError(pinpad);
		pinpad.emvSetDataAsString(0x9F1B, joInitTag.getString("tag9F1BTerminalFloorLimit"));
		throwOnEMVError(pinpad);

		pinpad.emvSetDataAsString(0xDF07, "00000000");
		throwOnEMVError(pinpad);
		pinpad.emvSetDataAsString(0xDF08, "20");
		throwOnEMVError(pinpad);
		pinpad.emvSetDataAsString(0xDF09, "80");
		throwOnEMVError(pinpad);



		// Terminal Risk processing
		pinpad.emvTerminalRisk(false);
		appendLog("- Terminal risk: emvstatus="+pinpad.emvGetLastStatus());
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x95);
		throwOnEMVError(pinpad);

		// Card holder verification. If a PIN is required we open keyboard and enter the PIN.
		// When the PIN pad is canceled the entire procedure is also canceled.
		boolean done = false;
		// Cardholder verification loop; the kernel reports one method per call until it returns
		// status 7. An online PIN (10) is collected and reported as result 1 without being checked
		// here. An offline PIN (9 or 11) is collected and verified by the card: status 0 gives 1
		// and any other status gives 2. Any other status reports -1.
		while (!done) {
			// Get Authentication Method
			pinpad.emvGetAuthenticationMethod();
			int emvStatus = pinpad.emvGetLastStatus();
			appendLog("- Get authentication method emvStatus="+emvStatus);
			switch (emvStatus) {
				case 7:
					// Verification of Cardholder completed.
					appendLog(" **EMV_AUTH_COMPLETED");
					done = true;
					break;

				case 10: {
					int authResult = -1;
					appendLog(" **EMV_ONLINE_PIN");
					PinpadHelper.enterPin(pinpad, Utils.zenMoney(amount));
					PinpadHelper.showBusy(pinpad);
					authResult = 1;
					appendLog(" set authResult:"+authResult);
					pinpad.emvSetAuthenticationResult(authResult);
					break;
				}

				case 9:
				case 11: {
					int authResult = -1;
					appendLog(" **EMV_OFFLINE_PIN_CIPHERED or EMV_OFFLINE_PIN_PLAIN");
					try {
						PinpadHelper.enterPin(pinpad, Utils.zenMoney(amount));
						PinpadHelper.showBusy(pinpad);
					} catch (PinpadException e) {
						Utils.LOGE("Exception",e.getMessage());
						// A PIN entry error skips offline verification: error code 0x08 reports
						// result 4, and any other error reports 2.
						int err = e.getErrorCode();
						appendLog("error enter pin emv_offline err="+err);
						if (err == 0x08) {
							authResult = 4;
						} else {
							authResult = 2;
						}
					}
					appendLog(" after enter pin: authResult="+authResult);
					if(authResult == -1){
						pinpad.emvVerifyPinOffline();
						int pinStatus = pinpad.emvGetLastStatus();
						appendLog("verifyPinOffline emvStatus="+pinStatus);
						switch (pinStatus){
							case 0:
								authResult = 1;
								break;
							default:
								authResult = 2;
						}
					}
					appendLog(" set authResult:"+authResult);
					pinpad.emvSetAuthenticationResult(authResult);
					break;
				}

				default: {
					int authResult = -1;
					appendLog(" set authResult:"+authResult);
					pinpad.emvSetAuthenticationResult(authResult);
				}
			}
		}

		appendLog("- Read EMV tag");
		pinpad.emvGetDataAsString(0x9F34);
		appendLog(" TAG_CH_VERIF_METHOD_RESULT: emvstatus="+pinpad.emvGetLastStatus());
		throwOnEMVError(pinpad);

		// Value of the TERMINAL VERIFICATION RESULTS
		pinpad.emvGetDataAsString(0x95);
		appendLog(" TAG_TVR: emvstatus="+pinpad.emvGetLastStatus());
		throwOnEMVError(pinpad);
		int cryptogram = 0; // 0 = AAC, 1 = TC, 2 = ARQC
		// First generate AC and card action analysis
		pinpad.emvMakeTransactionDecision();
		int emvStatus = pinpad.emvGetLastStatus();
		appendLog("- Make transaction decision emvStatus=" + emvStatus);
		// The kernel's decision sets the requested cryptogram. 13 asks for ARQC (2); 14 asks for
		// TC (1) and sets 8A to Y1; 15 asks for AAC (0) and sets 8A to Z1. Any other status aborts
		// if it is nonzero; with status zero the request stays at AAC.
		switch (emvStatus) {
			case 13:
				// The kernel decided that the transaction goes online.
				appendLog(" **EMV_TRANSACTION_ONLINE");
				cryptogram = 2;
				break;

			case 14:
				// The kernel decided that the transaction is approved offline.
				appendLog(" **EMV_TRANSACTION_APPROVED");
				pinpad.emvSetDataAsString(0x8A, "Y1");
				throwOnEMVError(pinpad);
				cryptogram = 1;
				break;

			case 15:
				// The kernel decided that the transaction is denied.
				appendLog(" **EMV_TRANSACTION_DENIED");
				pinpad.emvSetDataAsString(0x8A, "Z1");
				throwOnEMVError(pinpad);
				cryptogram = 0;
				break;

			default:
				appendLog(" **error");
				throwOnEMVError(pinpad);
		}

		// Generate certificate according to the requested value
		pinpad.emvGenerateCertificate(cryptogram, 1);
		appendLog("emv Generate Certificate: emvStatus="+pinpad.emvGetLastStatus());
		throwOnEMVError(pinpad);

		// Check cryptogram information data after certificate generation.
		String cryptoInfo = pinpad.emvGetDataAsString(0x9f27);
		throwOnEMVError(pinpad);
		// Cryptogram information data parsed from hex; its top two bits give the type checked
		// below.
		int appInfo = Integer.parseInt(cryptoInfo, 16);

		pinpad.emvGetDataAsString(0x9F36);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x9F26);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x9F10);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x95);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x9B);
		throwOnEMVError(pinpad);

		// The listed tags are read in one call and kept in mDataEmv as a single hex string without
		// spaces, which emvSales sends as emvTags.
		final String emvTags =  HexUtil.byteArrayToHexString(
				pinpad.emvGetTags(HexUtil.hexStringToByteArray("9F269F279F1E9F219F1A9F1C9F129A9F0F9F0E9F119C9B9F10955F2A9F0D9F095F249F419F025F289F039F495F209F349F359F339F369F37829F089F53")));
		// Read before the online step, so that emvSales and confirmEmvTransaction can send it.
		mPrivateTag = readTagAsFullHexString(pinpad, 0x5A);


		// Top two bits of the cryptogram information byte: 0x80 is 128, and 128 >> 6 is 2, meaning
		// ARQC. 0x40 gives 1 (TC), and 0x00 gives 0 (AAC).
		final int cryptogramType = appInfo >> 6;

		mDataEmv = emvTags.replace(" ","");


		// To determine the value for certificate generation.
		switch (cryptogramType) {
			case 0: //Transaction is denied according to the received certificate information
				appendLog(" **Transaction is denied by kernel");
				throw new TransactionDeniedException("Transaction is denied by kernel");
			case 1: //TC was received
				// The card may return a lower cryptogram than was requested, but not a higher one.
				// With ARQC requested (2), a TC or an ARQC goes online; a TC returned for an AAC
				// request (0) is denied.
				if (cryptogram < 1) {
					appendLog(" **Transaction is denied (AC requested < TC)");
					throw new TransactionDeniedException("Transaction is denied (AC requested < TC)");
				}else{
					processEMVOnlineTransaction(pinpad);
				}
				break;
			case 2: //ARQC was received
				if (cryptogram < 2) {
					appendLog(" **Transaction is denied (AC requested < ARQC)");
					throw new TransactionDeniedException("Transaction is denied (AC requested < ARQC)");
				}else{
					processEMVOnlineTransaction(pinpad);
				}
				break;

			default:
				appendLog(" **Invalid certificate data");
				// Transaction must be aborted
				throw new TransactionAbortedException("Invalid certificate data");
		}
	}

	/**
	 * Reads a fixed tag list through emvGetTags3DESCBC, using the data key slot when the reader
	 * encrypt mode is "1" and 0xFF otherwise. It returns the result as hex with the spaces
	 * removed; a null result aborts the transaction.
	 */
	private String readTagAsFullHexString(Pinpad pinpad, int tag) throws PinpadException, IOException, TransactionAbortedException {
		appendLog("readTagAsFullHexString");
		String readerType = PrefLibTV.getReaderEncryptMode(this);
		if(readerType.equals("1")){
			// Encrypt the sensitive tags with the data key
			byte[] encryptedTags = pinpad.emvGetTags3DESCBC(KEY_DATA_INDEX, 0xAABBCCDD, decode("4f 57 5f 34 5A"));
			if (encryptedTags == null) {
				throw new TransactionAbortedException("Failed to decrypt data");
			}

			return HexUtil.byteArrayToHexString(encryptedTags).trim().replace(" ", "");
		}else {
			byte[] encryptedTags = pinpad.emvGetTags3DESCBC(0xFF, 0xAABBCCDD, decode("4f 57 5f 34 5A"));
			if (encryptedTags == null) {
				throw new TransactionAbortedException("Failed to decrypt data");
			}

			return HexUtil.byteArrayToHexString(encryptedTags).trim().replace(" ", "");

		}
	}

	/**
	 * Sends PAYMENT_EMV and blocks the pad thread until the emvSales callback stores a status. On
	 * approval it applies any issuer scripts, finishes the kernel decision and asks for the second
	 * cryptogram. A TC then leads to confirmEmvTransaction on the UI thread; any other type voids
	 * the transaction and throws. A non-OK server status simply returns, leaving startTransaction
	 * to show the canceled screen.
	 */
	private void processEMVOnlineTransaction(Pinpad pinpad) throws PinpadException, IOException, TransactionException {
		appendLog("___Process EMV Online Transaction___");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emvSales(1, "", "");
			}
		});
		// The wait has no timeout. Every callback path in emvSales calls responseEMV, and that
		// call is what wakes this thread; exceptions from wait are ignored.
		synchronized (emvWait) {
			try {
				emvWait.wait();
			} catch (Exception e) {}
		}
		// Only STATUS_OK continues; emvSales has already shown the dialog for any other outcome.
		if(!emvWait[0].equals(STATUS_OK))return;

			// Run issuer script
			appendLog("- check emv_script");
			// Issuer script parsing. The first and last characters of emv_script are dropped, the
			// rest is split on commas into key=value entries, and the 71 and 72 values also lose
			// their outer characters. Example: {KEY_RAW_ARRAY_71=[AB12], 91=CD} gives script71
			// AB12 and script91 CD. A malformed entry is skipped. Any other failure, including a
			// null emv_script, is logged and all scripts are skipped.
			try {
				if(!emv_script.equals("")){
					appendLog("- start parse emv script");
					emv_script = emv_script.substring(1,emv_script.length()-1);
					String[] scriptEntries =emv_script.split(",");
					String script72 = "",script71 = "",script91 = "";
					for (String entry:scriptEntries) {
						try{
							String key = entry.split("=")[0].trim();
							String val = entry.split("=")[1];
							if(key.equals("KEY_RAW_ARRAY_71")){
								appendLog("->71:");
								script71 = val.substring(1,val.length()-1);
							}else if(key.equals("KEY_RAW_ARRAY_72")){
								appendLog("->72:");
								script72 = val.substring(1,val.length()-1);
							}else if(key.equals("91")){
								appendLog("->91:");
								script91 = val;
							}
						}catch (Exception e){
							Utils.LOGE("Exception",e.getMessage());
						}
					}
					//run 91
					if(!script91.equals("")){
						// Tag 91 is set and issuer authentication runs before either script is
						// processed.
						pinpad.emvSetDataAsString(0x91, script91);
						throwOnEMVError(pinpad);
						pinpad.emvAuthenticateIssuer();
						throwOnEMVError(pinpad);

					}
					//run 71
					if(!script71.equals("")){
						appendLog("->run script 71:");
						// Each script is placed in tag DF24 before emvScriptProcessing is called
						// with its type; script 71 runs before 72.
						pinpad.emvSetDataAsBinary(0xDF24, HexUtil.hexStringToByteArray(script71));
						throwOnEMVError(pinpad);
						pinpad.emvScriptProcessing(0x71);
					}

					if(!script72.equals("")){
						appendLog("->run script 72:");
						pinpad.emvSetDataAsBinary(0xDF24, HexUtil.hexStringToByteArray(script72));
						throwOnEMVError(pinpad);
						pinpad.emvScriptProcessing(0x72);
					}
				}

			}catch (Exception e){
				appendLog(">>Error parse tag emv_script: "+e.getMessage());
				Utils.LOGE("Exception",e.getMessage());
			}

		pinpad.emvMakeTransactionDecision();
		pinpad.emvGetLastStatus();
		// Authorization response code
		pinpad.emvSetDataAsBinary(0x8A, new byte[] { 0x30, 0x30 });
		throwOnEMVError(pinpad);

		// The transaction is treated as approved at this point
		appendLog("- emv check emvStatus:"+14);
		appendLog(" **EMV_TRANSACTION_APPROVED");
		// Second certificate request. Status 16 throws TransactionDeniedException, 55 or 67 throw
		// TransactionAbortedException, and any other nonzero status aborts through
		// throwOnEMVError.
		pinpad.emvGenerateCertificate(1, 2);
		throwOnEMVError(pinpad);
		appendLog("- emv check (pinpad get)emvStatus:"+pinpad.emvGetLastStatus());
		int emvStatus = pinpad.emvGetLastStatus();
		if(emvStatus != 0){
			if(emvStatus == 16) {
				String msg = ReaderUtils.emvStatusToString(pinpad.emvGetLastStatus());
				throw new TransactionDeniedException(msg);
			}
			if(emvStatus == 55 || emvStatus == 67) {
				String msg = ReaderUtils.emvStatusToString(pinpad.emvGetLastStatus());
				throw new TransactionAbortedException(msg);
			}else{
				throwOnEMVError(pinpad);
			}
		}

		String cryptoInfo = pinpad.emvGetDataAsString(0x9f27);
		appendLog(" set TAG_CRYPT_INFO_DATA: emvstatus="+pinpad.emvGetLastStatus());
		throwOnEMVError(pinpad);
		int appInfo = Integer.parseInt(cryptoInfo, 16);

		pinpad.emvGetDataAsString(0x9F36);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x9F26);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x9F10);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x95);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x9B);
		throwOnEMVError(pinpad);

		appendLog("- Check cryptogram information data after certificate generation.");
		int resultCert = 0;
		String desMsg = "";
		// Only a TC (appInfo >> 6 equal to 1) completes the sale: confirmEmvTransaction runs with
		// the request ID from emvResponse and the card details from emvApproval. Anything else
		// sets resultCert to 2, which voids the transaction and throws TransactionDeniedException.
		switch (appInfo >> 6) {

			case 1:
			{
				// 01 – TC: confirm the transaction with the server
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							confirmEmvTransaction(emvResponse.getInt("transactionRequestID"),
								emvApproval.getInt("amountAuthorized"),
								emvApproval.getString("applicationLabel"),
								emvApproval.getString("cardHolderName"),
								emvApproval.getString("pan"),
								mDataEmv,
								emvResponse.getString("transactionID"));

						} catch (JSONException e) {
							Utils.LOGE("Exception",e.getMessage());
						}
					}
				});
			}
			;
			break;


			default:{
				// Any other cryptogram means the transaction is denied
				resultCert = 2;
				desMsg = "Transaction is denied";
				appendLog(desMsg);
			} ;
		}
		if(resultCert > 0){
			final String msgError = desMsg;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// With isTimeOut false, the void is encrypted with the current session key and
					// posted to the base server URL.
					runVoidFailedTransaction(false, msgError);
				}
			});
			if(resultCert == 1){
				throw new TransactionDeniedException("Transaction is denied (AC requested < TC)");
			}else if(resultCert == 2){
				throw new TransactionDeniedException("Transaction is denied");
			}
		}
	}


	/**
	 * Increments a counter kept in preferences and reports fallback when the new count is at least
	 * 1. For example, a stored 0 becomes 1 and fallback is offered. The new count is written back
	 * on every call.
	 */
	private boolean emvCheckHaveFallBack(){
		int num = PrefLibTV.getCountFallBackk(this);
		appendLog("- emvCheckHaveFallBack num="+num);
		num++;
		PrefLibTV.setCountFallBack(this,num);
		return num >= 1;
	}

	/**
	 * Retry dialog for fallback. Its button calls initPinpad, which restarts the pad and card
	 * detection with isFallBack still set.
	 */
	private void showDialogCaseFallBack() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyDialogShow.showDialogRetry(getString(R.string.FALLBACK_NOTI_SWIPE_CARD),
						InsertCardPinpad.this, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								initPinpad();
							}
						});
			}
		});
	}

	/**
	 * Blocks the pad thread until responseMagstripe notifies; interruptions are swallowed.
	 */
	private void waitPinpadResponseMagstripe() {
		synchronized (magstripeWait) {
			try {
				magstripeWait.wait();
			} catch (Exception e) {}
		}
	}

	/**
	 * Stores a non-empty status and wakes a waiting pad thread; an empty result only wakes it and
	 * keeps the current status. It is called from the HTTP callbacks.
	 */
	private void responseMagstripe(String result) {
		if (!TextUtils.isEmpty(result))
			magstripeWait[0] = result;
		synchronized (magstripeWait) {
			magstripeWait.notify();
		}
	}
	/**
	 * Same handoff as responseMagstripe, for the EMV reply that processEMVOnlineTransaction waits
	 * on.
	 */
	private void responseEMV(String result) {
		if (!TextUtils.isEmpty(result))
			emvWait[0] = result;
		synchronized (emvWait) {
			emvWait.notify();
		}
	}

	/**
	 * Status values passed between the HTTP callbacks and the pad thread. Each wait array is both
	 * the lock and a one-slot mailbox, starting at STATUS_FAIL, and is final so every party locks
	 * the same object. STATUS_OK in either array is what makes startTransaction show success.
	 */
	final String STATUS_WAIT_INPUT_PIN = "INPUT_PIN";
	final String STATUS_OK = "OK";
	final String STATUS_FAIL = "FAIL";
	final String[] magstripeWait = new String[]{STATUS_FAIL};
	final String[] emvWait = new String[]{STATUS_FAIL};
	/**
	 * Hex EMV tags from the first cryptogram, sent as emvTags with the payment and reused for the
	 * confirmation.
	 */
	String mDataEmv = "";



	/**
	 * Sends the stripe data without a PIN and waits for the reply. If the server asks for a PIN
	 * (STATUS_WAIT_INPUT_PIN, with mEZPK set), the PIN is entered on the pad, encrypted under
	 * mEZPK and sent in a second magstripeSales call. This method returns without waiting for that
	 * second reply; startTransaction waits for it instead.
	 */
	private void processMagneticCardTransaction(final Pinpad pinpad)
			throws PinpadException, IOException, TransactionCanceledException, TransactionAbortedException {
		appendLog("- Process magnetic card");
		// Show busy screen
		PinpadHelper.showBusy(pinpad);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showViewByStage(STAGE_PROCESSING);
				magstripeSales("");
			}
		});
		Utils.LOGE("PinpadDemo", "11--after a.wait:"+magstripeWait[0]);

		// Returns when the first reply wakes it. STATUS_WAIT_INPUT_PIN leads to PIN entry; any
		// other status ends the stripe flow here.
		waitPinpadResponseMagstripe();
		Utils.LOGE("PinpadDemo", "22--before a.wait (check have input PIN):"+magstripeWait[0]);

		if(magstripeWait[0].equals(STATUS_WAIT_INPUT_PIN)){
			appendLog("- wait input pin");
			showViewByStage(STAGE_ENTER_PIN);
			PinpadHelper.enterPin(pinpad, Utils.zenMoney(amount));
			PinpadHelper.showBusy(pinpad);
			// The returned encrypted block is turned into hex and sent as encryptedPINBlock.
			byte[] encryptedPin = pinpad.uiVerifyPINOnline(3, 4, decode(mEZPK), 12, null);
			final String pinBlock =  HexUtil.byteArrayToHexString(encryptedPin);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showViewByStage(STAGE_PROCESSING);
					magstripeSales(pinBlock);
				}
			});

		}
	}

	/**
	 * Waits for a card on a worker thread and runs the matching flow. A chip card that powers on
	 * and passes ATR validation goes to processEMVTransaction; otherwise a swiped card is read and
	 * goes to processMagneticCardTransaction. Afterwards it waits for any pending PIN reply, asks
	 * for card removal, and shows success if either wait array holds OK, canceled otherwise.
	 * Transaction and pad errors show their result on the pad, finish the activity and are
	 * rethrown to invokeHelper.
	 */
	private void startTransaction(){
		invokeHelper(new MethodInvoker() {
			@Override
			public void invoke(final Pinpad pinpad)
					throws PinpadException, IOException, TransactionException {


				try {
					boolean done = false;
					while(!done) {
						int presentedCards = PinpadHelper.presentCard(pinpad);

						// Value 2 in the presented-card mask is the chip slot and value 1 the
						// stripe. With a mask of 3, the stripe is read only when the chip could
						// not be powered on.
						if ((presentedCards & 2) != 0) {
							// There is a smart card but we must determine its status
							byte[] atr = null;
							pinpad.scCardPowerOff(0);
							try {
								atr = pinpad.scCardPowerOn(0);
								appendLog("- Smart card detected ATR: ");
							} catch (PinpadException e) {
								// Smart card is not powered on. This case might occur when the card is not inserted
								// or it is inserted in wrong position. If card is not inserted we do not close the
								// process but we wait until it is inserted
								appendLog("  No smart card detected");
							}
							if (atr != null) {
								// Smart card is powered on. Check if it is EMV or not
								pinpad.emvATRValidation(false, atr);
								if (pinpad.emvGetLastStatus() == 0) {
									// Card is EMV card. Continue with EMV transaction.
									try {
										// The progress counter starts only once a card has been
										// recognised.
										setPercent();
										processEMVTransaction(pinpad);
									} catch (JSONException e) {
										Utils.LOGE("Exception",e.getMessage());
										throw new TransactionAbortedException(e.getMessage());
									}

									done = true;
								} else {
									// Card is not EMV card. Wait for another card.
									appendLog("  Invalid EMV card");
									// A chip that fails validation loops back to waiting and skips
									// the stripe check, even if a card was also swiped.
									continue;
								}
							}
						}

						if (!done && (presentedCards & 1) != 0) {
							byte[] magneticData = null, ksn = null;
							appendLog("--Read magnetic card-->");
							try {
								// A new KSN is generated for each read and sent alongside the data
								// as KSN.
								ksn = pinpad.dukptGenerateKeyOnline(KEY_IPEK_INDEX);
								String readerType = PrefLibTV.getReaderEncryptMode(InsertCardPinpad.this);
								if(readerType.equals("1")){
									magneticData = pinpad.msGetCardData3DESCBC(KEY_DATA_INDEX,0xAABBCCDD);
								}else {
									magneticData = pinpad.msGetCardData3DESCBC(0xff,0xAABBCCDD);
								}
							}
							catch (PinpadException e) {
								appendLog(" >>Invalid magnetic card: " +e.getErrorCode());
								// Error code 0x08 goes back to waiting for a card. Any other pad
								// error reaches the catch below and aborts.
								if (e.getErrorCode() == 0x08) {
									continue;
								}
								else
									throw e;
							}
							appendLog("-Read Magnetic Card Success");
							// The first byte of the returned data is dropped before hex
							// conversion; for example, 49 bytes give 48 bytes of card data.
							int len = magneticData.length - 1;
							byte[] cardData = new byte[len];
							System.arraycopy(magneticData, 1, cardData, 0, cardData.length);
							mData = HexUtil.byteArrayToHexString(cardData);
							mKSN = HexUtil.byteArrayToHexString(ksn);
							setPercent();
							processMagneticCardTransaction(pinpad);
							done = true;
						}
					}

					Utils.LOGE("PinpadDemo", "-333-aa--end process:"+magstripeWait[0]);
					// The reply to the second magstripeSales call, sent after PIN entry, is
					// awaited here. Without this wait the result screen would be chosen before the
					// server answered.
					if(magstripeWait[0].equals(STATUS_WAIT_INPUT_PIN)){
						waitPinpadResponseMagstripe();
					}
					Utils.LOGE("PinpadDemo", "-333-bb--end process:"+magstripeWait[0]);
					// Success on the pad needs OK from either flow; a fallback return or a server
					// error both show canceled.
					if(!magstripeWait[0].equals(STATUS_OK) && !emvWait[0].equals(STATUS_OK)){
						PinpadHelper.removeCard(pinpad);
						PinpadHelper.showCanceled(pinpad);
					}else {
						PinpadHelper.removeCard(pinpad);
						PinpadHelper.showSuccessful(pinpad);
					}
				} catch (TransactionAbortedException e) {
					appendLog("**TransactionAbortedException:"+e.getMessage());
					PinpadHelper.showAborted(pinpad);
					finish();
					throw e;
				} catch(TransactionCanceledException e) {
					appendLog("**TransactionCanceledException:"+e.getMessage());
					PinpadHelper.showCanceled(pinpad);
					finish();
					throw e;
				} catch(TransactionDeniedException e) {
					appendLog("**TransactionDeniedException:"+e.getMessage());
					PinpadHelper.showDenied(pinpad);
					finish();
					throw e;
				} catch(PinpadException e) {
					appendLog("**PinpadException:"+e.getMessage());
					PinpadHelper.showAborted(pinpad);
					finish();
					throw e;
				}
			}
		});
	}

	/**
	 * Builds PAYMENT_MAGSTRIPE with the stripe data, KSN and fallback flag, plus encryptedPINBlock
	 * when pinBlock is non-empty. It encrypts the request with the session key and posts it. The
	 * reply drives the pad thread through responseMagstripe: OK after approval code 100,
	 * STATUS_WAIT_INPUT_PIN when the server sends eZPK, FAIL otherwise.
	 */
	public void magstripeSales(final String pinBlock){
		appendLog(" | PAYMENT_MAGSTRIPE:"+(TextUtils.isEmpty(pinBlock)?" mPinBlock empty":" mPinBlock not empty"));
		StringEntity entity = null;
		try {
			JSONObject params = new JSONObject();
			params.put("serviceName", "PAYMENT_MAGSTRIPE");
			params.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
			params.put("udid", udid);
			params.put("versionNo", Build.VERSION.RELEASE);
			params.put("platform", "ANDROID");
			params.put("userID", PrefLibTV.getUserId(this));
			params.put("sessionKey", PrefLibTV.getSessionKey(this));
			params.put("amount", amount);
			addAmountTrxTypeToRequest(params);

			params.put("magstripeData", mData.trim().replace(" ",""));

			// readerType is 2 when the reader encrypt mode is "1" and 3 otherwise; every request
			// in this class uses the same rule.
			if(PrefLibTV.getReaderEncryptMode(this).equals("1")){
				params.put("readerType", 2);
			}else {
				// reader without encryption
				params.put("readerType", 3);
			}
			params.put("restrictInternationCard", PrefLibTV.getRestrictInternaltionCard(this));
			params.put("KSN", mKSN.trim().replace(" ",""));
			params.put("isFallback", isFallBack);
			params.put("longitude", PrefLibTV.getLongtitude(this));
			params.put("latitude", PrefLibTV.getLatitude(this));
			if (!pinBlock.equals("")) {
				params.put("encryptedPINBlock", pinBlock.trim().replace(" ",""));
			}


			Utils.LOGD("Data: tid="+pinBlock,params.toString());
			String dataEncrypt = EncodeDecode.doAESEncrypt(params.toString(),PrefLibTV.getSessionKey(this));
			entity = new StringEntity(dataEncrypt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MposRestClient.getInstance(this).setPaymentTimeout().post(this, ConstantsPay.getUrlServer(this), entity, "application/json; charset=utf-8",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] payload) {
						try {

							Utils.LOGD(tag,"new String(arg2):"+new String(payload));
							// The reply is decrypted with the key used for the request, and only
							// then is the new sessionKey stored, so the next request uses the key
							// from this reply. A reply without sessionKey throws and ends in the
							// outer catch.
							String dataRes = EncodeDecode.doAESDecrypt(new String(payload),PrefLibTV.getSessionKey(InsertCardPinpad.this));
							JSONObject res = new JSONObject(dataRes);
							PrefLibTV.setSessionKey(InsertCardPinpad.this,res.getString("sessionKey"));

							Utils.LOGD("Magstripe bd sales: ",res.toString());
							if (res.has("error")) {
								appendLog(" | response PAYMENT_MAGSTRIPE: error in server");
								responseMagstripe(STATUS_FAIL);
								try {
									JSONObject jobjError = res.getJSONObject("error");
									String msg = getString(R.string.error) + " "+jobjError.getInt("code") + ": "
											+LibError.getErrorMsg(jobjError.getInt("code"),InsertCardPinpad.this);

									appendLog(" | >>error in server:"+msg);
									if(jobjError.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT){
										showDialogErrorTimeOut(msg);
									}else {
										showDialogError(msg);
									}
								} catch (JSONException e) {
									Utils.LOGE("Exception",e.getMessage());
									showDialogError("");
								}

							} else {
								try{
									// With a PIN block sent, only approval code 100 leads to the
									// signature screen; any other code shows the error and ends
									// with FAIL.
									if(!pinBlock.equals("")){
										// PIN already entered
										JSONObject resApproval = res.getJSONObject("approval");
										if(resApproval.getJSONObject("status").getInt("code") == 100){
											responseMagstripe(STATUS_OK);

											appendLog(" | response PAYMENT_MAGSTRIPE: pin + approval");
											String name = "";
											if(resApproval.has("cardHolderName")){
												name = resApproval.getString("cardHolderName");
											}
											Utils.LOGE("PinpadDemo", "-99--has tid-start activity:"+magstripeWait[0]);
											gotoSignature(res.getInt("transactionRequestID"),
													res.getInt("amount"), resApproval.getString("applicationLabel"),
													name, resApproval.getString("pan"),res.getString("transactionID"));

										}else{
											appendLog(" | response PAYMENT_MAGSTRIPE: pin + not approval");
											responseMagstripe(STATUS_FAIL);
											JSONObject status = resApproval.getJSONObject("status");
											String msg = getString(R.string.error) + " "+status.getInt("code") + ": "
													+LibError.getErrorMsg(status.getInt("code"),InsertCardPinpad.this);
											appendLog(" | >>not approval:"+msg);
											showDialogError(msg);
										}
									}else {
										// PIN not entered yet
										if(res.has("eZPK")){
											// Server requests the online PIN
											mEZPK = res.getString("eZPK");
											// eZPK means the server wants an online PIN. The key
											// has been kept in mEZPK, and the pad thread is woken
											// with STATUS_WAIT_INPUT_PIN.
											responseMagstripe(STATUS_WAIT_INPUT_PIN);
											appendLog(" | response PAYMENT_MAGSTRIPE: eZPK");
										}else{
											// Without eZPK, the status is set to FAIL directly,
											// without waking the pad thread; the approval check
											// below then wakes it.
											magstripeWait[0] = STATUS_FAIL;
										}
										Utils.LOGE("PinpadDemo", "-44-check eZPK:"+magstripeWait[0]+ " mEZPK="+ mEZPK);
										if(res.has("approval")){
											JSONObject resApproval = res.getJSONObject("approval");
											if(resApproval.getJSONObject("status").getInt("code") == 100){
												responseMagstripe(STATUS_OK);
												appendLog(" | response PAYMENT_MAGSTRIPE: approval + ok");
												String name = "";
												if(resApproval.has("cardHolderName")){
													name = resApproval.getString("cardHolderName");
												}
												gotoSignature(res.getInt("transactionRequestID"),
														res.getInt("amount"), resApproval.getString("applicationLabel"),
														name, resApproval.getString("pan"),res.getString("transactionID"));
											}else{
												responseMagstripe(STATUS_FAIL);

												appendLog(" | response PAYMENT_MAGSTRIPE: approval + false");
												JSONObject status = resApproval.getJSONObject("status");
												String msg = getString(R.string.error) + " "+status.getInt("code") + ": "
														+LibError.getErrorMsg(status.getInt("code"),InsertCardPinpad.this);
												appendLog(" | >>approval + false:"+msg);
												showDialogError(msg);
											}
										}else {
											// With no approval, the thread is woken without
											// changing the status, so it goes on with
											// WAIT_INPUT_PIN or FAIL as set above.
											responseMagstripe("");
										}

									}

								}catch (JSONException e) {
									appendLog(" | response PAYMENT_MAGSTRIPE: JSONException ");
									responseMagstripe(STATUS_FAIL);
									Utils.LOGE("Exception",e.getMessage());
									Toast.makeText(InsertCardPinpad.this,e.getMessage(),Toast.LENGTH_LONG).show();
									showDialogError(getString(R.string.error_try_again));
								}
							}
						} catch (Exception e) {
							// Decryption, parsing or a missing sessionKey end here, with FAIL and
							// the session-timeout dialog.
							appendLog(" | response PAYMENT_MAGSTRIPE: Exception (timeout)");

							responseMagstripe(STATUS_FAIL);
							Utils.LOGE("Exception",e.getMessage());
							String mess = getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2);
							showDialogErrorTimeOut(mess);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] payload, Throwable error) {

						// A transport failure sets FAIL and requests a void with isTimeOut true,
						// which uses the fixed key and the void path.
						responseMagstripe(STATUS_FAIL);
						appendLog(" | response PAYMENT_MAGSTRIPE: onFailure>>"+(payload!=null?new String(payload):""));
						Utils.LOGE("Magstripe sales bp Error: ",error.getMessage());
						String mess = getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT);
						runVoidFailedTransaction(true,mess);

					}
				});


	}


	/**
	 * Posts PAYMENT_EMV with the EMV tags and the encrypted card tags from processEMVTransaction,
	 * then reports to the waiting pad thread through responseEMV. On approval code 100 it keeps
	 * the reply, the approval and any issuer scripts for processEMVOnlineTransaction. Every other
	 * outcome stores FAIL and either shows a dialog or, on transport failure, voids.
	 */
	public void emvSales(final int processOfflineResult,final String terminalVerificationResults,final String transactionStatusInfo) {
		appendLog(" | PAYMENT_EMV");
		StringEntity entity = null;
		try {
			JSONObject params = new JSONObject();
			params.put("serviceName", "PAYMENT_EMV");
			params.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
			params.put("udid", udid);
			params.put("versionNo", Build.VERSION.RELEASE);
			params.put("platform", "ANDROID");
			params.put("userID", PrefLibTV.getUserId(this));
			params.put("sessionKey", PrefLibTV.getSessionKey(this));
			params.put("amount", amount);
			addAmountTrxTypeToRequest(params);

			// processOfflineResult and the two strings are sent as given;
			// processEMVOnlineTransaction passes 1 and two empty strings.
			params.put("emvProcessOfflineResult", processOfflineResult);
			params.put("terminalVerificationResults", terminalVerificationResults);
			params.put("transactionStatusInfo", transactionStatusInfo);

			if(PrefLibTV.getReaderEncryptMode(this).equals("1")){
				params.put("readerType", 2);
			}else {
				// reader without encryption
				params.put("readerType", 3);
			}

			params.put("emvTags", mDataEmv);
			params.put("emvEncipherTags", mPrivateTag);
			params.put("longitude", PrefLibTV.getLongtitude(this));
			params.put("latitude", PrefLibTV.getLatitude(this));
			Utils.LOGD("Data: ", params.toString());
			String dataEncrypt = EncodeDecode.doAESEncrypt(params.toString(),PrefLibTV.getSessionKey(this));

			entity = new StringEntity(dataEncrypt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MposRestClient.getInstance(this).setPaymentTimeout().post(this, ConstantsPay.getUrlServer(this), entity, "application/json; charset=utf-8",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] payload) {
						try {
							JSONObject res = new JSONObject(EncodeDecode.doAESDecrypt(new String(payload),PrefLibTV.getSessionKey(InsertCardPinpad.this)));
							PrefLibTV.setSessionKey(InsertCardPinpad.this,res.getString("sessionKey"));
							Utils.LOGD("EMV sales: ",res.toString());
							if (res.has("error")) {
								appendLog(" | PAYMENT_EMV--- error from server");
								responseEMV(STATUS_FAIL);
								try {
									JSONObject jobjError = res.getJSONObject("error");
									String msg = getString(R.string.error) + " "+jobjError.getInt("code") + ": "
											+LibError.getErrorMsg(jobjError.getInt("code"),InsertCardPinpad.this);
									appendLog(" | >>error from server:"+msg);
									if(jobjError.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT){
										showDialogErrorTimeOut(msg);
									}else {
										showDialogError(msg);
									}
								} catch (JSONException e) {
									Utils.LOGE("Exception",e.getMessage());
									showDialogError(getString(R.string.error_try_again));
								}

							} else {
								try{
									// The reply and approval are stored before the status check,
									// so they reflect this reply even when it is declined.
									emvResponse = res;
									emvApproval = res.getJSONObject("approval");
									if(res.has("emvTags")){
										emv_script = res.getString("emvTags");
									}
									if(emvApproval.getJSONObject("status").getInt("code") == 100){
										txId = JsonParser.getDataJson(res, "transactionID");
										responseEMV(STATUS_OK);
										appendLog(" | PAYMENT_EMV--- approval");
									}else{
										appendLog(" | PAYMENT_EMV--- fail");
										responseEMV(STATUS_FAIL);
										JSONObject status = emvApproval.getJSONObject("status");
										String msg = getString(R.string.error) + " "+status.getInt("code") + ": "
												+LibError.getErrorMsg(status.getInt("code"),InsertCardPinpad.this);
										appendLog(" | >>fail:"+msg);
										showDialogError(msg);
									}
								}catch (JSONException e) {
									responseEMV(STATUS_FAIL);
									appendLog(" | PAYMENT_EMV JSONException");
									Utils.LOGE("Exception",e.getMessage());
									showDialogError(getString(R.string.error_try_again));
								}
							}
						} catch (Exception e) {
							appendLog(" | PAYMENT_EMV Exception(timeout)");
							responseEMV(STATUS_FAIL);
							Utils.LOGE("Exception",e.getMessage());
							String mess = getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2);
							showDialogErrorTimeOut(mess);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] payload, Throwable error) {
						appendLog(" | PAYMENT_EMV onFailure>>"+(payload!=null?new String(payload):""));
						responseEMV(STATUS_FAIL);
						Utils.LOGE("EMV sales bp Error: ",error.getMessage());
						String mess = getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT);
						runVoidFailedTransaction(true, mess);

					}
				});


	}
	/**
	 * Shared by both sale requests; the confirmation request adds only trxType, without the split
	 * amounts.
	 */
	private void addAmountTrxTypeToRequest(JSONObject jsonObject) throws JSONException {
		if(trxType.equals("2")){
			jsonObject.put("amountDomestic",getIntent().getStringExtra("amountDomestic"));
			jsonObject.put("amountInternational",getIntent().getStringExtra("amountInternational"));
		}
		jsonObject.put("trxType",trxType);
	}

	/**
	 * Sends CONFIRM_EMV_TRANSACTION for the request ID with the tags from the first cryptogram,
	 * after storing pan, holder name and transaction ID for a possible reversal. A reply without
	 * error goes to the signature screen, and a server error shows a dialog. A transport failure
	 * shows the re-login dialog when trxType is "1" and voids otherwise.
	 */
	public void confirmEmvTransaction(final int trId, final int amount, final String applicationLabel, final String cardHolderName,
									  final String pan,final String emvTag,final String transId) {
		appendLog(" | CONFIRM_EMV_TRANSACTION");
		StringEntity entity = null;
		try {
			this.pan = pan;
			this.holderName = cardHolderName;
			this.txId = transId;
			JSONObject params = new JSONObject();
			params.put("serviceName", "CONFIRM_EMV_TRANSACTION");
			params.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
			// udid is sent as "0" in this request, not as the field value.
			params.put("udid", "0");
			params.put("versionNo", Build.VERSION.RELEASE);
			params.put("platform", "ANDROID");
			params.put("userID", PrefLibTV.getUserId(this));
			params.put("sessionKey", PrefLibTV.getSessionKey(this));
			params.put("transactionRequestID", trId);
			params.put("longitude", PrefLibTV.getLongtitude(this));
			params.put("latitude", PrefLibTV.getLatitude(this));
			params.put("emvTags", emvTag);
			params.put("emvEncipherTags", mPrivateTag);

				if(PrefLibTV.getReaderEncryptMode(this).equals("1")){
				params.put("readerType", 2);
			}else {
				// reader without encryption
				params.put("readerType", 3);
			}

			params.put("trxType", trxType);

			Utils.LOGD("Data: ", params.toString());
			String dataEncrypt = EncodeDecode.doAESEncrypt(params.toString(),PrefLibTV.getSessionKey(this));

			entity = new StringEntity(dataEncrypt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MposRestClient.getInstance(this).setPaymentTimeout().post(this, ConstantsPay.getUrlServer(this), entity, "application/json; charset=utf-8",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] payload) {
						try {
							JSONObject res = new JSONObject(EncodeDecode.doAESDecrypt(new String(payload),PrefLibTV.getSessionKey(InsertCardPinpad.this)));
							PrefLibTV.setSessionKey(InsertCardPinpad.this,res.getString("sessionKey"));
							Utils.LOGD("confirm payment sales: ",res.toString());
							if (res.has("error")) {
								appendLog(" | CONFIRM_EMV_TRANSACTION error");
								try {
									JSONObject jobjError = res.getJSONObject("error");
									String msg = getString(R.string.error) + " "+jobjError.getInt("code") + ": "
											+LibError.getErrorMsg(jobjError.getInt("code"),InsertCardPinpad.this);
									appendLog(" | >>error:"+msg);

									if(jobjError.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT){
										showDialogErrorTimeOut(msg);
									}else{
										showDialogError(msg);
									}
								} catch (JSONException e) {
									Utils.LOGE("Exception",e.getMessage());
									showDialogError(getString(R.string.error_try_again));
								}

							} else {
								appendLog(" | CONFIRM_EMV_TRANSACTION ok ");

								gotoSignature(trId,amount,applicationLabel,cardHolderName,pan,transId);
							}

						} catch (Exception e) {
							Utils.LOGE("Exception",e.getMessage());
							String mess = getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2);
							showDialogError(mess);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] payload, Throwable error) {

						appendLog(" | CONFIRM_EMV_TRANSACTION onFailure>>"+(payload!=null?new String(payload):""));
						Utils.LOGE("confirm payment bp Error: ",error.getMessage());
						String mess = getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT);
						if("1".equals(trxType)) {
							showDialogErrorTimeOut(mess);
						}else {
							runVoidFailedTransaction(true, mess);
						}
					}
				});


	}

	/**
	 * Passes the sale details and the caller's extras on to Signature, both as separate extras and
	 * bundled in a DataPay. It then finishes, so going back does not return to card reading.
	 */
	private void gotoSignature(int tid, int amount, String label, String holderName, String pan,String txid){
		Intent intent = new Intent(InsertCardPinpad.this, Signature.class);
		intent.putExtra("description",getIntent().getStringExtra("description"));
		intent.putExtra("amount", amount);
		intent.putExtra("tid", tid);
		intent.putExtra("txid", txid);
		intent.putExtra("pan", pan);
		intent.putExtra("label", label);
		intent.putExtra("name", holderName);
		intent.putExtra("udid", udid);
		intent.putExtra("email", getIntent().getStringExtra("email"));
		intent.putExtra("trxType",trxType);
		intent.putExtra("mp.it.DATA_CARD",getIntent().getSerializableExtra("mp.it.DATA_CARD"));
		intent.putExtra("mp.it.DATA_PARTNER",getIntent().getSerializableExtra("mp.it.DATA_PARTNER"));
		intent.putExtra("mp.it.DATA_PAY_TRUSTWORLD",getIntent().getSerializableExtra("mp.it.DATA_PAY_TRUSTWORLD"));
		intent.putExtra("mp.it.DATA_PAY_MP", new DataPay(String.valueOf(tid), txid, String.valueOf(amount), pan, label, holderName,
				getIntent().getStringExtra("email"), getIntent().getStringExtra("description"), udid, trxType));
		startActivity(intent);
		finish();


	}

	/**
	 * Sends VOID_FAILED_TRANSACTION for this amount. With isTimeOut true it uses a fixed key and
	 * appends /void-failed-trx to the server URL; otherwise it uses the current session key and
	 * the base URL. Either reply leads to the reversal dialog, and a success also sends a push
	 * notification; the reply body is not read.
	 */
	private void runVoidFailedTransaction(boolean isTimeOut,String errorParent) {
		Utils.LOGD(tag," udid="+udid +" errorParent="+errorParent+" isTimeOut="+isTimeOut);
		appendLog(" | VOID_FAILED_TRANSACTION");
		StringEntity entity = null;
		String sessionKey= "";
		String uri = "";
		if(isTimeOut){
			sessionKey = "YOUR_VOID_KEY_16";
			uri = "/void-failed-trx";
		}else {
			sessionKey = PrefLibTV.getSessionKey(this);
		}
		try {
			JSONObject params = new JSONObject();
			params.put("serviceName", "VOID_FAILED_TRANSACTION");
			params.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
			params.put("versionNo", Build.VERSION.RELEASE);
			params.put("platform", "ANDROID");
			params.put("userID", PrefLibTV.getUserId(this));
			params.put("sessionKey", sessionKey);
			params.put("udid", udid);
			params.put("amount", amount);

			Utils.LOGD("Data: ", params.toString());
			String dataEncrypt = EncodeDecode.doAESEncrypt(params.toString(),sessionKey);
			entity = new StringEntity(dataEncrypt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MposRestClient.getInstance(this).setPaymentTimeout().post(this, ConstantsPay.getUrlServer(this)+uri, entity, "application/json; charset=utf-8",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] payload) {
						Utils.LOGD(tag,"runVoidFailedTransaction success:");
						appendLog(" | VOID_FAILED_TRANSACTION success");
						pushNotify("","");
						showDialogReversalTrans();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] payload, Throwable error) {
						appendLog(" | VOID_FAILED_TRANSACTION onFailure");
						showDialogReversalTrans();
						Utils.LOGE("runVoidFailedTransaction Error: ",error.getMessage());
					}
				});


	}



	/**
	 * Created in onCreate and filled by appendLog; it is saved in onDestroy and again in
	 * showDialogReversalTrans.
	 */
	StringBuilder logdata;
	/**
	 * Sends a void-fail push notification carrying the amount.
	 */
	private void pushNotify(String status, String msg) {
		new NotifyPushController(this).pushNotify(NotifyPushController.NOTIFY_PAY_VOID_FAIL,amount,"","");
	}




	/**
	 * Saves the log followed by a void marker and uploads it. It then opens the reversal dialog
	 * with txId, amount, approvalCode, pan, holder name and udid.
	 */
	private void showDialogReversalTrans(){
		SaveLogController saveLogController = new SaveLogController(this);
		saveLogController.saveLog(logdata);
		saveLogController.saveLog("____LOG_VOID_FAIL_TRANS____\n");
		saveLogController.pushLog();
		ReversalTransactionController reversalControl = new ReversalTransactionController(this);
		DataReversalTrans dataVoid = new DataReversalTrans( txId,amount,approvalCode,pan,holderName,udid,"","");
		reversalControl.showDialogErrorAndInputMobile(dataVoid);
	}
	/**
	 * An empty message is replaced with the generic try-again text, shown under the
	 * invalid-transaction title.
	 */
	private void showDialogError(String mess){
		String message = !TextUtils.isEmpty(mess)?mess : getString(R.string.error_try_again);
		MyDialogShow.showDialogErrorFinish(getString(R.string.invalid_transaction)+"\n"+message,
				InsertCardPinpad.this);
	}
	/**
	 * Used for server timeout codes and for replies that cannot be decrypted or read.
	 */
	private void showDialogErrorTimeOut(String mess){
		MyDialogShow.showDialogErrorReLogin(mess,InsertCardPinpad.this);
	}

	/**
	 * Each entry gets a timestamp prefix and a trailing newline. Before logdata exists, messages
	 * go only to the debug log.
	 */
	private void appendLog(String mess){

		Utils.LOGD(tag,"log:"+mess);
		if(logdata != null){
			long timeCurrent = System.currentTimeMillis();
			mess = Utils.convertTimestamp(timeCurrent,3)+": "+mess+"\n";
			logdata.append(mess);
		}
	}

}
