package com.ixnovio.platform.dashboard.gamelist.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixnovio.platform.helper.KLog;
import com.lidroid.xutils.exception.DbException;

/**
 * Holds the app's one DownloadManager. The service itself only keeps the process alive while the
 * dashboard is closed and downloads go on; when it ends, the download list is stored.
 */
public class DownloadService extends Service {

	private static final String TAG = "DownloadService";

	private static DownloadManager downloadManager;
	private static boolean running;

	/**
	 * The shared manager, made on first use; the service is started with it.
	 */
	public static synchronized DownloadManager getDownloadManager(Context context) {
		Context appContext = context.getApplicationContext();
		if (downloadManager == null) {
			downloadManager = new DownloadManager(appContext);
		}
		if (!running) {
			try {
				appContext.startService(new Intent(appContext, DownloadService.class));
			} catch (RuntimeException e) {
				// e.g. not allowed from the background; the downloads still run in the process
				KLog.w(TAG, e.toString());
			}
		}
		return downloadManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		running = false;
		synchronized (DownloadService.class) {
			if (downloadManager != null) {
				try {
					downloadManager.backupDownloadInfoList();
				} catch (DbException e) {
					KLog.w(TAG, e.toString());
				}
			}
		}
		super.onDestroy();
	}
}
