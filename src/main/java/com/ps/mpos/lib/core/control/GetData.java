/*
 * Static networking and hashing helpers: GET and form-POST requests whose response bodies are read
 * as UTF-8 text by convertStreamToString, connectivity checks over the Wi-Fi and mobile network
 * types, and an MD5 hex digest. getList delegates to getDataOverNet, and both sendPostData
 * overloads share the same execute, read and shut-down sequence. Most failures are printed and
 * turned into an empty string rather than thrown; an IOException is the exception and reaches the
 * caller.
 */
package com.ps.mpos.lib.core.control;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class GetData {
	
	/**
	 * Reads the whole stream as UTF-8 in 1024-char chunks and closes it on every path; a null
	 * stream gives "", and a read error discards the partial text and also returns "".
	 */
	public static String convertStreamToString(InputStream is)
	{
		String resultString = "";
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try
			{
				Reader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// The reader stays null only if UTF-8 is unsupported; this early return still runs
				// the finally block, so the stream is closed.
				if (reader == null) {
					return resultString;
				}

				int n;
				try {
					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return resultString;
				}
			}
			finally
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			resultString = writer.toString();
		}
		return resultString;
	}
	
	 /**
	  * Performs a GET with 45-second connect and read timeouts and returns the body text; any
	  * failure, including a malformed link, yields "" instead of throwing, and the client is
	  * closed in finally on every path.
	  */
	 public static String getDataOverNet(final String link) {

			InputStream source = null;
			String dataString = "";
			AndroidHttpClient httpClient = null;
			try {
				httpClient = AndroidHttpClient.newInstance("Android");
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 45000);
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 45000);
				URI url = new URI(
						link);
				HttpGet getRequest = new HttpGet(url);

				HttpResponse getResponse = httpClient.execute(getRequest);
				source = getResponse.getEntity().getContent();
				// read the content before the client (and its connections) is closed
				dataString = convertStreamToString(source);
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			} finally {
				if (httpClient != null)
					httpClient.close();
			}
			return dataString;
		}
	 
	/**
	 * True when either the Wi-Fi or the mobile network reports connected; other network types are
	 * not consulted, and a null NetworkInfo counts as not connected.
	 */
	public static boolean CheckInternet(Context context) {
		boolean isInternet;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (wifi != null && wifi.isConnected()) {
			isInternet = true;
		} else if (mobile != null && mobile.isConnected()) {
			isInternet = true;
		} else {
			isInternet = false;
		}
		return isInternet;
	}

	/**
	 *
	 * @param context : context
	 * @param msgError: neu <> null,  thong bao error
	 */
	public static boolean CheckInternet(final Context context, final String msgError) {
		boolean isInternet = CheckInternet(context);
		if( !isInternet && !TextUtils.isEmpty(msgError)){
			// The cast throws when the context is not an Activity; the catch below keeps that from
			// escaping, so only the toast is lost and the result is still returned.
			try {
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, msgError, Toast.LENGTH_LONG).show();
					}
				});
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return isInternet;
	}
	
	public static String getList(String url)
	{
		return getDataOverNet(url);
	}
	
	/**
	 * Posts the parameters as a URL-encoded form and returns the body text; the execute call sits
	 * outside the try, so its IOException goes straight to the caller.
	 */
	public static String sendPostData(String url,
			ArrayList<NameValuePair> postParameters)
					throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new UrlEncodedFormEntity(postParameters));
		// Response Handler
		HttpResponse response = httpclient.execute(httppost);
		// An IllegalStateException while reading falls through to the final return "", while an
		// IOException is rethrown after finally has shut down the connection manager.
		try {
			return GetData.convertStreamToString(response.getEntity()
					.getContent());
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return "";
	}
	
	/**
	 * Same execute, read and shut-down flow as the form overload but with no request body; the
	 * result is also printed to standard output.
	 */
	public static String sendPostData(String url) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		// Response Handler
		HttpResponse response = httpclient.execute(httppost);
		try {
			String result = GetData.convertStreamToString(response.getEntity()
					.getContent());
			System.out.println("Result: " + result);
			return result;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return "";
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the text's default-charset bytes.
	 */
	public static String MD5(String text){
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] digest = messageDigest.digest(text.getBytes());
            StringBuilder hexString = new StringBuilder();
            for(byte aDigest : digest)
            {
                // OR-ing in 0x100 forces three hex digits so substring keeps exactly two: byte -1
                // gives 0x1FF, "1ff", then "ff", and byte 5 gives 0x105, "105", then "05".
                hexString.append(Integer.toHexString(0xFF & aDigest | 0x100).substring(1,3));
            }
			return hexString.toString();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when the MD5 algorithm is unavailable, so callers can see null here.
		return null;
	}

}
