// Stand-in for xUtils' RequestCallBack: a small working replacement for the part the game download uses.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Receives a request's progress and outcome, on the main thread. The user tag is free for the
 * caller (e.g. the view that shows the progress).
 */
public abstract class RequestCallBack<T> {

	protected Object userTag;

	public RequestCallBack() {
	}

	public RequestCallBack(Object userTag) {
		this.userTag = userTag;
	}

	public Object getUserTag() {
		return userTag;
	}

	public void setUserTag(Object userTag) {
		this.userTag = userTag;
	}

	/** The request left the queue and is being sent. */
	public void onStart() {
	}

	/**
	 * Bytes done so far out of total (for a resumed download both count the part already on
	 * disk). total is -1 while the size is unknown.
	 */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);

	/** The request was cancelled (paused) by HttpHandler.cancel. */
	public void onCancelled() {
	}
}
