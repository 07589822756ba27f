/*
 * Shows a user's recharge history as list rows and lets a long-press delete an entry on the
 * server. Each row is a RelativeLayout built in code and sized from the dashboard activity's
 * content size and scale factors, with views cached in a ViewHolder. Rows map to the TreeMap
 * entries in ascending key order by turning the key set into an array on each lookup. A delete
 * sends a GET request through Volley. On success the entry is removed from the shared map and the
 * list refreshes; error codes 1 to 19 lead to logout; other failures offer a retry. Progress
 * display is driven by messages sent to the given handler.
 */
package com.ixnovio.platform.dashboard.recharge.secondary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * All rows are read from the same map, so changes to it show up only after notifyDataSetChanged.
 */
public class RechargeHistoryAdapter extends BaseAdapter {
	
	private static final String TAG = "RechargeHistoryAdapter";
	
	private KNPlatformDashboardActivity activity;
	
	/**
	 * Keyed by order id; the delete path removes entries by Long.valueOf(order id).
	 */
	private TreeMap<Long, RechargeHistoryModel> models;
	
	private Handler handler;
	
	/**
	 * Captured once in the constructor; rows keep the sizes from construction even if the content
	 * size changes later.
	 */
	private int width_;
	private int height_;
	
	private float scale_w;
	private float scale_h;
	
	/**
	 * Index of the last row sent for deletion, reused by the retry button in the error dialog.
	 */
	private int position;
	
	private boolean isLandscape;

	public RechargeHistoryAdapter(KNPlatformDashboardActivity activity, Handler handler, TreeMap<Long, RechargeHistoryModel> models, boolean isLandscape) {
		this.activity = activity;
		this.handler = handler;
		this.models = models;
		this.isLandscape = isLandscape;
		width_ = activity.getContentWidth();
		height_ = activity.getContentHeight();
		scale_w = activity.getWidthScale();
		scale_h = activity.getHeightScale();
	}

	/**
	 * Holds the six text views of a row so a recycled row can be rebound without rebuilding it.
	 */
	static class ViewHolder {
		TextView appName;
		TextView orderId;
		TextView price;
		TextView date;
		TextView time;
		TextView status;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final RechargeHistoryModel model = (RechargeHistoryModel) getItem(position);
		
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			
			// Left column is 3/4 of the width and right column is 1/4; with width_ 800 these give
			// 600 and 200. Heights scale from a 140-unit row.
			int container_w = (int) (width_ - 40 * activity.getWidthScale()),
				container_h = (int) (140 * scale_h),
				app_name_w = (int) (width_ * 3 / 4f),
				app_name_h = (int) (50 * scale_h),
				description_w = (int) (width_ * 3 / 4f),
				description_h = (int) (40 * scale_h),
				price_w = (int) (width_ * 3 / 4f),
				price_h = (int) (50 * scale_h),
				date_w = (int) (width_ / 4f),
				date_h = (int) (70 * scale_h),
				date_hms_w = (int) (width_ / 4f),
				date_hms_h = (int) (70 * scale_h),
				status_w = (int) (width_ / 4f),
				status_h = (int) (70 * scale_h);
			
			// Text sizes are in pixels after scaling, matching the COMPLEX_UNIT_PX calls below.
			int app_name_s = (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h),
				description_s = (int) (UIUtils.SMALL_TEXT_SIZE * scale_h),
				app_name_p = (int) (40 * scale_w),
				date_p = (int) (25 * scale_w);
			
			RelativeLayout container = new RelativeLayout(activity);
			AbsListView.LayoutParams container_param = new AbsListView.LayoutParams(container_w, container_h);
			container.setLayoutParams(container_param);
			// Corner radius scales by height in landscape and by width in portrait.
			container.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true, isLandscape ? 5 * scale_h : 5 * scale_w, UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, UIUtils.STROKE_WIDTH));
			
			TextView app_name = new TextView(activity);
			app_name.setTextColor(UIUtils.TEXT_SOLID_COLOR);
			app_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, app_name_s);
			app_name.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			app_name.setPadding(app_name_p, 0, 0, 0);
			app_name.setSingleLine();
			
			RelativeLayout.LayoutParams app_name_param = new RelativeLayout.LayoutParams(app_name_w, app_name_h);
			app_name_param.leftMargin = 0;
			app_name_param.topMargin = 0;
			
			holder.appName = app_name;
			
			container.addView(app_name, app_name_param);

			TextView description = new TextView(activity);
			description.setTextColor(UIUtils.TEXT_COLOR);
			description.setTextSize(TypedValue.COMPLEX_UNIT_PX, description_s);
			description.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			description.setPadding(app_name_p, 0, 0, 0);
			description.setSingleLine();

			RelativeLayout.LayoutParams description_param = new RelativeLayout.LayoutParams(description_w, description_h);
			description_param.leftMargin = 0;
			// Order id line starts 45 scaled units down, overlapping the 50-unit app name box by
			// 5.
			description_param.topMargin = (int) (45 * scale_h);

			holder.orderId = description;
			container.addView(description, description_param);
			
			TextView price = new TextView(activity);
			price.setTextColor(UIUtils.TEXT_COLOR);
			price.setTextSize(TypedValue.COMPLEX_UNIT_PX, description_s);
			price.setGravity(Gravity.TOP | Gravity.LEFT);
			price.setPadding(app_name_p, 0, 0, 0);
			price.setSingleLine();

			RelativeLayout.LayoutParams price_param = new RelativeLayout.LayoutParams(price_w, price_h);
			price_param.leftMargin = 0;
			price_param.topMargin = (int) (90 * scale_h);

			holder.price = price;
			container.addView(price, price_param);

			TextView date = new TextView(activity);
			date.setTextColor(UIUtils.TEXT_COLOR);
			date.setTextSize(TypedValue.COMPLEX_UNIT_PX, description_s);
			date.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			date.setPadding(0, 0, date_p, 0);
			date.setSingleLine();

			RelativeLayout.LayoutParams date_param = new RelativeLayout.LayoutParams(date_w, date_h);
			// Right-column views start where the 3/4-width left view ends; with width_ 800 that is
			// x = 600.
			date_param.leftMargin = app_name_param.width;
			date_param.topMargin = 0;

			holder.date = date;
			container.addView(date, date_param);

			TextView time = new TextView(activity);
			time.setTextColor(UIUtils.TEXT_COLOR);
			time.setTextSize(TypedValue.COMPLEX_UNIT_PX, description_s);
			time.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			time.setPadding(0, 0, date_p, 0);
			time.setSingleLine();

			RelativeLayout.LayoutParams time_param = new RelativeLayout.LayoutParams(date_hms_w, date_hms_h);
			time_param.leftMargin = description_param.width;
			// Right column rows start at 0, 35 and 70 scaled units, each 70 high, so they overlap
			// vertically.
			time_param.topMargin = (int) (35 * scale_h);

			holder.time = time;
			container.addView(time, time_param);

			TextView status = new TextView(activity);
			status.setTextColor(UIUtils.TEXT_COLOR);
			status.setTextSize(TypedValue.COMPLEX_UNIT_PX, description_s);
			status.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			status.setPadding(0, 0, date_p, 0);
			status.setSingleLine();

			RelativeLayout.LayoutParams status_param = new RelativeLayout.LayoutParams(status_w, status_h);
			status_param.leftMargin = price_param.width;
			status_param.topMargin = (int) (70 * scale_h);
			
			holder.status = status;
			container.addView(status, status_param);
			
			convertView = container;
			
			// The holder is stored on the row so later calls with this view can take it back with
			// getTag.
			convertView.setTag(holder);
		}
		
		holder.appName.setText(model.getAppName());
		holder.price.setText(model.getQuantity() + " " + model.getItemName() + "   -$" + model.getPrice());
		holder.orderId.setText(KNPlatformResource.getInstance().getString(activity, "k9_recharge_history_order_id_label") + model.getOrderId() + "");
		// getDate() is in seconds, so it is multiplied by 1000 for Date; the 1000L keeps the
		// product in long arithmetic. Formats use the device's default locale and time zone.
		holder.date.setText(new SimpleDateFormat("MM/dd/yyyy").format(new Date(model.getDate() * 1000L)));
		holder.time.setText(new SimpleDateFormat("HH:mm:ss").format(new Date(model.getDate() * 1000L)));
		// Status 1 shows as complete; any other value shows as processing.
		holder.status.setText(model.getStatus() == 1 ? KNPlatformResource.getInstance().getString(activity, "k9_recharge_history_complete") : KNPlatformResource.getInstance().getString(activity, "k9_recharge_history_processing"));
		
		// Replaced on each bind so the listener holds the row's current position, not the one it
		// was first built for.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				popupOptionsDialog(position);
				return true;
			}
		});
		
		return convertView;
	}
	
	/**
	 * The menu has a single entry, so any selection deletes the item at the given position.
	 */
	private void popupOptionsDialog(final int position) {
		String[] items = new String[] {KNPlatformResource.getInstance().getString(activity, "k9_recharge_history_delete_item")}; 
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, items);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				RechargeHistoryAdapter.this.deleteHistoryItem(position);
			}
		});
		
		AlertDialog dialog = builder.create();

		// The window feature is requested before show, when the dialog window is created.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dialog.show();
	}
	
	/**
	 * Hides the progress display first, then offers cancel or retry; an empty or null message is
	 * replaced by the generic network error text.
	 */
	private void dispatchHistoryRequestError(String message) {
		handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
		String firstButton = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_cancel_text");
		String secondButton = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_retry_text");
		if (TextUtils.isEmpty(message)) {
			message = KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error");
		}
		
		CommonDialog dialog;
		try {
			dialog = new CommonDialog(activity, firstButton, secondButton, message, true) {
				
				@Override
				public void onSecond() {
					// Retry uses the stored position field, so it targets whatever row is at that
					// index when the button is pressed.
					deleteHistoryItem(RechargeHistoryAdapter.this.position);
				}
			};
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void deleteHistoryItem(final int position) {
		// Stored before the request so a retry from the error dialog targets the same index.
		this.position = position;
		final RechargeHistoryModel model_ = (RechargeHistoryModel) getItem(position);
		// getItem throws for an index outside the map rather than returning null.
		if (model_ != null) {
			RechargeHistoryDeleteRequestModel model = new RechargeHistoryDeleteRequestModel();
			model.setBasicParams();
			model.setOrderId(model_.getOrderId());
			
			model.setToken(VariableManager.getInstance().getToken());
			model.setUid(VariableManager.getInstance().getUserId());

			RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());

			KLog.d(TAG, model.toUrl());
			
			// Every outcome below either hides this progress display or goes through
			// dispatchHistoryRequestError, which hides it.
			handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);
			
			Response.ErrorListener eListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dispatchHistoryRequestError(null);
					error.printStackTrace();
				}
			};
			
			JsonObjectRequest dataRequest;
			dataRequest = new JsonObjectRequest(Request.Method.GET, model.toUrl(),
					(JSONObject) null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonObject) {
							KLog.d(TAG, jsonObject.toString());
							// optInt returns 0 when "error" is missing or not a number, so such a
							// response is handled as a success.
							int errorNo = jsonObject.optInt("error");
							// Codes 1 through 19 show the server message and log the user out once
							// the dialog is dismissed.
							if (errorNo > 0 && errorNo < 20) {
								handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
								String errorMessage = jsonObject.optString("msg");
								CommonDialog.CommonDialogCallback callback = new CommonDialog.CommonDialogCallback() {
									
									@Override
									public void callback() {
										LoginController.getInstance().logout(activity, handler);
									}
								};
								CommonDialog.onErrorCodeWithCallback(activity, errorMessage, callback, false);
							} else if (errorNo == 0) {
								handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
								// Removing from the shared map and calling notifyDataSetChanged
								// makes getCount and getItem reflect the deletion.
								models.remove(Long.valueOf(model_.getOrderId()));
								notifyDataSetChanged();
							} else {
								String message = jsonObject.optString("msg");
								dispatchHistoryRequestError(message);
							}
						}
					}, eListener);
			mQueue.add(dataRequest);
		}
	}

	@Override
	public int getCount() {
		return models.size();
	}

	@Override
	public Object getItem(int position) {
		// Keys are copied to an array on each call, so lookup takes time in proportion to the map
		// size; position follows ascending key order.
		return models.get(models.keySet().toArray()[position]);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the map key itself, the order id.
		return (Long) models.keySet().toArray()[position];
	}
}
