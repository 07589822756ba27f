/*
 * Builds a fixed-layout dashboard shell for the US and CN regions and hosts a subclass's screen
 * inside it. onCreate first calls isLandscape() to read the display size and derive per-axis scale
 * factors against a 1136x640 (or 640x1136) reference. It then sizes a full-screen transparent
 * root, a background panel and a rounded white content area, and adds tab and back buttons through
 * one of four navigator builders chosen by orientation and the channel's dashboard-hide flag.
 * Subclasses call setContentView, which swaps their view into the content area and installs the
 * root. Tab clicks go through onClick to setChecked for highlighting and then to the abstract
 * callbacks, while back paths finish the activity with a slide-out transition.
 */
package com.ixnovio.platform.dashboard.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.channel.Channel;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.resource.KNPlatformResource;

/**
 * Subclasses implement the three tab callbacks and call setContentView only after this class's
 * onCreate has run, because the content area and root are created there.
 */
abstract public class BaseDashboardActivity extends FragmentActivity implements OnClickListener {

    /**
     * Screen size in pixels, written only by isLandscape().
     */
    private int width_;
    private int height_;
    /**
     * Pixels per reference unit on each axis; every layout number below is a reference-unit value
     * multiplied by one of these, e.g. 1920/1136 ≈ 1.690 and 1080/640 = 1.6875 on a 1920x1080
     * landscape screen. Both stay 0 until isLandscape() runs.
     */
    private float scale_w;
    private float scale_h;

    public static final int REQUEST_CODE = 9999;

    /**
     * Orientation captured once in onCreate; setChecked and the size getters read this field
     * rather than the method, so they do not re-measure the display.
     */
    private boolean isLandscape;

    /**
     * Full-screen transparent root handed to super.setContentView; in landscape the back-to-game
     * button is placed here rather than in the container.
     */
    private RelativeLayout frameBound;
    private RelativeLayout.LayoutParams frameBoundParams;
    /**
     * Rounded white area that setContentView fills with the subclass view.
     */
    private RelativeLayout content;
    private RelativeLayout.LayoutParams contentParams;
    /**
     * Background panel holding the content area, tabs and back button; its margins offset it
     * inside the root.
     */
    private RelativeLayout container;
    private RelativeLayout.LayoutParams containerParams;
    /**
     * Tab views are created only by the non-simple navigators, and charge only when recharge is
     * shown, so they stay null otherwise.
     */
    private RelativeLayout profile;
    private RelativeLayout games;
    private RelativeLayout charge;
    private ImageView backView;
    private ImageView backGameView;
    /**
     * Landscape-only shadow overlays inside the charge and games tabs; null in portrait, which is
     * why setChecked guards every use with isLandscape.
     */
    private ImageView chargeShadow;
    private ImageView gamesShadow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set the density and scale
        isLandscape = isLandscape();
        // isLandscape() above must run before this block because it fills width_, height_ and the
        // scale factors used by every size below. Outside US and CN nothing is built, so content
        // and frameBound stay null.
        if (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) {
            // Reference sizes scaled per axis: on 1920x1080 landscape contentWidth =
            // (int)(1050*1.690) = 1774 and contentHeight = (int)(595*1.6875) = 1004; on 1080x1920
            // portrait they are 1012 and 1870.
            int contentWidth = isLandscape ? (int) (1050 * scale_w) : (int) (600 * scale_w);
            int contentHeight = isLandscape ? (int) (595 * scale_h) : (int) (1107 * scale_h);

            // portrait leaves room for the tab bar above the content
            int contentAreaHeight = isLandscape ? contentHeight : contentHeight - (int) (148 * scale_h);

            // In landscape the tab column on the left takes 180 reference units, so the usable
            // width shrinks by that much: 1774 - 304 = 1470 in the example above.
            int width = isLandscape ? contentWidth - (int) (180 * scale_w) : contentWidth;

            frameBound = new RelativeLayout(this);
            // The root spans the full screen in pixels; color 0 is fully transparent, so only the
            // panel's drawable and the content show through.
            frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);
            frameBound.setBackgroundColor(0);

            //background of the content
            content = new RelativeLayout(this);
            // Radius of 5 reference units along the 640-unit axis, which is height in landscape
            // and width in portrait.
            float contentCorner = isLandscape ? 5 * scale_h : 5 * scale_w;
            content.setBackgroundDrawable(UIUtils
                    .getRoundCornerBackground(true, true, true,

                            true, contentCorner,
                            UIUtils.CN_BG_WHITE, UIUtils.CN_BG_WHITE,
                            1));

            //add background of the container
            container = new RelativeLayout(this);
            container.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(
                    this, (isLandscape ? "k9_dashboard_bg"
                            : "k9_dashboard_bg_portrait")));
            // The panel takes the full scaled content size; its margins position it inside the
            // root, and the landscape left margin is scaled by scale_h.
            containerParams = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
            containerParams.topMargin = isLandscape ? (int) (45 * scale_h) : (int) (29 * scale_h);
            containerParams.leftMargin = isLandscape ? (int) (43 * scale_h) : (int) (20 * scale_w);


            // With the dashboard hidden no tabs exist, so the content starts at the panel's left
            // edge; in portrait it still sits 80 units down and gains 50 units of height.
            if (Channel.dashboardIsHide(this)) {
                if (!isLandscape) {
                    contentParams = new RelativeLayout.LayoutParams(width + 1000,
                            (int) (contentAreaHeight + 50 * scale_h));
                } else {
                    contentParams = new RelativeLayout.LayoutParams(width + 1000,
                            contentAreaHeight);
                }
                contentParams.topMargin = isLandscape ? 0 : (int) (80 * scale_h);
                contentParams.leftMargin = 0;
            } else {
                // Normal layout: content starts past the tab column (180 units left) in landscape
                // or below the tab bar (148 units down) in portrait, the same amounts subtracted
                // from width and contentAreaHeight.
                contentParams = new RelativeLayout.LayoutParams(width + 1000,
                        contentAreaHeight);
                contentParams.topMargin = isLandscape ? 0 : (int) (148 * scale_h);
                contentParams.leftMargin = isLandscape ? (int) (180 * scale_w) : 0;
            }
            container.addView(content, contentParams);

            // The builder is chosen by the same hide flag and orientation used for the content
            // margins; its views are added after content, so they are drawn above it in the
            // container.
            if (Channel.dashboardIsHide(this)) {
                if (isLandscape) {
                    addNavigatorLandscapeForSimple();
                } else {
                    addNavigatorPortraitForSimple();
                }
            } else {
                if (isLandscape) {
                    addNavigatorLandscape();
                } else {
                    addNavigatorPortrait();
                }
            }
            // The panel joins the root last; the landscape builders have already put the
            // back-to-game button on the root directly.
            frameBound.addView(container, containerParams);

        }
    }

    /**
     * Replaces whatever the content area holds with the given view at full size, restores the
     * rounded white background, then installs the full-screen root as the real activity view.
     * Outside US and CN it does nothing, matching onCreate, which only builds the layout there.
     */
    @Override
    public void setContentView(View view) {
        if (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) {
            // Clearing first lets a subclass call this more than once without stacking views.
            content.removeAllViews();
            content.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            float contentCorner = isLandscape ? 5 * scale_h : 5 * scale_w;
            content.setBackgroundDrawable(UIUtils
                    .getRoundCornerBackground(true, true, true,

                            true, contentCorner,
                            UIUtils.CN_BG_WHITE, UIUtils.CN_BG_WHITE,
                            1));
            // frameBoundParams carries the screen size captured in onCreate.
            super.setContentView(frameBound, frameBoundParams);
        }
    }

    /**
     * Called from onClick after the profile tab has been highlighted.
     */
    protected abstract void onProfilePressed();

    /**
     * Called from onClick after the games tab has been highlighted.
     */
    protected abstract void onGamesPressed();

    /**
     * Called from onClick after the charge tab has been highlighted.
     */
    protected abstract void onChargePressed();

    /**
     * Highlights tab 0 (profile), 1 (charge) or 2 (games) by giving the checked tab its pressed
     * drawable and the others their normal one; any other index changes nothing. It does nothing
     * when the dashboard is hidden, since the simple navigators never create tabs.
     */
    public void setChecked(int index) {
        if(!Channel.dashboardIsHide(this)) {
            if (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) {
                switch (index) {
                    case 0:
                        // With recharge hidden the charge tab and its shadow are null, so only
                        // profile and games are touched, using the portrait "1" drawables that the
                        // two-tab portrait bar also starts with.
                        if (!Channel.rechargeIsHide(this)) {
                            //account is checked
                            profile.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_pressed_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_pressed_portrait"));
                            charge.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_recharge_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_recharge_portrait"));
                            // Shadows exist only in landscape. Profile checked shows the charge
                            // shadow and hides the games one; charge checked hides its own and
                            // shows the games one; games checked hides both.
                            if (isLandscape) {
                                chargeShadow.setVisibility(View.VISIBLE);
                            }
                            games.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_portrait"));
                        } else {
                            profile.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_pressed_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_pressed_portrait1"));
                            games.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_portrait1"));
                        }
                        // The games shadow is set on either recharge branch because
                        // addNavigatorLandscape creates it in both.
                        if (isLandscape) {
                            gamesShadow.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 1:
                        // Same recharge split as above, with the charge tab now pressed and
                        // profile and games normal.
                        if (!Channel.rechargeIsHide(this)) {
                            //charge is checked
                            profile.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_portrait"));
                            charge.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_recharge_pressed_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_recharge_pressed_portrait"));
                            if (isLandscape) {
                                chargeShadow.setVisibility(View.INVISIBLE);
                            }
                            games.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_portrait"));
                        } else {
                            profile.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_portrait1"));
                            games.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_portrait1"));
                        }
                        if (isLandscape) {
                            gamesShadow.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        // Same recharge split again, with games pressed; in the two-tab portrait
                        // bar the pressed games drawable is the "1" variant.
                        if (!Channel.rechargeIsHide(this)) {
                            //games is checked
                            profile.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_portrait"));
                            charge.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_recharge_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_recharge_portrait"));
                            if (isLandscape) {
                                chargeShadow.setVisibility(View.INVISIBLE);
                            }
                            games.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_pressed_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_pressed_portrait"));
                        } else {
                            profile.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_portrait1"));
                            games.setBackgroundResource(isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_pressed_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_pressed_portrait1"));
                        }
                        if (isLandscape) {
                            gamesShadow.setVisibility(View.INVISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches clicks from views that registered this activity as listener. Tab clicks are
     * ignored when the dashboard is hidden; otherwise the highlight is set first and the subclass
     * callback runs after it.
     */
    @Override
    public void onClick(View v) {
        if (v == backGameView) {
            onBackGamePressed();
        } else if (v == profile) {
            if(!Channel.dashboardIsHide(this)) {
                setChecked(0);
                onProfilePressed();
            }
        } else if (v == charge) {
            if(!Channel.dashboardIsHide(this)) {
                setChecked(1);
                onChargePressed();
            }
        } else if (v == games) {
            if(!Channel.dashboardIsHide(this)) {
                setChecked(2);
                onGamesPressed();
            }
        }
    }

    /**
     * Plays a slide-down then a slide-up animation on the back-to-game button and, when the second
     * ends, finishes the activity with the slide-out transition. backGameView must already exist,
     * which holds only after onCreate in US or CN.
     */
    public void onBackGamePressed() {

        // Disabled first so repeated taps during the animations cannot start the sequence again.
        backGameView.setEnabled(false);
        LYPlatformAnalytics.onEvent(this, "click_back_game_button", null);
        Animation animation = AnimationUtils.loadAnimation(this,
                KNPlatformResource.getInstance().getAnimationResourceId(this, "k9_back_game_slide_down"));

        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The second animation is loaded only when the first ends, so the two run strictly
                // in sequence on the same view.
                Animation a = AnimationUtils.loadAnimation(BaseDashboardActivity.this, KNPlatformResource.getInstance().getAnimationResourceId(BaseDashboardActivity.this, "k9_back_game_slide_up"));
                a.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        finish();
                        // Enter animation 0 means none for the screen revealed underneath; the
                        // named animation plays on this activity as it leaves.
                        overridePendingTransition(0, KNPlatformResource.getInstance().getAnimationResourceId(BaseDashboardActivity.this, "k9_activity_slideout_down"));
                    }
                });
                backGameView.startAnimation(a);
            }
        });

        backGameView.startAnimation(animation);
    }

    /**
     * Consumes the back key on its press: the activity finishes with the slide-out transition and
     * true is returned, so the superclass never sees that press. Every other key, and every
     * non-press action including the back key's release, goes to the superclass and its result is
     * returned.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    overridePendingTransition(0, KNPlatformResource.getInstance().getAnimationResourceId(BaseDashboardActivity.this, "k9_activity_slideout_down"));
                    break;
                default:
                    res = super.dispatchKeyEvent(event);
                    break;
            }
        } else {
            res = super.dispatchKeyEvent(event);
        }
        return res;
    }

    /**
     * Builds the portrait top bar inside the container: a row of tabs 81 units down, a back button
     * on the left and a back-to-game button on the right.
     */
    private void addNavigatorPortrait() {
        if (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) {

            //set size of the button
            int backButtonHeight = (int) (29 * scale_h);
            // Button widths are scaled by scale_h like their heights, which keeps each button's
            // reference proportions.
            int backButtonWidth = (int) (93 * scale_h);
            int backGameButtonHeight = (int) (30 * scale_h);
            int backGameButtonWidth = (int) (153 * scale_h);
            int tabHeight = (int) (68 * scale_h);
            int tabWidth = (int) (190 * scale_w);

            // Three equal tabs when recharge is shown.
            if (!Channel.rechargeIsHide(this)) {
                RelativeLayout.LayoutParams rlp_0 = new RelativeLayout.LayoutParams(tabWidth, tabHeight);
                rlp_0.topMargin = (int) Math.floor(81 * scale_h);
                rlp_0.leftMargin = (int) (10 * scale_w);
                //add profile
                profile = new RelativeLayout(this);
                profile.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_portrait"));
                profile.setOnClickListener(this);

                RelativeLayout.LayoutParams rlp_1 = new RelativeLayout.LayoutParams(tabWidth, tabHeight);
                rlp_1.topMargin = (int) Math.floor(81 * scale_h);
                // Each tab starts 5 units after the previous one ends. On 1080x1920 portrait
                // tabWidth is (int)(190*1.6875) = 320 and the left margins come out 16, 344 and
                // 672, so the row ends at 992 inside the 1012-pixel panel.
                rlp_1.leftMargin = (int) (rlp_0.leftMargin + rlp_0.width + 5 * scale_w);
                //add charge
                charge = new RelativeLayout(this);
                charge.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_recharge_portrait"));
                charge.setOnClickListener(this);

                RelativeLayout.LayoutParams rlp_2 = new RelativeLayout.LayoutParams(tabWidth, tabHeight);
                rlp_2.topMargin = (int) Math.floor(81 * scale_h);
                rlp_2.leftMargin = (int) (rlp_1.leftMargin + rlp_1.width + 5 * scale_w);
                //add games
                games = new RelativeLayout(this);
                games.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_portrait"));
                games.setOnClickListener(this);
                // These field assignments are what setChecked restyles and onClick compares
                // against.
                container.addView(profile, rlp_0);
                container.addView(charge, rlp_1);
                container.addView(games, rlp_2);
            } else {
                // Without recharge, two tabs each 1.5 times as wide fill about the same row: 480
                // pixels wide at 16 and 504 in the example above, ending at 984.
                RelativeLayout.LayoutParams rlp_0 = new RelativeLayout.LayoutParams(3*tabWidth/2, tabHeight);
                rlp_0.topMargin = (int) Math.floor(81 * scale_h);
                rlp_0.leftMargin = (int) (10 * scale_w);
                //add profile
                profile = new RelativeLayout(this);
                profile.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_portrait1"));
                profile.setOnClickListener(this);
                RelativeLayout.LayoutParams rlp_2 = new RelativeLayout.LayoutParams(3*tabWidth/2, tabHeight);
                rlp_2.topMargin = (int) Math.floor(81 * scale_h);
                rlp_2.leftMargin = (int) (rlp_0.leftMargin + rlp_0.width + 5 * scale_w);
                //add games
                games = new RelativeLayout(this);
                games.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_portrait1"));
                games.setOnClickListener(this);
                container.addView(profile, rlp_0);
                container.addView(games, rlp_2);
            }

            //add back button
            RelativeLayout.LayoutParams rlp_0 = new RelativeLayout.LayoutParams(backButtonWidth, backButtonHeight);
            rlp_0.topMargin = (int) Math.floor(25 * scale_h);
            rlp_0.leftMargin = (int) (26 * scale_w);

            backView = new ImageView(this);
            backView.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_back"));
            // This back button finishes without overriding the transition, unlike the back-to-game
            // button.
            backView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            RelativeLayout.LayoutParams rlp_1 = new RelativeLayout.LayoutParams(backGameButtonWidth, backGameButtonHeight);
            rlp_1.topMargin = (int) Math.floor(25 * scale_h);
            // Right-aligned 20 units inside the content width: on 1080x1920, 1012 - 33 - 258 =
            // 721.
            rlp_1.leftMargin = getContentWidth() - (int) (20 * scale_w) - backGameButtonWidth;

            backGameView = new ImageView(this);
            backGameView.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_back_game_portrait"));
            // A tap finishes at once with the slide-out transition; this listener does not go
            // through onClick or onBackGamePressed.
            backGameView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    overridePendingTransition(0, KNPlatformResource.getInstance().getAnimationResourceId(BaseDashboardActivity.this,"k9_activity_slideout_down"));
                }
            });

            container.addView(backView, rlp_0);
            container.addView(backGameView, rlp_1);
        }
    }

    /**
     * Builds only the two portrait back buttons for a hidden dashboard; no tabs are created, so
     * profile, charge and games stay null, and setChecked and onClick check the same hide flag
     * before touching them.
     */
    private void addNavigatorPortraitForSimple() {
        if (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) {

            //set size of the button
            int backButtonHeight = (int) (29 * scale_h);
            int backButtonWidth = (int) (93 * scale_h);
            int backGameButtonHeight = (int) (30 * scale_h);
            int backGameButtonWidth = (int) (153 * scale_h);
            int tabHeight = (int) (68 * scale_h);
            int tabWidth = (int) (190 * scale_w);

            RelativeLayout.LayoutParams rlp_0 = new RelativeLayout.LayoutParams(tabWidth, tabHeight);
            rlp_0.topMargin = (int) Math.floor(81 * scale_h);
            rlp_0.leftMargin = (int) (10 * scale_w);

            //add back button
            RelativeLayout.LayoutParams rlp_1 = new RelativeLayout.LayoutParams(backButtonWidth, backButtonHeight);
            rlp_1.topMargin = (int) Math.floor(25 * scale_h);
            rlp_1.leftMargin = (int) (26 * scale_w);

            // No click listener is set on this back view here; getBackView returns it to callers.
            backView = new ImageView(this);
            backView.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_back"));

            RelativeLayout.LayoutParams rlp_2 = new RelativeLayout.LayoutParams(backGameButtonWidth, backGameButtonHeight);
            rlp_2.topMargin = (int) Math.floor(25 * scale_h);
            // Same right-aligned formula as the normal portrait bar.
            rlp_2.leftMargin = getContentWidth() - (int) (20 * scale_w) - backGameButtonWidth;

            backGameView = new ImageView(this);
            backGameView.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_back_game_portrait"));
            backGameView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    overridePendingTransition(0, KNPlatformResource.getInstance().getAnimationResourceId(BaseDashboardActivity.this,"k9_activity_slideout_down"));
                }
            });

            container.addView(backView, rlp_1);
            container.addView(backGameView, rlp_2);

        }
    }

    /**
     * Landscape layout for a hidden dashboard: a larger back button with the hide drawable inside
     * the container, and the back-to-game button on the full-screen root.
     */
    private void addNavigatorLandscapeForSimple() {
        if (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) {
            //set size of the button
            int backButtonHeight = (int) (43 * scale_h);
            int backButtonWidth = (int) (120 * scale_h);
            int backGameButtonHeight = (int) (43 * scale_h);
            int backGameButtonWidth = (int) (100 * scale_h);
            int tabHeight = (int) (100 * scale_h);
            int tabWidth = (int) (170 * scale_w);
            int shadowHeight = (int) (38 * scale_h);
            int shadowWidth = (int) (146 * scale_w);
            int profileShadowHeight = (int) (24 * scale_h);
            int profileShadowWidth = (int) (136 * scale_w);
            //add back button
            RelativeLayout.LayoutParams rlp_0 = new RelativeLayout.LayoutParams(backButtonWidth, backButtonHeight);
            rlp_0.topMargin = (int) Math.floor(15 * scale_h);
            rlp_0.leftMargin = (int) (26 * scale_w);

            backView = new ImageView(this);
            backView.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_hide_back"));
            RelativeLayout.LayoutParams rlp_1 = new RelativeLayout.LayoutParams(backGameButtonWidth, backGameButtonHeight);
            rlp_1.topMargin = (int) (2 * scale_h);
            // Measured from the root: on 1920x1080, 1757 + 55 - 168 = 1644, so the button's right
            // edge lands at 1812.
            rlp_1.leftMargin = getContentWidth() + (int) (33 * scale_w) - backGameButtonWidth;

            backGameView = new ImageView(this);
            backGameView.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_back_game"));
            backGameView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    overridePendingTransition(0, KNPlatformResource.getInstance().getAnimationResourceId(BaseDashboardActivity.this,"k9_activity_slideout_down"));
                }
            });
            container.addView(backView, rlp_0);
            // Placed on the root rather than the panel, so its margins are relative to the
            // full-screen root.
            frameBound.addView(backGameView, rlp_1);
        }
    }

    /**
     * Builds the landscape left column of stacked tabs, each carrying an invisible shadow overlay,
     * plus the back button in the container and the back-to-game button on the root.
     */
    private void addNavigatorLandscape() {
        if (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) {

            //set size of buttons
            int backButtonHeight = (int) (29 * scale_h);
            int backButtonWidth = (int) (93 * scale_h);
            int backGameButtonHeight = (int) (43 * scale_h);
            int backGameButtonWidth = (int) (100 * scale_h);
            int tabHeight = (int) (100 * scale_h);
            int tabWidth = (int) (170 * scale_w);
            int shadowHeight = (int) (38 * scale_h);
            int shadowWidth = (int) (146 * scale_w);
            int profileShadowHeight = (int) (24 * scale_h);
            int profileShadowWidth = (int) (136 * scale_w);


            RelativeLayout.LayoutParams rlp_0 = new RelativeLayout.LayoutParams(tabWidth, tabHeight);
            rlp_0.topMargin = (int) Math.floor(75 * scale_h);
            rlp_0.leftMargin = (int) (11 * scale_w);
            //add profile
            profile = new RelativeLayout(this);
            profile.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_profile_landscape"));
            profile.setOnClickListener(this);
            //added shadows
            RelativeLayout.LayoutParams rlp_p_0 = new RelativeLayout.LayoutParams(profileShadowWidth, profileShadowHeight);
            rlp_p_0.topMargin = 0;
            rlp_p_0.leftMargin = (int) (44 * scale_w);

            // The profile shadow is kept only in this local, so nothing later changes its
            // visibility.
            ImageView shadow_0 = new ImageView(this);
            shadow_0.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_shadow"));
            profile.addView(shadow_0, rlp_p_0);
            shadow_0.setVisibility(View.INVISIBLE);

            // Without recharge, games moves up into the second slot and charge and chargeShadow
            // stay null.
            if (!Channel.rechargeIsHide(this)) {
                RelativeLayout.LayoutParams rlp_1 = new RelativeLayout.LayoutParams(tabWidth, tabHeight);
                // Tabs stack downward 5 units apart: on 1920x1080 tabHeight is 168 and the tops
                // are 126, 302 and 478.
                rlp_1.topMargin = rlp_0.topMargin + tabHeight + (int) (5 * scale_h);
                rlp_1.leftMargin = (int) (11 * scale_w);

                //add charge
                charge = new RelativeLayout(this);
                charge.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_recharge_landscape"));
                charge.setOnClickListener(this);
                //added shadows
                RelativeLayout.LayoutParams rlp_pp_0 = new RelativeLayout.LayoutParams(profileShadowWidth, profileShadowHeight);
                rlp_pp_0.topMargin = 0;
                rlp_pp_0.leftMargin = (int) (44 * scale_w);

                chargeShadow = new ImageView(this);
                chargeShadow.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_shadow"));
                charge.addView(chargeShadow, rlp_pp_0);
                // Shadows start invisible; setChecked shows them according to the checked tab.
                chargeShadow.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams rlp_2 = new RelativeLayout.LayoutParams(tabWidth, tabHeight);
                rlp_2.topMargin = rlp_1.topMargin + tabHeight + (int) (5 * scale_h);
                rlp_2.leftMargin = (int) (11 * scale_w);
                //add games
                games = new RelativeLayout(this);
                games.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_landscape"));
                games.setOnClickListener(this);
                //added shadows
                RelativeLayout.LayoutParams rlp_ppp_0 = new RelativeLayout.LayoutParams(profileShadowWidth, profileShadowHeight);
                rlp_ppp_0.topMargin = 0;
                rlp_ppp_0.leftMargin = (int) (44 * scale_w);

                gamesShadow = new ImageView(this);
                gamesShadow.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_shadow"));
                games.addView(gamesShadow, rlp_ppp_0);
                // Created in both recharge branches, so setChecked can always use it in landscape.
                gamesShadow.setVisibility(View.INVISIBLE);

                container.addView(profile, rlp_0);
                container.addView(charge, rlp_1);
                container.addView(games, rlp_2);
            } else {
                RelativeLayout.LayoutParams rlp_2 = new RelativeLayout.LayoutParams(tabWidth, tabHeight);
                rlp_2.topMargin = rlp_0.topMargin + tabHeight + (int) (5 * scale_h);
                rlp_2.leftMargin = (int) (11 * scale_w);
                //add games
                games = new RelativeLayout(this);
                games.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_games_landscape"));
                games.setOnClickListener(this);
                //added shadows
                RelativeLayout.LayoutParams rlp_ppp_0 = new RelativeLayout.LayoutParams(profileShadowWidth, profileShadowHeight);
                rlp_ppp_0.topMargin = 0;
                rlp_ppp_0.leftMargin = (int) (44 * scale_w);

                gamesShadow = new ImageView(this);
                gamesShadow.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_tab_shadow"));
                games.addView(gamesShadow, rlp_ppp_0);
                gamesShadow.setVisibility(View.INVISIBLE);

                container.addView(profile, rlp_0);
                container.addView(games, rlp_2);
            }
            //add back button
            RelativeLayout.LayoutParams rlp_1 = new RelativeLayout.LayoutParams(backButtonWidth, backButtonHeight);
            rlp_1.topMargin = (int) Math.floor(25 * scale_h);
            rlp_1.leftMargin = (int) (26 * scale_w);

            backView = new ImageView(this);
            backView.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_back"));
            backView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishes without overriding the transition, as in the portrait bar.
                    finish();
                }
            });



            RelativeLayout.LayoutParams rlp_2 = new RelativeLayout.LayoutParams(backGameButtonWidth, backGameButtonHeight);
            rlp_2.topMargin = (int) (2 * scale_h);
            // On 1920x1080 getContentWidth() is 1470 and 203 units are 343, giving 1470 + 343 -
            // 168 = 1645, within a pixel of the hidden-dashboard layout's 1644.
            rlp_2.leftMargin = getContentWidth() + (int) (203 * scale_w) - backGameButtonWidth;

            backGameView = new ImageView(this);
            backGameView.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(this, "k9_dashboard_back_game"));
            backGameView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    overridePendingTransition(0, KNPlatformResource.getInstance().getAnimationResourceId(BaseDashboardActivity.this,"k9_activity_slideout_down"));
                }
            });

            container.addView(backView, rlp_1);
            frameBound.addView(backGameView, rlp_2);
        }
    }

    /**
     * Same value as getScreenWidth; 0 until isLandscape() has run.
     */
    public int getWidth() {
        return width_;
    }

    /**
     * Same value as getScreenHeight; 0 until isLandscape() has run.
     */
    public int getHeight() {
        return height_;
    }

    /**
     * Content width in pixels: 1040 units in landscape with the dashboard hidden, 870 in normal
     * landscape (the 1050-unit panel minus the 180-unit tab column), 600 in portrait; 0 outside US
     * and CN.
     */
    public int getContentWidth() {
        if (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) {
            return isLandscape ? (Channel.dashboardIsHide(this) ? (int) (1040 * scale_w) : (int) (870 * scale_w)) : (int) (600 * scale_w);
        } else {
            return 0;
        }
    }

    /**
     * Content height: 1070 units in hidden portrait, 595 in any landscape, 957 in normal portrait;
     * 0 outside US and CN. Before onCreate it reads a false orientation and zero scales.
     */
    public int getContentHeight() {
        if (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) {
            return Channel.dashboardIsHide(this) && !isLandscape ? (int) (1070 * scale_h) : (isLandscape ? (int) (595 * scale_h) : (int) (957 * scale_h));
        } else {
            return 0;
        }
    }

    public int getScreenWidth() {
        return width_;
    }

    public int getScreenHeight() {
        return height_;
    }

    /**
     * Pixels per reference unit horizontally, as set by the last isLandscape() call.
     */
    public float getWidthScale() {
        return scale_w;
    }

    public float getHeightScale() {
        return scale_h;
    }

    /**
     * Re-reads the display on every call and overwrites width_, height_, scale_w and scale_h as a
     * side effect, so later layout math uses the new values. Width greater than height counts as
     * landscape with a 1136x640 reference; a square or taller display uses 640x1136.
     */
    public boolean isLandscape() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        width_ = dm.widthPixels;
        height_ = dm.heightPixels;
        if (dm.heightPixels < dm.widthPixels) {
            scale_w = (float) width_ / 1136;
            scale_h = (float) height_ / 640;
        } else {
            scale_w = (float) width_ / 640;
            scale_h = (float) height_ / 1136;
        }
        return dm.heightPixels < dm.widthPixels;
    }


    /**
     * Returns null outside US and CN, and also before onCreate has built a navigator.
     */
    public ImageView getBackView() {
        return (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) ? backView : null;
    }
}
