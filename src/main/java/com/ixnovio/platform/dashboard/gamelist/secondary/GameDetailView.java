/*
 * Builds and refreshes the detail page for one game inside the dashboard: a header row with icon,
 * name, player count and a download or launch button, a rotating banner of screenshots, a
 * scrollable description and a divider. Construction loads any cached JSON for the game from
 * preferences into the model and immediately sends a network request; createView then lays out the
 * page from whatever the model holds. When a response differs from the cached string, it is
 * parsed, saved back to preferences and pushed through setViews, which reuses the built header,
 * banner and description widgets and rewrites their content. The header button either launches the
 * installed game through an intent or drives a shared download manager, and an inner callback
 * repaints progress as the download changes state.
 */
package com.ixnovio.platform.dashboard.gamelist.secondary;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovio.platform.KNPlatform;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.dashboard.gamelist.BannerModel;
import com.ixnovio.platform.dashboard.gamelist.IndicatorLinearLayout;
import com.ixnovio.platform.dashboard.gamelist.download.DownloadInfo;
import com.ixnovio.platform.dashboard.gamelist.download.DownloadManager;
import com.ixnovio.platform.dashboard.gamelist.download.DownloadProgressButton;
import com.ixnovio.platform.dashboard.gamelist.download.DownloadService;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.http.NetworkHelper;
import com.ixnovio.platform.helper.ui.AutoScrollImageView;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.CustomImageListener;
import com.ixnovio.platform.helper.ui.LruImageCache;
import com.ixnovio.platform.helper.ui.StatefulView;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailView {
    private static final String TAG = "GameDetailView";

    private static final String PATH = "com.ixnovio.platform/download/";
    private KNPlatformDashboardActivity activity;
    /**
     * Receives the SHOW/HIDE_PROGRESS_DIALOG messages for the activity's loading indicator, and is
     * also handed to logout on a session error.
     */
    private Handler handler;

    private boolean isLandscape;
    /**
     * Content area size plus the activity's width and height scale factors; every layout size
     * below is a design value times one of these, e.g. 20 * scale_w with scale_w 1.5 gives a 30 px
     * margin.
     */
    private int width_;
    private int height_;
    private float scale_w;
    private float scale_h;

    private ImageLoader loader;
    private GameDetailModel model;
    /**
     * Raw JSON last stored for this game, or "" when nothing is cached; a fresh response whose
     * string equals it is treated as unchanged and skips the rebuild.
     */
    private String localGameDetailResponse;
    private String appId;

    private RelativeLayout frameBound;
    private RelativeLayout gameDetailView;
    private RelativeLayout.LayoutParams gameDetailParams;
    private RelativeLayout retryView;
    private RelativeLayout.LayoutParams retryViewParams;

    private TextView retryText;
    private RelativeLayout itemView;
    /**
     * Holder for the header row's widgets, also stored as the row's tag so later resets find the
     * same views.
     */
    private ItemViewHolder holder;

    private RelativeLayout banner;
    private AutoScrollImageView imageScroller;
    private IndicatorLinearLayout indicator;

    private TextView desc;

    private DownloadManager downloadManager;
    /**
     * Replaced with the manager's current list on each lookup by download URL.
     */
    private List<DownloadInfo> downloadInfoList = new ArrayList<DownloadInfo>();
    /**
     * Download entry matching this game's download URL; shared by the header setup, the button's
     * click handler and ItemViewHolder.refresh.
     */
    private DownloadInfo downLoadInfo = null;
    private boolean isDownload;
    private boolean isPaused = true;

    /**
     * Copies the activity's layout metrics, seeds the model with the app id so it has one before
     * any data arrives, and starts loading. No view exists yet, and the response handler adds
     * children to gameDetailView, so this path expects createView to have run before a changed
     * response arrives.
     */
    public GameDetailView(KNPlatformDashboardActivity act, Handler h, final String appId) {
        this.activity = act;
        this.handler = h;
        this.isLandscape = act.isLandscape();
        this.width_ = act.getContentWidth();
        this.height_ = act.getContentHeight();
        this.scale_w = act.getWidthScale();
        this.scale_h = act.getHeightScale();

        model = new GameDetailModel();
        model.setAppId(appId);
        this.appId = appId;
        downloadManager = DownloadService.getDownloadManager(act);

        initModels();
    }

    public RelativeLayout getFrameBound() {
        return frameBound;
    }

    /**
     * Creates the outer frame sized to the content area and places the detail page in it;
     * getFrameBound hands this frame out.
     */
    public void createView() {
        frameBound = new RelativeLayout(activity);
        RelativeLayout.LayoutParams frameBoundParams = new RelativeLayout.LayoutParams(
                width_, height_);
        frameBound.setLayoutParams(frameBoundParams);
        showGameDetailView();
    }

    /**
     * Cache first, then network: the cached model lets the first createView draw real content
     * while the request is in flight, and the cached string is what the response is later compared
     * against.
     */
    private void initModels() {
        loadCache();
        getGameDetail();
    }

    /*
     * load the cached response into the model, then the network request refreshes it;
     * the cached data may not be the newest data
     */
    private void loadCache() {
        // The preference key is the request path followed by the app id, so each game keeps its
        // own cached response; the success handler writes the same key.
        localGameDetailResponse = PreferenceUtils.loadString(activity, new GameDetailRequestModel().getPath() + appId, "");
        if (!TextUtils.isEmpty(localGameDetailResponse)) {
            try {
                GameDetailModel model = parseGameDetailResponse(new JSONObject(localGameDetailResponse));
                // A cached string without a "game" object or with a missing field parses to null,
                // in which case the constructor's model is kept.
                if (model != null) {
                    this.model = model;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 首先检测frameBound里面是否有内容，如果有就要清除
     * */
    public void showGameDetailView() {
        activity.getBackView().setVisibility(View.VISIBLE);
        // Once built, the page is only re-attached: removeAllViews clears whatever the frame held,
        // such as the retry view, before it goes back in.
        if (gameDetailView != null) {
            frameBound.removeAllViews();
            frameBound.addView(gameDetailView, gameDetailParams);
        } else {
            // The page is inset 20 design units on each side; width_ 720 with scale_w 1 gives 680.
            // Both dimensions subtract 40 * scale_w.
            int container_w = (int) (width_ - 40 * scale_w);
            int container_h = (int) (height_ - 40 * scale_w);
            gameDetailView = new RelativeLayout(activity);
            // Rounded gray background; the corner radius uses scale_h in landscape and scale_w in
            // portrait.
            gameDetailView.setBackgroundDrawable(UIUtils
                    .getRoundCornerBackground(true, true, true, true,
                            isLandscape ? 5 * scale_h : 5 * scale_w,
                            UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, 1));
            gameDetailParams = new RelativeLayout.LayoutParams(container_w,
                    container_h);
            gameDetailParams.topMargin = (int) (20 * scale_h);
            gameDetailParams.leftMargin = (int) (20 * scale_w);
            // The image loader is created here, before setViews, because the header icon and
            // banner images are fetched through it.
            loader = new ImageLoader(NetworkHelper.getRequestQueue(activity),
                    LruImageCache.getInstance());

            setViews();
            // Back returns the dashboard to the games list; this listener is set only when the
            // page is first built.
            activity.getBackView().setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            activity.setToGamesView();
                        }
                    });
            frameBound.addView(gameDetailView, gameDetailParams);
        }
    }

    /**
     * Fills the page in a fixed order. The header row, banner and description reuse their widgets
     * on later calls, so this can run again after each fresh response to rewrite content in place.
     */
    private void setViews() {
        initOrResetItemView();
        addBanner(model.getBanners());
        initOrResetDetailText();
        addDivider();
    }

    private void initOrResetItemView() {
        // Sizes come from design units; with width_ 720 and both scales 1, item_w is 680, the icon
        // is 120x120, and the text column is 680 - 120 - 40 - 250 = 270 wide.
        int item_w = (int) (width_ - 40 * scale_w);
        int item_h = (int) (160 * scale_h);
        int icon_w = (int) (120 * scale_h);
        int icon_h = icon_w;
        int run_cw = (int) (250 * scale_w);
        int run_w = (int) (190 * scale_w);
        int run_h = (int) (59 * scale_w);
        int text_w = (int) (item_w - icon_w - 40 * scale_h - run_cw);
        int text_h = (int) (160 * scale_h);
        int app_name_h = (int) (30 * scale_h);
        int players_h = (int) (24 * scale_h);
        // An existing row only yields its holder from the tag, so just the content below is
        // refreshed and no duplicate widgets are added.
        if (itemView != null) {
            holder = (ItemViewHolder) itemView.getTag();
        } else {
            holder = new ItemViewHolder();
            itemView = new RelativeLayout(activity);
            RelativeLayout.LayoutParams itemViewParams = new RelativeLayout.LayoutParams(
                    item_w, item_h);
            itemViewParams.topMargin = 0;
            itemViewParams.leftMargin = 0;

            ImageView gameIcon = new ImageView(activity);
            holder.gameIcon = gameIcon;
            RelativeLayout.LayoutParams gameIconParams = new RelativeLayout.LayoutParams(
                    icon_w, icon_h);
            gameIconParams.leftMargin = (int) (20 * scale_h);
            gameIconParams.topMargin = (int) (20 * scale_h);
            itemView.addView(gameIcon, gameIconParams);

            RelativeLayout.LayoutParams appNameParams = new RelativeLayout.LayoutParams(
                    text_w, text_h / 2);
            appNameParams.leftMargin = (int) (icon_w + 40 * scale_h);
            appNameParams.topMargin = 0;

            TextView appName = new TextView(activity);
            appName.setLayoutParams(appNameParams);
            appName.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            appName.setTextColor(UIUtils.TEXT_SOLID_COLOR);
            appName.setTextSize(TypedValue.COMPLEX_UNIT_PX, app_name_h);
            appName.setBackgroundColor(Color.TRANSPARENT);
            holder.appName = appName;
            itemView.addView(appName, appNameParams);

            RelativeLayout.LayoutParams playersParams = new RelativeLayout.LayoutParams(
                    text_w, text_h / 2);
            playersParams.leftMargin = (int) (icon_w + 60 * scale_w);
            playersParams.topMargin = text_h / 2;
            TextView players = new TextView(activity);
            players.setLayoutParams(playersParams);
            players.setGravity(Gravity.LEFT | Gravity.TOP);
            players.setBackgroundColor(Color.TRANSPARENT);
            players.setTextColor(UIUtils.TEXT_COLOR);
            players.setTextSize(TypedValue.COMPLEX_UNIT_PX, players_h);
            holder.players = players;
            itemView.addView(players, playersParams);

            RelativeLayout.LayoutParams runButtonParams = new RelativeLayout.LayoutParams(
                    run_w, run_h);
            // Right-aligns the button 20 units from the row edge and centers it vertically: at
            // scale 1, (160 - 59) / 2 = 50 with integer division.
            runButtonParams.leftMargin = (int) (item_w - 20 * scale_w - run_w);
            runButtonParams.topMargin = (item_h - run_h) / 2;

            // Progress-style button that shows download progress as a horizontal bar; its width,
            // height and text size come from the row metrics, with the text half the button
            // height.
            DownloadProgressButton runButton = new DownloadProgressButton(activity, null, android.R.attr.progressBarStyleHorizontal);
            runButton.setHorizontalScrollBarEnabled(true);
            runButton.width = run_w;
            runButton.height = run_h;
            runButton.textSize = run_h / 2;
            runButton.setIndeterminate(false);
            runButton.setProgressDrawable(KNPlatformResource.getInstance().getDrawable(activity, "k9_download_progressbar"));

            runButton.setIndeterminateDrawable(activity.getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
            runButton.setMinimumHeight(20);
            holder.runButton = runButton;
            itemView.addView(holder.runButton, runButtonParams);
            gameDetailView.addView(itemView, itemViewParams);
            itemView.setTag(holder);
        }
        // Each field is written only when the model has a value, so an empty name, a zero player
        // count or a missing icon URL leaves what the view already shows.
        if (!TextUtils.isEmpty(model.getIconUrl())) {
            CustomImageListener listener = new CustomImageListener(holder.gameIcon,
                    KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_game_list_default_icon"),
                    KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_game_list_default_icon"),
                    2);
            loader.get(model.getIconUrl(),
                    listener,
                    icon_w,
                    icon_h
            );
        }
        if (!TextUtils.isEmpty(model.getAppName())) {
            holder.appName.setText(model.getAppName());
        }
        if (model.getPlayers() != 0) {
            holder.players.setText(String.valueOf(model.getPlayers()) + KNPlatformResource.getInstance().getString(activity, "k9_gamelist_app_players"));
        }

        // Whether the game is installed is decided by asking the package manager for activities
        // handling the action built from the app id; the same intent is used later to launch it.
        if (!TextUtils.isEmpty(model.getAppId())) {
            final Intent intent = new Intent();
            intent.setAction("com.ixnovio.k" + model.getAppId());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(intent, 0);
            // Finds this game's entry in the download manager by comparing download URLs; the loop
            // does not stop at a match, so with duplicates the last one wins.
            downloadInfoList = downloadManager.getDownloadInfoList();
            for (int i = 0; i < downloadInfoList.size(); i++) {
                if (model.getDownloadURL().equals(downloadInfoList.get(i).getDownloadUrl())) {
                    downLoadInfo = downloadInfoList.get(i);
                }
            }
            if (downLoadInfo != null) {
                holder.downloadInfo = downLoadInfo;
                // For a download the manager already holds, its manager callback is given a
                // DownloadRequestCallBack so the manager's events repaint this button.
                HttpHandler<File> handler = downLoadInfo.getHandler();
                if (handler != null) {
                    RequestCallBack<File> callBack = handler.getRequestCallBack();
                    if (callBack instanceof DownloadManager.ManagerCallBack) {
                        DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
                        managerCallBack.setBaseCallBack(new DownloadRequestCallBack());
                    }
                }
                // Paints the button at once from the stored state, e.g. 30 of 120 bytes shows 25
                // percent.
                holder.update(downLoadInfo, holder.runButton);
            }

            // No matching activity: the game counts as not installed and the button becomes a
            // download control.
            if (resolveInfos.size() == 0) {
                holder.runButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The entry is looked up again at click time because the first click
                        // creates it and later clicks must see its current state.
                        downLoadInfo = initDownloadInfo(model);
                        if (downLoadInfo == null) {
                            // New download: the file name comes from the URL with an .apk default
                            // and is saved under the fixed download directory, which is created
                            // first if missing.
                            String fileName = NetworkHelper.getFileNameFromUrl(model.getDownloadURL(), ".apk");
                            String dir = "/sdcard/com.ixnovio.platform/download/cn/";
                            String filePath = dir + File.separator + fileName;
                            File dirFile = new File(dir);
                            if (!dirFile.exists()) {
                                dirFile.mkdirs();
                            }
                            try {
                                downloadManager.addNewDownload(model.getDownloadURL(), fileName, dir + fileName, true, false, new RequestCallBack<File>(dirFile) {
                                    @Override
                                    public void onLoading(long total, long current, boolean isUploading) {
                                        // Percent from byte counts, e.g. 1,000,000 of 4,000,000
                                        // gives 25; the product is taken in long before dividing.
                                        int percentage = (int) (current * 100 / total);
                                        holder.runButton.setProgress(percentage);
                                        super.onLoading(total, current, isUploading);
                                    }

                                    @Override
                                    public void onSuccess(ResponseInfo<File> responseInfo) {
                                        KLog.v("test", "download success");
                                    }

                                    @Override
                                    public void onFailure(HttpException error, String msg) {
                                        KLog.e("test", "download fail:" + msg + ";error:" + error);
                                    }
                                });
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        } else {
                            HttpHandler.State state = downLoadInfo.getState();
                            KLog.e("test", "clickState:" + state);
                            // A click toggles the download by its state: waiting, started or
                            // loading stops it; failed or cancelled resumes it with a callback
                            // that repaints this row; success opens the system installer for the
                            // saved APK.
                            switch (state) {
                                case WAITING:
                                case STARTED:
                                case LOADING:
                                    try {
                                        downloadManager.stopDownload(downLoadInfo);
                                    } catch (DbException e) {
                                        LogUtils.e(e.getMessage(), e);
                                    }
                                    break;
                                case FAILURE:
                                case CANCELLED:
                                    try {
                                        downloadManager.resumeDownload(downLoadInfo, new DownloadRequestCallBack());
                                    } catch (DbException e) {
                                        LogUtils.e(e.getMessage(), e);
                                    }
                                    break;
                                case SUCCESS:
                                    holder.runButton.setProgress(100);
                                    // ACTION_VIEW with the package-archive MIME type hands the
                                    // file to the package installer.
                                    File file = new File(downLoadInfo.getFileSavePath());
                                    Intent setupIntent = new Intent(Intent.ACTION_VIEW);
                                    setupIntent.setDataAndType(Uri.fromFile(file),
                                            "application/vnd.android.package-archive");
                                    activity.startActivity(setupIntent);
                                    break;
                            }
                        }
                    }
                });
            } else {
                // Installed: the button is marked finished and a click launches the game; if the
                // activity cannot be found at click time, a toast reports it instead of the
                // exception escaping.
                holder.runButton.isInstallFinish = true;
                holder.runButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(activity,
                                    KNPlatformResource.getInstance().getString(
                                            activity,
                                            "k9_gamelist_failed_to_start_activity"), Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private void addBanner(List<BannerModel> models) {
        // In landscape the banner is a fixed 490-unit column placed at left margin 340, beside the
        // description; in portrait it spans the page width. Either way it sits 160 units down,
        // below the header row.
        int banner_w;
        if (isLandscape) {
            banner_w = (int) (490 * scale_w);
        } else {
            banner_w = (int) (width_ - 40 * scale_w);
        }
        int banner_h = (int) (380 * scale_h);

        int image_w;
        if (isLandscape) {
            image_w = (int) (450 * scale_w);
        } else {
            image_w = (int) (width_ - 80 * scale_w);
        }
        int image_h = (int) (340 * scale_h);

        int indicator_w;
        if (isLandscape) {
            indicator_w = (int) (450 * scale_w);
        } else {
            indicator_w = (int) (width_ - 80 * scale_w);
        }
        int indicator_h = (int) (80 * scale_h);
        // Built once; later calls only clear the scroller's pages, so images from a previous model
        // are replaced rather than appended.
        if (banner == null) {
            banner = new RelativeLayout(activity);
            RelativeLayout.LayoutParams banner_p = new RelativeLayout.LayoutParams(banner_w, banner_h);
            banner_p.leftMargin = isLandscape ? (int) (340 * scale_w) : 0;
            banner_p.topMargin = (int) (160 * scale_h);
            banner.setId(2222);

            imageScroller = new AutoScrollImageView(activity, "gamedetail");
            imageScroller.setId(1111);

            RelativeLayout.LayoutParams indicator_p = new RelativeLayout.LayoutParams(indicator_w, indicator_h);
            indicator_p.leftMargin = (int) (20 * scale_w);
            indicator_p.topMargin = (int) (280 * scale_h);

            indicator = new IndicatorLinearLayout(activity, scale_w);

            // The indicator observes the scroller so its dots follow the current page.
            imageScroller.setObserver(indicator);
            banner.addView(imageScroller, new RelativeLayout.LayoutParams(banner_w, banner_h));
            banner.addView(indicator, indicator_p);
            gameDetailView.addView(banner, banner_p);
        } else {
            imageScroller.removeAllViews();
        }

        // With no banners the scroller stays empty and neither the indicator nor autoscroll is
        // started.
        if (models == null || models.size() == 0) {
            return;
        }
        // Each page is a container holding the screenshot, fetched asynchronously at image size
        // with default and failure placeholders, plus a 20-unit shadow strip placed directly under
        // it.
        for (BannerModel model : models) {
            RelativeLayout imageContainer = new RelativeLayout(activity);
            ImageView image = new ImageView(activity);
            image.setScaleType(ScaleType.CENTER_CROP);
            CustomImageListener listener = new CustomImageListener(image,
                    isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_gamelist_banner_default_image_landscape") : KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_gamelist_banner_default_image"),
                    isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_gamelist_banner_failed_image_landscape") : KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_gamelist_banner_failed_image"),
                    0);
            loader.get(model.getThumb(),
                    listener,
                    image_w,
                    image_h
            );
            RelativeLayout.LayoutParams image_p = new RelativeLayout.LayoutParams(image_w, image_h);
            image_p.leftMargin = (int) (20 * scale_w);
            image_p.topMargin = (int) (20 * scale_h);
            imageContainer.addView(image, image_p);
            ImageView shadow = new ImageView(activity);
            // The shadow bitmap is decoded from resources and scaled to the image width and 20
            // units high, once per page.
            Bitmap shadowBitmap = UIUtils.zoomAndRotateImageBySize(
                    BitmapFactory.decodeResource(activity.getResources(),
                            isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_banner_shadow_landscape")
                                    : KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_banner_shadow")),
                    image_w, (int) (20 * scale_h), 0);
            BitmapDrawable shadowDrawable = new BitmapDrawable(shadowBitmap);
            shadow.setImageDrawable(shadowDrawable);
            RelativeLayout.LayoutParams shadow_p = new RelativeLayout.LayoutParams(image_w, (int) (20 * scale_h));
            shadow_p.leftMargin = (int) (20 * scale_w);
            shadow_p.topMargin = (int) (20 * scale_h + image_h);
            imageContainer.addView(shadow, shadow_p);
            imageScroller.addView(imageContainer, new LinearLayout.LayoutParams(image_w, image_h));
        }
        // The indicator gets the first and last page index; a parsed response yields five banners,
        // giving notifyDraw(0, 4).
        indicator.notifyDraw(0, imageScroller.getChildCount() - 1);
        imageScroller.startScroll();
    }

    /*
     * desc view
     */
    @SuppressLint("NewApi")
    private void initOrResetDetailText() {
        // Built once. In landscape it is a 340-unit column at the left whose top, 160, is level
        // with the banner; in portrait it spans the page and starts at 540, the banner's top 160
        // plus its height 380.
        if (desc == null) {
            int text_p = (int) (40 * scale_h);
            int text_w;
            if (isLandscape) {
                text_w = (int) (340 * scale_w);
            } else {
                text_w = (int) (width_ - 40 * scale_w);
            }
            int text_h = (int) (height_ - 200 * scale_h);
            int text_s;
            if (isLandscape) {
                text_s = (int) (UIUtils.SMALL_TEXT_SIZE * scale_h);
            } else {
                text_s = (int) (UIUtils.SMALL_TEXT_SIZE * scale_w);
            }
            RelativeLayout container = new RelativeLayout(activity);
            RelativeLayout.LayoutParams container_p = new RelativeLayout.LayoutParams(text_w, text_h);
            container_p.leftMargin = 0;
            container_p.topMargin = isLandscape ? (int) (160 * scale_h) : (int) (540 * scale_h);
            RelativeLayout.LayoutParams desc_p = new RelativeLayout.LayoutParams(text_w, text_h);
            desc = new TextView(activity);
            desc.setBackgroundColor(UIUtils.CN_BG_GRAY);
            desc.setTextColor(UIUtils.TEXT_COLOR);
            desc.setGravity(Gravity.LEFT | Gravity.TOP);
            // Right padding is 20 units in landscape, where the column sits next to the banner,
            // and 40 in portrait.
            desc.setPadding(text_p, (int) (20 * scale_h), isLandscape ? (int) (20 * scale_h) : text_p, text_p);
            desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_s);
            desc.setLineSpacing(0, 1.2f);
            // Lets long descriptions scroll inside the fixed-height text view.
            desc.setMovementMethod(ScrollingMovementMethod.getInstance());
            container.addView(desc, desc_p);
            gameDetailView.addView(container, container_p);
        }
        if (!TextUtils.isEmpty(model.getDesc())) {
            desc.setText(model.getDesc());
        }
    }

    /*
     * divider
     */
    private void addDivider() {
        // A one-stroke line across the design width (1136 units in landscape, 640 in portrait) at
        // 160 units down, the bottom edge of the 160-unit header row. Unlike the other parts it is
        // not reused: each setViews call adds another line at that spot.
        int dividerWidth;
        if (isLandscape) {
            dividerWidth = (int) (1136 * scale_w);
        } else {
            dividerWidth = (int) (640 * scale_w);
        }
        LinearLayout divider = new LinearLayout(activity);
        divider.setBackgroundColor(UIUtils.LINE_COLOR);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dividerWidth, UIUtils.STROKE_WIDTH);
        params.leftMargin = 0;
        params.topMargin = (int) (160 * scale_h);
        gameDetailView.addView(divider, params);
    }

    /*
     * show retry view
     */
    private void showRetryView() {
        // Hides the loading indicator first so it does not stay over the dialog or the retry view.
        handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
        // With a model present, a dialog offers cancel or retry, and its second button repeats the
        // request; any exception from building or showing the dialog is only printed.
        if (model != null) {
            String button1 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_cancel_text");
            String button2 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_retry_text");
            String text = KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error");
            try {
                new CommonDialog(activity, button1, button2, text, true) {
                    @Override
                    public void onSecond() {
                        getGameDetail();
                    }
                }.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (retryView != null) {
            frameBound.removeAllViews();
            frameBound.addView(retryView, retryViewParams);
        } else {
            int width = width_;
            // The retry button is centered: landscape height 540 puts the center at 270 units, so
            // with retry_h 100 its top is 270 - 50 = 220 at scale 1. The text block fills the
            // space above it, and its bottom padding keeps the two apart.
            int height = isLandscape ? (int) (540 * scale_h) : (int) (936 * scale_h);
            int retry_w = isLandscape ? (int) (100 * scale_h) : (int) (100 * scale_w);
            int retry_h = retry_w;
            int text_w = width_;
            int text_h = isLandscape ? (int) (270 * scale_h - retry_h / 2) : (int) (468 * scale_h - retry_h / 2);
            int word_s = isLandscape ? (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h) : (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_w);
            int word_p = isLandscape ? (int) (40 * scale_h) : (int) (40 * scale_w);
            retryView = new RelativeLayout(activity);
            retryViewParams = new RelativeLayout.LayoutParams(width, height);
            retryViewParams.leftMargin = 0;
            retryViewParams.topMargin = 0;
            ImageView retryButton = new ImageView(activity);
            Integer[] resIds = new Integer[]{
                    KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_retry_button"),
                    KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_retry_button_pressed"),
                    KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_retry_button_pressed")
            };
            // Turns the three drawables into a StateListDrawable so the button shows the pressed
            // image while touched.
            StatefulView statefulView = new StatefulView(activity);
            StateListDrawable drawable  = statefulView.setbg(resIds, retry_w, retry_h);
            retryButton.setBackgroundDrawable(drawable);
            RelativeLayout.LayoutParams retryButtonParams = new RelativeLayout.LayoutParams(retry_w, retry_h);
            retryButtonParams.leftMargin = (int) ((width_ - retry_w) / 2.0f);
            retryButtonParams.topMargin = isLandscape ? (int) (270 * scale_h - retry_h / 2) : (int) (468 * scale_h - retry_h / 2);
            retryView.addView(retryButton, retryButtonParams);
            retryText = new TextView(activity);
            String txt = KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error");
            retryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
            retryText.setTextColor(UIUtils.TEXT_COLOR);
            retryText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            retryText.setPadding(0, 0, 0, word_p);
            RelativeLayout.LayoutParams retryTextParams = new RelativeLayout.LayoutParams(text_w, text_h);
            retryTextParams.leftMargin = 0;
            retryTextParams.topMargin = 0;
            retryView.addView(retryText, retryTextParams);
            frameBound.removeAllViews();
            frameBound.addView(retryView, retryViewParams);
            // Tapping the button sends the request again, which shows the progress dialog again.
            retryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    getGameDetail();
                }
            });
        }
    }

    /*
     * when request game detail info error, dispatch error to show retry view
     */
    public void dispatchGameDetailRequestError() {
        // Hides the loading indicator, then hands off to showRetryView.
        handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);

        //show to retry view
        showRetryView();
    }

    /*
     * request app desc
     */
    public void getGameDetail() {
        // The request carries the game id plus the stored user id and login token, each "" when
        // absent.
        GameDetailRequestModel model = new GameDetailRequestModel();
        model.setBasicParams();
        String uid = PreferenceUtils.loadString(activity, "user_id", "");
        String token = PreferenceUtils.loadString(activity, "login_token", "");
        model.setGid(appId);
        model.setUid(uid);
        model.setToken(token);
        // The indicator shows now; the error listener and the unchanged, failed-parse and success
        // branches hide it, while the session-error branch hands off to a dialog that logs out.
        handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);
        KLog.d(TAG, model.toUrl());
        // The queue comes from NetworkHelper using the platform root activity's application
        // context.
        RequestQueue mQueue = NetworkHelper.getRequestQueue(KNPlatform.getInstance()
                .getRootActivity().getApplicationContext());
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                //cancel "network loading" style
                dispatchGameDetailRequestError();
                KLog.w(TAG, arg0.toString());
            }
        };
        Map<String, String> params = new HashMap<String, String>();
        CustomVolleyRequest request = new CustomVolleyRequest(model.toUrl(),
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                KLog.d(TAG, response.toString());
                // Unchanged response: the cached content already on screen is kept and only the
                // indicator is hidden.
                if (localGameDetailResponse.equals(response.toString())) {
                    //cancel loading style
                    handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
                } else {

                    // new local data
                    int error = response.optInt("error");
                    // Error codes 1 to 19 are treated as session errors: the message is shown and
                    // its callback logs the user out. A code of 0, or anything from 20 up, falls
                    // through to parsing.
                    if (error > 0 && error < 20) {
                        String msg = response.optString("msg");
                        CommonDialog.onErrorCodeWithCallback(activity, msg, new CommonDialog.CommonDialogCallback() {
                            @Override
                            public void callback() {
                                LoginController.getInstance().logout(activity, handler);
                            }
                        }, false);
                    } else {
                        // A parse failure leads to the retry path. On success the raw string is
                        // stored under the key loadCache reads, the model is replaced, the widgets
                        // are rewritten and the page is re-attached in case the retry view was
                        // showing.
                        GameDetailModel model = parseGameDetailResponse(response);
                        if (model == null) {
                            //show retryView
                            dispatchGameDetailRequestError();
                        } else {
                            PreferenceUtils.saveString(activity, new GameDetailRequestModel().getPath() + appId, response.toString());
                            localGameDetailResponse = response.toString();
                            handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
                            GameDetailView.this.model = model;
                            setViews();
                            //show to gameDetailView
                            showGameDetailView();
                        }
                    }
                }
            }
        }, errorListener);
        mQueue.add(request);
    }

    /*
     * 解析获得APP详情数据
     */
    private GameDetailModel parseGameDetailResponse(JSONObject response) {
        // Returns null when "game" is absent or any required field is missing or of the wrong
        // type, since getString and getLong throw and the catch falls through. "pic1" to "pic5"
        // are all required, giving exactly five banners.
        try {
            if (response.has("game")) {
                JSONObject game = response.getJSONObject("game");
                String icon = game.getString("icon");
                String desc = game.getString("des");
                String appName = game.getString("name");
                String appId = game.getString("app_id");
                String downloadurl = game.getString("download_url");

                GameDetailModel model = new GameDetailModel();
                model.setAppId(appId);
                model.setAppName(appName);
                model.setDesc(desc);
                model.setIconUrl(icon);
                model.setPlayers(game.getLong("user_num"));
                model.setDownloadURL(downloadurl);
                List<BannerModel> list = new ArrayList<BannerModel>();
                for (int i = 1; i < 6; i++) {
                    BannerModel banner = new BannerModel();
                    // The banner gets the current loader; when called from loadCache during
                    // construction the loader has not been created yet, so it is null there.
                    banner.setLoader(loader);
                    banner.setThumb(game.getString("pic" + i));
                    list.add(banner);
                }
                model.setBanners(list);
                return model;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return null;

    }


    /**
     * Same URL lookup as in the header setup, run at click time; returns null when the manager has
     * no download for this URL, and replaces downloadInfoList as a side effect.
     */
    private DownloadInfo initDownloadInfo(GameDetailModel model) {
        DownloadInfo downLoadInfo = null;
        downloadInfoList = downloadManager.getDownloadInfoList();
        for (int i = 0; i < downloadInfoList.size(); i++) {
            if (model.getDownloadURL().equals(downloadInfoList.get(i).getDownloadUrl())) {
                downLoadInfo = downloadInfoList.get(i);
            }
        }
        return downLoadInfo;
    }

    // 状态相关
    class ItemViewHolder {
        /**
         * Widget references for the header row, filled once when the row is built.
         */
        TextView appName;
        TextView players;
        ImageView gameIcon;
        DownloadProgressButton runButton;
        /**
         * Download entry last passed to update; DownloadRequestCallBack passes it back in when
         * repainting.
         */
        private DownloadInfo downloadInfo;

        /**
         * Stores the entry and button, then repaints from the current download state.
         */
        private void update(DownloadInfo downloadInfo, DownloadProgressButton runButton) {
            this.downloadInfo = downloadInfo;
            this.runButton = runButton;
            refresh();
        }

        private void refresh() {
            // The percent is progress * 100 / length, e.g. 3,000 of 12,000 gives 25; a zero length
            // shows 0 instead of dividing.
            long fileLength = downLoadInfo.getFileLength();
            long fileProgress = downLoadInfo.getProgress();
            HttpHandler.State state = downLoadInfo.getState();
            KLog.e("test", "refreshState:" + state);
            // isStop is set true while waiting or cancelled, and false while started, loading or
            // finished; FAILURE and any other state leave the button unchanged.
            switch (state) {
                case WAITING:
                    runButton.isStop = true;
                    runButton.setProgress(fileLength != 0 ? (int) (fileProgress * 100 / fileLength) : 0);
                    break;
                case STARTED:
                    runButton.isStop = false;
                    runButton.setProgress(fileLength != 0 ? (int) (fileProgress * 100 / fileLength) : 0);
                    break;
                case LOADING:
                    runButton.isStop = false;
                    runButton.setProgress(fileLength != 0 ? (int) (fileProgress * 100 / fileLength) : 0);
                    break;
                case CANCELLED:
                    runButton.isStop = true;
                    runButton.setProgress(fileLength != 0 ? (int) (fileProgress * 100 / fileLength) : 0);
                    break;
                case SUCCESS:
                    runButton.isStop = false;
                    runButton.setProgress(fileLength != 0 ? (int) (fileProgress * 100 / fileLength) : 0);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Repaints the header row on each download event; given to the manager both when attaching to
     * a running download and when resuming one.
     */
    private class DownloadRequestCallBack extends RequestCallBack<File> {

        /**
         * Reuses the holder's stored entry and button, so events repaint whichever row the holder
         * currently points to.
         */
        private void refreshListItem() {
            KLog.e("test", "ready to update...");
            holder.update(holder.downloadInfo, holder.runButton);
        }

        @Override
        public void onStart() {
            KLog.e("test", "onStart()...");
            refreshListItem();
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            KLog.e("test", "onLoading()...");
            refreshListItem();
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            KLog.e("test", "onSuccess()...");
            // The path is rebuilt from the fixed directory and the name derived from the download
            // URL, the same name used when the download was added; the installer is then opened on
            // that file.
            String dir = "/sdcard/com.ixnovio.platform/download/cn/";
            String fileName = NetworkHelper.getFileNameFromUrl(model.getDownloadURL(), ".apk");
            String filePath = dir + File.separator + fileName;
            File file = new File(filePath);
            Intent setupIntent = new Intent(Intent.ACTION_VIEW);
            setupIntent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            activity.startActivity(setupIntent);
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            KLog.e("test", "onFailure()...");
            // A failure or cancellation only repaints the row; the next click reads the new state
            // and resumes the download.
            refreshListItem();
        }

        @Override
        public void onCancelled() {
            KLog.e("test", "onCancel()...");
            refreshListItem();
        }
    }

}
