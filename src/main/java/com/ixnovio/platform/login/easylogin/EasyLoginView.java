/*
 * Builds a square login-info panel that shows the account and password given to the constructor
 * under a warning line with an icon, plus a button that asks the handler to dismiss the dialog.
 * createView must run before getFrameBound or getParams return anything other than null. It sizes
 * the frame from the screen's shorter side, then places every child at fixed fractions of that
 * size. The caller adds the returned frame to its own layout using the returned params.
 */
package com.ixnovio.platform.login.easylogin;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.KNPlatformLoginActivity;
import com.ixnovio.platform.login.KNPlatformLoginDialog;
import com.ixnovio.platform.resource.KNPlatformResource;

public class EasyLoginView {
	private KNPlatformLoginActivity context;
	private Handler handler;
	private int width_ = 0;
	private int height_ = 0;

	private RelativeLayout frameBound;
	private RelativeLayout.LayoutParams frameBoundParams;

	private int screenWidth;
	private double MAX_FRAME_WIDTH_RATE = 0.9375;
	private String account, pwd;

	/**
	 * Only stores references; no view exists until createView is called.
	 */
	public EasyLoginView(KNPlatformLoginActivity context, Handler handler, String account, String pwd) {
		super();
		this.context = context;
		this.handler = handler;
		this.account = account;
		this.pwd = pwd;
	}

	public RelativeLayout getFrameBound() {
		return frameBound;
	}

	public RelativeLayout.LayoutParams getParams() {
		return frameBoundParams;
	}

	/**
	 * Order matters: calculateSize sets width_ and height_, and every child size and margin below,
	 * as well as the frame params, is derived from them.
	 */
	public void createView() {

		calculateSize();

		frameBound = new RelativeLayout(context);
		frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);

		// Rounded background with a radius of 10 on all four corners, using the configured
		// background colour for both fill and stroke.
		frameBound.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true,
				true, true, 10.0f, KNInitConfiguration.bgColor,
				KNInitConfiguration.bgColor, UIUtils.STROKE_WIDTH));

		// The visible display frame's top is treated as the status bar height unless the window is
		// fullscreen, where it is taken as 0.
		boolean fullScreen = false;
		final int flag = context.getWindow().getAttributes().flags;
		if ((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
			fullScreen = true;
		}
		Rect rect = new Rect();
		View view = context.getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);
		final int statusBarHeight = fullScreen ? 0 : rect.top;

		// The left margin is one twentieth of the frame width, for example 50 for a 1012-pixel
		// frame (50.6 truncated).
		int x_ = (int)(width_/20.0f);
		// Centres the frame vertically in the decor view's measured height after removing the
		// status bar. Before the decor view has been measured its measured height is 0, so the
		// result depends on when this runs.
		int y_ = (context.getWindow().getDecorView().getMeasuredHeight() - statusBarHeight - height_) / 2;

		frameBoundParams.leftMargin = x_;
		frameBoundParams.topMargin = y_;

		addUserInfoBox();
		addButton();
	}

	/**
	 * The child heights fill the container exactly: warning 16/120, its bottom margin 2/120, two
	 * labels at 12/120 each and two values at 13/120 each, which sum to 68/120, the 17/30 used for
	 * container_h.
	 */
	private void addUserInfoBox() {
		int width = (int)(width_*14/15.0f);
		int container_h = (int)(height_*17/30.0f);
		int uname_lh = (int)(height_/10.0f);
		int uname_h = (int)(height_*13/120.0f);
		int pwd_lh = (int)(height_/10.0f);
		int pwd_h = (int)(height_*13/120.0f);
		int warn_h = (int)(height_*2/15.0f);
		int padding_l = (int)(width_/30.0f);
		int image_w = (int)(width_*29/600.0f),image_h = image_w,image_p = (int)(width_/30.0f);

		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, container_h);
		containerParams.topMargin = (int)(height_*3/30.0f);
		containerParams.leftMargin = (int)(width_/30.0f);
		LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(containerParams);
		container.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams warnParams = new LinearLayout.LayoutParams(width, warn_h);
		warnParams.bottomMargin = (int)(height_/60.0f);
		TextView warn = new TextView(context);
		warn.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		// setCompoundDrawables uses the drawable's existing bounds, so setBounds must come first
		// or the icon will not show at the intended size.
		Drawable warningDrawable = KNPlatformResource.getInstance().getDrawable(context, "k9_login_warn_icon");
		warningDrawable.setBounds(0,0,image_w,image_h);
		warn.setCompoundDrawables(warningDrawable, null, null, null);
		warn.setCompoundDrawablePadding(image_p);
		// Text sizes are in pixels and scale with the frame as width_/640. With a 1012-pixel frame
		// each base size is multiplied by about 1.58.
		warn.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(UIUtils.SMALL_TEXT_SIZE*width_/640.0f));
		warn.setTextColor(UIUtils.TEXT_SOLID_COLOR);
		warn.setText(KNPlatformResource.getInstance().getString(context, "k9_dashboard_profile_tips"));
		warn.setBackgroundColor(Color.TRANSPARENT);
		warn.setPadding(padding_l, 0, padding_l, 0);

		LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams unameLabelParams = new LinearLayout.LayoutParams(width, uname_lh);
		TextView unameLabel = new TextView(context);
		unameLabel.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		unameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(UIUtils.MEDIUM_TEXT_SIZE*width_/640.0f));
		unameLabel.setTextColor(UIUtils.BG_WHITE);
		unameLabel.setText(KNPlatformResource.getInstance().getString(context, "k9_quick_login_username_text"));
		unameLabel.setBackgroundColor(Color.TRANSPARENT);
		unameLabel.setLayoutParams(unameLabelParams);
		wrapper.addView(unameLabel);

		LinearLayout.LayoutParams unameParams = new LinearLayout.LayoutParams(width, uname_h);
		TextView uname = new TextView(context);
		uname.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		uname.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(UIUtils.LARGE_TEXT_SIZE*width_/640.0f));
		uname.setTextColor(UIUtils.TEXT_YELLOW_COLOR);
		uname.setText(account);
		uname.setBackgroundColor(Color.TRANSPARENT);
		uname.setLayoutParams(unameParams);
		wrapper.addView(uname);

		LinearLayout.LayoutParams pwdLabelParams = new LinearLayout.LayoutParams(width, pwd_lh);
		TextView pwdLabel = new TextView(context);
		pwdLabel.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		pwdLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(UIUtils.MEDIUM_TEXT_SIZE*width_/640.0f));
		pwdLabel.setTextColor(UIUtils.BG_WHITE);
		pwdLabel.setText(KNPlatformResource.getInstance().getString(context, "k9_quick_login_password_text"));
		pwdLabel.setBackgroundColor(Color.TRANSPARENT);
		pwdLabel.setLayoutParams(pwdLabelParams);
		wrapper.addView(pwdLabel);

		LinearLayout.LayoutParams pwdParams = new LinearLayout.LayoutParams(width, pwd_h);
		TextView pwdText = new TextView(context);
		pwdText.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		pwdText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(UIUtils.LARGE_TEXT_SIZE*width_/640.0f));
		pwdText.setTextColor(UIUtils.TEXT_YELLOW_COLOR);
		pwdText.setText(pwd);
		pwdText.setBackgroundColor(Color.TRANSPARENT);
		pwdText.setLayoutParams(pwdParams);
		wrapper.addView(pwdText);

		// The warning gets its params here rather than through setLayoutParams, unlike the labels
		// inside wrapper.
		container.addView(warn,warnParams);
		container.addView(wrapper, wrapperParams);

		frameBound.addView(container, containerParams);
	}

	/**
	 * The button is centred horizontally: its width of 106/120 of the frame plus a left margin of
	 * 7/120 leaves 7/120 on the right. Its bottom edge sits 7/120 of the frame height above the
	 * frame's bottom.
	 */
	private void addButton() {
		int width = (int)(width_*53/60.0f);
		int height = (int)(height_*2/15.0f);
		int topMargin = height_-height-(int)(height_*7/120.0f);
		int leftMargin = (int)(width_*7/120.0f);

		RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(
				width, height);
		nextParams.topMargin = topMargin;
		nextParams.leftMargin = leftMargin;

		RelativeLayout ok = new RelativeLayout(context);
		ok.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_login_start_button"));
		frameBound.addView(ok, nextParams);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view never closes itself; the handler owner reacts to DISMISS_DIALOG.
				handler.sendEmptyMessage(KNPlatformLoginDialog.DISMISS_DIALOG);
			}
		});
	}

	/**
	 * The size is computed only while width_ is still 0, so calling createView again keeps the
	 * first size. height_ copies width_, which makes the frame square.
	 */
	private void calculateSize() {

		if (width_ == 0) {
			width_ = getDefaultWidth();
			height_ = width_;
		}
	}

	/**
	 * Uses the shorter screen side, so portrait and landscape give the same result. For example,
	 * 1080x1920 becomes 1080 × 0.9375 = 1012.5, which truncates to 1012. It also stores that side
	 * in screenWidth as a side effect.
	 */
	public int getDefaultWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm.heightPixels < dm.widthPixels) {
			screenWidth = dm.heightPixels;
		} else {
			screenWidth = dm.widthPixels;
		}
		return (int) (screenWidth * MAX_FRAME_WIDTH_RATE);
	}

}
