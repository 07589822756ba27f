// Stand-in for xUtils' ResponseInfo: a small working replacement for the part the game download uses.
package com.lidroid.xutils.http;

/**
 * The outcome of a finished request: its result (for a download, the file written) and the HTTP
 * status.
 */
public class ResponseInfo<T> {
	public final T result;
	public final int statusCode;

	public ResponseInfo(T result, int statusCode) {
		this.result = result;
		this.statusCode = statusCode;
	}
}
