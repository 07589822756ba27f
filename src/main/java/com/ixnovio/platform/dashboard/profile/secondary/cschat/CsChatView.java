package com.ixnovio.platform.dashboard.profile.secondary.cschat;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.http.MultipartRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support tab of the customer-service page: the chat with customer service. It loads the latest
 * page of the chat history when it is built, and sends what the user writes.
 */
public class CsChatView {

	private static final String TAG = "CsChatView";

	// ids for the relative placement of the list above the input row
	private static final int INPUT_ROW_ID = 1;

	private KNPlatformDashboardActivity activity;
	private Handler handler;
	private boolean isLandscape;
	private int width_;
	private float scale_w, scale_h;
	private RelativeLayout frameBound;

	private ListView chatList;
	private ChatAdapter chatAdapter;
	private List<ChatItem> items = new ArrayList<ChatItem>();
	private EditText input;
	// the last history reply, kept under CsChatRequestModel.getPath()
	private String localHistoryResponse;

	public CsChatView(KNPlatformDashboardActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		this.isLandscape = activity.isLandscape();
		// the customer-service page's content slot keeps 20 units on each side
		this.width_ = (int) (activity.getContentWidth() - 40 * activity.getWidthScale());
		this.scale_w = activity.getWidthScale();
		this.scale_h = activity.getHeightScale();
	}

	/**
	 * Null until createView() has run. The customer-service page sizes it to its content slot.
	 */
	public RelativeLayout getFrameBound() {
		return frameBound;
	}

	public void createView() {
		frameBound = new RelativeLayout(activity);
		buildChatView();
		loadCache();
		getChatHistory();
	}

	/**
	 * Shows the last history reply at once; the request then brings the current one.
	 */
	private void loadCache() {
		localHistoryResponse = PreferenceUtils.loadString(activity, new CsChatRequestModel().getPath(), "");
		if (!TextUtils.isEmpty(localHistoryResponse)) {
			try {
				List<ChatItem> history = parseChatHistory(new JSONObject(localHistoryResponse));
				if (history != null) {
					items.addAll(history);
					chatAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The input row (text field and send button) along the bottom and the message list above it.
	 */
	private void buildChatView() {
		int padding = (int) (10 * scale_w);
		int row_h = (int) (100 * scale_h);
		int edit_h = (int) (80 * scale_h);
		int send_w = (int) (140 * scale_w);
		int word_s = (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h);

		RelativeLayout inputRow = new RelativeLayout(activity);
		inputRow.setId(INPUT_ROW_ID);
		RelativeLayout.LayoutParams inputRowParams = new RelativeLayout.LayoutParams(width_, row_h);
		inputRowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		input = new EditText(activity);
		input.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
		input.setHint(KNPlatformResource.getInstance().getString(activity, "k9_cs_chat_hint_text"));
		input.setHintTextColor(UIUtils.HINT_COLOR);
		input.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_edit_box"));
		input.setGravity(Gravity.CENTER_VERTICAL);
		input.setSingleLine();
		input.setPadding((int) (20 * scale_w), 0, 0, 0);
		RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(width_ - send_w - 3 * padding, edit_h);
		inputParams.leftMargin = padding;
		inputParams.topMargin = (row_h - edit_h) / 2;
		inputRow.addView(input, inputParams);

		TextView send = new TextView(activity);
		send.setText(KNPlatformResource.getInstance().getString(activity, "k9_cs_chat_send_button"));
		send.setTextColor(Color.WHITE);
		send.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (UIUtils.BUTTON_TEXT_SIZE * scale_h));
		send.setGravity(Gravity.CENTER);
		send.setBackgroundDrawable(UIUtils.getGreenButton(activity, send_w, edit_h));
		RelativeLayout.LayoutParams sendParams = new RelativeLayout.LayoutParams(send_w, edit_h);
		sendParams.leftMargin = width_ - send_w - padding;
		sendParams.topMargin = (row_h - edit_h) / 2;
		inputRow.addView(send, sendParams);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		chatList = new ListView(activity);
		chatList.setBackgroundColor(Color.TRANSPARENT);
		chatList.setDivider(new ColorDrawable(Color.TRANSPARENT));
		chatList.setDividerHeight((int) (10 * scale_h));
		chatList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		chatList.setCacheColorHint(0x00000000);
		chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		chatAdapter = new ChatAdapter();
		chatList.setAdapter(chatAdapter);
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(width_, RelativeLayout.LayoutParams.MATCH_PARENT);
		listParams.addRule(RelativeLayout.ABOVE, INPUT_ROW_ID);

		frameBound.addView(chatList, listParams);
		frameBound.addView(inputRow, inputRowParams);
	}

	/**
	 * A failed request or an unusable reply offers a retry; the list stays as it is.
	 */
	private void dispatchHistoryRequestError() {
		handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
		String button1 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_cancel_text");
		String button2 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_retry_text");
		String retry = KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error");
		try {
			new CommonDialog(activity, button1, button2, retry, true) {
				@Override
				public void onSecond() {
					getChatHistory();
				}
			}.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for the latest page (page 0, CS_MESSAGE_NUM messages) of the chat. Reply: "error" 0 and
	 * msgs{msg:[{id, content, type, time}]} oldest first, where type "0" is a message the user
	 * sent and "1" a reply of customer service.
	 */
	public void getChatHistory() {
		CsChatRequestModel model = new CsChatRequestModel();
		model.setBasicParams();
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));
		model.setPage(0);
		model.setNum(Constants.CS_MESSAGE_NUM);

		handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);
		KLog.d(TAG, model.toUrl());
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dispatchHistoryRequestError();
				error.printStackTrace();
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		CustomVolleyRequest request = new CustomVolleyRequest(model.toUrl(), params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				KLog.d(TAG, response.toString());
				int error = response.optInt("error");
				if (error > 0 && error < 20) {
					handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
					onSessionError(response.optString("msg"));
					return;
				}
				// A reply identical to the cached one is already shown.
				if (localHistoryResponse.equals(response.toString())) {
					handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
					return;
				}
				List<ChatItem> history = parseChatHistory(response);
				if (history == null) {
					dispatchHistoryRequestError();
				} else {
					// only a reply that parsed is cached
					localHistoryResponse = response.toString();
					PreferenceUtils.saveString(activity, new CsChatRequestModel().getPath(), localHistoryResponse);
					handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
					items.clear();
					items.addAll(history);
					chatAdapter.notifyDataSetChanged();
				}
			}
		}, errorListener);
		mQueue.add(request);
	}

	/**
	 * Null when "error" is absent or not 0, when "msgs" or its "msg" array is absent, or when an
	 * item lacks content or type. An empty array gives an empty list.
	 */
	private List<ChatItem> parseChatHistory(JSONObject response) {
		if (!response.has("error") || response.optInt("error") != 0) {
			return null;
		}
		try {
			JSONArray array = response.getJSONObject("msgs").getJSONArray("msg");
			List<ChatItem> history = new ArrayList<ChatItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				if (!object.has("content") || !object.has("type")) {
					return null;
				}
				history.add(new ChatItem(object.getString("content"), object.optString("time"),
						!object.getString("type").equals("1")));
			}
			return history;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * An empty message only shows a toast. The text is posted as the multipart field "content",
	 * URL-encoded so that any script survives the body's plain-text parts; on success it is added
	 * to the list, the field is cleared and the history is asked for again.
	 */
	public void sendMessage() {
		final String text = input.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(activity, KNPlatformResource.getInstance().getString(activity, "k9_cs_chat_empty_message_text"), Toast.LENGTH_LONG).show();
			return;
		}
		CsChatRequestModel model = new CsChatRequestModel();
		model.setBasicParams();
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));

		HashMap<String, String> parts = new HashMap<String, String>();
		parts.put("content", Uri.encode(text));

		handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);
		String url = model.toSendUrl();
		KLog.d(TAG, url);
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
				CommonDialog.onRequsetError(activity);
				error.printStackTrace();
			}
		};
		MultipartRequest request = new MultipartRequest(url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
				KLog.d(TAG, response.toString());
				if (!response.has("error")) {
					CommonDialog.onServerError(activity);
					return;
				}
				int error = response.optInt("error");
				if (error > 0 && error < 20) {
					onSessionError(response.optString("msg"));
				} else if (error == 0) {
					items.add(new ChatItem(text, response.optString("time"), true));
					chatAdapter.notifyDataSetChanged();
					input.setText("");
					// the history brings customer service's answers too
					getChatHistory();
				} else {
					CommonDialog.onErrorCode(activity, response.optString("msg"));
				}
			}
		}, errorListener, null, parts);
		mQueue.add(request);
	}

	/**
	 * Codes 1 to 19: the session is no longer valid. The server message is shown, then the user
	 * is logged out.
	 */
	private void onSessionError(String msg) {
		CommonDialog.onErrorCodeWithCallback(activity, msg, new CommonDialog.CommonDialogCallback() {
			@Override
			public void callback() {
				LoginController.getInstance().logout(activity, handler);
			}
		}, false);
	}

	/**
	 * One chat message.
	 */
	private static class ChatItem {
		String content;
		String time;
		// sent by the user (shown on the right) rather than by customer service
		boolean fromUser;

		ChatItem(String content, String time, boolean fromUser) {
			this.content = content;
			this.time = time;
			this.fromUser = fromUser;
		}
	}

	/**
	 * Rows of the chat: the time above a bubble, the user's on the right in green, customer
	 * service's on the left in white.
	 */
	private class ChatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatItem item = items.get(position);
			int padding = (int) (20 * scale_w);
			int bubble_max = width_ * 3 / 4;
			int small_s = (int) (UIUtils.SMALL_TEXT_SIZE * scale_h);
			int word_s = (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h);
			int gravity = item.fromUser ? Gravity.RIGHT : Gravity.LEFT;

			LinearLayout row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setGravity(gravity);
			row.setPadding(padding, 0, padding, 0);
			row.setLayoutParams(new AbsListView.LayoutParams(width_, AbsListView.LayoutParams.WRAP_CONTENT));

			if (!TextUtils.isEmpty(item.time)) {
				TextView time = new TextView(activity);
				time.setText(item.time);
				time.setTextColor(UIUtils.TEXT_COLOR);
				time.setTextSize(TypedValue.COMPLEX_UNIT_PX, small_s);
				row.addView(time, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			TextView bubble = new TextView(activity);
			bubble.setText(item.content);
			bubble.setMaxWidth(bubble_max);
			bubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
			bubble.setTextColor(item.fromUser ? Color.WHITE : UIUtils.TEXT_SOLID_COLOR);
			bubble.setPadding(padding, padding / 2, padding, padding / 2);
			bubble.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true,
					isLandscape ? 10 * scale_h : 10 * scale_w,
					item.fromUser ? UIUtils.BG_GREEN : UIUtils.CN_BG_WHITE,
					item.fromUser ? UIUtils.BG_GREEN : UIUtils.CN_BG_WHITE, 1));
			row.addView(bubble, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			return row;
		}
	}
}
