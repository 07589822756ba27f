/*
 * Shows one pre-login panel at a time (retry, update text, update web page, announcement text or
 * announcement web page) in a fullscreen dialog that the back key cannot close. Sizes come from
 * the screen measured against a 1136x640 landscape or 640x1136 portrait reference, and the same
 * panel width and height are handed to every panel view. Each panel gets innerHandler, which turns
 * its DO_RETRY into the login activity's DO_RETRY and its DISMISS_DIALOG into dismissing this
 * dialog. The show methods swap the panel inside a centred container that onCreate builds, so
 * show() must run before them.
 */
package com.ixnovio.platform.prelogin;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ixnovio.platform.login.KNPlatformLoginActivity;
import com.ixnovio.platform.resource.KNPlatformResource;

public class PreLoginDialog extends Dialog {

	/**
	 * Screen-sized root that becomes the dialog content; content inside it is the centred slot
	 * holding the current panel.
	 */
	private RelativeLayout frameBound;
	private RelativeLayout content;
	private int width;
	private int height;
	private int width_;
	private int height_;
	private Activity context;

	private RetryView retryView;
	private UpdateView updateView;
	private UpdateWebView updateWebView;
	private AnnounceView announceView;
	private AnnounceWebView announceWebView;
	private boolean isLandscape;
	private float scale_w;
	private float scale_h;
	private Handler innerHandler;
	private RelativeLayout.LayoutParams frameBoundParams;

	public static final int DISMISS_DIALOG = 0;
	public static final int DO_RETRY = 1;

	/**
	 * Measures only once, while width_ is still 0. Example: a 1920x1080 landscape screen gives
	 * scale_w 1920/1136 ≈ 1.690 and scale_h 1080/640 = 1.6875.
	 */
	public void calculateSize(Activity context){
		if(width_ == 0){
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			isLandscape = dm.heightPixels < dm.widthPixels;
			width_ = dm.widthPixels;
			height_ = dm.heightPixels;
			scale_w = isLandscape ? (float) width_ / 1136 : (float) width_ / 640;
			scale_h = isLandscape ? (float) height_ / 640 : (float) height_ / 1136;
		}
	}
	
	public PreLoginDialog(final Activity context, final Handler handler) {
		super(context, KNPlatformResource.getInstance().getStyleResourceId(context, "CommonDialog"));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		calculateSize(context);
		// Back and outside taps do nothing; the dialog closes on DISMISS_DIALOG from a panel or a
		// direct dismiss() call.
		this.setCancelable(false);
		this.context = context;
		innerHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case DO_RETRY:
					handler.sendEmptyMessage(KNPlatformLoginActivity.DO_RETRY);
					break;
				case DISMISS_DIALOG:
					PreLoginDialog.this.dismiss();
					break;
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Panel is 750x600 reference units in landscape and 600x750 in portrait; with the
		// 1920x1080 example this gives 1267x1012 pixels after truncation.
		width = isLandscape ? (int) (scale_w * 750) : (int) (scale_w * 600);
		height = isLandscape ? (int) (scale_h * 600) : (int) (scale_h * 750);

		frameBound = new RelativeLayout(context);
		frameBoundParams = new RelativeLayout.LayoutParams(width, height);

		boolean fullscreenMode = (context.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;

		Rect rect = new Rect();
		context.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// The status-bar offset from the visible frame is used only when the host activity is not
		// fullscreen.
		int top = fullscreenMode ? 0 : rect.top;

		int x_ = (int) ((width_ - width) / (float) 2);
		int y_ = (int) ((context.getWindow().getDecorView().getMeasuredHeight() - top - height) / (float) 2);

		frameBoundParams.leftMargin = x_;
		frameBoundParams.topMargin = y_;

		//使用RelativeLayout用來添加一个布局,内容应该为居中布局,使用RelativeLayout实现
		content = new RelativeLayout(context);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(width, height);
		contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		contentParams.addRule(RelativeLayout.CENTER_VERTICAL);
		frameBound.addView(content, contentParams);
		
	}

	public void showUpdateWebView(boolean isForce, String url, boolean isAsyncLogin) {
		// Each panel is built on the first call only; later calls show the cached view as first
		// built, whatever arguments they pass.
		if (updateWebView == null) {
			updateWebView = new UpdateWebView(context, innerHandler, isForce, url, width, height);
			updateWebView.createView(isAsyncLogin);
		}
		setContentView(updateWebView.getFrameBound(), updateWebView.getParams());
	}
	
	public void showUpdateView(boolean isForce, String text, boolean isAsyncLogin) {
		if (updateView == null) {
			updateView = new UpdateView(context, innerHandler, isForce, text, width, height, isAsyncLogin);
			updateView.createView(isAsyncLogin);
		}
		setContentView(updateView.getFrameBound(),updateView.getParams());
	}

	public void showRetryView() {
		if (retryView == null) {
			retryView = new RetryView(context, innerHandler, width, height);
			retryView.createView();
		}
		setContentView(retryView.getFrameBound(), retryView.getParams());
	}

	public void showAnnounceView(boolean isSkip, String title, String content, boolean isAsyncLogin) {
		if (announceView == null) {
			announceView = new AnnounceView(context, innerHandler, isSkip, title, content, width, height);
			announceView.createView(isAsyncLogin);
		}
		setContentView(announceView.getFrameBound(), announceView.getParams());
	}

	public void showAnnounceWebView(boolean isSkip, String url, boolean isAsyncLogin) {
		if (announceWebView == null) {
			announceWebView = new AnnounceWebView(context, innerHandler, isSkip, url, width, height);
			announceWebView.createView(isAsyncLogin);
		}
		setContentView(announceWebView.getFrameBound(), announceWebView.getParams());
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// A null view keeps the current panel and only re-sets the frame; content is null until
		// onCreate, so this needs the dialog shown first.
		if (view != null) {
			content.removeAllViews();
			content.addView(view, params);
		}
		super.setContentView(frameBound, new RelativeLayout.LayoutParams(width_, height_));
	}
}
