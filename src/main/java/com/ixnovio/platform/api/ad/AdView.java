/*
 * Shows the picture and page held by AdManager in a dialog over the root activity. Both values are
 * read on the caller's thread before anything is posted, so a dialog already queued keeps the ad
 * it was asked for even if AdManager changes later. The dialog holds a frame with the picture,
 * capped at 90% of the screen, and a close label in its top-right corner.
 */
package com.ixnovio.platform.api.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.ad.AdManager;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.resource.KNPlatformResource;

/**
 * Pops up the ad that AdManager keeps over the game's root activity.
 */
public class AdView {

	private static final String TAG = "AdView";

	/**
	 * Shows the ad at the center (0), top (1) or bottom (2) of the screen. A tap on the picture
	 * opens the ad's page; the close button just closes it. Nothing shows while no ad is loaded.
	 */
	public static void popupAd(final int position) {
		final Bitmap image = AdManager.getInstance().getImage();
		// With no picture there is nothing to show, so the page URL is not read either.
		if (image == null) {
			KLog.d(TAG, "no ad loaded");
			return;
		}
		final String url = AdManager.getInstance().getUrl();
		final Activity root = KNPlatform.getInstance().getRootActivity();

		// Dialogs and views must be built on the UI thread, and callers may be on any thread, so
		// everything from here on is posted there.
		root.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final Dialog dialog = new Dialog(root);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				// Scales dp values to pixels. At density 2.0, for example, the 12 dp corner radius
				// becomes 24 px and the 10 dp padding becomes 20 px.
				float density = root.getResources().getDisplayMetrics().density;
				FrameLayout frame = new FrameLayout(root);

				ImageView picture = new ImageView(root);
				// Adjusting the view bounds together with the two maximums shrinks the picture to
				// fit while keeping its aspect ratio. On a 1080 px wide screen the width is capped
				// at 972 px.
				picture.setAdjustViewBounds(true);
				picture.setMaxWidth((int) (root.getResources().getDisplayMetrics().widthPixels * 0.9f));
				picture.setMaxHeight((int) (root.getResources().getDisplayMetrics().heightPixels * 0.9f));
				picture.setImageBitmap(image);
				picture.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// An empty or null URL makes the tap only close the ad.
						dialog.dismiss();
						if (!TextUtils.isEmpty(url)) {
							try {
								root.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} catch (ActivityNotFoundException e) {
								KLog.w(TAG, "no activity for " + url);
							}
						}
					}
				});
				frame.addView(picture, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

				GradientDrawable closeBackground = new GradientDrawable();
				closeBackground.setColor(0xCC333333);
				closeBackground.setCornerRadius(12 * density);
				TextView close = new TextView(root);
				close.setText(KNPlatformResource.getInstance().getString(root, "k9_ad_close_text"));
				close.setTextColor(Color.WHITE);
				close.setPadding((int) (10 * density), (int) (4 * density), (int) (10 * density), (int) (4 * density));
				close.setBackgroundDrawable(closeBackground);
				close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				// FrameLayout draws its children in the order they are added, so the close label
				// lies over the picture's top-right corner, 4 dp in from the edges.
				FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.TOP | Gravity.RIGHT);
				closeParams.topMargin = (int) (4 * density);
				closeParams.rightMargin = (int) (4 * density);
				frame.addView(close, closeParams);

				dialog.setContentView(frame);
				Window window = dialog.getWindow();
				// A transparent window background drops the dialog's default frame, so only the
				// picture and the label show.
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				if (position == 1) {
					window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				} else if (position == 2) {
					window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				} else {
					window.setGravity(Gravity.CENTER);
				}
				// show() throws if the activity's window is already gone.
				try {
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
