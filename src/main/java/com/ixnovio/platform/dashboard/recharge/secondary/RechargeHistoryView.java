package com.ixnovio.platform.dashboard.recharge.secondary;

import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.StatefulView;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.resource.KNPlatformResource;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard page with the user's recharge orders (RechargeHistoryAdapter, where a long press
 * deletes one). The cached first page shows at once and the network refreshes it; scrolling to
 * the end asks for the next page. Back returns to the tab the page was opened from.
 */
@SuppressWarnings("deprecation")
public class RechargeHistoryView {
	private static final String TAG = "RechargeHistoryView";

	private KNPlatformDashboardActivity activity;
	private Handler handler;
	private boolean isLandscape;
	private int width_;
	private int height_;
	private float scale_w;
	private float scale_h;

	private RelativeLayout frameBound;
	private ListView historyList;
	private RelativeLayout.LayoutParams historyListParams;
	private RechargeHistoryAdapter historyAdapter;
	// order id -> order; the adapter shares this map and removes deleted orders from it
	private TreeMap<Long, RechargeHistoryModel> models;

	private RelativeLayout retryView;
	private RelativeLayout.LayoutParams retryViewParams;

	private String localHistoryResponse;
	// the last page shown, from 0
	private int page;
	private boolean hasMore;
	private boolean isLoading;

	public RechargeHistoryView(KNPlatformDashboardActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		this.isLandscape = activity.isLandscape();
		this.width_ = activity.getContentWidth();
		this.height_ = activity.getContentHeight();
		this.scale_w = activity.getWidthScale();
		this.scale_h = activity.getHeightScale();

		initModels();
	}

	public RelativeLayout getFrameBound() {
		return frameBound;
	}

	public void createView() {
		frameBound = new RelativeLayout(activity);
		RelativeLayout.LayoutParams frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);
		frameBound.setLayoutParams(frameBoundParams);
		showHistoryView();
	}

	private void initModels() {
		models = new TreeMap<Long, RechargeHistoryModel>();
		loadCache();
		getHistory(0);
	}

	private void loadCache() {
		localHistoryResponse = PreferenceUtils.loadString(activity, new RechargeHistoryRequestModel().getPath(), "");
		if (!TextUtils.isEmpty(localHistoryResponse)) {
			try {
				TreeMap<Long, RechargeHistoryModel> cached = parseHistoryResponse(new JSONObject(localHistoryResponse));
				if (cached != null) {
					models.putAll(cached);
					hasMore = cached.size() >= Constants.RECHARGE_HISTORY_NUM;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void showHistoryView() {
		activity.getBackView().setVisibility(View.VISIBLE);
		activity.getBackView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(v);
			}
		});
		if (frameBound == null) {
			return;
		}
		if (models.size() == 0) {
			showNoHistoryView();
			return;
		}
		if (historyList == null) {
			historyListParams = new RelativeLayout.LayoutParams(width_, height_);
			historyListParams.topMargin = 0;
			historyListParams.leftMargin = 0;
			historyList = new ListView(activity);
			historyList.setBackgroundColor(UIUtils.CN_BG_WHITE);

			RelativeLayout headerView = new RelativeLayout(activity);
			headerView.setLayoutParams(new AbsListView.LayoutParams(width_, (int) (20 * scale_h)));
			headerView.setBackgroundColor(UIUtils.CN_BG_WHITE);
			historyList.addHeaderView(headerView);
			RelativeLayout footerView = new RelativeLayout(activity);
			footerView.setLayoutParams(new AbsListView.LayoutParams(width_, (int) (20 * scale_h)));
			footerView.setBackgroundColor(UIUtils.CN_BG_WHITE);
			historyList.addFooterView(footerView);

			historyAdapter = new RechargeHistoryAdapter(activity, handler, models, isLandscape);
			// the last order deleted: show the empty page
			historyAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					if (models.size() == 0) {
						showNoHistoryView();
					}
				}
			});
			historyList.setAdapter(historyAdapter);
			historyList.setDivider(new ColorDrawable(UIUtils.CN_BG_WHITE));
			historyList.setDividerHeight((int) (isLandscape ? 5.0f * scale_h : 5.0f * scale_w));
			historyList.setSelector(new ColorDrawable(0x00000000));
			historyList.setCacheColorHint(0x00000000);
			historyList.setVerticalScrollBarEnabled(false);
			historyList.setHorizontalScrollBarEnabled(false);
			historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// the footer has come into sight: ask for the next page
					if (hasMore && !isLoading && models.size() > 0
							&& firstVisibleItem + visibleItemCount >= totalItemCount) {
						getHistory(page + 1);
					}
				}
			});
		}
		frameBound.removeAllViews();
		frameBound.addView(historyList, historyListParams);
		historyAdapter.notifyDataSetChanged();
	}

	private void showNoHistoryView() {
		int text_h = isLandscape ? (int) (270 * scale_h - 50 * scale_h) : (int) (468 * scale_h - 50 * scale_w);
		int word_s = isLandscape ? (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h) : (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_w);
		int word_p = isLandscape ? (int) (40 * scale_h) : (int) (40 * scale_w);
		RelativeLayout noHistoryView = new RelativeLayout(activity);
		TextView noHistoryText = new TextView(activity);
		noHistoryText.setText(KNPlatformResource.getInstance().getString(activity, "k9_recharge_history_no_history_text"));
		noHistoryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
		noHistoryText.setTextColor(UIUtils.TEXT_COLOR);
		noHistoryText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		noHistoryText.setPadding(word_p, 0, word_p, word_p);
		noHistoryView.addView(noHistoryText, new RelativeLayout.LayoutParams(width_, text_h));
		frameBound.removeAllViews();
		frameBound.addView(noHistoryView, new RelativeLayout.LayoutParams(width_, height_));
	}

	/**
	 * A failed page: the full-page retry view while no order is shown, a retry dialog otherwise.
	 */
	private void dispatchHistoryRequestError(final int requestPage) {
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
						getHistory(requestPage);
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
					getHistory(0);
				}
			});
		}
		frameBound.removeAllViews();
		frameBound.addView(retryView, retryViewParams);
	}

	/**
	 * Asks for one page of orders; page 0 replaces the list, a later page is added to it.
	 */
	public void getHistory(final int requestPage) {
		RechargeHistoryRequestModel model = new RechargeHistoryRequestModel();
		model.setBasicParams();
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));
		model.setPage(requestPage);
		model.setNum(Constants.RECHARGE_HISTORY_NUM);

		isLoading = true;
		handler.sendEmptyMessage(11);
		KLog.d(TAG, model.toUrl());
		RequestQueue mQueue = Volley.newRequestQueue(activity.getApplicationContext());
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dispatchHistoryRequestError(requestPage);
				KLog.w(TAG, error.toString());
			}
		};
		CustomVolleyRequest request = new CustomVolleyRequest(model.toUrl(),
				new HashMap<String, String>(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				KLog.d(TAG, response.toString());
				if (requestPage == 0 && localHistoryResponse.equals(response.toString())) {
					// the cached page is already shown
					isLoading = false;
					page = 0;
					handler.sendEmptyMessage(12);
					showHistoryView();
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
				TreeMap<Long, RechargeHistoryModel> orders = parseHistoryResponse(response);
				if (orders == null) {
					dispatchHistoryRequestError(requestPage);
					return;
				}
				if (requestPage == 0) {
					PreferenceUtils.saveString(activity, new RechargeHistoryRequestModel().getPath(), response.toString());
					localHistoryResponse = response.toString();
					models.clear();
				}
				models.putAll(orders);
				page = requestPage;
				hasMore = orders.size() >= Constants.RECHARGE_HISTORY_NUM;
				isLoading = false;
				handler.sendEmptyMessage(12);
				showHistoryView();
			}
		}, errorListener);
		mQueue.add(request);
		mQueue.start();
	}

	/**
	 * {"error":0,"history":[{orderid, app_name, item_name, quantity, price, date, status}]}; null
	 * when the reply is not a success, an order lacks a field or its id is not a number.
	 */
	private TreeMap<Long, RechargeHistoryModel> parseHistoryResponse(JSONObject json) {
		try {
			if (!json.has("error") || json.optInt("error") != 0 || !json.has("history")) {
				return null;
			}
			JSONArray history = json.getJSONArray("history");
			TreeMap<Long, RechargeHistoryModel> orders = new TreeMap<Long, RechargeHistoryModel>();
			for (int i = 0; i < history.length(); i++) {
				JSONObject item = history.getJSONObject(i);
				if (!item.has("orderid") || !item.has("app_name") || !item.has("item_name")
						|| !item.has("quantity") || !item.has("price") || !item.has("date")
						|| !item.has("status")) {
					return null;
				}
				RechargeHistoryModel model = new RechargeHistoryModel();
				model.setOrderId(item.getString("orderid"));
				model.setAppName(item.getString("app_name"));
				model.setItemName(item.getString("item_name"));
				model.setQuantity(item.getInt("quantity"));
				model.setPrice(item.getString("price"));
				model.setDate(item.getLong("date"));
				model.setStatus(item.getInt("status"));
				orders.put(Long.valueOf(model.getOrderId()), model);
			}
			return orders;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
	}
}
