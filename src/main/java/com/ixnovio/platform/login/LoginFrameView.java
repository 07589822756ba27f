/*
 * Builds one page of the login dialog as a square frame and gives subclasses helpers that size and
 * style its labels, input boxes and buttons. createFrame must run first: it fixes width_ and
 * height_ and creates frameBound, and every later helper reads those sizes or adds views into
 * frameBound. Subclasses stack one newPage per step inside the frame, and the host adds the frame
 * using getFrameBound and getParams.
 */
package com.ixnovio.platform.login;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.helper.ui.CountDownTextView;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.resource.KNPlatformResource;

/**
 * A page of the login dialog in a square frame like LoginView's (sign-up, forgotten password,
 * info upload), with the labels, input boxes and buttons styled like LoginView's. Sizes are
 * fractions of the frame's side, most in 120ths.
 */
@SuppressWarnings("deprecation")
public abstract class LoginFrameView {

	/**
	 * Root layout the helpers add views into; it is null until createFrame runs.
	 */
	protected RelativeLayout frameBound;
	protected RelativeLayout.LayoutParams frameBoundParams;

	protected KNPlatformLoginActivity context;
	protected Handler handler;
	/**
	 * 0 means the frame has not been sized yet; calculateSize fills in width_ and height_ only in
	 * that case.
	 */
	protected int width_ = 0;
	protected int height_ = 0;
	private double MAX_FRAME_WIDTH_RATE = 15.0 / 16.0;
	/**
	 * Written as a side effect of each getDefaultWidth call.
	 */
	private int screenWidth;

	protected LoginFrameView(KNPlatformLoginActivity context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}

	public RelativeLayout getFrameBound() {
		return frameBound;
	}

	public RelativeLayout.LayoutParams getParams() {
		return frameBoundParams;
	}

	/**
	 * Makes the empty frame, placed like LoginView's: a twentieth of the width from the left,
	 * centred vertically.
	 */
	protected void createFrame() {
		// Sizing comes first because the layout params and every helper below read width_ and
		// height_.
		calculateSize();
		frameBound = new RelativeLayout(context);

		frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);
		frameBound.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true,
				true, true, true, 10, KNInitConfiguration.bgColor, KNInitConfiguration.bgColor,
				UIUtils.STROKE_WIDTH));

		// In full screen there is no status bar, so its height counts as 0.
		boolean fullScreen = (context.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		Rect frame = new Rect();
		context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// When not in full screen, the top of the visible display frame is taken as the status bar
		// height.
		int statusBarHeight = (fullScreen ? 0 : frame.top);
		frameBoundParams.leftMargin = (int) (width_ / 20f);
		// Relies on the decor view having been measured. Example: decor height 1080, status bar 60
		// and a 1012 frame give (1080 - 60 - 1012) / 2 = 4.
		frameBoundParams.topMargin = (context.getWindow().getDecorView().getMeasuredHeight()
				- statusBarHeight - height_) / 2;
	}

	/**
	 * The back button in the frame's top left corner.
	 */
	protected void addBackButton(OnClickListener listener) {
		// back_w uses integer division and back_h uses float division; both truncate. With width_
		// 1012, back_w = 31372 / 300 = 104 and back_h = 37.
		int back_w = width_ * 31 / 300;
		int back_h = (int) (height_ * 11 / 300f);
		ImageView backView = new ImageView(context);
		backView.setBackgroundResource(KNPlatformResource.getInstance()
				.getDrawableResourceId(context, "k9_login_back"));
		backView.setOnClickListener(listener);
		frameBound.addView(backView, new RelativeLayout.LayoutParams(back_w, back_h));
	}

	/**
	 * Pops the page off KNPlatformLoginDialog.pageStack if it is on top.
	 */
	protected void popPage(KNPlatformLoginDialog.PAGE page) {
		// Pops only when the page is on top, so calling it for a page that was never pushed does
		// nothing. ForgetPasswordView pops FORGET_DONE before FORGET_VERIFY for this reason.
		if (!KNPlatformLoginDialog.pageStack.isEmpty() && KNPlatformLoginDialog.pageStack.peek() == page) {
			KNPlatformLoginDialog.pageStack.pop();
		}
	}

	/**
	 * A step of the page, filling the frame.
	 */
	protected RelativeLayout newPage() {
		RelativeLayout page = new RelativeLayout(context);
		// Each step covers the whole frame; views added later are drawn above earlier ones, so
		// callers toggle visibility to show one step at a time.
		frameBound.addView(page, new RelativeLayout.LayoutParams(width_, height_));
		return page;
	}

	protected TextView newLabel(String textName) {
		TextView label = new TextView(context);
		label.setText(KNPlatformResource.getInstance().getString(context, textName));
		label.setTextColor(UIUtils.BG_WHITE);
		// The text size scales with the frame: 1012 * 0.045 = 45.54, which truncates to 45 px.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE));
		label.setGravity(Gravity.CENTER_VERTICAL);
		return label;
	}

	// Below the back button, above the first field.
	protected RelativeLayout.LayoutParams labelParams() {
		// The width is 106/120 of the frame, from the 7/120 margin to 113/120, which leaves a
		// matching 7/120 on the right. The label occupies 9/120 to 18/120 of the height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (width_ * 53 / 60f), (int) (height_ * 9 / 120f));
		params.leftMargin = (int) (width_ * 7 / 120f);
		params.topMargin = (int) (height_ * 9 / 120f);
		return params;
	}

	// A field 16/120 of the height tall, top at top120/120.
	protected RelativeLayout.LayoutParams fieldParams(int top120, int width) {
		// With height_ 1012, the field height is 1012 * 2 / 15 = 134 px.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, (int) (height_ * 2 / 15f));
		params.leftMargin = (int) (width_ * 7 / 120f);
		params.topMargin = (int) (height_ * top120 / 120f);
		return params;
	}

	protected RelativeLayout.LayoutParams buttonParams(int top120) {
		// Buttons take the same full 106/120 width as labels.
		return fieldParams(top120, (int) (width_ * 53 / 60f));
	}

	// An input box styled like LoginView's.
	protected EditText newEditText(String hintName, boolean isPassword) {
		EditText edit = new EditText(context);
		edit.setGravity(Gravity.CENTER_VERTICAL);
		// A fill colour of 0 is fully transparent, so only the white border shows over the frame's
		// background.
		edit.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true,
				true, true, true, 10, 0, UIUtils.BG_WHITE, UIUtils.STROKE_WIDTH));
		edit.setSingleLine();
		edit.setTextColor(UIUtils.BG_WHITE);
		// Left padding of 1/30 of the width keeps the text clear of the rounded border.
		edit.setPadding((int) (width_ / 30f), 0, 0, 0);
		edit.setHint(KNPlatformResource.getInstance().getString(context, hintName));
		edit.setHintTextColor(UIUtils.HINT_COLOR);
		edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE));
		if (isPassword) {
			// The password input type and the transformation method are set together so typed
			// characters are masked.
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			edit.setTransformationMethod(new PasswordTransformationMethod());
		}
		return edit;
	}

	protected TextView newButton(String textName) {
		TextView button = new TextView(context);
		button.setText(KNPlatformResource.getInstance().getString(context, textName));
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE));
		// getGreenButton rounds the corners by the shorter side / 8; a 893 x 134 button gets a
		// radius of 16.75.
		button.setBackgroundDrawable(UIUtils.getGreenButton(context, (int) (width_ * 53 / 60f), (int) (height_ * 2 / 15f)));
		return button;
	}

	/**
	 * The green button that sends a verify code again; its countdown (addCountDown) goes on its
	 * right.
	 */
	protected RelativeLayout newResendButton() {
		int resend_w = (int) (width_ * 28 / 120f);
		int row_h = (int) (height_ * 2 / 15f);
		RelativeLayout resendView = new RelativeLayout(context);
		resendView.setBackgroundColor(UIUtils.BG_GREEN);
		TextView resend = new TextView(context);
		resend.setText(KNPlatformResource.getInstance().getString(context, "k9_phone_verify_resend_text"));
		resend.setTextColor(Color.WHITE);
		resend.setTypeface(Typeface.DEFAULT_BOLD);
		resend.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE));
		resend.setGravity(Gravity.CENTER);
		// The label fills the left 28/120 of the row, and addCountDown places the timer to its
		// right.
		resendView.addView(resend, new RelativeLayout.LayoutParams(resend_w, row_h));
		return resendView;
	}

	/**
	 * Adds a countdown of the given seconds to the resend button, which it enables when it ends.
	 */
	protected CountDownTextView addCountDown(final RelativeLayout resendView, int seconds) {
		int resend_w = (int) (width_ * 28 / 120f);
		CountDownTextView countDownView = new CountDownTextView(context, seconds, 1000,
				(int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE),
				new CountDownTextView.OnCountDownComplete() {
					@Override
					public void onComplete() {
						resendView.setEnabled(true);
					}
				});
		countDownView.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(
				(int) (width_ * 15 / 120f), (int) (height_ * 2 / 15f));
		// Starts the timer where the resend label ends; 28/120 + 15/120 = 43/120 is the full row
		// width, which ForgetPasswordView places from 70/120 to 113/120.
		timerParams.leftMargin = resend_w;
		resendView.addView(countDownView, timerParams);
		return countDownView;
	}

	protected void toast(String textName) {
		Toast.makeText(context, KNPlatformResource.getInstance().getString(context, textName), Toast.LENGTH_LONG).show();
	}

	private void calculateSize() {
		// A width set before createFrame is kept, and in that case height_ is left unchanged.
		if (width_ == 0) {
			width_ = getDefaultWidth();
			height_ = width_;
		}
	}

	/**
	 * The shorter screen side times 15/16, as LoginView.
	 */
	public int getDefaultWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Uses the shorter side, so the square fits in either orientation. Example: 1080x1920
		// gives 1080 * 15/16 = 1012.
		screenWidth = dm.heightPixels < dm.widthPixels ? dm.heightPixels : dm.widthPixels;
		return (int) (screenWidth * MAX_FRAME_WIDTH_RATE);
	}
}
