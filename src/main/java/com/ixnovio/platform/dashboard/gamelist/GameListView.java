package com.ixnovio.platform.dashboard.gamelist;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.dashboard.gamelist.secondary.GameDetailView;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.TalkingDataEventHelper;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.AutoScrollImageView;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.CustomImageListener;
import com.ixnovio.platform.helper.ui.LruImageCache;
import com.ixnovio.platform.helper.ui.StatefulView;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.resource.KNPlatformResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Games tab of the dashboard: the platform's banners above the list of games, each with its
 * download or open button (GameListAdapter). The cached first page and banners show at once; the
 * network refreshes them, and scrolling to the end asks for the next page.
 */
@SuppressWarnings("deprecation")
public class GameListView {
	private static final String TAG = "GameListView";

	private KNPlatformDashboardActivity activity;
	private Handler handler;
	private boolean isLandscape;
	private int width_;
	private int height_;
	private float scale_w;
	private float scale_h;

	private RelativeLayout frameBound;
	private ListView gameList;
	private RelativeLayout.LayoutParams gameListParams;
	private GameListAdapter gameListAdapter;
	private List<GameListModel> models;

	private ImageLoader loader;
	private List<BannerModel> banners;
	private RelativeLayout bannerHeader;
	private AutoScrollImageView imageScroller;
	private IndicatorLinearLayout indicator;

	private RelativeLayout retryView;
	private RelativeLayout.LayoutParams retryViewParams;

	private String localGameListResponse;
	private String localBannerResponse;
	// the last page shown, from 0
	private int page;
	private boolean hasMore;
	private boolean isLoading;

	public GameListView(KNPlatformDashboardActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		this.isLandscape = activity.isLandscape();
		this.width_ = activity.getContentWidth();
		this.height_ = activity.getContentHeight();
		this.scale_w = activity.getWidthScale();
		this.scale_h = activity.getHeightScale();
		this.loader = new ImageLoader(Volley.newRequestQueue(activity.getApplicationContext()),
				LruImageCache.getInstance());

		initModels();
	}

	public RelativeLayout getFrameBound() {
		return frameBound;
	}

	/**
	 * Null until the list has been built.
	 */
	public GameListAdapter getGameListAdapter() {
		return gameListAdapter;
	}

	public void createView() {
		frameBound = new RelativeLayout(activity);
		RelativeLayout.LayoutParams frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);
		frameBound.setLayoutParams(frameBoundParams);
		// The tab is built once and shown again later: each time it comes back, the rows read the
		// downloads' states again and take over their progress from the page that had them.
		frameBound.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				if (gameListAdapter != null) {
					gameListAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
			}
		});
		showGameListView();
	}

	private void initModels() {
		// The adapter keeps this list, so refreshes change it in place.
		models = new ArrayList<GameListModel>();
		banners = new ArrayList<BannerModel>();
		loadCache();
		getGameList(0);
		getBanners();
	}

	/**
	 * The cached first page and banners; the requests then refresh them.
	 */
	private void loadCache() {
		localGameListResponse = PreferenceUtils.loadString(activity, new GameListRequestModel().getPath(), "");
		if (!TextUtils.isEmpty(localGameListResponse)) {
			try {
				List<GameListModel> cached = parseGameListResponse(new JSONObject(localGameListResponse));
				if (cached != null) {
					models.addAll(cached);
					hasMore = cached.size() >= Constants.GAME_LIST_PAGE_NUM;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		localBannerResponse = PreferenceUtils.loadString(activity, new BannerRequestModel().getPath(), "");
		if (!TextUtils.isEmpty(localBannerResponse)) {
			try {
				List<BannerModel> cached = parseBannerResponse(new JSONObject(localBannerResponse));
				if (cached != null) {
					banners.addAll(cached);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void showGameListView() {
		if (frameBound == null) {
			return;
		}
		if (gameList == null) {
			gameListParams = new RelativeLayout.LayoutParams(width_, height_);
			gameListParams.topMargin = 0;
			gameListParams.leftMargin = 0;
			gameList = new ListView(activity);
			gameList.setBackgroundColor(UIUtils.CN_BG_WHITE);

			bannerHeader = new RelativeLayout(activity);
			bannerHeader.setBackgroundColor(UIUtils.CN_BG_WHITE);
			bannerHeader.setLayoutParams(new AbsListView.LayoutParams(width_, (int) (20 * scale_h)));
			gameList.addHeaderView(bannerHeader);

			RelativeLayout footerView = new RelativeLayout(activity);
			footerView.setLayoutParams(new AbsListView.LayoutParams(width_, (int) (20 * scale_h)));
			footerView.setBackgroundColor(UIUtils.CN_BG_WHITE);
			gameList.addFooterView(footerView);

			gameListAdapter = new GameListAdapter(activity, handler, models, isLandscape, scale_w, scale_h);
			gameList.setAdapter(gameListAdapter);
			gameList.setDivider(new ColorDrawable(UIUtils.CN_BG_WHITE));
			gameList.setDividerHeight((int) (isLandscape ? 5.0f * scale_h : 5.0f * scale_w));
			gameList.setSelector(new ColorDrawable(0x00000000));
			gameList.setCacheColorHint(0x00000000);
			gameList.setVerticalScrollBarEnabled(false);
			gameList.setHorizontalScrollBarEnabled(false);
			gameList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// the footer has come into sight: ask for the next page
					if (hasMore && !isLoading && models.size() > 0
							&& firstVisibleItem + visibleItemCount >= totalItemCount) {
						getGameList(page + 1);
					}
				}
			});
			showBanners();
		}
		frameBound.removeAllViews();
		frameBound.addView(gameList, gameListParams);
		gameListAdapter.notifyDataSetChanged();
	}

	/**
	 * Fills the list's header with the banners, or leaves a thin gap when there are none.
	 */
	private void showBanners() {
		if (bannerHeader == null) {
			return;
		}
		int image_w = (int) (width_ - 40 * scale_w);
		int image_h = (int) (220 * scale_h);
		int indicator_h = (int) (40 * scale_h);
		if (imageScroller == null) {
			imageScroller = new AutoScrollImageView(activity, "gamelist");
			indicator = new IndicatorLinearLayout(activity, scale_w);
			imageScroller.setObserver(indicator);
			RelativeLayout.LayoutParams scroller_p = new RelativeLayout.LayoutParams(image_w, image_h);
			scroller_p.leftMargin = (int) (20 * scale_w);
			scroller_p.topMargin = (int) (20 * scale_h);
			bannerHeader.addView(imageScroller, scroller_p);
			RelativeLayout.LayoutParams indicator_p = new RelativeLayout.LayoutParams(image_w, indicator_h);
			indicator_p.leftMargin = (int) (20 * scale_w);
			indicator_p.topMargin = (int) (20 * scale_h) + image_h - indicator_h;
			bannerHeader.addView(indicator, indicator_p);
		} else {
			imageScroller.stopFlipping();
			imageScroller.removeAllViews();
		}
		if (banners.size() == 0) {
			imageScroller.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
			bannerHeader.setLayoutParams(new AbsListView.LayoutParams(width_, (int) (20 * scale_h)));
			return;
		}
		imageScroller.setVisibility(View.VISIBLE);
		indicator.setVisibility(View.VISIBLE);
		bannerHeader.setLayoutParams(new AbsListView.LayoutParams(width_, image_h + (int) (40 * scale_h)));
		for (final BannerModel banner : banners) {
			ImageView image = new ImageView(activity);
			image.setScaleType(ScaleType.CENTER_CROP);
			CustomImageListener listener = new CustomImageListener(image,
					isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_gamelist_banner_default_image_landscape") : KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_gamelist_banner_default_image"),
					isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_gamelist_banner_failed_image_landscape") : KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_gamelist_banner_failed_image"),
					0);
			loader.get(banner.getThumb(), listener, image_w, image_h);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LYPlatformAnalytics.onEvent(activity, TalkingDataEventHelper.GAMELIST_BANNER_CLICK, null);
					if (!TextUtils.isEmpty(banner.getAppId())) {
						GameDetailView gameDetailView = new GameDetailView(activity, handler, banner.getAppId());
						gameDetailView.createView();
						activity.forward(gameDetailView.getFrameBound());
					}
				}
			});
			imageScroller.addView(image, new LinearLayout.LayoutParams(image_w, image_h));
		}
		indicator.notifyDraw(0, imageScroller.getChildCount() - 1);
		imageScroller.startScroll();
	}

	/**
	 * A failed page: the full-page retry view while nothing is shown, a retry dialog otherwise.
	 */
	private void dispatchGameListRequestError(final int requestPage) {
		handler.sendEmptyMessage(12);
		isLoading = false;
		if (frameBound == null) {
			return;
		}
		if (models.size() == 0) {
			showRetryView();
		} else {
			String button1 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_cancel_text");
			String button2 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_retry_text");
			String retry = KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error");
			try {
				new CommonDialog(activity, button1, button2, retry, true) {
					@Override
					public void onSecond() {
						getGameList(requestPage);
					}
				}.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showRetryView() {
		if (retryView == null) {
			int retry_w = isLandscape ? (int) (100 * scale_h) : (int) (100 * scale_w);
			int retry_h = retry_w;
			int text_h = isLandscape ? (int) (270 * scale_h - retry_h / 2) : (int) (468 * scale_h - retry_h / 2);
			int word_s = isLandscape ? (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h) : (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_w);
			int word_p = isLandscape ? (int) (40 * scale_h) : (int) (40 * scale_w);
			retryView = new RelativeLayout(activity);
			retryViewParams = new RelativeLayout.LayoutParams(width_, height_);
			retryViewParams.leftMargin = 0;
			retryViewParams.topMargin = 0;

			ImageView retryButton = new ImageView(activity);
			Integer[] resIds = new Integer[3];
			resIds[0] = KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_retry_button");
			resIds[1] = KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_retry_button_pressed");
			resIds[2] = KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_retry_button_pressed");
			StateListDrawable drawable = new StatefulView(activity).setbg(resIds, retry_w, retry_h);
			retryButton.setBackgroundDrawable(drawable);
			RelativeLayout.LayoutParams retryButtonParams = new RelativeLayout.LayoutParams(retry_w, retry_h);
			retryButtonParams.leftMargin = (int) ((width_ - retry_w) / 2.0f);
			retryButtonParams.topMargin = text_h;
			retryView.addView(retryButton, retryButtonParams);

			TextView retryText = new TextView(activity);
			retryText.setText(KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error"));
			retryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
			retryText.setTextColor(UIUtils.TEXT_COLOR);
			retryText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			retryText.setPadding(word_p, 0, word_p, word_p);
			RelativeLayout.LayoutParams retryTextParams = new RelativeLayout.LayoutParams(width_, text_h);
			retryTextParams.leftMargin = 0;
			retryTextParams.topMargin = 0;
			retryView.addView(retryText, retryTextParams);

			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getGameList(0);
					getBanners();
				}
			});
		}
		frameBound.removeAllViews();
		frameBound.addView(retryView, retryViewParams);
	}

	/**
	 * Asks for one page of games; page 0 replaces the list, a later page is added to its end.
	 */
	public void getGameList(final int requestPage) {
		GameListRequestModel model = new GameListRequestModel();
		model.setBasicParams();
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));
		model.setPage(requestPage);
		model.setNum(Constants.GAME_LIST_PAGE_NUM);

		isLoading = true;
		handler.sendEmptyMessage(11);
		KLog.d(TAG, model.toUrl());
		RequestQueue mQueue = Volley.newRequestQueue(activity.getApplicationContext());
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dispatchGameListRequestError(requestPage);
				KLog.w(TAG, error.toString());
			}
		};
		CustomVolleyRequest request = new CustomVolleyRequest(model.toUrl(),
				new HashMap<String, String>(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				KLog.d(TAG, response.toString());
				if (requestPage == 0 && localGameListResponse.equals(response.toString())) {
					// the cached page is already shown
					isLoading = false;
					page = 0;
					handler.sendEmptyMessage(12);
					showGameListView();
					return;
				}
				int error = response.optInt("error");
				if (error > 0 && error < 20) {
					handler.sendEmptyMessage(12);
					isLoading = false;
					String msg = response.optString("msg");
					CommonDialog.onErrorCodeWithCallback(activity, msg, new CommonDialog.CommonDialogCallback() {
						@Override
						public void callback() {
							LoginController.getInstance().logout(activity, handler);
						}
					}, false);
					return;
				}
				List<GameListModel> games = parseGameListResponse(response);
				if (games == null) {
					dispatchGameListRequestError(requestPage);
					return;
				}
				if (requestPage == 0) {
					PreferenceUtils.saveString(activity, new GameListRequestModel().getPath(), response.toString());
					localGameListResponse = response.toString();
					models.clear();
				}
				models.addAll(games);
				page = requestPage;
				hasMore = games.size() >= Constants.GAME_LIST_PAGE_NUM;
				isLoading = false;
				handler.sendEmptyMessage(12);
				showGameListView();
			}
		}, errorListener);
		mQueue.add(request);
		mQueue.start();
	}

	/**
	 * Asks for the banners. A failure keeps the banners shown; the list reports network errors.
	 */
	private void getBanners() {
		BannerRequestModel model = new BannerRequestModel();
		model.setBasicParams();
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));
		KLog.d(TAG, model.toUrl());
		RequestQueue mQueue = Volley.newRequestQueue(activity.getApplicationContext());
		CustomVolleyRequest request = new CustomVolleyRequest(model.toUrl(),
				new HashMap<String, String>(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (localBannerResponse.equals(response.toString())) {
					return;
				}
				List<BannerModel> list = parseBannerResponse(response);
				if (list != null) {
					PreferenceUtils.saveString(activity, new BannerRequestModel().getPath(), response.toString());
					localBannerResponse = response.toString();
					banners.clear();
					banners.addAll(list);
					showBanners();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				KLog.w(TAG, error.toString());
			}
		});
		mQueue.add(request);
		mQueue.start();
	}

	/**
	 * {"error":0,"games":[{icon, app_id, name, download_url, user_num}]}; null when the reply is
	 * not a success or any game lacks one of the first four.
	 */
	private List<GameListModel> parseGameListResponse(JSONObject json) {
		try {
			if (!json.has("error") || json.optInt("error") != 0 || !json.has("games")) {
				return null;
			}
			JSONArray games = json.getJSONArray("games");
			List<GameListModel> list = new ArrayList<GameListModel>();
			for (int i = 0; i < games.length(); i++) {
				JSONObject game = games.getJSONObject(i);
				if (!game.has("icon") || !game.has("app_id") || !game.has("name") || !game.has("download_url")) {
					return null;
				}
				GameListModel model = new GameListModel();
				model.setUrl(game.getString("icon"));
				model.setAppId(game.getString("app_id"));
				model.setAppName(game.getString("name"));
				model.setDownloadUrl(game.getString("download_url"));
				model.setUser_num(game.optLong("user_num"));
				list.add(model);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * {"error":0,"banners":[{thumb, app_id}]}; null when the reply is not a success or a banner has
	 * no thumb.
	 */
	private List<BannerModel> parseBannerResponse(JSONObject json) {
		try {
			if (!json.has("error") || json.optInt("error") != 0 || !json.has("banners")) {
				return null;
			}
			JSONArray array = json.getJSONArray("banners");
			List<BannerModel> list = new ArrayList<BannerModel>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				if (!item.has("thumb")) {
					return null;
				}
				BannerModel banner = new BannerModel();
				banner.setLoader(loader);
				banner.setThumb(item.getString("thumb"));
				banner.setAppId(item.optString("app_id"));
				list.add(banner);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
