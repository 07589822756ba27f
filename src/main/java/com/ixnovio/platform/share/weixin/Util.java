package com.ixnovio.platform.share.weixin;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for building WeChat share messages.
 */
public class Util {

	private Util() {
	}

	/**
	 * Encodes the bitmap as PNG bytes, e.g. for a message thumbnail, and recycles it when asked.
	 * A null bitmap (an image file that could not be decoded) gives null, so the message goes
	 * without a thumbnail.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
