package com.ixnovio.platform.dashboard.profile.secondary;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.SdcardHelper;
import com.ixnovio.platform.helper.TextChecker;
import com.ixnovio.platform.login.VariableManager;

/**
 * Page PASSWORD: changes the user's password, given the current one and the new one twice. On
 * success it tells the user and returns to the profile.
 */
public class PasswordEditView extends ProfileEditView {

	private static final String TAG = "PasswordEditView";

	private EditText oldPassword;
	private EditText newPassword;
	private EditText confirmPassword;

	public PasswordEditView(KNPlatformDashboardActivity activity, Handler handler) {
		super(TAG, activity, handler);
	}

	/**
	 * The three password fields stacked 10 units apart.
	 */
	@Override
	protected void buildView() {
		RelativeLayout container = buildPage("k9_reset_password_title_text");
		oldPassword = addField(container, "k9_reset_password_old_hint_text", 0, true);
		newPassword = addField(container, "k9_reset_password_new_hint_text", 1, true);
		confirmPassword = addField(container, "k9_reset_password_confirm_hint_text", 2, true);
	}

	@Override
	protected void save() {
		resetPassword();
	}

	/**
	 * Invalid input only shows a toast and sends nothing: an empty current password, a new
	 * password that TextChecker refuses (shorter than 6) or a confirmation that differs.
	 */
	public void resetPassword() {
		String old = oldPassword.getText().toString();
		String password = newPassword.getText().toString();
		if (TextUtils.isEmpty(old)) {
			toast("k9_reset_password_old_empty_text");
			return;
		}
		if (!TextChecker.isPasswordValid(password)) {
			toast("k9_reset_account_invalid_password");
			return;
		}
		if (!password.equals(confirmPassword.getText().toString())) {
			toast("k9_reset_password_mismatch_text");
			return;
		}
		PasswordEditModel model = new PasswordEditModel();
		model.setBasicParams();
		model.setOldPassword(old);
		model.setPassword(password);
		model.setUid(PreferenceUtils.loadString(activity, "user_id", ""));
		model.setToken(PreferenceUtils.loadString(activity, "login_token", ""));
		send(model.toUrl(), password);
	}

	@Override
	protected void onSaved(String password) {
		// A guest account logs in again from the account cached on the SD card, so the
		// cache must hold the new password; another account's change leaves it alone.
		String account = SdcardHelper.loadWeakAccount(activity);
		if (VariableManager.getInstance().isWeakAccount() && !TextUtils.isEmpty(account)) {
			String[] acc = account.split(SdcardHelper.ACCOUNT_SPLIT);
			SdcardHelper.saveWeakAccount(activity, acc[0], password);
		}
		toast("k9_reset_password_succeed_text");
		activity.setToProfileView();
	}
}
