/*
 * Shows the games tab: a paged list of games built on PagedListView, headed by an auto-scrolling
 * strip of banner images. The constructor loads both cached replies, then asks for page 0 and the
 * banners. createView builds the frame and calls showList, which builds the list, adapter and
 * banner header once and attaches them again later. Game pages pass through addPage into models,
 * the list the adapter shares, and banner replies pass through parseBannerResponse into banners
 * and showBanners. Each reply is cached in preferences under its request model's path, and a reply
 * equal to the cached text changes nothing.
 */
package com.ixnovio.platform.dashboard.gamelist;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixnovio.platform.dashboard.PagedListView;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.dashboard.gamelist.secondary.GameDetailView;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.TalkingDataEventHelper;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.AutoScrollImageView;
import com.ixnovio.platform.helper.ui.CustomImageListener;
import com.ixnovio.platform.helper.ui.LruImageCache;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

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
public class GameListView extends PagedListView {
	private static final String TAG = "GameListView";

	private ListView gameList;
	private RelativeLayout.LayoutParams gameListParams;
	private GameListAdapter gameListAdapter;
	private List<GameListModel> models;

	private ImageLoader loader;
	private List<BannerModel> banners;
	private RelativeLayout bannerHeader;
	private AutoScrollImageView imageScroller;
	private IndicatorLinearLayout indicator;

	private String localBannerResponse;

	public GameListView(KNPlatformDashboardActivity activity, Handler handler) {
		// The cache key is the game list request path, and the page size matches the num sent in
		// getPageUrl. If it were 10, a reply holding 7 games would set hasMore to false and stop
		// asking for more pages.
		super(TAG, activity, handler, new GameListRequestModel().getPath(), Constants.GAME_LIST_PAGE_NUM);
		// Assigned before initModels, because parsing the cached banners stores this loader in
		// each BannerModel, and showBanners fetches images with it.
		this.loader = new ImageLoader(NetworkHelper.getRequestQueue(activity.getApplicationContext()),
				LruImageCache.getInstance());

		initModels();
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
		// Shows whatever is loaded so far; before createView, showList returns at once and replies
		// only change models.
		showList();
	}

	private void initModels() {
		// The adapter keeps this list, so refreshes change it in place.
		models = new ArrayList<GameListModel>();
		banners = new ArrayList<BannerModel>();
		// loadCache must run before the requests. It sets localResponse and localBannerResponse
		// (empty text when nothing is cached), which both reply handlers compare with equals, so
		// running it later would leave them null.
		loadCache();
		loadPage(0);
		getBanners();
	}

	/**
	 * The cached first page and banners; the requests then refresh them.
	 */
	@Override
	protected void loadCache() {
		super.loadCache();
		localBannerResponse = PreferenceUtils.loadString(activity, new BannerRequestModel().getPath(), "");
		if (!TextUtils.isEmpty(localBannerResponse)) {
			try {
				List<BannerModel> cached = parseBannerResponse(new JSONObject(localBannerResponse));
				if (cached != null) {
					// banners is still empty here, because loadCache only runs from initModels;
					// the cached banners are drawn when showList first calls showBanners.
					banners.addAll(cached);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected int getCount() {
		// PagedListView uses this count to choose between the full-page retry view and the retry
		// dialog, and to allow a next-page request.
		return models.size();
	}

	@Override
	protected int addPage(JSONObject response, boolean replace) {
		List<GameListModel> games = parseGameListResponse(response);
		if (games == null) {
			// A rejected reply leaves models unchanged, and PagedListView reports it as a failed
			// page.
			return -1;
		}
		if (replace) {
			// Page 0 replaces the list; later pages are appended to it.
			models.clear();
		}
		models.addAll(games);
		return games.size();
	}

	@Override
	protected void showList() {
		// frameBound is null until createView runs; replies that come earlier are drawn when
		// createView calls this method.
		if (frameBound == null) {
			return;
		}
		// Built on the first call only. The header starts as a plain gap, and showBanners fills
		// it.
		if (gameList == null) {
			gameListParams = new RelativeLayout.LayoutParams(width_, height_);
			gameListParams.topMargin = 0;
			gameListParams.leftMargin = 0;
			bannerHeader = newGap();
			gameListAdapter = new GameListAdapter(activity, handler, models, isLandscape, scale_w, scale_h);
			gameList = createListView(bannerHeader, gameListAdapter);
			showBanners();
		}
		// Clearing the frame also removes the retry view if a failed first page had put it there.
		frameBound.removeAllViews();
		frameBound.addView(gameList, gameListParams);
		// The adapter holds models itself, so this is all it needs to show added or replaced
		// games.
		gameListAdapter.notifyDataSetChanged();
	}

	/**
	 * Fills the list's header with the banners, or leaves a thin gap when there are none.
	 */
	private void showBanners() {
		// A banner reply that arrives before the list exists is stored in banners and drawn later,
		// when showList builds the header.
		if (bannerHeader == null) {
			return;
		}
		// The image leaves 20 scaled pixels each side: with width_ 720 and scale_w 1, it is 680
		// wide and 220 high.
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
			// At scale 1 this top is 20 + 220 - 40 = 200, so the indicator lies over the image's
			// bottom 40 pixels.
			indicator_p.topMargin = (int) (20 * scale_h) + image_h - indicator_h;
			bannerHeader.addView(indicator, indicator_p);
		} else {
			// Later calls stop the scroll and drop the old images, so a refresh does not add the
			// banners a second time.
			imageScroller.stopFlipping();
			imageScroller.removeAllViews();
		}
		if (banners.size() == 0) {
			imageScroller.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
			// With no banners, the header shrinks to a 20-pixel gap (scaled) and its views are
			// hidden.
			bannerHeader.setLayoutParams(new AbsListView.LayoutParams(width_, (int) (20 * scale_h)));
			return;
		}
		imageScroller.setVisibility(View.VISIBLE);
		indicator.setVisibility(View.VISIBLE);
		// The header is 20 scaled pixels above and below the image: 260 high at scale 1.
		bannerHeader.setLayoutParams(new AbsListView.LayoutParams(width_, image_h + (int) (40 * scale_h)));
		for (final BannerModel banner : banners) {
			ImageView image = new ImageView(activity);
			image.setScaleType(ScaleType.CENTER_CROP);
			CustomImageListener listener = new CustomImageListener(image,
					isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_gamelist_banner_default_image_landscape") : KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_gamelist_banner_default_image"),
					isLandscape ? KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_gamelist_banner_failed_image_landscape") : KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_gamelist_banner_failed_image"),
					0);
			// Fetched at the banner's own size; orientation picks which default and failed images
			// the listener uses.
			loader.get(banner.getThumb(), listener, image_w, image_h);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LYPlatformAnalytics.onEvent(activity, TalkingDataEventHelper.GAMELIST_BANNER_CLICK, null);
					// A banner without app_id only records the click event; parseBannerResponse
					// stores "" when app_id is missing.
					if (!TextUtils.isEmpty(banner.getAppId())) {
						GameDetailView gameDetailView = new GameDetailView(activity, handler, banner.getAppId());
						gameDetailView.createView();
						activity.forward(gameDetailView.getFrameBound());
					}
				}
			});
			imageScroller.addView(image, new LinearLayout.LayoutParams(image_w, image_h));
		}
		// Called after every image has been added, so the child count covers all the banners.
		indicator.notifyDraw(0, imageScroller.getChildCount() - 1);
		imageScroller.startScroll();
	}

	@Override
	protected void onRetry() {
		super.onRetry();
		// Banner failures are only logged, so the retry button is the one path that asks for them
		// again.
		getBanners();
	}

	/**
	 * The request for one page of games.
	 */
	@Override
	protected String getPageUrl(int page) {
		GameListRequestModel model = new GameListRequestModel();
		model.setBasicParams();
		// Read from preferences on each call; an empty string is sent when nothing is stored.
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));
		model.setPage(page);
		model.setNum(Constants.GAME_LIST_PAGE_NUM);
		return model.toUrl();
	}

	/**
	 * Asks for the banners. A failure keeps the banners shown; the list reports network errors.
	 */
	private void getBanners() {
		BannerRequestModel model = new BannerRequestModel();
		model.setBasicParams();
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));
		// toUrl runs twice here, once for the log and once for the request, and each call sets the
		// signature again.
		KLog.d(TAG, model.toUrl());
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		CustomVolleyRequest request = new CustomVolleyRequest(model.toUrl(),
				new HashMap<String, String>(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The same text as the cached reply means the banners on screen are already
				// current.
				if (localBannerResponse.equals(response.toString())) {
					return;
				}
				List<BannerModel> list = parseBannerResponse(response);
				// An error reply or an unparsable one keeps both the cache and the banners on
				// screen.
				if (list != null) {
					PreferenceUtils.saveString(activity, new BannerRequestModel().getPath(), response.toString());
					localBannerResponse = response.toString();
					// Cleared in place, because showBanners reads this same list.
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
	}

	/**
	 * {"error":0,"games":[{icon, app_id, name, download_url, user_num}]}; null when the reply is
	 * not a success or any game lacks one of the first four.
	 */
	private List<GameListModel> parseGameListResponse(JSONObject json) {
		try {
			// A reply with no error field, a nonzero error or no games array is rejected as a
			// whole.
			if (!json.has("error") || json.optInt("error") != 0 || !json.has("games")) {
				return null;
			}
			JSONArray games = json.getJSONArray("games");
			List<GameListModel> list = new ArrayList<GameListModel>();
			for (int i = 0; i < games.length(); i++) {
				JSONObject game = games.getJSONObject(i);
				if (!game.has("icon") || !game.has("app_id") || !game.has("name") || !game.has("download_url")) {
					// One incomplete game rejects the whole page, so PagedListView treats that
					// page as failed.
					return null;
				}
				GameListModel model = new GameListModel();
				model.setUrl(game.getString("icon"));
				model.setAppId(game.getString("app_id"));
				model.setAppName(game.getString("name"));
				model.setDownloadUrl(game.getString("download_url"));
				// optLong gives 0 when user_num is missing.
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
					// One banner with no thumb rejects every banner in the reply.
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
