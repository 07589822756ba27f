/*
 * Returns the MD5 digest of the given bytes as a 32-character lowercase hex string, or null if the
 * runtime has no MD5 provider.
 */
package com.ixnovio.platform.helper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes lowercase hex MD5 digests
 * 
 */
public class SigHelper {

	public static String MD5(byte[] convertme) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(convertme);
			byte[] digest = md.digest();

			String as = "";

			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xff turns a negative byte such as -1 into 255 ("ff"). Values below
				// 16 give only one digit, so the loop pads them: 10 becomes "0a".
				String s = Integer.toHexString(digest[i] & 0xff);
				if (s.length() < 2) {
					for (int k = 0; k < 2 - s.length(); k++) {
						s = "0" + s;
					}
				}
				as = as + s;
			}

			return as;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}
}
