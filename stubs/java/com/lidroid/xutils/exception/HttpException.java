// Stand-in for xUtils' HttpException: a small working replacement for the part the game download uses.
package com.lidroid.xutils.exception;

/**
 * A failed HTTP request: the server answered with an error, or the request failed before or while
 * reading (network, file).
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
