/*
 * Builds a dashboard screen where the signed-in user attaches an email address and password to the
 * current account, or links a third-party login instead. The constructor captures sizes and scales
 * from the host activity and wraps a ViewFlipper whose page changes also rewire the activity's
 * back button. createView must run before getFrameBound returns a view: it lays the account form
 * directly into frameBound_, adds the flipper after it, and wraps both in a ScrollView inside
 * frameBound. The done button calls bindAccount, which validates input, raises a progress dialog
 * through the shared handler, sends a Volley request and, on success, updates preferences and
 * VariableManager before closing the activity and opening the profile. resetEmail follows the same
 * request pattern with a different model and response shape, and refreshes the profile on success.
 */
package com.ixnovio.platform.dashboard.profile.secondary;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ixnovio.platform.KNInitConfiguration;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.api.dashboard.Dashboard;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.SdcardHelper;
import com.ixnovio.platform.helper.TextChecker;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.CountDownTextView;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.thirdlogin.Kick9ThirdLoginListener;
import com.ixnovio.platform.thirdlogin.Kick9ThirdLoginManager;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * view for modifying or binding email address
 */
public class AccountEditView {

    /**
     * Log tag passed to every KLog call in this class.
     */
    private static final String TAG = "AccountEditView";
    /**
     * Host activity, used for sizes, resources, the back view and finishing the screen; every
     * callback below holds it.
     */
    private KNPlatformDashboardActivity activity;
    /**
     * Receives SHOW_PROGRESS_DIALOG and HIDE_PROGRESS_DIALOG messages and is passed to third-party
     * login and logout calls.
     */
    private Handler handler;
    //base view for fully center alignment
    private RelativeLayout frameBound;
    //handling of normal display
    private RelativeLayout frameBound_;

    /**
     * Orientation, sizes and scales are read once in the constructor, so layouts built later keep
     * these values even if the activity's values change.
     */
    private boolean isLandscape;
    private int width_;
    private int height_;
    /**
     * Layout math multiplies design units by these, e.g. 80 units with scale_h 0.75 gives an 60 px
     * field height after the int cast.
     */
    private float scale_w;
    private float scale_h;
    /**
     * Snapshot of VariableManager's weak-account state; it picks label and hint texts and whether
     * third-party bind tiles or a bound-provider line are shown.
     */
    private boolean isWeakAccount;
    /**
     * Each build method only constructs its page while the matching field is null.
     */
    private RelativeLayout accountView,verifyView;
    /**
     * Holds the pages added by buildVerifyView; its overridden showNext and showPrevious also
     * change what the back button does.
     */
    private ViewFlipper mViewFlipper;
    /**
     * Email and password inputs created by buildAccountView and read by bindAccount and
     * resetEmail, so those methods need createView to have run first.
     */
    private EditText username;
    private EditText password;
    private TextView next;

    /**
     * Inputs and error text of the verification page, created only inside buildVerifyView.
     */
    private EditText phoneVerifyCode;
    private EditText phonePassword;
    private TextView phoneError;
    private TextView errorText;
    private RelativeLayout hint;
    /**
     * Third-party bind tiles; only created for weak accounts when the hide flag is off, and qq
     * only when showSnsQQ is true.
     */
    private RelativeLayout sina, qq;

    /**
     * Countdown shown beside the resend label; created in buildVerifyView, and the resend click
     * resets and restarts it.
     */
    private CountDownTextView cdt;

    /**
     * Stores the host and handler, reads layout metrics, and hides the back view until a page
     * build makes it visible again.
     */
    public AccountEditView(final KNPlatformDashboardActivity activity, final Handler handler) {
        this.activity = activity;
        this.handler = handler;
        this.isLandscape = activity.isLandscape();
        this.width_ = activity.getContentWidth();
        this.height_ = activity.getContentHeight();
        this.scale_w = activity.getWidthScale();
        this.scale_h = activity.getHeightScale();
        // Read once here; later changes to the weak-account flag do not change this screen's
        // texts.
        this.isWeakAccount = VariableManager.getInstance().isWeakAccount();
        // buildAccountView, called from createView, sets the back view visible again and gives it
        // a listener.
        this.activity.getBackView().setVisibility(View.INVISIBLE);
        // Anonymous ViewFlipper subclass so every page change first loads the matching slide
        // animations from the platform resources.
        this.mViewFlipper = new ViewFlipper(activity) {
            public void showNext() {
                // Forward moves slide out to the left and in from the right-hand side, loaded
                // fresh on each call.
                mViewFlipper.setOutAnimation(AnimationUtils
                        .loadAnimation(
                                activity,
                                KNPlatformResource.getInstance()
                                        .getAnimationResourceId(activity, "k9_slideout_left")));
                mViewFlipper.setInAnimation(AnimationUtils
                        .loadAnimation(
                                activity,
                                KNPlatformResource.getInstance()
                                        .getAnimationResourceId(activity, "k9_slidein_left")));
                // The super call comes after setting animations so they apply to this transition.
                super.showNext();
                // After moving forward, the back button returns to the previous page instead of
                // leaving the screen.
                activity.getBackView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewFlipper.showPrevious();
                    }
                });
            }

            // Backward moves use the mirrored right-slide animations.
            public void showPrevious() {
                mViewFlipper.setOutAnimation(AnimationUtils
                        .loadAnimation(
                                activity,
                                KNPlatformResource.getInstance()
                                        .getAnimationResourceId(activity, "k9_slideout_right")));
                mViewFlipper.setInAnimation(AnimationUtils
                        .loadAnimation(
                                activity,
                                KNPlatformResource.getInstance()
                                        .getAnimationResourceId(activity, "k9_slidein_right")));
                // Animations are set before the super call for the same reason as in showNext.
                super.showPrevious();
                // After returning, back finishes the activity; this replaces the profile-view
                // listener that buildAccountView installs.
                activity.getBackView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.finish();
                    }
                });
            }
        };
    }

    /**
     * Returns null until createView has been called.
     */
    public RelativeLayout getFrameBound() {
        return frameBound;
    }

    /**
     * Builds the whole view tree; it must run once before getFrameBound is used and before
     * bindAccount or resetEmail, which read the form fields.
     */
    public void createView() {
        // The outer frame is fixed to the content area given by the activity.
        RelativeLayout.LayoutParams frameboundParams = new RelativeLayout.LayoutParams(width_, height_);
        frameBound = new RelativeLayout(activity);
        frameBound.setLayoutParams(frameboundParams);
        this.frameBound_ = new RelativeLayout(activity);
        RelativeLayout.LayoutParams frameBoundParams_;
        // In landscape the inner frame wraps its content so the ScrollView can scroll when it is
        // taller than the screen; in portrait it is fixed to the content height.
        if(isLandscape) {
            frameBoundParams_ = new RelativeLayout.LayoutParams(
                    width_, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }else {
            frameBoundParams_ = new RelativeLayout.LayoutParams(width_, height_);
        }
        frameBound_.setLayoutParams(frameBoundParams_);

        // Runs after frameBound_ exists, because it adds the title, form container, done button
        // and third-party views straight into frameBound_.
        buildAccountView();

        // The flipper uses the same height rule as the inner frame: full height in portrait, wrap
        // in landscape.
        RelativeLayout.LayoutParams frameBoundParamsFlipper = new RelativeLayout.LayoutParams(
                width_, !isLandscape ? height_ : RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Added after the form views, so in RelativeLayout drawing order it sits above them at the
        // top-left corner.
        frameBound_.addView(mViewFlipper, frameBoundParamsFlipper);
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // A ScrollView takes a single direct child, so frameBound_ holds every view and the scroll
        // view wraps it.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(scrollParams);
        scrollView.addView(frameBound_);
        frameBound.addView(scrollView);
    };

    /**
     * Builds the verification-code page (code field, resend control with countdown, new password,
     * error text and done button) and appends it to the flipper; it also makes the back view
     * visible.
     */
    private void buildVerifyView() {
        this.activity.getBackView().setVisibility(View.VISIBLE);
        if(verifyView == null) {
            int width, height;
            if(isLandscape) {
                // Landscape width is 200 + 828 + 68 = 1096 design units, e.g. scale_w 0.5 gives
                // 548 px; portrait uses 600 units.
                width = (int) ((200 + 828 + 68) * scale_w);
            }else {
                width = (int) ((0 + 600 + 0) * scale_w);
            }
            if(isLandscape) {
                // Landscape container height is 500 units, portrait 996 units, both scaled by
                // scale_h.
                height = (int) (500 * scale_h);
            }else {
                height = (int) (996 * scale_h);
            }
            int label_w;
            if(isLandscape) {
                // Label width is 1056 units in landscape and 560 units in portrait.
                label_w = (int) ((200 + 828 + 28) * scale_w);
            }else {
                label_w = (int) ((20 + 600 - 60) * scale_w);
            }
            int label_h = (int) (80 * scale_h);
            // The code field spans 330 units starting at a left margin of 20, so it ends at 350
            // units.
            int code_w = (int) ((200 + 130) * scale_w);
            int code_h = (int) (80 * scale_h);
            int resendt_w = (int) ((200 + 20) * scale_w);
            int resendt_h = (int) (80 * scale_h);
            // Resend label (146 units) and timer (73 units) sit side by side, 219 units total,
            // within the 220-unit resend group.
            int resend_w = (int) ((200 - 54) * scale_w);
            int resend_h = resendt_h;
            int timer_w = (int) ((100 - 27) * scale_w);
            int timer_h = resendt_h;
            int pwd_w = (int) ((20 + 600 - 60) * scale_w);
            int pwd_h = (int) (80 * scale_h);
            // The error text spans the whole container width and is 140 units tall.
            int error_w = width;
            int error_h = (int) (140 * scale_h);
            int done_w;
            if(isLandscape) {
                done_w = (int) ((200 + 828 + 28) * scale_w);
            }else {
                done_w = (int) ((20 + 600 - 60) * scale_w);
            }
            int done_h = (int) (80 * scale_h);
            int word_padding = (int) (20 * scale_w);
            // Text sizes are scaled by the height scale and applied in raw pixels.
            int word_px = (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h);
            int error_px = (int) (UIUtils.SMALL_TEXT_SIZE * scale_h);
            int button_text_s = (int) (UIUtils.BUTTON_TEXT_SIZE * scale_h);

            // Full-content page for the flipper; the grey container inside is inset by 20 units
            // from the top and left.
            RelativeLayout verifyView = new RelativeLayout(activity);
            RelativeLayout.LayoutParams verifyParams = new RelativeLayout.LayoutParams(
                    width_, height_
            );
            verifyParams.topMargin = 0;
            verifyParams.leftMargin = 0;
            RelativeLayout container = new RelativeLayout(activity);
            container.setBackgroundColor(UIUtils.BG_GRAY);
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, height);
            containerParams.topMargin = (int) (20 * scale_h);
            containerParams.leftMargin = (int) (20 * scale_w);
            TextView label = new TextView(activity);
            // Weak accounts see the account label text, other accounts the email label text.
            label.setText(isWeakAccount ? KNPlatformResource.getInstance().getString(activity, "k9_reset_account_label_text") : KNPlatformResource.getInstance().getString(activity, "k9_reset_email_label_text"));
            label.setTextColor(UIUtils.TEXT_COLOR);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_px);
            label.setPadding((int) (20 * scale_w), 0, 0, 0);
            label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            label.setSingleLine();
            label.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(label_w, label_h);
            labelParams.topMargin = (int) (5 * scale_h);
            labelParams.leftMargin = (int) (20 * scale_w);
            container.addView(label, labelParams);
            // Code field sits at 90 units from the top, below the 80-unit label placed at 5 units.
            RelativeLayout.LayoutParams codeParams = new RelativeLayout.LayoutParams(
                    code_w, code_h
            );
            codeParams.topMargin = (int) (90 * scale_h);
            codeParams.leftMargin = (int) (20 * scale_w);
            phoneVerifyCode = new EditText(activity);
            phoneVerifyCode.setHint(
                    KNPlatformResource.getInstance()
                            .getString(activity, "k9_phone_verify_code_edit_hint")
            );
            phoneVerifyCode.setHintTextColor(UIUtils.HINT_COLOR);
            phoneVerifyCode.setBackgroundDrawable(UIUtils.getRoundCornerBackground(
                    false, false, false, false, 10, Color.WHITE, UIUtils.LINE_COLOR, UIUtils.STROKE_WIDTH
            ));
            phoneVerifyCode.setGravity(Gravity.CENTER_VERTICAL);
            phoneVerifyCode.setSingleLine();
            phoneVerifyCode.setPadding(word_padding, 0, 0, 0);

            // The resend group starts at 360 units, leaving a 10-unit gap after the code field
            // that ends at 350.
            RelativeLayout.LayoutParams resendTimerParams = new RelativeLayout.LayoutParams(
                    resendt_w, resendt_h
            );
            resendTimerParams.topMargin = (int) (90 * scale_h);
            resendTimerParams.leftMargin = (int) (360 * scale_w);
            final RelativeLayout resendTimerView = new RelativeLayout(activity);
            RelativeLayout.LayoutParams resendParams = new RelativeLayout.LayoutParams(
                    resend_w, resend_h
            );
            TextView resend = new TextView(activity);
            resend.setBackgroundColor(UIUtils.BG_GREEN);
            String resendText = KNPlatformResource.getInstance()
                    .getString(activity, "k9_phone_verify_resend_text");
            Spannable resendSpan = new SpannableString(resendText);
            resendSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    0, resendText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            resend.setText(resendSpan);
            resend.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_px);
            resend.setTextColor(Color.WHITE);
            resend.setGravity(Gravity.CENTER);
            // Tapping disables the group so repeated taps cannot restart the countdown; onComplete
            // enables it again.
            resendTimerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resendTimerView.setEnabled(false);
                    cdt.reset();
                    cdt.countDown();
                }
            });
            RelativeLayout.LayoutParams cdtParams = new RelativeLayout.LayoutParams(timer_w, timer_h);
            // The countdown text starts where the resend label ends, at resend_w.
            cdtParams.leftMargin = resend_w;
            cdtParams.topMargin = 0;
            // The completion callback re-enables the resend group that the click disabled.
            cdt = new CountDownTextView(activity, 60, 1000, word_px,
                    new CountDownTextView.OnCountDownComplete() {
                        @Override
                        public void onComplete() {
                            resendTimerView.setEnabled(true);
                        }
                    }
            );
            resendTimerView.addView(resend, resendParams);
            resendTimerView.addView(cdt, cdtParams);
            container.addView(phoneVerifyCode, codeParams);
            container.addView(resendTimerView, resendTimerParams);
            RelativeLayout.LayoutParams passwordParams = new RelativeLayout.LayoutParams(
                    pwd_w, pwd_h
            );
            passwordParams.topMargin = (int) (190 * scale_h);
            passwordParams.leftMargin = (int) (20 * scale_w);
            // Password input is masked both by input type and by a transformation method.
            phonePassword = new EditText(activity);
            phonePassword.setBackgroundDrawable(UIUtils.getRoundCornerBackground(
                    false, false, false, false, 10, Color.WHITE, UIUtils.LINE_COLOR, UIUtils.STROKE_WIDTH
            ));
            phonePassword.setGravity(Gravity.CENTER_VERTICAL);
            phonePassword.setSingleLine();
            phonePassword.setPadding(word_padding, 0, 0, 0);
            phonePassword.setHint(KNPlatformResource.getInstance().getString(activity, "k9_phone_password_edit_hint"));
            phonePassword.setHintTextColor(UIUtils.HINT_COLOR);
            phonePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            phonePassword.setTransformationMethod(new PasswordTransformationMethod());
            container.addView(phonePassword, passwordParams);

            RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(
                    error_w, error_h
            );
            errorParams.topMargin = (int) (190 * scale_h);
            errorParams.leftMargin = 0;
            phoneError = new TextView(activity);
            phoneError.setMinLines(1);
            phoneError.setTextColor(Color.RED);
            phoneError.setTextSize(TypedValue.COMPLEX_UNIT_PX, error_px);
            phoneError.setPadding(word_padding, word_padding, word_padding, 0);
            container.addView(phoneError, errorParams);
            // The countdown starts as soon as the page is first built, before any tap on resend.
            cdt.countDown();

            RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams(
                    done_w, done_h
            );

            doneParams.leftMargin = (int) (20 * scale_w);
            // Done sits 100 units above the container's bottom, e.g. portrait height 996 units
            // gives a top of 896 and, with an 80-unit height, a bottom at 976.
            doneParams.topMargin = (int) (height - 100 * scale_h);
            TextView done = new TextView(activity);
            String loginText = KNPlatformResource.getInstance().getString(activity, "k9_reset_email_done_button");
            Spannable loginSpan = new SpannableString(loginText);
            loginSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    0, loginText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            done.setText(loginSpan);
            done.setGravity(Gravity.CENTER);
            done.setTextSize(TypedValue.COMPLEX_UNIT_PX, button_text_s);
            done.setTextColor(Color.WHITE);
            done.setBackgroundDrawable(UIUtils.getGreenButton(activity, done_w, done_h));
            // Tapping done only finishes the activity.
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });
            container.addView(done, doneParams);
            verifyView.addView(container, containerParams);
            // The page is appended to the flipper; showNext is what moves to it.
            mViewFlipper.addView(verifyView, verifyParams);
        }
    }
    /**
     * Builds the account form into frameBound_: title image, rounded container with email and
     * password fields, done button, and either a bound-provider line or third-party bind tiles;
     * finally points back at the profile view.
     */
    private void buildAccountView() {
        this.activity.getBackView().setVisibility(View.VISIBLE);
        if(accountView == null) {
            this.activity.getBackView().setVisibility(View.VISIBLE);
            // The title uses scale_h for both dimensions, keeping its 123:32 aspect whatever the
            // width scale.
            int title_w = (int) (123 * scale_h);
            int title_h = (int) (32 * scale_h);
            // The container is inset 20 units on each side; its height leaves 300 units for the
            // title above and the done button and third-party row below.
            int container_w = (int) (width_ - 40 * scale_w);
            int container_h = (int) (height_ - 300 * scale_h);
            int spare_w = (int) (width_ - 80 * scale_w);
            int spare_h = (int) (80 * scale_h);
            // Fields are 80 units narrower than the content, giving 20-unit margins inside a
            // container already inset by 20 units.
            int pwd_w = (int) (width_ - 80 * scale_w);
            int pwd_h = (int) (80 * scale_h);
            int done_w = (int) (width_ - 40 * scale_w);
            int done_h = (int) (100 * scale_h);
            int qq_w, qq_h, sina_w, sina_h;
            // Each tile is 412 units wide in landscape and 277 units in portrait, so two tiles fit
            // side by side.
            qq_w = isLandscape ? (int) (412 * scale_w) : (int) (277 * scale_w);
            qq_h = (int) (90 * scale_h);
            sina_w = isLandscape ? (int) (412 * scale_w) : (int) (277 * scale_w);
            sina_h = (int) (90 * scale_h);
            int word_s = (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h);
            RelativeLayout container = new RelativeLayout(activity);
            // Corner radius is 5 units, scaled by height in landscape and by width in portrait.
            container.setBackgroundDrawable(UIUtils.getRoundCornerBackground(
                    true, true, true, true,
                    isLandscape ? 5 * scale_h : 5 * scale_w, UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, 1));
            // Final local so the branches below can grow its height before it is added to
            // frameBound_.
            final RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(container_w, container_h);
            containerParams.topMargin = (int) (80 * scale_h);
            containerParams.leftMargin = (int) (20 * scale_w);
            ImageView title = new ImageView(activity);
            title.setBackgroundResource(KNPlatformResource.getInstance()
                    .getDrawableResourceId(activity, "k9_dashboard_bind_account"));
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(title_w, title_h);
            titleParams.topMargin = (int) (24 * scale_h);
            titleParams.leftMargin = (int) (40 * scale_w);
            // The title goes into frameBound_, not the container: at 24 units with a 32-unit
            // height it ends at 56, above the container's 80-unit top.
            frameBound_.addView(title, titleParams);

            username = new EditText(activity);
            username.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
            username.setHintTextColor(UIUtils.HINT_COLOR);
            // Weak accounts get the account hint, other accounts the email hint.
            username.setHint(
                    KNPlatformResource.getInstance().getString(activity,
                            isWeakAccount ? "k9_reset_account_hint_text" : "k9_reset_email_hint_text"
                    )
            );
            username.setBackgroundResource(
                    KNPlatformResource.getInstance()
                            .getDrawableResourceId(
                                    activity, "k9_edit_box"));
            username.setGravity(Gravity.CENTER_VERTICAL);
            username.setSingleLine();
            username.setPadding((int) (20 * scale_w), 0, 0, 0);
            RelativeLayout.LayoutParams usernameParams = new RelativeLayout.LayoutParams(pwd_w, pwd_h);
            usernameParams.topMargin = (int) (20 * scale_h);
            usernameParams.leftMargin = (int) (20 * scale_w);
            password = new EditText(activity);
            password.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
            password.setHintTextColor(UIUtils.HINT_COLOR);
            // Masks the values 2 and 4 out of the user status; if either is set the password hint
            // is the regular one, otherwise the initial-password hint. E.g. status 6 gives 2 and
            // 4, so bound; status 1 gives 0 and 0, so initial.
            final int phoneFlag = VariableManager.getInstance().getUserStat() & 2;
            final int emailFlag = VariableManager.getInstance().getUserStat() & 4;
            final boolean isBindedEmailOrPhone = phoneFlag > 0 || emailFlag > 0;
            password.setHint(
                    KNPlatformResource.getInstance().
                            getString(activity,
                                    isBindedEmailOrPhone ? "k9_reset_email_passowrd_hint_text"
                                            : "k9_reset_email_initial_passowrd_hint_text"
                            )
            );
            password.setBackgroundResource(
                    KNPlatformResource.getInstance()
                            .getDrawableResourceId(
                                    activity, "k9_edit_box"));
            password.setGravity(Gravity.CENTER_VERTICAL);
            password.setSingleLine();
            password.setPadding((int) (20 * scale_w), 0, 0, 0);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setTransformationMethod(new PasswordTransformationMethod());
            RelativeLayout.LayoutParams passwordParams = new RelativeLayout.LayoutParams(pwd_w, pwd_h);
            // The password field sits 10 units below the username: 20 + 80 + 10 = 110 units with
            // scale_h 1, since usernameParams.height was set to pwd_h by its constructor.
            passwordParams.topMargin = usernameParams.topMargin + usernameParams.height + (int) (10 * scale_h);
            passwordParams.leftMargin = (int) (20 * scale_w);


            container.addView(username, usernameParams);
            container.addView(password, passwordParams);
            RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams(
                    done_w, done_h
            );
            doneParams.leftMargin = (int) (20 * scale_w);
            // Done starts at height_ - 215 units; the container ends at height_ - 220, leaving a
            // 5-unit gap, and the 100-unit button ends 5 units above the third-party row at
            // height_ - 110.
            doneParams.topMargin = (int) (height_ - 215 * scale_h);
            TextView done = new TextView(activity);
            done.setBackgroundResource(
                    KNPlatformResource.getInstance().getDrawableResourceId(activity,
                            isLandscape ? "k9_dashboard_save_button_landscape"
                                    : "k9_dashboard_save_button")
            );
            // The save button runs bindAccount; resetEmail is not wired here.
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bindAccount();
                }
            });

            // The flag resource is looked up by name at runtime; getIdentifier returns 0 when it
            // does not exist, which keeps qq off.
            final int qqId = activity.getResources().getIdentifier(
                    "k9_show_snsqq",
                    "string",
                    activity.getPackageName()
            );
            // qq shows only when the resource exists and its text is exactly "1".
            final boolean showSnsQQ = qqId > 0 && activity.getString(qqId).equals("1");

            // Non-weak accounts see which provider is bound if a pid is stored, otherwise the form
            // expands into the space the third-party row would use.
            if(!isWeakAccount) {//已经注册过的账号
                if(!TextUtils.isEmpty(VariableManager.getInstance().getPid())) {
                    int tips_s = (int) (UIUtils.SMALL_TEXT_SIZE * scale_h);
                    // The margin here uses scale_h, unlike the scale_w margins elsewhere.
                    int bind_w = width_ - (int) (40 * scale_h);
                    int bind_h = (int) (90 * scale_h);
                    int img_w = (int) (75 * scale_h);
                    RelativeLayout.LayoutParams thirdBindedParams = new RelativeLayout.LayoutParams(bind_w, bind_h);
                    thirdBindedParams.leftMargin = (int) (20 * scale_w);
                    thirdBindedParams.topMargin = (int) (height_ - 110 * scale_h);
                    TextView thirdBindedView = new TextView(activity);
                    String text = "", textIcon = "";
                    // The sina check runs second, so if both configured pids were equal to the
                    // stored pid, its text and icon would win.
                    if(showSnsQQ && VariableManager.getInstance().getPid().equals(KNInitConfiguration.qqPid)) {
                        text = "k9_binded_qq_text";
                        textIcon = "k9_binded_qq_icon";
                    }
                    if(VariableManager.getInstance().getPid().equals(KNInitConfiguration.sinaweiboPid)) {
                        text = "k9_binded_sinaweibo_text";
                        textIcon = "k9_binded_sinaweibo_icon";
                    }
                    // An empty text, e.g. a pid matching neither provider, adds nothing to the
                    // layout.
                    if(!TextUtils.isEmpty(text)) {
                        thirdBindedView.setText(
                                KNPlatformResource.getInstance().getString(activity, text)
                        );
                        thirdBindedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tips_s);
                        thirdBindedView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        thirdBindedView.setBackgroundColor(Color.TRANSPARENT);
                        Drawable bindedDrawable = KNPlatformResource.getInstance()
                                .getDrawable(activity, textIcon);
                        // setCompoundDrawables uses the drawable's bounds as they are, so they are
                        // set first to a square img_w wide.
                        bindedDrawable.setBounds(0, 0, img_w, img_w);
                        thirdBindedView.setCompoundDrawables(bindedDrawable, null, null, null);

                        frameBound_.addView(thirdBindedView, thirdBindedParams);
                    }
                }else {
                    // With no pid there is no bottom row, so the container grows 95 units and done
                    // moves down 95, e.g. done top goes from height_ - 215 to height_ - 120 units.
                    containerParams.height = containerParams.height + (int) (95 * scale_h);
                    doneParams.topMargin = doneParams.topMargin + (int) (95 * scale_h);
                }
            }else {

                // Weak accounts: a string resource can hide the third-party row; a missing
                // resource (id 0) leaves hide false.
                final int id = activity.getResources().getIdentifier(
                        "k9_hide_snslogin",
                        "string",
                        activity.getPackageName()
                );
                boolean hide = false;
                if(id > 0) {
                    hide = activity.getResources()
                            .getString(id).equals("1");
                }
                // Hidden row gives the same 95-unit expansion as the no-pid case above.
                if(hide) {
                    containerParams.height = containerParams.height + (int) (95 * scale_h);
                    doneParams.topMargin = doneParams.topMargin + (int) (95 * scale_h);
                }else{
                    // The qq tile takes the left half of the bottom row.
                    if(showSnsQQ) {
                        qq = new RelativeLayout(activity);
                        qq.setBackgroundResource(KNPlatformResource
                                .getInstance().getDrawableResourceId(activity,
                                        isLandscape ? "k9_dashboard_bind_qq" : "k9_dashboard_bind_qq_portrait"));
                        RelativeLayout.LayoutParams qqParams = new RelativeLayout.LayoutParams(qq_w, qq_h);
                        qqParams.leftMargin = (int) (20 * scale_w);
                        qqParams.topMargin = (int) (height_ - 110 * scale_h);
                        frameBound_.addView(qq, qqParams);

                        qq.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Third-party login runs through the login manager; only login
                                // success and failure are handled, logout callbacks are empty.
                                Kick9ThirdLoginManager.getInstance().loginByQQ(activity, handler, new Kick9ThirdLoginListener() {
                                    @Override
                                    public void onLogoutSuccess(HashMap<String, Object> params) {

                                    }

                                    @Override
                                    public void onLogoutFailed(HashMap<String, Object> params) {

                                    }

                                    @Override
                                    public void onLoginSuccess(HashMap<String, Object> params) {
                                        KLog.d(TAG, "qq login completes");
                                        // The returned params are passed to LoginController to
                                        // bind that login to the account under qqPid.
                                        LoginController.getInstance().thirdPartyBind(activity, params, KNInitConfiguration.qqPid);
                                    }

                                    @Override
                                    public void onLoginFailed(HashMap<String, Object> params) {
                                        KLog.d(TAG, "qq login failed");
                                        try {
                                            // Failure shows a single-button dialog; any exception
                                            // while building or showing it is caught and printed
                                            // so the callback does not throw.
                                            new CommonDialog(activity,
                                                    KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_ok_text"),
                                                    "",
                                                    KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error"),
                                                    false).show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }
                        });
                    }
                    // The sina tile is always created when the row is not hidden, using the long
                    // image variant when qq is absent.
                    sina = new RelativeLayout(activity);
                    sina.setBackgroundResource(KNPlatformResource
                            .getInstance().getDrawableResourceId(activity,
                                    isLandscape ?
                                            (showSnsQQ ? "k9_dashboard_bind_sinaweibo" : "k9_dashboard_bind_sinaweibo_long")
                                            :
                                            (showSnsQQ ? "k9_dashboard_bind_sinaweibo_portrait" : "k9_dashboard_bind_sinaweibo_portrait_long")
                            ));
                    // Beside qq it takes half width; alone it spans done_w, the full button width.
                    RelativeLayout.LayoutParams sinaParams = new RelativeLayout.LayoutParams(showSnsQQ ? sina_w : done_w, sina_h);
                    // qq starts at 20 units with the same width as sina, so sina starts 5 units
                    // after it, e.g. landscape 20 + 412 + 5 = 437 units.
                    sinaParams.leftMargin = showSnsQQ ? (int) (25 * scale_w + sina_w) : (int) (20 * scale_w);
                    // Both branches give the same top, height_ - 110 units, aligned with the qq
                    // tile.
                    sinaParams.topMargin = showSnsQQ ? (int) (height_ - 110 * scale_h) : (int) (height_ - 110 * scale_h);
                    frameBound_.addView(sina, sinaParams);
                    sina.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same flow as the qq tile, binding under sinaweiboPid instead.
                            Kick9ThirdLoginManager.getInstance().loginBySinaWeibo(activity, handler, new Kick9ThirdLoginListener() {
                                @Override
                                public void onLogoutSuccess(HashMap<String, Object> params) {

                                }

                                @Override
                                public void onLogoutFailed(HashMap<String, Object> params) {

                                }

                                @Override
                                public void onLoginSuccess(HashMap<String, Object> params) {
                                    KLog.d(TAG, "sina login completes");
                                    LoginController.getInstance().thirdPartyBind(activity, params, KNInitConfiguration.sinaweiboPid);
                                }

                                @Override
                                public void onLoginFailed(HashMap<String, Object> params) {
                                    KLog.d(TAG, "sina login failed");
                                    try {
                                        new CommonDialog(activity,
                                                KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_ok_text"),
                                                "",
                                                KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error"),
                                                false).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });

                }
            }
            // Container and done are added after the third-party views, so done draws above the
            // container.
            frameBound_.addView(container, containerParams);
            frameBound_.addView(done, doneParams);
        }
        // Set on every call, even when the page already exists; back returns to the profile view
        // until the flipper's overrides replace this listener.
        this.activity.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.setToProfileView();
            }
        });
    }

    /**
     * Validates the form, then sends the bind request; the email must pass TextChecker.isEmail and
     * the password must have at least 6 characters, e.g. "abcde" is rejected with a toast.
     */
    public void bindAccount(){
        if (!TextChecker.isEmail(username.getText().toString())) {
            Toast.makeText(this.activity,
                    KNPlatformResource.getInstance().
                            getString(this.activity, "k9_reset_account_invalid_username"),
                    Toast.LENGTH_LONG).show();
        } else if (password.getText().toString().length() < 6) {
            Toast.makeText(this.activity,
                    KNPlatformResource.getInstance().
                            getString(this.activity, "k9_reset_account_invalid_password"),
                    Toast.LENGTH_LONG).show();
        } else {
            // uid and token come from preferences and default to empty strings when missing.
            final AccountBindEditModel model = new AccountBindEditModel();
            model.setBasicParams();
            String uid = PreferenceUtils.loadString(activity, "user_id", "");
            String token = PreferenceUtils.loadString(activity, "login_token", "");
            model.setEmail(username.getText().toString());
            model.setPassword(password.getText().toString());
            model.setUid(uid);
            model.setToken(token);
            // The progress dialog is shown before sending; both the response and error listeners
            // send HIDE_PROGRESS_DIALOG first.
            handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);
            // Uses the queue from NetworkHelper built on the application context, not the
            // activity.
            RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failures hide the dialog and show the generic request-error
                    // dialog.
                    handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
                    CommonDialog.onRequsetError(activity);
                    error.printStackTrace();
                }
            };
            // The map is empty; the request data is carried by the URL built from the model.
            Map<String, String> params = new HashMap<String, String>();
            CustomVolleyRequest request = new CustomVolleyRequest(model.toUrl(), params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
                            KLog.d(TAG, response.toString());
                            // A response without a status key only hides the dialog and logs.
                            if (response.has("status")) {
                                JSONObject status = response.optJSONObject("status");
                                // optInt returns 0 when error is absent; codes 1 to 19 show the
                                // top-level msg and log out once the dialog callback fires, e.g. 5
                                // logs out while 20 falls through.
                                final int error = status.optInt("error");
                                if (error > 0 && error < 20) {
                                    String msg = response.optString("msg");
                                    CommonDialog.onErrorCodeWithCallback(activity,
                                            msg,
                                            new CommonDialog.CommonDialogCallback() {
                                                @Override
                                                public void callback() {
                                                    LoginController.getInstance().logout(activity, handler);
                                                }
                                            }, false);
                                } else {
                                    // Only acts when status has both error and msg; error 0 is
                                    // success, any other value shows status msg.
                                    if (status.has("error") && status.has("msg")) {
                                        if (status.optInt("error") == 0) {
                                            String uid = status.optString("uid");
                                            String nickname = status.optString("nickname");
                                            String sex = status.optString("sex");
                                            int gender = Integer.valueOf(sex);
                                            // The thumbnail URL is percent-decoded before being
                                            // saved.
                                            String thumb = Uri.decode(status.optString("thumb"));
                                            // Preferences are written first so later screens read
                                            // the new thumb, nickname and pid.
                                            PreferenceUtils.saveString(activity, "thumb", thumb);
                                            PreferenceUtils.saveString(activity, "nickname", nickname);
                                            PreferenceUtils.saveString(activity, "pid", KNInitConfiguration.twitterPid);

                                            // In-memory state is updated to match; the weak flag
                                            // is cleared so later screens treat this as a full
                                            // account.
                                            VariableManager.getInstance().setUserId(uid);
                                            VariableManager.getInstance().setNickname(nickname);
                                            VariableManager.getInstance().setWeakAccount(false);
                                            LYPlatformAnalytics.onEvent(activity, "update_email", null);

                                            // Removes the stored weak-account record through
                                            // SdcardHelper.
                                            SdcardHelper.removeWeakAccount(activity);
                                            Toast.makeText(activity,
                                                    KNPlatformResource.getInstance().
                                                            getString(activity, "k9_bind_account_succeed_text"),
                                                    Toast.LENGTH_LONG).show();
                                            Intent intent = new Intent();
                                            intent.putExtra("account", username.getText().toString());
                                            // The activity finishes before the profile is launched
                                            // through Dashboard.
                                            activity.finish();
                                            Dashboard.launchUserProfile();
                                        } else {
                                            // Non-zero codes outside 1 to 19 show the server's
                                            // status message.
                                            String message = status.optString("msg");
                                            CommonDialog.onErrorCode(activity, message);
                                        }
                                    }
                                }
                            }

                        }
                    }, errorListener);
            mQueue.add(request);
        }
    }

    /**
     * Validates like bindAccount and sends an AccountEditModel request; this response carries
     * error and msg at the top level instead of inside status.
     */
    public void resetEmail(){
        if (!TextChecker.isEmail(username.getText().toString())) {
            Toast.makeText(this.activity,
                    KNPlatformResource.getInstance()
                            .getString(this.activity, "k9_reset_account_invalid_username"),
                    Toast.LENGTH_LONG).show();
        }else if (password.getText().toString().length() < 6) {
            Toast.makeText(this.activity,
                    KNPlatformResource.getInstance()
                            .getString(this.activity, "k9_reset_account_invalid_password"),
                    Toast.LENGTH_LONG).show();
        }else {
            // Model fields mirror bindAccount: the form values plus stored uid and token.
            final AccountEditModel model = new AccountEditModel();
            model.setBasicParams();
            String uid = PreferenceUtils.loadString(activity,
                    "user_id", "");
            String token = PreferenceUtils.loadString(activity,
                    "login_token", "");
            model.setEmail(username.getText().toString());
            model.setPassword(password.getText().toString());
            model.setUid(uid);
            model.setToken(token);
            // Same progress handling: shown here, hidden first in both listeners.
            handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);
            RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failed requests hide the dialog and show the request-error dialog.
                    handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
                    CommonDialog.onRequsetError(activity);
                    error.printStackTrace();
                }
            };
            Map<String,String> params=new HashMap<String, String>();
            CustomVolleyRequest request = new CustomVolleyRequest(model.toUrl(),params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
                            KLog.d(TAG, response.toString());
                            // A response without an error key is reported as a server error.
                            if (!response.has("error")) {
                                CommonDialog.onServerError(activity);
                            } else {
                                final int error = response.optInt("error");
                                // Codes 1 to 19 show msg and log out from the dialog callback.
                                if (error > 0 && error < 20) {
                                    String msg = response.optString("msg");
                                    CommonDialog.onErrorCodeWithCallback(activity,
                                            msg,
                                            new CommonDialog.CommonDialogCallback() {
                                                @Override
                                                public void callback() {
                                                    LoginController.getInstance().logout(activity, handler);
                                                }
                                            }, false);
                                } else {
                                    String message = response.optString("msg");
                                    // Code 0 records the analytics event and asks the activity to
                                    // refresh its profile; any other code, including negatives and
                                    // 20 or more, shows msg.
                                    switch (error) {
                                    case 0:
                                        LYPlatformAnalytics.onEvent(activity, "update_email", null);
                                        activity.updateProfile();
                                        break;
                                    default:
                                        CommonDialog.onErrorCode(activity, message);
                                        break;
                                }
                            }
                        }

                    }
                }, errorListener);
        // Enqueues the request; Volley delivers the listeners on the main thread, where the toasts
        // and dialogs are shown.
        mQueue.add(request);
        }
    }
}
