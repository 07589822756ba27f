package com.ixnovio.platform.helper.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds button backgrounds from drawable resources scaled to the button's size.
 */
public class StatefulView {

	private final Context context;

	public StatefulView(Context context) {
		this.context = context;
	}

	/**
	 * resIds[0] is the normal image, resIds[1] the pressed one and resIds[2] the focused one. A
	 * resource that cannot be decoded leaves its state out.
	 */
	public StateListDrawable setbg(Integer[] resIds, int width, int height) {
		StateListDrawable drawable = new StateListDrawable();
		addState(drawable, new int[] { android.R.attr.state_pressed }, resIds[1], width, height);
		addState(drawable, new int[] { android.R.attr.state_focused }, resIds[2], width, height);
		addState(drawable, new int[] {}, resIds[0], width, height);
		return drawable;
	}

	private void addState(StateListDrawable drawable, int[] state, int resId, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		if (bitmap != null) {
			Drawable scaled = new BitmapDrawable(context.getResources(),
					Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), Math.max(height, 1), true));
			drawable.addState(state, scaled);
		}
	}
}
