package com.ixnovio.platform.helper.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovio.platform.resource.KNPlatformResource;

/**
 * A message with one or two buttons. With two buttons, first and second are their labels; with one,
 * first is its label and second is not shown. A click dismisses the dialog, then calls onFirst or
 * onSecond, which callers override. Back does not close it.
 */
public class CommonDialog extends Dialog {

	public CommonDialog(Context context, String first, String second, String content,
			boolean twoButtons) {
		super(context, KNPlatformResource.getInstance().getStyleResourceId(context, "CommonDialog"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 640 design units across the short side of the screen.
		float scale = Math.min(dm.widthPixels, dm.heightPixels) / 640f;
		int padding = (int) (30 * scale);
		int buttonH = (int) (80 * scale);

		LinearLayout frame = new LinearLayout(context);
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.setPadding(padding, padding, padding, padding);
		frame.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true,
				10 * scale, UIUtils.CN_BG_WHITE, UIUtils.LINE_COLOR, UIUtils.STROKE_WIDTH));

		TextView text = new TextView(context);
		text.setText(content);
		text.setTextColor(UIUtils.TEXT_SOLID_COLOR);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (UIUtils.MEDIUM_TEXT_SIZE * scale));
		text.setGravity(Gravity.CENTER);
		text.setPadding(0, 0, 0, padding);
		frame.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.addView(button(context, first, true, scale, buttonH),
				new LinearLayout.LayoutParams(0, buttonH, 1));
		if (twoButtons) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, buttonH, 1);
			params.leftMargin = padding;
			buttons.addView(button(context, second, false, scale, buttonH), params);
		}
		frame.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				buttonH));

		setContentView(frame, new FrameLayout.LayoutParams((int) (500 * scale),
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	private TextView button(Context context, String label, final boolean first, float scale, int height) {
		TextView button = new TextView(context);
		button.setText(label);
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (UIUtils.MEDIUM_TEXT_SIZE * scale));
		button.setGravity(Gravity.CENTER);
		button.setBackgroundDrawable(UIUtils.getGreenButton(context, (int) (200 * scale), height));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (first) {
					onFirst();
				} else {
					onSecond();
				}
			}
		});
		return button;
	}

	/** Called after the first (or only) button closed the dialog. */
	public void onFirst() {
	}

	/** Called after the second button closed the dialog. */
	public void onSecond() {
	}

	public interface CommonDialogCallback {
		void callback();
	}

	public interface OnRetryCallback {
		void onRetry();
	}

	/** The request got no answer: tells the player that the network failed. */
	public static void onRequsetError(Activity activity) {
		show(activity, string(activity, "k9_retry_by_network_error"), null, false);
	}

	/** The answer could not be understood. */
	public static void onServerError(Activity activity) {
		show(activity, string(activity, "k9_openapi_unknown_response"), null, false);
	}

	/** Shows the server's message. */
	public static void onErrorCode(Activity activity, String msg) {
		show(activity, msg, null, false);
	}

	/** Shows msg; OK runs callback on the UI thread. */
	public static void onErrorCodeWithCallback(Activity activity, String msg,
			final CommonDialogCallback callback, boolean cancelable) {
		show(activity, msg, new Runnable() {
			@Override
			public void run() {
				callback.callback();
			}
		}, cancelable);
	}

	/** Shows msg; OK runs callback on the UI thread. */
	public static void onErrorCodeWithCallback(Activity activity, String msg,
			final OnRetryCallback callback, boolean cancelable) {
		show(activity, msg, new Runnable() {
			@Override
			public void run() {
				callback.onRetry();
			}
		}, cancelable);
	}

	private static String string(Activity activity, String name) {
		return KNPlatformResource.getInstance().getString(activity, name);
	}

	/** Builds and shows a one-button dialog on the UI thread, unless the activity is finishing. */
	private static void show(final Activity activity, final String msg, final Runnable onOk,
			final boolean cancelable) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				CommonDialog dialog = new CommonDialog(activity,
						string(activity, "k9_common_dialog_ok_text"), "", msg, false) {
					@Override
					public void onFirst() {
						if (onOk != null) {
							onOk.run();
						}
					}
				};
				dialog.setCancelable(cancelable);
				dialog.show();
			}
		});
	}
}
