/*
 * Builds a square, rounded-corner panel that shows an account name and password under a warning
 * line, with a close icon at the top right and a bind button at the bottom. createView must run
 * first: it sizes the panel from the shorter screen side and creates frameBound and its layout
 * params. It then adds the close icon, the info box and the button in that order, each placed by
 * margins inside the RelativeLayout. Callers take the finished panel and params from getFrameBound
 * and getParams. The constructor used decides how both clicks close the surrounding UI: through
 * the given Dialog, or by sending DISMISS_DIALOG to the given Handler.
 */
package com.ixnovio.platform.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.resource.KNPlatformResource;

public class BindView {
    /**
     * Side length of the square panel in pixels, where 0 means not yet computed; every child size
     * and text size below is a fraction of these two values.
     */
    private int width_ = 0;
    private int height_ = 0;
    private Activity context;
    /**
     * Set only by the first constructor; when it is null the click listeners fall back to handler,
     * which only the second constructor sets.
     */
    private Dialog dialog;
    private RelativeLayout frameBound;    //主界面layout
    /**
     * Both stay null until createView runs.
     */
    private RelativeLayout.LayoutParams frameBoundParams;

    private String account;
    private String pwd;
    private Handler handler;
    private int screenWidth;
    /**
     * Fraction of the shorter screen side used for the panel side, e.g. a 1080 x 1920 display
     * gives 1080 * 0.9375 = 1012 after truncation.
     */
    private double MAX_FRAME_WIDTH_RATE = 0.9375;

    public BindView(Activity context, Dialog dialog, String account, String pwd) {
        this.context = context;
        this.dialog = dialog;
        this.account = account;
        this.pwd = pwd;
    }

    public BindView(Activity context, Handler handler, String account, String pwd) {
        this.context = context;
        this.handler = handler;
        this.account = account;
        this.pwd = pwd;
    }

    public RelativeLayout getFrameBound() {
        return frameBound;
    }

    public RelativeLayout.LayoutParams getParams() {
        return frameBoundParams;
    }

    /**
     * 创建绑定提示View
     */
    public void createView() {

        // Must come first because every size computed below reads width_ and height_.
        calculateSize();
        frameBound = new RelativeLayout(context);
        frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);

        frameBound.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true, 10f, KNInitConfiguration.bgColor, KNInitConfiguration.bgColor, UIUtils.STROKE_WIDTH));

        boolean fullScreen = (context.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;//判断是否全屏
        Rect frame = new Rect();
        context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // When the window is not full screen, the top of the visible display frame is taken as the
        // status bar height; in full-screen mode it is 0.
        int statusBarHeight = !fullScreen ? frame.top : 0;//获取屏幕状态栏高度

        // The left margin is one twentieth of the panel side, e.g. 1012 / 20 = 50 px.
        int x_ = (int) (width_ / 20f);
        // Centres the panel vertically in the decor view's measured height below the status bar: a
        // 1920 px decor, a 60 px status bar and a 1012 px panel give (1920 - 60 - 1012) / 2 = 424.
        int y_ = (context.getWindow().getDecorView().getMeasuredHeight() - statusBarHeight - height_) / 2;
        frameBoundParams.leftMargin = x_;
        frameBoundParams.topMargin = y_;

        // Children are added in this order, so where they overlap the later views are drawn above
        // the earlier ones.
        addTitleBar();

        addUserInfoBox();

        addButton();
    }

    /**
     * 添加标题栏
     */
    private void addTitleBar() {
        // For a 1012 px panel the icon is 101 x 101, at top 59 (1012 * 7 / 120) and left 868 (1012
        // * 103 / 120), which leaves about 43 px to the right edge.
        int width = (int) (width_ / 10f);
        int height = (int) (height_ / 10f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.topMargin = (int) (width_ * 7 / 120f);
        params.leftMargin = (int) (width_ * 103 / 120f);

        ImageView btn = new ImageView(context);
        btn.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_login_close_button"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes through whichever owner was passed to the constructor.
                if (dialog != null) {
                    dialog.dismiss();
                } else {
                    handler.sendEmptyMessage(KNPlatformLoginDialog.DISMISS_DIALOG);
                }
            }
        });
        frameBound.addView(btn, params);
    }

    /**
     * 添加用户基本信息
     */
    private void addUserInfoBox() {
        // All sizes are fractions of the panel side: for a 1012 px panel the column is 944 x 573,
        // the warning line is 134 high, each label 101 and each value 109, so with the 16 px gap
        // the stacked rows need 570 px and fit inside the container.
        int width = (int) (width_ * 14f / 15f);
        int container_h = (int) (height_ * 17f / 30f);
        int uname_lh = (int) (height_ / 10f);
        int uname_h = (int) (height_ * 13f / 120f);
        int pwd_lh = (int) (height_ / 10f);
        int pwd_h = (int) (height_ * 13f / 120f);
        int warn_h = (int) (height_ * 2f / 15f);

        int padding_l = (int) (width_ / 30f);
        int image_w = (int) (width_ * 29f / 600f);
        int image_h = image_w;
        int image_p = (int) (width_ / 30f);

        // 整个表单容器
        RelativeLayout.LayoutParams container_params = new RelativeLayout.LayoutParams(width, container_h);
        container_params.topMargin = (int) (height_ * 5f / 30f);
        container_params.leftMargin = (int) (width_ / 30f);
        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(container_params);
        container.setOrientation(LinearLayout.VERTICAL);

        // 顶部的提示语
        LinearLayout.LayoutParams warn_params = new LinearLayout.LayoutParams(width, warn_h);
        warn_params.bottomMargin = (int) (height_ / 60f);
        TextView warn = new TextView(context);
        warn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        Drawable warn_drawable = KNPlatformResource.getInstance().getDrawable(context, "k9_login_warn_icon");
        // setCompoundDrawables draws the icon with the bounds set here, so it appears at image_w x
        // image_h, which is 48 px square on a 1012 px panel.
        warn_drawable.setBounds(0, 0, image_w, image_h);
        warn.setCompoundDrawables(warn_drawable, null, null, null);
        warn.setCompoundDrawablePadding(image_p);
        // Text sizes are in raw pixels and scale with the panel width against a 640 px reference,
        // so on a 1012 px panel text is drawn at about 1.58 times the constant's size.
        warn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (int) (UIUtils.SMALL_TEXT_SIZE * width_ / 640f));
        warn.setTextColor(UIUtils.TEXT_SOLID_COLOR);
        warn.setText(KNPlatformResource.getInstance().getString(context, "k9_dashboard_profile_tips"));
        warn.setBackgroundColor(Color.TRANSPARENT);
        warn.setPadding(padding_l, 0, padding_l, 0);

        // 包含2个子表单元素的无缝contanier
        LinearLayout.LayoutParams table_params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout table = new LinearLayout(context);
        table.setOrientation(LinearLayout.VERTICAL);

        // 用户名表单容器
        LinearLayout.LayoutParams uname_label_params = new LinearLayout.LayoutParams(width, uname_lh);
        TextView uname_label = new TextView(context);
        uname_label.setGravity(Gravity.CENTER | Gravity.BOTTOM);
        uname_label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (int) (UIUtils.MEDIUM_TEXT_SIZE * width_ / 640f));
        uname_label.setTextColor(UIUtils.BG_WHITE);
        uname_label.setText(KNPlatformResource.getInstance().getString(context, "k9_quick_login_username_text"));
        uname_label.setBackgroundColor(Color.TRANSPARENT);
        uname_label.setLayoutParams(uname_label_params);
        table.addView(uname_label);
        LinearLayout.LayoutParams uname_params = new LinearLayout.LayoutParams(width, uname_h);
        TextView uname = new TextView(context);
        uname.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        uname.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (int) (UIUtils.LARGE_TEXT_SIZE * width_ / 640f));
        uname.setTextColor(UIUtils.TEXT_YELLOW_COLOR);
        uname.setText(account);
        uname.setBackgroundColor(Color.TRANSPARENT);
        uname.setLayoutParams(uname_params);
        table.addView(uname);

        // 密码表单容器
        LinearLayout.LayoutParams pwd_label_params = new LinearLayout.LayoutParams(width, pwd_lh);
        TextView pwd_label = new TextView(context);
        pwd_label.setGravity(Gravity.CENTER | Gravity.BOTTOM);
        pwd_label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (int) (UIUtils.MEDIUM_TEXT_SIZE * width_ / 640f));
        pwd_label.setTextColor(UIUtils.BG_WHITE);
        pwd_label.setText(KNPlatformResource.getInstance().getString(context, "k9_quick_login_password_text"));
        pwd_label.setBackgroundColor(Color.TRANSPARENT);
        pwd_label.setLayoutParams(pwd_label_params);
        table.addView(pwd_label);
        LinearLayout.LayoutParams pwd_params = new LinearLayout.LayoutParams(width, pwd_h);
        TextView pwd_text = new TextView(context);
        pwd_text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        pwd_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (int) (UIUtils.LARGE_TEXT_SIZE * width_ / 640f));
        pwd_text.setTextColor(UIUtils.TEXT_YELLOW_COLOR);
        pwd_text.setText(pwd);
        pwd_text.setBackgroundColor(Color.TRANSPARENT);
        pwd_text.setLayoutParams(pwd_params);
        table.addView(pwd_text);


        // The warning line sits above the table because a vertical LinearLayout stacks its
        // children in the order they are added.
        container.addView(warn, warn_params);
        container.addView(table, table_params);

        frameBound.addView(container, container_params);
    }

    /**
     * 添加按钮
     */
    private void addButton() {
        // For a 1012 px panel the button is 893 x 134, at left 59 and top 1012 - 134 - 59 = 819,
        // so its bottom edge sits 59 px above the bottom of the panel.
        int width = (int) ((width_ * 53f) / 60f);
        int height = (int) ((height_ * 2f) / 15f);
        int bottom_gap = (int) ((height_ * 7f) / 120f);
        int y_start = height_ - height - bottom_gap;
        int x_start = (int) ((width_ * 7f) / 120f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.topMargin = y_start;
        params.leftMargin = x_start;
        RelativeLayout ok = new RelativeLayout(context);

        ok.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_login_bind_button"));
        frameBound.addView(ok, params);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                } else {
                    handler.sendEmptyMessage(KNPlatformLoginDialog.DISMISS_DIALOG);
                }
                // Stores the click time under "bind_time" before opening the dashboard.
                PreferenceUtils.saveLong(context, "bind_time", System.currentTimeMillis());
                // The dashboard is started from the platform's root activity rather than from
                // context, and opens on the EMAIL page, whose ordinal travels in the "page" extra.
                Activity activity = KNPlatform.getInstance().getRootActivity();
                Intent platformcenter = new Intent(activity, KNPlatformDashboardActivity.class);
                platformcenter.putExtra("page", KNPlatformDashboardActivity.PAGE.EMAIL.ordinal());
                activity.startActivity(platformcenter);
            }
        });
    }

    private void calculateSize() {
        // Computes the size only once, and later calls keep the stored value; height_ copies
        // width_, so the panel is always square.
        if (width_ == 0) {
            width_ = getDefaultWidth();
            height_ = width_;
        }
    }

    //获取布局默认宽度
    public int getDefaultWidth() {
        // Returns 0.9375 of the shorter display side whatever the orientation, and also keeps that
        // side in screenWidth.
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.heightPixels < dm.widthPixels) {
            screenWidth = dm.heightPixels;
        } else {
            screenWidth = dm.widthPixels;
        }

        return (int) (screenWidth * MAX_FRAME_WIDTH_RATE);
    }
}
