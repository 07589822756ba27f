/*
 * Hosts the dashboard: three tabs (profile, charge, games) plus secondary pages, picked by the
 * "page" extra holding a PAGE ordinal. Tab views are built lazily, once, and reused. currentPage
 * records the last tab opened, so back() returns to it. One Handler is shared with every view to
 * show and hide the progress dialog and to push balance updates. Lifecycle callbacks, activity
 * results and new intents are forwarded to KNPlatformLifeCycle, the third-party login and channel
 * managers, and the IAB helper.
 */
package com.ixnovio.platform.dashboard.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.KNPlatformLifeCycle;
import com.ixnovio.platform.api.dashboard.Dashboard;
import com.ixnovio.platform.channel.Channel;
import com.ixnovio.platform.channel.Kick9ChannelManager;
import com.ixnovio.platform.dashboard.gamelist.GameListView;
import com.ixnovio.platform.dashboard.gamelist.secondary.GameDetailView;
import com.ixnovio.platform.dashboard.profile.ProfileView;
import com.ixnovio.platform.dashboard.profile.secondary.AccountEditView;
import com.ixnovio.platform.dashboard.profile.secondary.BirthdayEditView;
import com.ixnovio.platform.dashboard.profile.secondary.CustomServiceView;
import com.ixnovio.platform.dashboard.profile.secondary.GenderEditView;
import com.ixnovio.platform.dashboard.profile.secondary.MessageDetailView;
import com.ixnovio.platform.dashboard.profile.secondary.MessageView;
import com.ixnovio.platform.dashboard.profile.secondary.NicknameEditView;
import com.ixnovio.platform.dashboard.profile.secondary.PasswordEditView;
import com.ixnovio.platform.dashboard.recharge.RechargeView;
import com.ixnovio.platform.dashboard.recharge.secondary.RechargeHistoryView;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.ui.CustomProgressDialog;
import com.ixnovio.platform.iab.v3.IABV3Helper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.thirdlogin.Kick9ThirdLoginManager;

public class KNPlatformDashboardActivity extends BaseDashboardActivity {
	private static final String TAG = "KNPlatformDashboardActivity";

	private Handler handler;
	public static final int SHOW_PROGRESS_DIALOG = 11;
	public static final int HIDE_PROGRESS_DIALOG = 12;
	/**
	 * The message's obj must be a Long. It goes to whichever of the charge and profile views
	 * already exist.
	 */
	public static final int UPDATE_BALANCE = 13;

	private CustomProgressDialog loadingDialog;

	/**
	 * Holds 0 for profile, 1 for charge and 2 for games, matching back(). Secondary pages leave
	 * the default 0, so back() from them shows profile.
	 */
	private int currentPage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		KNPlatformLifeCycle.getInstance().onCreate(this,
				savedInstanceState);

		// When no page extra is given, the dashboard opens on the games tab.
		int page = getIntent().getIntExtra("page", PAGE.GAMES.ordinal());

		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case SHOW_PROGRESS_DIALOG:
					// A new dialog is made only when none is showing, so repeated SHOW messages
					// never stack dialogs.
					if (!isFinishing() && KNPlatformDashboardActivity.this != null
							&& (loadingDialog == null || !loadingDialog.isShowing())) {
						loadingDialog = new CustomProgressDialog(
								KNPlatformDashboardActivity.this);
						loadingDialog.setCancelable(false);
						loadingDialog.setCanceledOnTouchOutside(false);
						// An exception from show is only logged, so a failed dialog does not crash
						// the dashboard.
						try {
							loadingDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case HIDE_PROGRESS_DIALOG:
					if (loadingDialog != null && loadingDialog.isShowing()
							&& !isFinishing()) {
						try {
							loadingDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case UPDATE_BALANCE:
					Long balance = (Long) msg.obj;

					if (cnChargeView != null) {
						cnChargeView.updateBalance(balance);
					}
					if (cnProfileView != null) {
						cnProfileView.updateBalance(balance);
					}

					break;
				}
			}
		};

		if (page == PAGE.PROFILE.ordinal()) {
			setToProfileView();

			currentPage = 0;
		} else if (page == PAGE.CHARGE.ordinal()) {
			// When the channel hides the dashboard, the charge view is shown alone. setChecked is
			// skipped and currentPage stays 0.
			if (Channel.dashboardIsHide(KNPlatformDashboardActivity.this)) {
				setToChargeViewForSimple();
			} else {
				setToChargeView();
				currentPage = 1;
			}
		} else if (page == PAGE.GAMES.ordinal()) {
			setToGamesView();
			currentPage = 2;
		} else if (page == PAGE.PLATFORM_INFO.ordinal()) {
			// Each secondary page is built fresh, gets the shared handler, and replaces the
			// content through forward().
			NicknameEditView nicknameView = new NicknameEditView(this,
					handler);
			nicknameView.createView();
			forward(nicknameView.getFrameBound());
		} else if (page == PAGE.EMAIL.ordinal()) {
			AccountEditView emailView = new AccountEditView(this,
					handler);
			emailView.createView();
			forward(emailView.getFrameBound());
		} else if (page == PAGE.GENDER.ordinal()) {
			int gender = getIntent().getIntExtra("gender", 0);
			GenderEditView genderView = new GenderEditView(this,
					handler, gender);
			genderView.createView();
			forward(genderView.getFrameBound());
		} else if (page == PAGE.BIRTH.ordinal()) {
			String birthday = getIntent().getStringExtra("birthday");
			BirthdayEditView birthdayView = new BirthdayEditView(this,
					handler, birthday);
			birthdayView.createView();
			forward(birthdayView.getFrameBound());
		} else if (page == PAGE.APPS.ordinal()) {
			// do nothing now
		} else if (page == PAGE.CHARGE_HISTORY.ordinal()) {
			RechargeHistoryView historyView = new RechargeHistoryView(this,
					handler);
			historyView.createView();
			forward(historyView.getFrameBound());
		} else if (page == PAGE.NOTIFICATION.ordinal()) {
			MessageView messageView = new MessageView(this, handler);
			messageView.createView();
			forward(messageView.getFrameBound());
		} else if (page == PAGE.CSCHAT.ordinal()) {
			CustomServiceView csView = new CustomServiceView(this, handler,
					VariableManager.getInstance().getCsNum());
			csView.createView();
			forward(csView.getFrameBound());
		} else if (page == PAGE.PASSWORD.ordinal()) {
			PasswordEditView passwordEditView = new PasswordEditView(this,
					handler);
			passwordEditView.createView();
			forward(passwordEditView.getFrameBound());
		} else if (page == PAGE.GAME_DETAIL.ordinal()) {
			String appid = getIntent().getStringExtra("appid");
			GameDetailView detailView = new GameDetailView(this, handler,
					appid);
			detailView.createView();
			forward(detailView.getFrameBound());
		} else if (page == PAGE.MSG_DETAIL.ordinal()) {
			String msgid = getIntent().getStringExtra("msgid");
			MessageDetailView detailView = new MessageDetailView(this,
					handler, msgid);
			detailView.createView();
			forward(detailView.getFrameBound());
		}
	}

	public void setToGamesView() {
		// Views are built only for the US and CN regions. In other regions only the tab check and
		// currentPage change; the content does not.
		if (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) {
			getBackView().setVisibility(View.INVISIBLE);
			if (cnGamesView == null) {
				cnGamesView = new GameListView(this, handler);
				cnGamesView.createView();
			}
			setContentView(cnGamesView.getFrameBound());
		}
		setChecked(2);

		currentPage = 2;
	}

	public void setToChargeView() {
		if (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) {
			getBackView().setVisibility(View.INVISIBLE);
			if (cnChargeView == null) {
				cnChargeView = new RechargeView(this, handler);
				cnChargeView.createView();
			}
			setContentView(cnChargeView.getFrameBound());
		}
		setChecked(1);

		currentPage = 1;
	}

	public void setToChargeViewForSimple() {
		if (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) {
			getBackView().setVisibility(View.INVISIBLE);
			if (cnChargeView == null) {
				cnChargeView = new RechargeView(this, handler);
				cnChargeView.createView();
			}
			setContentView(cnChargeView.getFrameBound());
		}

	}

	public void setToProfileView() {
		if (KNPlatform.getInstance().isUS() || KNPlatform.getInstance().isCN()) {
			getBackView().setVisibility(View.INVISIBLE);
			if (cnProfileView == null) {
				cnProfileView = new ProfileView(this, handler);
				cnProfileView.createView();
			}
			setContentView(cnProfileView.getFrameBound());
		}
		setChecked(0);

		currentPage = 0;
	}

	public void forward(View view) {
		setContentView(view);
	}

	/**
	 * Restores the tab stored in currentPage, and any unexpected value falls back to profile.
	 */
	public void back(View view) {
		switch (currentPage) {
		case 0:
			setToProfileView();

			break;
		case 1:
			setToChargeView();

			break;
		case 2:
			setToGamesView();

			break;
		default:
			setToProfileView();

			break;
		}

	}

	@Override
	protected void onProfilePressed() {
		setToProfileView();
	}

	@Override
	protected void onChargePressed() {
		setToChargeView();
	}

	@Override
	protected void onGamesPressed() {
		setToGamesView();
	}

	/**
	 * Callers pass these ordinals as the "page" extra, so reordering the constants changes which
	 * page an existing caller opens.
	 */
	public enum PAGE {
		PROFILE, CHARGE, GAMES, // dashboard 3 main tabs
		PLATFORM_INFO, EMAIL, GENDER, BIRTH, APPS, // user info pages
		CHARGE_HISTORY, NOTIFICATION, CSCHAT, PASSWORD, // additional pages
		GAME_DETAIL, MSG_DETAIL // dashboard game/ message detail page
	}

	/**
	 * Null until the matching tab is first opened, which is why UPDATE_BALANCE checks each one for
	 * null.
	 */
	public RechargeView cnChargeView;
	public GameListView cnGamesView;
	public ProfileView cnProfileView;

	@Override
	public void onResume() {
		super.onResume();

		KNPlatformLifeCycle.getInstance().onResume(this);

		// refresh the game list if it is currently shown and not empty
		if (cnGamesView != null
				&& cnGamesView.getFrameBound() != null
				&& cnGamesView.getFrameBound().getParent() != null
				&& cnGamesView.getGameListAdapter() != null
				&& cnGamesView.getGameListAdapter().getCount() != 0) {
			cnGamesView.getGameListAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		// Dismissed on pause as well as on destroy, so no dialog outlives the visible window.
		if (null != loadingDialog) {
			loadingDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		KNPlatformLifeCycle.getInstance().onDestroy(this);

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		KLog.d(TAG, TAG + ":" + requestCode + "=" + resultCode);

		// for third-party login and channel login
		Kick9ThirdLoginManager.getInstance().onActivityResult(requestCode,
				resultCode, data);
		Kick9ChannelManager.getInstance().onActivityResult(this, requestCode,
				resultCode, data);
		// for dashboard life cycle
		KNPlatformLifeCycle.getInstance().onActivityResult(this, requestCode,
				resultCode, data);

		// Only results with the IAB request code reach the IAB helper.
		if (requestCode == IABV3Helper.REQUEST_CODE) {
			IABV3Helper.getInstance().handleActivityResult(requestCode,
					resultCode, data);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// for dashboard life cycle
		KNPlatformLifeCycle.getInstance().onNewIntent(this, intent);

		super.onNewIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Closes this dashboard and opens a new profile page, so the profile is rebuilt with the
	 * latest data.
	 */
	public void updateProfile() {
		finish();
		Dashboard.launchUserProfile();
	}

}
