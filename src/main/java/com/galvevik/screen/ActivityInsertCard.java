/*
 * Runs the card-payment screen: it shows the amount, drives a Dspread reader through a sale (or
 * resumes a pending signature), and then runs a chain of follow-up server calls before reporting
 * the result. Reader libraries report progress through itfUpdateViewDspread, itfUpdateViewAR and
 * the ItfResultPay callbacks. Those callbacks update a TextSwitcher and a percent counter driven
 * by a Timer. After onSuccessPay, checkContinuePayService picks one path: pay-service, status
 * update, integrated-merchant post or none. Each path ends in the email steps (checkEmailForSend →
 * checkEmailMerchantForSend → sendEmailByType), except the encrypted status update, which goes
 * straight to the success dialog on a 200 response. The success dialog either shows the
 * transaction id or calls back to a partner URL. Fields such as txId, email, dataPay and
 * typePostPay are written early in this chain and read by later steps, so the steps must run in
 * that order.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dspread.DeviceListActivity;
import com.dspread.DspreadDevicePair;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.DataStoreApp;
import com.galvevik.common.JsonParser;
import com.galvevik.common.MyApplication;
import com.galvevik.common.NotifyPushController;
import com.galvevik.common.ReversalTransactionController;
import com.galvevik.common.SaveLogController;
import com.galvevik.common.obj.BaseObjJson;
import com.galvevik.common.obj.DataFromPartner;
import com.galvevik.common.obj.DataIntegrated;
import com.galvevik.common.obj.DataReversalTrans;
import com.galvevik.customview.DialogResult;
import com.galvevik.customview.MyDialog;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.Config;
import com.galvevik.utils.MyDialogShow;
import com.galvevik.utils.MyUtils;
import com.ixlero.core.MyProgressDialog;
import com.ixlero.core.ScreenUtils;
import com.ixlero.core.ToastUtil;
import com.ps.mpos.lib.core.control.EncodeDecode;
import com.ps.mpos.lib.core.control.GetData;
import com.ps.mpos.lib.core.control.LibAudioReaderController;
import com.ps.mpos.lib.core.control.LibDspreadReader;
import com.ps.mpos.lib.core.control.LibLoginHandler;
import com.ps.mpos.lib.core.control.LibReaderController;
import com.ps.mpos.lib.core.control.LibReaderController.ItfAppendLog;
import com.ps.mpos.lib.core.control.LibReaderController.ItfAppendLog.TypeLog;
import com.ps.mpos.lib.core.control.LibReaderController.ItfResultPay;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.control.MyAudioException;
import com.ps.mpos.lib.core.model.DataConfirmCard;
import com.ps.mpos.lib.core.model.DataPay;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import vn.mpos.pvcombank.R;

/**
 * Implements three callbacks. ItfResultPay delivers the sale outcome, ItfAppendLog routes library
 * log lines into SaveLogController, and LibLoginHandler.ItfHandlerResultLogin receives the login
 * result that comes before a sale with the STB API type.
 */
public class ActivityInsertCard extends Activity implements ItfResultPay,
		ItfAppendLog, LibLoginHandler.ItfHandlerResultLogin {

	/**
	 * Log tag passed to every Utils.LOGD/LOGE call in this class.
	 */
	String tag = "ActivityInsertCard";
	
	/**
	 * Created lazily by initDspreadReader and reused on retries; it stays null on the
	 * signature-resume path, which onActivityResult and getPercentByStageProcess check, while
	 * startSaleStb and startSalePvcb call it without a check.
	 */
	LibDspreadReader dspreadControl;

	@BindView(R.id.tv_percent)
	protected TextView tvPercent;
	
	@BindView(R.id.tv_battery)
	protected TextView tvBattery;
	
	@BindView(R.id.tv_retry_connect)
	protected TextView tvRetryConnectDevice;

	@BindView(R.id.tv_note)
	protected TextView tvNote;

	@BindView(R.id.tv_select_device)
	protected TextView tvSelectDevice;

	@BindView(R.id.ts_stage)
	protected TextSwitcher tsStage;
	
	@BindView(R.id.tv_ar_here)
	protected ImageView imvWaitCard;
	
	@BindView(R.id.imv_wait_process)
	protected ImageView imvWaitServer;

	@BindView(R.id.tv_powerby_mpos)
	protected TextView tvPowerBy;
	
	@BindView(R.id.tv_amount_input)
	protected TextView tvAmountInput;
	
	@BindView(R.id.tv_amount_esim)
	protected TextView tvAmountDiscount;
	
	@BindView(R.id.tv_amount_pay)
	protected TextView tvAmountPay;
	
	@BindView(R.id.tr_input)
	protected TableRow tbRowInput;
	
	@BindView(R.id.tr_discount)
	protected TableRow tbRowDiscount;
	
	@BindView(R.id.space_amount)
	protected TextView tvSpaceAmount;
	
	/**
	 * One progress dialog shared by reader stages and every HTTP request; each request's onStart
	 * shows it and its response handlers hide it.
	 */
	MyProgressDialog mPgdl;
	ToastUtil mToast;

	/**
	 * Filled only by initDataByIntent, so it stays null when the screen resumes a signature;
	 * showDialogSuccess uses it to decide whether to call back to the partner.
	 */
	DataFromPartner dataFromPartner;
	/**
	 * Also null on the signature-resume path; payServiceByType and checkContinuePayService fall
	 * back to empty token, dataPay's udid or the sale's own email when it is missing.
	 */
	DataConfirmCard dataCard;

	/**
	 * Shared log buffer; saveLog and pushLog are called before each result dialog and again in
	 * onDestroy so the steps of this payment are kept.
	 */
	SaveLogController logUtil;
	/**
	 * Created only in initAudioReader; handlerErrorReadCardUI and the card retry dialog call it
	 * directly.
	 */
	LibAudioReaderController arControl;
	String tid;
	/**
	 * Copied from the approved sale in checkContinuePayService and then used by the status
	 * updates, the receipt emails, the success message, the partner callback and the clipboard
	 * copy.
	 */
	String txId;
	/**
	 * Customer email from the sale, or from dataCard when the sale has none; empty means the
	 * passenger receipt is skipped.
	 */
	String email;
	/**
	 * Post type of the integrated merchant, set in checkIsPayForMerchantIntegrated; the value "2"
	 * means the order was already posted to the server, and showDialogSuccess then skips
	 * callbackToPartner.
	 */
	private String typePostPay = "";
	/**
	 * Receipt target codes; sendEmailByType uses them to pick the toast text and the next step
	 * (passenger goes on to merchant, merchant goes on to the success step).
	 */
	final int EMAIL_PASSENGER = 0;
	final int EMAIL_MERCHANT = 1;
	int typePresentCard = 0;
	/**
	 * API type of the sale; it comes from the intent and is switched by
	 * startSaleStb/startSalePvcb, and TYPE_API_STB sends the sale to
	 * updateTransactionStatusInPvcb.
	 */
	int typePay = ConstantsPay.TYPE_API_PVC;
	
	/**
	 * Refreshed from dspreadControl on every timer tick; the thresholds in
	 * getPercentByStageProcess compare against it.
	 */
	int currStageProcess = 0;
	/**
	 * Percent shown on screen; setPercent resets it to 0 and each tick may raise it by 5.
	 */
	int currPercent = 0;
	boolean isEnterPIN = false;
	/**
	 * Kept as fields so cancelTimerCountDown can stop the running ticker from any place: a new
	 * setPercent, onSuccessPay, the signature stage or onDestroy.
	 */
	Timer timer;
	TimerTask scanTask;
	LibLoginHandler libLoginHandler;
	
	/**
	 * Reader type flag from PrefLibTV; only DEVICE_DSPREAD starts a reader in initUiAndDevice, and
	 * the entry log tags the session "AR" for DEVICE_AUDIO and "PR" for any other value.
	 */
	private int typeDevice = 0;
	
	/**
	 * Sets up the screen from intent extras. If a DataPay is passed under mp.it.DATA_PAY_MP, the
	 * signature step is resumed; otherwise partner and card data are read and the reader is
	 * started.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insert_card);
		// Screen orientation follows the stored landscape setting, and the keep-screen-on flag
		// stops the display from sleeping while the customer inserts a card or types a PIN.
		MyUtils.setRequestedOrientation(this, new DataStoreApp(this).getIsLandscape());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Views must be bound before initAnimation and the amount code below touch them.
		ButterKnife.bind(this);
		initAnimation();
		ViewToolBar mViewToolbar = new ViewToolBar(this,
				findViewById(R.id.container));
		mViewToolbar.showTextTitle(getString(R.string.txt_swipe_card));
		mViewToolbar.showButtonBack(true);

		typePay = getIntent().getIntExtra("typeApi", ConstantsPay.TYPE_API_PVC);
		
		String amount = getIntent().getStringExtra("mp.it.V_AMOUNT");
		String discount = getIntent().getStringExtra("mp.it.amount_discount");
		String originAmount = getIntent().getStringExtra("mp.it.amount_origin");
		// A missing discount counts as "0" and a missing origin amount falls back to the pay
		// amount. For example, amount 90000, discount 10000 and origin 100000 show all three rows,
		// while discount 0 hides the input, discount and spacer rows and leaves only the amount to
		// pay.
		if (TextUtils.isEmpty(discount)) discount = "0";
		if (TextUtils.isEmpty(originAmount)) originAmount = amount;
		if ("0".equals(discount)) {
			tbRowInput.setVisibility(View.GONE);
			tbRowDiscount.setVisibility(View.GONE);
			tvSpaceAmount.setVisibility(View.GONE);
		} else {
			tvAmountInput.setText(Utils.zenMoney(originAmount)+" VND");
			tvAmountDiscount.setText(Utils.zenMoney(discount)+" VND");
		}
		tvAmountPay.setText(Utils.zenMoney(amount)+" VND");
		
		logUtil = SaveLogController.getInstance(this);
		typeDevice = PrefLibTV.getFlagDevices(this);

		typePresentCard = getIntent().getIntExtra("typePresentCard", 2);
		mPgdl = new MyProgressDialog(this);

		// A non-null value here means a sale that still needs its signature; that path skips
		// initDataByIntent and initUiAndDevice.
		DataPay dataPayResigner = (DataPay) getIntent().getSerializableExtra("mp.it.DATA_PAY_MP");

		// Shows the stored reader serial at once; the connect callbacks replace it when a reader
		// reports its own serial.
		setReaderSerial(PrefLibTV.getSerialNumber(this));
		appendLog(TypeLog.action,
				"--- IN SCREEN SWIPE CARD -- "+(typeDevice == ConstantsPay.DEVICE_AUDIO ? "AR" : "PR")+" amount:"+amount);
		
		if(dataPayResigner != null ) {
			appendLog(TypeLog.action,
					"--- continue signature --- ");
			initLibReaderForSignature(dataPayResigner);
		}else{
			initDataByIntent();
			initUiAndDevice();
		}
		
		// The power-by string resource holds markup, so it is rendered with Html.fromHtml rather
		// than set as plain text.
		tvPowerBy.setText(Html.fromHtml(getString(R.string.power_by_mpos)));
	}
	
	/**
	 * Must run before the first setTextByStage, because a TextSwitcher can only set text once its
	 * factory has supplied the child TextViews.
	 */
	private void initAnimation() {
	      // Set the ViewFactory of the TextSwitcher that will create TextView object when asked
		tsStage.setFactory(new ViewSwitcher.ViewFactory() {

			public View makeView() {
				// Each TextView the switcher creates is centered, white and xlarge, so old and new
				// stage text look the same while they animate.
				TextView myText = new TextView(ActivityInsertCard.this);
				myText.setGravity(Gravity.CENTER);
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
				myText.setLayoutParams(fl);
				myText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources()
						.getDimension(R.dimen.text_size_xlarge));
				myText.setTextColor(Color.WHITE);
				return myText;
			}
		});
		
		// Declare the in and out animations and initialize them
		Animation in = AnimationUtils.loadAnimation(this,R.anim.push_up_in);
		// Old text slides out upward while new text slides in, using the push_up animations.
		Animation out = AnimationUtils.loadAnimation(this,R.anim.push_up_out);
		tsStage.setInAnimation(in);
		tsStage.setOutAnimation(out);
	}

	/**
	 * Builds a plain LibReaderController that only finishes the signature for the given sale; its
	 * pay result still comes back to this activity through setCallback.
	 */
	private void initLibReaderForSignature(DataPay dataPay){
		LibReaderController libReaderControl = new LibReaderController(ActivityInsertCard.this);
		libReaderControl.setCallback(ActivityInsertCard.this);
		libReaderControl.setTypeApi(typePay);
		initCustomLayoutSignature(libReaderControl);
		libReaderControl.startSignature(dataPay);
		libReaderControl.setCallBackSaveLog(ActivityInsertCard.this);
	}

	/**
	 * Reads the partner order data and the confirmed card data passed by the previous screen;
	 * either may be null.
	 */
	private void initDataByIntent(){
		dataFromPartner = (DataFromPartner) getIntent().getSerializableExtra("mp.it.DATA_PARTNER");
		dataCard = (DataConfirmCard) getIntent().getSerializableExtra("mp.it.DATA_CARD");
	}
	
	/**
	 * Only the Dspread device type shows the wait-for-card image and starts a reader here; for any
	 * type the battery and percent labels start hidden.
	 */
	private void initUiAndDevice(){
		Utils.LOGD(tag, "initUiAndDevice: device="+typeDevice);
		if (typeDevice == ConstantsPay.DEVICE_DSPREAD) {
			imvWaitCard.setVisibility(View.VISIBLE);
			imvWaitServer.setVisibility(View.GONE);
			setTextByStage(getString(R.string.DEVICE_INSTRUCTION_INSERT_OR_SWIPE_CARD_CHARGE));
			initDspreadReader();
		}
		tvBattery.setVisibility(View.GONE);
		tvPercent.setVisibility(View.GONE);
	}
	
	/**
	 * Reuses an existing controller, so a retry only restarts the transaction. The log callback
	 * and the custom signature layout are applied again on every call.
	 */
	private void initDspreadReader() {
		if (dspreadControl == null) {
			dspreadControl = new LibDspreadReader(this, getIntent(), itfUpdateViewDspread, this);
			dspreadControl.setTypeController(LibDspreadReader.TYPE_CONTROLLER_SWIPE_CARD);
		}
		dspreadControl.setCallBackSaveLog(this);
		dspreadControl.initPinpadStartTransaction();
		initCustomLayoutSignature(dspreadControl);
	}

	/**
	 * Uses the music stream so the hardware volume keys change the stream the audio reader works
	 * on. It then creates the controller once, sets its type and starts reading the card.
	 */
	private void initAudioReader(int type) {
		/**
		 * use stream music for standard volume.
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (arControl == null) {
			arControl = new LibAudioReaderController(this, getIntent(),itfUpdateViewAR, this);
		}
		arControl.setCallBackSaveLog(this);
		arControl.setTypeController(type);
		arControl.readEMSRCard();
		/**
		 * config of custom signature layout
		 */
		initCustomLayoutSignature(arControl);
	}

	/**
	 * Applies the title and info colours and the signature title to whichever reader controller is
	 * passed in.
	 */
	private void initCustomLayoutSignature(LibReaderController libControl){
		Utils.LOGD(tag, "initCustomLayoutSignature: --->");
		libControl.setTITLE_BG_COLOR(R.color.yellow_pvc);
		libControl.setINFO_BG_COLOR(R.color.blue_pvc);
		libControl.setTitleSignature(getString(R.string.pvcb));
	}
	
	/**
	 * The lifecycle callbacks only add an ACTION log line, so the saved log shows whether the
	 * screen was paused or restarted during a payment.
	 */
	protected void onStart() {
		super.onStart();
		appendLog(TypeLog.action, "--- ON START -- ");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		appendLog(TypeLog.action, "--- ON RESTART -- ");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		appendLog(TypeLog.action, "--- ON RESUME -- ");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		appendLog(TypeLog.action, "--- ON PAUSE -- ");
	}

	@Override
	protected void onStop() {
		super.onStop();
		appendLog(TypeLog.action, "--- ON STOP -- ");
	}

	/**
	 * Starts the percent ticker. The first tick runs at once and then one runs every 4000 ms; if
	 * scheduling throws, the label falls back to the please-wait text.
	 */
	public void setPercent(){
		try {
			// Reset before the UI runnable runs, so a second card read starts counting from 0%
			// again.
			currPercent = 0;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tvPercent.setVisibility(View.VISIBLE);
					tvPercent.setText("0%");
					// Stops any earlier ticker first; without this, two timers would both raise
					// currPercent and the counter would climb twice as fast.
					cancelTimerCountDown();
					// The Handler is created inside the UI runnable, so it binds to the main
					// looper; TimerTask.run executes on the Timer's own thread and must post to it
					// to touch views.
					final Handler handler = new Handler();
					scanTask = new TimerTask() {
						
						@Override
						public void run() {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									Utils.LOGD(tag, "setPercent: isEnterPIN="+isEnterPIN);
									tvPercent.setText(getPercentByStageProcess()+"%");
								}
							});
						}
					};
					timer = new Timer();
					// Delay 0 and period 4000 ms. During a sale stage starting from 0, ticks at 0,
					// 4, 8, 12 and 16 s reach 25%, and then the value holds until the stage
					// changes.
					timer.schedule(scanTask, 0, 4000);
				}
			});
		}catch (Exception ex){
			Utils.LOGE(tag, "setPercent: ", ex);
			try {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						tvPercent.setText(getString(R.string.msg_please_wait));
					}
				});
			} catch (Exception e) {
				Utils.LOGE(tag, "setPercent please wait: ", e);
			}
		}
	}
	
	// progress rises in steps of 5, capped per stage of the reader process
	private String getPercentByStageProcess(){
		// Raises the percent by 5 only while it is below the cap of the current stage: 25 for
		// sale, 50 for running the EMV script and 80 for PIN or confirm. Example: in the EMV
		// confirm stage with currPercent 75, the next tick gives 80, and later ticks stay at 80.
		// Any stage not listed leaves the value as it is.
		boolean canIncrease = false;
		Utils.LOGD(tag, "getPercentByStageProcess: currPercent="+currPercent+" currStageProcess="+currStageProcess);
		// With a Dspread reader the stage is read fresh from the controller on every tick;
		// otherwise the last stored value is used.
		if (dspreadControl != null) currStageProcess = dspreadControl.getCurrStageProcess(); 
		// The signature stage ends the count-down, but the value is still returned, so the last
		// percent stays on screen.
		if (currStageProcess == LibReaderController.STAGE_SIGNATURE) {
			canIncrease = false;
			cancelTimerCountDown();
		}else if ((currStageProcess == LibReaderController.STAGE_PROCESS_MAGSTRIPE_SALE || currStageProcess == LibReaderController.STAGE_PROCESS_EMV_SALE) && currPercent < 25) {
			canIncrease = true;
		}else if (currStageProcess == LibReaderController.STAGE_PROCESS_EMV_RUN_SCRIPT && currPercent < 50) {
			canIncrease = true;
		}else if ((currStageProcess == LibReaderController.STAGE_PROCESS_MAGSTRIPE_PIN || currStageProcess == LibReaderController.STAGE_PROCESS_EMV_CONFIRM) && currPercent < 80) {
			canIncrease = true;
		}
		if (canIncrease) currPercent+=5;
		Utils.LOGD(tag, "getPercentByStageProcess: canIncrease="+canIncrease+" currPercent="+currPercent);
		return String.valueOf(currPercent);
	}
	
	/*****************************************************************
	 * START PROCESS CALLBACK FROM DEVICE PAYMENT
	 *****************************************************************/
	LibDspreadReader.ItfUpdateViewDspread itfUpdateViewDspread = new LibDspreadReader.ItfUpdateViewDspread() {
		
		// Stage changes are forwarded to updateViewByStagePR, which switches to the UI thread
		// itself.
		@Override
		public void showViewDspreadByStage(int stage) {
			updateViewByStagePR(stage);
		}
		
		@Override
		public void showDialogErrorWithMessage(String title, String msg) {
			MyDialogShow.showDialogErrorFinish(msg, ActivityInsertCard.this);
		}
		
		@Override
		public void showDialogErrorFinishDspread(String msg, boolean needReLogin) {
			// The needReLogin flag picks between the re-login error dialog and the finishing error
			// dialog.
			if (needReLogin) MyDialogShow.showDialogErrorReLogin(msg, ActivityInsertCard.this);
			else MyDialogShow.showDialogErrorFinish(msg, ActivityInsertCard.this);
		}
		
		@Override
		public void showDialogFallbackDspread(String msg) {
			// When the reader asks for a fallback, the retry button restarts the transaction on
			// the same controller through initDspreadReader.
			MyDialogShow.showDialogRetry(getString(R.string.FALLBACK_NOTI_SWIPE_CARD),
					ActivityInsertCard.this, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							initDspreadReader();
						}
					});
		}
		
		@Override
		public void showDialogSaleWithSTB() {
			/*
			 * after login success then init payment
			 */
			showDialogConfirmSaleStb();
		}
		
		@Override
		public void onSuccessConnectDeviceDspread(String serialNumber, String name) {
			// The serial is persisted as well as shown, because later requests read it from
			// PrefLibTV (readerSerial and readerSerialNumber in the JSON bodies).
			PrefLibTV.setSerialNumber(ActivityInsertCard.this, serialNumber);
			setReaderSerial(serialNumber);
		}
	};
	
	/**
	 * Reader callbacks may arrive off the main thread, so every view change for a stage is posted
	 * through runOnUiThread.
	 */
	private void updateViewByStagePR(final int stage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.LOGD(tag, "showViewByStage: stage="+stage);
				switch (stage) {
					// On a failed connection the stage text is hidden and the retry label is
					// shown; tapping that label reaches onClick, which restarts the reader.
					case LibDspreadReader.STAGE_FALSE_CONNECT_DEVICE:
						mPgdl.hideLoading();
						tsStage.setVisibility(View.GONE);
						tvRetryConnectDevice.setVisibility(View.VISIBLE);
						break;
					case LibDspreadReader.STAGE_NO_ENABLE_BLUETOOTH:
						tvRetryConnectDevice.setVisibility(View.GONE);
						setTextByStage(getString(R.string.MSG_ENABLE_BLUETOOTH));
						break;
		            case LibDspreadReader.STAGE_NO_CONNECT_DEVICE:
		            	tsStage.setVisibility(View.VISIBLE);
		            	tvRetryConnectDevice.setVisibility(View.GONE);
		            	setTextByStage(getString(R.string.DEVICE_NOT_CONNECT));
		                break;
		            case LibDspreadReader.STAGE_CONNECTING_DEVICE:
		            	tsStage.setVisibility(View.VISIBLE);
		            	tvRetryConnectDevice.setVisibility(View.GONE);
		            	setTextByStage(getString(R.string.DEVICE_CONNECTING));
		            	break;
					case LibDspreadReader.STAGE_WAIT_SWIPE_CARD:
						tsStage.setVisibility(View.VISIBLE);
						tvNote.setVisibility(View.VISIBLE);
						tvRetryConnectDevice.setVisibility(View.GONE);
						tvSelectDevice.setVisibility(View.GONE);
						setTextByStage(getString(R.string.DEVICE_INSTRUCTION_INSERT_OR_SWIPE_CARD_CHARGE));
						break;
					// Card processing starts the percent ticker and clears the PIN flag; the PIN
					// stage sets the flag again if the reader asks for a PIN.
					case LibDspreadReader.STAGE_PROCESSING:
						tvRetryConnectDevice.setVisibility(View.GONE);
						setPercent();
						setTextByStage(getString(R.string.msg_processing_card));
						isEnterPIN = false;
						break;
		            case LibDspreadReader.STAGE_ENTER_PIN:
		            	tvRetryConnectDevice.setVisibility(View.GONE);
		            	setTextByStage(getString(R.string.ENTER_PIN));
		                isEnterPIN = true;
		                break;
		            // The reader can also drive the shared progress dialog directly through the
		            // show and hide stages.
		            case LibDspreadReader.STAGE_SHOW_PROGRESS: // for progress
		            	mPgdl.showLoading();
		            	break;
		            // STAGE_HIDE_PROGRESS falls into default, which only breaks.
		            case LibDspreadReader.STAGE_HIDE_PROGRESS: // for progress
		            	mPgdl.hideLoading();
		            default:
		                break;
				}
			}
		});
	}

	/**
	 * The label text is the serial-number caption followed directly by the serial string.
	 */
	private void setReaderSerial(String sn) {
		Utils.LOGD(tag, "setReaderSerial: sn="+sn);
		tvSelectDevice.setText(getString(R.string.LOGIN_LBL_READER_SERIAL_NO) + sn);
	}

	// set title when action
	private void setTextByStage(String title) {
		/*
		 * set title animation for textview
		 */
		tsStage.setText(title);
	}

	/**
	 * Only the retry-connect label is handled; it restarts the Dspread reader.
	 */
	protected void onClick(View v) {
		if(v.getId() == R.id.tv_retry_connect){
			initDspreadReader();
		}
	}

	/**
	 * Results only matter once a Dspread controller exists; without one, every result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (dspreadControl == null) return;
	    switch (requestCode) {
		    case LibReaderController.REQUEST_ENABLE_BT:
		        // When the request to enable Bluetooth returns
		        if (resultCode == Activity.RESULT_OK) {
		            // Once Bluetooth is on, the controller tries to connect to the remembered
		            // reader again; refusing Bluetooth closes the screen.
		            dspreadControl.checkAutoConnectReader();
		        } else {
		            // User did not enable Bluetooth or an error occurred
		        	finish();
		        }
		        break;
		    // The device picker returns a MAC address and a serial, which are paired and passed to
		    // the controller; a cancelled or empty pick also closes the screen.
		    case LibReaderController.REQUEST_DEVICE_DSPREAD:
		        // When DeviceListActivity returns with a device to connect
		        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
		            // Get the device MAC address
		            String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		            String serialNumber = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_SERIALNUMBER);
		            dspreadControl.connectToDeviceByBluetoothAddress(new DspreadDevicePair(serialNumber, address));
		        } else {
		        	finish();
	            }
	        break;
	    }
	}
	
	/**
	 * Back does not leave straight away: a non-cancellable dialog asks first, OK finishes with
	 * RESULT_CANCELED, and No only closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		final MyDialog mDialog = new MyDialog(this, R.style.SpecialDialog);
		mDialog.setCancelable(false);
		mDialog.setTitle(getString(R.string.txt_notice));
		mDialog.setBodyText(getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG));
		mDialog.setTextOk(getString(R.string.ALERT_BTN_OK));
		mDialog.setOnClickListenerOk(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		mDialog.setTextCancel(getString(R.string.ALERT_BTN_NO));
		mDialog.setOnClickListenerCancel(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}

	/**
	 * The log is saved before super.onDestroy. The ticker is then stopped so no posts reach dead
	 * views, and the reader is released; each part has its own try, so a log failure does not skip
	 * the reader teardown.
	 */
	@Override
	public void onDestroy() {
		try {
			logUtil.saveLog();
		}catch (Exception ex){
			Utils.LOGE(tag, "clear save log: ", ex);
		}
		super.onDestroy();
		try {
			cancelTimerCountDown();
			if (dspreadControl != null) dspreadControl.destroyReader();
		}catch (Exception ex){
			Utils.LOGE(tag, "clear reader: ", ex);
		}
	}

	/**
	 * Does nothing when no ticker is active, so callers can call it at any time. Both the Timer
	 * and its task are cancelled and cleared so the next setPercent starts a new pair.
	 */
	private void cancelTimerCountDown(){
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (scanTask != null) {
			scanTask.cancel();
			scanTask = null;
		}
	}
	
	LibAudioReaderController.ItfUpdateViewAR itfUpdateViewAR = new LibAudioReaderController.ItfUpdateViewAR() {
		
		@Override
		public void updateSerialNumberDevice(String sn) {
			// As with Dspread, the audio reader's serial is saved to PrefLibTV and shown on the
			// label.
			PrefLibTV.setSerialNumber(ActivityInsertCard.this, sn);
			setReaderSerial(sn);
		}
		
		@Override
		public void showViewByStage(int stage) {
			updateUIByStageAR(stage);
		}
		
		@Override
		public void showInfoBattery(final String level) {
			// A battery report also puts the insert-or-swipe instruction back on screen, because
			// it arrives when the reader is ready for a card.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tvBattery.setVisibility(View.VISIBLE);
					tvBattery.setText(level+"%");
					tsStage.setText(getString(R.string.DEVICE_INSTRUCTION_INSERT_OR_SWIPE_CARD_CHARGE));
				}
			});
		}
		
		@Override
		public void showDialogError(String message, int responseCode, int typeReaderError) {
			// Card-handling errors open the try-again card dialog; any other error shows the
			// transaction error dialog with its response code.
			if (typeReaderError == LibAudioReaderController.TYPE_ERROR_ACTION_CARD) {
				showDialogErrorActionWithCard();
			}else{
				showDialogErrorUI(message, responseCode);
			}
		}
		
		@Override
		public void handlerErrorReadCard(int type) {
			handlerErrorReadCardUI(type);
		}
	};
	
	/**
	 * Runs on the calling thread, unlike updateViewByStagePR. Processing starts the percent
	 * ticker, the default stage shows please-wait, and waiting for a swipe changes nothing.
	 */
	private void updateUIByStageAR(int stage) {
		switch (stage) {
			case LibAudioReaderController.STAGE_START_PROCESSING:
				tvBattery.setVisibility(View.GONE);
				tvPercent.setVisibility(View.VISIBLE);
				setTextByStage(getString(R.string.msg_processing_card));
				setPercent();
				break;
			case LibAudioReaderController.STAGE_START_DEFAULT:
				setTextByStage(getString(R.string.msg_please_wait));
				break;
			case LibAudioReaderController.STAGE_WAIT_SWIPE_CARD:
			default:
				break;
		}
	}
	
	/**
	 * Maps audio-reader error codes to a screen reaction; a code not listed does nothing.
	 */
	private void handlerErrorReadCardUI(int type){
		Utils.LOGD(tag, "handlerErrorReadCardUI: type="+type);
		
		switch (type) {
			case MyAudioException.ERROR_NOT_CONNECT_DEVICE:
				tvBattery.setVisibility(View.GONE);
				setTextByStage(getString(R.string.DEVICE_NOT_CONNECT));
				// When the reader is not connected, a headset receiver is registered so plugging
				// the reader in can be detected.
				arControl.registerHeadsetReceiver();
				break;
            case MyAudioException.ERROR_BATTERY_DEVICE:
            	tvBattery.setVisibility(View.GONE);
            	setTextByStage(getString(R.string.msg_failed_to_connect_to_pinpad));
                break;
			case MyAudioException.ERROR_WAIT_CARD:
				showDialogErrorActionWithCard();
				break;
            case MyAudioException.ERROR_CARD_INFO:
            	showDialogErrorActionWithCard();
                break;
            case MyAudioException.ERROR_CARD_DATA:
            	showDialogErrorActionWithCard();
                break;
            case MyAudioException.ERROR_EMV_PROCESS:
            	showDialogErrorActionWithCard();
                break;
            case MyAudioException.ERROR_POWER_OF_DEVICE:
            	showDialogErrorActionWithCard();
                break;
			// An unsupported contactless card shows the error dialog with response code 0, which
			// is not the timeout code, so the finishing dialog variant is used.
			case MyAudioException.ERROR_NOT_SUPPORT_CARD_RFID:
				showDialogErrorUI(getString(R.string.card_not_support), 0);
				break;

		}
	}
	
	/**
	 * Prefixes the invalid-transaction title. An empty message becomes the try-again text, for
	 * example giving "invalid transaction\nplease try again"; only CODE_REQUEST_TIMEOUT leads to
	 * the re-login dialog.
	 */
	private void showDialogErrorUI(String msgError, int responseCode){
		msgError = getString(R.string.invalid_transaction) + "\n" + (TextUtils.isEmpty(msgError) ? getString(R.string.error_try_again) : msgError);
		if (responseCode == ConstantsPay.CODE_REQUEST_TIMEOUT)
			MyDialogShow.showDialogErrorReLogin(msgError, ActivityInsertCard.this);
		else MyDialogShow.showDialogErrorFinish(msgError, ActivityInsertCard.this);
	}
	
	private void showDialogErrorActionWithCard(){
		// Skips the dialog when the screen can no longer show one. OK asks the audio reader for
		// the card again and Cancel closes the screen.
		if (!ScreenUtils.canShowDialog(this)) return;
		final MyDialog dialog = new MyDialog(this, R.style.SpecialDialog);
		dialog.setCancelable(false);
		dialog.setTitle(getString(R.string.txt_notice));
		dialog.setBodyText(getString(R.string.DEVICE_INSTRUCTION_INSERT_OR_SWIPE_CARD_CHARGE));
		dialog.setOnClickListenerOk(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				arControl.readEMSRCard();
			}
		});
		dialog.setOnClickListenerCancel(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}
	
	/*****************************************************************
	 * END PROCESS CALLBACK FROM DEVICE PAYMENT
	 *****************************************************************/
	
	DataPay dataPay;
	
	/**
	 * Stops the ticker so the last percent stays frozen, and keeps the sale in dataPay for the
	 * status-update and partner-callback steps that follow.
	 */
	@Override
	public void onSuccessPay(DataPay data) {
		Utils.LOGD(tag, "onSuccess sale: ------->>");
		cancelTimerCountDown();
		this.dataPay = data;
		checkContinuePayService(data);
	}

	/**
	 * Only typeVoidFail 0 shows the plain reason dialog. Any other value opens the reversal dialog,
	 * and 1 also sends the void-failure notification first.
	 */
	@Override
	public void onFailPay(DataPay data, int typeFail, String msg, int typeVoidFail, boolean needReLogin) {
		Utils.LOGD(tag, "returnFailurePayment: typeF="+typeFail+" typeVoidF="+typeVoidFail+" relogin="+needReLogin+" msg:"+msg);
		if (typeVoidFail == LibReaderController.STATUS_VOID_FAIL_RUN_SUCCESS)
			pushNotifyVoidFail(data.getPan(), data.getName(), data.getAmount());
		if (typeVoidFail == LibReaderController.STATUS_VOID_FAIL_NO_RUN) {
			showDialogReason(msg, needReLogin);
		}else showDialogReversalTrans(data);
	}

	/**
	 * Every error type ends the same way: RESULT_CANCELED and the screen closes.
	 */
	@Override
	public void onFinishWithTypeError(int errorType) {
		finishByType(false);
	}

	/**
	 * Maps true to RESULT_OK and false to RESULT_CANCELED before finishing.
	 */
	private void finishByType(boolean success) {
		int resultCode = Activity.RESULT_CANCELED;
		if (success) resultCode = Activity.RESULT_OK;
		setResult(resultCode);
		finish();
	}
	
	/**
	 * Chooses the post-sale path in this order: trxType "2" goes to the pay service; an
	 * installment outlet id or cash-back goes to the status update; partner order data or
	 * integrated data goes to the integrated check; the STB API type goes to the encrypted status
	 * update; anything else goes straight to the receipt emails.
	 */
	private void checkContinuePayService(DataPay sale) {
		appendLog(" - checkContinuePayService:trxType="+sale.getTrxType());
		tid = sale.getTrId();
		txId = sale.getTxId();
		email = sale.getEmail();
		// The card data learns the approved amount for the result dialog, and its email is used
		// only when the sale carries none.
		if (dataCard != null) {
			dataCard.amountPay = sale.getAmount();
			if (TextUtils.isEmpty(email)) email = dataCard.email;
		}
		Utils.LOGD(tag, "checkContinuePayService:trxType:"+sale.getTrxType()+" tid:"+tid);
		// The pay-success notification is sent before any follow-up call, so it goes out even if a
		// later step fails.
		pushNotify(NotifyPushController.NOTIFY_PAY_SUCCESS, sale.getPan(), sale.getName(), sale.getAmount());
		if ("2".equals(sale.getTrxType())) {
			payServiceByType(txId);
		}else{
			appendLogSuccesPay();
			String installmentOutletId = getIntent().getStringExtra("mp.it.installment_out_id");
			boolean isCashBack = getIntent().getBooleanExtra("mp.it.pay_cash_back", false);
			Utils.LOGD(tag, "installmentId--->>"+installmentOutletId+" payCashBack="+isCashBack);
			// Installment and cash-back sales only need their status updated before the receipts.
			if (!TextUtils.isEmpty(installmentOutletId) || isCashBack) {
				updateTransactionStatusInMpos();
			}else {
				DataIntegrated dataIntegrated = ((MyApplication) getApplication()).getDataIntegrated();
				// Read as (partner data with a non-empty order id) OR (integrated data present),
				// because && binds tighter than ||.
				if (dataFromPartner != null && !TextUtils.isEmpty(dataFromPartner.getOrderId()) || dataIntegrated != null) {
					checkIsPayForMerchantIntegrated(dataIntegrated, dataFromPartner, sale);
				}else {
					if (typePay == ConstantsPay.TYPE_API_STB)
						updateTransactionStatusInPvcb();
					else checkEmailForSend(txId);
				}
			}
		}
	}
	
	/**
	 * Codes 1000 and 1013 both count as success. A network failure hands over to the status
	 * check instead of failing at once.
	 */
	private void payServiceByType(final String txid) {

		// If building the JSON fails, the entity stays null and the request is still sent. The
		// token is empty when there is no card data.
		StringEntity entity = null;
		appendLogRequest("PAY_SERVICE_TRANSACTION");
		try {
			JSONObject jdata = new JSONObject();
			jdata.put("serviceName",
					"PAY_SERVICE_TRANSACTION");
			String token = dataCard!= null ? dataCard.token : "";
			jdata.put("token", token);
			jdata.put("readerSerial",
					PrefLibTV.getSerialNumber(this));
			jdata.put("txid", txid);

			Utils.LOGD("Data: ", jdata.toString());
			entity = new StringEntity(jdata.toString());
		} catch (Exception e) {
			Utils.LOGE(tag, "zen json: ", e);
		}
		// Uses a 60-second timeout for this request; the status check and the integrated post use
		// the same timeout.
		MposRestClient.getInstance(this).setCustomTimeout(60000).post(
				this, "https://api.payhost.example/gateway", entity, "application/json; charset=utf-8",
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						mPgdl.showLoading("");
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] payload) {
						// called when response HTTP status is "200 OK"
						mPgdl.hideLoading();
						String s = new String(payload);
						Utils.LOGD(tag, "service content:" + s);
						try {
							BaseObjJson bObj = new BaseObjJson();
							JsonParser jpa = new JsonParser();
							JSONObject jo = new JSONObject(s);
							jpa.checkHaveError(jo, bObj);
							// CODE_REQUEST_SUCCESS and 1013 both continue to the receipts; any
							// other code, or an unreadable body, shows the failure dialog.
							if (Config.CODE_REQUEST_SUCCESS.equals(bObj.code)
									|| "1013".equals(bObj.code)) {
								// success
								appendLogRequest("PAY_SERVICE_TRANSACTION"
										+ " success "+bObj.code);
								appendLogSuccesPay();
								checkEmailForSend(txid);
							} else {
								appendLogRequest("PAY_SERVICE_TRANSACTION"
										+ " error server: code=" + bObj.code);
								showDialogFailService(false);
							}
						} catch (Exception ex) {
							appendLogRequest("PAY_SERVICE_TRANSACTION" + " Exception: "+ex.getMessage());
							Utils.LOGE(tag, "exception:",ex);
							showDialogFailService(false);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] payload, Throwable error) {
						appendLogRequest("PAY_SERVICE_TRANSACTION" + " onFailure");
						mPgdl.hideLoading();
						// Prefers the udid from the card data and falls back to the one on the
						// sale itself.
						checkTransStatusByType(1, dataCard != null ? dataCard.udid : dataPay.getUdid(),txid);
					}
				});
	}

	/**
	 * Asks the server for the result of a transaction whose pay-service reply was lost. Only the
	 * udid is sent, and a "SUCCESS" status (any case) continues to the receipts.
	 */
	private void checkTransStatusByType(final int numRetry, final String udid, final String txid) {
		appendLogRequest("CHECK_TRANSACTION_STATUS"+ " retry="+numRetry);
		StringEntity entity = null;
		try {
			JSONObject jdata = new JSONObject();
			jdata.put("serviceName",
					"CHECK_TRANSACTION_STATUS");
			jdata.put("udid", udid);

			Utils.LOGD("Data: ", jdata.toString());
			entity = new StringEntity(jdata.toString());
		} catch (Exception e) {
			Utils.LOGE(tag, "zen json: ", e);
		}
		MposRestClient.getInstance(this).setCustomTimeout(60000).post(
				this, "https://api.payhost.example/gateway", entity, "application/json; charset=utf-8",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] payload) {
						// called when response HTTP status is "200 OK"
						mPgdl.hideLoading();
						String s = new String(payload);
						Utils.LOGD(tag, "content:" + s);
						try {
							JSONObject jo = new JSONObject(s);
							String status = JsonParser.getDataJson(jo, "status");
							if ("SUCCESS".equalsIgnoreCase(status)) {
								appendLogRequest("CHECK_TRANSACTION_STATUS"+ " success");
								appendLogSuccesPay();
								checkEmailForSend(txid);
							}else {
								appendLogRequest("CHECK_TRANSACTION_STATUS"+ " error server");
								showDialogFailService(false);
							}
						} catch (Exception e) {
							appendLogRequest("CHECK_TRANSACTION_STATUS"+ " Exception: "+e.getMessage());
							Utils.LOGE(tag, "Exception: ", e);
							showDialogFailService(false);
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] payload, Throwable error) {
						mPgdl.hideLoading();
						appendLogRequest("CHECK_TRANSACTION_STATUS"+ " onFailure");
						// Retries are offered while numRetry is at most 3. Starting at 1, failures
						// at 1, 2 and 3 each offer a retry with the count plus one, and a failure
						// at 4 shows the failure dialog, so there are at most four attempts.
						if (numRetry <= 3)
							MyDialogShow.showDialogRetry(getString(R.string.txt_notice),
									getString(R.string.error_onfaild_request), ActivityInsertCard.this, new OnClickListener() {
										@Override
										public void onClick(View v) {
											checkTransStatusByType((numRetry+1), udid,txid);
										}
									});
						else showDialogFailService(false);
					}
				});
	}

	/**
	 * Sends the passenger receipt first when an email is known; otherwise it moves on to the
	 * merchant receipt.
	 */
	private void checkEmailForSend(String txid) {
		if (TextUtils.isEmpty(email)) {
			checkEmailMerchantForSend(txid);
		} else {
			sendEmailByType(email, EMAIL_PASSENGER, txid);
		}
	}
	
	/**
	 * With no merchant email stored, the chain ends at the success step.
	 */
	private void checkEmailMerchantForSend(String txid) {
		String emailMerchant = PrefLibTV.getEmailMerchant(this);
		if (TextUtils.isEmpty(emailMerchant)) {
			checkUpdatePayForPartner();
		} else {
			sendEmailByType(emailMerchant, EMAIL_MERCHANT, txid);
		}
	}
	
	/**
	 * Sends one receipt and then continues the chain. After a passenger receipt it checks the
	 * merchant email; after a merchant receipt it reaches the success step. A send failure never
	 * stops the chain.
	 */
	private void sendEmailByType(final String to, final int type, final String txid) {
		// Without internet the error toast is shown and the chain jumps to the success step, so
		// the merchant receipt is skipped as well.
		if (!GetData.CheckInternet(getApplicationContext())) {
			showToastResultSendEmail(type, true);
			checkUpdatePayForPartner();
			return;
		}
		appendLogRequest("SEND_RECEIPT"+" -- "+type);
		StringEntity entity = null;
		try {
			JSONObject jdata = new JSONObject();
			jdata.put("serviceName", "SEND_RECEIPT");
			jdata.put("udid", "0");
			jdata.put("readerSerialNo", PrefLibTV.getSerialNumber(getApplicationContext()));
			jdata.put("versionNo", android.os.Build.VERSION.RELEASE);
			jdata.put("platform", "ANDROID");
			jdata.put("userID", PrefLibTV.getUserId(getApplicationContext()));
			jdata.put("sessionKey", PrefLibTV.getSessionKey(getApplicationContext()));
			jdata.put("transactionID", txid);
			jdata.put("email", to);

			// toLogString drops the sessionKey field, so the key does not reach the log.
			Utils.LOGD("Data: ", toLogString(jdata));
			// The body is AES-encrypted with the current session key; the response is decrypted
			// with the same key.
			String jdata_enc = EncodeDecode.doAESEncrypt(jdata.toString(),
					PrefLibTV.getSessionKey(getApplicationContext()));
			entity = new StringEntity(jdata_enc);

		} catch (Exception e) {
			Utils.LOGE(tag, "sendEmailByType: ", e);
		}
		MposRestClient.getInstance(this).post(
				this, ConstantsPay.getUrlServer(this), entity, "application/json; charset=utf-8",
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						mPgdl.showLoading("");
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] payload) {
						// called when response HTTP status is "200 OK"
						boolean isError = true;
						try {
							mPgdl.hideLoading();
							String s = new String(payload);
							// The reply must be decrypted with the old key before the new
							// sessionKey from it replaces the stored one; reversing these steps
							// would decrypt with the wrong key.
							s = EncodeDecode.doAESDecrypt(s, PrefLibTV.getSessionKey(getApplicationContext()));
							JSONObject jo = new JSONObject(s);
							PrefLibTV.setSessionKey(getApplicationContext(), jo.getString("sessionKey"));
							Utils.LOGD("Send receipt: ", toLogString(jo));
							isError = jo.has("error");
						} catch (Exception e) {
							Utils.LOGE(tag, "Exception: ", e);
						}
						appendLogRequest("SEND_RECEIPT"+ " --isError= "+isError);
						showToastResultSendEmail(type, isError);
						if (type == EMAIL_PASSENGER){
							checkEmailMerchantForSend(txid);
						} else checkUpdatePayForPartner();
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] payload, Throwable error) {
						Utils.LOGE(tag, "Send receipt error: ", error);
						appendLogRequest("SEND_RECEIPT"+ " --onFailure ");
						mPgdl.hideLoading();
						showToastResultSendEmail(type, true);
						if (type == EMAIL_PASSENGER){
							checkEmailMerchantForSend(txid);
						} else checkUpdatePayForPartner();
					}
				});
	}
	
	/**
	 * Picks one of four toasts from the receipt target and the error flag; any type other than
	 * EMAIL_MERCHANT is treated as the passenger.
	 */
	private void showToastResultSendEmail(int type, boolean isError){
		if (type == EMAIL_MERCHANT)
			if (isError) showToast(getString(R.string.error_send_email_invoice_merchant));
			else showToast(getString(R.string.success_send_email_invoice_merchant));
		else if (isError) showToast(getString(R.string.error_send_email_invoice_passenger));
			else showToast(getString(R.string.success_send_email_invoice_passenger));
	}
	
	/**
	 * Lazily creates one ToastUtil and reuses it for every message on this screen.
	 */
	private void showToast(String msg){
		if (mToast == null) mToast = new ToastUtil(this);
		mToast.showToast(msg);
	}
	
	/**
	 * The last shared step of the success chain; it leads to showDialogSuccess.
	 */
	private void checkUpdatePayForPartner(){
		Utils.LOGD(tag, "checkUpdatePayForPartner");
		showDialogSuccess();
	}

	/**
	 * Only post type "2" with a non-empty partner order id posts the order to the integrated
	 * service; any other case goes straight to the receipts.
	 */
	private void checkIsPayForMerchantIntegrated(DataIntegrated dataIntegrated, DataFromPartner dataFromPartner, DataPay sale){
		this.typePostPay = dataIntegrated != null ? dataIntegrated.getPostType() : "";
		appendLog("checkIsPayForMerchantIntegrated: typePostPay="+typePostPay);
		if ("2".equals(typePostPay) && dataFromPartner != null && !TextUtils.isEmpty(dataFromPartner.getOrderId())) {
			pushDataMerchantIntegratedToServer(dataFromPartner, sale);
		}else{
			checkEmailForSend(sale.getTxId());
		}
	}
	
	/**
	 * Posts the approved sale to the integrated-merchant service. The request includes
	 * transactionStatus "100" and errorCode "1".
	 */
	private void pushDataMerchantIntegratedToServer(final DataFromPartner dataFromPartner, final DataPay dataPay){
		StringEntity entity = null;
		try {
			DataStoreApp dataStore = new DataStoreApp(this);
			JSONObject jdata = new JSONObject();
			jdata.put("serviceName", "MERCHANT_INTEGRATED_CHECK_POSTPAY");
			jdata.put("orderId", dataFromPartner.getOrderId());
			jdata.put("readerSerialNumber", PrefLibTV.getSerialNumber(this));
			jdata.put("merchantName", dataStore.getMerchantName());
			jdata.put("merchantId", PrefLibTV.getMerchantsId(this));
			jdata.put("transactionStatus", "100");
			jdata.put("amount", dataPay.getAmount());
			jdata.put("txid", dataPay.getTxId());
			jdata.put("issuer", dataPay.getLabel());
			jdata.put("flag", dataFromPartner.isFlag());
			jdata.put("errorCode", "1");
			jdata.put("cardHolderName", dataPay.getName());
			jdata.put("description", dataPay.getDesc());
			jdata.put("cardNumber", dataPay.getPan());
			jdata.put("mobileUserId",  PrefLibTV.getMerchantsId(this));

			Utils.LOGD("Data integrated: ", jdata.toString());
			entity = new StringEntity(jdata.toString());
		} catch (Exception e) {
			Utils.LOGE(tag, "Exception: ", e);
		}

		MposRestClient.getInstance(this).setCustomTimeout(60000).post(ActivityInsertCard.this, "https://api.payhost.example/integrated/service", entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				mPgdl.showLoading("");
				super.onStart();
			}

			// Any 200 response goes on to the receipts whatever its body holds; only an exception
			// while handling it opens the retry dialog.
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] payload) {
				// called when response HTTP status is "200 OK"
				try {
					mPgdl.hideLoading();
					String s = new String(payload);
					Utils.LOGD(tag, "Integrated: "+s);
					checkEmailForSend(dataPay.getTxId());
				} catch (Exception e) {
					Utils.LOGE(tag, "MERCHANT_INTEGRATED_CHECK_POSTPAY", e);
					MyDialogShow.showDialogRetry("", "Cập nhật trạng thái giao dịch bên thứ 3 thất bại.",
							ActivityInsertCard.this, new OnClickListener() {
								@Override
								public void onClick(View v) {
									pushDataMerchantIntegratedToServer(dataFromPartner, dataPay);
								}});
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] payload, Throwable error) {
				// On a network failure the retry dialog posts the same partner and sale data
				// again.
				mPgdl.hideLoading();
				MyDialogShow.showDialogRetry("", "Cập nhật trạng thái giao dịch bên thứ 3 thất bại.",
						ActivityInsertCard.this, new OnClickListener() {
							@Override
							public void onClick(View v) {
								pushDataMerchantIntegratedToServer(dataFromPartner, dataPay);
							}});
			}
		});
	}
	
	/**
	 * Returns the result to the partner app by opening its callback URL. Encrypted JSON is
	 * appended to the URL, and the screen then finishes with RESULT_OK. Callers reach this only
	 * when dataFromPartner is non-null.
	 */
	private void callbackToPartner(){
		String urlCallback = dataFromPartner.getUrlCallBack();
		Utils.LOGD(tag, "callbackToPartner: urlCallback="+urlCallback);
		// With no callback URL, the user is offered a copy of the transaction id instead.
		if (TextUtils.isEmpty(urlCallback)) {
			showDialogErrorCallbackPartner(getString(R.string.txt_no_urlcallback_copy_tid_to_clipboard));
			return;
		}
		try {
			JSONObject data = new JSONObject();
			data.put("transType", 1);
			data.put("transCode", txId);
			data.put("transDate", System.currentTimeMillis());
			// The amount must be a plain integer string; anything else throws
			// NumberFormatException and ends in the catch below.
			data.put("transAmount", Long.parseLong(dataPay.getAmount()));
			data.put("orderId", dataFromPartner.getOrderId());
			data.put("muid", PrefLibTV.getUserId(this));
			Utils.LOGD(tag, "callbackToPartner: "+data.toString());
			DataStoreApp dataStore = new DataStoreApp(this);
			// Encrypted with the integration secret key from DataStoreApp, then URI-encoded so the
			// ciphertext can be appended directly to the callback URL string.
			String content = EncodeDecode.doAESEncrypt(data.toString(), dataStore.getIntergratSecrectKey());
			Utils.LOGD(tag, "callbackToPartner: contentEncrypt="+content);
			content = Uri.encode(content);
			Utils.LOGD(tag, "callbackToPartner: content encode="+content);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlCallback+content));
			startActivity(intent);
			setResult(Activity.RESULT_OK);
			finish();
		}catch (Exception ex){
			Utils.LOGE(tag, "callBackToPartner: ", ex);
			showDialogErrorCallbackPartner(String.format(getString(R.string.txt_copy_tid_to_clipboard), urlCallback));
		}
	}
	
	/**
	 * OK copies txId to the clipboard so it can be entered in the partner app by hand.
	 */
	private void showDialogErrorCallbackPartner(String msg){
		MyDialogShow.showDialogCancelAndClick("",
				msg,
				getString(R.string.ALERT_BTN_OK),
				ActivityInsertCard.this, new OnClickListener() {
					@Override
					public void onClick(View v) {
						pushTextToClipboard(txId);
					}}, false, true);
	}
	
	private void pushTextToClipboard(String text){
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    // The clip is labelled "TransactionId" and holds only the given text.
	    ClipData clip = ClipData.newPlainText("TransactionId", text);
	    clipboard.setPrimaryClip(clip);
	}
	
	/*****************************************************************
	 * START UPDATE TRANSACTION STATUS
	 *****************************************************************/
	
	private void updateTransactionStatusInMpos() {

		// Marks the sale APPROVED on the server. Success, a server error or a network failure all
		// continue to the receipts; errors are shown only as a toast.
		StringEntity entity = null;
		logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS"+": "+dataPay.getUdid());
		try {
			JSONObject jdata = new JSONObject();
			jdata.put("serviceName",
					"UPDATE_TRANSACTION_STATUS");
			jdata.put("udid", dataPay.getUdid());
			jdata.put("amount", dataPay.getAmount());
			jdata.put("status", "APPROVED");
			jdata.put("txId", txId);

			Utils.LOGD("Data: ", jdata.toString());
			entity = new StringEntity(jdata.toString());
		} catch (Exception e) {
			Utils.LOGE(tag, "Exception", e);
		}
		MposRestClient.getInstance(this).post(this, "https://api.payhost.example/api", entity,
				"application/json; charset=utf-8", new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						mPgdl.showLoading();
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] payload) {
						// called when response HTTP status is "200 OK"
						mPgdl.hideLoading();
						String errorMsg = null;
						try {
							BaseObjJson bObj = new BaseObjJson();
							JsonParser jpa = new JsonParser();
							JSONObject jo = new JSONObject(new String(payload));
							Utils.LOGD(tag, "-updateTransactionStatusInMpos:"+jo.toString());
							jpa.checkHaveError(jo, bObj);
							if (Config.CODE_REQUEST_SUCCESS.equals(bObj.code)) {
								logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS"+" success");
							}else {
								// A server error without its own message falls back to the
								// update-failed text.
								if (TextUtils.isEmpty(bObj.message)) errorMsg = getString(R.string.error_update_trans_mpos);
								else errorMsg = bObj.message;
								logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS"+" error:"+errorMsg);
							}
						} catch (Exception e) {
							logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS"+" Exception:"+e.getMessage());
							errorMsg = getString(R.string.error_try_again);
							Utils.LOGE(tag, "Exception", e);
						}
						if (!TextUtils.isEmpty(errorMsg)) showToast(errorMsg);
						checkEmailForSend(txId);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] payload, Throwable error) {
						logUtil.appendLogRequestApiFail("UPDATE_TRANSACTION_STATUS"+" onFailure", payload);
						mPgdl.hideLoading();
						checkEmailForSend(txId);
					}
				});
	}
	
	/**
	 * Sends the full sale record, encrypted with the session key. A 200 response, error or not,
	 * leads straight to the success step, and a network failure goes to the receipts.
	 */
	private void updateTransactionStatusInPvcb() {
		StringEntity entity = null;
		logUtil.appendLogRequestApi("bankx "+"UPDATE_TRANSACTION_STATUS"+": "+dataPay.getUdid());
		try {
			JSONObject jdata = new JSONObject();
			jdata.put("serviceName", "UPDATE_TRANSACTION_STATUS");
			jdata.put("userID", PrefLibTV.getUserId(this));
			jdata.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
			jdata.put("udid", dataPay.getUdid());
			jdata.put("transactionID", txId);
			jdata.put("transactionStatusInfo", "100");
			jdata.put("amount", dataPay.getAmount());
			jdata.put("transactionDate", System.currentTimeMillis());
			jdata.put("trxType", "4");
			jdata.put("applicationLabel", dataPay.getLabel());
			jdata.put("cardholderName", dataPay.getName());
			jdata.put("PAN", dataPay.getPan());
			jdata.put("authCode", dataPay.getAuthCode());
			jdata.put("invoiceNumber", dataPay.getInvoiceNumber());
			jdata.put("longitude", dataPay.getLongitue());
			jdata.put("latitude", dataPay.getLatitue());
			jdata.put("itemDesc", dataPay.getDesc());
			jdata.put("signatureImage", dataPay.getSignatureImage());
			// The customer email field is added only when an email is known.
			if (!TextUtils.isEmpty(email)) jdata.put("emailCustomer", email);

			Utils.LOGD("Data: ", jdata.toString());
			String jdata_enc = EncodeDecode.doAESEncrypt(jdata.toString(),
					PrefLibTV.getSessionKey(this));
			entity = new StringEntity(jdata_enc);
		} catch (Exception e) {
			Utils.LOGE(tag, "Exception", e);
		}
		MposRestClient.getInstance(this).post(ActivityInsertCard.this,
				ConstantsPay.getUrlServer(ActivityInsertCard.this), entity,
				"application/json; charset=utf-8", new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] payload, Throwable error) {
						logUtil.appendLogRequestApiFail("UPDATE_TRANSACTION_STATUS"+" (bankx) onFailure", payload);
						checkEmailForSend(txId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] payload) {
						// called when response HTTP status is "200 OK"
						String errorMsg = null;
						try {
							BaseObjJson bObj = new BaseObjJson();
							JsonParser jpa = new JsonParser();
							String s = new String(payload);
							// Decrypts with the current key and then stores the rotated sessionKey
							// from the reply, the same order as in sendEmailByType.
							s = EncodeDecode.doAESDecrypt(s,
									PrefLibTV.getSessionKey(ActivityInsertCard.this));
							JSONObject jo = new JSONObject(s);
							PrefLibTV.setSessionKey(ActivityInsertCard.this,
									jo.getString("sessionKey"));
							Utils.LOGD(tag, "-updateTransactionStatusIn bankx:"+toLogString(jo));
							// An error is detected by the "error" key being present, not by a
							// response code.
							if (jo.has("error")) {
								jpa.checkHaveError(jo, bObj);
								if (TextUtils.isEmpty(bObj.message)) errorMsg = getString(R.string.error_update_trans_mpos);
								else errorMsg = bObj.message;
								logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS"+" (bankx) error:"+errorMsg);
							}else logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS"+" (bankx) success");
						} catch (Exception e) {
							logUtil.appendLogRequestApi("UPDATE_TRANSACTION_STATUS"+" (bankx) Exception:"+e.getMessage());
							errorMsg = getString(R.string.error_try_again);
							Utils.LOGE(tag, "Exception", e);
						}
						if (!TextUtils.isEmpty(errorMsg)) showToast(errorMsg);
						checkUpdatePayForPartner();
					}
				});
	}

	/**
	 * Sends the void-fail notification type through the same path as other notifications.
	 */
	private void pushNotifyVoidFail(String pan, String name, String amount) {
		pushNotify(NotifyPushController.NOTIFY_PAY_VOID_FAIL, pan, name, amount);
	}

	/**
	 * Creates a new NotifyPushController for each notification and passes the type and amount.
	 */
	private void pushNotify(int type, String pan, String name, String amount){
		NotifyPushController notify = new NotifyPushController(this);
		notify.pushNotify(type, amount, "", "");
	}

	/*****************************************************************
	 * END UPDATE TRANSACTION STATUS
	 *****************************************************************/

	private void showDialogSuccess() {
		// OK on the success dialog finishes with RESULT_OK.
		DialogResult.ItfActionAfterSuccess callbackSuccess = new DialogResult.ItfActionAfterSuccess() {
			
			@Override
			public void actionClickOkSuccess() {
				setResult(Activity.RESULT_OK);
				finish();
			}
		};
		
		// Partner-started sales return through callbackToPartner instead of the dialog, unless
		// post type "2" already reported the order to the server.
		if (dataFromPartner != null && !"2".equals(typePostPay)) {
			Utils.LOGD(tag, "showDialogSuccess: dataFromPartner != null");
			callbackToPartner();
		}else{
			showDialogSuccess(getString(R.string.SALES_DETAIL_TRANS_ID) + " " + txId, callbackSuccess);
		}
	}

	/**
	 * The log is saved and pushed before the dialog shows, so it is kept even if the user leaves
	 * from the dialog.
	 */
	private void showDialogSuccess(String msg, DialogResult.ItfActionAfterSuccess callback) {
		logUtil.saveLog();
		logUtil.pushLog();
		DialogResult dialogResult = DialogResult.newInstance(DialogResult.RESULT_SUCCESS, msg, dataCard);
		dialogResult.setCancelable(false);
		dialogResult.setCallback(callback);
		dialogResult.show(getFragmentManager(), DialogResult.class.getName());
	}

	/**
	 * Every pay-service and status-check failure shows the same error text through this method.
	 */
	private void showDialogFailService(boolean relogin) {
		showDialogReason(getString(R.string.error_pay_service), relogin);
	}

	/**
	 * The log is flushed in any case, but the fail dialog appears only while the screen can still
	 * show one.
	 */
	private void showDialogReason(String msg, boolean relogin) {
		logUtil.saveLog();
		logUtil.pushLog();
		if (ScreenUtils.canShowDialog(this)) {
			DialogResult dialogResult = DialogResult.newInstance(DialogResult.RESULT_FAIL, msg, null, relogin);
			dialogResult.setCancelable(false);
			dialogResult.show(getFragmentManager(), DialogResult.class.getName());
		}
	}
	
	/**
	 * Starts reversal handling for a failed void: the transaction id, amount, PAN, name and udid
	 * are passed on, with the other fields left empty.
	 */
	private void showDialogReversalTrans(DataPay data) {
		logUtil.saveLog();
		logUtil.pushLog();
		ReversalTransactionController reversalControl = new ReversalTransactionController(this);
		DataReversalTrans dataReversal = new DataReversalTrans(data.getTxId(), data.getAmount(), "", data.getPan(), data.getName(), data.getUdid(), "", "");
		reversalControl.showDialogErrorAndInputMobile(dataReversal);
	}

	// content for the log, without the session key
	private String toLogString(JSONObject jo) {
		// Works on a copy parsed from the JSON text, so removing sessionKey does not change the
		// object the caller still reads; it returns an empty string if copying fails.
		try {
			JSONObject copy = new JSONObject(jo.toString());
			copy.remove("sessionKey");
			return copy.toString();
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * These helpers tag entries as ACTION or REQUEST and give the success marker a fixed text.
	 */
	private void appendLog(String action){
		appendLog(TypeLog.action, action);
	}

	private void appendLogRequest(String action){
		appendLog(TypeLog.request, action);
	}

	private void appendLogSuccesPay(){
		appendLog("*** SUCCESS PAY ***");
	}

	@Override
	public void appendLog(TypeLog type, String action) {
		// TypeLog.action is written as "ACTION"; any other type is written as "REQUEST".
		String t = type == TypeLog.action ? "ACTION" : "REQUEST";
		logUtil.appendLog(t, action);
	}

	@Override
	public void showLoading(boolean show) {
		// Lets the reader library show or hide the same progress dialog the HTTP calls use.
		if (show) mPgdl.showLoading();
		else mPgdl.hideLoading();
	}

	// after login payment:
	@Override
	public void onFailureLogin(String msg, int code) {
		// On a login failure the retry runs the whole login again through
		// showDialogConfirmSaleStb; cancelling finishes the screen.
		MyDialogShow.showDialogRetryCancelFinish("",
				msg,
				ActivityInsertCard.this, new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialogConfirmSaleStb();
					}}, true);
	}
	
	@Override
	public void onSuccessLogin(boolean needChangeYReader) {
		// If the login asks to change the reader, the user chooses between another card under the
		// PVC API and re-login; otherwise the STB sale starts at once.
		if (needChangeYReader) showDialogPayOtherCardPvc();
		else startSaleStb();
	}
	
	private void showDialogPayOtherCardPvc(){
		final MyDialog dialog = new MyDialog(this, R.style.SpecialDialog);
		dialog.setCancelable(false);
		dialog.setTitle(getString(R.string.txt_notice));
		dialog.setBodyText("An Dong y de thu thanh toan voi the ATM khac, hoac chon Cancel de hoan tat giao dich chua hoan thien.");
		dialog.setTextOk(getString(R.string.ALERT_BTN_OK));
		// OK restarts the transaction under the PVC API, and Cancel opens re-login and closes this
		// screen.
		dialog.setOnClickListenerOk(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startSalePvcb();
			}
		});
		dialog.setTextCancel(getString(R.string.ALERT_BTN_CANCEL));
		dialog.setOnClickListenerCancel(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				MyDialogShow.gotoReLogin(ActivityInsertCard.this);
				finish();
			}
		});
		dialog.show();
	}
	
	private void showDialogConfirmSaleStb() {
		// A new handler is built on each call and logs in with the stored serial, the STB
		// credentials and the device flag; its result comes back through onSuccessLogin or
		// onFailureLogin.
		libLoginHandler = new LibLoginHandler(this, this);
		libLoginHandler.init(PrefLibTV.getSerialNumber(this),
				PrefLibTV.getUserIdSTB(this), PrefLibTV.getPasswordStb(this),
				PrefLibTV.getFlagDevices(this), ConstantsPay.TYPE_API_STB);
	}
	
	private void startSaleStb(){
		// Changing typePay here also decides how checkContinuePayService later reports the sale,
		// so it is set before the transaction restarts.
		typePay = ConstantsPay.TYPE_API_STB;
		dspreadControl.setTypeApi(typePay);
		dspreadControl.initPinpadStartTransaction();
	}
	
	private void startSalePvcb(){
		// Switches back to the PVC API and restarts the transaction on the same Dspread
		// controller.
		typePay = ConstantsPay.TYPE_API_PVC;
		dspreadControl.setTypeApi(typePay);
		dspreadControl.initPinpadStartTransaction();
	}

}
