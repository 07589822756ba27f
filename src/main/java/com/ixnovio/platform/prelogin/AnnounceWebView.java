/*
 * Builds the same pre-login announcement panel as the list-based version, but its content area is
 * a WebView that loads the given URL. The constructor measures the screen for orientation and
 * design-unit scale factors. createView then adds the title image, the web content and the button
 * row to a new frameBound. In the two-button layout, next always asks PreLoginController for the
 * update step. Finish or close ends the activity and calls the FINISH platform callback.
 */
package com.ixnovio.platform.prelogin;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNPlatformListener;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.resource.KNPlatformResource;

public class AnnounceWebView {

	private RelativeLayout frameBound;
	private RelativeLayout.LayoutParams frameBoundParams;
	private Activity context;
	private boolean isLandscape;
	private int width, height;
	private float scale_w, scale_h;
	private boolean isSkip;
	/**
	 * Created in addContent and shows the page at url.
	 */
	private WebView webview;
	private String url;

	public AnnounceWebView(Activity context, Handler handler, boolean isSkip,
			String url, int width, int height) {
		this.context = context;
		calculateSize(context);
		this.width = width;
		this.height = height;
		this.isSkip = isSkip;
		this.url=url;
	}

	/**
	 * Same orientation and scale rule as the list-based panel. Portrait example: 1080x1920 gives
	 * scale_w = 1080/640 = 1.6875 and scale_h = 1920/1136 ≈ 1.690.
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
	 * Must run before getFrameBound or getParams, which return null until then. The title, content
	 * and buttons are added in that order.
	 */
	public void createView(boolean isAsyncLogin) {

		frameBound = new RelativeLayout(context);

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
		int title_h = (int) (scale_h * 120);
		// Both sides of the title image scale by scale_h, so it keeps its 171:34 shape even when
		// the width and height ratios differ.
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
		noticeTitleTextParams.leftMargin = (int) (scale_w * 40);
		// The top margin is chosen so the image's bottom edge lands 100 design units down, inside
		// the 120-unit title band.
		noticeTitleTextParams.topMargin = (int) (scale_h * 100 - title_text_h);
		titleBar.addView(noticeTitleText, noticeTitleTextParams);
		frameBound.addView(titleBar, titleBoundParams);
	}

	public void addContent() {
		// The content box uses the same geometry as the list version: 35-unit side margins, a top
		// at 120 units, and 255 units held back for the title and buttons.
		int content_w = (int) (width - 70 * scale_w);
		int content_h = (int) (height - 255 * scale_h);
		RelativeLayout.LayoutParams webviewBoundParams = new RelativeLayout.LayoutParams(
				content_w, content_h);
		webviewBoundParams.topMargin = (int) (scale_h * 120);
		webviewBoundParams.leftMargin = (int) (35 * scale_w);
		webview = new WebView(context);
		webview.setVerticalScrollbarOverlay(true);
		webview.setHorizontalScrollbarOverlay(true);
		webview.setVerticalScrollBarEnabled(true);
		webview.setHorizontalScrollBarEnabled(false);
		// JavaScript is on and form data is not saved.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSaveFormData(false);

		WebSettings webSettings = webview.getSettings();

		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(true);
		// Wide viewport with overview mode lays the page out at its own viewport width and zooms
		// out to fit the box. Built-in zoom lets the user zoom back in.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webview.loadUrl(url);
		// With a client set and the override returning the default false, links tapped in the page
		// load inside this WebView instead of being handed to another app.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		frameBound.addView(webview, webviewBoundParams);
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
		// The row begins at height - 135 units, exactly where the content box (top 120, height -
		// 255) ends.
		button_boundParams.topMargin = (int) (height - scale_h * 135);

		if (isSkip) {
			// Two equal buttons with a 15-unit gap. Portrait example: width 1000 with scale_w
			// 1.6875 gives (1000 - 143.4) / 2 → 428 each, finish at 59, next at 428 + 84.4 → 512.
			int buttonWidth = (int) ((width - 85 * scale_w) / 2.0f);
			int buttonHeight = (int) (scale_h * 80);
			RelativeLayout.LayoutParams finishButtonParams = new RelativeLayout.LayoutParams(
					buttonWidth, buttonHeight);
			finishButtonParams.leftMargin = (int) (35 * scale_w);
			finishButtonParams.topMargin = (int) (15 * scale_h);
			Button finishButton = new Button(context);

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
					// Next always goes to the update step here; isAsyncLogin is only passed along,
					// and no handler message is sent.
					PreLoginController.getInstance().dispatchUpdate(isAsyncLogin);
				}
			});

			finishButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Finishes the activity, then calls the FINISH callback only if one is
					// registered.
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
