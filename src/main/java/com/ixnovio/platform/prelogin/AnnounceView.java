/*
 * Builds a fixed-size announcement panel shown before login: a rounded background, a title image,
 * a list holding one title-and-text item, and a bottom button row. The constructor measures the
 * screen to set the orientation and the scale factors that turn design units into pixels.
 * createView must run before getFrameBound or getParams, which return null until then. It adds the
 * title, content and buttons to frameBound in that order. With isSkip, the row holds finish and
 * next buttons; otherwise it holds a single close button. Finish or close ends the activity and
 * calls the FINISH platform callback.
 */
package com.ixnovio.platform.prelogin;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNPlatformListener;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.resource.KNPlatformResource;

import java.util.ArrayList;
import java.util.List;

public class AnnounceView {
	/**
	 * Root panel and its layout params; both stay null until createView runs.
	 */
	private RelativeLayout frameBound;
	private RelativeLayout.LayoutParams frameBoundParams;
	private Handler handler;
	private Activity context;
	private boolean isLandscape;
	private int width, height;
	private float scale_w, scale_h;
	/**
	 * Chooses the two-button row (finish and next) over a single close button.
	 */
	private boolean isSkip;
	private String title;
	private String content;

	private RelativeLayout rootBound;
	private ListView updateTextList;

	public AnnounceView(Activity context, Handler handler, boolean isSkip,
			String title, String content, int width, int height) {
		this.context = context;
		calculateSize(context);
		this.handler = handler;
		this.width = width;
		this.height = height;
		this.isSkip = isSkip;
		this.title = title;
		this.content = content;
	}

	/**
	 * Landscape only when height is strictly smaller than width, so a square screen counts as
	 * portrait. Example: a 1920x1080 display is landscape, giving scale_w = 1920/1136 ≈ 1.690 and
	 * scale_h = 1080/640 = 1.6875. Every design-unit size below is multiplied by one of these.
	 */
	public void calculateSize(Activity context) {
		DisplayMetrics dm = new DisplayMetrics();

		context.getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (dm.heightPixels < dm.widthPixels) {
			this.isLandscape = true;
		} else {
			this.isLandscape = false;
		}

		int displayWidth = dm.widthPixels;
		int displayHeight = dm.heightPixels;
		// layout is designed for a 1136x640 (landscape) / 640x1136 (portrait) screen
		if (isLandscape) {
			this.scale_w = displayWidth / 1136.0f;
			this.scale_h = displayHeight / 640.0f;
		} else {
			this.scale_w = displayWidth / 640.0f;
			this.scale_h = displayHeight / 1136.0f;
		}
	}

	public RelativeLayout getFrameBound() {
		return frameBound;
	}

	public RelativeLayout.LayoutParams getParams() {
		return frameBoundParams;
	}

	/**
	 * Each call builds a new frameBound, so getFrameBound returns the latest panel. The children
	 * are added in the order they are stacked: title, list, buttons.
	 */
	public void createView(boolean isAsyncLogin) {

		frameBound = new RelativeLayout(context);

		// The panel takes the caller's pixel width and height as given, unscaled, and every child
		// is positioned against these.
		frameBoundParams = new RelativeLayout.LayoutParams(width, height);
		frameBound.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true,
				true, true, true, 10.0f,
				KNInitConfiguration.bgColor,
				KNInitConfiguration.bgColor,
				UIUtils.STROKE_WIDTH));
		frameBoundParams.leftMargin = 0;
		frameBoundParams.topMargin = 0;

		addTitleBar();
		addContent();
		addButtons(isAsyncLogin);
	}

	public void addTitleBar() {
		int title_w = width;
		// The title band is 120 design units tall, matching the list's top margin, so the list
		// starts right below it.
		int title_h = (int) (scale_h * 120);
		int title_bround_h = (int) (60 * scale_h);
		int titlewidth = (int) (title_bround_h * 19 / 6.0f);
		int title_text_w = (int) (scale_h * 171);
		int title_text_h = (int) (scale_h * 34);

		RelativeLayout titleBar = new RelativeLayout(context);
		RelativeLayout.LayoutParams titleBoundParams = new RelativeLayout.LayoutParams(
				title_w, title_h);

		// 公告标题
		ImageView noticeTitleText = new ImageView(context);
		noticeTitleText.setImageResource(KNPlatformResource.getInstance()
				.getDrawableResourceId(context, "k9_notice_title"));
		RelativeLayout.LayoutParams noticeTitleTextParams = new RelativeLayout.LayoutParams(
				title_text_w, title_text_h);
		// Places the image so its bottom edge sits 100 units down. With scale_h 1.6875: height 57,
		// top margin 168.75 - 57 → 111, bottom at 168.
		noticeTitleTextParams.topMargin = (int) (scale_h * 100 - title_text_h);
		noticeTitleTextParams.leftMargin = (int) (scale_w * 40);
		titleBar.addView(noticeTitleText, noticeTitleTextParams);

		frameBound.addView(titleBar, titleBoundParams);
	}

	public void addContent() {
		// Leaves 35 units on each side. Vertically, the list starts at 120 units and gives up 255
		// units in total for the title and buttons. Example: height 900 with scale_h 1.6875 gives
		// 900 - 430.3 → 469 tall and top 202, ending at 671, just above the button row at 672.
		int content_w = (int) (width - 70 * scale_w);
		int content_h = (int) (height - 255 * scale_h);
		RelativeLayout.LayoutParams textboundParams = new RelativeLayout.LayoutParams(
				content_w, content_h);
		textboundParams.topMargin = (int) (scale_h * 120);
		textboundParams.leftMargin = (int) (35 * scale_w);

		updateTextList = new ListView(context);

		RelativeLayout headerView = new RelativeLayout(context);
		AbsListView.LayoutParams headerViewParams = new AbsListView.LayoutParams(
				content_w, (int) (scale_h * 20));
		headerView.setLayoutParams(headerViewParams);

		RelativeLayout footerView = new RelativeLayout(context);
		AbsListView.LayoutParams footerViewParams = new AbsListView.LayoutParams(
				content_w, (int) (scale_h * 20));
		footerView.setLayoutParams(footerViewParams);

		// The adapter gets a single item carrying both the title and the content.
		UpdateModel model = new UpdateModel();
		model.setText(content);
		model.setTitle(title);
		List<UpdateModel> models = new ArrayList<UpdateModel>();
		models.add(model);

		UpdateAdapter updateAdapter = new UpdateAdapter(context, models,
				isLandscape, content_w, content_h, scale_w, scale_h);
		updateTextList.setAdapter(updateAdapter);

		// A transparent divider, selector and cache color hint remove list separators and the tap
		// highlight, so the one item reads as plain text on the panel background.
		updateTextList.setDivider(new ColorDrawable(0));
		updateTextList.setDividerHeight(0);
		updateTextList.setCacheColorHint(0);
		updateTextList.setSelector(new ColorDrawable(0));
		updateTextList.setVerticalScrollBarEnabled(false);
		updateTextList.setHorizontalScrollBarEnabled(false);
		frameBound.addView(updateTextList, textboundParams);
	}

	public void addButtons(boolean isAsyncLogin) {
		int bottom_w = width;
		int bottom_h = (int) (scale_h * 120);
		int button_width = (int) (scale_h * 39);
		if (!isLandscape) {
			button_width = (int) (scale_w * 39);
		}
		RelativeLayout button_bround = new RelativeLayout(context);
		RelativeLayout.LayoutParams button_boundParams = new RelativeLayout.LayoutParams(
				bottom_w, bottom_h);
		button_boundParams.leftMargin = 0;
		// The row starts 135 units above the panel bottom, which is where the list ends. The
		// buttons sit 15 units into it and are 80 tall.
		button_boundParams.topMargin = (int) (height - scale_h * 135);

		if (isSkip) {
			// Two equal buttons share the width minus 85 units: 35 left margin, 15 gap, 35 right.
			// Example: width 1000 with scale_w 1.690 gives (1000 - 143.7) / 2 → 428 each, finish
			// at 59, next at 428 + 84.5 → 512, ending at 940.
			int buttonWidth = (int) ((width - 85 * scale_w) / 2.0f);
			int buttonHeight = (int) (scale_h * 80);
			RelativeLayout.LayoutParams finishButtonParams = new RelativeLayout.LayoutParams(
					buttonWidth, buttonHeight);
			finishButtonParams.leftMargin = (int) (35 * scale_w);
			finishButtonParams.topMargin = (int) (15 * scale_h);
			Button finishButton = new Button(context);

			// The drawable name picks the orientation variant; portrait images use the _portrait
			// suffix.
			if (isLandscape) {
				finishButton.setBackgroundResource(KNPlatformResource
						.getInstance().getDrawableResourceId(context,
								"k9_notice_finish_button"));
			} else {
				finishButton.setBackgroundResource(KNPlatformResource
						.getInstance().getDrawableResourceId(context,
								"k9_notice_finish_button_portrait"));
			}
			button_bround.addView(finishButton, finishButtonParams);

			buttonWidth = (int) ((width - 85 * scale_w) / 2.0f);
			buttonHeight = (int) (scale_h * 80);
			RelativeLayout.LayoutParams nextButtonParams = new RelativeLayout.LayoutParams(
					buttonWidth, buttonHeight);
			nextButtonParams.leftMargin = (int) (buttonWidth + 50 * scale_w);
			nextButtonParams.topMargin = (int) (15 * scale_h);

			Button nextButton = new Button(context);
			if (isLandscape) {
				nextButton.setBackgroundResource(KNPlatformResource
						.getInstance().getDrawableResourceId(context,
								"k9_notice_next_button"));
			} else {
				nextButton.setBackgroundResource(KNPlatformResource
						.getInstance().getDrawableResourceId(context,
								"k9_notice_next_button_portrait"));
			}
			button_bround.addView(nextButton, nextButtonParams);
			frameBound.addView(button_bround, button_boundParams);

			nextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// An async login gets message 0; otherwise the update check follows, as in
					// AnnounceWebView.
					if (isAsyncLogin) {
						handler.sendEmptyMessage(PreLoginDialog.DISMISS_DIALOG);
					} else {
						PreLoginController.getInstance().dispatchUpdate(isAsyncLogin);
					}
				}
			});

			finishButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Finishes the hosting activity first, then tells the game through the FINISH
					// callback if one is registered. With none registered, only the activity
					// closes.
					context.finish();

					KNPlatformListener.PlatformCallback callback = KNPlatformListener
							.getInstance()
							.getPlatformCallback(
									KNPlatformListener.TYPE.FINISH);
					if (callback != null) {
						callback.finishGame();
					}

				}
			});
		} else {
			// The single close button spans the content width, 35 units in from each side.
			int buttonWidth = (int) (width - 70 * scale_w);
			int buttonHeight = (int) (scale_h * 80);
			RelativeLayout.LayoutParams finishButtonParams = new RelativeLayout.LayoutParams(
					buttonWidth, buttonHeight);
			finishButtonParams.leftMargin = (int) (35 * scale_w);
			finishButtonParams.topMargin = (int) (15 * scale_h);
			Button finishButton = new Button(context);
			if (isLandscape) {
				finishButton.setBackgroundResource(KNPlatformResource
						.getInstance().getDrawableResourceId(context,
								"k9_notice_close_button"));
			} else {
				finishButton.setBackgroundResource(KNPlatformResource
						.getInstance().getDrawableResourceId(context,
								"k9_notice_close_button_portrait"));
			}

			button_bround.addView(finishButton, finishButtonParams);
			frameBound.addView(button_bround, button_boundParams);

			finishButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Same shutdown order as the finish button in the two-button layout.
					context.finish();
					KNPlatformListener.PlatformCallback callback = KNPlatformListener
							.getInstance()
							.getPlatformCallback(
									KNPlatformListener.TYPE.FINISH);
					if (callback != null) {
						callback.finishGame();
					}
				}
			});
		}
	}
}
