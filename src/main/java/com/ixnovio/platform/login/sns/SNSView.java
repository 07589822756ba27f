/*
 * Builds the social-network login panel as a full-size RelativeLayout with a transparent title
 * strip at the top and a translucent button strip at the bottom. createView must run first: it
 * measures the display, picks a 1132x640 or 640x1132 reference design by orientation, and sets the
 * scale factors that every add method multiplies its design-pixel values by. Button clicks go to
 * LoginController or to the third-party login manager. Title taps play slide-out animations and
 * then post a message on the shared Handler. The getters return null until createView has built
 * the views.
 */
package com.ixnovio.platform.login.sns;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.channel.Channel;
import com.ixnovio.platform.channel.Kick9ChannelManager;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.login.KNPlatformLoginActivity;
import com.ixnovio.platform.login.KNPlatformLoginDialog;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.thirdlogin.Kick9ThirdLoginListener;
import com.ixnovio.platform.thirdlogin.Kick9ThirdLoginManager;

import java.util.HashMap;

public class SNSView {
	private static final String TAG = "SNSView";

	/**
	 * Used both as the Android Context for every view and resource lookup and as the activity
	 * passed to the login controllers.
	 */
	private KNPlatformLoginActivity context;
	/**
	 * Shared with the login dialog; title taps post BACK_SSO_FROM_SNS or POP_LOGIN_VIEW_FROM_SNS
	 * here once their slide-out animation ends.
	 */
	private Handler handler;

	// View
	private RelativeLayout frameBound;
	private RelativeLayout.LayoutParams frameBoundParams;
	private RelativeLayout bottomlayout;
	private RelativeLayout toplayout;

	/**
	 * Display size in pixels, filled by calculateSize; zero means not yet measured.
	 */
	private int width_ = 0;
	private int height_ = 0;
	/**
	 * Reference design size that every hard-coded pixel value is measured against; createView
	 * swaps the two values for portrait screens.
	 */
	private double picheight = 640;
	private double picwidth = 1132;
	private int screenWidth ;
	/**
	 * Fraction of the display's shorter side used by getDefaultWidth, 1500/1600 = 0.9375.
	 */
	private double MAX_FRAME_WIDTH_RATE = 1500/ 1600.0 ;
	private double scale_h;
	private double scale_w;

	public SNSView(KNPlatformLoginActivity context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public RelativeLayout getFrameBound() {
		return frameBound;
	}

	public RelativeLayout getTitleLayout() {
		return toplayout;
	}

	public RelativeLayout getLoginFrame() {
		return bottomlayout;
	}

	public RelativeLayout.LayoutParams getParams() {
		return frameBoundParams;
	}

	/**
	 * Order matters: the size and scale factors must be set before addTitle and the login frame
	 * read them, and frameBound must exist before they add to it.
	 */
	public void createView(boolean isSso) {
		calculateSize();
		if (height_ < width_) {
			picheight = 640;
			picwidth = 1132;
		} else {
			picheight = 1132;
			picwidth = 640;
		}
		// Both divisions are floating-point because the design sizes are doubles. Example: a
		// 1920x1080 landscape display gives scale_h = 1080/640 = 1.6875 and scale_w = 1920/1132 ≈
		// 1.696.
		scale_h = height_ / picheight;
		scale_w = width_ / picwidth;

		frameBound = new RelativeLayout(context);
		frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);

		addTitle(isSso);

		// the app may hide the SNS login icons through the "k9_hide_snslogin" string resource
		int snsLogin = context.getResources().getIdentifier("k9_hide_snslogin", "string", context.getPackageName());
		// getIdentifier returns 0 when the app defines no such resource, so a missing resource
		// shows the full frame with icons.
		if (snsLogin > 0) {
			String appSnsLogin = context.getString(snsLogin);
			if ("1".equals(appSnsLogin)) {
				addLoginframeForSimple();
			} else {
				addLoginframe();
			}
		} else {

			addLoginframe();
		}
	}

	/**
	 * Builds the same bottom strip as addLoginframe but without the social icons. The icon row is
	 * added empty, and the strip height comes from the button alone.
	 */
	public void addLoginframeForSimple() {
		bottomlayout = new RelativeLayout(context);
		bottomlayout.setBackgroundColor(Color.BLACK);
		// 153 of 255 gives a black strip about 60% opaque.
		bottomlayout.getBackground().setAlpha(153);
		int bottom_h = (int) ((height_ < width_ ? 200 : 225) * scale_h);
		// The fixed id is passed as the subject of the CENTER_HORIZONTAL rules below.
		// RelativeLayout only checks that the subject is non-zero for that rule, so it means
		// "true".
		bottomlayout.setId(998);

		TextView login = new TextView(context);
		int login_w = (int) (534 * scale_w);
		int login_h = (int) (85 * scale_h);
		int login_t = (int) ((height_ < width_ ? 20 : 35) * scale_h);
		login.setBackgroundDrawable(KNPlatformResource.getInstance().getDrawable(context, "k9_login_quicklogin_button"));

		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The quick-login button hands off to LoginController with the shared handler.
				LoginController.getInstance().easyLogin(context, handler, false);
			}
		});

		RelativeLayout.LayoutParams loginparam = new RelativeLayout.LayoutParams(login_w, login_h);
		loginparam.topMargin = login_t;
		loginparam.addRule(RelativeLayout.CENTER_HORIZONTAL, bottomlayout.getId());
		bottomlayout.addView(login, loginparam);

		RelativeLayout iconlayout = new RelativeLayout(context);
		int icon_w = (int) (522 * scale_w);
		int icon_h = (int) (38 * scale_w);
		int icon_t = (int) ((height_ < width_ ? 127 : 144) * scale_h);

		RelativeLayout.LayoutParams iconlayoutparam = new RelativeLayout.LayoutParams(icon_w, icon_h);
		iconlayoutparam.addRule(RelativeLayout.CENTER_HORIZONTAL, bottomlayout.getId());
		iconlayoutparam.topMargin = icon_t;
		bottomlayout.addView(iconlayout, iconlayoutparam);

		// Height is the button plus equal top and bottom gaps. With scale_h 1.6875: login_t = 33
		// and login_h = 143, so 33*2 + 143 = 209 pixels.
		RelativeLayout.LayoutParams bottomparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				login_t*2+login_h);
		bottomparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		frameBound.addView(bottomlayout, bottomparam);
	}

	/**
	 * Bottom strip with the quick-login button and, under it, a row holding the social icons. Each
	 * icon starts its own third-party login flow.
	 */
	public void addLoginframe() {
		bottomlayout = new RelativeLayout(context);
		bottomlayout.setBackgroundColor(Color.BLACK);
		bottomlayout.getBackground().setAlpha(153);
		// Landscape with scale_h 1.6875 gives (int) 337.5 = 337 pixels for the strip.
		int bottom_h = (int) ((height_ < width_ ? 200 : 225) * scale_h);
		bottomlayout.setId(998);

		TextView login = new TextView(context);
		int login_w = (int) (534 * scale_w);
		int login_h = (int) (85 * scale_h);
		int login_t = (int) ((height_ < width_ ? 20 : 35) * scale_h);
		login.setBackgroundDrawable(KNPlatformResource.getInstance().getDrawable(context, "k9_login_quicklogin_button"));

		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginController.getInstance().easyLogin(context, handler, false);
			}
		});

		RelativeLayout.LayoutParams loginparam = new RelativeLayout.LayoutParams(login_w, login_h);
		loginparam.topMargin = login_t;
		loginparam.addRule(RelativeLayout.CENTER_HORIZONTAL, bottomlayout.getId());
		bottomlayout.addView(login, loginparam);

		RelativeLayout iconlayout = new RelativeLayout(context);
		// Icon height is scaled by width like the icon widths, so the icons keep their design
		// aspect ratio.
		int icon_w = (int) (522 * scale_w);
		int icon_h = (int) (38 * scale_w);
		int icon_t = (int) ((height_ < width_ ? 127 : 144) * scale_h);

		RelativeLayout.LayoutParams iconlayoutparam = new RelativeLayout.LayoutParams(icon_w, icon_h);
		iconlayoutparam.addRule(RelativeLayout.CENTER_HORIZONTAL, bottomlayout.getId());
		iconlayoutparam.topMargin = icon_t;
		bottomlayout.addView(iconlayout, iconlayoutparam);

		final TextView qqLoginView = new TextView(context);
		qqLoginView.setBackgroundDrawable(KNPlatformResource.getInstance().getDrawable(context, "k9_login_sns_qq_icon"));
		int qq_w = (int) (86 * scale_w);
		RelativeLayout.LayoutParams qqParam = new RelativeLayout.LayoutParams(qq_w, icon_h);
		qqParam.leftMargin = 0;
		// The QQ icon sits at the left edge of the row and is only added when the channel allows
		// it. Its click listener is still attached below, but it never fires if the icon was not
		// added.
		if (Channel.showQQLogin(context)) {
			iconlayout.addView(qqLoginView, qqParam);
		}

		final TextView sinaweiboLoginView = new TextView(context);
		sinaweiboLoginView.setBackgroundDrawable(KNPlatformResource.getInstance().getDrawable(context,
				"k9_login_sns_sinaweibo_icon"));
		int sina_w = (int) (148 * scale_w);
		RelativeLayout.LayoutParams sinaParam = new RelativeLayout.LayoutParams(sina_w, icon_h);
		// Pushes the Weibo icon to the right edge of the row: 522 - 148 = 374 design pixels.
		sinaParam.leftMargin = icon_w - sina_w;
		iconlayout.addView(sinaweiboLoginView, sinaParam);

		RelativeLayout.LayoutParams bottomparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				bottom_h);
		bottomparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		frameBound.addView(bottomlayout, bottomparam);

		qqLoginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Kick9ThirdLoginManager.getInstance().loginByQQ(context, handler, new Kick9ThirdLoginListener() {

					@Override
					public void onLoginSuccess(final HashMap<String, Object> params) {
						KLog.d(TAG, "qq login completes");
						// The QQ platform id tells LoginController which provider issued the
						// params.
						LoginController.getInstance().thirdPartyLogin(context, params, KNInitConfiguration.qqPid);
					}

					@Override
					public void onLoginFailed(final HashMap<String, Object> params) {
						KLog.d(TAG, "qq login failed");
						String button = KNPlatformResource.getInstance().getString(KNPlatform.getInstance().getRootActivity(),
								"k9_common_dialog_retry_text");
						String text = KNPlatformResource.getInstance().getString(KNPlatform.getInstance().getRootActivity(),
								"k9_retry_by_network_error");

						// Shows a retry dialog. Its first button retries through the channel
						// manager with the params from the failed attempt.
						new CommonDialog(context, button, "", text, false) {
							@Override
							public void onFirst() {
								Kick9ChannelManager.getInstance().login(context, params);
							}
						}.show();
					}

					@Override
					public void onLogoutSuccess(final HashMap<String, Object> params) {
					}

					@Override
					public void onLogoutFailed(final HashMap<String, Object> params) {
					}
				});
			}
		});

		sinaweiboLoginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Kick9ThirdLoginManager.getInstance().loginBySinaWeibo(context, handler, new Kick9ThirdLoginListener() {

					@Override
					public void onLoginSuccess(final HashMap<String, Object> params) {
						KLog.d(TAG, "sina login completes");
						// Same flow as the QQ handler but tagged with the Weibo platform id.
						LoginController.getInstance().thirdPartyLogin(context, params, KNInitConfiguration.sinaweiboPid);
					}

					@Override
					public void onLoginFailed(final HashMap<String, Object> params) {
						KLog.d(TAG, "sina login failed");
						String button = KNPlatformResource.getInstance().getString(KNPlatform.getInstance().getRootActivity(),
								"k9_common_dialog_retry_text");
						String text = KNPlatformResource.getInstance().getString(KNPlatform.getInstance().getRootActivity(),
								"k9_retry_by_network_error");

						new CommonDialog(context, button, "", text, false) {
							@Override
							public void onFirst() {
								Kick9ChannelManager.getInstance().login(context, params);
							}
						}.show();
					}

					@Override
					public void onLogoutSuccess(final HashMap<String, Object> params) {
					}

					@Override
					public void onLogoutFailed(final HashMap<String, Object> params) {
					}
				});
			}
		});

	}

	/**
	 * Builds the title strip. When isSso is set, a left tap area (456 design pixels wide) returns
	 * to the SSO view. A right tap area always opens the regular login view. Both areas animate
	 * the top strip up and the bottom strip down before messaging the handler.
	 */
	public void addTitle(boolean isSso) {
		toplayout = new RelativeLayout(context);
		int top_h = (int) (54 * scale_h);
		toplayout.setBackgroundColor(Color.TRANSPARENT);
		int text_h = (int) (54 * scale_h);
		int txt_margin = (int) (18 * scale_w);

		if (isSso) {
			RelativeLayout lefttxtarea = new RelativeLayout(context);
			int lefttxtarea_w = (int) (456 * scale_w);
			toplayout.addView(lefttxtarea, new RelativeLayout.LayoutParams(lefttxtarea_w, RelativeLayout.LayoutParams.FILL_PARENT));
			lefttxtarea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation top_anim = AnimationUtils.loadAnimation(context,
							KNPlatformResource.getInstance().getAnimationResourceId(context, "k9_dialog_slideout_up"));
					toplayout.startAnimation(top_anim);
					bottomlayout.startAnimation(AnimationUtils.loadAnimation(context,
							KNPlatformResource.getInstance().getAnimationResourceId(context, "k9_activity_slideout_down")));
					top_anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						// The message is posted only when the top animation ends, so the view is
						// swapped after the slide-out finishes.
						@Override
						public void onAnimationEnd(Animation animation) {
							handler.sendEmptyMessage(KNPlatformLoginDialog.BACK_SSO_FROM_SNS);
						}
					});

				}
			});

			TextView lefttxt = new TextView(context);
			lefttxt.setBackgroundDrawable(KNPlatformResource.getInstance().getDrawable(context, "k9_login_sns_left_text"));
			int lefttxt_w = (int) (200 * scale_w);
			int lefttxt_h = (int) (54 * scale_h);
			RelativeLayout.LayoutParams lefttxtparam = new RelativeLayout.LayoutParams(lefttxt_w, lefttxt_h);
			// frameBound never gets an id, so this passes View.NO_ID (-1). Being non-zero, it
			// still turns the CENTER_VERTICAL rule on.
			lefttxtparam.addRule(RelativeLayout.CENTER_VERTICAL, frameBound.getId());
			lefttxtparam.leftMargin = txt_margin;
			lefttxtarea.addView(lefttxt, lefttxtparam);
		}

		RelativeLayout righttxtarea = new RelativeLayout(context);
		int righttxtarea_w = (int) (243 * scale_w);

		RelativeLayout.LayoutParams righttxtareaparam = new RelativeLayout.LayoutParams(righttxtarea_w, RelativeLayout.LayoutParams.FILL_PARENT);
		righttxtareaparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		toplayout.addView(righttxtarea, righttxtareaparam);

		righttxtarea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation top_anim = AnimationUtils.loadAnimation(context,
						KNPlatformResource.getInstance().getAnimationResourceId(context, "k9_dialog_slideout_up"));
				toplayout.startAnimation(top_anim);
				bottomlayout.startAnimation(AnimationUtils.loadAnimation(context,
						KNPlatformResource.getInstance().getAnimationResourceId(context, "k9_activity_slideout_down")));

				top_anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						handler.sendEmptyMessage(KNPlatformLoginDialog.POP_LOGIN_VIEW_FROM_SNS);
					}
				});

			}
		});

		TextView righttxt = new TextView(context);
		righttxt.setBackgroundDrawable(KNPlatformResource.getInstance().getDrawable(context, "k9_login_sns_right_text"));
		int righttxt_w = (int) (260 * scale_w);
		RelativeLayout.LayoutParams righttxtparam = new RelativeLayout.LayoutParams(righttxt_w, text_h);
		righttxtparam.addRule(RelativeLayout.CENTER_VERTICAL);
		righttxtparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		righttxtparam.rightMargin = txt_margin;
		righttxtarea.addView(righttxt, righttxtparam);

		frameBound.addView(toplayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, top_h));

	}

	/**
	 * Measures only while width_ is 0, so later createView calls reuse the first size even after a
	 * rotation.
	 */
	private void calculateSize() {
		if (width_ == 0) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
			height_ = wm.getDefaultDisplay().getHeight();  
			width_ = wm.getDefaultDisplay().getWidth();  
		}
	}
	
	/**
	 * Independent of createView: it reads the metrics fresh each time and scales the shorter side.
	 * A 1080x1920 display gives (int) (1080 * 0.9375) = 1012. It also stores the shorter side in
	 * screenWidth.
	 */
	public int getDefaultWidth(){
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.heightPixels < dm.widthPixels ? dm.heightPixels : dm.widthPixels;
		return (int) (screenWidth * MAX_FRAME_WIDTH_RATE);
	}
}
