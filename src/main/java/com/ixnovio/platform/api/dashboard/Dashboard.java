package com.ixnovio.platform.api.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity.PAGE;
import com.ixnovio.platform.resource.KNPlatformResource;

/**
 * Opens the dashboard on one of its pages from the game's root activity, and shows or hides a
 * floating button over the game that opens it.
 */
public class Dashboard {

	/**
	 * Set on the intent of launchFeedbackPage; the customer-service page then opens on its support
	 * chat.
	 */
	public static final String EXTRA_FEEDBACK = "feedback";

	/**
	 * The floating button while it is shown; only touched on the UI thread.
	 */
	private static View dashboardButton;

	/**
	 * Opens the user profile.
	 */
	public static void launchUserProfile() {
		launch(PAGE.PROFILE, false);
	}

	/**
	 * Opens the recharge center.
	 */
	public static void launchRechargeCenter() {
		launch(PAGE.CHARGE, false);
	}

	/**
	 * Opens the customer-service page (FAQ and support chat).
	 */
	public static void launchCustomServiceChatRoom() {
		launch(PAGE.CSCHAT, false);
	}

	/**
	 * Opens the feedback page. The dashboard has no page of its own for feedback: the user writes to the
	 * platform in the support chat of the customer-service page, so that page is opened with its
	 * support tab selected instead of the FAQ.
	 */
	public static void launchFeedbackPage() {
		launch(PAGE.CSCHAT, true);
	}

	/**
	 * Opens the system message list.
	 */
	public static void launchSystemMessage() {
		launch(PAGE.NOTIFICATION, false);
	}

	/**
	 * Shows a floating button at the top left of the root activity that opens the user profile.
	 * Showing it again while it is shown does nothing.
	 */
	public static void showDashboardButton() {
		final Activity root = KNPlatform.getInstance().getRootActivity();
		root.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (dashboardButton != null) {
					// Still shown over this activity; a button left on an earlier root activity
					// is taken away first.
					if (dashboardButton.getContext() == root && dashboardButton.getParent() != null) {
						return;
					}
					removeDashboardButton();
				}

				float density = root.getResources().getDisplayMetrics().density;

				GradientDrawable background = new GradientDrawable();
				background.setColor(0xCC333333);
				background.setCornerRadius(20 * density);

				TextView button = new TextView(root);
				button.setText(KNPlatformResource.getInstance().getString(root, "k9_dashboard_button_text"));
				button.setTextColor(Color.WHITE);
				button.setGravity(Gravity.CENTER);
				button.setPadding((int) (14 * density), (int) (8 * density), (int) (14 * density), (int) (8 * density));
				button.setBackgroundDrawable(background);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						launchUserProfile();
					}
				});

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.TOP | Gravity.LEFT);
				params.leftMargin = (int) (8 * density);
				params.topMargin = (int) (8 * density);
				root.addContentView(button, params);

				dashboardButton = button;
			}
		});
	}

	/**
	 * Takes the floating button away; nothing happens when it is not shown.
	 */
	public static void hideDashboardButton() {
		KNPlatform.getInstance().getRootActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				removeDashboardButton();
			}
		});
	}

	private static void removeDashboardButton() {
		if (dashboardButton != null) {
			ViewGroup parent = (ViewGroup) dashboardButton.getParent();
			if (parent != null) {
				parent.removeView(dashboardButton);
			}
			dashboardButton = null;
		}
	}

	/**
	 * Starts the dashboard from the root activity, with the page's ordinal as the "page" extra.
	 */
	private static void launch(PAGE page, boolean feedback) {
		Activity root = KNPlatform.getInstance().getRootActivity();
		Intent intent = new Intent(root, KNPlatformDashboardActivity.class);
		intent.putExtra("page", page.ordinal());
		if (feedback) {
			intent.putExtra(EXTRA_FEEDBACK, true);
		}
		root.startActivity(intent);
	}
}
