// Stand-in for xUtils' HttpUtils: a small working replacement for the part the game download uses.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts HTTP downloads. At most three run at once (shared by all instances); the others wait in
 * the queue in state WAITING.
 */
public class HttpUtils {

	private static final int POOL_SIZE = 3;

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(POOL_SIZE,
			new ThreadFactory() {
				private final AtomicInteger count = new AtomicInteger();

				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "HttpUtils-" + count.incrementAndGet());
					t.setDaemon(true);
					return t;
				}
			});

	public HttpUtils() {
	}

	/**
	 * Downloads url to the file target (see HttpHandler for autoResume and autoRename). The
	 * callback hears of each step on the main thread; the handler returned tells the state and
	 * cancels.
	 */
	public HttpHandler<File> download(String url, String target, boolean autoResume,
			boolean autoRename, RequestCallBack<File> callback) {
		HttpHandler<File> handler = new HttpHandler<File>(url, target, autoResume, autoRename, callback);
		EXECUTOR.execute(handler);
		return handler;
	}
}
