package com.ixnovio.platform.dashboard.gamelist.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnovio.platform.helper.KLog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the app's game downloads: starts, pauses and resumes them through xUtils and follows each
 * one's state and progress. One instance lives as long as the process (see DownloadService), so a
 * download goes on while its page is closed, and a page opened later finds it in
 * getDownloadInfoList. The list is also stored in DownloadPreference, so paused and finished
 * downloads are still known after a restart.
 */
public class DownloadManager {

	private static final String TAG = "DownloadManager";
	private static final String KEY_DOWNLOADS = "download_info_list";

	private final Context context;
	private final List<DownloadInfo> downloadInfoList;

	DownloadManager(Context appContext) {
		this.context = appContext;
		this.downloadInfoList = load();
	}

	/**
	 * The live list: callers find a download by its url here.
	 */
	public List<DownloadInfo> getDownloadInfoList() {
		return downloadInfoList;
	}

	/**
	 * Starts downloading url to target and adds it to the list. callback hears of its progress
	 * until a page replaces it through ManagerCallBack.setBaseCallBack.
	 */
	public void addNewDownload(String url, String fileName, String target, boolean autoResume,
			boolean autoRename, RequestCallBack<File> callback) throws DbException {
		DownloadInfo downloadInfo = new DownloadInfo();
		downloadInfo.setDownloadUrl(url);
		downloadInfo.setFileName(fileName);
		downloadInfo.setFileSavePath(target);
		downloadInfo.setAutoResume(autoResume);
		downloadInfo.setAutoRename(autoRename);
		start(downloadInfo, callback);
		downloadInfoList.add(downloadInfo);
		save();
	}

	/**
	 * Pauses a download; the part on disk stays for resumeDownload.
	 */
	public void stopDownload(DownloadInfo downloadInfo) throws DbException {
		HttpHandler<File> handler = downloadInfo.getHandler();
		if (handler != null) {
			handler.cancel();
			downloadInfo.setState(handler.getState());
		} else {
			downloadInfo.setState(HttpHandler.State.CANCELLED);
		}
		save();
	}

	/**
	 * Goes on with a paused or failed download, from where the file on disk ends.
	 */
	public void resumeDownload(DownloadInfo downloadInfo, RequestCallBack<File> callback)
			throws DbException {
		start(downloadInfo, callback);
		save();
	}

	/**
	 * Stores the list as it is now.
	 */
	public void backupDownloadInfoList() throws DbException {
		save();
	}

	private void start(DownloadInfo downloadInfo, RequestCallBack<File> callback) {
		HttpHandler<File> handler = new HttpUtils().download(downloadInfo.getDownloadUrl(),
				downloadInfo.getFileSavePath(), downloadInfo.isAutoResume(),
				downloadInfo.isAutoRename(), new ManagerCallBack(downloadInfo, callback));
		downloadInfo.setHandler(handler);
		downloadInfo.setState(handler.getState());
	}

	private SharedPreferences preferences() {
		return DownloadPreference.getinstance().getSharepreference(context);
	}

	private void save() throws DbException {
		try {
			JSONArray array = new JSONArray();
			for (DownloadInfo info : downloadInfoList) {
				JSONObject o = new JSONObject();
				o.put("url", info.getDownloadUrl());
				o.put("name", info.getFileName());
				o.put("path", info.getFileSavePath());
				o.put("progress", info.getProgress());
				o.put("length", info.getFileLength());
				o.put("state", info.getState().name());
				o.put("resume", info.isAutoResume());
				o.put("rename", info.isAutoRename());
				array.put(o);
			}
			preferences().edit().putString(KEY_DOWNLOADS, array.toString()).commit();
		} catch (JSONException e) {
			throw new DbException(e);
		}
	}

	/**
	 * Reads the stored list. A download that was running when the process ended comes back
	 * paused; it has no handler until it is resumed.
	 */
	private List<DownloadInfo> load() {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		String stored = preferences().getString(KEY_DOWNLOADS, "");
		if (stored.length() == 0) {
			return list;
		}
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				DownloadInfo info = new DownloadInfo();
				info.setDownloadUrl(o.getString("url"));
				info.setFileName(o.optString("name"));
				info.setFileSavePath(o.getString("path"));
				info.setProgress(o.optLong("progress"));
				info.setFileLength(o.optLong("length"));
				info.setAutoResume(o.optBoolean("resume", true));
				info.setAutoRename(o.optBoolean("rename"));
				HttpHandler.State state;
				try {
					state = HttpHandler.State.valueOf(o.optString("state"));
				} catch (IllegalArgumentException e) {
					state = HttpHandler.State.CANCELLED;
				}
				if (state == HttpHandler.State.WAITING || state == HttpHandler.State.STARTED
						|| state == HttpHandler.State.LOADING) {
					state = HttpHandler.State.CANCELLED;
				}
				info.setState(state);
				list.add(info);
			}
		} catch (JSONException e) {
			KLog.w(TAG, "stored downloads unreadable: " + e);
		}
		return list;
	}

	private void saveQuietly() {
		try {
			save();
		} catch (DbException e) {
			KLog.w(TAG, e.toString());
		}
	}

	/**
	 * The callback every download runs with. It records the download's state and progress, then
	 * passes each step on to the base callback, the one of the page that shows the download. The
	 * user tag belongs to the base callback.
	 */
	public class ManagerCallBack extends RequestCallBack<File> {
		private final DownloadInfo downloadInfo;
		private RequestCallBack<File> baseCallBack;

		private ManagerCallBack(DownloadInfo downloadInfo, RequestCallBack<File> baseCallBack) {
			this.downloadInfo = downloadInfo;
			this.baseCallBack = baseCallBack;
		}

		public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
			this.baseCallBack = baseCallBack;
		}

		@Override
		public Object getUserTag() {
			return baseCallBack == null ? null : baseCallBack.getUserTag();
		}

		@Override
		public void setUserTag(Object userTag) {
			if (baseCallBack != null) {
				baseCallBack.setUserTag(userTag);
			}
		}

		@Override
		public void onStart() {
			downloadInfo.setState(HttpHandler.State.STARTED);
			saveQuietly();
			if (baseCallBack != null) {
				baseCallBack.onStart();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			downloadInfo.setState(HttpHandler.State.LOADING);
			if (total > 0) {
				downloadInfo.setFileLength(total);
			}
			downloadInfo.setProgress(current);
			if (baseCallBack != null) {
				baseCallBack.onLoading(total, current, isUploading);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			downloadInfo.setState(HttpHandler.State.SUCCESS);
			if (responseInfo.result != null) {
				downloadInfo.setFileSavePath(responseInfo.result.getAbsolutePath());
				downloadInfo.setFileLength(responseInfo.result.length());
				downloadInfo.setProgress(responseInfo.result.length());
			}
			saveQuietly();
			if (baseCallBack != null) {
				baseCallBack.onSuccess(responseInfo);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			downloadInfo.setState(HttpHandler.State.FAILURE);
			saveQuietly();
			if (baseCallBack != null) {
				baseCallBack.onFailure(error, msg);
			}
		}

		@Override
		public void onCancelled() {
			downloadInfo.setState(HttpHandler.State.CANCELLED);
			saveQuietly();
			if (baseCallBack != null) {
				baseCallBack.onCancelled();
			}
		}
	}
}
