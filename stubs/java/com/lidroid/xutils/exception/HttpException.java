// Stand-in for xUtils' HttpException: a small working replacement for the part the game download uses.
package com.lidroid.xutils.exception;

/**
 * A failed HTTP request. The code is the HTTP status when the server answered with an error, 0
 * when the request failed before or while reading (network, file).
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int exceptionCode;

	public HttpException(int exceptionCode, String message) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable cause) {
		super(cause);
		this.exceptionCode = 0;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
