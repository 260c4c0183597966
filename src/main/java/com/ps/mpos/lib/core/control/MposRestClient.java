/*
 * Holds one process-wide AsyncHttpClient with a persistent cookie store, through which every
 * request in the library is sent. Timeouts are set on that shared client per call, so the last
 * setting applies to every request that follows until something changes it. Every URL passes
 * through toServer, and the context-taking post methods check connectivity first, reporting a
 * failure without sending when offline.
 */
package com.ps.mpos.lib.core.control;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;

public class MposRestClient {

    static String tag = "MposRestClient";
    private static MposRestClient myClient;
    /**
     * Created when the class loads; getInstance rebuilds it only if it is null.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
    private static PersistentCookieStore cookie;
    private static final int TIME_OUT = 40 * 1000;//40s
    private static final int TIME_OUT_PAYMENT =  120 *1000;
    /**
     * Passed to setMaxRetriesAndTimeout, so the client does not retry failed requests.
     */
    private static final int MAX_RETRY_REQUEST = 0;

    /**
     * The context is used only the first time, to create the cookie store; the store is attached
     * only when the client or the store was just created.
     */
    public static MposRestClient getInstance(Context context) {
        if (myClient == null) {
            myClient = new MposRestClient();
        }
        boolean byNull = false;
        if (client == null) {
            client = new AsyncHttpClient(false, 80, 443);
            byNull = true;
            Utils.LOGD(tag, "null client-->create new client");
        }

        if (cookie == null) {
            cookie = new PersistentCookieStore(context);
            Utils.LOGD(tag, "null cookie-->create new cookie");
            byNull = true;
        }

        if (byNull) {
            setCookieStore(cookie);
        }

        client.setMaxRetriesAndTimeout(MAX_RETRY_REQUEST, TIME_OUT);
        return myClient;
    }

    public static AsyncHttpClient getClient() {
        return client;
    }

    /**
     * Returns the singleton, so a chained post goes through the same shared client.
     */
    public MposRestClient setPaymentTimeout() {
        client.setTimeout(TIME_OUT_PAYMENT);//120s
        return myClient;
    }

    /**
     * Values of 20000 or less are ignored with a console message, e.g. 15000 keeps the previous
     * timeout while 30000 is applied.
     */
    public MposRestClient setCustomTimeout(int timeout) {
        if(timeout <= 20000){ //20s or less
            System.out.println("*** timeout need more than 20s ***");
        }else {
            client.setTimeout(timeout);
        }
        return myClient;
    }

    /**
     * GET and the post methods without a context reset the shared timeout to 40 s before sending,
     * replacing any payment timeout.
     */
    public static void get(String url, RequestParams params,
                           AsyncHttpResponseHandler responseHandler) {
        client.setTimeout(TIME_OUT);
        client.get(toServer(url), params, responseHandler);
    }

    public void get(String url, AsyncHttpResponseHandler responseHandler) {
        client.setTimeout(TIME_OUT);
        client.get(toServer(url), responseHandler);
    }

    public void post(Context context, String url, RequestParams params,
                     AsyncHttpResponseHandler responseHandler) {
        // Offline, the handler gets a failure with status 0, a null body and an IOException
        // holding the check-internet message, and nothing is sent.
        if (GetData.CheckInternet(context, context.getString(R.string.check_internet)))
            client.post(toServer(url), params, responseHandler);
        else
            responseHandler.sendFailureMessage(0, null, null, new IOException(context.getString(R.string.check_internet)));
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setTimeout(TIME_OUT);
        client.post(toServer(url), params, responseHandler);
    }

    public static void post(String url, AsyncHttpResponseHandler handler) {
        client.setTimeout(TIME_OUT);
        client.post(toServer(url), handler);
    }

    /**
     * Leaves the timeout as last set, so callers chain setPaymentTimeout or setCustomTimeout
     * before this.
     */
    public void post(Context context, String url, StringEntity entity,
                     String contentType, AsyncHttpResponseHandler responseHandler) {
        if (GetData.CheckInternet(context, context.getString(R.string.check_internet)))
            client.post(context, toServer(url), entity, contentType, responseHandler);
        else
            responseHandler.sendFailureMessage(0, null, null, new IOException(context.getString(R.string.check_internet)));
    }

    public static void setCookieStore(PersistentCookieStore cookieStore) {
        client.setCookieStore(cookieStore);
    }

    public static MposRestClient setUserAgent() {
        // define user agentname
        client.setUserAgent("android-async-http-1.4.9");
        return myClient;
    }

    /**
     * With the system property mpos.server set to a base address (e.g. http://127.0.0.1:8080),
     * the scheme and host of the url are replaced by it and the path is kept; unset, the url is
     * returned as it is.
     */
    public static String toServer(String url) {
        String base = System.getProperty("mpos.server");
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/]*", base);
    }

    /**
     * Cancels every request on the shared client, including those started by other callers.
     */
    public static void cancelRQ() {
        client.cancelAllRequests(true);
    }

}
