package com.ixnovio.platform.login.forget;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.helper.TextChecker;
import com.ixnovio.platform.helper.ui.CountDownTextView;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.KNPlatformLoginActivity;
import com.ixnovio.platform.login.KNPlatformLoginDialog;
import com.ixnovio.platform.resource.KNPlatformResource;

/**
 * Forgotten-password page of the login dialog, a square frame like LoginView holding three steps:
 * the account (PAGE.FORGET), the verify code with the new password (PAGE.FORGET_VERIFY) and the
 * confirmation (PAGE.FORGET_DONE). The later steps are pushed on KNPlatformLoginDialog.pageStack
 * while shown. ForgetPasswordController reports to this view's own handler; the login dialog's
 * handler gets 11/12 (progress) and 9 (back to the login page).
 */
@SuppressLint("HandlerLeak")
public class ForgetPasswordView {

	private RelativeLayout frameBound;
	private RelativeLayout.LayoutParams frameBoundParams;

	private RelativeLayout accountPage;
	private RelativeLayout verifyPage;
	private RelativeLayout donePage;

	private EditText username;
	private EditText verifyCode;
	private EditText password;
	private RelativeLayout resendView;
	private CountDownTextView countDownView;

	private KNPlatformLoginActivity context;
	private Handler handler;
	private Handler innerHandler;
	private int width_ = 0;
	private int height_ = 0;
	private double MAX_FRAME_WIDTH_RATE = 15.0 / 16.0;
	private int screenWidth;

	public ForgetPasswordView(KNPlatformLoginActivity context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
		// Codes sent by ForgetPasswordController: 1 code sent, 3 password reset, 4 show progress,
		// 5 and 12 hide progress.
		this.innerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					showVerifyPage();
					break;
				case 3:
					showDonePage();
					break;
				case 4:
					ForgetPasswordView.this.handler.sendEmptyMessage(KNPlatformLoginDialog.SHOW_PROGRESS_DIALOG);
					break;
				case 5:
				case 12:
					ForgetPasswordView.this.handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
					break;
				}
			}
		};
	}

	public RelativeLayout getFrameBound() {
		return frameBound;
	}

	public RelativeLayout.LayoutParams getParams() {
		return frameBoundParams;
	}

	public void createView() {

		calculateSize();
		frameBound = new RelativeLayout(context);

		frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);
		frameBound.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true,
				true, true, true, 10, KNInitConfiguration.bgColor, KNInitConfiguration.bgColor,
				UIUtils.STROKE_WIDTH));

		// Placed like LoginView: a twentieth of the width from the left, centred vertically.
		boolean fullScreen = (context.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		Rect frame = new Rect();
		context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = (fullScreen ? 0 : frame.top);
		frameBoundParams.leftMargin = (int) (width_ / 20f);
		frameBoundParams.topMargin = (context.getWindow().getDecorView().getMeasuredHeight()
				- statusBarHeight - height_) / 2;

		addAccountPage();
		addVerifyPage();
		addDonePage();
		addTitleBar();
		showPage(accountPage);
	}

	// Back button: one step back, or to the login page from the first step.
	private void addTitleBar() {
		int back_w = width_ * 31 / 300;
		int back_h = (int) (height_ * 11 / 300f);
		ImageView backView = new ImageView(context);
		backView.setBackgroundResource(KNPlatformResource.getInstance()
				.getDrawableResourceId(context, "k9_login_back"));
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (donePage.getVisibility() == View.VISIBLE) {
					backToLogin();
				} else if (verifyPage.getVisibility() == View.VISIBLE) {
					popPage(KNPlatformLoginDialog.PAGE.FORGET_VERIFY);
					countDownView.reset();
					showPage(accountPage);
				} else {
					handler.sendEmptyMessage(KNPlatformLoginDialog.BACK_LOGIN_FROM_FORGET_PASSWORD);
				}
			}
		});
		frameBound.addView(backView, new RelativeLayout.LayoutParams(back_w, back_h));
	}

	// Step 1: the account whose password is reset.
	private void addAccountPage() {
		accountPage = newPage();
		accountPage.addView(newLabel("k9_forget_title_text"), labelParams());

		username = newEditText("k9_login_username_hint_text", false);
		accountPage.addView(username, fieldParams(20, (int) (width_ * 53 / 60f)));

		TextView next = newButton("k9_signup_next_button");
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same rule as the login page: an 8-character account or an e-mail address.
				String uname = username.getText().toString().trim();
				if (TextUtils.isEmpty(uname) || (uname.length() != 8 && !TextChecker.isEmail(uname))) {
					toast("k9_login_username_invalid_text");
					return;
				}
				ForgetPasswordController.getInstance().generateVerifyCode(context, innerHandler, uname);
			}
		});
		accountPage.addView(next, buttonParams(58));
	}

	// Step 2: the verify code, a resend button with its countdown, and the new password.
	private void addVerifyPage() {
		verifyPage = newPage();
		verifyPage.addView(newLabel("k9_forget_verify_text"), labelParams());

		verifyCode = newEditText("k9_phone_verify_code_edit_hint", false);
		verifyPage.addView(verifyCode, fieldParams(20, (int) (width_ * 60 / 120f)));

		// The resend row sits right of the code field: 70/120 to 113/120 of the width.
		int resend_w = (int) (width_ * 28 / 120f);
		int timer_w = (int) (width_ * 15 / 120f);
		int row_h = (int) (height_ * 2 / 15f);
		int text_px = (int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE);
		resendView = new RelativeLayout(context);
		resendView.setBackgroundColor(UIUtils.BG_GREEN);
		TextView resend = new TextView(context);
		resend.setText(KNPlatformResource.getInstance().getString(context, "k9_phone_verify_resend_text"));
		resend.setTextColor(Color.WHITE);
		resend.setTypeface(Typeface.DEFAULT_BOLD);
		resend.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_px);
		resend.setGravity(Gravity.CENTER);
		resendView.addView(resend, new RelativeLayout.LayoutParams(resend_w, row_h));
		countDownView = new CountDownTextView(context, 60, 1000, text_px,
				new CountDownTextView.OnCountDownComplete() {
					@Override
					public void onComplete() {
						resendView.setEnabled(true);
					}
				});
		countDownView.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(timer_w, row_h);
		timerParams.leftMargin = resend_w;
		resendView.addView(countDownView, timerParams);
		resendView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resendView.setEnabled(false);
				countDownView.countDown();
				// An empty name makes the controller reuse the account of step 1.
				ForgetPasswordController.getInstance().generateVerifyCode(context, innerHandler, null);
			}
		});
		RelativeLayout.LayoutParams resendParams = new RelativeLayout.LayoutParams(resend_w + timer_w, row_h);
		resendParams.leftMargin = (int) (width_ * 70 / 120f);
		resendParams.topMargin = (int) (height_ * 20 / 120f);
		verifyPage.addView(resendView, resendParams);

		password = newEditText("k9_login_password_hint_text", true);
		verifyPage.addView(password, fieldParams(39, (int) (width_ * 53 / 60f)));

		TextView done = newButton("k9_reset_email_done_button");
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = verifyCode.getText().toString().trim();
				String pwd = password.getText().toString();
				if (TextUtils.isEmpty(code)) {
					toast("k9_verify_code_empty_text");
				} else if (TextUtils.isEmpty(pwd) || !TextChecker.isPasswordValid(pwd)) {
					toast("k9_login_password_invalid_text");
				} else {
					ForgetPasswordController.getInstance().resetPassword(context, innerHandler, code, pwd);
				}
			}
		});
		verifyPage.addView(done, buttonParams(58));
	}

	// Step 3: the password is reset; back to the login page.
	private void addDonePage() {
		donePage = newPage();
		TextView text = newLabel("k9_forget_done_text");
		text.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				(int) (width_ * 53 / 60f), (int) (height_ * 36 / 120f));
		textParams.leftMargin = (int) (width_ * 7 / 120f);
		textParams.topMargin = (int) (height_ * 16 / 120f);
		donePage.addView(text, textParams);

		TextView login = newButton("k9_forget_back_login_button");
		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backToLogin();
			}
		});
		donePage.addView(login, buttonParams(58));
	}

	private void showVerifyPage() {
		if (verifyPage.getVisibility() != View.VISIBLE) {
			KNPlatformLoginDialog.pageStack.push(KNPlatformLoginDialog.PAGE.FORGET_VERIFY);
			verifyCode.setText("");
			password.setText("");
			showPage(verifyPage);
		}
		resendView.setEnabled(false);
		countDownView.countDown();
	}

	private void showDonePage() {
		countDownView.reset();
		KNPlatformLoginDialog.pageStack.push(KNPlatformLoginDialog.PAGE.FORGET_DONE);
		showPage(donePage);
	}

	/**
	 * Leaves the later steps, so the dialog's BACK_LOGIN_FROM_FORGET_PASSWORD pops FORGET itself.
	 */
	private void backToLogin() {
		popPage(KNPlatformLoginDialog.PAGE.FORGET_DONE);
		popPage(KNPlatformLoginDialog.PAGE.FORGET_VERIFY);
		countDownView.reset();
		showPage(accountPage);
		handler.sendEmptyMessage(KNPlatformLoginDialog.BACK_LOGIN_FROM_FORGET_PASSWORD);
	}

	private void popPage(KNPlatformLoginDialog.PAGE page) {
		if (!KNPlatformLoginDialog.pageStack.isEmpty() && KNPlatformLoginDialog.pageStack.peek() == page) {
			KNPlatformLoginDialog.pageStack.pop();
		}
	}

	private void showPage(RelativeLayout page) {
		accountPage.setVisibility(page == accountPage ? View.VISIBLE : View.GONE);
		verifyPage.setVisibility(page == verifyPage ? View.VISIBLE : View.GONE);
		donePage.setVisibility(page == donePage ? View.VISIBLE : View.GONE);
	}

	private RelativeLayout newPage() {
		RelativeLayout page = new RelativeLayout(context);
		frameBound.addView(page, new RelativeLayout.LayoutParams(width_, height_));
		return page;
	}

	private TextView newLabel(String textName) {
		TextView label = new TextView(context);
		label.setText(KNPlatformResource.getInstance().getString(context, textName));
		label.setTextColor(UIUtils.BG_WHITE);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE));
		label.setGravity(Gravity.CENTER_VERTICAL);
		return label;
	}

	// Below the back button, above the first field.
	private RelativeLayout.LayoutParams labelParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (width_ * 53 / 60f), (int) (height_ * 9 / 120f));
		params.leftMargin = (int) (width_ * 7 / 120f);
		params.topMargin = (int) (height_ * 9 / 120f);
		return params;
	}

	// A field 16/120 of the height tall, top at top120/120.
	private RelativeLayout.LayoutParams fieldParams(int top120, int width) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, (int) (height_ * 2 / 15f));
		params.leftMargin = (int) (width_ * 7 / 120f);
		params.topMargin = (int) (height_ * top120 / 120f);
		return params;
	}

	private RelativeLayout.LayoutParams buttonParams(int top120) {
		return fieldParams(top120, (int) (width_ * 53 / 60f));
	}

	// An input box styled like LoginView's.
	private EditText newEditText(String hintName, boolean isPassword) {
		EditText edit = new EditText(context);
		edit.setGravity(Gravity.CENTER_VERTICAL);
		edit.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true,
				true, true, true, 10, 0, UIUtils.BG_WHITE, UIUtils.STROKE_WIDTH));
		edit.setSingleLine();
		edit.setTextColor(UIUtils.BG_WHITE);
		edit.setPadding((int) (width_ / 30f), 0, 0, 0);
		edit.setHint(KNPlatformResource.getInstance().getString(context, hintName));
		edit.setHintTextColor(UIUtils.HINT_COLOR);
		edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE));
		if (isPassword) {
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			edit.setTransformationMethod(new PasswordTransformationMethod());
		}
		return edit;
	}

	private TextView newButton(String textName) {
		TextView button = new TextView(context);
		button.setText(KNPlatformResource.getInstance().getString(context, textName));
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE));
		button.setBackgroundDrawable(UIUtils.getGreenButton(context, (int) (width_ * 53 / 60f), (int) (height_ * 2 / 15f)));
		return button;
	}

	private void toast(String textName) {
		Toast.makeText(context, KNPlatformResource.getInstance().getString(context, textName), Toast.LENGTH_LONG).show();
	}

	private void calculateSize() {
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
		screenWidth = dm.heightPixels < dm.widthPixels ? dm.heightPixels : dm.widthPixels;
		return (int) (screenWidth * MAX_FRAME_WIDTH_RATE);
	}
}
