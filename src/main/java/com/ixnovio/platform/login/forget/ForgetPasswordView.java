package com.ixnovio.platform.login.forget;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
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

/**
 * Forgotten-password page of the login dialog, a square frame like LoginView holding three steps:
 * the account (PAGE.FORGET), the verify code with the new password (PAGE.FORGET_VERIFY) and the
 * confirmation (PAGE.FORGET_DONE). The later steps are pushed on KNPlatformLoginDialog.pageStack
 * while shown. ForgetPasswordController reports to this view's own handler; the login dialog's
 * handler gets 11/12 (progress) and 9 (back to the login page).
 */
@SuppressLint("HandlerLeak")
public class ForgetPasswordView extends LoginFrameView {

	private RelativeLayout accountPage;
	private RelativeLayout verifyPage;
	private RelativeLayout donePage;

	private EditText username;
	private EditText verifyCode;
	private EditText password;
	private RelativeLayout resendView;
	private CountDownTextView countDownView;

	private Handler innerHandler;

	public ForgetPasswordView(KNPlatformLoginActivity context, Handler handler) {
		super(context, handler);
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

	public void createView() {
		createFrame();

		addAccountPage();
		addVerifyPage();
		addDonePage();
		addTitleBar();
		showPage(accountPage);
	}

	// Back button: one step back, or to the login page from the first step.
	private void addTitleBar() {
		addBackButton(new OnClickListener() {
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
		resendView = newResendButton();
		countDownView = addCountDown(resendView, 60);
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

	private void showPage(RelativeLayout page) {
		accountPage.setVisibility(page == accountPage ? View.VISIBLE : View.GONE);
		verifyPage.setVisibility(page == verifyPage ? View.VISIBLE : View.GONE);
		donePage.setVisibility(page == donePage ? View.VISIBLE : View.GONE);
	}
}
