package com.ixnovio.platform.helper;

/**
 * Compares dotted version names such as "3.9.16".
 */
public class VersionHelper {

	/**
	 * Returns 1, 0 or -1 as version a is lower than, equal to or higher than b, so 0 or -1 means
	 * a is at least b (the billing check asks this of the Play Store's version). Segments are
	 * compared as numbers, from the left; a missing segment counts as 0 and only a segment's
	 * leading digits count, so "4.1.31-all" equals "4.1.31".
	 */
	public static int compareKey(String a, String b) {
		String[] left = a.split("\\.");
		String[] right = b.split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			long l = i < left.length ? number(left[i]) : 0;
			long r = i < right.length ? number(right[i]) : 0;
			if (l != r) {
				return l < r ? 1 : -1;
			}
		}
		return 0;
	}

	private static long number(String segment) {
		int end = 0;
		while (end < segment.length() && end < 18 && Character.isDigit(segment.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Long.parseLong(segment.substring(0, end));
	}
}
