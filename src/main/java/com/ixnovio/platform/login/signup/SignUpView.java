package com.ixnovio.platform.login.signup;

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
 * Sign-up page of the login dialog, a square frame like LoginView holding three steps: the
 * account, an e-mail address or an 11-digit phone number (PAGE.SIGN_UP); the password for an
 * e-mail (PAGE.EMAIL_PASSWORD); the verify code sent to a phone, with the password
 * (PAGE.PHONE_VERIFY). The later steps are pushed on KNPlatformLoginDialog.pageStack while shown.
 * Sending the code reports to this view's own handler (getInnerHandler); the two sign-up calls
 * report to the login dialog's handler, whose 11/12 show and hide progress and whose 6 opens the
 * info-upload page after the account is made.
 */
@SuppressLint("HandlerLeak")
public class SignUpView {

	private RelativeLayout frameBound;
	private RelativeLayout.LayoutParams frameBoundParams;

	private RelativeLayout accountPage;
	private RelativeLayout emailPage;
	private RelativeLayout phonePage;

	private EditText account;
	private TextView emailLabel;
	private EditText emailPassword;
	private TextView phoneLabel;
	private EditText verifyCode;
	private EditText phonePassword;
	private RelativeLayout resendView;
	private CountDownTextView countDownView;

	private String email;
	private String phone;

	private KNPlatformLoginActivity context;
	private Handler handler;
	private Handler innerHandler;
	private int width_ = 0;
	private int height_ = 0;
	private double MAX_FRAME_WIDTH_RATE = 15.0 / 16.0;
	private int screenWidth;

	public SignUpView(KNPlatformLoginActivity context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
		// 1 the code was sent (arg1: seconds before it may be resent), 2 back from the phone step,
		// 4 back from the e-mail step (the dialog sends these two for the back key), 5/6 show/hide
		// progress while the code is requested.
		this.innerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					showPhonePage(msg.arg1);
					break;
				case 2:
					popPage(KNPlatformLoginDialog.PAGE.PHONE_VERIFY);
					if (countDownView != null) {
						countDownView.reset();
					}
					showPage(accountPage);
					break;
				case 4:
					popPage(KNPlatformLoginDialog.PAGE.EMAIL_PASSWORD);
					showPage(accountPage);
					break;
				case 5:
					SignUpView.this.handler.sendEmptyMessage(KNPlatformLoginDialog.SHOW_PROGRESS_DIALOG);
					break;
				case 6:
					SignUpView.this.handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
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

	public Handler getInnerHandler() {
		return innerHandler;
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
		addEmailPage();
		addPhonePage();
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
				if (phonePage.getVisibility() == View.VISIBLE) {
					innerHandler.sendEmptyMessage(2);
				} else if (emailPage.getVisibility() == View.VISIBLE) {
					innerHandler.sendEmptyMessage(4);
				} else {
					handler.sendEmptyMessage(KNPlatformLoginDialog.BACK_LOGIN_VIEW);
				}
			}
		});
		frameBound.addView(backView, new RelativeLayout.LayoutParams(back_w, back_h));
	}

	// Step 1: an e-mail address goes on to its password, a phone number gets a verify code.
	private void addAccountPage() {
		accountPage = newPage();
		accountPage.addView(newLabel("k9_signup_title_text"), labelParams());

		account = newEditText("k9_signup_account_hint_text", false);
		accountPage.addView(account, fieldParams(20, (int) (width_ * 53 / 60f)));

		TextView next = newButton("k9_signup_next_button");
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = account.getText().toString().trim();
				if (TextChecker.isEmail(name)) {
					email = name;
					emailLabel.setText(String.format(KNPlatformResource.getInstance().getString(context,
							"k9_signup_email_password_text"), email));
					emailPassword.setText("");
					KNPlatformLoginDialog.pageStack.push(KNPlatformLoginDialog.PAGE.EMAIL_PASSWORD);
					showPage(emailPage);
				} else if (name.length() == 11 && TextUtils.isDigitsOnly(name)) {
					phone = name;
					SignUpController.getInstance().phoneSignUp(context, innerHandler, phone);
				} else {
					toast("k9_signup_account_invalid_text");
				}
			}
		});
		accountPage.addView(next, buttonParams(58));
	}

	// Step 2 for an e-mail: its password.
	private void addEmailPage() {
		emailPage = newPage();
		emailLabel = newLabel("k9_signup_email_password_text");
		emailPage.addView(emailLabel, labelParams());

		emailPassword = newEditText("k9_login_password_hint_text", true);
		emailPage.addView(emailPassword, fieldParams(20, (int) (width_ * 53 / 60f)));

		TextView signUp = newButton("k9_signup_button");
		signUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = emailPassword.getText().toString();
				if (TextUtils.isEmpty(pwd) || !TextChecker.isPasswordValid(pwd)) {
					toast("k9_login_password_invalid_text");
					return;
				}
				SignUpController.getInstance().emailSignUp(context, handler, pwd, email);
			}
		});
		emailPage.addView(signUp, buttonParams(58));
	}

	// Step 2 for a phone: the verify code, a resend button with its countdown, and the password.
	private void addPhonePage() {
		phonePage = newPage();
		phoneLabel = newLabel("k9_signup_phone_verify_text");
		phonePage.addView(phoneLabel, labelParams());

		verifyCode = newEditText("k9_phone_verify_code_edit_hint", false);
		phonePage.addView(verifyCode, fieldParams(20, (int) (width_ * 60 / 120f)));

		// The resend row sits right of the code field: 70/120 to 113/120 of the width.
		int resend_w = (int) (width_ * 28 / 120f);
		int row_h = (int) (height_ * 2 / 15f);
		resendView = new RelativeLayout(context);
		resendView.setBackgroundColor(UIUtils.BG_GREEN);
		TextView resend = new TextView(context);
		resend.setText(KNPlatformResource.getInstance().getString(context, "k9_phone_verify_resend_text"));
		resend.setTextColor(Color.WHITE);
		resend.setTypeface(Typeface.DEFAULT_BOLD);
		resend.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE));
		resend.setGravity(Gravity.CENTER);
		resendView.addView(resend, new RelativeLayout.LayoutParams(resend_w, row_h));
		resendView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resendView.setEnabled(false);
				countDownView.countDown();
				SignUpController.getInstance().resend();
			}
		});
		RelativeLayout.LayoutParams resendParams = new RelativeLayout.LayoutParams((int) (width_ * 43 / 120f), row_h);
		resendParams.leftMargin = (int) (width_ * 70 / 120f);
		resendParams.topMargin = (int) (height_ * 20 / 120f);
		phonePage.addView(resendView, resendParams);
		setCountDown(60);

		phonePassword = newEditText("k9_phone_password_edit_hint", true);
		phonePage.addView(phonePassword, fieldParams(39, (int) (width_ * 53 / 60f)));

		TextView signUp = newButton("k9_signup_button");
		signUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = verifyCode.getText().toString().trim();
				String pwd = phonePassword.getText().toString();
				if (TextUtils.isEmpty(code)) {
					toast("k9_verify_code_empty_text");
				} else if (TextUtils.isEmpty(pwd) || !TextChecker.isPasswordValid(pwd)) {
					toast("k9_login_password_invalid_text");
				} else {
					SignUpController.getInstance().phoneVerify(context, handler, pwd, code);
				}
			}
		});
		phonePage.addView(signUp, buttonParams(58));
	}

	/**
	 * Replaces the countdown, whose length is fixed when it is made, with one of the given
	 * seconds.
	 */
	private void setCountDown(int seconds) {
		if (countDownView != null) {
			countDownView.reset();
			resendView.removeView(countDownView);
		}
		int resend_w = (int) (width_ * 28 / 120f);
		countDownView = new CountDownTextView(context, seconds, 1000,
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
		timerParams.leftMargin = resend_w;
		resendView.addView(countDownView, timerParams);
	}

	/**
	 * The code was sent: shows the phone step (once) and counts down to the next resend; the
	 * server's interval, or 60 seconds when it gives none.
	 */
	private void showPhonePage(int interval) {
		if (phonePage.getVisibility() != View.VISIBLE) {
			KNPlatformLoginDialog.pageStack.push(KNPlatformLoginDialog.PAGE.PHONE_VERIFY);
			phoneLabel.setText(String.format(KNPlatformResource.getInstance().getString(context,
					"k9_signup_phone_verify_text"), phone));
			verifyCode.setText("");
			phonePassword.setText("");
			showPage(phonePage);
		}
		setCountDown(interval > 0 ? interval : 60);
		resendView.setEnabled(false);
		countDownView.countDown();
	}

	private void popPage(KNPlatformLoginDialog.PAGE page) {
		if (!KNPlatformLoginDialog.pageStack.isEmpty() && KNPlatformLoginDialog.pageStack.peek() == page) {
			KNPlatformLoginDialog.pageStack.pop();
		}
	}

	private void showPage(RelativeLayout page) {
		accountPage.setVisibility(page == accountPage ? View.VISIBLE : View.GONE);
		emailPage.setVisibility(page == emailPage ? View.VISIBLE : View.GONE);
		phonePage.setVisibility(page == phonePage ? View.VISIBLE : View.GONE);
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
