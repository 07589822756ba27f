/*
 * Builds the customer service page of the dashboard: a rounded container holding two side-by-side
 * tabs, FAQ and support, with one content area below them that shows either a FAQ web page or a
 * chat view. The constructor copies orientation, content size and scale factors from the activity,
 * and createView must run before getFrameBound returns anything but null. setToFaq and
 * setToSupport each create their content view on first use, keep it, and swap it in and out of the
 * shared container, so switching tabs reuses the same WebView and chat view. An unread-count badge
 * on the support tab is hidden whenever the support tab is opened.
 */
package com.ixnovio.platform.dashboard.profile.secondary;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixnovio.platform.api.dashboard.Dashboard;
import com.ixnovio.platform.channel.Channel;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.dashboard.profile.secondary.cschat.CsChatView;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;

public class CustomServiceView {
	private KNPlatformDashboardActivity activity;
	private Handler handler;
	private boolean isLandscape;
	private int width_,height_;
	private float scale_w,scale_h;
	private RelativeLayout frameBound;
	private RelativeLayout container ;
	private RelativeLayout faqTab;
	private RelativeLayout supportTab;
	private RelativeLayout badge;
	private RelativeLayout.LayoutParams contentParams,progressParams;

	private WebView faq;
	private CsChatView support;
	private ProgressBar mProgressBar;
	
	/**
	 * Unread count that picks the badge drawable; it is only read while the tabs are built, so a
	 * later change to the count needs a new instance.
	 */
	private long csNum;
	
	private static final String TAG = "CustomServiceView";
	
	/**
	 * Layout values are read once here; if the activity's orientation or content size changes,
	 * this instance keeps the old values.
	 */
	public CustomServiceView(KNPlatformDashboardActivity activity,Handler handler,long csNum){
		this.activity = activity;
		this.handler = handler;
		this.csNum = csNum;
		KLog.d(TAG,"csnum: " + csNum);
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
		// Width is fixed to the activity's content width, while the height follows the parent.
		RelativeLayout.LayoutParams frameBoundParams = new RelativeLayout.LayoutParams(width_,RelativeLayout.LayoutParams.MATCH_PARENT);
		frameBound.setLayoutParams(frameBoundParams);
		
		addTabs();
	}
	
	private void addTabs(){
		// The back arrow returns to the profile view; setToFaq and setToSupport register the same
		// listener again each time a tab is shown.
		activity.getBackView().setVisibility(View.VISIBLE);
		activity.getBackView().setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				activity.setToProfileView();
			}
		});
		
		// The 40-unit inset leaves a 20-unit gutter on each side, matching the container's left
		// margin; with width_ 1000 and scale_w 1, the container is 960 wide and starts at x = 20.
		int align_space = (int)(40 * scale_w);
		int container_w = (width_ - align_space);
		int container_h = (height_ - (int)(40 * scale_h));
		
		// Both tabs get this width, and the support tab starts where the FAQ tab ends; in
		// landscape with scale_w 1 a tab is 415 wide, or 500 when the channel check below finds
		// the dashboard hidden.
		int tab_w = isLandscape ? (int)(415 * scale_w) : (int)(280 * scale_w);
		
		if(Channel.dashboardIsHide(activity) && isLandscape)
			tab_w = (int)(tab_w + 85*scale_w);
		
		int tab_h = (int)(62 * scale_h);
		
		int content_w = (width_ - align_space);
		// Content fills the container under the tab strip: with height_ 700 and scale_h 1 this is
		// 700 - 40 - 62 = 598.
		int content_h = (height_ - (int)(40 * scale_h) - tab_h);
		
		int progress_w = (width_ - align_space);
		int progress_h = (int)(5*scale_h);
		
		int badge_w = (int)(23 * scale_w);
		int badge_h = badge_w;
		
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(container_w,container_h);

		/**
		 * the content bound frame
		 */
		containerParams.leftMargin = (int)(20 * scale_w);
		// The larger top margin of 70 applies only when the dashboard is hidden and the screen is
		// landscape; every other case uses 20.
		if(!Channel.dashboardIsHide(activity))
			containerParams.topMargin = (int)(20 * scale_h);
		else if(isLandscape)
			containerParams.topMargin = (int)(70 * scale_h);
		else
			containerParams.topMargin = (int)(20 * scale_h);
		
		container = new RelativeLayout(activity);
		container.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true, 5f, UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, 1));

		/**
		 * set faq tab
		 */
		RelativeLayout.LayoutParams faqParams = new RelativeLayout.LayoutParams(tab_w,tab_h);
		faqParams.leftMargin = 0;
		faqParams.topMargin = 0;
		faqTab = new RelativeLayout(activity);
		
		/**
		 * set support tab
		 */
		RelativeLayout.LayoutParams supportParams = new RelativeLayout.LayoutParams(tab_w,tab_h);
		// Offset by one tab width so the two tabs sit in a row without overlapping.
		supportParams.leftMargin = tab_w;
		supportParams.topMargin = 0;
		supportTab = new RelativeLayout(activity);
		/**
		 * set cs badge
		 */
		RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(badge_w,badge_h);
		// Badge margins are relative to the support tab it is added to, not to the container.
		badgeParams.leftMargin = isLandscape ? (int) (270 * scale_w) : (int) (200 * scale_w);
		badgeParams.topMargin = (int) (8 * scale_h);
		
		badge = new RelativeLayout(activity);
		// Counts 1 to 9 map to a numbered drawable, so 3 selects k9_dashboard_cs_badge_3; every
		// count above 9 shares one drawable, and zero or negative counts hide the badge.
		if(csNum > 0 && csNum <= 9){
			badge.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_cs_badge_"+csNum));
		}else if(csNum > 9){
			badge.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_dashboard_cs_badge_9more"));
		}else{
			badge.setVisibility(View.INVISIBLE);
		}
		supportTab.addView(badge,badgeParams);
		/**
		 * set the content frame
		 */
		if(Channel.dashboardIsHide(activity)){
			if(!isLandscape){
				 contentParams = new RelativeLayout.LayoutParams(content_w,(int)(content_h + 50 * scale_h));
			}else{
				 contentParams = new RelativeLayout.LayoutParams(content_w,content_h);
			}
		}else
			 contentParams = new RelativeLayout.LayoutParams(content_w,content_h);
		
		contentParams.leftMargin = 0;
		contentParams.topMargin = tab_h;
		
		
		/**
		 * set progress bar
		 */
		progressParams = new RelativeLayout.LayoutParams(progress_w,progress_h);
		progressParams.leftMargin = 0;
		// The progress strip shares the content's top edge, so it lies along the top of the
		// content area just under the tabs.
		progressParams.topMargin = tab_h;	
		
		
		container.addView(faqTab,faqParams);
		container.addView(supportTab,supportParams);

		// setToSupport runs first so the chat view is built up front, and setToFaq then swaps it
		// out for the FAQ. setToSupport also sets the badge invisible, so the unread count is shown
		// again after.
		setToSupport();
		setToFaq();
		badge.setVisibility(csNum > 0 ? View.VISIBLE : View.INVISIBLE);
		// Dashboard.launchFeedbackPage opens this page on its support chat.
		if (activity.getIntent().getBooleanExtra(Dashboard.EXTRA_FEEDBACK, false)) {
			setToSupport();
		}
		
		faqTab.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				setToFaq();
			}
		});
		
		supportTab.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				setToSupport();
			}
		});
		 
		frameBound.addView(container,containerParams);
	}
	
	/**
	 * Shows the FAQ tab: the FAQ tab gets its normal drawable and the support tab its pressed one.
	 * The WebView and progress bar are built on the first call only, and they replace the chat
	 * view in the container unless they are already attached.
	 */
	private void setToFaq(){
		KLog.d(TAG,"tab to faq");
		
		activity.getBackView().setVisibility(View.VISIBLE);
		activity.getBackView().setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				activity.setToProfileView();
			}
		});
		
		faqTab.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity, isLandscape ? "k9_dashboard_cs_faq" : "k9_dashboard_cs_faq_portrait"));
		supportTab.setBackgroundResource( KNPlatformResource.getInstance().getDrawableResourceId(activity,isLandscape ? "k9_dashboard_cs_support_pressed" : "k9_dashboard_cs_support_pressed_portrait") );
		
		// The WebView and progress bar are created together and never rebuilt, so later calls only
		// reattach them and do not reload the page.
		if(faq == null){
			CustomServiceModel model = new CustomServiceModel();
			// The FAQ URL is built from the basic params plus the current user id and token held
			// by VariableManager.
			model.setBasicParams();
			model.setUid(VariableManager.getInstance().getUserId());
			model.setToken(VariableManager.getInstance().getToken());
		
			KLog.d(TAG,model.toUrl());

			 mProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);  
		        ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(
		          ViewGroup.LayoutParams.MATCH_PARENT, 4);
				mProgressBar.setLayoutParams(lp2);

		        mProgressBar.setMax(100);  
		        mProgressBar.setBackgroundColor(UIUtils.CN_BG_GRAY);
		        mProgressBar.setProgress(0);  
		        //create a progress bar style drawable  
		        ClipDrawable d = new ClipDrawable(new ColorDrawable(UIUtils.TEXT_SOLID_COLOR), Gravity.LEFT, ClipDrawable.HORIZONTAL);  
		        mProgressBar.setProgressDrawable(d);  
			
			faq = new WebView(activity);
			faq.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true, 5f, UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, 1));

			faq.setVerticalScrollbarOverlay(true);
			faq.setHorizontalScrollbarOverlay(true);
			faq.setVerticalScrollBarEnabled(true);
			faq.setHorizontalScrollBarEnabled(false);
			
			faq.getSettings().setJavaScriptEnabled(true);	
			faq.getSettings().setSaveFormData(false); 
			
	        WebSettings webSettings = faq.getSettings();   
	        webSettings.setSupportZoom(true);  
	        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);  
	        webSettings.setBuiltInZoomControls(true);  
	        webSettings.setUseWideViewPort(true);  
	        webSettings.setLoadWithOverviewMode(true);  
	          
			faq.loadUrl(model.toUrl());
			faq.setWebViewClient(new WebViewClient() { 
	            @Override  
	            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
	                return super.shouldOverrideUrlLoading(webView, url);
	            }
				
			});
			
			faq.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {

					KLog.d(TAG,"progress is " + progress);

					// Clamps the reported progress to at most 100. At 100 the bar is hidden, and
					// nothing here makes it visible again, so it stays hidden when this tab is
					// shown later.
					int _progress = 0;
					if(progress < 100){
						_progress = progress;
					}else
						_progress = 100;
					
					mProgressBar.setProgress(_progress);
					if(_progress == 100){
						mProgressBar.setVisibility(View.INVISIBLE);
					}

				}

			});
			
			
		}
		
		// Adding a view that already has a parent throws IllegalStateException, so the swap runs
		// only while the WebView is detached; the chat frame is removed first so the two never
		// share the content area.
		if(faq.getParent() == null ){
			
			if(support != null && support.getFrameBound().getParent() != null){
				container.removeView(support.getFrameBound());
			}
			
			container.addView(mProgressBar,progressParams);
			container.addView(faq,contentParams);
			
		}
	}
	
	/**
	 * Counterpart of setToFaq for the chat tab; opening this tab always hides the unread badge.
	 */
	private void setToSupport(){
		KLog.d(TAG,"tab to support");
		
		activity.getBackView().setVisibility(View.VISIBLE);
		activity.getBackView().setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				activity.setToProfileView();
			}
		});
		
		badge.setVisibility(View.INVISIBLE);
		faqTab.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity,isLandscape ?"k9_dashboard_cs_faq_pressed" : "k9_dashboard_cs_faq_pressed_portrait"));
		supportTab.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity, isLandscape ? "k9_dashboard_cs_support" : "k9_dashboard_cs_support_portrait"));
		
		// The chat view is rebuilt when it is absent or its frame was never created; otherwise the
		// existing instance is reused.
		if(support == null || support.getFrameBound() == null){
			support = new CsChatView(activity,handler);
			support.createView();
			support.getFrameBound().setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true, 5f, UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, 1));
		}
		
		
		if(support.getFrameBound().getParent() == null ){
			// The progress bar is removed together with the WebView because the two are always
			// added as a pair.
			if(faq != null && faq.getParent() != null){
				container.removeView(faq);
				container.removeView(mProgressBar);
			}	
			container.addView(support.getFrameBound(),contentParams);
		}
	}
}
