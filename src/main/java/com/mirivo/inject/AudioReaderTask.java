/*
 * Subclasses put the blocking work in onExecute and override onFinish or onError. start must be
 * called on the UI thread, because it may show the dialog.
 */
package com.mirivo.inject;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Runs onExecute on a worker thread, with the progress dialog shown if asked, then calls onFinish
 * with the time it took, or onError with what it threw, on that thread. The dialog is dismissed
 * first.
 */
public abstract class AudioReaderTask {

	private final Activity mActivity;
	private final boolean mShowProgress;
	private final ProgressDialog mProgressDialog;

	public AudioReaderTask(Activity activity, boolean showProgress, ProgressDialog progressDialog) {
		mActivity = activity;
		mShowProgress = showProgress;
		mProgressDialog = progressDialog;
	}

	public abstract void onExecute() throws Exception;

	public void onFinish(long elapsedTime) {
	}

	public void onError(Exception e) {
	}

	public void start() {
		if (mShowProgress && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				Exception error = null;
				try {
					onExecute();
				} catch (Exception e) {
					error = e;
				}
				// The elapsed time covers onExecute only, in milliseconds, whether it succeeded or
				// threw.
				long elapsed = System.currentTimeMillis() - start;
				// Only the dismiss is posted to the UI thread. onFinish and onError run on the
				// worker, so they must post any view changes themselves.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
					}
				});
				if (error == null) {
					onFinish(elapsed);
				} else {
					onError(error);
				}
			}
		}).start();
	}
}
