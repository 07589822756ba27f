package com.ixnovio.platform.dashboard;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.StatefulView;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dashboard page that shows a list read a page at a time (games, products, recharge orders).
 * The cached first page shows at once and the network refreshes it; scrolling to the list's end
 * asks for the next page. A failed page brings the full-page retry view while the list is empty,
 * a retry dialog otherwise; an error code below 20 (a stale login) logs the user out.
 */
@SuppressWarnings("deprecation")
public abstract class PagedListView {
	private final String tag;

	protected KNPlatformDashboardActivity activity;
	protected Handler handler;
	protected boolean isLandscape;
	protected int width_;
	protected int height_;
	protected float scale_w;
	protected float scale_h;

	protected RelativeLayout frameBound;
	private RelativeLayout retryView;
	private RelativeLayout.LayoutParams retryViewParams;

	// the cache key of the first page, and the items a page holds at most
	private final String cacheKey;
	private final int pageSize;
	private String localResponse;
	// the last page shown, from 0
	private int page;
	private boolean hasMore;
	private boolean isLoading;

	protected PagedListView(String tag, KNPlatformDashboardActivity activity, Handler handler,
			String cacheKey, int pageSize) {
		this.tag = tag;
		this.activity = activity;
		this.handler = handler;
		this.isLandscape = activity.isLandscape();
		this.width_ = activity.getContentWidth();
		this.height_ = activity.getContentHeight();
		this.scale_w = activity.getWidthScale();
		this.scale_h = activity.getHeightScale();
		this.cacheKey = cacheKey;
		this.pageSize = pageSize;
	}

	public RelativeLayout getFrameBound() {
		return frameBound;
	}

	/**
	 * The url that asks for one page.
	 */
	protected abstract String getPageUrl(int page);

	/**
	 * Parses a reply and adds its items to the list, after emptying it when replace is set.
	 * Returns how many items the page held, or -1 (the list unchanged) when the reply is no page.
	 */
	protected abstract int addPage(JSONObject response, boolean replace);

	/**
	 * How many items the list holds.
	 */
	protected abstract int getCount();

	/**
	 * Shows the list (or its empty page) in the page's view.
	 */
	protected abstract void showList();

	/**
	 * Where the list and the retry view show; null until the page's view is built.
	 */
	protected RelativeLayout getListBound() {
		return frameBound;
	}

	protected int getListHeight() {
		return height_;
	}

	/**
	 * How far below the list's top the retry button's centre lies; the message stands above it.
	 */
	protected float getRetryCenter() {
		return (isLandscape ? 270 : 468) * scale_h;
	}

	/**
	 * The retry view's button: asks for the first page again.
	 */
	protected void onRetry() {
		loadPage(0);
	}

	/**
	 * Shows the cached first page, if any.
	 */
	protected void loadCache() {
		localResponse = PreferenceUtils.loadString(activity, cacheKey, "");
		if (!TextUtils.isEmpty(localResponse)) {
			try {
				int count = addPage(new JSONObject(localResponse), false);
				if (count >= 0) {
					hasMore = count >= pageSize;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A white gap the width of the list, to stand above or below its rows.
	 */
	protected RelativeLayout newGap() {
		RelativeLayout gap = new RelativeLayout(activity);
		gap.setLayoutParams(new AbsListView.LayoutParams(width_, (int) (20 * scale_h)));
		gap.setBackgroundColor(UIUtils.CN_BG_WHITE);
		return gap;
	}

	/**
	 * The list, with the header (if any) above the rows and a gap below them; the gap coming into
	 * sight asks for the next page.
	 */
	protected ListView createListView(View header, ListAdapter adapter) {
		ListView list = new ListView(activity);
		list.setBackgroundColor(UIUtils.CN_BG_WHITE);
		if (header != null) {
			list.addHeaderView(header);
		}
		list.addFooterView(newGap());
		list.setAdapter(adapter);
		list.setDivider(new ColorDrawable(UIUtils.CN_BG_WHITE));
		list.setDividerHeight((int) (isLandscape ? 5.0f * scale_h : 5.0f * scale_w));
		list.setSelector(new ColorDrawable(0x00000000));
		list.setCacheColorHint(0x00000000);
		list.setVerticalScrollBarEnabled(false);
		list.setHorizontalScrollBarEnabled(false);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// the footer has come into sight: ask for the next page
				if (hasMore && !isLoading && getCount() > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadPage(page + 1);
				}
			}
		});
		return list;
	}

	/**
	 * A failed page: the full-page retry view while nothing is shown, a retry dialog otherwise.
	 */
	private void dispatchRequestError(final int requestPage) {
		handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
		isLoading = false;
		if (getListBound() == null) {
			return;
		}
		if (getCount() == 0) {
			showRetryView();
		} else {
			String button1 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_cancel_text");
			String button2 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_retry_text");
			String retry = KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error");
			try {
				new CommonDialog(activity, button1, button2, retry, true) {
					@Override
					public void onSecond() {
						loadPage(requestPage);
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
			int text_h = (int) (getRetryCenter() - retry_h / 2);
			int word_s = isLandscape ? (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h) : (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_w);
			int word_p = isLandscape ? (int) (40 * scale_h) : (int) (40 * scale_w);
			retryView = new RelativeLayout(activity);
			retryViewParams = new RelativeLayout.LayoutParams(width_, getListHeight());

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
			retryView.addView(retryText, new RelativeLayout.LayoutParams(width_, text_h));

			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRetry();
				}
			});
		}
		getListBound().removeAllViews();
		getListBound().addView(retryView, retryViewParams);
	}

	/**
	 * Asks for one page; page 0 replaces the list, a later page is added to it.
	 */
	public void loadPage(final int requestPage) {
		String url = getPageUrl(requestPage);
		isLoading = true;
		handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);
		KLog.d(tag, url);
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dispatchRequestError(requestPage);
				KLog.w(tag, error.toString());
			}
		};
		CustomVolleyRequest request = new CustomVolleyRequest(url,
				new HashMap<String, String>(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				KLog.d(tag, response.toString());
				if (requestPage == 0 && localResponse.equals(response.toString())) {
					// the cached page is already shown
					isLoading = false;
					page = 0;
					handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
					showList();
					return;
				}
				int error = response.optInt("error");
				if (error > 0 && error < 20) {
					handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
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
				int count = addPage(response, requestPage == 0);
				if (count < 0) {
					dispatchRequestError(requestPage);
					return;
				}
				if (requestPage == 0) {
					PreferenceUtils.saveString(activity, cacheKey, response.toString());
					localResponse = response.toString();
				}
				page = requestPage;
				hasMore = count >= pageSize;
				isLoading = false;
				handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
				showList();
			}
		}, errorListener);
		mQueue.add(request);
	}
}
