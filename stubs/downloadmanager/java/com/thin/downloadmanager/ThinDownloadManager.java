/*
 * Stand-in for the ThinDownloadManager library, which is not served here. Each request is an HTTP
 * GET on one of the manager's worker threads, written to the file at the destination's path (a
 * failed download leaves no file); the listener is called on the main looper. query gives 1 while
 * a request waits, 2 while it runs, and 32 for any id not queued or running.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {

	private static final int STATUS_PENDING = 1, STATUS_RUNNING = 2, STATUS_NOT_FOUND = 32;
	private static final int ERROR_HTTP_IO = 1;

	private final ExecutorService executor;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final AtomicInteger lastId = new AtomicInteger();
	private final Map<Integer, Integer> statuses = new ConcurrentHashMap<Integer, Integer>();

	public ThinDownloadManager(int threadPoolSize) {
		executor = Executors.newFixedThreadPool(threadPoolSize, r -> {
			Thread t = new Thread(r, "download");
			t.setDaemon(true);
			return t;
		});
	}

	/** Queues the request; requests run in the order they came. */
	public int add(DownloadRequest request) {
		int id = lastId.incrementAndGet();
		statuses.put(id, STATUS_PENDING);
		executor.execute(new Download(id, request));
		return id;
	}

	public int query(int id) {
		Integer status = statuses.get(id);
		return status != null ? status : STATUS_NOT_FOUND;
	}

	private class Download implements Runnable {
		final int id;
		final DownloadRequest request;

		Download(int id, DownloadRequest request) {
			this.id = id;
			this.request = request;
		}

		@Override
		public void run() {
			statuses.put(id, STATUS_RUNNING);
			File file = new File(request.destination.getPath());
			HttpURLConnection connection = null;
			// Each request gets a single attempt here, and any failure is reported at once. The
			// library's requests instead carry a retry policy that can try again first.
			try {
				connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
				int code = connection.getResponseCode();
				if (code / 100 != 2) {
					fail(code, "HTTP " + code + " " + connection.getResponseMessage(), file);
					return;
				}
				long total = connection.getContentLengthLong();
				file.getParentFile().mkdirs();
				long done = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						done += n;
						progress(total, done);
					}
				}
				statuses.remove(id);
				mainHandler.post(() -> request.listener.onDownloadComplete(id));
			} catch (IOException e) {
				fail(ERROR_HTTP_IO, String.valueOf(e.getMessage()), file);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		private void progress(final long total, final long done) {
			final int percent = total > 0 ? (int) (done * 100 / total) : -1;
			mainHandler.post(() -> request.listener.onProgress(id, total, done, percent));
		}

		private void fail(final int code, final String message, File file) {
			file.delete();
			statuses.remove(id);
			mainHandler.post(() -> request.listener.onDownloadFailed(id, code, message));
		}
	}
}
