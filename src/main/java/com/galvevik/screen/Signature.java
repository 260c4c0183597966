/*
 * Shows the card payment summary, captures the cardholder's signature and turns it into a 400x200
 * PNG encoded as Base64, which LibSignature uses to confirm the payment. A successful confirmation
 * starts a chain of steps: a success notification, a pay-service call with a status-check fallback
 * when trxType is "2", an optional merchant-integrated post, receipt emails to the customer and
 * then the merchant, and finally a success dialog. Each step ends by calling the next, mostly from
 * asynchronous HTTP callbacks, so the call chain itself fixes the order. The fields filled from
 * the intent in getDataByIntent are read throughout that chain.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.DataStoreApp;
import com.galvevik.common.JsonParser;
import com.galvevik.common.MyApplication;
import com.galvevik.common.NotifyPushController;
import com.galvevik.common.SaveLogController;
import com.galvevik.common.obj.BaseObjJson;
import com.galvevik.common.obj.DataFromPartner;
import com.galvevik.common.obj.DataIntegrated;
import com.galvevik.common.obj.DataPayTrustWorld;
import com.galvevik.customview.DialogResult;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.Config;
import com.galvevik.utils.LibSignature;
import com.galvevik.utils.MyDialogShow;
import com.ixlero.core.MyProgressDialog;
import com.ixlero.core.ToastUtil;
import com.ps.mpos.lib.core.control.EncodeDecode;
import com.ps.mpos.lib.core.control.GetData;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.DataConfirmCard;
import com.ps.mpos.lib.core.model.DataPay;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;
import com.ps.mpos.lib.view.SignatureView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

import vn.mpos.pvcombank.R;

public class Signature extends Activity {
	
	/**
	 * Log tag, equal to the runtime simple class name.
	 */
	String tag = getClass().getSimpleName();
	MyProgressDialog mPgdl;
	ToastUtil mToast;
	SignatureView signature;
	/**
	 * Copied once from the intent's DataPay in getDataByIntent; email may instead come from the
	 * card data when DataPay has none.
	 */
	String amountPay, pan, holderName, desc, email, applicationLabel;
	/**
	 * encodedImage holds the last Base64 signature built by processImageSign and stays null until
	 * one succeeds.
	 */
	String txid, encodedImage, tid, udid, trxType;
	ViewToolBar vToolBar;
	/**
	 * Empty strings when no DataPayTrustWorld was passed or its values are empty; orderCodeTW is
	 * only logged.
	 */
	String phoneTW, orderCodeTW;
	DataPayTrustWorld dataPayTW;
	DataConfirmCard dataCard;
	DataPay dataPay;
	DataStoreApp dataStore;
	// set check is sign or not
	private boolean isSignature = false;
	protected TextView tvAmount, tvAppLabelPan, tvHolderName;
	DataFromPartner dataFromPartner;
	/**
	 * Set only when the integrated post type is "1"; when non-null, showDialogSuccess makes the OK
	 * button hand control to the integrated app.
	 */
	DataIntegrated dataIntegrated;
	/**
	 * Created lazily on the first pushNotify call.
	 */
	NotifyPushController notifyController;
	LibSignature libSignature;
	SaveLogController logController;
	/**
	 * Selects the toast text in showToastResultSendEmail and the next step after a receipt send:
	 * the customer send goes on to the merchant check, and the merchant send goes on to the
	 * success dialog.
	 */
	final int EMAIL_PASSENGER = 0;
	final int EMAIL_MERCHANT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_signature);
		mPgdl = new MyProgressDialog(this);
		mToast = new ToastUtil(this);
		dataStore = new DataStoreApp(this);
		// Runs before any view setup because the amount, PAN, label and holder name shown below
		// come from the intent; the intent must carry a DataPay, which is dereferenced without a
		// check.
		getDataByIntent();
		// Binding must come before the tv* fields are written below.
		ButterKnife.bind(this);
		vToolBar = new ViewToolBar(this, findViewById(R.id.container));
		vToolBar.showTextTitle(PrefLibTV.getShopName(this));
		vToolBar.showButtonBack(true);
		signature = findViewById(R.id.signatureView1);
		tvAmount.setText(Utils.zenMoney(amountPay)+" VND");
		tvAppLabelPan.setText(applicationLabel+"\n"+pan);
		tvHolderName.setText(holderName);
		// A touch anywhere on the pad counts as signing, which is what lets Continue proceed.
		signature.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isSignature = true;
				// Returning false leaves the event unconsumed, so the SignatureView still receives
				// it and draws the stroke.
				return false;
			}
		});

		// Must be set before the appendLog call below and before any LibSignature callback, since
		// both write through it.
		logController = SaveLogController.getInstance(this);
		// init object in lib signature
		libSignature = new LibSignature(this, resultSignature);
		// Hands LibSignature the transaction values read from the intent so that its later
		// confirmPayment call can build the request.
		libSignature.initParams(trxType, tid, desc, amountPay, udid);
		appendLog("--------- IN SCREEN SIGNATURE -----------trxType:"+trxType);
	}

	/**
	 * Back presses are swallowed, so this screen is left only through the finish calls below or
	 * the result dialogs.
	 */
	@Override
	public void onBackPressed() {}
	
	/**
	 * Reads the four serialized extras; only DataPay is required, while card, partner and
	 * DataPayTrustWorld data may be absent and are null-checked where used.
	 */
	private void getDataByIntent() {
		Intent intent = getIntent();
		dataPay = (DataPay) intent.getSerializableExtra("mp.it.DATA_PAY_MP");
		dataCard = (DataConfirmCard) intent.getSerializableExtra("mp.it.DATA_CARD");
		dataFromPartner = (DataFromPartner) intent.getSerializableExtra("mp.it.DATA_PARTNER");
		dataPayTW = (DataPayTrustWorld) intent.getSerializableExtra("mp.it.DATA_PAY_TRUSTWORLD");

		applicationLabel = dataPay.getLabel();
		amountPay = dataPay.getAmount();
		pan = dataPay.getPan();
		holderName = dataPay.getName();
		desc = dataPay.getDesc();
		email = dataPay.getEmail();
		trxType = dataPay.getTrxType();
		txid = dataPay.getTxId();
		tid = dataPay.getTrId();
		udid = dataPay.getUdid();
		if(dataCard != null) {
			// The card data carries the payment amount into the success dialog built from it in
			// showDialogSuccess.
			dataCard.amountPay = amountPay;
			if(TextUtils.isEmpty(email)){
				email = dataCard.email;
			}
		}
		orderCodeTW = dataPayTW != null && !TextUtils.isEmpty(dataPayTW.getOrderCode())? dataPayTW.getOrderCode() : "";
		phoneTW = dataPayTW != null && !TextUtils.isEmpty(dataPayTW.getPhoneCustomer()) ? dataPayTW.getPhoneCustomer() : "";
	}
	
	/**
	 * Continue is refused with a toast until the pad has been touched since the last clear; Clear
	 * wipes the strokes and resets that flag.
	 */
	protected void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_continue:
			if (isSignature) {
				processImageSign(1);
			} else {
				mToast.showToast(getString(R.string.PAYMENT_VERIFY_SIGNATURE_MSG));
			}
			break;
		case R.id.clear:
			signature.clearSig();
			isSignature = false;
			break;
		}
	}
	
	/**
	 * Renders the pad into a bitmap, scales it, PNG-compresses it, Base64-encodes it and then asks
	 * LibSignature to confirm the payment with it; the outcome returns through resultSignature.
	 */
	private void processImageSign(int typeConfirm) {
		mPgdl.showLoading("");
		appendLog("- Process Image signature");
		try {
			Utils.LOGI(tag, "size img:w=" + signature.getWidth() + " h="	+ signature.getHeight());
			// The bitmap matches the view's current size, so the view must already be laid out; a
			// zero width or height makes createBitmap throw into the catch below.
			Bitmap bitmap = Bitmap.createBitmap(signature.getWidth(),
					signature.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);// chuyen tu chu ki sang hinh anh
			signature.draw(canvas);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Utils.LOGI(tag, "before resize:w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());
			// convert Bitmap to Byte
			Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 400, 200, true);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			newBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			Utils.LOGI(tag, "after resize:w=" + newBitmap.getWidth() + " h=" + newBitmap.getHeight());
			byte[] byteArray = stream.toByteArray();
			Utils.LOGI(tag, "size byte image:" + byteArray.length);
			// convert Byte to String Base64
			encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
			Utils.LOGI(tag, "size encodedImage:" + encodedImage.length());
		} catch (Exception e) {
			mPgdl.hideLoading();
			appendLog(" **error signature:"+e.getMessage());
			Utils.LOGE("Exception", e.getMessage());
		}
		libSignature.confirmPayment(encodedImage, typeConfirm);
	}
	
	/**
	 * A field initializer, so it already exists when onCreate passes it to LibSignature.
	 */
	LibSignature.ItfResultSignature resultSignature = new LibSignature.ItfResultSignature() {

		@Override
		public void onSuccessSignature() {
			checkContinuePayService();
		}
		@Override
		public void onFailureSignature(int typeFail, String msg, boolean isError) {
			Utils.LOGD(tag, " onFailureSignature: typeFail="+typeFail+" msg="+msg);
			appendLog(" onFailureSignature: typeFail="+typeFail+" msg="+msg);
			// Any signature-confirmation failure ends in the failure dialog with the message
			// LibSignature supplied.
			showDialogReason(msg, true);
		}
		@Override
		public void appendLogSignature(String msg) {
			appendLog(msg);
		}
	};

	/**
	 * First step after a confirmed signature; the success notification goes out before any
	 * follow-up request, whichever branch is taken.
	 */
	private void checkContinuePayService() {
		Utils.LOGD(tag, "checkContinuePayService:trxType:"+ trxType);
		appendLog(" - checkContinuePayService:trxType="+ trxType);
		pushNotify(NotifyPushController.NOTIFY_PAY_SUCCESS);
		// trxType "2" requires a pay-service call before receipts; every other type counts as paid
		// at once.
		if ("2".equals(trxType)) {
			payServiceByType();
		}else {
			appendLog("*** SUCCESS PAY ***");
			DataIntegrated data = ((MyApplication) getApplication()).getDataIntegrated();
			// The merchant-integrated step runs only when the partner data has an order id and the
			// application holds DataIntegrated; otherwise flow goes straight to the receipt
			// emails.
			if (dataFromPartner != null && !TextUtils.isEmpty(dataFromPartner.getOrderId())
					&& data != null) {
				checkIsPayForMerchantIntegrated(data);
			} else {
				checkEmailForSend();
			}
		}
	}
	
	/**
	 * Every push uses the amount, PAN and holder name read from the intent.
	 */
	private void pushNotify(int typePush) {
		if(notifyController == null) 
			notifyController = new NotifyPushController(this);
		notifyController.pushNotify(typePush, amountPay, pan, holderName);
	}

	/**
	 * Asks the gateway to complete the service transaction for txid with a 60-second timeout; a
	 * reply counts as success when its code is Config.CODE_REQUEST_SUCCESS or "1013", and a
	 * transport failure hands over to the status check.
	 */
	private void payServiceByType() {
		appendLogRequest("PAY_SERVICE_TRANSACTION");
		StringEntity entity = null;
		try {
			JSONObject json = new JSONObject();
			json.put("serviceName", "PAY_SERVICE_TRANSACTION");
			// Without card data the token is sent as an empty string.
			json.put("token", dataCard != null ? dataCard.token : "");
			json.put("readerSerial", PrefLibTV.getSerialNumber(this));
			json.put("txid", txid);
			Utils.LOGD("Data: ", json.toString());
			entity = new StringEntity(json.toString());
		} catch (Exception e) {
			Utils.LOGE("Exception", e.getMessage());
		}
		MposRestClient.getInstance(this).setCustomTimeout(60 * 1000).post(this,
				"https://api.gateway.example/gateway", entity, "application/json; charset=utf-8",
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						mPgdl.showLoading("");
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] content) {
						mPgdl.hideLoading();
						Utils.LOGD(tag, "content:" + new String(content));
						try {
							JsonParser parser = new JsonParser();
							BaseObjJson obj = new BaseObjJson();
							JSONObject json = new JSONObject(new String(content));
							parser.checkHaveError(json, obj);
							// JsonParser.checkHaveError fills obj.code from the reply; any other
							// code, or a reply that does not parse, shows the service-failure
							// dialog.
							if (Config.CODE_REQUEST_SUCCESS.equals(obj.code)
									|| "1013".equals(obj.code)) {
								appendLogRequest("PAY_SERVICE_TRANSACTION success "+ obj.code);
								appendLog("*** SUCCESS PAY ***");
								checkEmailForSend();
							} else {
								appendLogRequest("PAY_SERVICE_TRANSACTION error server: code=" +obj.code );
								showDialogFailService(false);
							}
						} catch (Exception e) {
							appendLogRequest("PAY_SERVICE_TRANSACTION Exception: " + e.getMessage());
							Utils.LOGE("Exception", e.getMessage());
							showDialogFailService(false);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] content,
							Throwable error) {
						appendLogRequest("PAY_SERVICE_TRANSACTION onFailure");
						mPgdl.hideLoading();
						// A network failure does not mean the payment failed, so the status check
						// starts at attempt 1 instead of showing failure.
						checkTransStatusByType(1);
					}
				});
	}

	// call api for guide user to check transactions
	private void checkTransStatusByType(final int numRetry) {
		// Queries the transaction status by udid; only a "status" of SUCCESS, in any letter case,
		// moves on to the receipts.
		appendLogRequest("CHECK_TRANSACTION_STATUS retry="+numRetry);
		StringEntity entity = null;
		try {
			JSONObject json = new JSONObject();
			json.put("serviceName", "CHECK_TRANSACTION_STATUS");
			json.put("udid", udid);
			Utils.LOGD("Data: ", json.toString());
			entity = new StringEntity(json.toString());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		MposRestClient.getInstance(this).setCustomTimeout(60 * 1000).post(this,
				"https://api.gateway.example/gateway", entity, "application/json; charset=utf-8",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] content) {
						mPgdl.hideLoading();
						Utils.LOGD(tag, "content:" + new String(content));
						try {
							JSONObject json = new JSONObject(new String(content));
							String status = JsonParser.getDataJson(json, "status");
							if("SUCCESS".equalsIgnoreCase(status)){
								appendLogRequest("CHECK_TRANSACTION_STATUS success");
								appendLog("*** SUCCESS PAY ***");
								checkEmailForSend();
							} else {
								appendLogRequest("CHECK_TRANSACTION_STATUS error server");
								showDialogFailService(false);
							}
						} catch (Exception e) {
							appendLogRequest("CHECK_TRANSACTION_STATUS Exception: " +e.getMessage());
							Utils.LOGE("Exception", e.getMessage());
							showDialogFailService(false);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] content,
							Throwable error) {
						mPgdl.hideLoading();
						appendLogRequest("CHECK_TRANSACTION_STATUS onFailure");
						// Attempts 1 to 3 offer a retry that calls again with numRetry + 1, so if
						// the user keeps retrying, the fourth failed request shows the failure
						// dialog.
						if (numRetry <= 3) {
							MyDialogShow.showDialogRetry(getString(R.string.txt_notice),
									getString(R.string.error_onfaild_request),
									Signature.this,
									new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											checkTransStatusByType(numRetry + 1);
										}
									});
						} else {
							showDialogFailService(false);
						}
					}
				});
	}

	/**
	 * Receipt chain: customer email if one is known, then merchant email if stored, then the
	 * success dialog; an empty customer email skips straight to the merchant check.
	 */
	private void checkEmailForSend() {
		if (TextUtils.isEmpty(email)) {
			checkEmailMerchantForSend();
		} else {
			sendEmailByType(email,EMAIL_PASSENGER);
		}
	}

	/**
	 * The merchant address comes from stored preferences; when it is empty, no receipt is sent and
	 * the success dialog follows.
	 */
	private void checkEmailMerchantForSend() {
		String emailMerchant = PrefLibTV.getEmailMerchant(this);
		if (TextUtils.isEmpty(emailMerchant)) {
			checkUpdatePayForPartner();
		} else {
			sendEmailByType(emailMerchant, EMAIL_MERCHANT);
		}
	}
	
	/**
	 * The order code is only logged before the success dialog.
	 */
	private void checkUpdatePayForPartner(){
		Utils.LOGD(tag, "checkUpdatePayForPartner: orderCode="+orderCodeTW);
		showDialogSuccess();
	}
	
	/**
	 * Picks what the success dialog's OK button does: integrated data takes priority over partner
	 * data, and with neither the callback stays null.
	 */
	private void showDialogSuccess() {
	    // ~~> Dialog success
        DialogResult.ItfActionAfterSuccess callback = null;
        if (dataIntegrated != null) {
            callback = new DialogResult.ItfActionAfterSuccess() {

                @Override
                public void actionClickOkSuccess() {
                    pushDataMerchantIntegratedToApp(dataIntegrated);
                }
            };
        } else if (dataFromPartner != null){
            Log.i(tag, "showDialogSuccess: dataFromPartner != null");
            callback = new DialogResult.ItfActionAfterSuccess() {

                @Override
                public void actionClickOkSuccess() {
                    callbackToPartner();
                }
            };
        }
		String title = "";
		showDialogSuccess(title, callback);
	}

	private void showDialogSuccess(String title, DialogResult.ItfActionAfterSuccess callback) {
		// The accumulated log is saved and pushed before either result dialog appears.
		logController.saveLog();
		logController.pushLog();
		// dataCard, which holds the amount copied in getDataByIntent, supplies the dialog's
		// content and may be null.
		DialogResult dlgSuccess = DialogResult.newInstance(DialogResult.RESULT_SUCCESS, title, dataCard);
		dlgSuccess.setCancelable(false);
		dlgSuccess.setCallback(callback);
		dlgSuccess.show(getFragmentManager(), DialogResult.class.getName());
	}

	private void showDialogFailService(final boolean isFromConnectFailure) {
		String msg = getString(R.string.error_pay_service);
		showDialogReason(msg, isFromConnectFailure);
	}

	private void showDialogReason(String msg, final boolean isFromConnectFailure) {
		logController.saveLog();
		logController.pushLog();
		// The failure dialog carries only the message, with no card data.
		DialogResult dlgFailure = DialogResult.newInstance(DialogResult.RESULT_FAIL, msg, null);
		dlgFailure.setCancelable(false);
		dlgFailure.show(getFragmentManager(), DialogResult.class.getName());
	}

	// send email for customer(passenger) and merchant depends on type
	@SuppressWarnings("deprecation")
	private void sendEmailByType(String sendTo, final int typeEmail) {
		// Offline, the receipt is reported as failed and the flow jumps to the success dialog;
		// this skips the merchant email even when the customer email was the one attempted.
		if (!GetData.CheckInternet(getApplicationContext())) {
			showToastResultSendEmail(typeEmail, true);
			checkUpdatePayForPartner();
			return;
		}
		StringEntity entity = null;
		try {
			JSONObject json = new JSONObject();
			json.put("serviceName", "SEND_RECEIPT");
			// The udid value here is the literal "0", not the udid field.
			json.put("udid", "0");
			json.put("readerSerialNo", PrefLibTV.getSerialNumber(getApplicationContext()));
			json.put("versionNo", Build.VERSION.RELEASE);
			json.put("platform", "ANDROID");
			json.put("userID", PrefLibTV.getUserId(getApplicationContext()));
			json.put("sessionKey", PrefLibTV.getSessionKey(getApplicationContext()));
			json.put("transactionID", txid);
			json.put("email", sendTo);
			// log without the session key
			JSONObject jsonLog = new JSONObject(json.toString());
			jsonLog.remove("sessionKey");
			Utils.LOGD("Data: ", jsonLog.toString());
			// The request body is AES-encrypted with the current session key, and the reply is
			// decrypted with that same key before the new key it carries replaces it in onSuccess.
			// Swapping that order would decrypt with the wrong key.
			entity = new StringEntity(EncodeDecode.doAESEncrypt(json.toString(),
					PrefLibTV.getSessionKey(getApplicationContext())));
		} catch (Exception e) {
			Utils.LOGE(tag, "sendEmailByType: " + e.getMessage());
		}
		MposRestClient.getInstance(this).post(this, ConstantsPay.getUrlServer(this), entity,
				"application/json; charset=utf-8", new AsyncHttpResponseHandler() {
					boolean hasError;

					@Override
					public void onStart() {
						mPgdl.showLoading("");
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] content) {
						try {
							mPgdl.hideLoading();
							JSONObject jsonResult = new JSONObject(EncodeDecode.doAESDecrypt(
									new String(content),PrefLibTV.getSessionKey(getApplicationContext())));
							PrefLibTV.setSessionKey(
									getApplicationContext(),
									jsonResult.getString("sessionKey"));
							// log without the session key
							jsonResult.remove("sessionKey");
							Utils.LOGD("Send receipt: ", jsonResult.toString());
							// The send counts as failed when the decrypted reply has an "error"
							// key or when decryption, parsing or the sessionKey read throws; in
							// that case the stored session key stays unchanged.
							hasError = jsonResult.has("error");
						} catch (Exception e) {
							Utils.LOGE("Exception", e.getMessage());
							hasError = true;
						}
						showToastResultSendEmail(typeEmail, hasError);
						// Success and failure move on in the same way, so a failed customer
						// receipt still lets the merchant receipt be tried.
						if (typeEmail == EMAIL_PASSENGER) {
							checkEmailMerchantForSend();
						} else {
							checkUpdatePayForPartner();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] content,
							Throwable error) {
						Utils.LOGE("Send receipt error: ", error.getMessage());
						mPgdl.hideLoading();
						showToastResultSendEmail(typeEmail, true);
						if (typeEmail == EMAIL_PASSENGER) {
							checkEmailMerchantForSend();
						} else {
							checkUpdatePayForPartner();
						}
					}
				});
	}

	/**
	 * Post type "2" reports the payment to the integrated server before the receipts, type "1"
	 * stores the data for the success dialog's OK button, and any other type just goes on to the
	 * receipts.
	 */
	private void checkIsPayForMerchantIntegrated(DataIntegrated data) {
		String type = data.getPostType();
		if ("2".equals(type)) {
			pushDataMerchantIntegratedToServer();
		} else {
			if ("1".equals(type)) {
				dataIntegrated = data;
			}
			checkEmailForSend();
		}
	}

	/**
	 * Posts the completed payment, with status "100" and the card and merchant details, to the
	 * merchant-integrated endpoint using a 60-second timeout.
	 */
	private void pushDataMerchantIntegratedToServer() {
		StringEntity entity = null;
		try {
			JSONObject json = new JSONObject();
			json.put("serviceName", "MERCHANT_INTEGRATED_CHECK_POSTPAY");
			json.put("orderId", dataFromPartner.getOrderId());
			json.put("readerSerialNumber", PrefLibTV.getSerialNumber(this));
			json.put("merchantName", dataStore.getMerchantName());
			json.put("merchantId", PrefLibTV.getMerchantsId(this));
			json.put("transactionStatus", "100");
			json.put("amount", amountPay);
			json.put("txid", txid);
			json.put("issuer", applicationLabel);
			// The flag is passed through from the partner data unchanged.
			json.put("flag", dataFromPartner.isFlag());
			json.put("errorCode", "1");
			json.put("cardHolderName", holderName);
			json.put("description", desc);
			json.put("cardNumber", pan);
			json.put("mobileUserId", PrefLibTV.getMerchantsId(this));
			Utils.LOGD("Data: ", json.toString());
			entity = new StringEntity(json.toString());
		} catch (Exception e) {
			Utils.LOGE("Exception", e.getMessage());
		}
		MposRestClient.getInstance(this).setCustomTimeout(60 * 1000).post(this,
				"https://api.gateway.example/integrated/merchant", entity, "application/json; charset=utf-8",
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						mPgdl.showLoading("");
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] content) {
						try {
							mPgdl.hideLoading();
							String result = new String(content);
							Utils.LOGD(tag, result);
							// The reply body is only logged; any response that reaches onSuccess
							// counts as accepted and the receipt chain continues.
							checkEmailForSend();
						} catch (Exception e) {
							MyDialogShow.showDialogRetry(
									"",
									"C\u1eadp nh\u1eadt tr\u1ea1ng th\u00e1i giao d\u1ecbch b\u00ean th\u1ee9 3 th\u1ea5t b\u1ea1i.",
									Signature.this,
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											pushDataMerchantIntegratedToServer();
										}
									});
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] content,
							Throwable error) {
						mPgdl.hideLoading();
						// Every transport failure offers the same retry, which reposts the whole
						// request; no retry limit applies.
						MyDialogShow.showDialogRetry("",
								"C\u1eadp nh\u1eadt tr\u1ea1ng th\u00e1i giao d\u1ecbch b\u00ean th\u1ee9 3 th\u1ea5t b\u1ea1i.", Signature.this,
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										pushDataMerchantIntegratedToServer();
									}
								});
					}
				});
	}

	// push data to merchant integrated
	private void pushDataMerchantIntegratedToApp(DataIntegrated dataIntegrated) {
		// Hands the result back to the integrated app, by launch intent for type "intent" or by
		// opening packageName as a URL for type "web", and then closes this screen.
		Utils.LOGD(tag, "pushDataMerchantIntergratedToApp:" + dataIntegrated.getTypePartnerApp());
		String packageName = dataIntegrated.getPackageName();
		// With no package name there is nothing to return to, so the screen just closes.
		if(TextUtils.isEmpty(packageName)){
			mToast.showToast(getString(R.string.wrong_not_find_app));
			Signature.this.finish();
			return;
		}
		if ("intent".equals(dataIntegrated.getTypePartnerApp())) {
			if (Utils.appInstalledOrNot(this, packageName)) {
				try {
					Intent startIntent = getPackageManager().getLaunchIntentForPackage(packageName);
					if (startIntent != null) {
						try {
							JSONObject json = new JSONObject();
							json.put("status_code", "200"); 
							json.put("msg", "Successful");
							// The partner id comes from the "sid" field of the stored partner
							// JSON; if that JSON fails to parse, the app is still launched, but
							// without the result extra.
							JSONObject jsonPartner = new JSONObject(PrefLibTV.getPartner(getApplicationContext()));
							String partnerId = JsonParser.getDataJson(jsonPartner, "sid");
							json.put("sid", partnerId);
							startIntent.putExtra("medlatec.listview", json.toString());
						} catch (Exception e) {
							Utils.LOGE("Exception", e.getMessage());
						}
						startActivity(startIntent);
					} else {
						mToast.showToast(getString(R.string.wrong_not_find_app) + packageName);
					}
				} catch (Exception e) {
					Utils.LOGE("Exception", e.getMessage());
				}
			} else {
				mToast.showToast(getString(R.string.wrong_not_find_app) + packageName);
			}
		} else if ("web".equals(dataIntegrated.getTypePartnerApp())) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(packageName));
			startActivity(intent);
		}
		// Reached for both types and for any other value, so the activity always finishes here.
		Signature.this.finish();
	}

	private void callbackToPartner() {
		// The callback URL is used as a prefix, and the Base64 result is appended to it directly.
		String callback = dataFromPartner.getUrlCallBack();
		Log.i(tag, "callbackToPartner: urlCallback="+callback);
		if(TextUtils.isEmpty(callback)){
			mToast.showToast("No callback to partner");
		} else {
			try {
				JSONObject json = new JSONObject(dataFromPartner.getContent());
				// The partner's original content is returned with status 100 and the transaction
				// id taken from tid, not txid.
				json.put("transactionStatus", 100);
				json.put("transactionId", tid);
				String dataReturn = json.toString();
				String base64Data = Base64.encodeToString(dataReturn.getBytes(), Base64.DEFAULT);
				Intent intentCallBack = new Intent(Intent.ACTION_VIEW,
						Uri.parse(callback + base64Data));
				startActivity(intentCallBack);
			} catch (Exception e) {
				Utils.LOGE("Exception", e.getMessage());
				mToast.showToast("Error callback to partner");
			}
		}
		// The screen closes whether or not the callback could be opened.
		Signature.this.finish();
	}

	/**
	 * Chooses one of four messages from the recipient type and the outcome; any type other than
	 * EMAIL_MERCHANT gets the customer texts.
	 */
	private void showToastResultSendEmail(int typeEmail, boolean hasError) {
		if (typeEmail == EMAIL_MERCHANT) {
			if (hasError) {
				mToast.showToast(getString(R.string.error_send_email_invoice_merchant));
			} else {
				mToast.showToast(getString(R.string.success_send_email_invoice_merchant));
			}
		} else {
			if (hasError) {
				mToast.showToast(getString(R.string.error_send_email_invoice_passenger));
			} else {
				mToast.showToast(getString(R.string.success_send_email_invoice_passenger));
			}
		}
	}

    /**
     * ACTION entries record flow steps and REQUEST entries record server calls; both go through
     * the shared log controller.
     */
    private void appendLog(String msg) {
        logController.appendLog("ACTION", msg);
    }
    private void appendLogRequest(String msg) {
        logController.appendLog("REQUEST", msg);
    }
}
