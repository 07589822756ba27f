/*
 * A ProgressBar subclass that paints its state over the bar. Once isInstallFinish is set it shows
 * the open image; otherwise a full download shows the setup image, zero progress shows the
 * download image, and anything in between shows centered percent text or, while isStop is set, a
 * pause label. setProgress stores the value, picks the text and requests a redraw that onDraw then
 * renders. Images are scaled to the public width and height fields, so these must be assigned
 * before drawing, since they also place the text.
 */
package com.ixnovio.platform.dashboard.gamelist.download;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.ixnovio.platform.resource.KNPlatformResource;

public class DownloadProgressButton extends ProgressBar {
	Paint mPaint;
	String text;
	private int cx;
	private int cy;

	public int textSize;
	public int width;
	public int height;
	/**
	 * Raw value from setProgress, kept apart from the superclass value because onDraw tests this
	 * field and not getProgress().
	 */
	private int progress;
	private Context context;
	/**
	 * Checked first in onDraw, so it overrides every progress state.
	 */
	public boolean isInstallFinish = false;
	public boolean isStop = false;

	public DownloadProgressButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initText();
	}

	public DownloadProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initText();
	}

	public DownloadProgressButton(Context context) {
		super(context);
		this.context = context;
		initText();
	}

	@Override
	public synchronized void setProgress(int progress) {
		this.progress = progress;
		// The field is stored before the text is chosen and before invalidate, so the next onDraw
		// sees the same value the text was built from.
		if (this.isStop) {
			this.setText("暂停");
		} else {

			this.setText(progress);
		}

		super.setProgress(progress);
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInstallFinish) {
			Resources res = getResources();
			BitmapDrawable bmpDraw = (BitmapDrawable) res
					.getDrawable(KNPlatformResource.getInstance()
							.getDrawableResourceId(context,
									"k9_dashboard_gamelist_open"));
			Bitmap bmp = bmpDraw.getBitmap();
			bmp = resizeBitmap(bmp, width, height);
			canvas.drawBitmap(bmp, 0, 0, mPaint);
		} else {
			// This compares the raw progress against the maximum and against 0.
			if (progress == getMax()) {
				Resources res = getResources();
				BitmapDrawable bmpDraw = (BitmapDrawable) res
						.getDrawable(KNPlatformResource.getInstance()
								.getDrawableResourceId(context,
										"k9_dashboard_gamelist_setup"));
				Bitmap bmp = bmpDraw.getBitmap();
				bmp = resizeBitmap(bmp, width, height);
				canvas.drawBitmap(bmp, 0, 0, mPaint);

			} else if (progress == 0) {

				Resources res = getResources();
				BitmapDrawable bmpDraw = (BitmapDrawable) res
						.getDrawable(KNPlatformResource.getInstance()
								.getDrawableResourceId(context,
										"k9_dashboard_gamelist_download"));
				Bitmap bmp = bmpDraw.getBitmap();
				bmp = resizeBitmap(bmp, width, height);
				canvas.drawBitmap(bmp, 0, 0, mPaint);

			} else {
				// Text is drawn in black at textSize. cx centers it across width, and cy puts the
				// baseline half the ascent below the middle: width 200, text 40 wide, height 60
				// and ascent -20 give cx 80 and cy 40.
				Rect rect = new Rect();
				this.mPaint.getTextBounds(this.text, 0, this.text.length(),
						rect);
				int x = (getWidth() / 2) - rect.centerX();
				int y = (getHeight() / 2) - rect.centerY();
				this.mPaint.setStyle(Paint.Style.FILL);
				this.mPaint.setColor(Color.BLACK);
				this.mPaint.setTextSize(textSize);
				int len = (int) this.mPaint.measureText(text);
				Paint.FontMetrics fm = this.mPaint.getFontMetrics();

				cx = (width - len) / 2;
				cy = (int) (height / 2 + Math.abs((fm.ascent)) / 2);
				canvas.drawText(text, cx, cy, this.mPaint);
			}
		}

	}

	private void initText() {
		this.mPaint = new Paint();
		this.mPaint.setColor(Color.WHITE);
	}

	private void setText() {
		setText(this.getProgress());
	}

	private void setText(int progress) {
		// Integer percent, truncated: progress 37 of max 200 gives 3700 / 200 = 18, so "18%"; the
		// maximum must be nonzero.
		int i = (progress * 100) / this.getMax();
		this.text = String.valueOf(i) + "%";
	}

	private void setText(String text) {
		this.text = text;
	}

	/**
	 * Stretches to exactly newWidth by newHeight, scaling each axis on its own so the aspect ratio
	 * may change: 100x50 to 200x200 scales by 2 and 4. A null input yields null.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth,
			int newHeight) {
		Bitmap bm = null;
		if (bitmap != null) {
			// 获得图片的宽高
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// 计算缩放比例
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			// 得到新的图片
			bm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		}
		return bm;
	}
}
