// Stand-in for the Sina Weibo SDK's WeiboShareSDK: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Makes IWeiboShareAPI objects. In place of the Weibo app (installed, taking multi-object shares),
 * sendRequest answers every share with success the way the Weibo app does: it starts the sending
 * activity again (single top, so it reaches onNewIntent) with the answer in the extras, and
 * handleWeiboResponse hands that answer to the activity.
 */
public class WeiboShareSDK {

	private static final String TAG = "WeiboShareSDK";
	private static final String EXTRA_ERR_CODE = "weibo_stand_in_err_code";
	private static final String EXTRA_ERR_MSG = "weibo_stand_in_err_msg";
	private static final String EXTRA_TRANSACTION = "weibo_stand_in_transaction";
	/** The API level the stand-in Weibo app reports; it takes multi-object shares. */
	private static final int SUPPORT_API = 10351;

	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new StandInWeiboShareAPI(appKey);
	}

	private static class StandInWeiboShareAPI implements IWeiboShareAPI {
		private final String appKey;

		StandInWeiboShareAPI(String appKey) {
			this.appKey = appKey;
		}

		@Override
		public boolean registerApp() {
			Log.d(TAG, "registerApp " + appKey);
			return true;
		}

		@Override
		public boolean isWeiboAppSupportAPI() {
			return true;
		}

		@Override
		public int getWeiboAppSupportAPI() {
			return SUPPORT_API;
		}

		@Override
		public boolean sendRequest(Activity activity, BaseRequest request) {
			Log.d(TAG, "sendRequest " + request.transaction);
			Intent intent = new Intent(activity, activity.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(EXTRA_ERR_CODE, 0);
			intent.putExtra(EXTRA_ERR_MSG, "");
			intent.putExtra(EXTRA_TRANSACTION, request.transaction);
			activity.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResponse baseResp = new BaseResponse();
			baseResp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			baseResp.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
			baseResp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			response.onResponse(baseResp);
			return true;
		}
	}
}
