/*
 * Builds a rounded panel, sized in pixels by the caller, that shows update text in a list. Above
 * the list sit a title image and the app's own launcher icon, and below it are either one button
 * or two. Callers construct it, call createView, then read getFrameBound and getParams to place
 * the panel; both getters return null until createView has run. Every size is a design measure
 * multiplied by scale_w or scale_h, which calculateSize derives from the display. The first button
 * opens the store page for the current app id. The second, built only when the update is not
 * forced, continues to login or asks the handler to dismiss the dialog.
 */
package com.ixnovio.platform.prelogin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.helper.AppHelper;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.KNPlatformLoginActivity;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;

import java.util.ArrayList;
import java.util.List;

public class UpdateView {

    private String text;
    private int width;
    private int height;
    /**
     * Screen pixels per design unit, fixed once by calculateSize during construction.
     */
    private float scale_w;
    private float scale_h;
    /**
     * True only when the display is strictly wider than tall, so a square display counts as
     * portrait.
     */
    private boolean isLandscape;
    private boolean isForce;
    private Activity context;
    private RelativeLayout frameBound;
    private RelativeLayout.LayoutParams frameBoundParams;
    private ListView updateTextList;
    private Handler handler;

    /**
     * The scales are computed here, before createView, and are not refreshed if the orientation
     * later changes; isAsyncLogin is not read here because createView receives it again.
     */
    public UpdateView(Activity context, Handler handler, boolean isForce, String text, int width, int height, boolean isAsyncLogin) {
        this.context = context;
        this.handler = handler;
        this.calculateSize(context);
        this.width = width;
        this.height = height;
        this.isForce = isForce;
        this.text = text;
    }

    public void calculateSize(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.isLandscape = dm.heightPixels < dm.widthPixels;

        int width_ = dm.widthPixels;
        int height_ = dm.heightPixels;

        // The long side always maps to 1136 units and the short side to 640, e.g. landscape
        // 1920x1080 gives scale_w 1920/1136 ≈ 1.690 and scale_h 1080/640 = 1.6875, while portrait
        // 1080x1920 swaps these.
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
     * frameBound must exist before the three add steps because each of them appends children to
     * it; calling createView again discards the previous panel and builds a new one.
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

        // The title image width is scaled by scale_h like its height, so its 210:36 proportion
        // holds on any screen shape.
        int text_w = (int) (210 * scale_h);
        int text_h = (int) (36 * scale_h);

        // Uses whichever scale belongs to the short 640-unit side in each orientation, keeping the
        // square icon the same relative size.
        int icon_w = isLandscape ? (int) (80 * scale_h) : (int) (80 * scale_w);
        int icon_h = icon_w;

        RelativeLayout titleBar = new RelativeLayout(context);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(title_w, title_h);

        ImageView updateTitleText = new ImageView(context);
        updateTitleText.setImageResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_update_title"));
        RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(text_w, text_h);
        titleTextParams.leftMargin = (int) (20 * scale_w);
        // Places the bottom edge of the title image at 100 height units, e.g. scale_h 1.5 gives
        // text_h 54 and a top margin of 150 - 54 = 96.
        titleTextParams.topMargin = (int) (100 * scale_h - text_h);
        titleBar.addView(updateTitleText, titleTextParams);

        ImageView iconView = new ImageView(context);
        String packageName = context.getPackageName();
        Drawable icon = null;
        try {
            // Reads the launcher icon registered for this app's own package name.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
            icon = context.getPackageManager().getApplicationIcon(app);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        icon.setBounds(0, 0, icon_w, icon_h);
        iconView.setImageDrawable(icon);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(icon_w, icon_h);
        // Puts the icon's right edge 35 width units in from the panel's right side, matching the
        // list's side inset.
        iconParams.leftMargin = (int) (this.width - 35 * scale_w - icon_w);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleBar.addView(iconView, iconParams);
        this.frameBound.addView(titleBar, titleParams);
    }

    public void addContent() {
        // The list is inset 35 units on each side and gives up 255 height units: 120 for the title
        // bar above and 135 for the button strip below, so it ends exactly where the strip begins.
        int w = (int) (width - 70 * scale_w);
        int h = (int) (height - 255 * scale_h);

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(w, h);
        listParams.topMargin = (int) (120 * scale_h);
        listParams.leftMargin = (int)(35 * scale_w);

        this.updateTextList = new ListView(context);
        RelativeLayout headerView = new RelativeLayout(context);
        headerView.setLayoutParams(new ListView.LayoutParams(w, (int)(20 * scale_h)));
        RelativeLayout footerView = new RelativeLayout(context);
        footerView.setLayoutParams(new ListView.LayoutParams(w, (int)(20 * scale_h)));

        // All the text goes into one model, so the adapter has a single row; the list size and
        // both scales are passed so the adapter can size that row to the list.
        UpdateModel model = new UpdateModel();
        model.setText(text);
        List<UpdateModel> models = new ArrayList<UpdateModel>();
        models.add(model);
        updateTextList.setAdapter(new UpdateAdapter(this.context, models, isLandscape, w, h, scale_w, scale_h));
        // Transparent divider, cache hint and selector let the panel background show through and
        // keep a tap on the row from drawing a highlight.
        updateTextList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        updateTextList.setDividerHeight(0);
        updateTextList.setCacheColorHint(Color.TRANSPARENT);
        updateTextList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        updateTextList.setVerticalScrollBarEnabled(false);
        updateTextList.setHorizontalScrollBarEnabled(false);
        this.frameBound.addView(updateTextList, listParams);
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
        // The strip starts 135 height units above the bottom and is 120 tall, leaving a 15-unit
        // margin under it.
        containerParams.topMargin = (int) (height - 135 * scale_h);

        if (!isForce) {
            // Two buttons share the width after 35-unit side margins and a 15-unit gap (35 + 15 +
            // 35 = 85), e.g. width 1000 with scale_w 1 gives 457 each, the second starting at 457
            // + 50 = 507.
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
                button2.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_notice_next_button"));
            } else {
                button2.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_notice_next_button_portrait"));
            }

            container.addView(button2, b2Params);
            this.frameBound.addView(container, containerParams);

            // Synchronous login: if the k9_autologin string resource equals "1", the activity's
            // preLoginDialog is dismissed first, which requires the Activity to be a
            // KNPlatformLoginActivity; otherwise the cast throws. Async login only posts
            // DISMISS_DIALOG to the constructor's handler and does not dispatch login here.
            button2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if(!isAsyncLogin){
                        String value=context.getString(context.getResources().getIdentifier("k9_autologin", "string",context.getPackageName()));
                        if("1".equals(value)){
                            ((KNPlatformLoginActivity) context).preLoginDialog.dismiss();
                        }
                        PreLoginController.getInstance().dispatchLogin(isAsyncLogin);
                    } else {
                        handler.sendEmptyMessage(PreLoginDialog.DISMISS_DIALOG);
                    }
                }
            });
        } else {
            // A forced update gets one button as wide as the list, so the only action offered is
            // going to the store.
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

        // button1 is created on both branches, so this store listener is attached in every case.
        button1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.launchGooglePlayStore(context, VariableManager.getInstance().getAppId());
            }
        });
    }
}
