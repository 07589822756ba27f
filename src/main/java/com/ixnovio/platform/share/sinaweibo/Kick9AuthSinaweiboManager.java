/*
 * Runs Sina Weibo single sign-on before a share. setActivity caches the app id from a string
 * resource. authorize then reads the redirect URI, builds AuthInfo with the fixed SCOPE and starts
 * SsoHandler. A session-valid token from the callback is saved through AccessTokenKeeper, and the
 * same item and listener go on to the singleton Kick9ShareSinaweiboManager. Every other outcome
 * reaches listener.onError with a negative code. setActivity must run before authorize, because
 * authorize reads resources from the stored activity.
 */
package com.ixnovio.platform.share.sinaweibo;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixnovio.platform.api.Error;
import com.ixnovio.platform.api.share.Share;
import com.ixnovio.platform.api.share.SinaweiboShareItem;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.thirdlogin.qq.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

public class Kick9AuthSinaweiboManager {
	private SsoHandler         mSsoHandler;       
    private Oauth2AccessToken  mAccessToken;     
    private AuthInfo           mWeiboAuth;
    private Activity		   activity;
    private String			   mAppId;
    /**
     * Static and empty until an authorize call finds the redirect-URI resource; each such call
     * overwrites it.
     */
    public static String       REDIRECT_URL    = "";
    public final static String SCOPE = 
			"email,direct_messages_read,direct_messages_write,"
			+"friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+"follow_app_official_microblog," + "invitation_write";
    
    public static final String TAG = "Kick9AuthSinaweiboManager";
    
    private static Kick9AuthSinaweiboManager manager;
    
    /**
     * Lazily creates the one shared instance; later calls return it with whatever activity and app
     * id were last set.
     */
    public static Kick9AuthSinaweiboManager getInstance(){
    	if(manager == null){
    		manager = new Kick9AuthSinaweiboManager();
    	}
    	return manager;
    }
    
    private Kick9AuthSinaweiboManager(){
    	
    }
    
    public void setActivity(Activity activity){
    	this.activity = activity;
    	// getIdentifier returns 0 for a missing resource, so mAppId keeps its previous value (null
    	// on first use) and authorize then reports -7.
    	int appIdResId = activity.getResources().getIdentifier("k9_sinaweibo_share_appid", "string", activity.getPackageName());
    	if(appIdResId > 0){
    		mAppId = activity.getResources().getString(appIdResId);
    	}
    }
    
    public void authorize(final SinaweiboShareItem item, final Share.SinaweiboShareListener listener){
    	if(TextUtils.isEmpty(mAppId)){
    		KLog.d(TAG, "appid is empty");
			final Error err = new Error();
			err.setCode(-7);
			err.setMessage("appid is empty");
			listener.onError(err);
    		return;
    	}
    	
    	// The redirect URI is looked up on every call; a missing resource ends authorization with
    	// -8 before any SDK object is created.
    	int redirectUriResId = activity.getResources().getIdentifier("k9_thirdparty_sinaweibo_redirect_uri", "string", activity.getPackageName());
    	if(redirectUriResId>0){
    		REDIRECT_URL = activity.getResources().getString(redirectUriResId);
    	}else{
    		KLog.d(TAG, "redirect uri does not exist");
			final Error err = new Error();
			err.setCode(-8);
			err.setMessage("redirect uri does not exist");
			listener.onError(err);
    		return;
    	}
    	
    	mWeiboAuth = new AuthInfo(activity, mAppId, REDIRECT_URL, SCOPE);
    	
		KLog.d(TAG, "auth start...");
    	mSsoHandler = new SsoHandler(activity, mWeiboAuth);
    	mSsoHandler.authorize(new WeiboAuthListener() {
			
			@Override
			public void onWeiboException(WeiboException e) {
				// SDK exceptions map to code -3 and carry the exception's message.
				KLog.d(TAG, "auth failed...");
				final Error err = new Error();
    			err.setCode(-3);
    			err.setMessage(e.getMessage());
    			listener.onError(err);
			}
			
			@Override
			public void onComplete(Bundle values) {
				KLog.d(TAG, "auth complete...");
				mAccessToken = Oauth2AccessToken.parseAccessToken(values);
				// parseAccessToken builds the token from the callback Bundle; only a session-valid
				// token is stored and leads to sharing, otherwise the listener gets -1 "auth
				// failed".
				if (mAccessToken.isSessionValid()) {
					//保存到共享变量中
	                AccessTokenKeeper.writeAccessToken(activity, mAccessToken);
	                //加载目标分享内容...
	                Kick9ShareSinaweiboManager.getInstance().shareToSinaweibo(item, listener);
	            }else{
	            	final Error err = new Error();
	    			err.setCode(-1);
	    			err.setMessage("auth failed");
	    			listener.onError(err);
	            }
			}
			
			@Override
			public void onCancel() {
				// Cancellation uses the same code -1 as an invalid token, so only the message text
				// tells them apart.
				KLog.d(TAG, "auth cancelled...");
				final Error err = new Error();
				err.setCode(-1);
				err.setMessage("cancelled");
				listener.onError(err);
			}
		}) ;
    }
}
