package com.ixnovio.platform.api.people;

import android.app.Activity;

import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.login.LoginController;

/**
 * OK button of the dialog People shows when the server calls the session stale (error 1 to 19):
 * gets a new session id with the login token. When the token itself is no longer valid,
 * LoginController.updateSessionId shows the server's message and logs out, so the player logs in
 * again.
 */
class UpdateSessionListener implements CommonDialog.CommonDialogCallback {

	private static final String TAG = "UpdateSessionListener";

	private final Activity activity;

	UpdateSessionListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void callback() {
		LoginController.getInstance().updateSessionId(new LoginController.UpdateSessionIdListener() {
			@Override
			public void onComplete() {
				KLog.d(TAG, "session updated");
			}

			@Override
			public void onError() {
				KLog.w(TAG, "session update failed");
				CommonDialog.onRequsetError(activity);
			}
		});
	}
}
