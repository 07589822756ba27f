package com.ixnovio.platform.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Looks the SDK's resources up by name in the package of the context given (the SDK ships no R
 * class). A missing name gives 0 for ids, null for a drawable and "" for a string.
 */
public class KNPlatformResource {

	private static KNPlatformResource instance;

	private KNPlatformResource() {
	}

	public static synchronized KNPlatformResource getInstance() {
		if (instance == null) {
			instance = new KNPlatformResource();
		}
		return instance;
	}

	private int getId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public String getString(Context context, String name) {
		int id = getId(context, name, "string");
		return id == 0 ? "" : context.getString(id);
	}

	public int getDrawableResourceId(Context context, String name) {
		return getId(context, name, "drawable");
	}

	public Drawable getDrawable(Context context, String name) {
		int id = getDrawableResourceId(context, name);
		return id == 0 ? null : context.getResources().getDrawable(id);
	}

	public int getAnimationResourceId(Context context, String name) {
		return getId(context, name, "anim");
	}

	/**
	 * Dotted names such as "Theme.CommonDialog" are tried as written, then with '_' for '.'.
	 */
	public int getStyleResourceId(Context context, String name) {
		int id = getId(context, name, "style");
		return id != 0 ? id : getId(context, name.replace('.', '_'), "style");
	}
}
