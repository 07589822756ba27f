package com.ixnovio.platform.helper.ui;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.ixnovio.platform.dashboard.gamelist.IndicatorLinearLayout;
import com.ixnovio.platform.helper.LYPlatformAnalytics;

/**
 * A banner that slides through its children from right to left, one page every few seconds, and
 * tells its indicator which page is showing.
 */
public class AutoScrollImageView extends ViewFlipper {

	private static final int PAGE_MILLIS = 4000;
	private static final int SLIDE_MILLIS = 500;

	/** Prefix of the analytics event, e.g. "gamedetail" gives "gamedetail_banner_impression". */
	private final String tag;
	private IndicatorLinearLayout observer;

	public AutoScrollImageView(Context context, String tag) {
		super(context);
		this.tag = tag;
		setFlipInterval(PAGE_MILLIS);
		setInAnimation(slide(1f, 0f));
		setOutAnimation(slide(0f, -1f));
	}

	private static Animation slide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f);
		animation.setDuration(SLIDE_MILLIS);
		return animation;
	}

	public void setObserver(IndicatorLinearLayout observer) {
		this.observer = observer;
	}

	/** Starts paging when there is more than one page. */
	public void startScroll() {
		LYPlatformAnalytics.onEvent(getContext(), tag + "_banner_impression", null);
		if (getChildCount() > 1) {
			startFlipping();
		} else {
			stopFlipping();
		}
	}

	@Override
	public void setDisplayedChild(int whichChild) {
		super.setDisplayedChild(whichChild);
		if (observer != null) {
			observer.notifyDraw(getDisplayedChild(), getChildCount() - 1);
		}
	}
}
