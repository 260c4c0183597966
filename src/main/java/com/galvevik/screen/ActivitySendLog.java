/*
 * Shows a notice in the base dialog layout about a crash log, with Send as its only button. Send
 * pushes the saved log through SaveLogController. Whether the push succeeds or fails, the callback
 * restarts the app at ActivityLogin in a fresh task and closes this screen.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvevik.common.DataStoreApp;
import com.galvevik.common.SaveLogController;
import com.galvevik.utils.MyUtils;

import vn.mpos.pvcombank.R;

public class ActivitySendLog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_base);

        MyUtils.setRequestedOrientation(this, new DataStoreApp(this).getIsLandscape());

        System.out.println("=== ActivitySendLog ========");

        Button btnCancel = findViewById(R.id.btnDialogCancel);
        // The cancel button is hidden, so sending is the only way forward from this screen.
        btnCancel.setVisibility(View.GONE);

        Button btnSend = findViewById(R.id.btnDialogOk);
        btnSend.setText(getString(R.string.BTN_SEND));
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLogText();
            }
        });

        TextView txtTitle = findViewById(R.id.txtTitleDialog);
        txtTitle.setText(getString(R.string.txt_notice));
        TextView txtDes = findViewById(R.id.txtDesDialog);
        txtDes.setText(getString(R.string.error_crash_send_log));
    }

    private void sendLogText() {
        SaveLogController saveLog = SaveLogController.getInstance(this);
        // Both outcomes lead to the same restart, so a failed upload never keeps the user on this
        // screen.
        saveLog.setCallback(new SaveLogController.OnResultPushLog() {
            @Override
            public void onSuccessPushLog() {
                restartApp();
            }

            @Override
            public void onFailurePushLog() {
                restartApp();
            }
        });
        saveLog.pushLog();
    }

    private void restartApp() {
        // Clears the callback that sendLogText set, so the controller no longer holds a listener
        // that points at this finishing activity.
        SaveLogController.getInstance(this).setCallback(null);
        Intent intent = new Intent(this, ActivityLogin.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so login
        // becomes the only screen and Back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
