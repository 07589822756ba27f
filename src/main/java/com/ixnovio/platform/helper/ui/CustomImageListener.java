/*
 * Receives Volley ImageLoader results and places the bitmap on an ImageView in one of three ways
 * chosen by type, fading it in over 300 ms. For type 1 it also writes the bitmap as a JPEG under
 * an external-storage folder and passes that file to InfoUploadController. The constructor
 * resolves that folder once per instance; if storage is not mounted it shows a toast and path
 * stays unset. When an error occurs or no bitmap arrives, a nonzero fallback resource is set as
 * the view's background.
 */
package com.ixnovio.platform.helper.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixnovio.platform.KNPlatform;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.SdcardHelper;
import com.ixnovio.platform.login.infoupload.InfoUploadController;
import com.ixnovio.platform.resource.KNPlatformResource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CustomImageListener implements ImageLoader.ImageListener {

	/**
	 * Used both for the alpha animation and, before Honeycomb, for the TransitionDrawable.
	 */
	protected static final long ANIMATION_DURATION_MS = 300;
	private static final String TAG = "CustomImageListener";

	// The resource ID to set the image view to.
	private int defaultImageResId;
	private int errorImageResId;
	private ImageView view;
	private int type;// 0:normal pic, 1:third-party avatar saved to storage, 2:background
	private Resources mResources;
	private String path;

	public CustomImageListener(ImageView view, int defaultImage,
			int errorImage, int type) {
		this.defaultImageResId = defaultImage;
		this.errorImageResId = errorImage;
		this.view = view;
		this.type = type;
		// Requires the KNPlatform root activity to be set before any listener is constructed.
		mResources = KNPlatform.getInstance().getRootActivity().getResources();
		// The view's own context is preferred; the root activity is used only when there is no
		// view or context.
		if (view != null && view.getContext() != null) {
			this.getImageStorageFolder(view.getContext());
		} else {
			this.getImageStorageFolder(KNPlatform.getInstance().getRootActivity());
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// If the view was bound to an id for an error image, set that
		// image now.
		KLog.d(TAG, errorImageResId + "");
		// A resource id of 0 means no error image, and the view is left unchanged.
		if (errorImageResId != 0) {
			view.setBackgroundResource(errorImageResId);
		}
	}

	@SuppressLint("NewApi")
	@Override
	/***
	 * Callback method that will set the image on the ImageView.
	 */
	public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
		// Volley's ImageLoader may call this first with a null bitmap while a load is pending; the
		// default background then shows until the real call arrives.
		Bitmap theBitmap = response.getBitmap();
		if (theBitmap != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Alpha is set to 0 before the type branch, and each of the three branches then
				// animates it back to 1.
				view.setAlpha(0F);

				if (type == 0) {
					view.setImageBitmap(theBitmap);
					view.animate().alpha(1f).setDuration(ANIMATION_DURATION_MS);
				} else if (type == 1) {
					view.setImageBitmap(theBitmap);
					view.animate().alpha(1f).setDuration(ANIMATION_DURATION_MS);
					// The millisecond timestamp makes each save a new file, for example
					// 3rdAvatar_<millis>.jpg inside path.
					File avatarFile = new File(path + "3rdAvatar_"
							+ System.currentTimeMillis() + ".jpg");
					// Returns null if writing fails, and that null is what reaches setFile.
					avatarFile = saveToSdcard(theBitmap, avatarFile);
					InfoUploadController.getInstance().setFile(avatarFile);
				} else if (type == 2) {
					view.setBackgroundDrawable(new BitmapDrawable(mResources, theBitmap));
					view.animate().alpha(1f).setDuration(ANIMATION_DURATION_MS);
				}
			} else {
				// Before Honeycomb, every type fades in from transparent through a
				// TransitionDrawable set as the image, not the background.
				TransitionDrawable td = new TransitionDrawable(new Drawable[] {
						new ColorDrawable(Color.TRANSPARENT),
						new BitmapDrawable(mResources, theBitmap), });
				view.setImageDrawable(td);
				td.startTransition((int) ANIMATION_DURATION_MS);
			}

		} else if (defaultImageResId != 0) {
			view.setBackgroundResource(defaultImageResId);
		}
	}

	private File saveToSdcard(Bitmap bm, File file) {
		if (bm == null) {
			return null;
		}
		File myCaptureFile = file;
		OutputStream bos = null;
		try {
			bos = new FileOutputStream(myCaptureFile);
			// Compresses as JPEG at quality 90.
			bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			bos.flush();
			bos.close();

			myCaptureFile.setLastModified(System.currentTimeMillis()); // 设置最近修改时间
		} catch (FileNotFoundException e) {
			// The stream was never opened here, so there is nothing to close.
			myCaptureFile = null;
		} catch (IOException e) {
			myCaptureFile = null;
			try {
				bos.close();
			} catch (IOException ex) {
				// already failed
			}
		}
		return myCaptureFile;
	}

	/**
	 * 画廊的图片下载路径，如果没有SD卡
	 */
	private void getImageStorageFolder(Context context) {
		// path starts unset for each new instance, so this resolves once, at construction.
		if (TextUtils.isEmpty(path)) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// The folder is the external storage root, then SdcardHelper.PATH, then "images",
				// ending with a separator so file names can be appended directly.
				String pathDiyFolder = SdcardHelper.PATH + File.separator
						+ "images" + File.separator;
				path = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ File.separator + pathDiyFolder;

				File file = new File(path);
				if (file.exists() == false) {
					file.mkdirs();
				}
			} else {

				// Storage is unavailable, so path stays unset and the user sees the localized
				// no-SD-card message.
				String errorMsg = KNPlatformResource.getInstance().getString(context, "k9_avatar_upload_no_sdcard_text");
				Toast.makeText(context, errorMsg, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

}
