package com.ixnovio.platform.helper.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.helper.PreferenceUtils;

/**
 * Colours, text sizes and drawables shared by the views that are built in code. Text sizes are in
 * design pixels on the 640-unit grid; callers multiply them by their scale.
 */
public class UIUtils {

	public static final int BG_WHITE = Color.WHITE;
	public static final int BG_GRAY = 0xFFEEEEEE;
	public static final int BG_GREEN = 0xFF52B84C;
	public static final int BG_YELLOW = 0xFFFFF2C2;
	public static final int CN_BG_WHITE = 0xFFFFFFFF;
	public static final int CN_BG_GRAY = 0xFFF2F2F2;
	public static final int HINT_COLOR = 0xFF999999;
	public static final int LINE_COLOR = 0xFFDDDDDD;
	public static final int TEXT_COLOR = 0xFF777777;
	public static final int TEXT_SOLID_COLOR = 0xFF333333;
	public static final int TEXT_YELLOW_COLOR = 0xFFFFC600;

	public static final int SMALL_TEXT_SIZE = 22;
	public static final int MEDIUM_TEXT_SIZE = 28;
	public static final int LARGE_TEXT_SIZE = 36;
	public static final int BUTTON_TEXT_SIZE = 32;
	/** Text size of the login edit boxes as a fraction of the frame width. */
	public static final float EDIT_TEXT_SIZE_RATE = 0.045f;
	/** Border width in pixels; also the height of divider lines. */
	public static final int STROKE_WIDTH = 2;

	/**
	 * A rectangle whose flagged corners (top-left, top-right, bottom-right, bottom-left) are rounded
	 * by radius, filled with fillColor and outlined with strokeColor.
	 */
	public static Drawable getRoundCornerBackground(boolean topLeft, boolean topRight,
			boolean bottomRight, boolean bottomLeft, float radius, int fillColor,
			int strokeColor, int strokeWidth) {
		float tl = topLeft ? radius : 0, tr = topRight ? radius : 0;
		float br = bottomRight ? radius : 0, bl = bottomLeft ? radius : 0;
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadii(new float[] { tl, tl, tr, tr, br, br, bl, bl });
		drawable.setColor(fillColor);
		drawable.setStroke(strokeWidth, strokeColor);
		return drawable;
	}

	/**
	 * A green rounded button background that darkens while pressed.
	 */
	public static Drawable getGreenButton(Context context, int width, int height) {
		float radius = Math.min(width, height) / 8f;
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed },
				getRoundCornerBackground(true, true, true, true, radius, 0xFF3E9639, 0xFF3E9639, 0));
		drawable.addState(new int[] {},
				getRoundCornerBackground(true, true, true, true, radius, BG_GREEN, BG_GREEN, 0));
		return drawable;
	}

	/**
	 * Fades view from one alpha to another; the end value stays after the animation.
	 */
	public static void runAlphaAnimation(View view, float from, float to, long durationMillis,
			Animation.AnimationListener listener) {
		AlphaAnimation animation = new AlphaAnimation(from, to);
		animation.setDuration(durationMillis);
		animation.setFillAfter(true);
		if (listener != null) {
			animation.setAnimationListener(listener);
		}
		view.startAnimation(animation);
	}

	/**
	 * Shows the message of the last successful login (pref "message") on the root activity.
	 */
	public static void showToast() {
		final Activity activity = KNPlatform.getInstance().getRootActivity();
		if (activity == null) {
			return;
		}
		final String message = PreferenceUtils.loadString(activity, PreferenceUtils.PREFS_MESSAGE, "");
		if (TextUtils.isEmpty(message)) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Scales bitmap to width x height and rotates it by degrees.
	 */
	public static Bitmap zoomAndRotateImageBySize(Bitmap bitmap, int width, int height, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postScale(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
