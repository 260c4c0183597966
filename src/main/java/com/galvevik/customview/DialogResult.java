/*
 * Full-screen result dialog for a transaction. On success it shows a confirmation and, when
 * DataConfirmCard is given, the service, mobile and amount; on any other type it shows a fail
 * icon. The type, message, data and reLogin flag travel in fragment arguments set by newInstance
 * and are read back in onCreateView. The single continue action, actionBack, branches on type.
 * Success runs the callback or finishes the host activity. Failure either opens login in a fresh
 * task or sets a result code, then finishes. Any other type only dismisses.
 */
package com.galvevik.customview;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.galvevik.screen.ActivityLogin;
import com.galvevik.screen.BaseDialogFragment;
import com.ps.mpos.lib.core.model.DataConfirmCard;
import com.ps.mpos.lib.util.Utils;

import vn.mpos.pvcombank.R;

public class DialogResult extends BaseDialogFragment {

    /**
     * RESULT_SUCCESS and RESULT_FAIL are dialog types. RESULT_SUCCESS_DISMIS is used only as the
     * host activity's result code after a failure without reLogin.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_SUCCESS_DISMIS = 3;
    /**
     * Stays 0 when no arguments exist; then initView shows the fail screen and actionBack only
     * dismisses.
     */
    int type = 0;
    String msgInfo = "";
    boolean reLogin = false;
    ItfActionAfterSuccess callback;
    DataConfirmCard data;

    /**
     * Shorthand that passes reLogin as false.
     */
    public static DialogResult newInstance(int type, String msg, DataConfirmCard data) {
        return newInstance(type, msg, data, false);
    }
    public static DialogResult newInstance(int type, String msg, DataConfirmCard data, boolean reLogin) {
        DialogResult d = new DialogResult();
        Bundle b = new Bundle();
        b.putInt("typeDialog", type);
        b.putString("msg", msg);
        // data must be Serializable to go in the Bundle; null is allowed and reads back as null,
        // which hides the detail block.
        b.putSerializable("dataConfirm", data);
        b.putBoolean("reLogin", reLogin);
        d.setArguments(b);

        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    public void setCallback(ItfActionAfterSuccess callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Khong hien thi tieu de
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set animation
        dialog.getWindow().getAttributes().windowAnimations = R.style.updownDialog;

        // Cho chieu cao, rong tuong ung voi man hinh
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are read here, before initView, so all four values are in place when the
        // layout is filled.
        Bundle b = getArguments();
        if (b != null) {
            type = b.getInt("typeDialog");
            msgInfo = b.getString("msg");
            data = (DataConfirmCard) b.getSerializable("dataConfirm");
            reLogin = b.getBoolean("reLogin", false);
        }

        View view = inflater.inflate(R.layout.dialog_result, container);
        initView(view);
        return view;
    }

    private void initView(View view) {

        TextView tvResult = view.findViewById(R.id.tv_result);
        TextView tvBottom = view.findViewById(R.id.bottom);

        // Any type other than RESULT_SUCCESS, including 0 and RESULT_SUCCESS_DISMIS, gets the fail
        // icon and the invalid-transaction text.
        if (type == RESULT_SUCCESS) {
            tvResult.setText(context.getString(R.string.Successful_transaction));

            // Each detail row hides itself when its value is empty.
            if (data != null) {
                view.findViewById(R.id.v_info_success).setVisibility(View.VISIBLE);

                TextView tvService = view.findViewById(R.id.tv_service);
                TextView tvMobile = view.findViewById(R.id.tv_mobile);
                TextView tvAmount = view.findViewById(R.id.tv_amount);


                if(!TextUtils.isEmpty(data.nameTypeService)) {
                    tvService.setText(data.nameTypeService);
                    tvService.setVisibility(View.VISIBLE);
                }else{
                    tvService.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(data.mobile)) {
                    tvMobile.setText(data.mobile);
                    tvMobile.setVisibility(View.VISIBLE);
                }else {
                    tvMobile.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(data.amount)) {
                    tvAmount.setText(Utils.zenMoney(data.amount) + " VND");
                    tvAmount.setVisibility(View.VISIBLE);
                }else {
                    tvAmount.setVisibility(View.GONE);
                }

            }

        } else {
            view.findViewById(R.id.ic_result).setBackgroundResource(R.drawable.ic_fail_big);
            tvResult.setText(context.getString(R.string.invalid_transaction));
        }

        // msgInfo is null if the argument was missing; TextUtils.isEmpty covers both null and "".
        if (!TextUtils.isEmpty(msgInfo)) {
            ((TextView) view.findViewById(R.id.tv_error)).setText(msgInfo);
            view.findViewById(R.id.tv_error).setVisibility(View.VISIBLE);
        }

        // Only types 1 and 2 relabel the bottom button; any other type keeps the layout's text.
        if (type == RESULT_SUCCESS) {
            tvBottom.setText(context.getString(R.string.txt_go_home));
        } else if (type == RESULT_FAIL) {
            tvBottom.setText(context.getString(reLogin ? R.string.txt_go_login : R.string.retry_button));
        }

        view.findViewById(R.id.v_continue).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionBack();
            }
        });
    }

    public interface ItfActionAfterSuccess {
        void actionClickOkSuccess();
    }

    /**
     * context is cast to Activity in both main branches, so this dialog must be hosted where that
     * field holds an Activity.
     */
    public void actionBack() {
        if (type == RESULT_SUCCESS) {
            // With no callback, success simply finishes the host activity.
            if (callback != null) {
                callback.actionClickOkSuccess();
            } else {
                ((Activity) context).finish();
            }
        } else if (type == RESULT_FAIL) {
            if (reLogin) {
                // NEW_TASK with CLEAR_TASK drops the existing task, so login becomes its only
                // activity.
                Intent i = new Intent(context, ActivityLogin.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(i);

            } else {

                ((Activity) context).setResult(RESULT_SUCCESS_DISMIS);

            }
            ((Activity) context).finish();
        } else {
            // Only types other than 1 and 2 reach this branch, which closes the dialog without
            // touching the activity.
            dismissDialog();
        }
    }

    private void dismissDialog() {
        this.dismiss();
    }
}
