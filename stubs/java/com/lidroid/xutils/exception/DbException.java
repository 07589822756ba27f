// Stand-in for xUtils' DbException: a small working replacement for the part the game download uses.
package com.lidroid.xutils.exception;

/**
 * Storing or reading the download records failed.
 */
public class DbException extends Exception {
	private static final long serialVersionUID = 1L;

	public DbException(String message) {
		super(message);
	}

	public DbException(Throwable cause) {
		super(cause);
	}

	public DbException(String message, Throwable cause) {
		super(message, cause);
	}
}
