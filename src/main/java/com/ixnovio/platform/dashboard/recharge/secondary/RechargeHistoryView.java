/*
 * Shows the user's recharge orders as a paged list on a PagedListView. getCount, addPage, showList
 * and getPageUrl are the base class's hooks. models holds the orders keyed by numeric order id, so
 * an order that comes again replaces its earlier copy instead of being added twice. Each page
 * request is signed again and carries the saved uid and token. A reply that fails parsing rejects
 * the whole page. The list, the adapter and models are built once and reused, so later refreshes
 * only refill the map and notify the adapter.
 */
package com.ixnovio.platform.dashboard.recharge.secondary;

import android.database.DataSetObserver;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovio.platform.dashboard.PagedListView;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.resource.KNPlatformResource;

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
public class RechargeHistoryView extends PagedListView {
	private static final String TAG = "RechargeHistoryView";

	private ListView historyList;
	private RelativeLayout.LayoutParams historyListParams;
	private RechargeHistoryAdapter historyAdapter;
	// order id -> order; the adapter shares this map and removes deleted orders from it
	private TreeMap<Long, RechargeHistoryModel> models;

	public RechargeHistoryView(KNPlatformDashboardActivity activity, Handler handler) {
		// The path is taken from a fresh request model because it needs no uid or token. It is
		// passed to the base class together with the page size.
		super(TAG, activity, handler, new RechargeHistoryRequestModel().getPath(), Constants.RECHARGE_HISTORY_NUM);

		initModels();
	}

	public void createView() {
		frameBound = new RelativeLayout(activity);
		RelativeLayout.LayoutParams frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);
		frameBound.setLayoutParams(frameBoundParams);
		showList();
	}

	private void initModels() {
		// models must exist before loadCache and loadPage run.
		models = new TreeMap<Long, RechargeHistoryModel>();
		loadCache();
		loadPage(0);
	}

	@Override
	protected int getCount() {
		return models.size();
	}

	@Override
	protected int addPage(JSONObject response, boolean replace) {
		// Returns -1 for an unusable reply. Otherwise it returns the number of orders in this
		// page, so a full page returns RECHARGE_HISTORY_NUM.
		TreeMap<Long, RechargeHistoryModel> orders = parseHistoryResponse(response);
		if (orders == null) {
			return -1;
		}
		if (replace) {
			// Clearing first lets a refreshed first page drop cached orders that the server no
			// longer lists.
			models.clear();
		}
		// Entries are keyed by id, so an order repeated across pages overwrites its earlier entry,
		// and getCount counts distinct orders.
		models.putAll(orders);
		return orders.size();
	}

	@Override
	protected void showList() {
		// The back button is wired before the frameBound check, so it works even when there is no
		// frame yet to fill.
		activity.getBackView().setVisibility(View.VISIBLE);
		activity.getBackView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(v);
			}
		});
		// Until createView has built frameBound, there is nowhere to show the list.
		if (frameBound == null) {
			return;
		}
		if (models.size() == 0) {
			showNoHistoryView();
			return;
		}
		// The adapter is created once over the shared models map. Later calls only re-add the list
		// and notify it.
		if (historyList == null) {
			historyListParams = new RelativeLayout.LayoutParams(width_, height_);
			historyListParams.topMargin = 0;
			historyListParams.leftMargin = 0;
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
			historyList = createListView(newGap(), historyAdapter);
		}
		// removeAllViews also drops the empty-history view if it was shown earlier.
		frameBound.removeAllViews();
		frameBound.addView(historyList, historyListParams);
		historyAdapter.notifyDataSetChanged();
	}

	private void showNoHistoryView() {
		// The text sits at the bottom of a box of this height. In landscape with scale_h 2 this
		// gives (int)(540 - 100) = 440 px. Portrait subtracts 50 * scale_w from 468 * scale_h.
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
	 * The request for one page of orders.
	 */
	@Override
	protected String getPageUrl(int page) {
		// Each page gets a new request, so every URL is signed again and uses the user id and
		// token saved now.
		RechargeHistoryRequestModel model = new RechargeHistoryRequestModel();
		model.setBasicParams();
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));
		model.setPage(page);
		model.setNum(Constants.RECHARGE_HISTORY_NUM);
		return model.toUrl();
	}

	/**
	 * {"error":0,"history":[{orderid, app_name, item_name, quantity, price, date, status}]}; null
	 * when the reply is not a success, an order lacks a field or its id is not a number.
	 */
	private TreeMap<Long, RechargeHistoryModel> parseHistoryResponse(JSONObject json) {
		try {
			// The reply counts only when error is present and equals 0 and history is present.
			if (!json.has("error") || json.optInt("error") != 0 || !json.has("history")) {
				return null;
			}
			JSONArray history = json.getJSONArray("history");
			TreeMap<Long, RechargeHistoryModel> orders = new TreeMap<Long, RechargeHistoryModel>();
			for (int i = 0; i < history.length(); i++) {
				JSONObject item = history.getJSONObject(i);
				// A single order missing any field rejects the whole page, not only that order.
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
				// Long.valueOf throws NumberFormatException for an order id that is not a number.
				// The catch below turns this into a null page.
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
