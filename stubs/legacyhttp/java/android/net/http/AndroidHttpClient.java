/*
 * Stand-in for the platform's legacy android.net.http.AndroidHttpClient (org.apache.http.legacy),
 * which the SDK 35 class jar and the registries lack. It hands each call on to the served
 * org.apache.httpcomponents httpclient.
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

public final class AndroidHttpClient {

	private final DefaultHttpClient delegate = new DefaultHttpClient();

	private AndroidHttpClient(String userAgent) {
		// Only the user agent is set here; the platform class also sets 60-second timeouts and
		// turns redirects off.
		HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpParams getParams() {
		return delegate.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	/** Releases the client's connections. */
	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
