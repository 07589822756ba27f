/*
 * Builds the page for one system message and fills it in two passes. The first pass uses the
 * single cached detail reply, but only if it carries the same message id. The second uses a fresh
 * signed request. createView has to run before getFrameBound or getMessageDetail, because
 * showDetail writes into the TextViews that buildDetailView creates. A good reply is shown and
 * saved as the new cache, some error codes end in logout, and other failures offer a retry dialog.
 */
package com.ixnovio.platform.dashboard.profile.secondary;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page MSG_DETAIL: one system message, its title, publish time and text. Fetching it also marks
 * it as read on the server.
 */
public class MessageDetailView {

	private static final String TAG = "MessageDetailView";

	private KNPlatformDashboardActivity activity;
	private Handler handler;
	private String msgId;
	private boolean isLandscape;
	/**
	 * The content area size is read once in the constructor, and this instance never updates it.
	 */
	private int width_, height_;
	/**
	 * Design-unit multipliers: a 40-unit margin becomes 40 * scale_w pixels.
	 */
	private float scale_w, scale_h;
	/**
	 * Root of the page; it stays null until createView runs.
	 */
	private RelativeLayout frameBound;

	/**
	 * Created by buildDetailView and written by showDetail; null before createView.
	 */
	private TextView title;
	private TextView date;
	private TextView content;
	// the last detail reply, kept under MessageDetailRequestModel.getPath()
	private String localDetailResponse;

	/**
	 * Reads only layout values from the activity. No view is built and no request is sent until
	 * createView.
	 */
	public MessageDetailView(KNPlatformDashboardActivity activity, Handler handler, String msgId) {
		this.activity = activity;
		this.handler = handler;
		this.msgId = msgId;
		this.isLandscape = activity.isLandscape();
		this.width_ = activity.getContentWidth();
		this.height_ = activity.getContentHeight();
		this.scale_w = activity.getWidthScale();
		this.scale_h = activity.getHeightScale();
	}

	public RelativeLayout getFrameBound() {
		return frameBound;
	}

	/**
	 * Builds the empty page and starts the request that fills it.
	 */
	public void createView() {
		frameBound = new RelativeLayout(activity);
		frameBound.setLayoutParams(new RelativeLayout.LayoutParams(width_, height_));
		// The views must exist before loadCache and the request fill them.
		buildDetailView();
		// The cache is read first so a message seen before appears at once. The reply then
		// overwrites it.
		loadCache();
		getMessageDetail();
	}

	/**
	 * One reply is kept for all messages, so it is shown only when it is this message's.
	 */
	private void loadCache() {
		// A fresh MessageDetailRequestModel only supplies the key. The empty default means nothing
		// is shown.
		localDetailResponse = PreferenceUtils.loadString(activity, new MessageDetailRequestModel().getPath(), "");
		if (!TextUtils.isEmpty(localDetailResponse)) {
			try {
				showDetail(new JSONObject(localDetailResponse));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the page from a reply whose "detail" belongs to this message; false otherwise.
	 */
	private boolean showDetail(JSONObject response) {
		JSONObject detail = response.optJSONObject("detail");
		// The default of -1 makes a missing error field a failure. The id check keeps a cached
		// reply for another message off this page. Example: the cache holds id "7" and this page
		// is for "9", so this returns false and the page stays blank until the request answers.
		if (response.optInt("error", -1) != 0 || detail == null || !detail.optString("id").equals(msgId)) {
			return false;
		}
		title.setText(detail.optString("title"));
		date.setText(detail.optString("publish_time"));
		content.setText(detail.optString("content"));
		return true;
	}

	private void buildDetailView() {
		// MessageAdapter sets its own back listener after createView, which replaces this one.
		activity.getBackView().setVisibility(View.VISIBLE);
		activity.getBackView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setToProfileView();
			}
		});

		// Example: width 720 and scale_w 1.0 give a 680-wide box, leaving 20 on each side.
		int container_w = (int) (width_ - 40 * scale_w);
		int container_h = (int) (height_ - 40 * scale_h);
		int padding = (int) (30 * scale_w);

		// The ScrollView lets long text scroll inside the fixed-height box. It takes a single
		// child, hence the column.
		ScrollView container = new ScrollView(activity);
		container.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true,
				isLandscape ? 5 * scale_h : 5 * scale_w, UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, 1));
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(container_w, container_h);
		containerParams.topMargin = (int) (20 * scale_h);
		containerParams.leftMargin = (int) (20 * scale_w);

		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding(padding, padding, padding, padding);

		title = new TextView(activity);
		title.setTextColor(UIUtils.TEXT_SOLID_COLOR);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h));
		title.setTypeface(Typeface.DEFAULT_BOLD);
		column.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		date = new TextView(activity);
		date.setTextColor(UIUtils.TEXT_COLOR);
		date.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (UIUtils.SMALL_TEXT_SIZE * scale_h));
		date.setGravity(Gravity.RIGHT);
		column.addView(date, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		content = new TextView(activity);
		content.setTextColor(UIUtils.TEXT_COLOR);
		content.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h));
		content.setPadding(0, padding, 0, 0);
		column.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		container.addView(column);
		frameBound.addView(container, containerParams);
	}

	/**
	 * A failed request or an unusable reply offers a retry; the page stays as it is.
	 */
	private void dispatchRequestError() {
		String button1 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_cancel_text");
		String button2 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_retry_text");
		String retry = KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error");
		try {
			new CommonDialog(activity, button1, button2, retry, true) {
				@Override
				public void onSecond() {
					// Re-sends the request, which shows the progress dialog again.
					getMessageDetail();
				}
			}.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reply: "error" 0 and a "detail" object with id, title, content and publish_time. Codes 1 to 19
	 * show the server message and log out; other codes show the message.
	 */
	public void getMessageDetail() {
		MessageDetailRequestModel model = new MessageDetailRequestModel();
		model.setBasicParams();
		// uid and token come from preferences. With no login both are "", and the request is still
		// sent.
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));
		model.setMsgId(msgId);

		// Every way out of the request, reply or error, first sends HIDE_PROGRESS_DIALOG to
		// balance this.
		handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);
		KLog.d(TAG, model.toUrl());
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
				dispatchRequestError();
				error.printStackTrace();
			}
		};
		// The map is empty because every parameter travels in the URL path.
		Map<String, String> params = new HashMap<String, String>();
		CustomVolleyRequest request = new CustomVolleyRequest(model.toUrl(), params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
				KLog.d(TAG, response.toString());
				// optInt returns 0 when "error" is missing, so the has check below tells a missing
				// code from a real 0.
				int error = response.optInt("error");
				// Example: error 5 shows the message, then logout runs from the dialog callback.
				// Error 20 or a negative code falls to the plain message dialog.
				if (error > 0 && error < 20) {
					CommonDialog.onErrorCodeWithCallback(activity, response.optString("msg"), new CommonDialog.CommonDialogCallback() {
						@Override
						public void callback() {
							LoginController.getInstance().logout(activity, handler);
						}
					}, false);
				} else if (!response.has("error")) {
					dispatchRequestError();
				} else if (error != 0) {
					CommonDialog.onErrorCode(activity, response.optString("msg"));
				} else if (showDetail(response)) {
					localDetailResponse = response.toString();
					// Overwrites the single cached reply, so only the most recently opened message
					// can be shown from the cache.
					PreferenceUtils.saveString(activity, new MessageDetailRequestModel().getPath(), localDetailResponse);
				} else {
					dispatchRequestError();
				}
			}
		}, errorListener);
		// The handlers run later, when the queue delivers a reply or an error; this method returns
		// at once.
		mQueue.add(request);
	}
}
