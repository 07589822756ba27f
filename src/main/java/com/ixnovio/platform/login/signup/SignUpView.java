package com.ixnovio.platform.login.signup;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovio.platform.helper.TextChecker;
import com.ixnovio.platform.helper.ui.CountDownTextView;
import com.ixnovio.platform.login.KNPlatformLoginActivity;
import com.ixnovio.platform.login.KNPlatformLoginDialog;
import com.ixnovio.platform.login.LoginFrameView;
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
public class SignUpView extends LoginFrameView {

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

	private Handler innerHandler;

	public SignUpView(KNPlatformLoginActivity context, Handler handler) {
		super(context, handler);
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

	public Handler getInnerHandler() {
		return innerHandler;
	}

	public void createView() {
		createFrame();

		addAccountPage();
		addEmailPage();
		addPhonePage();
		addTitleBar();
		showPage(accountPage);
	}

	// Back button: one step back, or to the login page from the first step.
	private void addTitleBar() {
		addBackButton(new OnClickListener() {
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
		int row_h = (int) (height_ * 2 / 15f);
		resendView = newResendButton();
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
		countDownView = addCountDown(resendView, seconds);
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

	private void showPage(RelativeLayout page) {
		accountPage.setVisibility(page == accountPage ? View.VISIBLE : View.GONE);
		emailPage.setVisibility(page == emailPage ? View.VISIBLE : View.GONE);
		phonePage.setVisibility(page == phonePage ? View.VISIBLE : View.GONE);
	}
}
