/*
 * Hosts a full-screen login dialog that cannot be cancelled, and routes every page change through
 * one static message handler. Sub-views receive that handler and post this class's message codes.
 * Each case peeks the static page stack, pushes or pops a PAGE, then either swaps the dialog's
 * whole content (SSO and SNS pages) or moves the view flipper that holds the login, sign-up,
 * forget, info-upload, quick-login and bind pages. The constructor builds the stack and the view
 * objects; onCreate builds their layouts and the flipper container that later messages rely on.
 * The back key becomes the back message for the current page, and progress and login requests are
 * relayed to the activity's handler.
 */
package com.ixnovio.platform.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ixnovio.platform.helper.PageStack;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.easylogin.EasyLoginView;
import com.ixnovio.platform.login.forget.ForgetPasswordView;
import com.ixnovio.platform.login.infoupload.InfoUploadView;
import com.ixnovio.platform.login.signup.SignUpView;
import com.ixnovio.platform.login.sns.SNSView;
import com.ixnovio.platform.login.sso.SsoModel;
import com.ixnovio.platform.login.sso.SsoView;
import com.ixnovio.platform.resource.KNPlatformResource;

import java.util.List;

@SuppressLint("HandlerLeak")
public class KNPlatformLoginDialog extends Dialog {

	/**
	 * Static, so one stack of PAGE values is shared by every instance. The constructor clears it
	 * rather than replacing it, and both the handler and the back key read its top to decide
	 * whether a transition applies.
	 */
	public static PageStack pageStack;

	private KNPlatformLoginActivity mContext;

	private ViewFlipper mFlipper;

	private RelativeLayout flipperlayout;

	/**
	 * Screen size in pixels, read from the default display in the constructor. It sizes the
	 * flipper container and feeds the scale factors in onCreate.
	 */
	private int width_;

	private int height_;

	private double picheight = 640;

	private double picwidth = 1132;

	private double scale_w;

	private double scale_h;

	private RelativeLayout SNS_View;

	private SsoView ssoView;

	private SNSView snsView;

	private LoginView loginView;

	private SignUpView signUpView;

	/**
	 * Created lazily on the first POP_EASY_LOGIN_FROM_SNS message, unlike most views, which the
	 * constructor creates.
	 */
	private EasyLoginView easyLoginView;

	/**
	 * Created lazily on the first POP_EASY_BIND message.
	 */
	private BindView bindView;
	
	private InfoUploadView doneView;
	
	private ForgetPasswordView forgetView;

	/**
	 * A non-empty list starts the dialog on the SSO page and a null or empty one on the SNS page.
	 * The same test is passed to the SNS view's createView as its flag.
	 */
	private List<SsoModel> models;

	private RelativeLayout Sso_View;

	/**
	 * Message codes for innerHandler. The values 0 to 15 and NEED_LOGIN (-1) are all distinct, and
	 * any other value that reaches the handler dismisses the dialog.
	 */
	public static final int POP_SNS_VIEW_FROM_SSO = 0;
	
	public static final int BACK_SSO_FROM_SNS = 1;
	
	public static final int POP_LOGIN_VIEW_FROM_SNS = 2;
	
	public static final int BACK_SNS_FROM_LOGIN = 3;
	
	public static final int POP_SIGN_UP_VIEW_FROM_LOGIN = 4;
	
	public static final int BACK_LOGIN_VIEW = 5;
	
	public static final int POP_INFO_UPLOAD_VIEW_FROM_SIGN_UP = 6;
	
	public static final int POP_INFO_UPLOAD_FROM_THIRD_PARTY = 7;
	
	public static final int POP_FORGET_PASSWORD_FROM_LOGIN = 8;
	
	public static final int BACK_LOGIN_FROM_FORGET_PASSWORD = 9;
	
	public static final int POP_EASY_LOGIN_FROM_SNS = 10;
	
	public static final int SHOW_PROGRESS_DIALOG = 11;
	
	public static final int HIDE_PROGRESS_DIALOG = 12;
	
	public static final int NEED_LOGIN = -1;
	
	public static final int DISMISS_DIALOG = 13;
	
	public static final int SHOW_TOAST = 14;
	
	public static final int POP_EASY_BIND = 15;
	
	/**
	 * Static and reassigned by each constructor, so dispatchKeyEvent and lazily created views use
	 * whichever handler the latest instance set.
	 */
	private static Handler innerHandler = null;

	/**
	 * Page identifiers kept on pageStack. PHONE_VERIFY, EMAIL_PASSWORD and THIRD_LOGIN are only
	 * read by dispatchKeyEvent here, never pushed.
	 */
	public enum PAGE {
		
		SSO, SNS, LOGIN , EASYLOGIN, THIRD_LOGIN, SIGN_UP, PHONE_VERIFY, EMAIL_PASSWORD, INFO_UPLOAD, FORGET, FORGET_VERIFY,  FORGET_DONE, UNKOWN

	};


	/**
	 * The handler argument belongs to the activity; the dialog forwards login and progress
	 * requests to it. The dialog style is looked up by name through KNPlatformResource.
	 */
	public KNPlatformLoginDialog(final KNPlatformLoginActivity context, final List<SsoModel> models, final Handler handler) {
		super(context,KNPlatformResource.getInstance().getStyleResourceId(context, "CommonDialog"));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		height_ = wm.getDefaultDisplay().getHeight();
		width_ = wm.getDefaultDisplay().getWidth();
		mContext = context;
		this.models = models;
		// Built here so it can capture the constructor's context, models and activity handler.
		// Each case first peeks the stack, so a repeated or out-of-place message leaves the state
		// unchanged.
		innerHandler = new Handler() {

			@SuppressLint("NewApi")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) 
				{
				// Closes this dialog and asks the activity to show its own login instead.
				case NEED_LOGIN:
					KNPlatformLoginDialog.this.dismiss();
					handler.sendEmptyMessage(KNPlatformLoginActivity.SHOW_LOGIN);
					break;
				// Ignored while LOGIN is on top, so SNS is never pushed above the login page.
				case POP_SNS_VIEW_FROM_SSO:
					PAGE present = pageStack.peek();
					if (present != PAGE.LOGIN) {
						pageStack.push(PAGE.SNS);
						// The SNS view is built once; later visits reuse its existing frame.
						if (snsView.getFrameBound() == null)
						{
							snsView.createView(models != null
									&& models.size() != 0);
						}
						setSNSView();
					}
					break;
				// Pops only when SSO is not on top. For example, the stack [SSO, SNS] becomes
				// [SSO] and the SSO page slides back in.
				case BACK_SSO_FROM_SNS:
					present = pageStack.peek();
					if (present != PAGE.SSO)
					{
						pageStack.pop();
						setSSoView();
					}
					break;
				// Puts the flipper container on screen, fading it in over 100 ms. After onCreate
				// its first child is the login frame.
				case POP_LOGIN_VIEW_FROM_SNS:
					present = pageStack.peek();
					if (present != PAGE.LOGIN) {
						pageStack.push(PAGE.LOGIN);
						if(loginView.getFrameBound() == null){
							loginView.createView();
							}
						// flipperlayout is created in onCreate, so this case depends on onCreate
						// having run.
						setContentView(flipperlayout,new RelativeLayout.LayoutParams(width_, height_));
						UIUtils.runAlphaAnimation(mFlipper,0.0f,1.0f,100,null);
					}
					break;
				// Fades the flipper out over 100 ms and swaps to the SNS content only in
				// onAnimationEnd, so the login page stays visible for the whole fade.
				case BACK_SNS_FROM_LOGIN:
					present = pageStack.peek();
					if (present != PAGE.SNS){
						pageStack.pop();
 						UIUtils.runAlphaAnimation(mFlipper,1.0f,0.0f,100,new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
 								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
 								setSNSView();
							}
						});
					}
					break;
				// After onCreate the flipper holds login, then sign-up. Removing any forget page
				// first keeps sign-up right after login, so showNext slides from login to sign-up.
				case POP_SIGN_UP_VIEW_FROM_LOGIN:
					present = pageStack.peek();
					if(present != PAGE.SIGN_UP)
					{
						pageStack.push(PAGE.SIGN_UP);
						if(forgetView.getFrameBound() != null && 
								forgetView.getFrameBound().getParent() != null)
						{
							mFlipper.removeView(forgetView.getFrameBound());
						}
						// No null check here, because onCreate builds the sign-up frame.
						if (signUpView.getFrameBound().getParent() == null)
							mFlipper.addView(signUpView.getFrameBound(), signUpView.getParams());
						mFlipper.showNext();
					}
					break;
				// Clears the login, sign-up and forget frames out of the flipper before appending
				// the info-upload page. The container is then set as content, since this path can
				// start from a page outside the flipper.
				case POP_INFO_UPLOAD_FROM_THIRD_PARTY:
					present = pageStack.peek();
					if (present != PAGE.INFO_UPLOAD)
					{
						pageStack.push(PAGE.INFO_UPLOAD);
						
						if(loginView.getFrameBound() != null &&
								loginView.getFrameBound().getParent() != null)
						{
							mFlipper.removeView(loginView.getFrameBound());
						}
						if(signUpView.getFrameBound() != null &&
								signUpView.getFrameBound().getParent() != null)
						{
							mFlipper.removeView(signUpView.getFrameBound());
						}
						if(forgetView.getFrameBound() != null &&
								forgetView.getFrameBound().getParent() != null)
						{
							mFlipper.removeView(forgetView.getFrameBound());
						}
						
						if(doneView.getFrameBound() == null){
 							doneView.createView();
						}
							
						mFlipper.addView(doneView.getFrameBound(),doneView.getParams());
						mFlipper.showNext();
						setContentView(flipperlayout,new RelativeLayout.LayoutParams(width_, height_));
					}
					break;
				// Keeps the earlier pages in the flipper and slides forward to the info-upload
				// page appended after them.
				case POP_INFO_UPLOAD_VIEW_FROM_SIGN_UP:
					present = pageStack.peek();
					if (present != PAGE.INFO_UPLOAD)
					{
						pageStack.push(PAGE.INFO_UPLOAD);
						if(doneView.getFrameBound() == null)
							doneView.createView();
						if(doneView.getFrameBound().getParent() == null)
							mFlipper.addView(doneView.getFrameBound(),doneView.getParams());
						mFlipper.showNext();
					}
					break;
				// Steps back one flipper child and one stack entry. For example, [SNS, LOGIN,
				// SIGN_UP] becomes [SNS, LOGIN] and the login page shows again; nothing happens
				// while LOGIN is on top.
				case BACK_LOGIN_VIEW:
					present = pageStack.peek();
					if (present != PAGE.LOGIN)
					{
						pageStack.pop();
						mFlipper.showPrevious();
					}
					break;
				// Removing the sign-up frame first makes the forget page the child after login, so
				// showNext slides from login to forget.
				case POP_FORGET_PASSWORD_FROM_LOGIN:
					present = pageStack.peek();
					if (present != PAGE.FORGET)
					{
						pageStack.push(PAGE.FORGET);
						
						if(signUpView.getFrameBound() != null &&
								signUpView.getFrameBound().getParent() != null)
						{
							mFlipper.removeView(signUpView.getFrameBound());
						}
						if(forgetView.getFrameBound() == null)
							forgetView.createView();
						if(forgetView.getFrameBound().getParent() == null)
							mFlipper.addView(forgetView.getFrameBound(), forgetView.getParams());
						mFlipper.showNext();
					}
					break;
				case BACK_LOGIN_FROM_FORGET_PASSWORD:
					present = pageStack.peek();
					if (present != PAGE.LOGIN)
					{
						pageStack.pop();
						mFlipper.showPrevious();
					}
					break;
				case POP_EASY_LOGIN_FROM_SNS:
					present = pageStack.peek();
					if (present != PAGE.EASYLOGIN) {
						pageStack.push(PAGE.EASYLOGIN);
						if(loginView.getFrameBound() != null &&
								loginView.getFrameBound().getParent() != null)
						{
							mFlipper.removeView(loginView.getFrameBound());
						}
						if(signUpView.getFrameBound() != null &&
								signUpView.getFrameBound().getParent() != null)
						{
							mFlipper.removeView(signUpView.getFrameBound());
						}
						if(forgetView.getFrameBound() != null &&
								forgetView.getFrameBound().getParent() != null)
						{
							mFlipper.removeView(forgetView.getFrameBound());
						}
						// The account and password come from the message's data bundle under
						// "account" and "pwd".
						Bundle data = msg.getData();
						String nickname = data.getString("account");
						String password = data.getString("pwd");
						// The view is constructed only the first time; while it exists, later
						// messages keep the credentials it was created with.
						if(easyLoginView == null)
						{
							easyLoginView = new EasyLoginView(context,innerHandler,nickname,password);
						}
						if(easyLoginView.getFrameBound() == null)
						{
							easyLoginView.createView();
						}	
						if (easyLoginView.getFrameBound().getParent() == null)
						{
							mFlipper.addView(easyLoginView.getFrameBound(), easyLoginView.getParams());
						}	
						
						// There is no showNext here: with the other pages removed, the flipper is
						// shown as it is and faded in over 100 ms.
						setContentView(flipperlayout,new RelativeLayout.LayoutParams(width_, height_));
						UIUtils.runAlphaAnimation(mFlipper,0.0f,1.0f,100,null);
					}
					break;
				// The activity owns the progress display, so both progress codes are only relayed
				// to it.
				case SHOW_PROGRESS_DIALOG:
					handler.sendEmptyMessage(KNPlatformLoginActivity.SHOW_PROGRESS_DIALOG);
					break;
				case HIDE_PROGRESS_DIALOG:
					handler.sendEmptyMessage(KNPlatformLoginActivity.HIDE_PROGRESS_DIALOG);
					break;
				case SHOW_TOAST:
					// msg.obj must be a String. The toast uses the long duration and the dialog
					// closes straight after.
					Toast.makeText(context, (String)msg.obj, Toast.LENGTH_LONG).show();
					KNPlatformLoginDialog.this.dismiss();
					break;
				case DISMISS_DIALOG:
					// Empties the flipper and each created view's frame and drops those
					// references, then dismisses the dialog and finishes the activity.
					mFlipper.removeAllViews();
 					if (ssoView != null && ssoView.getFrameBound() != null)
					{
						ssoView.getFrameBound().removeAllViews();
						ssoView = null;
					}
					if (snsView != null && snsView.getFrameBound() != null)
					{
						snsView.getFrameBound().removeAllViews();
						snsView = null;
					}
					if (loginView != null && loginView.getFrameBound() != null)
					{
						loginView.getFrameBound().removeAllViews();
						loginView = null;
					}
					if (signUpView != null && signUpView.getFrameBound() != null)
					{
						signUpView.getFrameBound().removeAllViews();
						signUpView = null;
					}
					if (doneView != null && doneView.getFrameBound() != null)
					{
						doneView.getFrameBound().removeAllViews();
						doneView = null;
					}
					if (easyLoginView != null && easyLoginView.getFrameBound() != null)
					{
						easyLoginView.getFrameBound().removeAllViews();
						easyLoginView = null;
					}
					KNPlatformLoginDialog.this.dismiss();
					context.finish();
					UIUtils.showToast();
					
					break;
				case POP_EASY_BIND:
				{
					mFlipper.removeAllViews();
					// Looks the string up by name at run time. getIdentifier returns 0 when no
					// such resource exists, and in that case the bind page is shown.
					int hideDashboardId = mContext.getResources().getIdentifier("k9_hide_dashboard", "string", mContext.getPackageName());
					if (hideDashboardId > 0)
					{
						String dashboard = mContext.getString(hideDashboardId);
						// A value of "1" closes the dialog and the activity without showing the
						// bind page; this break leaves the switch.
						if("1".equals(dashboard))
						{
							KNPlatformLoginDialog.this.dismiss();
							context.finish();
							break;
						}
					}
					Bundle data = msg.getData();
					String nickname = data.getString("account");
					String password = data.getString("pwd");
					if(bindView == null)
					{
						bindView = new BindView(context,innerHandler,nickname,password);
					}
					if(bindView.getFrameBound() == null)
					{
						bindView.createView();
					}	
					if (bindView.getFrameBound().getParent() == null)
					{
						mFlipper.addView(bindView.getFrameBound(), bindView.getParams());
					}	
					setContentView(flipperlayout,new RelativeLayout.LayoutParams(width_, height_));
					UIUtils.runAlphaAnimation(mFlipper,0.0f,1.0f,100,null);
					break;
				}
				// Any unlisted code simply closes the dialog.
				default:
					KNPlatformLoginDialog.this.dismiss();
					break;
				}

			}
		};
		// An earlier instance's stack is reused and cleared, so each new dialog starts with
		// exactly one entry.
		if (pageStack != null) {
			pageStack.clear();
			if (mFlipper != null) {
				mFlipper.removeAllViews();
			}
		} else {
			pageStack = new PageStack();
		}

		// The start page is SSO when models has entries and SNS otherwise. Only the push is
		// conditional; the view objects below are created in either case.
		if (models != null && models.size() > 0)
			pageStack.push(PAGE.SSO);
		else
			pageStack.push(PAGE.SNS);
			ssoView = new SsoView(context,innerHandler,models);
			snsView = new SNSView(context,innerHandler);
			loginView = new LoginView(context, innerHandler);
			signUpView = new SignUpView(context, innerHandler);
			doneView = new InfoUploadView(context,innerHandler);
			forgetView = new ForgetPasswordView(context,innerHandler);
			Sso_View = new RelativeLayout(context);
		// Sets the slide direction on each call, reloading the animations every time: forward
		// moves slide left and backward moves slide right.
		mFlipper = new ViewFlipper(context) {
			
            @Override
            public void showNext() {
                mFlipper.setOutAnimation(AnimationUtils.
                        loadAnimation(context, KNPlatformResource.getInstance().getAnimationResourceId(context,"k9_slideout_left")));
                mFlipper.setInAnimation(AnimationUtils.
                        loadAnimation(context, KNPlatformResource.getInstance().getAnimationResourceId(context,"k9_slidein_left")));
                super.showNext();
            }

            @Override
            public void showPrevious() {
                mFlipper.setOutAnimation(AnimationUtils.
                        loadAnimation(context, KNPlatformResource.getInstance().getAnimationResourceId(context,"k9_slideout_right")));
                mFlipper.setInAnimation(AnimationUtils.
                        loadAnimation(context, KNPlatformResource.getInstance().getAnimationResourceId(context,"k9_slidein_right")));
                super.showPrevious();
            }

		};

		// 設置是否能夠自動取消
		this.setCancelable(false);
	}

	/**
	 * Makes the SSO page the whole dialog content, building it on first use, and slides its SSO
	 * layout in from the left.
	 */
	public void setSSoView() {
			
 			if (ssoView.getFrameBound() == null)
 				ssoView.createView();
 			setContentView(ssoView.getFrameBound(), ssoView.getParams());
 			Animation ssoview_anim = AnimationUtils
					.loadAnimation(mContext, KNPlatformResource
							.getInstance()
							.getAnimationResourceId(mContext,
									"k9_slide_in_from_left"));
 			ssoView.getSsoLayout().startAnimation(ssoview_anim);
	}

	/**
	 * Same pattern for the SNS page: the title slides in from the top and the login frame from the
	 * bottom.
	 */
	public void setSNSView() {
			
			if (snsView.getFrameBound() == null)
				snsView.createView(models != null && models.size() != 0);
			setContentView(snsView.getFrameBound(),snsView.getParams());
			Animation title_anim = AnimationUtils
					.loadAnimation(
							mContext,
							KNPlatformResource
									.getInstance()
									.getAnimationResourceId(mContext,
											"k9_dialog_slide_in_from_top"));
			snsView.getTitleLayout().setAnimation(title_anim);
			title_anim.start();
			Animation login_anim = AnimationUtils.loadAnimation(mContext, KNPlatformResource.getInstance().getAnimationResourceId(mContext, "k9_slide_in_from_down"));
			snsView.getLoginFrame().startAnimation(login_anim);
			login_anim.start();
	}

	/**
	 * Builds the SSO, SNS, login and sign-up layouts up front and shows the start page. It then
	 * assembles the flipper container that later messages set as content.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// For example, a screen 1280 high and 1920 wide gives scale_h = 1280 / 640 = 2.0 and
		// scale_w = 1920 / 1132 ≈ 1.70.
		scale_h = height_ / picheight;
		scale_w = width_ / picwidth;
		ssoView.createView();
 		snsView.createView(models != null
 				&& models.size() != 0);
 		loginView.createView();
 		signUpView.createView();
		if (models != null && models.size() != 0)
				setSSoView();
		else
		{
				setSNSView();
		}

		flipperlayout = new RelativeLayout(mContext);
		flipperlayout.setBackgroundColor(Color.TRANSPARENT);
		// Child order matters here: login first and sign-up second, which the forward and back
		// messages rely on.
		mFlipper.addView(loginView.getFrameBound(), loginView.getParams());
		mFlipper.addView(signUpView.getFrameBound(), signUpView.getParams());
		// Wrap-content size, centred both ways inside the container.
		RelativeLayout.LayoutParams flipperparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		flipperparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		flipperparams.addRule(RelativeLayout.CENTER_VERTICAL);
		flipperlayout.addView(mFlipper, flipperparams);
	}

	/**
	 * Acts on the back key only on ACTION_DOWN and always consumes that event, even when the
	 * current page has no back step. All other events go to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean handled = false;

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Requires at least two stack entries, so the start page never backs out. Back is also
			// blocked on the info-upload and third-login pages.
			if(pageStack.size() >= 2 && pageStack.peek() != PAGE.INFO_UPLOAD && pageStack.peek() != PAGE.THIRD_LOGIN )
			{
				if (pageStack.peek() == PAGE.SIGN_UP) {
					innerHandler.sendEmptyMessage(BACK_LOGIN_VIEW);
				} 
				else if (pageStack.peek() == PAGE.PHONE_VERIFY) {
					// Sign-up sub-steps are stepped back through the sign-up view's own handler
					// rather than innerHandler.
					signUpView.getInnerHandler().sendEmptyMessage(2);
				}
				else if (pageStack.peek() == PAGE.EMAIL_PASSWORD) {
					signUpView.getInnerHandler().sendEmptyMessage(4);
				}
				else if(pageStack.peek() == PAGE.SNS) {

					innerHandler.sendEmptyMessage(BACK_SSO_FROM_SNS);
				} 
				else if(pageStack.peek() == PAGE.LOGIN) {

					innerHandler.sendEmptyMessage(BACK_SNS_FROM_LOGIN);
				}
				else if(pageStack.peek() == PAGE.FORGET) {
					
					innerHandler.sendEmptyMessage(BACK_LOGIN_FROM_FORGET_PASSWORD);
				
				}
			}

			handled = true;
		}
		else 
		{
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
}
