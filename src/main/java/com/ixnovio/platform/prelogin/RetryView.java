/*
 * Builds the network-error panel: a rounded background with a message and a square retry button
 * centred under a 120-unit header band. Sizes scale from the screen against the same 1136x640 or
 * 640x1136 reference as PreLoginDialog, while the panel's width and height are passed in by the
 * dialog. createView must run before getFrameBound or getParams, which return null until then.
 * Tapping the button sends DO_RETRY to the handler passed in, which PreLoginDialog forwards to the
 * login activity.
 */
package com.ixnovio.platform.prelogin;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.helper.ui.StatefulView;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.resource.KNPlatformResource;

public class RetryView {

    private RelativeLayout frameBound;
    private boolean isLandscape;
    private float scale_w;
    private float scale_h;
    private Handler handler;
    private int width;
    private int height;

    private RelativeLayout.LayoutParams frameBoundParams;

    private Activity context;

    public RetryView(Activity context, Handler handler, int width, int height) {
        this.context = context;
        calculateSize(context);
        this.handler = handler;
        this.width = width;
        this.height = height;
    }

    /**
     * Measures again on every call; only the two scale factors are kept in fields.
     */
    public void calculateSize(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        isLandscape = dm.heightPixels < dm.widthPixels;
        //可用width
        int width_ = dm.widthPixels;
        //可用 height
        int height_ = dm.heightPixels;

        scale_w = isLandscape ? (float) width_ / 1136 : (float) width_ / 640;
        scale_h = isLandscape ? (float) height_ / 640 : (float) height_ / 1136;
    }

    public RelativeLayout getFrameBound() {
        return frameBound;
    }

    public RelativeLayout.LayoutParams getParams() {
        return frameBoundParams;
    }

    public void createView() {
        frameBound = new RelativeLayout(context);
        frameBoundParams = new RelativeLayout.LayoutParams(width, height);
        frameBound.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true, 10, KNInitConfiguration.bgColor, KNInitConfiguration.bgColor,
                UIUtils.STROKE_WIDTH));


        // Zero margins because PreLoginDialog already centres the panel inside its content slot.
        frameBoundParams.leftMargin = 0;
        frameBoundParams.topMargin = 0;
        addRetryView();
    }

    public void addTitleBar() {
        // Title band spans 750 or 600 units by 120; the logo is 60 units high at a 19:6 ratio, so
        // at scale 1.6875 logoH 101 gives logoW 319, and it sits 20 units in from the right edge.
        int titleW = isLandscape ? (int) (750 * scale_w) : (int) (600 * scale_w);
        int titleH = isLandscape ? (int) (120 * scale_h) : (int) (120 * scale_h);
        int logoH = isLandscape ? (int) (60 * scale_h) : (int) (60 * scale_h);
        int logoW = (int) (logoH * 19 / (float) 6);

        RelativeLayout titleBar = new RelativeLayout(context);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(titleW,titleH);

        ImageView logoImage = new ImageView(context);
        logoImage.setImageResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_login_page_bg"));
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(logoW, logoH);
        logoParams.leftMargin = (int) (titleW - 20 * scale_w - logoW);
        logoParams.topMargin = (int) (40 * scale_h);
        titleBar.addView(logoImage, logoParams);

        frameBound.addView(titleBar, titleParams);
    }
    public void addDivider() {
        // Divider is inset 20 units at each side and lies at the 120-unit mark, the bottom of the
        // title band.
        int dividerW = (int) (width - 40 * scale_w);
        int dividerH = UIUtils.STROKE_WIDTH;
        LinearLayout divider = new LinearLayout(context);
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(dividerW, dividerH);
        divider.setBackgroundColor(UIUtils.LINE_COLOR);
        dividerParams.topMargin = (int) (120 * scale_h);
        dividerParams.leftMargin = (int) (20 * scale_w);

        frameBound.addView(divider, dividerParams);
    }

    public void addRetryView() {
        // Landscape uses scale_h and portrait scale_w, so the square button follows the screen's
        // shorter side.
        int retryW = isLandscape ? (int) (100 * scale_h) : (int) (100 * scale_w);
        int retryH = retryW;

        int contentH = height;
        int contentW = width;

        // Text box fills from the band down to the button: half the leftover height minus 60
        // units. Example: (1012 - 168) / 2 - 101.25 = 320.75, truncated to 320.
        int txH = (int) ((contentH - retryH)/(float) 2 - 60 * scale_h);
        int txW = contentW;

        // Text size is in pixels, scaled by the same shorter-side factor as the button and the
        // padding.
        int textSize = isLandscape ? (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h) : (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_w);
        int textPB = isLandscape ? (int) (40 * scale_h) : (int) (40 * scale_w);
        int textPL = isLandscape ? (int) (40 * scale_h) : (int) (40 * scale_w);

        ImageView retryButton = new ImageView(context);
        Integer[] drawables = new Integer[] { KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_dashboard_retry_button"),
                KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_dashboard_retry_button_pressed"),
                KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_dashboard_retry_button_pressed") };

        StateListDrawable stateListDrawable = new StatefulView(context).setbg(drawables,retryW,retryH);
        retryButton.setBackgroundDrawable(stateListDrawable);
        RelativeLayout.LayoutParams retryButtonParams = new RelativeLayout.LayoutParams(retryW, retryH);
        retryButtonParams.leftMargin = (int) ((contentW - retryW)/(float)2);
        // Centres the button in the area below the band. With height 1012, band 202.5 and button
        // 168 this gives 523, just past the text box that ends at 202 + 320 = 522.
        retryButtonParams.topMargin = (int) ((height + 120 * scale_h - retryH)/(float)2);
        frameBound.addView(retryButton, retryButtonParams);


        TextView retryText = new TextView(context);
        retryText.setText(KNPlatformResource.getInstance().getString(context, "k9_retry_by_network_error"));
        retryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        retryText.setTextColor(UIUtils.TEXT_COLOR);
        // Bottom gravity plus the 40-unit bottom padding keeps the message just above the button.
        retryText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        retryText.setPadding(textPL, 0, textPL, textPB);

        RelativeLayout.LayoutParams retryTextParams = new RelativeLayout.LayoutParams(txW, txH);
        retryTextParams.leftMargin = 0;
        retryTextParams.topMargin = (int) (120 * scale_h);
        frameBound.addView(retryText, retryTextParams);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes to PreLoginDialog's innerHandler, not to the login activity directly.
                handler.sendEmptyMessage(PreLoginDialog.DO_RETRY);
            }
        });
    }
}
