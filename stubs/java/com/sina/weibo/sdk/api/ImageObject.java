// Stand-in for the Sina Weibo SDK's ImageObject: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject extends BaseMediaObject {
	public byte[] imageData;

	/**
	 * Copies the bitmap into imageData (null leaves no image).
	 */
	public void setImageObject(Bitmap bitmap) {
		imageData = toBytes(bitmap);
	}
}
