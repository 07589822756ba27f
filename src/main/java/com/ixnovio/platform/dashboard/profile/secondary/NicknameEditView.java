package com.ixnovio.platform.dashboard.profile.secondary;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.login.VariableManager;

/**
 * Page PLATFORM_INFO: changes the user's nickname. On success the profile shows the new name and
 * becomes the visible view again.
 */
public class NicknameEditView extends ProfileEditView {

	private static final String TAG = "NicknameEditView";

	private EditText nickname;

	public NicknameEditView(KNPlatformDashboardActivity activity, Handler handler) {
		super(TAG, activity, handler);
	}

	@Override
	protected void buildView() {
		RelativeLayout container = buildPage("k9_reset_nickname_title_text");
		nickname = addField(container, "k9_reset_nickname_hint_text", 0, false);
	}

	@Override
	protected void save() {
		resetNickname();
	}

	/**
	 * An empty name only shows a toast. Otherwise the name is sent with the stored user id and
	 * token.
	 */
	public void resetNickname() {
		String name = nickname.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			toast("k9_reset_nickname_empty_text");
			return;
		}
		NicknameEditModel model = new NicknameEditModel();
		model.setBasicParams();
		model.setNickname(name);
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));
		send(model.toUrl(), name);
	}

	@Override
	protected void onSaved(String name) {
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
	}
}
