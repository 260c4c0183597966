/*
 * Full-screen, frameless dialog with a toolbar titled for hotline support. A cancel button
 * dismisses it, and a call button opens the phone dialer filled with the hotline number from
 * string resources. ACTION_DIAL only fills in the number in the dialer, so no call permission is
 * used and the user still places the call.
 */
package com.galvevik.customview;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.galvevik.screen.BaseDialogFragment;

import vn.mpos.pvcombank.R;

public class DialogSupportHotline extends BaseDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Khong hien thi tieu de
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Cho chieu cao, rong tuong ung voi man hinh
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_support_hotline, container);
        // The toolbar helper is built on the inflated view, using the context field inherited from
        // BaseDialogFragment.
        ViewToolBar toolBar = new ViewToolBar(context, view);
        toolBar.showTextTitle(getString(R.string.SUPPORT_SUBHEADER_HOTLINE));
        toolBar.showButtonCancel(true, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        view.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The number comes from resources, so it can change per build or locale without
                // code changes; the "tel:" prefix makes it a dial URI.
                String phone = "tel:" + getString(R.string.SUPPORT_HOTLINE_PHONE_NUMBER);
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
                startActivity(callIntent);


            }
        });

        return view;
    }

    private void dismissDialog() {
        this.dismiss();
    }
}
