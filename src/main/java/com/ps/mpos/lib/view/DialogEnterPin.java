/*
 * Shows a full-screen translucent dialog whose WebView loads the URL passed to newInstance, with
 * JavaScript enabled and a bridge object exposed to the page as "Android". When the page calls
 * Android.Done(), the call is moved to the UI thread, and onSuccess notifies the callback and
 * dismisses. Pressing back opens a confirmation alert. OK there calls onFailure, which notifies
 * and dismisses, while No leaves the PIN screen open. onAttach must have run before the view is
 * built, because the bridge and the alert both use the stored context.
 */
package com.ps.mpos.lib.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ps.mpos.lib.core.R;

public class DialogEnterPin extends DialogFragment {

    /**
     * May be null; onSuccess and onFailure check it, so without a callback they only dismiss.
     */
    ItfResultInputPin callback;
    /**
     * Set in onAttach; WebAppInterface casts it to Activity and showDialogConfirmCancel builds its
     * alert with it.
     */
    Context context;
    public WebView wv;

    /**
     * The URL travels in the arguments bundle under the "url" key, which onCreateView reads back.
     */
    public static DialogEnterPin newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        DialogEnterPin dialog = new DialogEnterPin();
        dialog.setArguments(args);

        return dialog;
    }

    public void setCallback(ItfResultInputPin callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_FRAME;
        int theme = android.R.style.Theme_Translucent;
        // getTheme() in onCreateDialog returns the theme set here, so the dialog is frameless and
        // translucent.
        setStyle(style, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Overriding onBackPressed stops the back key from closing the dialog directly and routes
        // it through the cancel confirmation.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                showDialogConfirmCancel();
            }
        };

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Get the arguments from the bundle
        String url = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString("url");
        }

        final View viewRoot = inflater.inflate(R.layout.view_enter_pin, container);
        wv = viewRoot.findViewById(R.id.webView1);
        WebSettings webSetting = wv.getSettings();
        webSetting.setJavaScriptEnabled(true);
        // Registered before loadUrl, so page script can call Android.Done() from the first page
        // loaded.
        wv.addJavascriptInterface(new WebAppInterface(context), "Android");
        wv.loadUrl(url);


        // Of the overridden callbacks, only onPageFinished adds behaviour; the others just call
        // super.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the loading indicator when the page finishes; any exception here is
                // swallowed so a missing view does not break loading.
                try {
                    View progressBar = viewRoot.findViewById(R.id.progressBar1);
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {

                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        return viewRoot;
    }

    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context context) {
            mContext = context;
        }

        /**
         * Called from the web page when PIN entry is done
         */
        @JavascriptInterface
        public void Done() {
            // Methods marked @JavascriptInterface run on a WebView background thread, not the UI
            // thread, so the callback and dismiss are handed to the UI thread.
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess();
                }
            });
        }
    }

    /**
     * Notifies first and then dismisses, so the callback runs while the fragment is still
     * attached.
     */
    void onSuccess() {
        if (callback != null) {
            callback.onSuccessInputPin();
        }
        dismiss();
    }

    void onFailure() {
        if (callback != null) {
            callback.onFailureInputPin();
        }
        dismiss();
    }

    /**
     * The alert is not cancelable, so only its buttons close it. OK reports failure and closes the
     * PIN dialog, and No has an empty listener that only closes the alert.
     */
    void showDialogConfirmCancel() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ALERT_BTN_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onFailure();
                    }
                }).setNegativeButton(getString(R.string.ALERT_BTN_NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // 3. Get the AlertDialog from create()
        AlertDialog dialogNoti = builder.create();
        dialogNoti.show();
    }


    /**
     * Receives the outcome: success from the page's Done call, failure from confirming cancel.
     */
    public interface ItfResultInputPin {
        void onSuccessInputPin();

        void onFailureInputPin();
    }
}
