/*
 * Builds the same rounded update panel as the list-based version, but its middle area is a WebView
 * that loads the given url. Callers construct it, call createView, then read getFrameBound and
 * getParams; those return null before createView. Sizes come from design measures scaled by
 * scale_w and scale_h, set once from the display in the constructor. Besides the middle area, it
 * differs in a 47-unit title inset and in a second button, shown only for optional updates, that
 * goes straight to PreLoginController.dispatchLogin. The first button always opens the store page
 * for the current app id.
 */
package com.ixnovio.platform.prelogin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.helper.AppHelper;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;

public class UpdateWebView {

    private String url;
    private int width;
    private int height;
    private float scale_w;
    private float scale_h;
    /**
     * True only when width exceeds height; equal sides are treated as portrait.
     */
    private boolean isLandscape;
    private boolean isForce;
    private Activity context;
    private RelativeLayout frameBound;
    private RelativeLayout.LayoutParams frameBoundParams;
    private WebView webview;

    /**
     * Scales are taken from the display at construction, so a later rotation needs a new instance
     * to lay out correctly.
     */
    public UpdateWebView(Activity context, Handler handler, boolean isForce, String url, int width, int height) {
        this.context = context;
        this.calculateSize(context);
        this.width = width;
        this.height = height;
        this.isForce = isForce;
        this.url = url;
    }

    public void calculateSize(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.isLandscape = dm.heightPixels < dm.widthPixels;

        int width_ = dm.widthPixels;
        int height_ = dm.heightPixels;

        // Long side maps to 1136 design units, short side to 640, e.g. landscape 1280x720 gives
        // scale_w 1280/1136 ≈ 1.127 and scale_h 720/640 = 1.125.
        scale_w = isLandscape ? width_ / 1136.0f : width_ / 640.0f;
        scale_h = isLandscape ? height_ / 640.0f : height_ / 1136.0f;
    }

    public RelativeLayout getFrameBound() {
        return this.frameBound;
    }

    public RelativeLayout.LayoutParams getParams() {
        return this.frameBoundParams;
    }

    /**
     * Children are attached to frameBound in title, content, buttons order, so it is created
     * first; a second call replaces the whole panel.
     */
    public void createView(boolean isAsyncLogin) {
        this.frameBound = new RelativeLayout(context);
        this.frameBoundParams = new RelativeLayout.LayoutParams(this.width, this.height);
        this.frameBound.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true, 10, KNInitConfiguration.bgColor, KNInitConfiguration.bgColor, UIUtils.STROKE_WIDTH));
        this.frameBoundParams.leftMargin = 0;
        this.frameBoundParams.topMargin = 0;

        addTitleBar();
        addContent();
        addButtons(isAsyncLogin);
    }

    public void addTitleBar() {
        int title_w = width;
        int title_h = (int) (120 * scale_h);

        // Both sides of the title image use scale_h, preserving its 210:36 shape.
        int text_w = (int) (210 * scale_h);
        int text_h = (int) (36 * scale_h);

        // Picks the scale of the short 640-unit side in either orientation, so the icon stays
        // square and proportionate.
        int icon_w = isLandscape ? (int) (80 * scale_h) : (int) (80 * scale_w);
        int icon_h = icon_w;

        RelativeLayout titleBar = new RelativeLayout(context);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(title_w, title_h);

        ImageView updateTitleText = new ImageView(context);

        updateTitleText.setImageResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_update_title"));
        RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(text_w, text_h);
        // The title image sits 47 width units in from the left, further in than the 35-unit
        // content inset.
        titleTextParams.leftMargin = (int) (47 * scale_w);
        // Bottom of the title image lands at 100 height units, e.g. scale_h 1.0 gives text_h 36
        // and top margin 64.
        titleTextParams.topMargin = (int) (100 * scale_h - text_h);
        titleBar.addView(updateTitleText, titleTextParams);

        ImageView iconView = new ImageView(context);
        String packageName = context.getPackageName();
        Drawable icon = null;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
            icon = context.getPackageManager().getApplicationIcon(app);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        icon.setBounds(0, 0, icon_w, icon_h);
        iconView.setImageDrawable(icon);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(icon_w, icon_h);
        // The icon's right edge is 35 units from the panel's right, lined up with the web area's
        // right side.
        iconParams.leftMargin = (int) (this.width - 35 * scale_w - icon_w);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleBar.addView(iconView, iconParams);
        this.frameBound.addView(titleBar, titleParams);
    }

    public void addContent() {
        // Width loses 35 units per side; height loses 120 for the title bar and 135 for the
        // buttons, e.g. height 600 at scale_h 1 gives a 345-pixel area from 120 to 465, where the
        // strip starts.
        int w = (int) (width - 70 * scale_w);
        int h = (int) (height - 255 * scale_h);

        RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(w, h);
        webviewParams.topMargin = (int) (120 * scale_h);
        webviewParams.leftMargin = (int) (35 * scale_w);

        this.webview = new WebView(context);
        // Overlay scrollbars draw on top of the page instead of taking layout width; only the
        // vertical bar is shown.
        this.webview.setVerticalScrollbarOverlay(true);
        this.webview.setHorizontalScrollbarOverlay(true);
        this.webview.setVerticalScrollBarEnabled(true);
        this.webview.setHorizontalScrollBarEnabled(false);
        this.webview.getSettings().setJavaScriptEnabled(true);
        this.webview.getSettings().setSaveFormData(false);

        WebSettings webSettings = this.webview.getSettings();//获取webview设置属性
        webSettings.setSupportZoom(true);//支持缩放，默认为true。是setBuiltInZoomControls的前提。
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持js弹出窗口
        webSettings.setBuiltInZoomControls(true);//设置内置的缩放控件
        webSettings.setUseWideViewPort(true);//使用宽视口
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小

        this.webview.loadUrl(url);
        // With a WebViewClient set, link navigations load inside this WebView; the override
        // returns the base class result, which is false.
        this.webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        this.frameBound.addView(webview, webviewParams);
    }

    public void addButtons(final boolean isAsyncLogin) {
        int container_w = width;
        int container_h = (int) (120 * scale_h);

        int button_w = 0;
        int button_h = 0;

        Button button1 = null;
        Button button2 = null;

        RelativeLayout container = new RelativeLayout(context);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(container_w, container_h);
        containerParams.leftMargin = 0;
        // The button strip is 120 units tall and starts 135 units above the bottom, leaving 15
        // units beneath it.
        containerParams.topMargin = (int) (height - 135 * scale_h);

        if (!isForce) {
            // Two equal buttons fill the width minus 35-unit side margins and a 15-unit gap, e.g.
            // width 900 at scale_w 1.2 gives (900 - 102) / 2 = 399 each, the second starting at
            // 399 + 60 = 459 and ending 42 pixels from the right.
            button_w = (int) ((this.width - 85 * scale_w) / 2);
            button_h = (int) (80 * scale_h);

            RelativeLayout.LayoutParams b1Params = new RelativeLayout.LayoutParams(button_w, button_h);
            b1Params.leftMargin = (int) (35 * scale_w);
            b1Params.topMargin = (int) (15 * scale_h);

            button1 = new Button(context);
            if (isLandscape) {
                button1.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_notice_update_button"));
            } else {
                button1.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_notice_update_button_portrait"));
            }

            container.addView(button1, b1Params);

            RelativeLayout.LayoutParams b2Params = new RelativeLayout.LayoutParams(button_w, button_h);
            b2Params.leftMargin = (int) (button_w + 50 * scale_w);
            b2Params.topMargin = (int) (15 * scale_h);

            button2 = new Button(context);

            if (isLandscape) {
                button2.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_notice_finish_button"));
            } else {
                button2.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_notice_finish_button_portrait"));
            }

            container.addView(button2, b2Params);
            this.frameBound.addView(container, containerParams);

            // Passes isAsyncLogin through to dispatchLogin in both modes; no dialog is dismissed
            // and no handler message is sent here.
            button2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreLoginController.getInstance().dispatchLogin(isAsyncLogin);
                }
            });
        } else {
            // Forced updates get one full-width button, so the panel offers no way onward other
            // than the store.
            button_w = (int) (width - 70 * scale_w);
            button_h = (int) (80 * scale_h);

            RelativeLayout.LayoutParams b1Params = new RelativeLayout.LayoutParams(button_w, button_h);
            b1Params.leftMargin = (int) (35 * scale_w);
            b1Params.topMargin = (int) (15 * scale_h);

            button1 = new Button(context);
            if (isLandscape) {
                button1.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_notice_update_single_button"));
            } else {
                button1.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_notice_update_single_button_portrait"));
            }

            container.addView(button1, b1Params);
            this.frameBound.addView(container, containerParams);
        }

        // button1 exists on both branches, so the store listener is always attached.
        button1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.launchGooglePlayStore(context, VariableManager.getInstance().getAppId());
            }
        });
    }
}
