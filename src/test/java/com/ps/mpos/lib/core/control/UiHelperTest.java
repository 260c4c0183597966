package com.ps.mpos.lib.core.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.ps.mpos.lib.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UiHelperTest {

	@Test
	public void workerThreadGetsPickedIndexOrMinusOneOnCancel() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		final int[] picked = askOnWorker(activity);
		shadowOf(awaitDialog(null)).clickOnItem(1);
		assertEquals(1, finish(picked));

		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		final int[] cancelled = askOnWorker(activity);
		awaitDialog(first).cancel();
		assertEquals(-1, finish(cancelled));
	}

	private Thread worker;

	private int[] askOnWorker(final Activity activity) {
		final int[] result = {-2};
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				result[0] = UiHelper.selectDialogItemOnThread(activity, R.string.select_application,
						new String[]{"VISA CREDIT", "VISA DEBIT"});
			}
		});
		worker.start();
		return result;
	}

	// runs the UI thread until the worker's dialog is up
	private AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d != previous && d.isShowing()) return d;
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog shown");
	}

	private int finish(int[] result) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		worker.join(5000);
		return result[0];
	}
}
