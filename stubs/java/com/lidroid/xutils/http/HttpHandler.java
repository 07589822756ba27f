// Stand-in for xUtils' HttpHandler: a small working replacement for the part the game download uses.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One download of a URL to a file, run by HttpUtils on a worker thread. Each step reaches its
 * callback on the main thread, and the state moves with what has been delivered there:
 * WAITING (queued), STARTED (onStart), LOADING (onLoading), then SUCCESS (onSuccess), FAILURE
 * (onFailure) or CANCELLED (onCancelled, at once on cancel). A resumed download asks for the
 * rest of the file with a Range header and appends to what is on disk.
 */
public class HttpHandler<T> implements Runnable {

	public enum State {
		WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS
	}

	private static final int TIMEOUT_MS = 15000;
	/**
	 * At most one onLoading per this many milliseconds while data keeps coming, apart from the
	 * first, the last and one each time the data received so far has been written.
	 */
	private static final long LOADING_INTERVAL_MS = 200;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final String url;
	private final String target;
	private final boolean autoResume;
	private final boolean autoRename;

	private final RequestCallBack<T> callBack;
	private volatile State state = State.WAITING;
	private volatile boolean cancelled;

	/**
	 * A download of url to the file target. With autoResume, a file already there is continued
	 * rather than replaced; with autoRename, the finished file takes the name the server gives in
	 * Content-Disposition.
	 */
	public HttpHandler(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<T> callBack) {
		this.url = url;
		this.target = target;
		this.autoResume = autoResume;
		this.autoRename = autoRename;
		this.callBack = callBack;
	}

	public State getState() {
		return state;
	}

	public RequestCallBack<T> getRequestCallBack() {
		return callBack;
	}

	/**
	 * Stops the download (a pause: the part written stays on disk for a resume). The state turns
	 * CANCELLED at once and onCancelled follows on the main thread. No effect once finished.
	 */
	public void cancel() {
		synchronized (this) {
			if (cancelled || state == State.SUCCESS || state == State.FAILURE) {
				return;
			}
			cancelled = true;
			state = State.CANCELLED;
		}
		// The worker is not disconnected from here: that would wait for its read to return (up to
		// the timeout) on the main thread. It stops at its next read and writes nothing more.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				RequestCallBack<T> cb = callBack;
				if (cb != null) {
					cb.onCancelled();
				}
			}
		});
	}

	/**
	 * Runs the download on the calling (worker) thread.
	 */
	@Override
	public void run() {
		if (cancelled) {
			return;
		}
		deliver(State.STARTED, new Delivery<T>() {
			@Override
			public void to(RequestCallBack<T> cb) {
				cb.onStart();
			}
		});
		HttpURLConnection conn = null;
		try {
			File file = new File(target);
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			long existing = (autoResume && file.isFile()) ? file.length() : 0;

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setInstanceFollowRedirects(true);
			if (existing > 0) {
				conn.setRequestProperty("Range", "bytes=" + existing + "-");
			}
			if (cancelled) {
				return;
			}
			final int code = conn.getResponseCode();
			if (code == 416 && existing > 0) {
				// Nothing left to fetch: the file on disk is already whole.
				succeed(file, conn, code);
				return;
			}
			if (code >= 300) {
				String msg = code + " " + conn.getResponseMessage();
				fail(new HttpException(msg), msg);
				return;
			}
			boolean append = existing > 0 && code == 206;
			long current = append ? existing : 0;
			long length = parseLength(conn.getHeaderField("Content-Length"));
			long total = length >= 0 ? current + length : -1;

			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file, append);
			try {
				loading(total, current);
				long last = System.currentTimeMillis();
				byte[] buffer = new byte[8192];
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1 && !cancelled) {
					out.write(buffer, 0, n);
					current += n;
					long now = System.currentTimeMillis();
					// also before waiting for more, so a stalled transfer shows what it has
					if (now - last >= LOADING_INTERVAL_MS || in.available() == 0) {
						last = now;
						loading(total, current);
					}
				}
			} finally {
				try {
					out.close();
				} finally {
					in.close();
				}
			}
			if (cancelled) {
				return;
			}
			loading(total >= 0 ? total : current, current);
			succeed(file, conn, code);
		} catch (final IOException e) {
			if (!cancelled) {
				fail(new HttpException(e), String.valueOf(e.getMessage()));
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void loading(final long total, final long current) {
		if (total == 0) {
			return;
		}
		deliver(State.LOADING, new Delivery<T>() {
			@Override
			public void to(RequestCallBack<T> cb) {
				cb.onLoading(total, current, false);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void succeed(File file, HttpURLConnection conn, int code) {
		File result = file;
		if (autoRename) {
			String name = fileNameFrom(conn.getHeaderField("Content-Disposition"));
			if (!TextUtils.isEmpty(name)) {
				File renamed = new File(file.getParentFile(), name);
				if (file.renameTo(renamed)) {
					result = renamed;
				}
			}
		}
		final ResponseInfo<T> info = new ResponseInfo<T>((T) result, code);
		deliver(State.SUCCESS, new Delivery<T>() {
			@Override
			public void to(RequestCallBack<T> cb) {
				cb.onSuccess(info);
			}
		});
	}

	private void fail(final HttpException error, final String msg) {
		deliver(State.FAILURE, new Delivery<T>() {
			@Override
			public void to(RequestCallBack<T> cb) {
				cb.onFailure(error, msg);
			}
		});
	}

	/**
	 * On the main thread: moves to the state and calls the current callback, unless cancelled
	 * meanwhile.
	 */
	private void deliver(final State newState, final Delivery<T> delivery) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (HttpHandler.this) {
					if (cancelled) {
						return;
					}
					state = newState;
				}
				RequestCallBack<T> cb = callBack;
				if (cb != null) {
					delivery.to(cb);
				}
			}
		});
	}

	private interface Delivery<T> {
		void to(RequestCallBack<T> cb);
	}

	private static long parseLength(String value) {
		if (TextUtils.isEmpty(value)) {
			return -1;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String fileNameFrom(String contentDisposition) {
		if (contentDisposition == null) {
			return null;
		}
		int i = contentDisposition.indexOf("filename=");
		if (i < 0) {
			return null;
		}
		String name = contentDisposition.substring(i + "filename=".length()).trim();
		int end = name.indexOf(';');
		if (end >= 0) {
			name = name.substring(0, end).trim();
		}
		if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
			name = name.substring(1, name.length() - 1);
		}
		return new File(name).getName();
	}
}
