/*
 * Builds a square login panel sized from the shorter screen side. The panel holds username and
 * password fields plus back, login, sign-up and forgot-password controls, each placed by fixed
 * fractions of the panel size. getFrameBound and getParams return null until createView has run.
 * createView sizes the panel, positions it in the window, calls addTitleBar, addLoginBox and
 * addButtons, and only then attaches listeners, because those helpers create the views the
 * listeners go on. Back, sign-up and forgot-password clicks are sent as empty messages to the
 * shared Handler, while the login click validates input before calling
 * LoginController.loginByAccount.
 */
package com.ixnovio.platform.login;

import android.graphics.Rect;
import android.os.Handler;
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
import android.widget.Toast;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.helper.TextChecker;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.resource.KNPlatformResource;

public class LoginView {

	private RelativeLayout frameBound;
	private RelativeLayout.LayoutParams frameBoundParams;
	
	private EditText username;
	private EditText password;
	private RelativeLayout forgetPassword;
	private RelativeLayout loginButton;
	private RelativeLayout signUpButton;
	private ImageView backView;
	
	private KNPlatformLoginActivity context;
	private Handler handler;
	/**
	 * Panel size in pixels; zero means not yet computed, which is the trigger calculateSize
	 * checks.
	 */
	private int width_ = 0;
	private int height_ = 0;
	/**
	 * Fraction of the shorter screen side the panel takes, so a 1080 px side gives a 1012 px panel
	 * after truncation.
	 */
	private double MAX_FRAME_WIDTH_RATE = 15.0 / 16.0;
	private int screenWidth;
	
	public LoginView(KNPlatformLoginActivity context ,Handler handler) {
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
	 * Each call builds a new panel, but it keeps the first size because calculateSize skips once
	 * width_ is set.
	 */
	public void createView() {

		calculateSize();
		frameBound = new RelativeLayout(context);

		// 初始化弹出框布局
		frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);
		frameBound.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true,
				true, true, true, 10, KNInitConfiguration.bgColor, KNInitConfiguration.bgColor,
				UIUtils.STROKE_WIDTH));

		// 获取当前activity是否处于全屏状态
		boolean fullScreen = (context.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		// The top edge of the visible display frame serves as the status bar height, and it is
		// taken as zero when the window is fullscreen.
		Rect frame = new Rect();
		context.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = (fullScreen ? 0 : frame.top);

		// 使用屏幕比例调整窗口位置
		int x_ = (int) (width_ / 20f);
		// Vertical centering uses the decor view's measured height minus the status bar, e.g.
		// (1920 - 60 - 1012) / 2 = 424. The left margin is a twentieth of the width, 50 for a 1012
		// px panel.
		int y_ = (context.getWindow().getDecorView().getMeasuredHeight()
				- statusBarHeight - height_) / 2;
		frameBoundParams.leftMargin = x_;
		frameBoundParams.topMargin = y_;

		addTitleBar();
		addLoginBox();
		addButtons();

		// backView exists only after addTitleBar, so these listeners must stay after the add
		// calls.
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(KNPlatformLoginDialog.BACK_SNS_FROM_LOGIN);
			}
		});

		loginButton.setOnClickListener(new OnClickListener() {
			
			// 校验输入的用户名密码，成功后提交登录请求
			@Override
			public void onClick(View v) {
				String uname = username.getText().toString();
				String pwd = password.getText().toString();
				
				// An empty username and a badly formed one show the same message. A username
				// passes when it is exactly 8 characters or TextChecker accepts it as an email,
				// and only then is the password checked.
				if (!TextUtils.isEmpty(uname)) {
					if ((uname.length() == 8) || (TextChecker.isEmail(uname))) {
						if (TextChecker.isPasswordValid(pwd) && !TextUtils.isEmpty(pwd)) {
							LoginController.getInstance().loginByAccount(context, handler, uname, pwd, false);
						} else
							Toast.makeText(context,
									KNPlatformResource.getInstance().getString(context,
											"k9_login_password_invalid_text"),
											Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(context,
								KNPlatformResource.getInstance().getString(context,
										"k9_login_username_invalid_text"),
										Toast.LENGTH_LONG).show();
				} else 
					Toast.makeText(context,
							KNPlatformResource.getInstance().getString(context,
									"k9_login_username_invalid_text"),
									Toast.LENGTH_LONG).show();
			}
		});
		
		signUpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(KNPlatformLoginDialog.POP_SIGN_UP_VIEW_FROM_LOGIN);

			}
		});
	}
	
	// 添加titlebar
	private void addTitleBar() {
		// The back image sits in the top-left corner with no margins; for a 1012 px panel, integer
		// 1012*31/300 gives 104, and 1012*11/300f truncates to 37.
		int back_w = width_ * 31 / 300;
		int back_h = (int) (height_ * 11 / 300f);
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
				back_w, back_h);

		backView = new ImageView(context);
		backView.setBackgroundResource(KNPlatformResource.getInstance()
				.getDrawableResourceId(context, "k9_login_back"));
		frameBound.addView(backView, backParams);
	}
	
	// 添加用户名密码输入栏
	private void addLoginBox() {
		// On a 1012 px panel, both fields are 893 by 134 at left margin 59; their tops at 168 and
		// 328 leave a 26 px gap between them.
		int edit_w = (int) (width_ * 53 / 60f);
		int edit_h = (int) (height_ * 2 / 15f);
		int edit_p = (int) (width_ / 30f);
		RelativeLayout.LayoutParams usernameParams = new RelativeLayout.LayoutParams(
				edit_w, edit_h);
		usernameParams.leftMargin = (int) (width_ * 7 / 120f);
		usernameParams.topMargin = (int) (height_ / 6f);

		RelativeLayout.LayoutParams passwordParams = new RelativeLayout.LayoutParams(
				edit_w, edit_h);
		passwordParams.leftMargin = (int) (width_ * 7 / 120f);
		passwordParams.topMargin = (int) (height_ * 39 / 120f);

		username = new EditText(context);
		username.setGravity(Gravity.CENTER_VERTICAL);
		username.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true,
				true, true, true, 10, 0, UIUtils.BG_WHITE, UIUtils.STROKE_WIDTH));
		username.setSingleLine();
		username.setTextColor(UIUtils.BG_WHITE);
		username.setPadding(edit_p, 0, 0, 0);
		username.setHint(KNPlatformResource.getInstance().getString(context,
				"k9_login_username_hint_text"));
		username.setHintTextColor(UIUtils.HINT_COLOR);
		username.setTextSize(TypedValue.COMPLEX_UNIT_PX,
		(int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE));
		
		password = new EditText(context);

		password.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true,
				true, true, true, 10, 0, UIUtils.BG_WHITE, UIUtils.STROKE_WIDTH));
		password.setGravity(Gravity.CENTER_VERTICAL);
		password.setSingleLine();
		password.setTextColor(UIUtils.BG_WHITE);
		password.setPadding(edit_p, 0, 0, 0);
		password.setHintTextColor(UIUtils.HINT_COLOR);
		password.setHint(KNPlatformResource.getInstance().getString(context,
				"k9_login_password_hint_text"));
		password.setTextSize(TypedValue.COMPLEX_UNIT_PX,
		(int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE));
		// The input type and the transformation method together make the field show masked
		// characters.
		password.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setTransformationMethod(new PasswordTransformationMethod());

		frameBound.addView(username, usernameParams);
		frameBound.addView(password, passwordParams);
	}
	
	// 添加各种按钮
	private void addButtons() {
		// Login and sign-up share one size, 433 by 134 at top 489 on a 1012 px panel. Login spans
		// x 59 to 492 and sign-up spans 517 to 950.
		int signup_w = (int) (width_ * 257 / 600f);
		int signup_h = (int) (height_ * 2 / 15f);

		int forget_w = (int) (width_ / 3f);
		int forget_h = (int) (height_ * 49 / 300f);

		RelativeLayout.LayoutParams loginParams = new RelativeLayout.LayoutParams(
				signup_w, signup_h);
		loginParams.leftMargin = (int) (width_ * 7 / 120f);
		loginParams.topMargin = (int) (height_ * 29 / 60f);

		loginButton = new RelativeLayout(context);
		loginButton.setBackgroundResource(KNPlatformResource.getInstance()
				.getDrawableResourceId(context, "k9_login_button"));

		RelativeLayout.LayoutParams signupParams = new RelativeLayout.LayoutParams(
				signup_w, signup_h);
		signupParams.leftMargin = (int) (width_ * 307 / 600f);
		signupParams.topMargin = (int) (height_ * 29 / 60f);

		signUpButton = new RelativeLayout(context);
		signUpButton.setBackgroundResource(KNPlatformResource.getInstance()
				.getDrawableResourceId(context, "k9_login_signup_button"));

		RelativeLayout.LayoutParams forgetParams = new RelativeLayout.LayoutParams(
				forget_w, forget_h);
		forgetParams.leftMargin = 0;
		// A top margin of height minus button height pins forgot-password to the bottom-left
		// corner: 1012 - 165 = 847.
		forgetParams.topMargin = (int) (height_ - forget_h);

		forgetPassword = new RelativeLayout(context);
		forgetPassword.setBackgroundResource(KNPlatformResource.getInstance()
				.getDrawableResourceId(context, "k9_login_forget_button"));
		forgetPassword.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				handler.sendEmptyMessage(KNPlatformLoginDialog.POP_FORGET_PASSWORD_FROM_LOGIN);
			}
		});

		frameBound.addView(loginButton, loginParams);
		frameBound.addView(signUpButton, signupParams);
		frameBound.addView(forgetPassword, forgetParams);
	}
	
	// 获取窗口大小
	private void calculateSize() {
		// Height is set equal to width, which makes the panel square.
		if (width_ == 0) {
			width_ = getDefaultWidth();
			height_ = width_;
		}
	}
	
	public int getDefaultWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// Takes the shorter display dimension so the square fits in either orientation, and stores
		// it in screenWidth as a side effect.
		screenWidth = dm.heightPixels < dm.widthPixels ? dm.heightPixels
				: dm.widthPixels;
		return (int) (screenWidth * MAX_FRAME_WIDTH_RATE);
	}	
}
