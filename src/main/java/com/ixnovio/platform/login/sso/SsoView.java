/*
 * Builds the side panel that lists the SSO accounts from SsoController, scaling every size from a
 * 1132×640 reference layout to the current screen. createView must run first: it measures the
 * display, sets scale_h and scale_w, creates the full-screen frame and then calls addSsoView,
 * which reads those values. Until then the getters return null. The panel has a tappable top strip
 * that slides the panel away and asks the handler to return to the SNS view, a list backed by
 * SsoAdapter, and a bottom caption.
 */
package com.ixnovio.platform.login.sso;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovio.platform.login.KNPlatformLoginActivity;
import com.ixnovio.platform.login.KNPlatformLoginDialog;
import com.ixnovio.platform.login.SsoAdapter;
import com.ixnovio.platform.resource.KNPlatformResource;

import java.util.List;

public class SsoView
{
	private KNPlatformLoginActivity context;
	private Handler handler;
	/**
	 * Handed to SsoAdapter unchanged.
	 */
	private List<SsoModel> models;
	
	private RelativeLayout frameBound;
	private RelativeLayout.LayoutParams frameBoundParams;
	private RelativeLayout layout;
	private ImageView nextView;
	private ListView ssoListView;

	public SsoView(KNPlatformLoginActivity context, Handler handler, List<SsoModel> models)
	{
		this.context = context;
		this.handler = handler;
		this.models = models;
	}

	/**
	 * Zero means the screen has not been measured yet; calculateSize fills these once.
	 */
	private int width_ = 0;
	private int height_ = 0;
	private double picheight;
	private double picwidth;

	public RelativeLayout getFrameBound()
	{
		return frameBound;
	}

	public RelativeLayout.LayoutParams getParams()
	{
		return frameBoundParams;
	}

	public RelativeLayout getSsoLayout()
	{
		return layout;
	}

	/**
	 * The orientation picks the reference size. For example, on 1920×1080 the reference is
	 * 1132×640, so scale_h is 1080/640 = 1.6875 and scale_w is 1920/1132 ≈ 1.696.
	 */
	public void createView()
	{
		calculateSize();
		if (height_ < width_)
		{
			picheight = 640;
			picwidth = 1132;
		}
		else
		{
			picheight = 1132;
			picwidth = 640;
		}
		scale_h = height_ / picheight;
		scale_w = width_ / picwidth;
		
		frameBound = new RelativeLayout(context);
		frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);
		addSsoView();
	}

	/**
	 * Reads frameBound and the scales, so it must not run before createView.
	 */
	public void addSsoView()
	{
		layout = new RelativeLayout(context);
		// The panel is 422 reference pixels wide, about 715 px when scale_w is 1.696.
		int layout_w = (int) (422 * scale_w);
		layout.setBackgroundColor(Color.BLACK);
		// An alpha of 153 out of 255 makes the black background 60% opaque.
		layout.getBackground().setAlpha(153);
		layout.setId(997);
		frameBound.addView(layout,new RelativeLayout.LayoutParams(layout_w, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		RelativeLayout toptxtlayout = new RelativeLayout(context);
		int toptxtlayout_h = (int) (80 * scale_h);
		RelativeLayout.LayoutParams toptxtlayoutparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, toptxtlayout_h);
		layout.addView(toptxtlayout, toptxtlayoutparam);
		// The whole top strip acts as the close control.
		toptxtlayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Animation ssoview_anim = AnimationUtils.loadAnimation(context, KNPlatformResource.getInstance().getAnimationResourceId(context, "k9_slideout_left"));
				layout.startAnimation(ssoview_anim);
				ssoview_anim.setAnimationListener(new Animation.AnimationListener()
				{
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation)
					{
						// The message is sent only once the slide-out ends, so the panel finishes
						// moving before the handler swaps views.
						handler.sendEmptyMessage(KNPlatformLoginDialog.POP_SNS_VIEW_FROM_SSO);
					}
				});
			}
		});
		
		TextView toptxt = new TextView(context);
		toptxt.setBackgroundDrawable(KNPlatformResource.getInstance().getDrawable(context, "k9_login_sso_top_text"));
		int toptxt_t = (int) (20 * scale_h);
		int toptxt_w = (int) (377 * scale_w);
		int toptxt_h = (int) (23 * scale_h);
		
		RelativeLayout.LayoutParams toptxtparam = new RelativeLayout.LayoutParams(toptxt_w, toptxt_h);
		toptxtparam.topMargin = toptxt_t;
		toptxtparam.addRule(RelativeLayout.CENTER_HORIZONTAL, layout.getId());
		toptxtlayout.addView(toptxt, toptxtparam);
		
		RelativeLayout bottxtlayout = new RelativeLayout(context);
		int bottxtlayout_h = (int) (80 * scale_h);
		RelativeLayout.LayoutParams bottxtlayoutparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bottxtlayout_h);
		bottxtlayoutparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addView(bottxtlayout,bottxtlayoutparam);
		
		TextView bottxt = new TextView(context);
		bottxt.setBackgroundDrawable(KNPlatformResource.getInstance().getDrawable(context, "k9_login_sso_bottom_text"));
		int bottxt_w = (int) (173 * scale_w);
		int bottxt_h = (int) (21 * scale_h);
		
		RelativeLayout.LayoutParams bottxtparam = new RelativeLayout.LayoutParams(bottxt_w, bottxt_h);
		int bottxt_l = (int) (24 * scale_w);
		bottxtlayoutparam.leftMargin =  bottxt_l;
		bottxtparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The bottom margin reuses the 20-unit scaled top offset of the header text.
		bottxtparam.bottomMargin = toptxt_t;
		bottxtlayout.addView(bottxt, bottxtparam);

		RelativeLayout listlayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams listlayoutparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		ListView list = new ListView(context);
		int list_h = (int) (479 * scale_h);
		RelativeLayout.LayoutParams listparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, list_h);
		// The list starts 80 units down, below the top strip; 80 + 479 + 80 fills the 640-unit
		// reference height.
		int list_t = (int) (80 * scale_h);
		int list_h_margin = (int) (8 * scale_h);
		listlayoutparam.topMargin = list_t;
		layout.addView(listlayout,listlayoutparam);

		// The divider and selector are transparent, so the 8-unit divider height only spaces the
		// rows apart.
		list.setDivider(new ColorDrawable(0));
		list.setDividerHeight(list_h_margin);
		list.setSelector(new ColorDrawable(0));
		listparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		list.setAdapter(new SsoAdapter(context, handler, models, scale_w, scale_h));
		listlayout.addView(list, listparam);
	}


	private void calculateSize()
	{
		// The screen is measured only once, so a later rotation keeps the first size.
		if (width_ == 0)
		{
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			height_ = wm.getDefaultDisplay().getHeight();
			width_ = wm.getDefaultDisplay().getWidth();
		}
	}

	

	/**
	 * Returns the shorter side of the display, for example 1080 on a 1920×1080 screen, and stores
	 * it in screenWidth.
	 */
	public int getDefaultWidth()
	{
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm.heightPixels < dm.widthPixels )
		{
            screenWidth = dm.heightPixels;
        }
		else
		{
            screenWidth = dm.widthPixels;
        }
		
		return screenWidth;
	}
	private double scale_h;
	private double scale_w;
	private int screenWidth;
	
}
