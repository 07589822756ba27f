/*
 * Builds every row of the profile list anew from the ProfileModel at its position and turns a tap
 * into navigation. getView sizes the row from the activity's content width and its two scale
 * factors, then adds a rounded container. The row's item picks the layout: buildInfoRow,
 * buildAppsRow, or a label with an optional value or unread badge. A tap on any row goes to
 * onItemClick, which builds the matching page, calls createView and hands its frame to
 * activity.forward; a game icon in the apps strip does the same with GameDetailView. The activity,
 * handler and image loader are shared by all rows, and the handler is passed on to every page
 * opened.
 */
package com.ixnovio.platform.dashboard.profile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.dashboard.gamelist.GameListModel;
import com.ixnovio.platform.dashboard.gamelist.secondary.GameDetailView;
import com.ixnovio.platform.dashboard.profile.secondary.AccountEditView;
import com.ixnovio.platform.dashboard.profile.secondary.BirthdayEditView;
import com.ixnovio.platform.dashboard.profile.secondary.CustomServiceView;
import com.ixnovio.platform.dashboard.profile.secondary.GenderEditView;
import com.ixnovio.platform.dashboard.profile.secondary.MessageView;
import com.ixnovio.platform.dashboard.profile.secondary.NicknameEditView;
import com.ixnovio.platform.dashboard.profile.secondary.PasswordEditView;
import com.ixnovio.platform.dashboard.recharge.secondary.RechargeHistoryView;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.TalkingDataEventHelper;
import com.ixnovio.platform.helper.ui.CornerImageView;
import com.ixnovio.platform.helper.ui.LruImageCache;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.List;

/**
 * Rows of the profile list. Each row shows its part of the profile (user info with avatar and
 * balance, account, gender, birthday, played games, unread badges) and a tap opens its page in
 * the dashboard, switches to the games tab or logs out.
 */
public class ProfileItemAdapter extends BaseAdapter {

	/**
	 * Supplies the sizes read in the constructor and receives every forward call, so pages open
	 * inside this dashboard activity.
	 */
	private KNPlatformDashboardActivity activity;
	/**
	 * Passed unchanged to each page that is opened and to logout; the adapter never posts to it
	 * itself.
	 */
	private Handler handler;
	/**
	 * ProfileView's own list: it refreshes it in place and then calls notifyDataSetChanged.
	 */
	private List<ProfileModel> models;
	/**
	 * Only chooses the container's corner radius: 5 units scaled by height in landscape, by width
	 * otherwise.
	 */
	private boolean isLandscape;
	/**
	 * 1 = direct-charge mode, where the platform balance is not shown.
	 */
	private int chargeMode;
	/**
	 * Read once in the constructor, so every row uses the width and scales taken when the adapter
	 * was made.
	 */
	private int width_;
	private float scale_w, scale_h;
	/**
	 * One loader over the shared request queue and LruImageCache, used for both the avatar and the
	 * game icons.
	 */
	private ImageLoader loader;

	public ProfileItemAdapter(KNPlatformDashboardActivity activity, Handler handler, List<ProfileModel> models, boolean isLandscape, int chargeMode) {
		this.activity = activity;
		this.handler = handler;
		this.models = models;
		this.isLandscape = isLandscape;
		this.chargeMode = chargeMode;
		this.width_ = activity.getContentWidth();
		this.scale_w = activity.getWidthScale();
		this.scale_h = activity.getHeightScale();
		this.loader = new ImageLoader(NetworkHelper.getRequestQueue(activity), LruImageCache.getInstance());
	}

	@Override
	public int getCount() {
		return models.size();
	}

	@Override
	public Object getItem(int position) {
		return models.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position; rows have no stable id of their own.
		return position;
	}

	/**
	 * Rows differ in layout by item and the list is short, so every row is built anew.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so the click listener below can capture this row's model.
		final ProfileModel model = models.get(position);
		final ProfileModel.PROFILE_ITEM item = model.getItem();

		int row_h;
		// Two rows are tall and the rest short; with scale_h 1.5 that gives 240 and 135 pixels.
		if (item == ProfileModel.PROFILE_ITEM.PLATFORM_INFO || item == ProfileModel.PROFILE_ITEM.APPS) {
			row_h = (int) (160 * scale_h);
		} else {
			row_h = (int) (90 * scale_h);
		}
		// Keeps 20 scaled units off each side; with width_ 720 and scale_w 1 the container is 680
		// wide.
		int container_w = (int) (width_ - 40 * scale_w);
		int padding = (int) (30 * scale_w);
		// Text sizes scale with height and are applied as raw pixels below.
		int word_s = (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h);
		int small_s = (int) (UIUtils.SMALL_TEXT_SIZE * scale_h);

		// The row is as wide as the list; the rounded container inside keeps 20 units on the left.
		RelativeLayout row = new RelativeLayout(activity);
		// AbsListView.LayoutParams is needed because the row's parent is the list itself.
		row.setLayoutParams(new AbsListView.LayoutParams(width_, row_h));
		RelativeLayout container = new RelativeLayout(activity);
		container.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true,
				isLandscape ? 5 * scale_h : 5 * scale_w, UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, 1));
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(container_w, row_h);
		containerParams.leftMargin = (int) (20 * scale_w);
		row.addView(container, containerParams);

		switch (item) {
		case PLATFORM_INFO:
			buildInfoRow(container, model, container_w, row_h, word_s, small_s);
			break;
		case APPS:
			buildAppsRow(container, model, container_w, row_h, word_s, small_s);
			break;
		default:
			TextView label = new TextView(activity);
			label.setText(model.getItemName());
			label.setTextColor(item == ProfileModel.PROFILE_ITEM.LOGOUT ? Color.RED : UIUtils.TEXT_SOLID_COLOR);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
			label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			label.setPadding(padding, 0, 0, 0);
			label.setSingleLine();
			// The label takes the left half of the container; a value, if any, takes the right
			// half.
			container.addView(label, new RelativeLayout.LayoutParams(container_w / 2, row_h));

			// value on the right: the row's data or an unread badge
			String value = null;
			// Stays 0 for rows without a count, so no badge is drawn for them.
			long badgeNum = 0;
			if (item == ProfileModel.PROFILE_ITEM.ACCOUNT) {
				value = model.getAccount();
			} else if (item == ProfileModel.PROFILE_ITEM.GENDER) {
				value = model.getGender();
			} else if (item == ProfileModel.PROFILE_ITEM.BIRTH) {
				value = model.getBirth();
			} else if (item == ProfileModel.PROFILE_ITEM.NOTIFICATION) {
				badgeNum = model.getMsgNum();
			} else if (item == ProfileModel.PROFILE_ITEM.CSCHAT) {
				badgeNum = model.getCsNum();
			}
			// isEmpty covers both null and empty, so rows without a value show only the label.
			if (!TextUtils.isEmpty(value)) {
				TextView valueView = new TextView(activity);
				valueView.setText(value);
				valueView.setTextColor(UIUtils.TEXT_COLOR);
				valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, small_s);
				valueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				valueView.setPadding(0, 0, padding, 0);
				valueView.setSingleLine();
				valueView.setEllipsize(TruncateAt.END);
				RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(container_w / 2, row_h);
				valueParams.leftMargin = container_w / 2;
				container.addView(valueView, valueParams);
			}
			if (badgeNum > 0) {
				// The badge is square and scales with height.
				int badge_w = (int) (30 * scale_h);
				RelativeLayout badge = new RelativeLayout(activity);
				// the numbered badges of the customer-service tab, 1 to 9, then "9+"
				badge.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity,
						badgeNum <= 9 ? "k9_dashboard_cs_badge_" + badgeNum : "k9_dashboard_cs_badge_9more"));
				RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(badge_w, badge_w);
				// Right-aligns the badge inside the padding; with container_w 680, padding 30 and
				// badge 30 it starts at 620 and ends at 650.
				badgeParams.leftMargin = container_w - padding - badge_w;
				// Centres the badge vertically; with row_h 90 and badge 30 the top margin is 30.
				badgeParams.topMargin = (row_h - badge_w) / 2;
				container.addView(badge, badgeParams);
			}
			break;
		}

		// The listener is on the whole row, so the margin outside the container is tappable too.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(model);
			}
		});
		return row;
	}

	/**
	 * Avatar, nickname, gender, user id and, unless the game charges directly, the balance.
	 */
	private void buildInfoRow(RelativeLayout container, ProfileModel model, int container_w, int row_h, int word_s, int small_s) {
		// With scale_h 1 the row is 160 high, the avatar 120 square and the margin 20, so the
		// avatar's top margin is 20.
		int avatar_w = (int) (120 * scale_h);
		int margin = (int) (20 * scale_h);

		CornerImageView avatar = new CornerImageView(activity, 10f * scale_h);
		avatar.setDefaultImageResId(KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_game_list_default_icon"));
		avatar.setErrorImageResId(KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_game_list_default_icon"));
		// An empty thumb is passed as null, so the view gets null rather than an empty address.
		avatar.setImageUrl(TextUtils.isEmpty(model.getThumb()) ? null : model.getThumb(), loader);
		RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(avatar_w, avatar_w);
		avatarParams.leftMargin = margin;
		avatarParams.topMargin = (row_h - avatar_w) / 2;
		container.addView(avatar, avatarParams);

		// Text starts after margin, avatar and another margin: 20 + 120 + 20 = 160.
		int text_l = margin * 2 + avatar_w;
		int text_w = container_w - text_l - margin;
		// Three equal lines fit between the top and bottom margins: (160 - 40) / 3 = 40, placing
		// the lines at 20, 60 and 100.
		int line_h = (row_h - 2 * margin) / 3;

		TextView name = new TextView(activity);
		name.setText(model.getUserName());
		name.setTextColor(UIUtils.TEXT_SOLID_COLOR);
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
		name.setTypeface(Typeface.DEFAULT_BOLD);
		name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		name.setSingleLine();
		name.setEllipsize(TruncateAt.END);
		RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(text_w, line_h);
		nameParams.leftMargin = text_l;
		nameParams.topMargin = margin;
		container.addView(name, nameParams);

		TextView info = new TextView(activity);
		// Three spaces follow the gender only when it is present, so an absent gender leaves no
		// leading gap.
		String gender = TextUtils.isEmpty(model.getGender()) ? "" : model.getGender() + "   ";
		info.setText(gender + KNPlatformResource.getInstance().getString(activity, "k9_dashboard_profile_uid_text")
				+ (model.getUserId() == null ? "" : model.getUserId()));
		info.setTextColor(UIUtils.TEXT_COLOR);
		info.setTextSize(TypedValue.COMPLEX_UNIT_PX, small_s);
		info.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		info.setSingleLine();
		RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(text_w, line_h);
		infoParams.leftMargin = text_l;
		infoParams.topMargin = margin + line_h;
		container.addView(info, infoParams);

		// When chargeMode is 1 the third line stays empty rather than the text moving up.
		if (chargeMode != 1) {
			TextView balance = new TextView(activity);
			balance.setText(KNPlatformResource.getInstance().getString(activity, "k9_dashboard_profile_balance_text")
					+ model.getBalance());
			balance.setTextColor(UIUtils.TEXT_YELLOW_COLOR);
			balance.setTextSize(TypedValue.COMPLEX_UNIT_PX, small_s);
			balance.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			balance.setSingleLine();
			RelativeLayout.LayoutParams balanceParams = new RelativeLayout.LayoutParams(text_w, line_h);
			balanceParams.leftMargin = text_l;
			balanceParams.topMargin = margin + 2 * line_h;
			container.addView(balance, balanceParams);
		}
	}

	/**
	 * The games the user has played, as a strip of icons; an icon opens that game's detail page.
	 */
	private void buildAppsRow(RelativeLayout container, ProfileModel model, int container_w, int row_h, int word_s, int small_s) {
		int padding = (int) (30 * scale_w);
		int label_w = (int) (150 * scale_w);
		int icon_w = (int) (90 * scale_h);
		int name_h = (int) (30 * scale_h);
		// Each cell is wider than its icon so the name under it has room; the icon is centred in
		// the cell.
		int cell_w = (int) (120 * scale_h);

		TextView label = new TextView(activity);
		label.setText(model.getItemName());
		label.setTextColor(UIUtils.TEXT_SOLID_COLOR);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
		label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		label.setPadding(padding, 0, 0, 0);
		label.setSingleLine();
		container.addView(label, new RelativeLayout.LayoutParams(label_w, row_h));

		LinearLayout games = new LinearLayout(activity);
		games.setOrientation(LinearLayout.HORIZONTAL);
		games.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams gamesParams = new RelativeLayout.LayoutParams(container_w - label_w, row_h);
		gamesParams.leftMargin = label_w;
		container.addView(games, gamesParams);

		List<GameListModel> played = model.getModels();
		// With no played games the row still shows its label and an empty strip.
		if (played == null) {
			return;
		}
		// as many icons as fit in the row
		int max = Math.max(0, (container_w - label_w) / cell_w);
		for (int i = 0; i < played.size() && i < max; i++) {
			final GameListModel game = played.get(i);
			LinearLayout cell = new LinearLayout(activity);
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setGravity(Gravity.CENTER_HORIZONTAL);

			CornerImageView icon = new CornerImageView(activity, 15f * scale_h);
			icon.setDefaultImageResId(KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_game_list_default_icon"));
			icon.setErrorImageResId(KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_game_list_default_icon"));
			// As with the avatar, an empty icon address is turned into null.
			icon.setImageUrl(TextUtils.isEmpty(game.getUrl()) ? null : game.getUrl(), loader);
			cell.addView(icon, new LinearLayout.LayoutParams(icon_w, icon_w));

			TextView name = new TextView(activity);
			name.setText(game.getAppName());
			name.setTextColor(UIUtils.TEXT_COLOR);
			// Game names are drawn at 0.8 of the small size to fit under the icons.
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, small_s * 0.8f);
			name.setGravity(Gravity.CENTER);
			name.setSingleLine();
			name.setEllipsize(TruncateAt.END);
			cell.addView(name, new LinearLayout.LayoutParams(cell_w, name_h));

			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each click builds a fresh detail page for the game captured in this
					// iteration, keyed by its app id.
					GameDetailView detailView = new GameDetailView(activity, handler, game.getAppId());
					detailView.createView();
					activity.forward(detailView.getFrameBound());
				}
			});
			// Cells are laid out left to right in the strip at cell_w each and the full row
			// height.
			games.addView(cell, new LinearLayout.LayoutParams(cell_w, row_h));
		}
	}

	/**
	 * Opens the row's page in place, as the activity does for the same PAGE values, so a page
	 * that saves can update the profile view and return to it.
	 */
	private void onItemClick(ProfileModel model) {
		// Each branch builds a new page, calls createView before forward, and leaves the profile
		// row model untouched.
		switch (model.getItem()) {
		case PLATFORM_INFO:
			NicknameEditView nicknameView = new NicknameEditView(activity, handler);
			nicknameView.createView();
			activity.forward(nicknameView.getFrameBound());
			break;
		case ACCOUNT:
			AccountEditView accountView = new AccountEditView(activity, handler);
			accountView.createView();
			activity.forward(accountView.getFrameBound());
			break;
		case GENDER:
			// The gender and birthday pages are given the current value from the model so they
			// open preset.
			GenderEditView genderView = new GenderEditView(activity, handler, model.getSex());
			genderView.createView();
			activity.forward(genderView.getFrameBound());
			break;
		case BIRTH:
			BirthdayEditView birthdayView = new BirthdayEditView(activity, handler, model.getBirth());
			birthdayView.createView();
			activity.forward(birthdayView.getFrameBound());
			break;
		case APPS:
			// the APPS page has no content of its own; the row's icons open the games
			break;
		case CHARGE_HISTORY:
			// The history, notification, customer-service and logout rows log an analytics event
			// before acting.
			LYPlatformAnalytics.onEvent(activity, TalkingDataEventHelper.CLICK_CHARGE_HISTORY_IN_PROFILE, null);
			RechargeHistoryView historyView = new RechargeHistoryView(activity, handler);
			historyView.createView();
			activity.forward(historyView.getFrameBound());
			break;
		case NOTIFICATION:
			LYPlatformAnalytics.onEvent(activity, TalkingDataEventHelper.CLICK_NOTIFICATION_BUTTON, null);
			MessageView messageView = new MessageView(activity, handler);
			messageView.createView();
			activity.forward(messageView.getFrameBound());
			break;
		case CSCHAT:
			LYPlatformAnalytics.onEvent(activity, TalkingDataEventHelper.ENTER_CUSTOM_SERVICE, null);
			// The customer-service page takes its count from VariableManager, not from the model's
			// own count.
			CustomServiceView csView = new CustomServiceView(activity, handler, VariableManager.getInstance().getCsNum());
			csView.createView();
			activity.forward(csView.getFrameBound());
			break;
		case PASSWORD:
			PasswordEditView passwordView = new PasswordEditView(activity, handler);
			passwordView.createView();
			activity.forward(passwordView.getFrameBound());
			break;
		case MORE_GAMES:
			// Switches the dashboard's tab instead of forwarding to a new page.
			activity.setToGamesView();
			break;
		case LOGOUT:
			LYPlatformAnalytics.onEvent(activity, TalkingDataEventHelper.LOGOUT_IN_DASHBOARD, null);
			// Logout is handed the activity and handler; nothing else in this adapter changes
			// afterwards.
			LoginController.getInstance().logout(activity, handler);
			break;
		// Any other item, including ones added later to the enum, does nothing on tap.
		default:
			break;
		}
	}
}
