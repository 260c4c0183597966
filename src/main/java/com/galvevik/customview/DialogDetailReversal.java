/*
 * Full-screen, frameless dialog that shows one transaction's time, card holder, pan, amount and
 * description, with an optional email field, before the user confirms or cancels. Callers must
 * call initVariable before the view is created, because setContentCustom reads those fields when
 * it fills the layout. The values live only in fields, not in fragment arguments. Both buttons
 * only report to OnMyClickListener and pass this dialog along, so dismissing is left to the
 * listener.
 */
package com.galvevik.customview;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.screen.BaseDialogFragment;
import com.ixlero.core.DataUtils;
import com.ps.mpos.lib.util.Utils;

import vn.mpos.pvcombank.R;

public class DialogDetailReversal extends BaseDialogFragment {

    Button buttonOk, buttonCancel;
    OnMyClickListener clickListener;
    String time, holderName, pan, amount, desc;
    TextView tvTime, tvHolderName, tvPan, tvAmount, tvDesc ;
    EditText edtEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frameless translucent style, together with the MATCH_PARENT layout in
        // onCreateDialog, makes the layout cover the whole screen.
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
        View view = inflater.inflate(R.layout.dialog_details_reversal_trans, container);
        setContentCustom(view);
        return view;
    }

    // set noi dung cho Dialog
    private void setContentCustom(View view) {

        buttonCancel = view.findViewById(R.id.btn_cancel);
        buttonOk = view.findViewById(R.id.btn_ok);

        tvTime = view.findViewById(R.id.tv_time);
        tvHolderName = view.findViewById(R.id.tv_holder_name);
        tvPan = view.findViewById(R.id.tv_pan);
        tvAmount = view.findViewById(R.id.tv_amount);
        tvDesc = view.findViewById(R.id.tv_desc);
        edtEmail = view.findViewById(R.id.edt_email);

        // time must be a numeric timestamp string; null or other text throws here, gets logged,
        // and leaves tvTime with its layout text.
        try {
            long timestamp = Long.parseLong(time);
            tvTime.setText(Utils.convertTimestamp(timestamp));
        } catch (Exception e) {
            Utils.LOGE("Exception", "convertTimeStamp: ", e);
        }

        tvHolderName.setText(holderName);
        tvPan.setText(pan);
        // The amount is formatted by Utils.zenMoney and " VND" is appended.
        tvAmount.setText(Utils.zenMoney(amount) + " VND");
        // A null or empty description is shown as blank.
        tvDesc.setText(TextUtils.isEmpty(desc) ? "" : desc);

        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty email is accepted without validation. Only a non-empty address that
                // fails DataUtils.validateEmail blocks the callback and puts an error on the
                // field.
                String email = DataUtils.getTextInEdt(edtEmail);
                if (!TextUtils.isEmpty(email)) {
                    if (!DataUtils.validateEmail(email)) {
                        edtEmail.setError(getString(R.string.error_wrong_email));
                        return;
                    }
                }

                if (clickListener != null) {
                    // The listener gets the email, possibly empty, and decides what happens to the
                    // dialog.
                    clickListener.clickOk(DialogDetailReversal.this, email);
                }
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (clickListener != null) {
                    clickListener.clickCancel(DialogDetailReversal.this);
                }
            }
        });
    }

    /**
     * The parameter order is time, pan, amount, holderName, desc, which differs from the field
     * declaration order, so callers must follow this signature.
     */
    public void initVariable(String time, String pan, String amount, String holderName, String desc) {
        this.time = time;
        this.pan = pan;
        this.amount = amount;
        this.holderName = holderName;
        this.desc = desc;
    }

    public void setClickListener(OnMyClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Both callbacks receive the dialog itself so the handler can dismiss it.
     */
    public interface OnMyClickListener {
        void clickOk(DialogFragment dialog, String email);

        void clickCancel(DialogFragment dialog);
    }

}
