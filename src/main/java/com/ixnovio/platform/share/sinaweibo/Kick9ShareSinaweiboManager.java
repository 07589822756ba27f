/*
 * Sends Sina Weibo share messages in three stages. setActivity loads the app id from a string
 * resource and creates the static IWeiboShareAPI. shareToSinaweibo registers the app, stores the
 * item and listener in fields and starts Kick9ShareActivity. sendMessage, given that activity,
 * checks the installed client's API level and builds a multi-message or single-message request
 * from the stored item. onNewIntent passes Weibo's reply to the SDK, and onResponse turns the
 * response code into a listener callback; since item and listener live in the singleton, a newer
 * shareToSinaweibo call replaces those of a share still in progress.
 */
package com.ixnovio.platform.share.sinaweibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.ixnovio.platform.api.Error;
import com.ixnovio.platform.api.share.Kick9ShareActivity;
import com.ixnovio.platform.api.share.Share;
import com.ixnovio.platform.api.share.SinaweiboShareItem;
import com.ixnovio.platform.helper.KLog;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.MusicObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.VoiceObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Kick9ShareSinaweiboManager {
	
	public static final String TAG = "Kick9ShareSinaweiboManager";
	
	private static Kick9ShareSinaweiboManager manager;
	/**
	 * Static, and created only when setActivity finds the app-id resource; while it stays null,
	 * shareToSinaweibo skips registerApp.
	 */
	private static IWeiboShareAPI	mWeiboShareAPI = null;
	
	private String					mAppId;
	private Activity				activity;
	private SinaweiboShareItem		item;
	private Share.SinaweiboShareListener	listener;
	
	/**
	 * Lazily creates the one shared instance, which Kick9AuthSinaweiboManager also reaches after a
	 * successful authorization.
	 */
	public static Kick9ShareSinaweiboManager getInstance(){
		if(manager==null){
			manager = new Kick9ShareSinaweiboManager();
		}
		return manager;
	}
	
	private Kick9ShareSinaweiboManager(){
		
	}
	
	/**
	 * Must run before shareToSinaweibo, which needs the activity to start Kick9ShareActivity; a
	 * missing resource (id 0) leaves both mAppId and the API unchanged.
	 */
	public void setActivity(Activity activity){
		this.activity = activity;
		int appIdResId = activity.getResources().getIdentifier("k9_sinaweibo_share_appid", "string", activity.getPackageName());
    	if(appIdResId > 0){
    		mAppId = activity.getResources().getString(appIdResId);
    		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, mAppId);
    	}		
	}
	
	public void shareToSinaweibo(final SinaweiboShareItem item, final Share.SinaweiboShareListener listener){
		// 未配置appid时不会创建分享API
		if(mWeiboShareAPI != null){
			mWeiboShareAPI.registerApp();
		}
		
		// With no app id the share ends here; a given listener hears -7.
		if(TextUtils.isEmpty(mAppId)){
			if(listener != null){
				final Error error = new Error();
				error.setCode(-7);
				error.setMessage("sina weibo share appid is empty");
				listener.onError(error);
			}
			return;
		}
		
		// Item and listener are saved only after the app-id check passes, so later stages read the
		// values of the most recent successful call.
		this.listener = listener;
		this.item = item;
		
		// The actual share happens later in sendMessage, which receives the started
		// Kick9ShareActivity.
		final Intent intent = new Intent(activity, Kick9ShareActivity.class);
		activity.startActivity(intent);
	}
	
	/**
	 * If isWeiboAppSupportAPI is false, the listener gets -6 and the passed activity is finished;
	 * otherwise the client's supported level decides the message type.
	 */
	public void sendMessage(final Kick9ShareActivity sactivity){
		
		// 2. 判断sdk版本是否支持api调用
        boolean isInstalledWeibo = mWeiboShareAPI.isWeiboAppSupportAPI();
        int supportApiLevel = 0;
        if (isInstalledWeibo) {
            supportApiLevel = mWeiboShareAPI.getWeiboAppSupportAPI();
        } else {// 未安装微博客户端或版本过低的情况下
        	final Error error = new Error();
			error.setCode(-6);
			error.setMessage("not support weibo api--app not installed or too low version");
			listener.onError(error);
			sactivity.finish();
			return;
        }
        
        // At level 10351 or above, the multi-message path can carry text, an image and one media
        // object together; below it, only one object is sent.
        if (supportApiLevel >= 10351) {
        	//如果微博的版本支持多媒体消息则发送多媒体信息
        	sendMultiMessage(item, sactivity);
        }else{
        	//否则发送单媒体信息
        	sendSingleMessage(item, sactivity);
        }
	}
	
	/**
	 * Text and image have their own slots, but the four media kinds share mediaObject, checked in
	 * the order web page, music, video, voice, so the last filled one wins; e.g. an item with both
	 * a web page and a video sends only the video object.
	 */
	private void sendMultiMessage(final SinaweiboShareItem item, final Kick9ShareActivity sactivity) {
		// 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        //判断item中是否有文本内容
        if(!TextUtils.isEmpty(item.getText())){
        	weiboMessage.textObject = getTextObj(item); 
        }
        //判断item中是否有图片内容
        if(!TextUtils.isEmpty(item.getImage())){
        	//判断图片是否存在
        	File image = new File(item.getImage());
        	// A missing image file aborts the whole share with -8 and finishes the activity, even
        	// if text was already set.
        	if(!image.exists()){
        		KLog.d(TAG, "image file not exist under this path: "+item.getImage());
        		final Error err = new Error();
    			err.setCode(-8);
    			err.setMessage("image file not exist under this path: "+item.getImage());
    			listener.onError(err);
    			sactivity.finish();
    			return;
        	}
        	weiboMessage.imageObject = getImageObj(item);
        }
        //判断item中是否有连接地址
        if(!TextUtils.isEmpty(item.getWebPage())){
        	weiboMessage.mediaObject = getWebpageObj(item);
        }
        //判断item中是否有音乐信息
        if(!TextUtils.isEmpty(item.getMusic())){
        	weiboMessage.mediaObject = getMusicObj(item);
        }
        //判断item中是否有视频信息
        if(!TextUtils.isEmpty(item.getVideo())){
        	weiboMessage.mediaObject = getVideoObj(item);
        }
        //判断item中是否有语音信息
        if(!TextUtils.isEmpty(item.getVoice())){
        	weiboMessage.mediaObject = getVoiceObj(item);
        }
        
        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        
        // 3. 发送请求消息到微博，唤起微博分享界面
        mWeiboShareAPI.sendRequest(sactivity, request);
	}
    
	/**
	 * 发送单媒体类型
	 * @param item 分享的内容
	 * @param sactivity 当前activity
	 */
	private void sendSingleMessage(final SinaweiboShareItem item, final Kick9ShareActivity sactivity) {
		
        // 1. 初始化微博的分享消息
        // 用户可以分享文本、图片、网页、音乐、视频中的一种
        WeiboMessage weiboMessage = new WeiboMessage();
        // WeiboMessage has one mediaObject slot, so text, image, web page, music and video
        // overwrite each other in that order and only the last non-empty kind is sent; voice is
        // not checked on this path.
        if (!TextUtils.isEmpty(item.getText())){
        	weiboMessage.mediaObject = getTextObj(item);
        }
        if (!TextUtils.isEmpty(item.getImage())){
        	//判断图片是否存在
        	File image = new File(item.getImage());
        	// Same -8 abort as in the multi path, before any request is built.
        	if(!image.exists()){
        		final Error err = new Error();
    			err.setCode(-8);
    			err.setMessage("image file not exist under this path: "+item.getImage());
    			listener.onError(err);
    			sactivity.finish();
    			return;
        	}
        	weiboMessage.mediaObject = getImageObj(item);
        }
        if (!TextUtils.isEmpty(item.getWebPage())){
        	weiboMessage.mediaObject = getWebpageObj(item);
        }
        if (!TextUtils.isEmpty(item.getMusic())){
        	weiboMessage.mediaObject = getMusicObj(item);
        }
        if (!TextUtils.isEmpty(item.getVideo())){
        	weiboMessage.mediaObject = getVideoObj(item);
        }
        
        // 2. 初始化从第三方到微博的消息请求
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;
        
        // 3. 发送请求消息到微博，唤起微博分享界面
        mWeiboShareAPI.sendRequest(sactivity, request);
	}
	
    /**
     * 创建文本消息对象。
     * 
     * @return 文本消息对象。
     */
    private TextObject getTextObj(final SinaweiboShareItem item){
    	TextObject textObject = new TextObject();
        textObject.text = item.getText();
        return textObject;
    }
    
    /**
     * 创建图片消息对象。
     * 
     * @return 图片消息对象。
     */
    private ImageObject getImageObj(final SinaweiboShareItem item){
    	ImageObject imageObject = new ImageObject();
		// The path was already checked by exists() in the caller; the decoded bitmap goes straight
		// into the ImageObject.
		Bitmap bitmap = BitmapFactory.decodeFile(item.getImage());
    	imageObject.setImageObject(bitmap);
    	return imageObject;
    }
    
    /**
     * 创建多媒体（网页）消息对象。
     * 
     * @return 多媒体（网页）消息对象。
     */
    private WebpageObject getWebpageObj(final SinaweiboShareItem item){
    	WebpageObject mediaObject = new WebpageObject();
		// Each media object gets a freshly generated GUID as its identify value.
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = item.getTitle();
		mediaObject.description = item.getDescription();
		// 设置缩略图
		try {
			// getThumbUrl is opened as a local file path. An IOException from opening or closing
			// it makes the method return null, and the caller stores that null in mediaObject,
			// replacing any earlier media object. actionUrl and defaultText are set only when the
			// thumbnail read succeeds.
			FileInputStream in = new FileInputStream(item.getThumbUrl());
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			mediaObject.setThumbImage(bmp);
			mediaObject.actionUrl = item.getActionUrl();
			mediaObject.defaultText = item.getDefaultText();
		} catch (IOException e) {
			e.printStackTrace();
			mediaObject = null;
		}
		return mediaObject; 
    }
    
    /**
     * 创建多媒体（音乐）消息对象。
     * 
     * @return 多媒体（音乐）消息对象。
     */
    private MusicObject getMusicObj(final SinaweiboShareItem item){
    	MusicObject musicObject = new MusicObject();
		musicObject.identify = Utility.generateGUID();
		musicObject.title = item.getTitle();
		musicObject.description = item.getDescription();
		// 设置缩略图
		try {
			// Same thumbnail handling as the web page object; on success the action and data URLs,
			// duration and default text are copied from the item, and on IOException null is
			// returned.
			FileInputStream in = new FileInputStream(item.getThumbUrl());
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			musicObject.setThumbImage(bmp);
			musicObject.actionUrl = item.getActionUrl();
			musicObject.dataUrl = item.getDataUrl();
			musicObject.dataHdUrl = item.getDataHdUrl();
			musicObject.duration = item.getDuration();
			musicObject.defaultText = item.getDefaultText();
		} catch (IOException e) {
			e.printStackTrace();
			musicObject = null;
		}
		return musicObject; 
    }
    
    /**
     * 创建多媒体（视频）消息对象。
     * 
     * @return 多媒体（视频）消息对象。
     */
    private VideoObject getVideoObj(final SinaweiboShareItem item){
    	VideoObject videoObject = new VideoObject();
		videoObject.identify = Utility.generateGUID();
		videoObject.title = item.getTitle();
		videoObject.description = item.getDescription();
		// 设置缩略图
		try {
			// Same thumbnail handling and field copying as the music object, with null returned on
			// IOException.
			FileInputStream in = new FileInputStream(item.getThumbUrl());
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			videoObject.setThumbImage(bmp);
			videoObject.actionUrl = item.getActionUrl();
			videoObject.dataUrl = item.getDataUrl();
			videoObject.dataHdUrl = item.getDataHdUrl();
			videoObject.duration = item.getDuration();
			videoObject.defaultText = item.getDefaultText();
		} catch (IOException e) {
			e.printStackTrace();
			videoObject = null;
		}
		return videoObject; 
    }
    
    /**
     * 创建多媒体（语音）消息对象。
     * 
     * @return 多媒体（语音）消息对象。
     */
    private VoiceObject getVoiceObj(final SinaweiboShareItem item){
    	VoiceObject voiceObject = new VoiceObject();
    	voiceObject.identify = Utility.generateGUID();
    	voiceObject.title = item.getTitle();
    	voiceObject.description = item.getDescription();
		// 设置缩略图
		try {
			// Only the multi-message path builds voice objects; a thumbnail failure again returns
			// null.
			FileInputStream in = new FileInputStream(item.getThumbUrl());
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			voiceObject.setThumbImage(bmp);
			voiceObject.actionUrl = item.getActionUrl();
			voiceObject.dataUrl = item.getDataUrl();
			voiceObject.dataHdUrl = item.getDataHdUrl();
			voiceObject.duration = item.getDuration();
			voiceObject.defaultText = item.getDefaultText();
		} catch (IOException e) {
			e.printStackTrace();
			voiceObject = null;
		}
		return voiceObject; 
    }
    
	public void onNewIntent(Intent intent, IWeiboHandler.Response response) {
		// Forwards the intent Weibo returns to the SDK, which calls back the given response
		// handler; the API must already exist from setActivity.
		mWeiboShareAPI.handleWeiboResponse(intent, response);
	}

	public void onResponse(BaseResponse baseResp) {
		// Code 0 maps to onComplete, 1 to error -1000 "cancelled", and 2 to error 2 with Weibo's
		// message; any other code produces no callback.
		switch (baseResp.errCode) {
	        case 0:
	        	listener.onComplete();
	            break;
	        case 1:
	        	final Error error = new Error();
				error.setCode(-1000);
				error.setMessage("cancelled");
				listener.onError(error);
	            break;
	        case 2:
	        	final Error error2 = new Error();
				error2.setCode(2);
				error2.setMessage(baseResp.errMsg);
				listener.onError(error2);
	            break;
        }  
	}
}
