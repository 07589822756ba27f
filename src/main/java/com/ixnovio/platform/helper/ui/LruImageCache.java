/*
 * Shares one LruCache of bitmaps, keyed by URL, through getInstance. Its budget is measured in
 * bytes, an eighth of the maximum heap.
 */
package com.ixnovio.platform.helper.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * One in-memory image cache for every ImageLoader, holding up to an eighth of the heap.
 */
public class LruImageCache implements ImageLoader.ImageCache {

	private static LruImageCache instance;

	private final LruCache<String, Bitmap> cache;

	private LruImageCache() {
		// maxMemory is in bytes, so a 256 MB heap gives a 32 MB cache.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are counted in bytes to match maxSize. Without this override, each entry
				// would count as 1.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized LruImageCache getInstance() {
		if (instance == null) {
			instance = new LruImageCache();
		}
		return instance;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}
