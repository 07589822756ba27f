/*
 * Builds the dashboard profile screen: a vertical container that can show a warning banner for
 * weak accounts, above a holder that shows either a list of profile rows or a retry view.
 * Construction reads the last cached server response from preferences and parses it into one
 * shared model, then at once sends a network request for fresh data. The fresh response is
 * compared as text with the cached one. When it differs and parses, it replaces the cache and the
 * model, and the row list is refilled with clones of that model. Which rows appear depends on
 * server mode, charge mode, weak-account state, the channel hide setting and two string resources.
 * updateView and updateBalance patch the existing rows in place after edits made elsewhere.
 */
package com.ixnovio.platform.dashboard.profile;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNPlatform;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.channel.Channel;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.dashboard.gamelist.GameListModel;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.TextChecker;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.StatefulView;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileView{
	
	private static final String TAG = "ProfileView";
	private KNPlatformDashboardActivity activity;
	/**
	 * Rows shown by the list. The adapter keeps this same list object, so later refreshes must
	 * change its contents rather than assign a new list.
	 */
	private List<ProfileModel> models;
	/**
	 * Profile data parsed from the server. Every row is a clone of this object, and parsing writes
	 * into it directly.
	 */
	private ProfileModel model;
	private ListView profileItemList;
	/**
	 * Inner holder whose single child is swapped between the profile list and the retry view.
	 */
	private RelativeLayout frameBound_;
	private RelativeLayout.LayoutParams profileListParams;
	private ProfileItemAdapter profileItemAdapter;
	private boolean isLandscape;
	private int width_, height_;
	private float scale_w, scale_h;
	private Handler handler;
	/**
	 * Raw JSON text of the last cached response. It starts as "" when there is no cache, so it is
	 * never null when the response handler compares against it.
	 */
	private String localProfileResponse;
	private TextView retryText;
	private RelativeLayout retryView;
	private RelativeLayout.LayoutParams retryViewParams;
	/**
	 * Read once at construction and used for row selection. parseProfileResponse asks
	 * VariableManager again on its own.
	 */
	private boolean isWeakAccount;
	/**
	 * Outer container returned by getFrameBound; it is null until createView runs.
	 */
	private LinearLayout frameBound;
	/**
	 * Stays -1 until a parse reaches charge_mode; a value of 1 selects the direct-charge row
	 * types.
	 */
	private int chargeMode = -1;
	/**
	 * The eight combinations of server mode, weak account and direct charge. It is used only in
	 * getProfileModels to decide whether the APPS and CHARGE_HISTORY rows appear.
	 */
	public enum TYPE{
		SANDBOX_WEAKACCOUNT_DIRECTCHARGE,
		SANDBOX_WEAKACCOUNT,
		SANDBOX_DIRECTCHARGE,
		SANDBOX,
		PRODUCTION_WEAKACCOUNT_DIRECTCHARGE,
		PRODUCTION_WEAKACCOUNT,
		PRODUCTION_DIRECTCHARGE,
		PRODUCTION,
	}
	private TYPE type;
	
	
	/**
	 * Scale factors and content size are copied from the activity once. initModels starts the
	 * network request here, so the request can be in flight before createView builds any view.
	 */
	public ProfileView(KNPlatformDashboardActivity activity, Handler handler){
		this.activity = activity;
		this.handler = handler;
		this.isLandscape = this.activity.isLandscape();
		this.width_ = this.activity.getContentWidth();
		this.height_ = this.activity.getContentHeight();
		this.scale_w = this.activity.getWidthScale();
		this.scale_h = this.activity.getHeightScale();
		isWeakAccount = VariableManager.getInstance().isWeakAccount();
		this.initModels();
		LYPlatformAnalytics.onEvent(activity, "enter_profile",null);
	}
	
	/**
	 * Returns null if createView has not been called yet.
	 */
	public LinearLayout getFrameBound(){
		return this.frameBound;
	}
	
	/**
	 * For weak accounts the banner takes its wrapped height and the inner holder fills the
	 * remaining space below it. Otherwise the inner holder takes the full content size.
	 * showProfileView then places the list inside the holder.
	 */
	public void createView(){
		frameBound = new LinearLayout(activity);
		frameBound.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);
		frameBound.setLayoutParams(frameBoundParams);
		if(isWeakAccount){
			RelativeLayout.LayoutParams convertViewParams = new RelativeLayout.LayoutParams(width_,RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout convertView = createTipsView();
			frameBound.addView(convertView,convertViewParams);
			frameBound_ = new RelativeLayout(activity);
			RelativeLayout.LayoutParams frameBoundParams_ = new RelativeLayout.LayoutParams(width_, RelativeLayout.LayoutParams.MATCH_PARENT);
			frameBound.addView(frameBound_, frameBoundParams_);
		}else{
			frameBound_ = new RelativeLayout(activity);
			RelativeLayout.LayoutParams frameBoundParams_ = new RelativeLayout.LayoutParams(width_, height_);
			frameBound.addView(frameBound_, frameBoundParams_);
		}
		this.showProfileView();
	}
	
	/**
	 * Warning message for weak account users
	 */
	private RelativeLayout createTipsView(){
		// The icon is square and scales by height in landscape and by width in portrait. For
		// example, a scale of 1.5 gives (int)(29*1.5) = 43 px.
		final int width = this.width_;
		final int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		final int padding = (int)(20*this.scale_w);
		final int image_w = isLandscape ? (int)(29*this.scale_h) : (int)(29*this.scale_w);
		final int image_h = image_w;
		final int image_p = (int)(20*this.scale_w);
		RelativeLayout convertView = new RelativeLayout(this.activity);
		AbsListView.LayoutParams convertParams = new AbsListView.LayoutParams(width, height);
		convertView.setLayoutParams(convertParams);
		convertView.setBackgroundColor(Color.WHITE);
		
		RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(width,height);
		textViewParams.topMargin = 0;
		textViewParams.leftMargin = 0;
		TextView textView = new TextView(this.activity);
		// Text size is in raw pixels, already multiplied by the width scale, so
		// TypedValue.COMPLEX_UNIT_PX keeps the system from scaling it a second time.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(UIUtils.SMALL_TEXT_SIZE*this.scale_w));
		textView.setTextColor(UIUtils.TEXT_SOLID_COLOR);
		// The icon, yellow background and tip text appear only when the channel shows the
		// dashboard.
		if(!Channel.dashboardIsHide(activity)){
			Drawable warningDrawable = KNPlatformResource.getInstance().getDrawable(activity, "k9_login_warn_icon");
			warningDrawable.setBounds(0, 0, image_w, image_h);
			textView.setCompoundDrawables(warningDrawable, null, null, null);
			textView.setCompoundDrawablePadding(image_p);
			textView.setPadding(padding, padding, padding, padding);
			textView.setBackgroundColor(UIUtils.BG_YELLOW);
			textView.setText(KNPlatformResource.getInstance().getString(activity, "k9_dashboard_profile_tips"));
		}else{
			if(isLandscape){
				textView.setPadding(padding, padding, padding, padding);
			}
		}
		convertView.addView(textView,textViewParams);
		return convertView;
	}
	
	/**
	 * init models
	 */
	private void initModels(){
		// loadCache must run before getProfile, so that localProfileResponse holds a string before
		// the response handler compares against it.
		models = new ArrayList<ProfileModel>();
		this.model = new ProfileModel();
		this.loadCache();
		this.getProfile();
	}
	
	/**
	 * load profile cache response for not logout user
	 */
	private void loadCache(){
		ProfileRequestModel requestModel = new ProfileRequestModel();
		// The request path doubles as the preference key, and the response handler saves under the
		// same key.
		localProfileResponse = PreferenceUtils.loadString(activity, requestModel.getPath(), "");
		if(!TextUtils.isEmpty(localProfileResponse)){
			try {
				JSONObject json = new JSONObject(localProfileResponse);
				// On success the parser has written into this.model and returns that same object,
				// so the assignment below keeps the reference it already holds.
				ProfileModel profileResponseModel = this.parseProfileResponse(json);
				if(profileResponseModel != null){
					this.model = profileResponseModel;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * show profile view
	 */
	private void showProfileView(){
		// The first call builds the list. Later calls reattach the existing list, which may have
		// been replaced by the retry view, and refresh the adapter.
		if(this.profileItemList != null){
			frameBound_.removeAllViews();
			frameBound_.addView(this.profileItemList, this.profileListParams);
			if(models == null || models.size() == 0){
				
			}else{
				this.profileItemAdapter.notifyDataSetChanged();
			}
		}else{
			this.profileListParams = new RelativeLayout.LayoutParams(this.width_, this.height_);
			profileListParams.topMargin = 0;
			profileListParams.leftMargin = 0;
			// Rows are built here from the cached model, or from an empty model if there was no
			// usable cache.
			models = this.getProfileModels();
			profileItemList = new ListView(this.activity);
			profileItemList.setBackgroundColor(0x00000000);
			RelativeLayout footerView = new RelativeLayout(activity);
			// The footer adds 20 height-scaled pixels of space below the last row. Its width is
			// 1070 or 640 scaled pixels, depending on orientation.
			AbsListView.LayoutParams footerViewParams = new AbsListView.LayoutParams(isLandscape ? (int)(1070*this.scale_w) : (int)(640*this.scale_w),(int)(20*this.scale_h));
			footerView.setLayoutParams(footerViewParams);
			profileItemList.addFooterView(footerView);
			// The adapter receives the charge mode as it stands at this moment.
			profileItemAdapter = new ProfileItemAdapter(this.activity, handler, models, isLandscape,chargeMode);
			profileItemList.setAdapter(profileItemAdapter);
			profileItemList.setDivider(new ColorDrawable(UIUtils.CN_BG_WHITE));
			// The divider is 5 scaled pixels thick, scaled by height in landscape and by width in
			// portrait.
			profileItemList.setDividerHeight((int)(isLandscape ? 5.0f*this.activity.getHeightScale() : 5.0f*this.activity.getWidthScale()));
			profileItemList.setCacheColorHint(0x00000000);
			profileItemList.setVerticalScrollBarEnabled(false);
			profileItemList.setHorizontalScrollBarEnabled(false);
			
			frameBound_.addView(profileItemList, this.profileListParams);
		}
	}
	
	/**
	 * update profile view
	 */
	public void updateView(String itemName,Intent data){
		// Rows are addressed by fixed index. Indexes 0 to 3 hold PLATFORM_INFO, ACCOUNT, GENDER
		// and BIRTH only when the dashboard is shown. A nickname goes into row 0, the header row.
		if(itemName.equals("Nickname")){
			ProfileModel model = models.get(0);
			String nickname = data.getStringExtra("nickname");
			model.setUserName(nickname);
			profileItemAdapter.notifyDataSetChanged();
		}else if(itemName.equals("Account")){
			ProfileModel model = models.get(1);
			String account = data.getStringExtra("account");
			// The account arrives URL-encoded and is decoded with Uri.decode, the same way the
			// parser decodes it.
			model.setAccount(android.net.Uri.decode(account));
			profileItemAdapter.notifyDataSetChanged();
		}else if(itemName.equals("Gender")){
			ProfileModel model = models.get(2);
			int gender = data.getIntExtra("gender", 0);
			String sex = "";
			// Same mapping as the parser: 1 is male, 2 is female, and 0 or any other value is
			// "other".
			switch(gender){
			case 0:
				sex = KNPlatformResource.getInstance().getString(activity, "k9_info_upload_profile_other");
				break;
			case 1:
				sex = KNPlatformResource.getInstance().getString(activity, "k9_info_upload_profile_male");
				break;
			case 2:
				sex = KNPlatformResource.getInstance().getString(activity, "k9_info_upload_profile_female");
			break;
			default:
				sex = KNPlatformResource.getInstance().getString(activity, "k9_info_upload_profile_other");
				break;
			}
			model.setGender(sex);
			model.setSex(gender);
			// The gender is also copied to the header row, since each row is a separate clone.
			models.get(0).setGender(sex);
			profileItemAdapter.notifyDataSetChanged();
		}else if(itemName.equals("Birthday")){
			ProfileModel model = models.get(3);
			String month,day,birthday;
			// Single-digit parts are zero-padded to give MM/DD/YYYY, the format the parser
			// produces. For example month 3, day 12 and year 1990 give "03/12/1990".
			if(String.valueOf(data.getIntExtra("month", 0)).length() == 1){
				month = "0"+data.getIntExtra("month", 0);
			}else{
				month = ""+data.getIntExtra("month", 0);
			}
			if(String.valueOf(data.getIntExtra("day", 0)).length() == 1){
				day = "0" + data.getIntExtra("day", 0)+ "";
			}else{
				day =""+data.getIntExtra("day", 0);
			}
			birthday =month+"/"+day+"/"+data.getIntExtra("year", 0);
			model.setBirth(birthday);
			profileItemAdapter.notifyDataSetChanged();
		}
		
	
	}
	
	/**
	 * dispatch profile request error
	 */
	private void dispatchProfileRequestError(){
		// The progress dialog is hidden first. With no rows there is nothing to keep on screen, so
		// the retry view replaces it. If rows are already shown, a dialog offers to retry instead.
		handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
		if(models == null || models.size() == 0){
			this.showRetryView();
		}else{
			String button1 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_cancel_text");
			String button2 = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_retry_text");
			String retry = KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error");
			try{
				CommonDialog dialog = new CommonDialog(activity, button1, button2, retry, true){
					@Override
					public void onSecond() {
						// The second button sends the request again.
						getProfile();
					}
				};
				dialog.show();
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * show the retry view
	 */
	private void showRetryView(){
		// The retry view is built once and cached; later calls only put it back into the holder.
		if(this.retryView != null){
			frameBound_.removeAllViews();
			frameBound_.addView(this.retryView,this.retryViewParams);
		}else{
			// The button is a square of 100 scaled pixels. Its top is 270 (landscape) or 468
			// (portrait) height-scaled pixels minus half its size, so it is centred on that line.
			// For example, landscape at scale 1.0 gives a top of 220.
			final int retry_w = this.isLandscape ? (int)(100*this.scale_h) : (int)(100*this.scale_w);
			final int retry_h = retry_w;
			final int text_w = this.width_;
			// The text height equals the button's top offset. Its bottom gravity therefore places
			// the message just above the button.
			final int text_h = this.isLandscape ? (int)(270*this.scale_h - retry_h/2) : (int)(468*this.scale_h - retry_h/2);
			final int word_s = this.isLandscape ? (int)(UIUtils.MEDIUM_TEXT_SIZE*this.scale_h) : (int)(UIUtils.MEDIUM_TEXT_SIZE*this.scale_w);
			final int word_p = this.isLandscape ? (int)(40*this.scale_h) : (int)(40*this.scale_w);
			this.retryView = new RelativeLayout(this.activity);
			this.retryViewParams = new RelativeLayout.LayoutParams(this.width_,this.height_);
			this.retryViewParams.leftMargin = 0;
			this.retryViewParams.topMargin = 0;
			ImageView retryButton = new ImageView(this.activity);
			// The state drawable gets the normal image first and the pressed image in both
			// remaining slots.
			Integer[] resIds = new Integer[3];
			resIds[0] = KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_retry_button");
			resIds[1] = KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_retry_button_pressed");
			resIds[2] = KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_retry_button_pressed");
			StatefulView st = new StatefulView(this.activity);
			StateListDrawable drawable = st.setbg(resIds, retry_w, retry_h);
			retryButton.setBackgroundDrawable(drawable);
			RelativeLayout.LayoutParams retryButtonParams = new RelativeLayout.LayoutParams(retry_w,retry_h);
			retryButtonParams.leftMargin = (int)((this.width_-retry_w)/2.0f);
			retryButtonParams.topMargin = this.isLandscape ? (int) (270 * this.scale_h - retry_h / 2) :(int) (468 * this.scale_h - retry_h / 2);
			this.retryView.addView(retryButton, retryButtonParams);
			
			this.retryText = new TextView(this.activity);
			this.retryText.setText(KNPlatformResource.getInstance().getString(activity, "k9_retry_by_network_error"));
			this.retryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
			this.retryText.setTextColor(UIUtils.TEXT_COLOR);
			this.retryText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			this.retryText.setPadding(word_p, 0,word_p, word_p);
			RelativeLayout.LayoutParams retryTextParams = new RelativeLayout.LayoutParams(text_w,text_h);
			retryTextParams.leftMargin = 0;
			retryTextParams.topMargin = 0;
			this.retryView.addView(this.retryText,retryTextParams);
			frameBound_.removeAllViews();
			frameBound_.addView(this.retryView,this.retryViewParams);
			
			retryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Tapping the button sends the request again; a failure calls
					// dispatchProfileRequestError.
					getProfile();
				}
			});
		}
	}
	
	/**
	 * get profile
	 */
	public void getProfile(){
		// The request carries device and app identifiers and the stored user id and token. The
		// user id and token are empty strings when nothing is stored.
		ProfileRequestModel model = new ProfileRequestModel();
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
		String uid = PreferenceUtils.loadString(activity, "user_id", "");
		String token = PreferenceUtils.loadString(activity, "login_token", "");
		model.setUserid(uid);
		model.setToken(token);

		// Every success or error path below sends HIDE_PROGRESS_DIALOG, except the path for error
		// codes 1 to 19.
		this.handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);
		KLog.d(TAG, model.toUrl());

		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity
				.getApplicationContext());
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				dispatchProfileRequestError();
				KLog.w(TAG, error.toString());
			}
		};
		// No extra parameters are sent; everything travels in the URL built by toUrl.
		Map<String, String> params = new HashMap<String, String>();
		CustomVolleyRequest jsObjRequest = new CustomVolleyRequest(
				model.toUrl(),
				params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						KLog.d(TAG, response.toString());
						// Text identical to the cache means the shown rows already reflect this
						// data, so only the progress dialog is hidden.
						if(!localProfileResponse.equals(response.toString())){
							int error = response.optInt("error");
							// Codes 1 to 19 show the server message, and its callback logs the
							// user out. For example, error 5 leads to logout, while 0, 20 or
							// above, and negative codes go on to parsing.
							if(error > 0 && error < 20){
								String msg = response.optString("msg");
								CommonDialog.CommonDialogCallback callback = new CommonDialog.CommonDialogCallback(){
									@Override
									public void callback() {
										LoginController controller = LoginController.getInstance();
										controller.logout(ProfileView.this.activity, ProfileView.this.handler);
									}};
									CommonDialog.onErrorCodeWithCallback(activity, msg, callback,false);
							}else{
								// The parser requires error 0, so any other code that reaches here
								// makes it return null and is handled as a request error.
								ProfileModel model = parseProfileResponse(response);
								if(model == null){
									dispatchProfileRequestError();
								}else{
									ProfileRequestModel requestModel = new ProfileRequestModel();
									// The cache is saved only after a successful parse, so a later
									// start can show this data before the network answers.
									PreferenceUtils.saveString(activity, requestModel.getPath(), response.toString());
									localProfileResponse = response.toString();
									handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
									ProfileView.this.model = model;
									List<ProfileModel> models = ProfileView.this.getProfileModels();
									// The shared list is cleared and refilled instead of
									// reassigned, so the adapter keeps pointing at the current
									// rows.
									ProfileView.this.models.clear();
									ProfileView.this.models.addAll(models);
									ProfileView.this.showProfileView();
								}
							}
						}else{
							handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
						}
					}
				}, errorListener);
		mQueue.add(jsObjRequest);
	}
	
	/**
	 * parse profile response
	 */
	private ProfileModel parseProfileResponse(JSONObject json){
		// Requires error 0, charge_mode, and a user object with user_id. It writes into this.model
		// itself, not a copy, and into VariableManager. It returns that object or null, and fields
		// written before a null return stay set.
		try{
			if(!json.has("error") || json.optInt("error") != 0){
				return null;
			}
			ProfileModel model = this.model;
			if(!json.has("charge_mode")){
				return null;
			}else{
				// chargeMode is updated even if the parse later returns null.
				chargeMode = json.getInt("charge_mode");
			}
			//check msg_num 
			if(!json.has("msg_num")){
				// A missing msg_num resets the count to 0 in both the model and VariableManager.
				model.setMsgNum(0);
				VariableManager.getInstance().setMsgNum(0L);
			}else{
				int msg_num = json.getInt("msg_num");
				model.setMsgNum(msg_num);
				VariableManager.getInstance().setMsgNum(msg_num);
			}
			//check cs num 
			if(!json.has("cs_num")){
				model.setCsNum(0);
				VariableManager.getInstance().setCsNum(0L);
			}else{
				int cs_num = json.getInt("cs_num");
				model.setCsNum(cs_num);
				VariableManager.getInstance().setCsNum(cs_num);
			}
			//check balance 
			if(!json.has("balance")){
				// A missing balance is shown as 0.
				model.setBalance(0L);
			}else{
				model.setBalance(json.optLong("balance"));
			}
			if(!json.has("user")){
				return null;
			}else{
				JSONObject user = json.getJSONObject("user");
				if(!user.has("user_id")){
					return null;
				}else{
					String user_id = user.getString("user_id");
					model.setUserId(TextChecker.isNull(user_id) ? "" : user_id);
					// getString throws when birthday is missing, and the catch below turns that
					// into null. The same holds for thumb, nickname, sex and account or email.
					String birthday = user.getString("birthday");
					if(!TextChecker.isNull(birthday)){
						// A value such as "1990-03-12" splits into three parts and becomes
						// "03/12/1990". Any other shape gives an empty birth date.
						String[] dateArray = birthday.split("-");
						if(dateArray == null || dateArray.length != 3){
							model.setBirth("");
						}else{
							String date = dateArray[1]+"/"+dateArray[2]+"/"+dateArray[0];
							model.setBirth(date);
						}
					}else{
						model.setBirth("");
					}
					String thumb = user.getString("thumb");
					model.setThumb(thumb);
					// The thumbnail URL is also saved to preferences under "thumb", even if
					// parsing fails further on.
					PreferenceUtils.saveString(activity, "thumb", thumb);
					String nickname = user.getString("nickname");
					model.setUserName(TextChecker.isNull(nickname) ? "" : android.net.Uri.decode(nickname));
					String account = "";
					// Weak accounts show the account field; other users show their email.
					if(VariableManager.getInstance().isWeakAccount()){
						account = user.getString("account");
					}else{
						account = user.getString("email");
					}
					String party_id = user.optString("party_id");
					if(!TextUtils.isEmpty(party_id)){
						VariableManager.getInstance().setPid(party_id);
					}
					if(user.has("user_state")){
						int user_stat = Integer.parseInt(user.optString("user_state"));
						VariableManager.getInstance().setUserStat(user_stat);
					}
					model.setAccount(TextChecker.isNull(account) ? "" : android.net.Uri.decode(account));
					String sexString = user.getString("sex");
					int sex = TextChecker.isNull(sexString) ? 0 : Integer.valueOf(sexString);
					model.setSex(sex);
					// 1 maps to male and 2 to female; 0 and every other value map to "other".
					switch(sex){
					case 1:
						model.setGender(KNPlatformResource.getInstance().getString(activity, "k9_info_upload_profile_male"));
						break;
					case 2:
						model.setGender(KNPlatformResource.getInstance().getString(activity, "k9_info_upload_profile_female"));
						break;
					default:
					model.setGender(KNPlatformResource.getInstance().getString(activity, "k9_info_upload_profile_other"));
					break;
					}
					// getJSONObject throws when played_games is missing, so the whole parse
					// returns null. A games array that is present but empty returns the model with
					// its previous game list left in place.
					JSONObject played_games = json.getJSONObject("played_games");
					if(played_games == null || played_games.equals(null)){
						return this.model;
					}
					JSONArray games = played_games.getJSONArray("games");
					if(games == null || games.equals(null) || games.length() == 0){
						return this.model;
					}
					List<GameListModel> games_ = new ArrayList<GameListModel>();
					for(int i = 0 ; i < games.length(); i++){
						JSONObject obj = games.getJSONObject(i);
						GameListModel model_ = new GameListModel();
						// A single game entry without icon, app_id or name discards the whole
						// response.
						if(!obj.has("icon") || !obj.has("app_id") || !obj.has("name")){
							return null;
						}
						model_.setUrl(obj.getString("icon"));
						model_.setAppId(obj.getString("app_id"));
						model_.setAppName(obj.getString("name"));
						games_.add(model_);
					}
					model.setModels(games_);
					return this.model;
				}
			}
		 }catch(JSONException e){
			 e.printStackTrace();
			 return null;
		 }
	}
	
	/**
	 * get profile item model from model
	 */
	private ProfileModel getModel(ProfileModel.PROFILE_ITEM item){
		// Each row is an independent clone carrying its item kind and label. Later edits to a row
		// therefore do not reach this.model.
		ProfileModel model_ = this.model.clone();
		model_.setItem(item);
		switch(item){
		case PLATFORM_INFO:
			model_.setItemName("");
			break;
		case ACCOUNT:
			model_.setItemName(KNPlatformResource.getInstance().getString(activity, "k9_dashbaord_profile_account"));
			break;
		case GENDER:
			model_.setItemName(KNPlatformResource.getInstance().getString(activity, "k9_dashbaord_profile_gender"));
			break;
		case BIRTH:
			model_.setItemName(KNPlatformResource.getInstance().getString(activity, "k9_dashbaord_profile_birthday"));
			break;
		case APPS:
			// This label is a fixed literal, not a localized resource.
			model_.setItemName("Apps");
			break;
		case CHARGE_HISTORY:
			model_.setItemName(KNPlatformResource.getInstance().getString(activity, "k9_dashbaord_profile_charge_history"));
			break;
		case NOTIFICATION:
			model_.setItemName(KNPlatformResource.getInstance().getString(activity, "k9_dashbaord_profile_notification"));
			break;
		case CSCHAT:
			model_.setItemName(KNPlatformResource.getInstance().getString(activity, "k9_dashbaord_profile_custom_service"));
			break;
		case PASSWORD:
			model_.setItemName(KNPlatformResource.getInstance().getString(activity, "k9_dashbaord_profile_password"));
			break;
		case LOGOUT:
			model_.setItemName(KNPlatformResource.getInstance().getString(activity, "k9_dashbaord_profile_logout"));
			break;
		case MORE_GAMES:
			model_.setItemName(KNPlatformResource.getInstance().getString(activity, "k9_channel_more_games"));
			break;
		default:
			break;
		}
		return model_;
	}
	
	/**
	 * get profile models by model and type
	 */
	public List<ProfileModel> getProfileModels(){
		// The type combines server mode, charge mode and weak-account state. For example,
		// production with charge_mode 1 for a regular account gives PRODUCTION_DIRECTCHARGE: APPS
		// is shown and CHARGE_HISTORY is not.
		if(KNPlatform.getInstance().getConfiguration().getServerMode() == KNInitConfiguration.KNPlatformServerMode.PRODUCTION){
			if(chargeMode == 1){
				if(isWeakAccount){
					type = TYPE.PRODUCTION_WEAKACCOUNT_DIRECTCHARGE;
				}else{
					type = TYPE.PRODUCTION_DIRECTCHARGE;
				}
			}else{
				if(isWeakAccount){
					type = TYPE.PRODUCTION_WEAKACCOUNT;
				}else{
					type = TYPE.PRODUCTION;
				}
			}
		}else{
			if(chargeMode == 1){//sandbox 充值模式
				if(isWeakAccount){
					type = TYPE.SANDBOX_WEAKACCOUNT_DIRECTCHARGE;
				}else{
					type = TYPE.SANDBOX_DIRECTCHARGE;
				}
			}else{
				if(isWeakAccount){
					type = TYPE.SANDBOX_WEAKACCOUNT;
				}else{
					type = TYPE.SANDBOX;
				}
			}
		}
		
		// The list is always new. Callers either hand it to the adapter or copy it into the shared
		// list.
		List<ProfileModel> models = new ArrayList<ProfileModel>();

		// With the dashboard shown, the order is platform info, account, gender and birth first.
		// updateView depends on these indexes 0 to 3.
		if(!Channel.dashboardIsHide(activity)){
			//--//add platform info
			models.add(getModel(ProfileModel.PROFILE_ITEM.PLATFORM_INFO));
			//--//add account
			models.add(getModel(ProfileModel.PROFILE_ITEM.ACCOUNT));
			//--//add gender
			models.add(getModel(ProfileModel.PROFILE_ITEM.GENDER));
			//--//add birth
			models.add(getModel(ProfileModel.PROFILE_ITEM.BIRTH));
			//--//add apps;
			if(this.type == TYPE.PRODUCTION || this.type == TYPE.PRODUCTION_WEAKACCOUNT || this.type == TYPE.PRODUCTION_DIRECTCHARGE || this.type == TYPE.PRODUCTION_WEAKACCOUNT_DIRECTCHARGE){
				models.add(getModel(ProfileModel.PROFILE_ITEM.APPS));
			}
			// Charge history appears only in production when charge_mode is not 1.
			if(this.type == TYPE.PRODUCTION || this.type == TYPE.PRODUCTION_WEAKACCOUNT){//--//add charge history
				models.add(getModel(ProfileModel.PROFILE_ITEM.CHARGE_HISTORY));
			}
			
			models.add(getModel(ProfileModel.PROFILE_ITEM.NOTIFICATION));
			//--//add cs
			models.add(getModel(ProfileModel.PROFILE_ITEM.CSCHAT));
			//--//add password
			models.add(getModel(ProfileModel.PROFILE_ITEM.PASSWORD));
			// getIdentifier returns 0 when the resource is absent, so MORE_GAMES is added only
			// when k9_show_more_games exists and equals "1".
			int id_=this.activity.getResources().getIdentifier("k9_show_more_games", "string", this.activity.getPackageName());
			if(id_>0 && this.activity.getResources().getString(id_).equals("1")){
				models.add(getModel(ProfileModel.PROFILE_ITEM.MORE_GAMES));
			}

			// Logout is added unless k9_hide_logout exists and equals "1".
			int id=this.activity.getResources().getIdentifier("k9_hide_logout", "string", this.activity.getPackageName());
			if(id<=0 || !this.activity.getResources().getString(id).equals("1"))
			{
				models.add(getModel(ProfileModel.PROFILE_ITEM.LOGOUT));
			}
		}else{
			// With the dashboard hidden, only notification, customer service and the optional
			// more-games and logout rows appear. This is always at least two rows.
			models.add(getModel(ProfileModel.PROFILE_ITEM.NOTIFICATION));
			models.add(getModel(ProfileModel.PROFILE_ITEM.CSCHAT));
			int id_=this.activity.getResources().getIdentifier("k9_show_more_games", "string", this.activity.getPackageName());
			if(id_>0 && this.activity.getResources().getString(id_).equals("1")){
				models.add(getModel(ProfileModel.PROFILE_ITEM.MORE_GAMES));
			}
			
			int id=this.activity.getResources().getIdentifier("k9_hide_logout", "string", this.activity.getPackageName());
			if(id<=0 || !this.activity.getResources().getString(id).equals("1"))
			{
				models.add(getModel(ProfileModel.PROFILE_ITEM.LOGOUT));
			}
		}

		return models;
	}
	
	/**
	 * update balances when trying to refresh balance
	 */
	public void updateBalance(long balance){
		// Every row is a separate clone, so each one needs the new balance. this.model is not
		// changed. This requires createView to have built the adapter.
		for(ProfileModel model : models){
			model.setBalance(balance);
		}
		profileItemAdapter.notifyDataSetChanged();
	}
}
