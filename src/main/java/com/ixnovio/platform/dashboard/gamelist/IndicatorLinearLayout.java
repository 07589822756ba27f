package com.ixnovio.platform.dashboard.gamelist;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of dots under a banner: one dot per page, the current one opaque.
 */
public class IndicatorLinearLayout extends LinearLayout {

	private final int dotSize;
	private final int dotMargin;

	public IndicatorLinearLayout(Context context, float scale) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		dotSize = Math.max((int) (12 * scale), 1);
		dotMargin = (int) (6 * scale);
	}

	/**
	 * Draws max + 1 dots and marks the one at current.
	 */
	public void notifyDraw(int current, int max) {
		removeAllViews();
		for (int i = 0; i <= max; i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == current ? 0xFFFFFFFF : 0x80FFFFFF);
			View view = new View(getContext());
			view.setBackgroundDrawable(dot);
			LayoutParams params = new LayoutParams(dotSize, dotSize);
			params.leftMargin = dotMargin;
			params.rightMargin = dotMargin;
			addView(view, params);
		}
	}
}
