/*
 * Bridges a worker thread and a UI dialog. The worker posts the dialog, blocks on a latch until
 * the dialog is dismissed, then reads the choice that the click wrote into a one-element array.
 */
package com.ps.mpos.lib.core.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

public class UiHelper {

	/**
	 * Shows a single-choice list on the UI thread and waits for the answer. Returns the index
	 * picked, or -1 when the dialog is cancelled. Must be called from a worker thread: on the UI
	 * thread it would wait forever.
	 */
	public static int selectDialogItemOnThread(final Activity activity, final int titleResId, final String[] items) {
		// An array so the anonymous listener can write to it; it stays -1 if the dialog closes
		// without a pick.
		final int[] selected = { -1 };
		final CountDownLatch answered = new CountDownLatch(1);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(titleResId)
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selected[0] = which;
							}
						})
						.create();
				// Both a pick and a cancel end in a dismiss.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						answered.countDown();
					}
				});
				dialog.show();
			}
		});
		try {
			answered.await();
		} catch (InterruptedException e) {
			// On interrupt the wait ends early and the interrupt flag is restored; the result is
			// whatever was written so far, usually -1.
			Thread.currentThread().interrupt();
		}
		return selected[0];
	}
}
