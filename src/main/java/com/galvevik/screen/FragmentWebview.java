/*
 * Shows a web page in a WebView inside a fragment, with a progress bar while loading and a reload
 * view on error. newInstance stores the URL and a type code in the arguments, and onCreateView
 * reads them, so the fragment must be created through newInstance. Page starts whose URL ends in
 * ".pdf" are handed to the system DownloadManager, asking for write-storage permission first;
 * urlDownloadFile carries the URL across that permission round trip. In TYPE_PTI mode, each
 * finished page URL that matches one of two known prefixes is turned into an order id. That order
 * id is checked by CheckCodePTIController, whose result opens ActivityHomeEnter and finishes the
 * host activity.
 */
package com.galvevik.screen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvevik.common.CheckCodePTIController;
import com.galvevik.common.obj.DataFromPartner;
import com.galvevik.customview.ViewToolBar;
import com.ixlero.core.MyProgressDialog;
import com.ps.mpos.lib.util.Utils;

import vn.mpos.pvcombank.R;

public class FragmentWebview extends BaseFragment {

    /**
     * Type codes stored under the "type" argument: TYPE_PTI turns on the order check after each
     * page load, and TYPE_LANDING_INSTALLMENT adds a titled toolbar with a back button.
     */
    public static final int TYPE_PTI = 1;
    public static final int TYPE_LANDING_INSTALLMENT = 2;

    /**
     * Matched in onRequestPermissionsResult to resume a download that was waiting on storage
     * permission.
     */
    public static final int RQ_CODE_PERMISSION = 101;

    String tag = "FragmentWebview";
    /**
     * Set once from the arguments; the reload button reloads this starting URL, not the last page
     * visited.
     */
    String url;
    int typeLoad;
    /**
     * Shown when a load fails and hidden again when the reload button is pressed.
     */
    @BindView(R.id.reload)
    protected
    View vReload;
    @BindView(R.id.progressBar1)
    protected
    ProgressBar pgb;
    @BindView(R.id.webView1)
    protected
    WebView wv;

    MyProgressDialog mPgdl;

    ViewToolBar vToolbar;

    private View rootView;

    /**
     * Type 0 matches neither constant, so the page gets no toolbar and no order check.
     */
    public static Fragment newInstance(String url) {
        return newInstance(url, 0);
    }

    /**
     * @param url  string url
     * @param type integer type 1: PTI, 2: page installment
     */
    public static Fragment newInstance(String url, int type) {
        // The keys "url" and "type" must match the reads in onCreateView; keeping them in the
        // arguments bundle lets them survive the fragment being re-created.
        FragmentWebview fragment = new FragmentWebview();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Wired to button_reload by the ButterKnife binding; the id check keeps other views from
     * triggering a reload.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.button_reload) {
            vReload.setVisibility(View.GONE);
            pgb.setVisibility(View.VISIBLE);
            wv.loadUrl(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        // getArguments() is used without a null check, so a fragment built without newInstance
        // fails here.
        url = getArguments().getString("url");
        typeLoad = getArguments().getInt("type");
        if (TYPE_LANDING_INSTALLMENT == typeLoad) {
            vToolbar = new ViewToolBar(context, rootView);
            vToolbar.showTextTitle(getString(R.string.pay_installment));
            vToolbar.showButtonBack(true);
            vToolbar.setVisible(View.VISIBLE);
        }
        // vReload, pgb and wv are null until this bind, so they can only be used after this line.
        ButterKnife.bind(this, rootView);

        wv.getSettings().setJavaScriptEnabled(true);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Swap the spinner for the reload view, so the user can retry with the reload
                // button.
                pgb.setVisibility(View.GONE);
                vReload.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pgb.setVisibility(View.VISIBLE);
                Utils.LOGD(tag, "onPageStarted: " + url);
                // The match is case-sensitive and on the whole URL, so "file.pdf?x=1" or
                // "FILE.PDF" is not downloaded; the WebView still goes on loading the page either
                // way.
                if (url.endsWith(".pdf")) {
                    downloadFile(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pgb.setVisibility(View.GONE);
                Log.i("FragmentWebview", "onPageFinished: url=" + url);
                // Runs after every finished page, including redirects, so each intermediate URL is
                // tested for an order id.
                checkHanderAfterLoadFinish(url);
            }
        });
        wv.loadUrl(url);
        return rootView;
    }

    private void downloadFile(String urlDownloadFile) {
        // A null or empty URL returns before being stored, leaving any earlier pending URL in
        // place.
        if (TextUtils.isEmpty(urlDownloadFile)) {
            Utils.LOGD(tag, "downloadFile: empty url");
            return;
        }
        // Stored before the permission check so onRequestPermissionsResult can retry with the same
        // URL.
        this.urlDownloadFile = urlDownloadFile;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Returns without downloading; the download restarts from onRequestPermissionsResult
            // only if permission is granted.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RQ_CODE_PERMISSION);
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlDownloadFile));
        // The file name is derived from the URL, e.g. ".../doc.pdf" gives "doc.pdf".
        String pathFileName = URLUtil.guessFileName(urlDownloadFile, null, null);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pathFileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        Toast.makeText(context, "Downloading File", Toast.LENGTH_LONG).show();
    }

    private void checkHanderAfterLoadFinish(String url) {
        String orderId = "";
        // Only TYPE_PTI pages are checked; other types ignore finished loads.
        if (typeLoad == TYPE_PTI) {
            // Each prefix pairs with its own code; a URL matching neither leaves orderId empty, so
            // no check is started.
            if (url.startsWith("https://insurance-partner.example/dang-ky-bao-hiem-trach-nhiem-dan-su-chu-xe-oto-o")) {
                orderId = getCodeForPTI(url, "https://insurance-partner.example/dang-ky-bao-hiem-trach-nhiem-dan-su-chu-xe-oto-o", "TNDSOTO");
            } else if (url.startsWith("https://insurance-partner.example/dang-ky-bao-hiem-trach-nhiem-dan-su-chu-xe-may-o")) {
                orderId = getCodeForPTI(url, "https://insurance-partner.example/dang-ky-bao-hiem-trach-nhiem-dan-su-chu-xe-may-o", "TNDSMOTO");
            }
            Log.i(tag, "checkHanderAfterLoadFinish: orderId=" + orderId);
            if (!TextUtils.isEmpty(orderId))
                checkOrderCodePTI(orderId);
        }
    }

    /**
     * this function get order Id for request PTI
     *
     * @param url   url from result finish load result
     * @param key   url prefix removed from the url
     * @param codes code prefix TNDSOTO/TNDSMOTO
     */
    private String getCodeForPTI(String url, String key, String codes) {
        // Removes the prefix and every "s.htm", then builds code + date + rest. For example, key +
        // "123s.htm" with codes "TNDSOTO" gives "TNDSOTO", then the current date as eight yyyyMMdd
        // digits, then "123".
        String orderId = url.replace(key, "").replace("s.htm", "");
        return codes
                + Utils.convertTimestamp(System.currentTimeMillis(), "yyyyMMdd")
                + orderId;
    }

    private void checkOrderCodePTI(String orderId) {
        // On a result, the partner data is passed to ActivityHomeEnter under "mp.it.DATA_PARTNER";
        // the cast requires context to be an Activity.
        CheckCodePTIController controller = new CheckCodePTIController(context, new CheckCodePTIController.ResultCheckCodePTI() {
            @Override
            public void onResultCheckCodePTI(DataFromPartner data) {
                Intent intent = new Intent(context, ActivityHomeEnter.class);
                intent.putExtra("mp.it.DATA_PARTNER", data);
                startActivity(intent);
                ((Activity) context).finish();
            }
        });
        controller.getInfoOrderId(orderId);
    }

    /**
     * Shared by downloadFile and onRequestPermissionsResult to remember which URL was waiting on
     * permission.
     */
    String urlDownloadFile = "";

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(tag, "onRequestPermissionsResult() called with: requestCode = [" + requestCode + "], permissions = [" + permissions + "], grantResults = [" + grantResults + "]");
        switch (requestCode) {
            case RQ_CODE_PERMISSION:
                // Only a single granted result retries the download; a denial ends without any
                // message.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(urlDownloadFile);
                }
                break;
        }
    }
}
