/*
 * Shows a network image clipped to a rounded rectangle and sized so its height follows the
 * drawable's aspect ratio at the given width. Every constructor switches the view to a software
 * layer on API 14 and later, because Canvas.clipPath is not supported under hardware acceleration
 * on those earlier versions. The corner radius comes only from the two-argument constructor.
 * onDraw rebuilds the clip path from the measured size each time.
 */
package com.ixnovio.platform.helper.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;

@SuppressLint("NewApi")
public class CornerImageView extends NetworkImageView {
	
	/**
	 * Only the (Context, float) constructor sets this; the XML constructors leave it at 0, which
	 * draws square corners.
	 */
	private float radius;
	private Path clipPath;
	/**
	 * Turns on anti-aliasing and bitmap filtering for the canvas so clipped edges and scaled
	 * images look smooth.
	 */
	private PaintFlagsDrawFilter filter;
	
	/**
	 * Constructor
	 * @param context
	 * @param radius
	 */
	public CornerImageView(Context context, float radius) {
		super(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        setLayerType(View.LAYER_TYPE_SOFTWARE, null);  
		}
		//clip corner
		this.radius = radius;
		clipPath = new Path();
		
		//filter, smoothing
		filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}
	
	public CornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        setLayerType(View.LAYER_TYPE_SOFTWARE, null);  
		}
		clipPath = new Path();
		filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}
	public CornerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        setLayerType(View.LAYER_TYPE_SOFTWARE, null);  
		}
		clipPath = new Path();
		filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		//smoothing
		canvas.setDrawFilter(filter);
		
		//clip corner
		int w = this.getMeasuredWidth();
		int h = this.getMeasuredHeight();
		// Rebuilt on every draw from the current measured size, so the clip follows resizes.
		clipPath.reset();
		clipPath.addRoundRect(new RectF(0, 0, w, h), this.radius, this.radius, Path.Direction.CW);  
		// Clipping happens before super.onDraw so the image itself is cut to the rounded shape.
		canvas.clipPath(clipPath);
		
		//super
		super.onDraw(canvas);
	}

	/**
	 * fixed ratio/proportion
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
	   Drawable d = getDrawable();
	   if(d!=null){ 
	         int width = MeasureSpec.getSize(widthMeasureSpec);//get the whole width
	         //according to the ratio of image spec
	         int height=(int)Math.ceil((float)width*d.getIntrinsicHeight()/d.getIntrinsicWidth());          
	         // The height measure spec is ignored whenever a drawable is present.
	         setMeasuredDimension(width,height);
	   }
	   else{
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	   }
	}
}
