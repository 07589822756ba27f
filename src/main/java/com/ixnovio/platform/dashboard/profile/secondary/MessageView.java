/*
 * Shows the dashboard's message list inside a RelativeLayout container, switching it between a
 * list, an empty-state text and a retry screen. On construction it fills the shared model list
 * from a JSON response cached in preferences, then requests page 0 of 10 messages over Volley. A
 * response that differs from the cache and parses is saved as the new cache, replaces the models
 * and redraws the list. Network failures and unparsable responses lead to a retry screen when no
 * models exist, or to a retry dialog otherwise. createView must run before any redraw, since every
 * view path writes into frameBound.
 */
package com.ixnovio.platform.dashboard.profile.secondary;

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

import com.ixnovio.platform.KNPlatform;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.channel.Channel;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageView {
	private static final String TAG = "MessageView";
	private KNPlatformDashboardActivity activity;
	private boolean isLandscape;
	private Handler handler;
	private RelativeLayout frameBound;

	/**
	 * Content size and scale factors, read once from the activity; each pixel size below is a
	 * design-unit value multiplied by one of the scales.
	 */
	private int width_;
	private int height_;
	private float scale_w;
	private float scale_h;
	
	private TextView retryText;
	
	private ListView messageList;
	private MessageAdapter messageAdapter;
	/**
	 * Shared with MessageAdapter, which receives this same list. The response handler therefore
	 * clears and refills it in place. Only loadCache assigns a new list, and it runs before any
	 * adapter exists.
	 */
	private List<MessageModel> models;
	
	private RelativeLayout noHistoryView;
	private RelativeLayout.LayoutParams noHistoryViewParams;
	
	private RelativeLayout retryView;
	private RelativeLayout.LayoutParams retryViewParams;
	
	/**
	 * Kept so that later redraws re-attach the list with the same parameters.
	 */
	private RelativeLayout.LayoutParams messageParams;
	/**
	 * Orientation and sizes are captured here only, so later changes are not picked up. initModels
	 * starts the network request before createView has built the container.
	 */
	public MessageView( KNPlatformDashboardActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		this.isLandscape = activity.isLandscape();
		width_ = activity.getContentWidth();
		height_ = activity.getContentHeight();
		scale_w = activity.getWidthScale();
		scale_h = activity.getHeightScale();
		
		initModels();
	}
	
	public RelativeLayout getFrameBound(){
		return frameBound;
	}
	
	public void createView(){
		frameBound = new RelativeLayout(activity);
		RelativeLayout.LayoutParams frameBoundParams = new RelativeLayout.LayoutParams(width_+1000,height_);
		frameBound.setLayoutParams(frameBoundParams);
		// Draws from whatever models the cache has provided so far.
		showMessageView();
	}
	
	/**
	 * Raw JSON of the last cached or accepted response, or "" when nothing is cached. Each new
	 * response is compared against it to skip redundant work.
	 */
	private String localMessageResponse;
	private void initModels(){
		models = new ArrayList<MessageModel>();
		// The cache is read first so the list can show before the network answers.
		loadCache();
		getMessageList(0, 10);
	}
	private void loadCache(){
		// The key is the request model's path, the same key the response handler writes under.
		localMessageResponse = PreferenceUtils.loadString(activity, new MessageRequestModel().getPath(), "");
		if (!TextUtils.isEmpty(localMessageResponse)) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(localMessageResponse);
				List<MessageModel> models = parseMessageResponse(jsonObject);
				// A null parse result leaves the empty list in place. JSON syntax errors are only
				// printed.
				if (models != null) {
					this.models = models;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Marks the message with this id as read and refreshes the adapter. The loop stops at the
	 * first matching message that was unread. A match that is already read is left alone, and the
	 * search continues.
	 */
	public void updateView(String msgId){
		for (MessageModel model : models) {
			KLog.d(TAG, msgId);
			if(model.getId().equals(msgId)){
				if (!model.getIsRead()) {
					model.setIsRead(true);
					messageAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
	public void showMessageView() {
		
		activity.getBackView().setVisibility(View.VISIBLE);
		activity.getBackView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.setToProfileView();
			}
		});
		
		// An empty list shows the no-history text instead of the ListView.
		if (models.size() == 0) {
			showNoHistoryView(KNPlatformResource.getInstance().getString(activity, "k9_system_message_no_message_text"));
		}else {
			
			// The ListView is built once. Later calls re-attach it and notify the adapter, because
			// the models were changed in place.
			if (messageList != null) {
				frameBound.removeAllViews();
				frameBound.addView(messageList, messageParams);
				if (models != null && models.size() != 0) {
					messageAdapter.notifyDataSetChanged();
				}
			}else {
				// The list is wider than the content by 170 scaled units; for example, scale_w 1.5
				// adds 255 px.
				int tab_w = (int)(170 * scale_w);
				messageParams = new RelativeLayout.LayoutParams(width_+tab_w,height_);
				messageParams.topMargin = 0;
				messageParams.leftMargin = 0;
				messageList = new ListView(activity);
				messageList.setBackgroundColor(UIUtils.CN_BG_WHITE);
				
				RelativeLayout headerView = new RelativeLayout(activity);
				// The header is 20 scaled units tall, or 70 when the dashboard is hidden in
				// landscape; for example, scale_h 2 gives 140 px.
				if (!Channel.dashboardIsHide(activity)) {
					headerView.setLayoutParams(new AbsListView.LayoutParams(width_, (int)(20 * scale_h)));
				}else {
					if (isLandscape) {
						headerView.setLayoutParams(new AbsListView.LayoutParams(width_, (int)(70 * scale_h)));
					}else {
						headerView.setLayoutParams(new AbsListView.LayoutParams(width_, (int)(20 * scale_h)));
					}
				}
				// Header and footer are added before setAdapter, which ListView requires on older
				// Android versions.
				messageList.addHeaderView(headerView);
				headerView.setBackgroundColor(UIUtils.CN_BG_WHITE);
				
				RelativeLayout footerView = new RelativeLayout(activity);
				footerView.setLayoutParams(new AbsListView.LayoutParams(width_,(int)(20 * scale_h)));
				footerView.setBackgroundColor(UIUtils.CN_BG_WHITE);
				messageList.addFooterView(footerView);
				
				messageAdapter = new MessageAdapter(activity,handler,models,isLandscape);
				messageList.setAdapter(messageAdapter);
				// Divider and selector use the background white, so rows are separated only by a
				// 2-unit gap and show no press highlight.
				messageList.setDivider(new ColorDrawable(UIUtils.CN_BG_WHITE));
				messageList.setDividerHeight((int)(2 * activity.getHeightScale()));
				messageList.setSelector(new ColorDrawable(UIUtils.CN_BG_WHITE));
				// A transparent cache hint stops a solid colour from showing behind rows while
				// scrolling.
				messageList.setCacheColorHint(0x00000000);
				messageList.setVerticalScrollBarEnabled(false);
				messageList.setHorizontalScrollBarEnabled(false);
				
				frameBound.removeAllViews();
				frameBound.addView(messageList, messageParams);
			}
		}
		
		
	}
	/**
	 * Hides the progress dialog before choosing between the retry screen and the retry dialog.
	 */
	public void dispatchMessageRequestError() {
		handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
		showRetryView();
	}
	

	private void showRetryView() {
		if (models == null || models.size() == 0) {
			// The retry screen is built once and reused on later failures.
			if (retryView != null) {
				frameBound.removeAllViews();
				frameBound.addView(retryView, retryViewParams);
				return;
			}
			int width = 0;
			int height = 0;
			// Landscape uses a 1136×540 design grid and portrait uses 640×1036.
			if (isLandscape) {
				width  = (int) (1136 * scale_w);
			}else {
				width  = (int) (640 * scale_w);
			}
			
			if (isLandscape) {
				height = (int) (540 * scale_h);
			}else {
				height = (int) (1036 * scale_h);
			}
			
			int retry_w = 0;
			int retry_h = 0;
			if (isLandscape) {
				// The button is square, 100 units per side, scaled by scale_h in landscape and by
				// scale_w in portrait.
				retry_w = (int)(100 * scale_h);
				retry_h = retry_w;
			}else {
				retry_w = (int)(100 * scale_w);
				retry_h = retry_w;
			}
			
			int text_w = 0;
			int text_h = 0;
			if (isLandscape) {
				text_w = (int) (1070 * scale_w);
			}else {
				text_w = (int) (640 * scale_w);
			}
			
			if (isLandscape) {
				// The text area ends half a button above the button's centre line, so the text
				// sits just above the button. In portrait with both scales at 1.5: 468×1.5 − 150/2
				// = 702 − 75 = 627.
				text_h = (int) (270 * scale_h - retry_h / 2);
			}else {
				text_h = (int) (468 * scale_h - retry_h / 2);
			}
			
			int word_s = isLandscape?
					(int)(UIUtils.MEDIUM_TEXT_SIZE * scale_h):
					(int)(UIUtils.MEDIUM_TEXT_SIZE * scale_w);
			
			int word_p = isLandscape?
					(int)(  40  * scale_h ): (int) (40 * scale_w);
			
			retryView =  new RelativeLayout(activity);
			retryViewParams = new RelativeLayout.LayoutParams(width, height);
			retryViewParams.leftMargin  = 0;
			retryViewParams.topMargin   = 0;
			
			ImageView retryButton = new ImageView(activity);
			// Three drawable ids go to StatefulView.setbg; the second and third both use the
			// pressed image.
			Integer []resIds = new Integer[3];
			resIds[0] = KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_retry_button");
			resIds[1] = KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_retry_button_pressed");
			resIds[2] = KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_retry_button_pressed");
			StateListDrawable drawable = new StatefulView(activity).setbg(resIds, retry_w, retry_h);
			retryButton.setBackgroundDrawable(drawable);
			
			RelativeLayout.LayoutParams retryButtonParams = new RelativeLayout.LayoutParams(retry_w, retry_h);
			// The margins centre the button on design point (568, 270) in landscape or (320, 468)
			// in portrait. For example, in portrait with scale_w 1.5: 320×1.5 − 75 = 405.
			retryButtonParams.leftMargin = isLandscape?
					(int) (568  * scale_w - retry_w / 2):
						(int) (320  * scale_w - retry_w / 2);
			retryButtonParams.topMargin = isLandscape?
					(int) (270  * scale_h - retry_h / 2):
						(int) (468  * scale_h - retry_h / 2);
					retryView.addView(retryButton,retryButtonParams);
					
			retryText = new TextView(activity);
			retryText.setText(KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error"));
			retryText.setTextSize(TypedValue.COMPLEX_UNIT_PX,word_s);
			retryText.setTextColor(UIUtils.TEXT_COLOR);
			// Bottom gravity plus a bottom padding of word_p places the text 40 scaled units above
			// the top of the button.
			retryText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL );
			retryText.setPadding(0, 0, 0, word_p);
			
			RelativeLayout.LayoutParams retryTextParams = 
					new RelativeLayout.LayoutParams(text_w, text_h);
			retryTextParams.leftMargin = 0;
			retryTextParams.topMargin = 0;
			retryView.addView(retryText, retryTextParams);
			
			frameBound.removeAllViews();
			frameBound.addView(retryView,retryViewParams);
			// A click re-sends the first-page request. The retry screen stays until a successful
			// response redraws through showMessageView.
			retryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getMessageList(0, 10);
				}
			});
		}else {
			
			// Models exist, so the list stays visible and a dialog offers a retry through its
			// second button.
			String button1 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_cancel_text");
			String button2 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_retry_text");
			String retry = KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error");
			
			// Any exception from building or showing the dialog is only printed.
			try {
				new CommonDialog(activity, button1, button2, retry, true) {
					
					@Override
					public void onSecond() {
						getMessageList(0, 10);
						
					}
				}.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 无历史记录
	 */
	private void showNoHistoryView(String text) {
		// Unlike retryView, this view is rebuilt on every call. Its text area uses the same height
		// formula as the retry text.
		int retry_w = 0;
		int retry_h = 0;
		if (isLandscape) {
			retry_w = (int)(100 * scale_h);
			retry_h = retry_w;
		}else {
			retry_w = (int)(100 * scale_w);
			retry_h = retry_w;
		}
		
		int text_w = width_;
		int text_h = 0;
		if (isLandscape) {
			text_h = (int) (270 * scale_h - retry_h / 2);
		}else {
			text_h = (int) (468 * scale_h - retry_h / 2);
		}
		
		int word_s = isLandscape?
				(int)(UIUtils.MEDIUM_TEXT_SIZE * scale_h):
					(int)(UIUtils.MEDIUM_TEXT_SIZE * scale_w);
		
		int word_p = isLandscape?
				(int)(  40  * scale_h ): (int) (40 * scale_w);
		
		noHistoryView =  new RelativeLayout(activity);
		noHistoryViewParams = new RelativeLayout.LayoutParams(width_, height_);
		noHistoryViewParams.leftMargin  = 0;
		noHistoryViewParams.topMargin   = 0;
		
		TextView noHistoryText = new TextView(activity);
		noHistoryText.setText(text);
		noHistoryText.setTextSize(TypedValue.COMPLEX_UNIT_PX,word_s);
		noHistoryText.setTextColor(UIUtils.TEXT_COLOR);
		noHistoryText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL );
		// Padding on both sides keeps long text wrapping inside the full content width.
		noHistoryText.setPadding(word_p, 0, word_p, word_p);
		
		RelativeLayout.LayoutParams noHistoryParams = 
				new RelativeLayout.LayoutParams(text_w, text_h);
		noHistoryParams.leftMargin = 0;
		noHistoryParams.topMargin = 0;
		noHistoryView.addView(noHistoryText, noHistoryParams);
		
		frameBound.removeAllViews();
		frameBound.addView(noHistoryView,noHistoryViewParams);
	}
	
	/**
	 * Every caller asks for page 0 with 10 items.
	 */
	public void getMessageList(int page, int num){
		// Fills the request with device identifiers, app and channel data, and the stored login
		// credentials.
		MessageRequestModel model = new MessageRequestModel();
		
		model.setImei(KNPlatform.getInstance().getDeviceId());
		model.setImsi(KNPlatform.getInstance().getIMSI());
		model.setAndroidId(KNPlatform.getInstance().getAndroidId());
		model.setMac(KNPlatform.getInstance().getMacAddress());
		model.setOsVer(KNPlatform.getInstance().getOsver());
		model.setVer(String.valueOf(KNPlatform.getInstance().getAppVer()));
		model.setAppid(KNPlatform.getInstance().getAppId());
		model.setChcode(KNPlatform.getInstance().getChcode());
		model.setDeviceid(KNPlatform.getInstance().getDeviceId());
		model.setDevicename(KNPlatform.getInstance().getDeviceName());
		// Both values fall back to "" when no login has been stored.
		String uid = PreferenceUtils.loadString(activity, "user_id", "");
		String token = PreferenceUtils.loadString(activity, "login_token", "");
		
		model.setUserId(uid);
		model.setToken(token);
		model.setPage(page);
		model.setNum(num);
		
		// The unchanged-response, success and failure paths each send HIDE_PROGRESS_DIALOG.
		handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);
		KLog.d(TAG,model.toUrl());
		// The queue is obtained with the root activity's application context.
		RequestQueue mQueue = NetworkHelper.getRequestQueue(KNPlatform.getInstance().getRootActivity().getApplicationContext());
	
		Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	dispatchMessageRequestError();
                error.printStackTrace();
            }
        };
        
        // The params map stays empty; all request data travels in the URL from toUrl.
        final Map<String, String> params = new HashMap<String, String>();
      
        
		CustomVolleyRequest request = new CustomVolleyRequest(
				model.toUrl(), 
				params, new Response.Listener<JSONObject>() { 
					@Override 
					public void onResponse(JSONObject response) { 
						// When the text matches the cached JSON exactly, there is nothing new to
						// draw. localMessageResponse is never null here, because the cache load
						// defaults it to "".
						if(localMessageResponse.equals(response.toString())){
							handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
						}else{
							int error = response.optInt("error");
							// Error codes 1 to 19 show the server's msg in a dialog whose callback
							// logs the user out. Zero and any other code fall through to parsing,
							// which returns null for a nonzero code and so leads to retry
							// handling.
							if (error > 0 && error < 20) {
								String msg = response.optString("msg");
								CommonDialog.onErrorCodeWithCallback(activity, msg,new CommonDialog.CommonDialogCallback() {
									
									@Override
									public void callback() {
										LoginController.getInstance().logout(activity, handler);
									}
								}, false);
								
							}else {
								List<MessageModel> models = parseMessageResponse(response);
								if (models == null) {
									dispatchMessageRequestError();
								}else {
									// The new response is cached before the shared list is
									// refilled and redrawn.
									PreferenceUtils.saveString(activity, new MessageRequestModel().getPath(),
											response.toString());
									localMessageResponse = response.toString();
									handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
									KLog.d(TAG, response.toString());
									// Refilling in place keeps the adapter's reference to the same
									// list.
									MessageView.this.models.clear();
									MessageView.this.models.addAll(models);
									showMessageView();
								}
							}
						}
					}
				}, 
				errorListener); 
		mQueue.add(request);
	}
	
	   /**
		 * 消息列表解析
		 * 
		 * @param msg
		 * @return
		 */
		private List<MessageModel> parseMessageResponse(JSONObject msg) {
			// A list is returned only when error is present and 0 and msgs.msg is an array.
			// Otherwise the result is null, which includes a missing key, a JSON exception, or any
			// entry lacking id, title, is_read or publish_time. So one bad entry discards the
			// whole response. An empty array yields an empty list, which showMessageView renders
			// as the no-history text.
			List<MessageModel> models = null;
			try {
				if (msg.has("error") && msg.optInt("error") == 0) {
					if(msg.has("msgs")){
						JSONObject msgs = msg.getJSONObject("msgs");
						if (msgs.has("msg")&&(msgs!=null)&&(!msgs.equals(null))) {
							JSONArray msgArray = msgs.getJSONArray("msg");
							if (msgArray!=null&&!msgArray.equals(null)) {
								models = new ArrayList<MessageModel>();
								for (int i = 0; i < msgArray.length(); i++) {
									JSONObject object = msgArray.getJSONObject(i);
									
									if (object.has("id")&&object.has("title")&&object.has("is_read")&&object.has("publish_time")) {
										MessageModel model = new MessageModel();
										model.setId(object.getString("id"));
										model.setTitle(TextUtils.isEmpty(object.getString("title"))
												?"":object.getString("title"));
										// Only the string "1" counts as read; any other value,
										// such as "0", leaves the message unread.
										model.setIsRead(object.getString("is_read").equals("1"));
										model.setDate(TextUtils.isEmpty(object.getString("publish_time"))
												?"":object.getString("publish_time"));
										models.add(model);
									}else {
										return null;
									}
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return models;
		}

	
	
}
