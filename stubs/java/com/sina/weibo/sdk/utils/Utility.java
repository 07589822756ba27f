// Stand-in for the Sina Weibo SDK's Utility: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

	private Utility() {
	}

	/**
	 * A new random identifier for a shared object.
	 */
	public static String generateGUID() {
		return UUID.randomUUID().toString();
	}
}
