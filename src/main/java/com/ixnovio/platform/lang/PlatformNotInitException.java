package com.ixnovio.platform.lang;

/**
 * Thrown when a platform call needs KNPlatform.init or a login that has not happened yet.
 */
public class PlatformNotInitException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PlatformNotInitException() {
		super();
	}

	public PlatformNotInitException(String message) {
		super(message);
	}
}
