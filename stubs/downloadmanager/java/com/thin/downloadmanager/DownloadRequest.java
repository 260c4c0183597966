/*
 * Stand-in for the ThinDownloadManager library's request, which is not served here (see
 * ThinDownloadManager): what to fetch, where to write it, and whom to tell.
 */
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {

	public enum Priority {
		HIGH
	}

	final Uri uri;
	Uri destination;
	DownloadStatusListener listener;

	public DownloadRequest(Uri uri) {
		this.uri = uri;
	}

	public DownloadRequest setDestinationURI(Uri destination) {
		this.destination = destination;
		return this;
	}

	/** Requests run in the order they came, whatever their priority. */
	public DownloadRequest setPriority(Priority priority) {
		// The library orders waiting requests by this priority; here the argument is dropped.
		return this;
	}

	public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
		this.listener = listener;
		return this;
	}
}
