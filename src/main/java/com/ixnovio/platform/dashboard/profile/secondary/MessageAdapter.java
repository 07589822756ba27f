package com.ixnovio.platform.dashboard.profile.secondary;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.ui.UIUtils;

import java.util.List;

/**
 * Rows of the system message list: title and publish time, unread titles in bold. A tap marks the
 * message as read and opens its detail page in place; back on that page returns to this list.
 */
public class MessageAdapter extends BaseAdapter {

	private KNPlatformDashboardActivity activity;
	private Handler handler;
	/**
	 * MessageView's own list, refreshed in place by it.
	 */
	private List<MessageModel> models;
	private boolean isLandscape;
	private int width_;
	private float scale_w, scale_h;

	public MessageAdapter(KNPlatformDashboardActivity activity, Handler handler, List<MessageModel> models, boolean isLandscape) {
		this.activity = activity;
		this.handler = handler;
		this.models = models;
		this.isLandscape = isLandscape;
		this.width_ = activity.getContentWidth();
		this.scale_w = activity.getWidthScale();
		this.scale_h = activity.getHeightScale();
	}

	/**
	 * Holds a row's TextViews. It is stored as the row's tag so a reused row skips the layout work.
	 */
	static class ViewHolder {
		TextView title;
		TextView date;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final MessageModel model = models.get(position);

		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			// The title takes 2/3 of the row and the date the last third.
			int row_h = (int) (100 * scale_h);
			int container_w = (int) (width_ - 40 * scale_w);
			int title_w = container_w * 2 / 3;
			int date_w = container_w - title_w;
			int padding = (int) (30 * scale_w);

			RelativeLayout row = new RelativeLayout(activity);
			row.setLayoutParams(new AbsListView.LayoutParams(width_, row_h));
			RelativeLayout container = new RelativeLayout(activity);
			container.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true,
					isLandscape ? 5 * scale_h : 5 * scale_w, UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, 1));
			RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(container_w, row_h);
			containerParams.leftMargin = (int) (20 * scale_w);
			row.addView(container, containerParams);

			TextView title = new TextView(activity);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h));
			title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			title.setPadding(padding, 0, 0, 0);
			title.setSingleLine();
			title.setEllipsize(TruncateAt.END);
			container.addView(title, new RelativeLayout.LayoutParams(title_w, row_h));

			TextView date = new TextView(activity);
			date.setTextColor(UIUtils.TEXT_COLOR);
			date.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (UIUtils.SMALL_TEXT_SIZE * scale_h));
			date.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			date.setPadding(0, 0, padding, 0);
			date.setSingleLine();
			RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(date_w, row_h);
			dateParams.leftMargin = title_w;
			container.addView(date, dateParams);

			holder.title = title;
			holder.date = date;
			convertView = row;
			convertView.setTag(holder);
		}

		holder.title.setText(model.getTitle());
		holder.title.setTextColor(model.getIsRead() ? UIUtils.TEXT_COLOR : UIUtils.TEXT_SOLID_COLOR);
		holder.title.setTypeface(model.getIsRead() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
		holder.date.setText(model.getDate());

		// Set on every bind, so a recycled row opens its current message.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMessage(model, (View) parent.getParent());
			}
		});
		return convertView;
	}

	/**
	 * The server marks a message as read when its detail is fetched, so the row is shown read at
	 * once. listPage is the message page holding the list; back on the detail page puts it back
	 * and gives back its own action again, the return to the profile.
	 */
	private void openMessage(MessageModel model, final View listPage) {
		if (!model.getIsRead()) {
			model.setIsRead(true);
			notifyDataSetChanged();
		}
		MessageDetailView detailView = new MessageDetailView(activity, handler, model.getId());
		detailView.createView();
		activity.forward(detailView.getFrameBound());
		activity.getBackView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.forward(listPage);
				activity.getBackView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						activity.setToProfileView();
					}
				});
			}
		});
	}
}
