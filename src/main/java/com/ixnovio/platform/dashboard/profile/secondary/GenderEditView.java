/*
 * Builds the dashboard page for changing the user's gender and sends the choice to the server.
 * createView must run first. It lays out a title image, a rounded container with a radio group
 * preselected from the constructor's gender and a tips line, and a save button along the bottom.
 * Pressing save calls resetGender, which reads the selected index from the radio group and sends
 * it with device and login data through a Volley request queue. On success the new value goes to
 * the profile view and the dashboard returns there, with a progress dialog shown and hidden
 * through messages on the shared handler.
 */
package com.ixnovio.platform.dashboard.profile.secondary;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovio.platform.KNPlatform;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.CommonDialog.CommonDialogCallback;
import com.ixnovio.platform.helper.ui.CustomRadioGroup;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GenderEditView {
	
	private KNPlatformDashboardActivity activity;
	private Handler handler;
	private boolean isLandscape;
	private int width_,height_;
	private float scale_w,scale_h;
	private RelativeLayout frameBound;
	
	private CustomRadioGroup group;
	/**
	 * Initial selection passed by the caller; the value actually sent is read from the radio group
	 * at save time.
	 */
	private int gender;
	private RelativeLayout hint;
	
	private final static String TAG = "CNGenderEditView";
	
	
	public GenderEditView(KNPlatformDashboardActivity activity,Handler handler,int gender){
		this.activity = activity;
		this.handler = handler;
		this.gender = gender;
		this.isLandscape = activity.isLandscape();
		this.width_ = activity.getContentWidth();
		this.height_ = activity.getContentHeight();
		this.scale_w = activity.getWidthScale();
		this.scale_h = activity.getHeightScale();
	}
	
	public RelativeLayout getFrameBound(){
		return frameBound;
	}
	
	public void createView(){
		frameBound = new RelativeLayout(activity);
		RelativeLayout.LayoutParams frameBoundParams = new RelativeLayout.LayoutParams(width_,height_);
		frameBound.setLayoutParams(frameBoundParams);
		
		buildGenderView();
	}
	
	private void buildGenderView(){
		activity.getBackView().setVisibility(View.VISIBLE);
		
		// Title width uses scale_h like its height, so the image keeps its proportions whatever
		// the horizontal scale.
		int title_w = (int)(121 * scale_h);
		int title_h = (int)(32 * scale_h);
		
		int container_w = (int)(width_ - 40 * scale_w);
		// The 205 scaled units left out cover the 80-unit top margin above the container and the
		// save button area below it.
		int container_h = (height_ - (int)(205 * scale_h));
		
		
		int done_w = (int) (width_- 40 * scale_w);
		int done_h = (int)(100 * scale_h);
		
		int radio_w = container_w;
		int radio_h = (int)(80 * scale_h);
		
		int hint_w = container_w;
		int hint_h = (int)(120 * scale_h);
		
		// The icon is square, scaled by the height factor in landscape and by the width factor in
		// portrait.
		int hint_image_w = isLandscape ? (int)(30 * scale_h) : (int)(30 * scale_w);
		int hint_image_h = hint_image_w;
		
		int hint_image_p = (int)(10 * scale_w);
		
		// Computed in pixels and applied with COMPLEX_UNIT_PX, so the text size follows scale_h
		// and gets no further density scaling.
		int error_px = (int)(UIUtils.SMALL_TEXT_SIZE * scale_h);
				
		/**
		 * create the container
		 */
		RelativeLayout container = new RelativeLayout(activity);
		container.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true, isLandscape ? 5f * scale_h : 5f * scale_w,UIUtils.CN_BG_GRAY , UIUtils.CN_BG_GRAY, 1));
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(container_w,container_h);
		// Starts 80 scaled units down, below the title, which sits at 24 with a height of 32.
		containerParams.topMargin = (int)(80 * scale_h);
		containerParams.leftMargin = (int)(20 * scale_w);
		
		//title
		ImageView title = new ImageView(activity);
		title.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_change_gender"));
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(title_w,title_h);
		titleParams.topMargin = (int)(24 * scale_h);
		titleParams.leftMargin = (int)(40 * scale_w);	
		frameBound.addView(title,titleParams);
		
		
		/**
		 * add gender option
		 * */
		RelativeLayout.LayoutParams groupParams = new RelativeLayout.LayoutParams(radio_w,radio_h);
		groupParams.leftMargin = (int) (20 * scale_w);
		groupParams.topMargin = (int)(20 * scale_h);
		group = new CustomRadioGroup(activity,radio_w,radio_h,false);
		if(gender != 0)
			group.setCheckedButton(gender);
		else
			group.setCheckedButton(0);
		
		container.addView(group,groupParams);
		
		/**
		 * add hint
		 */
		hint = new RelativeLayout(activity);
		RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(hint_w,hint_h);
		hintParams.topMargin =(int) (120 * scale_h);
		hintParams.leftMargin = (int) (20 * scale_w);
		
		RelativeLayout.LayoutParams hintImageParams = new RelativeLayout.LayoutParams(hint_image_w,hint_image_h);
		hintImageParams.leftMargin = hint_image_p;
		hintImageParams.topMargin = 0;
		

		
		ImageView hintImage = new ImageView(activity);
		hintImage.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_login_tips_icon"));
		hint.addView(hintImage,hintImageParams);
		TextView tipsTextView = new TextView(activity);
		tipsTextView.setText(KNPlatformResource.getInstance().getString(activity,"k9_reset_gender_tips_text"));
		tipsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,error_px);
		tipsTextView.setGravity(Gravity.TOP|Gravity.LEFT);
		tipsTextView.setBackgroundColor(Color.TRANSPARENT);

		// The text sits 20 scaled units to the right of the icon: with scale_w 1 and a 30-pixel
		// icon, the icon spans 10 to 40 and the text starts at 60.
		RelativeLayout.LayoutParams tipsTextParams = new RelativeLayout.LayoutParams((int) (hint_w - hint_image_w - 20 * scale_w),hint_h);
		tipsTextParams.leftMargin = (int)(30 * scale_w + hint_image_w);
		tipsTextParams.topMargin = 0;
		
		hint.addView(tipsTextView,tipsTextParams);
		container.addView(hint,hintParams);
		
		/**
		 * add done button
		 */
		RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams(done_w,done_h);
		doneParams.leftMargin = (int) (20 * scale_w);
		// A button 100 tall placed at height_ - 120 ends 20 scaled units above the bottom of the
		// frame.
		doneParams.topMargin = (int) (height_ - 120 * scale_h);
		
		// The button has no text; its label comes from the orientation-specific background
		// drawable.
		TextView done = new TextView(activity);
		done.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity, isLandscape ?"k9_dashboard_save_button_landscape" : "k9_dashboard_save_button"));
		done.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				resetGender();
			}		
		});
		
		frameBound.addView(container,containerParams);
		frameBound.addView(done,doneParams);
		
		
		// Back returns to the profile view without saving.
		activity.getBackView().setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				activity.setToProfileView();
			}
		});
		
	}
	
	/**
	 * Sends the selected gender to the server. The uid and token come from saved preferences under
	 * user_id and login_token, and are empty when absent. The progress dialog is requested before
	 * the request is queued, and both the error and the success callbacks hide it first.
	 */
	public void resetGender(){
		GenderEditModel model = new GenderEditModel();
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
		
    	String uid = PreferenceUtils.loadString(activity, "user_id","");
		String token = PreferenceUtils.loadString(activity, "login_token","");
		// getIndex is read at click time, so the server receives the current selection rather than
		// the constructor's gender.
		model.setSex(group.getIndex());
		model.setUid(uid);
		model.setToken(token);
		
		handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);
		
		KLog.d(TAG,model.toUrl());
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		Response.ErrorListener errorListener = new ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
				// Network failures show a generic request error dialog and leave the page open.
				CommonDialog.onRequsetError(activity);
				error.printStackTrace();
			}
			
		};
		
		// The params map is empty; all values travel in the URL built by the model.
		Map<String,String> params = new HashMap<String,String>();
		CustomVolleyRequest request = new CustomVolleyRequest(model.toUrl(),params, new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
				KLog.d(TAG,response.toString());
				// A reply without an error field is treated as a server error.
				if(response.has("error")){
					// optInt yields 0 for a value that is not a number, which lands in the success
					// case below.
					int error = response.optInt("error");
					// Codes 1 to 19 show the server message and log the user out once the dialog's
					// callback runs; for example, error 5 logs out, while error 20 or -1 only
					// shows the message.
					if(error > 0 && error < 20){
						String msg = response.optString("msg");
						CommonDialog.onErrorCodeWithCallback(activity,msg,new CommonDialogCallback(){
							@Override
							public void callback() {
								LoginController.getInstance().logout(activity, handler);
							}					
						},false);
					}else{
						String message = response.optString("msg");
						switch(error){
						case 0:
							LYPlatformAnalytics.onEvent(activity, "update_gender", null);
							String thumb = response.optString("thumb");
							// The thumb is saved only when non-empty, so an existing saved value
							// is not cleared.
							if(!TextUtils.isEmpty(thumb)){
								PreferenceUtils.saveString(activity, "thumb", thumb);
							}
							Intent data = new Intent();
							// The new sex goes to the profile view's Gender update in an Intent
							// under the gender extra, before the dashboard switches back to the
							// profile view and redraws it.
							data.putExtra("gender", model.getSex());
							activity.cnProfileView.updateView("Gender", data);
							activity.setToProfileView();
							activity.cnProfileView.getFrameBound().invalidate();
							break;
						default:
							// Any other code shows the server message, or an empty string when msg
							// is missing.
							CommonDialog.onErrorCode(activity,TextUtils.isEmpty(message) ? "" : message);
						}
					}
				}else
					CommonDialog.onServerError(activity);
			}
			
		},errorListener);
		
		mQueue.add(request);
	}
}
