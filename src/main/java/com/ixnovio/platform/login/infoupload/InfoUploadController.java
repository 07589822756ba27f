package com.ixnovio.platform.login.infoupload;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.http.MultipartRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.login.KNPlatformLoginDialog;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds the profile a sign-up or third-party login prepared (setModel) and the avatar file saved
 * for it (setFile, from CustomImageListener), and uploads the profile the player confirms on the
 * info-upload page.
 */
public class InfoUploadController {

	private static final String TAG = "InfoUploadController";
	private static InfoUploadController instance;

	private InfoUploadModel model;
	private File file;

	private InfoUploadController() {
	}

	public static synchronized InfoUploadController getInstance() {
		if (instance == null) {
			instance = new InfoUploadController();
		}
		return instance;
	}

	public InfoUploadModel getModel() {
		return model;
	}

	/**
	 * A new profile drops the avatar file of the previous one.
	 */
	public void setModel(InfoUploadModel model) {
		this.model = model;
		this.file = null;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Sends nickname, gender and the avatar file (when one was saved) for the logged-in user.
	 * Reports 11/12 (show/hide progress) and, on success, 13 (done) to the login dialog's handler.
	 * The reply is {"error":0,"msg":..}; error 1 to 19 means the login is no longer valid.
	 */
	public void upload(final Activity activity, final Handler handler, final String nickname, InfoUploadModel.GENDER gender) {
		final InfoUploadModel request = new InfoUploadModel();
		request.setBasicParams();
		String uid = model != null && !TextUtils.isEmpty(model.getUserid()) ? model.getUserid() : VariableManager.getInstance().getUserId();
		request.setUserid(uid);
		request.setLoginToken(VariableManager.getInstance().getToken());
		request.setNickname(nickname);
		request.setGender(gender);

		File[] files = (file != null && file.exists()) ? new File[] { file } : null;

		KLog.d(TAG, request.toUrl());

		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		handler.sendEmptyMessage(KNPlatformLoginDialog.SHOW_PROGRESS_DIALOG);
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
				CommonDialog.onRequsetError(activity);
				error.printStackTrace();
			}
		};
		mQueue.add(new MultipartRequest(request.toUrl(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
				KLog.d(TAG, response.toString());
				if (!response.has("error")) {
					CommonDialog.onServerError(activity);
					return;
				}
				int error = response.optInt("error");
				if (error == 0) {
					VariableManager.getInstance().setNickname(nickname);
					PreferenceUtils.saveString(activity, PreferenceUtils.PREFS_NICKNAME, nickname);
					if (response.has("thumb")) {
						PreferenceUtils.saveString(activity, PreferenceUtils.PREFS_THUMB, response.optString("thumb"));
					}
					model = null;
					file = null;
					handler.sendEmptyMessage(KNPlatformLoginDialog.DISMISS_DIALOG);
				} else if (error > 0 && error < 20) { // login no longer valid: log in again
					CommonDialog.onErrorCodeWithCallback(activity, response.optString("msg"), new CommonDialog.CommonDialogCallback() {
						@Override
						public void callback() {
							LoginController.getInstance().logout(activity, null);
						}
					}, false);
				} else {
					CommonDialog.onErrorCode(activity, response.optString("msg"));
				}
			}
		}, errorListener, files, new HashMap<String, String>()));
	}
}
