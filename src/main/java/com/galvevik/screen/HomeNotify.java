/*
 * Activity base that fetches a one-line JSON text in a background AsyncTask when created, or on
 * resume if it did not start yet. If the text parses, it decides whether to show a non-cancelable
 * update dialog. The notify field is written on the background thread and read in onPostExecute on
 * the UI thread. A shared-preference int under "lib_kyc_notify" records the last "ntf" value the
 * user accepted, so the same notice is not shown again. isUpdateApp tells subclasses whether a
 * dialog was shown.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.galvevik.common.JsonParser;
import com.ps.mpos.lib.core.control.GetData;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

public abstract class HomeNotify extends Activity {

	/**
	 * Preference file name; the stored value sits under "lib_kyc_notify".
	 */
	public static final String PREFIX_NUM_OF_WIDGET = "LIBNOTIFY";
	String tag = "HomeNotify";

	private String url_notify_backup_one;

	private ProcessUpdate processUpdate;
	private String notify;
	protected boolean isUpdateApp = false;

	public static void setNotify(Context context, int notify) {
		SharedPreferences prefs = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("lib_kyc_notify", notify);
		ed.commit();
	}

	/**
	 * Returns 1 when nothing has been stored yet.
	 */
	public static int getNotify(Context context) {
		return context
				.getSharedPreferences(PREFIX_NUM_OF_WIDGET, MODE_PRIVATE)
				.getInt("lib_kyc_notify", 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url_notify_backup_one = "https://app-notify.example/public/version.txt";
		processUpdate = new ProcessUpdate();
		runCheckUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set only when a task was actually started, so onResume keeps retrying until
		// the internet check passes; an AsyncTask instance can run only once, and the flag stops a
		// second execute.
		if (!runCheckUpdate) {
			runCheckUpdate();
		}
	}

	private boolean runCheckUpdate = false;

	void runCheckUpdate() {
		if (GetData.CheckInternet(this)) {
			runCheckUpdate = true;
			// The thread pool lets this task run alongside other AsyncTasks instead of waiting in
			// the default serial queue.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				processUpdate.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				processUpdate.execute((Void[]) null);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask skips onPostExecute, so no dialog appears after the activity is
		// gone.
		if (processUpdate != null)
			processUpdate.cancel(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// kiem tra co update hay ko
	private void checkHaveUpdate(String json) {
		try {
			JSONObject jOb = new JSONObject(json);
			// Without an "android" object nothing is shown and isUpdateApp stays false.
			if (jOb.has("android")) {
				jOb = jOb.getJSONObject("android");
				int type = jOb.getInt("type");
				String content = "";
				if (Locale.getDefault().getLanguage().equals("en")) {
					content = JsonParser.getDataJson(jOb, "content_en");
				} else {
					content = JsonParser.getDataJson(jOb, "content_vi");
				}
				String link = JsonParser.getDataJson(jOb, "link");
				// Type 0 always shows the dialog with ntf -1, so the stored value is left alone.
				// Otherwise a newer "ntf" shows it and passes ntf along. Failing that, the dialog
				// shows only if the installed versionCode is below "vc". Example: stored 1, ntf 2
				// shows the dialog; pressing OK stores 2, so next time only the version check
				// applies.
				if (type == 0) {
					showDialogUpdateApp(content, link, -1);
				} else {
					if (jOb.getInt("ntf") > getNotify(getApplicationContext())) {
						showDialogUpdateApp(content, link, jOb.getInt("ntf"));
					} else {
						PackageInfo pInfo = getPackageManager().getPackageInfo(
								this.getPackageName(), 0);
						int verCode = pInfo.versionCode;
						if (verCode >= jOb.getInt("vc")) {
							// Up to date: returns before isUpdateApp is set.
							return;
						}
						showDialogUpdateApp(content, link, -1);
					}
				}
				isUpdateApp = true;
			}
		} catch (Exception e) {
			// Missing "type", "ntf" or "vc" keys throw JSONException and land here, leaving
			// isUpdateApp unchanged.
			Utils.LOGE(tag, "Exception", e);
		}
	}

	private class ProcessUpdate extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Timeouts are in milliseconds for the primary request.
			int timeoutSocket = 5000;
			int timeoutRead = 10000;

			URL notifyUrl;
			try {
				notifyUrl = new URL(MposRestClient.toServer("https://app-notify.example/public/version.txt"));
				URLConnection connection = notifyUrl.openConnection();
				connection.setConnectTimeout(timeoutSocket);
				connection.setReadTimeout(timeoutRead);
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				// Only the first line is read, so the whole JSON must sit on one line.
				notify = reader.readLine();
				reader.close();
				// If the first line is not a JSON object, a second request to
				// url_notify_backup_one is made with longer timeouts; any failure there returns
				// false.
				if (!checkJson(notify)) {
					try {
						notifyUrl = new URL(MposRestClient.toServer(url_notify_backup_one));
						URLConnection connection1 = notifyUrl.openConnection();
						connection1.setConnectTimeout(10000);
						connection1.setReadTimeout(15000);
						InputStream is1 = connection1.getInputStream();
						BufferedReader reader1 = new BufferedReader(
								new InputStreamReader(is1));
						notify = reader1.readLine();
						reader1.close();
					} catch (Exception e) {
						return false;
					}
				}
			} catch (IOException e) {
				Utils.LOGE(tag, "Exception", e);
				Log.i("ProcessUpdate", "doInBackground: "+e.getMessage());
				return false;
			}
			// Returns true even if the backup line is not JSON; onPostExecute checks it again.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Runs on the UI thread, where the dialog can be shown.
				if (checkJson(notify)) {
					checkHaveUpdate(notify);
				}
			}
			super.onPostExecute(result);
		}
	}

	private void showDialogUpdateApp(final String content, final String link,
			final int ntf) {
		final Dialog dialogNtf = new Dialog(HomeNotify.this,
				R.style.SpecialDialog);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vDialog = inflater.inflate(R.layout.dialog_ntf, null);
		WebView wv = vDialog.findViewById(R.id.webView1);

		String ct = null;
		// Empty or null content falls back to a string resource; the text is loaded as HTML.
		if (TextUtils.isEmpty(content)) {
			ct = getString(R.string.ALERT_UPDATE_LATEST_VERSION_OPTIONAL_MSG);
		} else {
			ct = content;
		}
		wv.loadDataWithBaseURL(null, ct, "text/html", "utf-8", null);
		((Button) vDialog.findViewById(R.id.ok))
				.setText(getString(R.string.ALERT_BTN_UPDATE_NOW));
		vDialog.findViewById(R.id.ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A negative ntf means the stored value is not changed; otherwise it is
						// stored before opening the link, so this notice is not shown again.
						if (ntf >= 0) {
							setNotify(getApplicationContext(), ntf);
						}
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(link)));
						} catch (Exception e) {
							// Failures such as no app able to open the link are only logged.
							Utils.LOGE(tag, "Exception", e);
						}
					}
				});
		// Together with setCanceledOnTouchOutside(false), back press and outside taps cannot close
		// the dialog.
		dialogNtf.setCancelable(false);

		dialogNtf.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogNtf.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		dialogNtf.setCanceledOnTouchOutside(false);
		dialogNtf.setContentView(vDialog);
		dialogNtf.show();

	}

	/**
	 * Null or empty input returns false, and so does text that is not a JSON object, such as a
	 * JSON array.
	 */
	public boolean checkJson(String test) {
		try {
			if (TextUtils.isEmpty(test)) {
				return false;
			} else {
				new JSONObject(test);
			}
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}

}
