/*
 * Shows a bare spinner centred in a dialog that uses the CommonDialog style, with no title and a
 * transparent window.
 */
package com.ixnovio.platform.helper.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ixnovio.platform.resource.KNPlatformResource;

/**
 * A spinner in the middle of a transparent dialog, shown while a request is running.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, KNPlatformResource.getInstance().getStyleResourceId(context, "CommonDialog"));
		// Android requires requestWindowFeature before any content is set. Called after
		// setContentView, it would throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background means only the spinner is drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(new ProgressBar(context), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
