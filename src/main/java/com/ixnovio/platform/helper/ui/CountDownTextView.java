package com.ixnovio.platform.helper.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the seconds left, e.g. "(60)", and counts them down once countDown is called. At zero it
 * clears its text and calls OnCountDownComplete.onComplete.
 */
public class CountDownTextView extends TextView {

	private final int seconds;
	private final long interval;
	private final OnCountDownComplete listener;
	private CountDownTimer timer;

	public CountDownTextView(Context context, int seconds, long interval, int textSize,
			OnCountDownComplete listener) {
		super(context);
		this.seconds = seconds;
		this.interval = interval;
		this.listener = listener;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		setTextColor(UIUtils.TEXT_COLOR);
		setGravity(Gravity.CENTER);
		show(seconds);
	}

	/** Starts counting from the start value. */
	public void countDown() {
		reset();
		timer = new CountDownTimer(seconds * interval, interval) {
			@Override
			public void onTick(long millisUntilFinished) {
				show((int) ((millisUntilFinished + interval - 1) / interval));
			}

			@Override
			public void onFinish() {
				timer = null;
				setText("");
				if (listener != null) {
					listener.onComplete();
				}
			}
		}.start();
	}

	/** Stops a running count and shows the start value again. */
	public void reset() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		show(seconds);
	}

	private void show(int left) {
		setText("(" + left + ")");
	}

	public interface OnCountDownComplete {
		void onComplete();
	}
}
