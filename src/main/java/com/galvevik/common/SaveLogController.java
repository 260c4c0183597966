/*
 * Collects timestamped log lines in memory, stores them through DataStoreApp and uploads the
 * stored text to the server. Lines gather in logData through the append methods. saveLog() moves
 * that buffer into storage by concatenation, and pushLog later sends everything stored with a
 * device header in front. getInstance keeps one shared instance, which also holds the single
 * OnResultPushLog callback that pushLog reports to.
 */
package com.galvevik.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ixlero.core.Devices;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveLogController {
	Context context;
	DataStoreApp dataStore;
	public final static String TEXT_REQUEST = "REQUEST";
	public final static String TEXT_RESPONSE = "RESPONSE";
	public final static String TEXT_EXCEPTION = "EXCEPTION";
	public final static String TEXT_ACTION = "ACTION";
	String os = "", model = "";
	StringBuilder logData;
	String tag = SaveLogController.class.getSimpleName();
	public final static String LOG_CRASH = "____LOG_CRASH____\n";
	public final static String LOG_VOID_FAIL_TRANS = "____LOG_VOID_FAIL_TRANS____\n";
	public interface OnResultPushLog {
		 void onSuccessPushLog();
		 void onFailurePushLog();
	}
	OnResultPushLog callback;
	static SaveLogController saveLogController;

	public SaveLogController(Context context) {
		this.context = context;
		logData = new StringBuilder();
	}

	public static SaveLogController getInstance(Context context) {
		Utils.LOGD(SaveLogController.class.getSimpleName(),"getInstance:");
		// The shared instance is rebuilt only when it is absent or its context is null. Otherwise
		// the context passed here is ignored, and the existing buffer and callback are kept.
		if (saveLogController == null || saveLogController.isContextNull()){
			saveLogController = new SaveLogController(context);
			Utils.LOGD(SaveLogController.class.getSimpleName(),"new object");
		}
		return saveLogController;
	}
	private void initDataStore() {
		if (dataStore==null)
			dataStore = new DataStoreApp(context);
	}

	public boolean isContextNull() {
		return context==null;
	}

	public void setCallback(OnResultPushLog listener) {
		// Only one listener is held; setting a new one replaces the previous one for all later
		// pushes.
		this.callback = listener;
	}

	public void saveLog() {
		if (logData!=null) {
			saveLog(logData);
			// A fresh buffer takes the lines appended after this save.
			logData = new StringBuilder();
		}
	}
	public void saveLog(StringBuilder logs) {
		if (logs!=null)
			saveLog(logs.toString());
	}
	/**
	 * save log to datastore  - save instantly
	 * @param logs
	 */
	public void saveLog(String logs) {
		initDataStore();
		String oldData = null;
		// Empty text is not saved, so no stray separator line is added.
		if (TextUtils.isEmpty(logs) || dataStore == null){
			Utils.LOGD(tag, "saveLog: --->> dataStore may be null");
			return;
		}
		oldData = dataStore.getLogData();
		// Each save adds a newline before the new text, so stored entries build up in call order.
		dataStore.saveLogData(oldData + "\n" + logs);
		Utils.LOGD(tag, "saveLog: savelog success:" + dataStore.getLogData());
	}

	public void appendLogAction(String log) {
		appendLog(TEXT_ACTION, log);
	}
	public void appendLogResponse(String log) {
		appendLog(TEXT_RESPONSE, log);
	}
	/**
	 * Each line is "<time> | TYPE | text" followed by the platform line separator; for example,
	 * appendLogAction("pay") adds a line with ACTION in the middle column.
	 */
	public void appendLog(String type, String log) {
		if (logData!=null)
			logData.append(String.format("%s | %s | %s %n", Utils.convertTimestamp(System.currentTimeMillis(), 4), type, log));
	}
	public void appendLogException(String exception) {
		appendLog(TEXT_EXCEPTION, exception);
	}
	public void appendLogException(String note, String exception) {
		appendLog(TEXT_EXCEPTION, note + " -- " + exception);
	}

	public void appendLogFail(String note, byte[] responseBody) {
		// A null response body is logged as an empty string after the ":>>" marker.
		appendLog(TEXT_REQUEST, note + ":>>" + (responseBody != null ? (new String(responseBody)) : ""));
	}

	public void appendLogRequestApi(String urlApi) {
		appendLog(TEXT_REQUEST, urlApi);
	}

	public void appendLogRequestApiFail(String urlApi, byte[] responseBody) {
		appendLogFail(urlApi, responseBody);
	}

	/**
	 * push log from datastore to sever
	 */
	public void pushLog() {
		initDataStore();
			// With nothing stored, the failure callback fires at once and no request is sent.
			if (context == null || dataStore==null || TextUtils.isEmpty(dataStore.getLogData())){
				Utils.LOGD(tag, "--no logdata or dataStore is null----");
				callOnFailureLog();
				return;
			}
			Utils.LOGD(tag,"pushLog: --->>");
			PackageInfo pInfo = null;
			try {
				pInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Utils.LOGE(tag, "pushLog: ", e);
			}
			StringEntity entity = null;
			// Snapshot of the stored log taken before sending; onSuccess uses it to remove exactly
			// what was uploaded.
			final String sentLog = dataStore.getLogData();
			try {
				//add log info
				os = "android " + Build.VERSION.RELEASE;
				model = Devices.getDeviceNameBest();
				// The header in front of the log names the user, the shop, the device model, the
				// app versionCode ("(null)" when package info is missing), the Android release and
				// the SDK level.
				String logPushSever = " --ACME-- userId: " + PrefLibTV.getUserId(context) + " name: " + PrefLibTV.getShopName(context) +
						" ,model: " + model + " ,App version: " + (pInfo==null?"(null)" :pInfo.versionCode) + " ,os: " + os + " (" + Build.VERSION.SDK_INT + ")" + "\n" + sentLog;

				JSONObject jsonData = new JSONObject();
				jsonData.put("serviceName", "SAVE_LOG_ACTION");
				jsonData.put("os", "android");
				jsonData.put("description", logPushSever);
				Utils.LOGD("Data: ", jsonData.toString());
				entity = new StringEntity(jsonData.toString(),
						"UTF-8");
			} catch (JSONException e) {
				Utils.LOGE(tag,
						"pushLog: ", e);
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
									Utils.LOGD(tag, "saveLog success:" + new String(responseBody));
									// Only the uploaded text is cleared; a log saved after the
									// request was built stays for the next push.
									String log = dataStore.getLogData();
									dataStore.saveLogData(log.startsWith(sentLog) ? log.substring(sentLog.length()) : log);
									if (callback!=null)
										callback.onSuccessPushLog();
								}
								@Override
								public void onFailure(int statusCode,
													  Header[] headers, byte[] responseBody, Throwable error) {
									Utils.LOGD(tag, "saveLog error:" + error.getMessage());
									// On failure the stored log is left as it was, so the next
									// push sends it again.
									callOnFailureLog();
								}
							});
	}

	/**
	 * Failure is reported only when a callback is set; without one the outcome is not reported.
	 */
	private void callOnFailureLog() {
	if (callback!=null)
		callback.onFailurePushLog();
}
	
}
