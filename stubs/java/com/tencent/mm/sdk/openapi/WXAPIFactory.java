// Stand-in for the WeChat SDK's WXAPIFactory: not the real SDK; lets the project's code run here.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Makes IWXAPI objects. In place of the WeChat app, sendReq answers every request with success the
 * way WeChat does: it starts the game's {@code <package>.wxapi.WXEntryActivity} (declared by the
 * host, usually an activity-alias) with the answer in the extras, and handleIntent hands that
 * answer to the activity's onResp.
 */
public class WXAPIFactory {

	private static final String TAG = "WXAPIFactory";
	private static final String EXTRA_ERR_CODE = "wxapi_stand_in_err_code";
	private static final String EXTRA_TRANSACTION = "wxapi_stand_in_transaction";

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInWXAPI(context, appId);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInWXAPI(context, appId);
	}

	private static class StandInWXAPI implements IWXAPI {
		private final Context context;
		private final String appId;

		StandInWXAPI(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			Log.d(TAG, "registerApp " + appId);
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			Log.d(TAG, "sendReq " + req.transaction + " app " + appId);
			String packageName = context.getPackageName();
			Intent intent = new Intent();
			intent.setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
			intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
			intent.putExtra(EXTRA_TRANSACTION, req.transaction);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "no " + packageName + ".wxapi.WXEntryActivity declared", e);
				return false;
			}
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResp(resp);
			return true;
		}
	}
}
