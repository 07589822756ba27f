package com.ixnovio.platform.login.infoupload;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.ixnovio.platform.helper.ui.CustomImageListener;
import com.ixnovio.platform.helper.ui.CustomRadioGroup;
import com.ixnovio.platform.helper.ui.LruImageCache;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.KNPlatformLoginActivity;
import com.ixnovio.platform.login.KNPlatformLoginDialog;
import com.ixnovio.platform.login.LoginFrameView;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

/**
 * Profile page the login dialog shows after a sign-up (PAGE.INFO_UPLOAD): a square frame like
 * LoginView with the avatar, the nickname and the gender of InfoUploadController's model, which
 * the player may change and send (InfoUploadController.upload) or skip with the close button.
 * A model with an avatar URL (third-party login) shows that avatar; CustomImageListener saves it
 * and hands the file to InfoUploadController, which uploads it with the profile. Build it with
 * createView only once the model is set.
 */
public class InfoUploadView extends LoginFrameView {

	private EditText nickname;
	private CustomRadioGroup gender;

	public InfoUploadView(KNPlatformLoginActivity context, Handler handler) {
		super(context, handler);
	}

	public void createView() {
		createFrame();

		InfoUploadModel model = InfoUploadController.getInstance().getModel();

		addTitleBar();
		addProfile(model);
		addButton();
	}

	// Title, and a close button that skips the upload (the account is already logged in).
	private void addTitleBar() {
		TextView title = newLabel("k9_info_upload_title_text");
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				(int) (width_ * 90 / 120f), (int) (height_ / 10f));
		titleParams.leftMargin = (int) (width_ * 7 / 120f);
		titleParams.topMargin = (int) (height_ * 7 / 120f);
		frameBound.addView(title, titleParams);

		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				(int) (width_ / 10f), (int) (height_ / 10f));
		closeParams.topMargin = (int) (width_ * 7 / 120f);
		closeParams.leftMargin = (int) (width_ * 103 / 120f);
		ImageView close = new ImageView(context);
		close.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(context, "k9_login_close_button"));
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(KNPlatformLoginDialog.DISMISS_DIALOG);
			}
		});
		frameBound.addView(close, closeParams);
	}

	// Avatar left of the nickname, the gender choice below them.
	private void addProfile(InfoUploadModel model) {
		int avatar_s = (int) (width_ * 24 / 120f);
		ImageView avatar = new ImageView(context);
		avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		avatar.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true, 10,
				0, UIUtils.BG_WHITE, UIUtils.STROKE_WIDTH));
		RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(avatar_s, avatar_s);
		avatarParams.leftMargin = (int) (width_ * 7 / 120f);
		avatarParams.topMargin = (int) (height_ * 24 / 120f);
		frameBound.addView(avatar, avatarParams);
		if (model != null && !TextUtils.isEmpty(model.getAvatarUrl())) {
			ImageLoader imageLoader = new ImageLoader(NetworkHelper.getRequestQueue(context), LruImageCache.getInstance());
			// Type 1 also saves the picture and passes the file to InfoUploadController.
			imageLoader.get(model.getAvatarUrl(), new CustomImageListener(avatar, 0, 0, 1));
		}

		nickname = newEditText("k9_info_upload_nickname_hint_text", false);
		if (model != null && !TextUtils.isEmpty(model.getNickname())) {
			nickname.setText(model.getNickname());
		}
		RelativeLayout.LayoutParams nicknameParams = new RelativeLayout.LayoutParams(
				(int) (width_ * 78 / 120f), (int) (height_ * 2 / 15f));
		nicknameParams.leftMargin = (int) (width_ * 35 / 120f);
		nicknameParams.topMargin = (int) (height_ * 28 / 120f);
		frameBound.addView(nickname, nicknameParams);

		int group_w = (int) (width_ * 53 / 60f);
		int group_h = (int) (height_ * 2 / 15f);
		gender = new CustomRadioGroup(context, group_w, group_h, false);
		gender.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true, 10,
				UIUtils.BG_WHITE, UIUtils.BG_WHITE, UIUtils.STROKE_WIDTH));
		InfoUploadModel.GENDER current = model == null || model.getGender() == null
				? InfoUploadModel.GENDER.OTHER : model.getGender();
		// The group's index is the gender code, the same as the ordinal.
		gender.setCheckedButton(current.ordinal());
		RelativeLayout.LayoutParams groupParams = new RelativeLayout.LayoutParams(group_w, group_h);
		groupParams.leftMargin = (int) (width_ * 7 / 120f);
		groupParams.topMargin = (int) (height_ * 56 / 120f);
		frameBound.addView(gender, groupParams);
	}

	// The send button, at the bottom like BindView's.
	private void addButton() {
		int button_w = (int) (width_ * 53 / 60f);
		int button_h = (int) (height_ * 2 / 15f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(button_w, button_h);
		params.leftMargin = (int) (width_ * 7 / 120f);
		params.topMargin = height_ - button_h - (int) (height_ * 7 / 120f);
		TextView done = newButton("k9_reset_email_done_button");
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nickname.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					toast("k9_info_upload_nickname_empty_text");
					return;
				}
				int index = gender.getIndex();
				InfoUploadModel.GENDER value = index >= 0 && index < InfoUploadModel.GENDER.values().length
						? InfoUploadModel.GENDER.values()[index] : InfoUploadModel.GENDER.OTHER;
				InfoUploadController.getInstance().upload(context, handler, name, value);
			}
		});
		frameBound.addView(done, params);
	}
}
