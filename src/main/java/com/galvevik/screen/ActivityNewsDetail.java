/*
 * Loads one news item by id and shows its HTML body in a web view. onCreate sets the orientation,
 * toolbar and progress dialog, then binds views through ButterKnife, which fills vReload and sends
 * button1 clicks to onClick, and then calls getDetail. getDetail wraps the id with a checksum and
 * request time, AES-encrypts the JSON and posts it. The response is decrypted with the same key,
 * parsed twice, and its content is shown with the css prefix. On a failed request the reload view
 * becomes visible, and button1 runs getDetail again.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.DataStoreApp;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.MyDialogShow;
import com.galvevik.utils.MyUtils;
import com.ixlero.core.MyProgressDialog;
import com.ps.mpos.lib.core.control.EncodeDecode;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

import vn.mpos.pvcombank.R;

public class ActivityNewsDetail extends Activity {
    /**
     * Prepended to the server's HTML so that images scale to the web view's width instead of
     * overflowing it.
     */
    private static final String css =
            "<style type='text/css'>div.photo img{height: auto;max-width: 100%;} div.caption{font-style: italic;img{width: 100% !important}}</style>";
    MyProgressDialog mPgdl;
    protected View vReload;
    ViewToolBar vToolBar;
    String tag = "ActivityNewsDetail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_news);

        MyUtils.setRequestedOrientation(this, new DataStoreApp(this).getIsLandscape());

        vToolBar = new ViewToolBar(this,findViewById(R.id.container));
        vToolBar.showTextTitle(getString(R.string.txt_menu_news));
        vToolBar.showButtonBack(true);

        mPgdl = new MyProgressDialog(this);

        // Binding has to come before getDetail, because the request's onStart uses vReload
        // straight away.
        ButterKnife.bind(this);

        getDetail();
    }

    protected void onClick(View v) {
        if (v.getId() == R.id.button1) {
            getDetail();
        }
    }

    public void getDetail() {
        StringEntity entity;
        try {
            JSONObject data = new JSONObject();
            // If the intent carries no "id" extra, the request asks for id 0.
            data.put("id", getIntent().getIntExtra("id",0));

            // checksum is the MD5 of the shared salt followed by the request time
            long requestTime = System.currentTimeMillis();
            String checkSum = Utils.md5("YOUR_CHECKSUM_SALT" + requestTime);
            JSONObject paramDataJson = new JSONObject();
            paramDataJson.put("serviceName", "MPOS_API");
            paramDataJson.put("checksum", checkSum);
            // The same requestTime value goes into the checksum and into this field, so both sides
            // can compute the checksum from the same number.
            paramDataJson.put("requestTime", requestTime + "");
            paramDataJson.put("jsonParams", data.toString());


            Utils.LOGD("Data: ", paramDataJson.toString());
            // The same fixed key is used again in onSuccess to decrypt the reply.
            String dataEncrypt = EncodeDecode.doAESEncrypt(paramDataJson.toString(), "YOUR_AES_KEY");

            entity = new StringEntity(dataEncrypt);

        } catch (Exception e) {
            Utils.LOGE(tag, "getDetail Exception:", e);
            // If building or encrypting fails, entity is set to null and the post below is still
            // sent with it.
            entity = null;
        }
        MposRestClient.getInstance(this).post(this,
                "https://www.news.example/s/getnews",
                entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        // Hides the retry view at the start of every attempt, including attempts
                        // started from button1.
                        vReload.setVisibility(View.GONE);
                        mPgdl.showLoading("");
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        mPgdl.hideLoading();
                        try {
                            String response = new String(responseBody);
                            response = EncodeDecode.doAESDecrypt(response,
                                    "YOUR_AES_KEY");
                            JSONObject result = new JSONObject(response);
                            Utils.LOGD("Register: ", result.toString());

                            // The jsonResponse field holds JSON as a string, so it is parsed a
                            // second time to reach "content".
                            JSONObject jsonResponse = new JSONObject(result.getString("jsonResponse"));

                            WebView webView = findViewById(R.id.webView1);
                            // With a null base URL, the HTML is loaded with no origin for
                            // resolving relative links.
                            webView.loadDataWithBaseURL(null, css+jsonResponse.getString("content"), "text/html", "utf-8", null);
                        } catch (Exception e) {
                            Utils.LOGE(tag, "Exception parse: ", e);
                            // Any failure to decrypt or parse leads to the service-unavailable
                            // dialog rather than a blank page.
                            MyDialogShow.showDialogErrorFinish(getString(R.string.SERVICE_CURRENTLY_NOT_AVAILABLE), ActivityNewsDetail.this);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        Utils.LOGE(tag, "getDetail onFailure: ", error);
                        mPgdl.hideLoading();
                        // Showing vReload exposes button1 as the way to retry.
                        vReload.setVisibility(View.VISIBLE);
                        MyDialogShow.showDialogError(getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), ActivityNewsDetail.this);
                    }
                });
    }
}
