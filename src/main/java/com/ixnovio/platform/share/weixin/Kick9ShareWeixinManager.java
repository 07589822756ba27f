/*
 * Builds Weixin share requests for text, local images, image URLs, music, video and web pages,
 * sends them through one shared IWXAPI, and turns Weixin's answers into listener callbacks.
 * setActivity must run first: it reads the app id from a string resource and registers the API,
 * and every share method reports error -7 while that id is empty. Each share call stores its
 * listener in a single field that onResp later reads, so a response reaches whichever listener the
 * most recent share call set.
 */
package com.ixnovio.platform.share.weixin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.ixnovio.platform.api.Error;
import com.ixnovio.platform.api.share.Share;
import com.ixnovio.platform.api.share.WeixinShareItem;
import com.ixnovio.platform.helper.KLog;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Weixin share functions
 */
public class Kick9ShareWeixinManager {

	public static final String TAG = "Kick9ShareWeixinManager";

	/**
	 * Edge in pixels of the square thumbnail; width and height are both forced to it, so a 600x300
	 * image becomes a stretched 150x150 thumb.
	 */
	private static final int THUMB_SIZE = 150;
	
	private Activity activity;

	private IWXAPI api;
	
	private WeixinShareItem item;
	
	/**
	 * Replaced by every share call and read by onResp; it may be null, and each callback site
	 * checks for that before using it.
	 */
	private Share.WeixinShareListener listener;
	
	private String mAppId;
	
	/**
	 * Lazily created single instance; WXEntryActivity fetches it through getInstance to forward
	 * Weixin's requests and responses.
	 */
	private static Kick9ShareWeixinManager manager;

	private Kick9ShareWeixinManager() {
		super();

	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static Kick9ShareWeixinManager getInstance() {
		if(manager == null) {
			manager = new Kick9ShareWeixinManager();
		} 
		
		return manager;
	}
	
	public void setActivity(Activity act) {
		activity = act;
		
		// Looks up the app id by resource name at run time; getIdentifier returns 0 when no such
		// string exists, which leaves mAppId and api unset.
		int resid = act.getResources().getIdentifier("k9_weixin_share_appid", "string", act.getPackageName());
		
		if(resid > 0) {
			mAppId = act.getResources().getString(resid);
			api = WXAPIFactory.createWXAPI(activity, mAppId);
			api.registerApp(mAppId);
		}
	}

	public void shareTextToWeixin(WeixinShareItem shareItem, Share.WeixinShareListener l) {
		listener = l;
		
		// An empty id means setActivity was not called or the resource was absent, and api is null
		// in both cases, so returning here keeps sendReq from being reached.
		if(TextUtils.isEmpty(mAppId)) {
			if(listener != null) {
				Error e = new Error();
				e.setCode(-7);
				e.setMessage("wechat share appid is empty");
				listener.onError(e);
			}
			return ;
		}
		
		WXTextObject textObj = new WXTextObject();
		textObj.text = shareItem.getText();

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.title = shareItem.getMessage();
		msg.description = shareItem.getDescription();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Transaction ids are a type prefix plus the current time in milliseconds, so two calls of
		// the same type within one millisecond get the same id.
		req.transaction = "text" + System.currentTimeMillis();
		req.message = msg;
		
		// 0: chat session, 1: timeline
		if(shareItem.getShareScope() == null) {
			req.scene = 0;
		} else {
			req.scene = (shareItem.getShareScope() == WeixinShareItem.SHARE_SCOPE.TIMELINE) ? 1 : 0;
		}
		
		// Only hands the request to Weixin; the outcome arrives later through onResp, which
		// WXEntryActivity calls.
		api.sendReq(req);
	}
	
	public void shareImageToWeixin(WeixinShareItem shareItem, Share.WeixinShareListener l) {
		listener = l;
		
		if(TextUtils.isEmpty(mAppId)) {
			if(listener != null) {
				Error e = new Error();
				e.setCode(-7);
				e.setMessage("wechat share appid is empty");
				listener.onError(e);
			}
			return ;
		}
		
		// decodeFile returns null for a missing or undecodable file, which is reported as error 1
		// before any request is built.
		Bitmap bmp = BitmapFactory.decodeFile(shareItem.getPath());
		if(bmp == null) {
			if(listener != null) {
				Error e = new Error();
				e.setCode(1);
				e.setMessage("local path of image can not be resolved");
				listener.onError(e);
			}
			return;
		}
		
		WXImageObject imgObj = new WXImageObject(bmp);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		msg.title = shareItem.getMessage();
		
		// The thumbnail is scaled from the full bitmap before that bitmap is recycled; once
		// recycled, bmp cannot be drawn or scaled again.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		bmp.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "img" + System.currentTimeMillis();
		req.message = msg;
		
		if(shareItem.getShareScope() == null) {
			req.scene = 0;
		} else {
			req.scene = (shareItem.getShareScope() == WeixinShareItem.SHARE_SCOPE.TIMELINE) ? 1 : 0;
		}
		
		api.sendReq(req);
	}
	
	public void shareImageUrlToWeixin(WeixinShareItem shareItem, Share.WeixinShareListener l) {
		listener = l;
		
		if(TextUtils.isEmpty(mAppId)) {
			if(listener != null) {
				Error e = new Error();
				e.setCode(-7);
				e.setMessage("wechat share appid is empty");
				listener.onError(e);
			}
			return ;
		}
		
		// Error codes 3, 4, 5 and 6 flag an empty URL for image-URL, music, video and web page
		// shares respectively.
		if(TextUtils.isEmpty(shareItem.getImageUrl()) && listener != null) {
			Error e = new Error();
			e.setCode(3);
			e.setMessage("image url should not be empty");
			listener.onError(e);
			return ;
		}
		
		try {
			WXImageObject imgObj = new WXImageObject();
			imgObj.imageUrl = shareItem.getImageUrl();

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			msg.title = shareItem.getMessage();

			// The whole image is downloaded on the calling thread only to build the thumbnail; the
			// request itself carries just the URL in imageUrl.
			InputStream in = new URL(shareItem.getImageUrl()).openStream();
			Bitmap tmp = BitmapFactory.decodeStream(in);
			in.close();
			Bitmap thumbBmp = Bitmap.createScaledBitmap(tmp, THUMB_SIZE, THUMB_SIZE, true);
			tmp.recycle();
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = "img" + System.currentTimeMillis();
			req.message = msg;
			
			if(shareItem.getShareScope() == null) {
				req.scene = 0;
			} else {
				req.scene = (shareItem.getShareScope() == WeixinShareItem.SHARE_SCOPE.TIMELINE) ? 1 : 0;
			}
			
			api.sendReq(req);
		} catch (Exception e) {
			// Any exception while opening, reading or decoding the URL, or while building and
			// sending the request, is reported as error -1 with the exception's message.
			e.printStackTrace();
			
			if(listener != null) {
				Error err = new Error();
				err.setCode(-1);
				err.setMessage(e.getMessage());
				listener.onError(err);
			}
		}
	}
	
	public void shareMusicToWeixin(WeixinShareItem shareItem, Share.WeixinShareListener l) {
		listener = l;
		
		if(TextUtils.isEmpty(mAppId)) {
			if(listener != null) {
				Error e = new Error();
				e.setCode(-7);
				e.setMessage("wechat share appid is empty");
				listener.onError(e);
			}
			return ;
		}
		
		if(TextUtils.isEmpty(shareItem.getMusicUrl()) && listener != null) {
			Error e = new Error();
			e.setCode(4);
			e.setMessage("music url should not be empty");
			listener.onError(e);
			return ;
		}
		
		WXMusicObject music = new WXMusicObject();
		music.musicUrl =shareItem.getMusicUrl();

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = music;
		msg.title = shareItem.getMessage();
		msg.description = shareItem.getDescription();

		// Music, video and web page shares take their thumbnail from the item's local path at full
		// size, without the 150-pixel scaling used for images.
		Bitmap thumb = BitmapFactory.decodeFile(shareItem.getPath());

		msg.thumbData = Util.bmpToByteArray(thumb, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "music" + System.currentTimeMillis();
		req.message = msg;
		
		if(shareItem.getShareScope() == null) {
			req.scene = 0;
		} else {
			req.scene = (shareItem.getShareScope() == WeixinShareItem.SHARE_SCOPE.TIMELINE) ? 1 : 0;
		}

		api.sendReq(req);
	}
	
	public void shareVideoToWeixin(WeixinShareItem shareItem, Share.WeixinShareListener l) {
		listener = l;
		
		if(TextUtils.isEmpty(mAppId)) {
			if(listener != null) {
				Error e = new Error();
				e.setCode(-7);
				e.setMessage("wechat share appid is empty");
				listener.onError(e);
			}
			return ;
		}
		
		if(TextUtils.isEmpty(shareItem.getVideoUrl()) && listener != null) {
			Error e = new Error();
			e.setCode(5);
			e.setMessage("video url should not be empty");
			listener.onError(e);
			return ;
		}
		
		WXVideoObject video = new WXVideoObject();
		video.videoUrl = shareItem.getVideoUrl();

		WXMediaMessage msg = new WXMediaMessage(video);
		msg.title = shareItem.getMessage();
		msg.description = shareItem.getDescription();

		Bitmap thumb = BitmapFactory.decodeFile(shareItem.getPath());

		msg.thumbData = Util.bmpToByteArray(thumb, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "video" + System.currentTimeMillis();
		req.message = msg;
		
		if(shareItem.getShareScope() == null) {
			req.scene = 0;
		} else {
			req.scene = (shareItem.getShareScope() == WeixinShareItem.SHARE_SCOPE.TIMELINE) ? 1 : 0;
		}

		api.sendReq(req);		
	}
	
	public void shareWebPageToWeixin(WeixinShareItem shareItem, Share.WeixinShareListener l) {
		listener = l;
		
		if(TextUtils.isEmpty(mAppId)) {
			if(listener != null) {
				Error e = new Error();
				e.setCode(-7);
				e.setMessage("wechat share appid is empty");
				listener.onError(e);
			}
			return ;
		}
		
		if(TextUtils.isEmpty(shareItem.getWebPageUrl()) && listener != null) {
			Error e = new Error();
			e.setCode(6);
			e.setMessage("web page url should not be empty");
			listener.onError(e);
			return ;
		}
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareItem.getWebPageUrl();

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = shareItem.getMessage();
		msg.description = shareItem.getDescription();

		Bitmap thumb = BitmapFactory.decodeFile(shareItem.getPath());

		msg.thumbData = Util.bmpToByteArray(thumb, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		
		if(shareItem.getShareScope() == null) {
			req.scene = 0;
		} else {
			req.scene = (shareItem.getShareScope() == WeixinShareItem.SHARE_SCOPE.TIMELINE) ? 1 : 0;
		}

		api.sendReq(req);		
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the codes; the switch has no cases, so no request code leads to any handling.
		KLog.e(TAG, "request: " + requestCode + "=== result ===" + resultCode);

		switch (requestCode) {
		default:
			break;
		}
	}

	/**
	 * Handle the request from wechat
	 */
	public void onReq(BaseReq req) {
		
	}
	
	/**
	 * Handle the response from wechat
	 */
	public void onResp(BaseResp resp) {
		// Maps the Weixin result code onto the stored listener: ERR_OK calls onComplete,
		// ERR_AUTH_DENIED gives -9, ERR_USER_CANCEL gives -1000, and every other code gives -2.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			if(listener != null) {
				Error e = new Error();
				e.setCode(-9);
				e.setMessage("auth denied");
				listener.onError(e);
			}
			break;
		case BaseResp.ErrCode.ERR_OK:
			if(listener != null) {
				listener.onComplete();
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			if(listener != null) {
				Error e = new Error();
				e.setCode(-1000);
				e.setMessage("user cancel");
				listener.onError(e);
			}
			break;
		default:
			if(listener != null) {
				Error e = new Error();
				e.setCode(-2);
				e.setMessage("auth denied");
				listener.onError(e);
			}
			break;
		}

	}

}
