package com.ixnovio.platform.login;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.sso.SsoController;
import com.ixnovio.platform.login.sso.SsoModel;
import com.ixnovio.platform.resource.KNPlatformResource;

import java.util.List;

/**
 * Rows of the SSO page: one per login another installed game offers, showing its user name and
 * the game's name. A tap logs in with that login (SsoController.ssoLogin), which reports 11/12
 * (progress) and 13 (done) to the handler.
 */
public class SsoAdapter extends BaseAdapter {

	private KNPlatformLoginActivity context;
	private Handler handler;
	private List<SsoModel> models;
	private double scale_w;
	private double scale_h;

	/**
	 * The scales map the 1132x640 design canvas (640x1132 in portrait) to the screen, as in
	 * SsoView.
	 */
	public SsoAdapter(KNPlatformLoginActivity context, Handler handler, List<SsoModel> models,
			double scale_w, double scale_h) {
		this.context = context;
		this.handler = handler;
		this.models = models;
		this.scale_w = scale_w;
		this.scale_h = scale_h;
	}

	@Override
	public int getCount() {
		return models == null ? 0 : models.size();
	}

	@Override
	public Object getItem(int position) {
		return models.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SsoModel model = models.get(position);
		// The row fits the 422-unit wide SSO panel with a 21-unit margin on each side.
		int row_w = (int) (380 * scale_w);
		int row_h = (int) (90 * scale_h);
		int padding = (int) (20 * scale_w);

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(padding, 0, padding, 0);
		row.setLayoutParams(new AbsListView.LayoutParams(row_w, row_h));
		row.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true,
				(float) (10 * scale_h), 0, UIUtils.BG_WHITE, UIUtils.STROKE_WIDTH));

		TextView name = new TextView(context);
		name.setSingleLine();
		name.setTextColor(UIUtils.BG_WHITE);
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h));
		name.setText(TextUtils.isEmpty(model.getUsername()) ? model.getUserid() : model.getUsername());
		row.addView(name);

		TextView game = new TextView(context);
		game.setSingleLine();
		game.setTextColor(UIUtils.HINT_COLOR);
		game.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (UIUtils.SMALL_TEXT_SIZE * scale_h));
		game.setText(String.format(KNPlatformResource.getInstance().getString(context, "k9_sso_item_from_text"),
				getGameName(model.getPackageName())));
		row.addView(game);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SsoController.getInstance().ssoLogin(context, handler, model);
			}
		});
		return row;
	}

	/**
	 * The label of the installed game, or its package name when the label cannot be read.
	 */
	private String getGameName(String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			return pm.getApplicationLabel(info).toString();
		} catch (Exception e) {
			return packageName;
		}
	}
}
