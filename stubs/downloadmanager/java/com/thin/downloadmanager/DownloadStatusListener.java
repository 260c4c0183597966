/*
 * Stand-in for the ThinDownloadManager library's listener, which is not served here (see
 * ThinDownloadManager). Its calls come on the main looper.
 */
package com.thin.downloadmanager;

public interface DownloadStatusListener {

	void onDownloadComplete(int id);

	void onDownloadFailed(int id, int errorCode, String errorMessage);

	void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
