package com.ixnovio.platform.prelogin;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovio.platform.helper.ui.UIUtils;

import java.util.List;

/**
 * Rows of the announcement and update text lists: each row shows a model's title (when it has one)
 * above its text, as wide as the list. Long text makes the row taller and the list scrolls.
 */
public class UpdateAdapter extends BaseAdapter {

	private Activity context;
	private List<UpdateModel> models;
	private boolean isLandscape;
	private int width;
	private int height;
	private float scale_w;
	private float scale_h;

	/**
	 * width and height are the list's size in pixels; the scales map the 1136x640 design canvas
	 * (640x1136 in portrait) to the screen.
	 */
	public UpdateAdapter(Activity context, List<UpdateModel> models, boolean isLandscape,
			int width, int height, float scale_w, float scale_h) {
		this.context = context;
		this.models = models;
		this.isLandscape = isLandscape;
		this.width = width;
		this.height = height;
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
		UpdateModel model = models.get(position);
		// Text sizes follow the screen's short side, as in RetryView.
		float scale = isLandscape ? scale_h : scale_w;
		int padding = (int) (20 * scale);

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setLayoutParams(new AbsListView.LayoutParams(width, AbsListView.LayoutParams.WRAP_CONTENT));
		// A single block fills at least the visible list.
		if (getCount() == 1) {
			row.setMinimumHeight(height);
		}

		if (!TextUtils.isEmpty(model.getTitle())) {
			TextView title = new TextView(context);
			title.setText(model.getTitle());
			title.setTextColor(UIUtils.BG_WHITE);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (UIUtils.LARGE_TEXT_SIZE * scale));
			title.setPadding(0, 0, 0, padding);
			row.addView(title, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		TextView text = new TextView(context);
		text.setText(model.getText() == null ? "" : model.getText());
		text.setTextColor(UIUtils.BG_WHITE);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (UIUtils.MEDIUM_TEXT_SIZE * scale));
		text.setLineSpacing(0, 1.2f);
		row.addView(text, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}
}
