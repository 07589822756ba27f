package com.ixnovio.platform.dashboard.profile.secondary;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.CommonDialog.CommonDialogCallback;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Page PLATFORM_INFO: changes the user's nickname. On success the profile shows the new name and
 * becomes the visible view again.
 */
public class NicknameEditView {

	private static final String TAG = "NicknameEditView";

	private KNPlatformDashboardActivity activity;
	private Handler handler;
	private boolean isLandscape;
	private int width_, height_;
	private float scale_w, scale_h;
	private RelativeLayout frameBound;

	private EditText nickname;

	public NicknameEditView(KNPlatformDashboardActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		this.isLandscape = activity.isLandscape();
		this.width_ = activity.getContentWidth();
		this.height_ = activity.getContentHeight();
		this.scale_w = activity.getWidthScale();
		this.scale_h = activity.getHeightScale();
	}

	public RelativeLayout getFrameBound() {
		return frameBound;
	}

	public void createView() {
		frameBound = new RelativeLayout(activity);
		RelativeLayout.LayoutParams frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);
		frameBound.setLayoutParams(frameBoundParams);

		buildNicknameView();
	}

	/**
	 * Title, a gray container with the nickname field and the save button, laid out like the
	 * gender page.
	 */
	private void buildNicknameView() {
		activity.getBackView().setVisibility(View.VISIBLE);

		int title_w = (int) (width_ - 80 * scale_w);
		int title_h = (int) (40 * scale_h);
		int container_w = (int) (width_ - 40 * scale_w);
		int container_h = (height_ - (int) (205 * scale_h));
		int edit_w = (int) (width_ - 80 * scale_w);
		int edit_h = (int) (80 * scale_h);
		int done_w = (int) (width_ - 40 * scale_w);
		int done_h = (int) (100 * scale_h);
		int word_s = (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h);

		TextView title = new TextView(activity);
		title.setText(KNPlatformResource.getInstance().getString(activity, "k9_reset_nickname_title_text"));
		title.setTextColor(UIUtils.TEXT_SOLID_COLOR);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
		title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		title.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(title_w, title_h);
		titleParams.topMargin = (int) (20 * scale_h);
		titleParams.leftMargin = (int) (40 * scale_w);
		frameBound.addView(title, titleParams);

		RelativeLayout container = new RelativeLayout(activity);
		container.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true, isLandscape ? 5f * scale_h : 5f * scale_w, UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, 1));
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(container_w, container_h);
		containerParams.topMargin = (int) (80 * scale_h);
		containerParams.leftMargin = (int) (20 * scale_w);

		nickname = new EditText(activity);
		nickname.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
		nickname.setHint(KNPlatformResource.getInstance().getString(activity, "k9_reset_nickname_hint_text"));
		nickname.setHintTextColor(UIUtils.HINT_COLOR);
		nickname.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_edit_box"));
		nickname.setGravity(Gravity.CENTER_VERTICAL);
		nickname.setSingleLine();
		nickname.setPadding((int) (20 * scale_w), 0, 0, 0);
		RelativeLayout.LayoutParams nicknameParams = new RelativeLayout.LayoutParams(edit_w, edit_h);
		nicknameParams.topMargin = (int) (20 * scale_h);
		nicknameParams.leftMargin = (int) (20 * scale_w);
		container.addView(nickname, nicknameParams);

		RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams(done_w, done_h);
		doneParams.leftMargin = (int) (20 * scale_w);
		doneParams.topMargin = (int) (height_ - 120 * scale_h);
		TextView done = new TextView(activity);
		done.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity, isLandscape ? "k9_dashboard_save_button_landscape" : "k9_dashboard_save_button"));
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetNickname();
			}
		});

		frameBound.addView(container, containerParams);
		frameBound.addView(done, doneParams);

		activity.getBackView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.setToProfileView();
			}
		});
	}

	/**
	 * An empty name only shows a toast. Otherwise the name is sent with the stored user id and
	 * token; message 11 before the request is matched by one 12 on every reply or failure.
	 */
	public void resetNickname() {
		final String name = nickname.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(activity, KNPlatformResource.getInstance().getString(activity, "k9_reset_nickname_empty_text"), Toast.LENGTH_LONG).show();
			return;
		}
		NicknameEditModel model = new NicknameEditModel();
		model.setBasicParams();
		model.setNickname(name);
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));

		handler.sendEmptyMessage(11);
		KLog.d(TAG, model.toUrl());
		RequestQueue mQueue = Volley.newRequestQueue(activity.getApplicationContext());
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(12);
				CommonDialog.onRequsetError(activity);
				error.printStackTrace();
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		CustomVolleyRequest request = new CustomVolleyRequest(model.toUrl(), params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handler.sendEmptyMessage(12);
				KLog.d(TAG, response.toString());
				// No "error" key is a server error. Codes 1 to 19 show the server message and log
				// the user out once the dialog's callback runs.
				if (!response.has("error")) {
					CommonDialog.onServerError(activity);
					return;
				}
				int error = response.optInt("error");
				if (error > 0 && error < 20) {
					CommonDialog.onErrorCodeWithCallback(activity, response.optString("msg"), new CommonDialogCallback() {
						@Override
						public void callback() {
							LoginController.getInstance().logout(activity, handler);
						}
					}, false);
				} else if (error == 0) {
					PreferenceUtils.saveString(activity, "nickname", name);
					VariableManager.getInstance().setNickname(name);
					// The profile view exists when this page was opened from it; opened on its own
					// page, the profile is built (and fetched again) by setToProfileView.
					if (activity.cnProfileView != null) {
						Intent data = new Intent();
						data.putExtra("nickname", name);
						activity.cnProfileView.updateView("Nickname", data);
					}
					activity.setToProfileView();
					if (activity.cnProfileView != null) {
						activity.cnProfileView.getFrameBound().invalidate();
					}
				} else {
					String message = response.optString("msg");
					CommonDialog.onErrorCode(activity, TextUtils.isEmpty(message) ? "" : message);
				}
			}
		}, errorListener);
		mQueue.add(request);
		mQueue.start();
	}
}
