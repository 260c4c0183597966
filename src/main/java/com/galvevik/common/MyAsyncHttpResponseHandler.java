/*
 * Response handler base that turns the raw body into a string and passes it to onSuccessString,
 * which subclasses override.
 */
package com.galvevik.common;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

public abstract class MyAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String body = "";
        // A null body is passed on as an empty string; bytes are read as UTF-8 first, with the
        // platform default charset as the fallback if UTF-8 is unsupported.
        try {
            if(responseBody!=null)
                body = new String(responseBody, "UTF-8");
            onSuccessString(statusCode, headers, body);
        } catch (UnsupportedEncodingException e) {
            Utils.LOGE("Exception", "new string utf-8 error: ", e);
            if(responseBody!=null)
                body = new String(responseBody);
            onSuccessString(statusCode, headers, body);
        }
    }

    /**
     * Does nothing unless overridden, so a subclass that does not override it ignores successful
     * replies.
     */
    public void onSuccessString(int statusCode, Header[] headers, String data){

    }
}
