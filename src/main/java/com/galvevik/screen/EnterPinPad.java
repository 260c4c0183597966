/*
 * Shows a web page for PIN entry and reports its outcome to the caller as the activity result. The
 * page URL comes from the "url" intent extra. The page signals completion by calling Done on the
 * object exposed to JavaScript as "Android", which sets RESULT_OK and finishes. Pressing back asks
 * for confirmation first and then finishes with RESULT_CANCELED.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import vn.mpos.pvcombank.R;

public class EnterPinPad extends Activity {

    public WebView wv;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_pinpad);
        wv = findViewById(R.id.webView1);
        wv.getSettings().setJavaScriptEnabled(true);

        // JavaScript must be enabled for the page to reach this interface; the page calls
        // Android.Done().
        wv.addJavascriptInterface(new WebAppInterface(this), "Android");
        wv.loadUrl(getIntent().getStringExtra("url"));
        wv.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                try {
                    // Hides the progress bar once loading finishes; a missing view is ignored.
                    findViewById(R.id.progressBar1).setVisibility(View.GONE);
                } catch (Exception e) {
                }

                super.onPageFinished(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

    }

    /**
     * Back does not close the screen directly. Only the positive button cancels, while the
     * negative one just dismisses the dialog and leaves PIN entry open.
     */
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EnterPinPad.this);
        builder.setMessage(getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG)).setCancelable(false)
                .setPositiveButton(getString(R.string.ALERT_BTN_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        })
                .setNegativeButton(getString(R.string.ALERT_BTN_NO),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        builder.create().show();
    }

    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Called from the web page when PIN entry is done
         */
        @JavascriptInterface
        public void Done() {
            // Runs when the page's script calls it; WebView exposes the method only because of the
            // JavascriptInterface annotation.
            setResult(RESULT_OK);
            finish();
        }
    }
}
