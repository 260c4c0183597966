/*
 * Sends a push notification request about a payment event to the merchant's manager and payment
 * apps on iOS and Android. pushNotify stores the event type in typeNotify before building the
 * JSON, and buildMsgNotify reads that field to pick the message text, so the two must run in that
 * order. The post is asynchronous and its outcome is only logged.
 */
package com.galvevik.common;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

public class NotifyPushController {
	String tag = NotifyPushController.class.getSimpleName();
	public static final int NOTIFY_PAY_SUCCESS = 1;
	public static final int NOTIFY_PAY_VOID = 2;
	public static final int NOTIFY_PAY_VOID_FAIL = 3;
	/**
	 * Set by each pushNotify call. The initial 0 matches no NOTIFY_ constant and gives an empty
	 * action text.
	 */
	int typeNotify = 0;
	Context context;

	public NotifyPushController(Context context) {
		this.context = context;
	}

	public void pushNotify(int typeNotify, final String amount, final String totalTrans, final String totalVoid) {
		this.typeNotify = typeNotify;
		StringEntity entity = null;
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("serviceName", "API_PUSH_NOTIFICATION");
			String idMerchant = PrefLibTV.getMerchantsId(context);
			JSONArray merchantIds = new JSONArray();

			// An empty merchant id is sent as "-1", so the array always holds one entry.
			merchantIds.put((TextUtils.isEmpty(idMerchant) ? "-1" : idMerchant));

			JSONArray apptypes = new JSONArray();
			apptypes.put("MPOS_MANAGER");
			apptypes.put("MPOS_PAYMENT");
			jsonData.put("appTypes", apptypes);

			JSONArray oses = new JSONArray();
			oses.put("iOS");
			oses.put("Android");
			jsonData.put("oses", oses);
			jsonData.put("merchantIds", merchantIds);
			jsonData.put("payload", buildMsgNotify(amount, totalTrans, totalVoid));
			Utils.LOGD("Data: ", jsonData.toString());
			entity = new StringEntity(jsonData.toString(), "UTF-8");
		} catch (Exception e) {
			Utils.LOGE(tag, "pushNotify: ", e);
		}
		MposRestClient
				.getInstance(context)
				.post(context,
						"https://api.payhub.example/api",
						entity,
						"application/json; charset=utf-8",
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
												  Header[] headers, byte[] responseBody) {
								Utils.LOGD(tag,  "send notify success:" + new String(responseBody));
							}

							@Override
							public void onFailure(int statusCode,
												  Header[] headers, byte[] responseBody, Throwable error) {
								Utils.LOGD(tag, "send notify error:" + error.getMessage());
							}
						});
	}

	/**
	 * Joins the action text, the amount and the optional totals with spaces and dashes. For
	 * example, NOTIFY_PAY_VOID with amount "50,000", totalTrans "2" and an empty totalVoid gives
	 * the void text followed by " 50,000 VND - 2".
	 */
	private String buildMsgNotify(String amount, String totalTrans, String totalVoid) {
		String actionState = "";
		switch (typeNotify) {
			case NOTIFY_PAY_SUCCESS:
				actionState = context.getString(R.string.notify_pay_success);
				break;
			case NOTIFY_PAY_VOID:
				actionState = context.getString(R.string.notify_pay_void);
				break;
			case NOTIFY_PAY_VOID_FAIL:
				actionState = context.getString(R.string.notify_pay_void_fail);
				break;
		}
		return actionState + " " + amount + " VND"+ (TextUtils.isEmpty(totalTrans)?"" : (" - " + totalTrans)) + (TextUtils.isEmpty(totalVoid)?"" : (" - " + totalVoid));
	}

}
