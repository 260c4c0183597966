package com.galvevik.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import vn.mpos.pvcombank.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyDialogShowTest {

    @Test
    public void retryRunsItsActionAndFinishVariantFinishesTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] retried = {false};
        MyDialogShow.showDialogRetry("", "timeout", activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retried[0] = true;
            }
        });
        Dialog retry = ShadowDialog.getLatestDialog();
        retry.findViewById(R.id.btnDialogOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(retried[0]);
        assertFalse(retry.isShowing());
        assertFalse(activity.isFinishing());

        MyDialogShow.showDialogErrorFinish("card error", activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
        assertTrue(activity.isFinishing());
    }
}
