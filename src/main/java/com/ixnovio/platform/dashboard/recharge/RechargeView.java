/*
 * Builds the charge tab as a header over a list area and fills that area from pages of products;
 * getPageUrl, addPage, getCount, showList and onRetry are the hooks the PagedListView base calls.
 * addPage parses each reply into the models list, which ProductAdapter reads directly, and
 * showList swaps the area between the product list and an empty notice. The balance is fetched
 * when the frame attaches, on retry and after every purchase outcome, and it reaches updateBalance
 * only through a message to the activity's handler. Tapping a row or its price button starts buy.
 */
package com.ixnovio.platform.dashboard.recharge;

import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.api.Error;
import com.ixnovio.platform.api.charge.Charge;
import com.ixnovio.platform.api.charge.ChargeItem;
import com.ixnovio.platform.api.requestmodel.GetBalanceModel;
import com.ixnovio.platform.dashboard.PagedListView;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.dashboard.recharge.secondary.RechargeHistoryView;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.TalkingDataEventHelper;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Charge tab of the dashboard: the user's coin balance, a button to the recharge history, and the
 * products on sale. Buying one is a direct charge (Charge.directChargeForGameCoin), which goes on
 * in KNPlatformChannelActivity; when it completes the balance is read again. The cached first
 * page of products shows at once and the network refreshes it.
 */
@SuppressWarnings("deprecation")
public class RechargeView extends PagedListView {
	/**
	 * Used both as the log tag and as the name handed to the base constructor.
	 */
	private static final String TAG = "RechargeView";

	/**
	 * Header height, 100 units times scale_h; the list area starts this far down, and
	 * getListHeight subtracts it from height_.
	 */
	private int header_h;

	// below the header: the product list, the empty page or the retry view
	private RelativeLayout listBound;
	private TextView balanceText;
	private ListView productList;
	private RelativeLayout.LayoutParams productListParams;
	private ProductAdapter productAdapter;
	/**
	 * Shared by addPage, getCount, showList and ProductAdapter; it is created once in initModels
	 * and afterwards only cleared and refilled.
	 */
	private List<ProductItemModel> models;

	public RechargeView(KNPlatformDashboardActivity activity, Handler handler) {
		// The path here is the same string ProductRequestModel.getPath returns, and the page size
		// is the same PRODUCT_LIST_NUM that getPageUrl sends as num.
		super(TAG, activity, handler, new ProductRequestModel().getPath(), Constants.PRODUCT_LIST_NUM);
		this.header_h = (int) (100 * scale_h);

		// Loading starts before createView, so listBound is still null at this point and showList
		// returns early; createView ends with its own showList so the list appears once the area
		// exists.
		initModels();
		LYPlatformAnalytics.onEvent(activity, TalkingDataEventHelper.ENTER_CHARGE, null);
	}

	public void createView() {
		frameBound = new RelativeLayout(activity);
		RelativeLayout.LayoutParams frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);
		frameBound.setLayoutParams(frameBoundParams);
		frameBound.setBackgroundColor(UIUtils.CN_BG_WHITE);
		addHeader();
		listBound = new RelativeLayout(activity);
		// The list area takes the rest of the height; with scale_h 1.5 the header is 150 pixels,
		// so the area is height_ - 150 tall, starting 150 down.
		RelativeLayout.LayoutParams listBoundParams = new RelativeLayout.LayoutParams(width_, height_ - header_h);
		listBoundParams.topMargin = header_h;
		frameBound.addView(listBound, listBoundParams);
		// The tab is built once; each time it is shown the balance is read again.
		frameBound.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				getBalance();
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
			}
		});
		// Shows whatever models hold by now: cached products, fetched products, or the empty
		// notice.
		showList();
	}

	/**
	 * The balance on the left, the recharge history button on the right.
	 */
	private void addHeader() {
		int padding = (int) (20 * scale_w);
		int word_s = isLandscape ? (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h) : (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_w);
		int button_w = (int) (240 * scale_w);
		int button_h = (int) (60 * scale_h);

		balanceText = new TextView(activity);
		balanceText.setTextColor(UIUtils.TEXT_SOLID_COLOR);
		balanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
		balanceText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		balanceText.setPadding((int) (40 * scale_w), 0, 0, 0);
		balanceText.setSingleLine();
		// The balance takes the width left of the button and its two paddings; with scale_w 1 that
		// is width_ - 240 - 40.
		RelativeLayout.LayoutParams balanceParams = new RelativeLayout.LayoutParams(width_ - button_w - 2 * padding, header_h);
		frameBound.addView(balanceText, balanceParams);

		TextView historyButton = new TextView(activity);
		historyButton.setText(KNPlatformResource.getInstance().getString(activity, "k9_dashbaord_profile_charge_history"));
		historyButton.setTextColor(Color.WHITE);
		historyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (word_s * 0.8f));
		historyButton.setGravity(Gravity.CENTER);
		historyButton.setSingleLine();
		historyButton.setBackgroundDrawable(UIUtils.getGreenButton(activity, button_w, button_h));
		RelativeLayout.LayoutParams historyParams = new RelativeLayout.LayoutParams(button_w, button_h);
		// Places the button so its right edge sits one padding in from the frame's right edge.
		historyParams.leftMargin = width_ - button_w - padding;
		// Centres the button vertically; with scale_h 1 that is (100 - 60) / 2 = 20 pixels from
		// the top.
		historyParams.topMargin = (header_h - button_h) / 2;
		frameBound.addView(historyButton, historyParams);
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LYPlatformAnalytics.onEvent(activity, TalkingDataEventHelper.CLICK_CHARGE_HISTORY_IN_CHARGE, null);
				// A new history view is built on every click and handed to the activity to show.
				RechargeHistoryView historyView = new RechargeHistoryView(activity, handler);
				historyView.createView();
				activity.forward(historyView.getFrameBound());
			}
		});
	}

	/**
	 * Shows the balance; the activity calls it for UPDATE_BALANCE.
	 */
	public void updateBalance(long balance) {
		// Null until createView has built the header, so a balance that arrives earlier is
		// dropped.
		if (balanceText != null) {
			balanceText.setText(String.format(KNPlatformResource.getInstance().getString(activity,
					"k9_recharge_balance_text"), String.valueOf(balance)));
		}
	}

	private void initModels() {
		// The adapter keeps this list, so refreshes change it in place.
		models = new ArrayList<ProductItemModel>();
		// The cache is read before the first page is requested, so there is something to show
		// while the request is in flight.
		loadCache();
		loadPage(0);
	}

	@Override
	protected int getCount() {
		return models.size();
	}

	@Override
	protected int addPage(JSONObject response, boolean replace) {
		// Parsing runs before anything is cleared, so a rejected reply returns -1 and leaves
		// models as they were; otherwise the result is the number of products added.
		List<ProductItemModel> products = parseProductResponse(response);
		if (products == null) {
			return -1;
		}
		// replace empties the list first, so a new first page takes the place of the old ones
		// instead of adding to them.
		if (replace) {
			models.clear();
		}
		models.addAll(products);
		return products.size();
	}

	@Override
	protected RelativeLayout getListBound() {
		return listBound;
	}

	@Override
	protected int getListHeight() {
		return height_ - header_h;
	}

	@Override
	protected float getRetryCenter() {
		// Same heights that showNoProductView uses for its text box: 220 or 418, both times
		// scale_h.
		return (isLandscape ? 220 : 418) * scale_h;
	}

	@Override
	protected void showList() {
		// Returns early while listBound is null, which is the case before createView.
		if (listBound == null) {
			return;
		}
		if (models.size() == 0) {
			showNoProductView();
			return;
		}
		// The ListView and its adapter are built on first use and reused on every later call.
		if (productList == null) {
			productListParams = new RelativeLayout.LayoutParams(width_, getListHeight());
			productAdapter = new ProductAdapter();
			productList = createListView(null, productAdapter);
		}
		// Clears the area first, which removes the empty notice or the retry view, and also
		// detaches productList if it is already there, so adding it again does not fail.
		listBound.removeAllViews();
		listBound.addView(productList, productListParams);
		productAdapter.notifyDataSetChanged();
	}

	private void showNoProductView() {
		int word_s = isLandscape ? (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h) : (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_w);
		int word_p = isLandscape ? (int) (40 * scale_h) : (int) (40 * scale_w);
		// Portrait scales by scale_h as well, matching getRetryCenter.
		int text_h = isLandscape ? (int) (220 * scale_h) : (int) (418 * scale_h);
		TextView noProductText = new TextView(activity);
		noProductText.setText(KNPlatformResource.getInstance().getString(activity, "k9_recharge_no_product_text"));
		noProductText.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
		noProductText.setTextColor(UIUtils.TEXT_COLOR);
		noProductText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		// With bottom gravity and word_p of bottom padding, the text sits word_p above the bottom
		// of a box text_h tall.
		noProductText.setPadding(word_p, 0, word_p, word_p);
		listBound.removeAllViews();
		listBound.addView(noProductText, new RelativeLayout.LayoutParams(width_, text_h));
	}

	@Override
	protected void onRetry() {
		// The base retries the list; the balance is read again with it.
		super.onRetry();
		getBalance();
	}

	/**
	 * The request for one page of products.
	 */
	@Override
	protected String getPageUrl(int page) {
		ProductRequestModel model = new ProductRequestModel();
		model.setBasicParams();
		// Uid and token come from preferences and are empty strings when they are absent.
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));
		model.setPage(page);
		model.setNum(Constants.PRODUCT_LIST_NUM);
		return model.toUrl();
	}

	/**
	 * Reads the balance and hands it to the activity (UPDATE_BALANCE), which shows it here and on
	 * the profile tab. A failure keeps the balance shown; the product list reports errors.
	 */
	private void getBalance() {
		GetBalanceModel model = new GetBalanceModel();
		model.setBasicParams();
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));
		KLog.d(TAG, model.toUrl());
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		CustomVolleyRequest request = new CustomVolleyRequest(model.toUrl(),
				new HashMap<String, String>(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				KLog.d(TAG, response.toString());
				String balance = response.optString("balance");
				// optInt gives 0 for a missing key, so has("error") is needed to keep a reply
				// without an error field from passing as success; optString gives an empty string
				// when balance is missing.
				if (response.has("error") && response.optInt("error") == 0 && !TextUtils.isEmpty(balance)) {
					try {
						// Long.valueOf throws for a non-integer value such as "12.5"; the catch
						// logs it and sends no update.
						handler.obtainMessage(KNPlatformDashboardActivity.UPDATE_BALANCE,
								Long.valueOf(balance)).sendToTarget();
					} catch (NumberFormatException e) {
						KLog.w(TAG, e.toString());
					}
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
	 * Buys a product the way a game charges coins; the charge goes on in its own activity.
	 */
	private void buy(ProductItemModel product) {
		// Only the product id is set on the charge item.
		ChargeItem item = new ChargeItem();
		item.setProductId(product.getId());
		Charge.directChargeForGameCoin(item, new Charge.DirectChargeListener() {
			@Override
			public void onComplete(String order) {
				KLog.d(TAG, "charge complete: " + order);
				getBalance();
			}

			@Override
			public void onError(Error ex) {
				KLog.w(TAG, "charge failed: " + ex.getCode() + " " + ex.getMessage());
				// Both outcomes read the balance again; a dialog is shown only when the error
				// carries a message.
				getBalance();
				if (!TextUtils.isEmpty(ex.getMessage())) {
					CommonDialog.onErrorCode(activity, ex.getMessage());
				}
			}
		});
	}

	/**
	 * {"error":0,"products":[{id, name, price}]}; null when the reply is not a success or a
	 * product lacks one of them.
	 */
	private List<ProductItemModel> parseProductResponse(JSONObject json) {
		try {
			// Same has("error") guard as in getBalance; a success reply without products is
			// rejected too.
			if (!json.has("error") || json.optInt("error") != 0 || !json.has("products")) {
				return null;
			}
			JSONArray array = json.getJSONArray("products");
			List<ProductItemModel> list = new ArrayList<ProductItemModel>();
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws JSONException when an element is not an object, and the
				// catch below turns that into null.
				JSONObject item = array.getJSONObject(i);
				// A single product missing a field rejects the whole page, not just that entry.
				if (!item.has("id") || !item.has("name") || !item.has("price")) {
					return null;
				}
				ProductItemModel product = new ProductItemModel();
				product.setId(item.getString("id"));
				product.setName(item.getString("name"));
				product.setPrice(item.getString("price"));
				list.add(product);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * One row per product: its name, and its price on a button; the row and the button buy it.
	 */
	private class ProductAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return models.size();
		}

		@Override
		public Object getItem(int position) {
			return models.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id, since products carry no numeric key here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ProductItemModel product = models.get(position);
			// The container is inset 20 * scale_w on each side: it is 40 * scale_w narrower than
			// the row and shifted by 20 * scale_w.
			int container_w = (int) (width_ - 40 * scale_w);
			int container_h = (int) (120 * scale_h);
			int button_w = (int) (180 * scale_w);
			int button_h = (int) (60 * scale_h);
			int word_s = isLandscape ? (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h) : (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_w);

			RelativeLayout row = new RelativeLayout(activity);
			row.setLayoutParams(new AbsListView.LayoutParams(width_, container_h));
			RelativeLayout container = new RelativeLayout(activity);
			container.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true,
					isLandscape ? 5 * scale_h : 5 * scale_w, UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, UIUtils.STROKE_WIDTH));
			RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(container_w, container_h);
			containerParams.leftMargin = (int) (20 * scale_w);
			row.addView(container, containerParams);

			TextView name = new TextView(activity);
			name.setText(product.getName());
			name.setTextColor(UIUtils.TEXT_SOLID_COLOR);
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
			name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			name.setPadding((int) (40 * scale_w), 0, 0, 0);
			name.setSingleLine();
			name.setEllipsize(TruncateAt.END);
			// The name gets the container width minus the button and a 40 * scale_w gap, and is
			// ellipsized at the end when longer.
			container.addView(name, new RelativeLayout.LayoutParams(container_w - button_w - (int) (40 * scale_w), container_h));

			TextView price = new TextView(activity);
			price.setText("$" + product.getPrice());
			price.setTextColor(Color.WHITE);
			price.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
			price.setGravity(Gravity.CENTER);
			price.setSingleLine();
			price.setBackgroundDrawable(UIUtils.getGreenButton(activity, button_w, button_h));
			RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(button_w, button_h);
			// Puts the price button's right edge 20 * scale_w inside the container; with scale_w 1
			// and width_ 720 the container is 680 wide and the button starts at 680 - 180 - 20 =
			// 480.
			priceParams.leftMargin = container_w - button_w - (int) (20 * scale_w);
			priceParams.topMargin = (container_h - button_h) / 2;
			container.addView(price, priceParams);

			// One listener serves both the row and the price button, so either tap buys the
			// product captured for this position.
			View.OnClickListener buyListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buy(product);
				}
			};
			price.setOnClickListener(buyListener);
			row.setOnClickListener(buyListener);
			return row;
		}
	}
}
