/*
 * Lets the user report a payment that could not be completed: a full-screen dialog collects a
 * mobile number and sends a reversal request with the transaction data. The DataReversalTrans
 * passed to showDialogErrorAndInputMobile goes through the fragment arguments into DialogReversal.
 * The continue button validates the input, stores the number on that object and posts it. A
 * successful reply sends the user to log in again and finishes the activity; any failure offers a
 * retry that resends the same data.
 */
package com.galvevik.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.obj.BaseObjJson;
import com.galvevik.common.obj.DataReversalTrans;
import com.galvevik.customview.DialogResult;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.screen.BaseDialogFragment;
import com.galvevik.utils.Config;
import com.galvevik.utils.MyDialogShow;
import com.ixlero.core.DataUtils;
import com.ixlero.core.MyProgressDialog;
import com.ixlero.core.ScreenUtils;
import com.ixlero.core.ToastUtil;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

public class ReversalTransactionController {
	Context context;

	public ReversalTransactionController(Context context) {
		this.context = context;
	}

	public void showDialogErrorAndInputMobile(DataReversalTrans data) {
		// Nothing is shown when the context cannot host a dialog. The context must also be an
		// Activity for the cast below.
		if (!ScreenUtils.canShowDialog(context)) {
			return;
		}
		final DialogReversal dialog = DialogReversal.newInstance(data);
		// Not cancelable, so back presses and outside taps do not close it; the code here
		// dismisses it only after a successful reversal.
		dialog.setCancelable(false);
		dialog.show(((Activity) context).getFragmentManager(), DialogResult.class.getName());
	}

	public static class DialogReversal extends BaseDialogFragment {
		MyProgressDialog pgdl;
		ToastUtil mToast;
		DataReversalTrans data;

		/**
		 * The data goes into the arguments bundle as a Serializable, so it is restored if the
		 * fragment is recreated.
		 */
		public static DialogReversal newInstance(DataReversalTrans data) {
			final DialogReversal f = new DialogReversal();
			Bundle args = new Bundle();
			args.putSerializable("dataReversal", data);
			f.setArguments(args);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			if (args != null) {
				// Reading the arguments here fills data before onCreateView, which DialogFragment
				// calls after creating the dialog.
				data = ((DataReversalTrans) args.getSerializable("dataReversal"));
			}
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().getAttributes().windowAnimations = R.style.updownDialog;
			// MATCH_PARENT on both sides makes the dialog fill the screen, in line with the
			// translucent frameless style set in onCreate.
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.dialog_invalid_transaction, container);
			pgdl = new MyProgressDialog(context);
			new ViewToolBar(context, v).showTextTitle(PrefLibTV.getShopName(context));
			final EditText edtPhone = v.findViewById(R.id.phone);
			v.findViewById(R.id.v_continue).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checks run in order: empty input first, then the format check in
					// DataUtils.validateMobile. Only a number that passes both is stored on data
					// and sent.
					if (TextUtils.isEmpty(edtPhone.getText().toString())){
						showToast(context.getString(R.string.error_no_input_mobile));
					} else if (!DataUtils.validateMobile(edtPhone.getText().toString())){
						showToast(context.getString(R.string.error_wrong_mobile));
					} else {
						data.setMobile(edtPhone.getText().toString());
						reversalTransaction(data, DialogReversal.this);
					}
				}
			});
			return v;
		}

		private void showToast(String msg){
			// One ToastUtil is created on first use and reused for later messages.
			if (mToast==null)
				mToast = new ToastUtil(context);
			mToast.showToast(msg);
		}

		private void reversalTransaction(final DataReversalTrans dataReversal, final DialogFragment dialog) {
			Utils.LOGD("Data: ", " call reversalTransaction=");
			StringEntity entity = null;
			try {
				JSONObject jsonData = new JSONObject();
				jsonData.put("serviceName", "API_REVERSAL_TRANSACTION");
				jsonData.put("platform", "ANDROID");
				jsonData.put("versionNo", Build.VERSION.RELEASE);
				// Optional fields are added only when non-empty, so the server sees them as
				// absent, not blank. mid, tid, amount, udid, username and passengerMobile are
				// always sent.
				if (!TextUtils.isEmpty(dataReversal.getTxId()))
					jsonData.put("txId", dataReversal.getTxId());
				jsonData.put("mid", PrefLibTV.getMId(context));
				jsonData.put("tid", PrefLibTV.getTId(context));
				jsonData.put("amount", dataReversal.getAmount());
				if (!TextUtils.isEmpty(dataReversal.getApprovalCode()))
					jsonData.put("approvalCode", dataReversal.getApprovalCode());
				if (!TextUtils.isEmpty(dataReversal.getPan()))
					jsonData.put("pan", dataReversal.getPan());
				if (!TextUtils.isEmpty(dataReversal.getCardHolder()))
					jsonData.put("cardHolder", dataReversal.getCardHolder());
				jsonData.put("udid", dataReversal.getUdid());
				jsonData.put("username", PrefLibTV.getUserId(context));

				if (!TextUtils.isEmpty(dataReversal.getEmail()))
					jsonData.put("passengerEmail", dataReversal.getEmail());

				jsonData.put("passengerMobile", dataReversal.getMobile());
				Utils.LOGD("Data: ", jsonData.toString());
				entity = new StringEntity(jsonData.toString(), "UTF-8");
			} catch (JSONException e) {
				Utils.LOGE("ReversalTransaction", "reversalTransaction: ", e);
			}
			MposRestClient
					.getInstance(context)
					.post(context,
							"https://api.payhub.example/api",
							entity,
							"application/json; charset=utf-8",
							new AsyncHttpResponseHandler() {

								@Override
								public void onStart() {
									super.onStart();
									// The progress dialog shows while the request runs, and each
									// result callback hides it first.
									pgdl.showLoading();
								}

								@Override
								public void onSuccess(int statusCode,
													  Header[] headers, byte[] responseBody) {
									pgdl.hideLoading();
									Utils.LOGE("reversalTransaction: ", new String(responseBody));
									String errorMsg=null;
									try {
										JSONObject json = new JSONObject(new String(responseBody));
										BaseObjJson baseData = new BaseObjJson();
										new JsonParser().checkHaveError(json, baseData);
										// A reply counts as success when its code matches
										// Config.CODE_REQUEST_SUCCESS or when it has no "error"
										// key; either condition is enough.
										if (Config.CODE_REQUEST_SUCCESS.equals(baseData.code) || !json.has("error")) {
											showToast(context.getString(R.string.alert_contact_soon));
											dialog.dismiss();
											// After success the user is sent to log in again and
											// the hosting activity is finished.
											MyDialogShow.gotoReLogin(context);
											((Activity) context).finish();
										} else {
											// The server's message is preferred; an empty one
											// falls back to the generic retry text.
											if (TextUtils.isEmpty(baseData.message))
												errorMsg = context.getString(R.string.error_try_again);
											else
												errorMsg = baseData.message;
											showDialogErrorRetry(errorMsg, dataReversal, dialog);
										}
									} catch (Exception e) {
										Utils.LOGE("ReversalTransController", "reversalTransaction", e);
										// A reply that cannot be parsed is handled like an error
										// reply with no message.
										showDialogErrorRetry(context.getString(R.string.error_try_again), dataReversal, dialog);
									}
								}

								@Override
								public void onFailure(int statusCode,
													  Header[] headers, byte[] responseBody, Throwable e) {
									pgdl.hideLoading();
									Utils.LOGE("reversalTransaction Error: ", "onFailure: ", e);
									// Any transport failure, whatever the status code, is reported
									// with the timeout message.
									String errorMsg = context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT);
									showDialogErrorRetry(errorMsg, dataReversal, dialog);
								}
							});
		}

		private void showDialogErrorRetry(String errorMsg, final DataReversalTrans dataReversal, final DialogFragment dialog) {
			// Retry resends the same data through the same dialog, so the mobile number entered
			// earlier is kept.
			MyDialogShow.showDialogRetryCancel("", errorMsg, context, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reversalTransaction(dataReversal, dialog);
				}
			}, true);
		}
	}

}
