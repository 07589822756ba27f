package com.ixnovio.platform.login.infoupload;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.helper.ui.CustomImageListener;
import com.ixnovio.platform.helper.ui.CustomRadioGroup;
import com.ixnovio.platform.helper.ui.LruImageCache;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.KNPlatformLoginActivity;
import com.ixnovio.platform.login.KNPlatformLoginDialog;
import com.ixnovio.platform.resource.KNPlatformResource;

/**
 * Profile page the login dialog shows after a sign-up (PAGE.INFO_UPLOAD): a square frame like
 * LoginView with the avatar, the nickname and the gender of InfoUploadController's model, which
 * the player may change and send (InfoUploadController.upload) or skip with the close button.
 * A model with an avatar URL (third-party login) shows that avatar; CustomImageListener saves it
 * and hands the file to InfoUploadController, which uploads it with the profile. Build it with
 * createView only once the model is set.
 */
public class InfoUploadView {

	private RelativeLayout frameBound;
	private RelativeLayout.LayoutParams frameBoundParams;

	private EditText nickname;
	private CustomRadioGroup gender;

	private KNPlatformLoginActivity context;
	private Handler handler;
	private int width_ = 0;
	private int height_ = 0;
	private double MAX_FRAME_WIDTH_RATE = 15.0 / 16.0;
	private int screenWidth;

	public InfoUploadView(KNPlatformLoginActivity context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}

	public RelativeLayout getFrameBound() {
		return frameBound;
	}

	public RelativeLayout.LayoutParams getParams() {
		return frameBoundParams;
	}

	public void createView() {

		calculateSize();
		frameBound = new RelativeLayout(context);

		frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);
		frameBound.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true,
				true, true, true, 10, KNInitConfiguration.bgColor, KNInitConfiguration.bgColor,
				UIUtils.STROKE_WIDTH));

		// Placed like LoginView: a twentieth of the width from the left, centred vertically.
		boolean fullScreen = (context.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		Rect frame = new Rect();
		context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = (fullScreen ? 0 : frame.top);
		frameBoundParams.leftMargin = (int) (width_ / 20f);
		frameBoundParams.topMargin = (context.getWindow().getDecorView().getMeasuredHeight()
				- statusBarHeight - height_) / 2;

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
			ImageLoader imageLoader = new ImageLoader(Volley.newRequestQueue(context), LruImageCache.getInstance());
			// Type 1 also saves the picture and passes the file to InfoUploadController.
			imageLoader.get(model.getAvatarUrl(), new CustomImageListener(avatar, 0, 0, 1));
		}

		nickname = newEditText("k9_info_upload_nickname_hint_text");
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

	private TextView newLabel(String textName) {
		TextView label = new TextView(context);
		label.setText(KNPlatformResource.getInstance().getString(context, textName));
		label.setTextColor(UIUtils.BG_WHITE);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE));
		label.setGravity(Gravity.CENTER_VERTICAL);
		return label;
	}

	// An input box styled like LoginView's.
	private EditText newEditText(String hintName) {
		EditText edit = new EditText(context);
		edit.setGravity(Gravity.CENTER_VERTICAL);
		edit.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true,
				true, true, true, 10, 0, UIUtils.BG_WHITE, UIUtils.STROKE_WIDTH));
		edit.setSingleLine();
		edit.setTextColor(UIUtils.BG_WHITE);
		edit.setPadding((int) (width_ / 30f), 0, 0, 0);
		edit.setHint(KNPlatformResource.getInstance().getString(context, hintName));
		edit.setHintTextColor(UIUtils.HINT_COLOR);
		edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE));
		return edit;
	}

	private TextView newButton(String textName) {
		TextView button = new TextView(context);
		button.setText(KNPlatformResource.getInstance().getString(context, textName));
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width_ * UIUtils.EDIT_TEXT_SIZE_RATE));
		button.setBackgroundDrawable(UIUtils.getGreenButton(context, (int) (width_ * 53 / 60f), (int) (height_ * 2 / 15f)));
		return button;
	}

	private void toast(String textName) {
		Toast.makeText(context, KNPlatformResource.getInstance().getString(context, textName), Toast.LENGTH_LONG).show();
	}

	private void calculateSize() {
		if (width_ == 0) {
			width_ = getDefaultWidth();
			height_ = width_;
		}
	}

	/**
	 * The shorter screen side times 15/16, as LoginView.
	 */
	public int getDefaultWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.heightPixels < dm.widthPixels ? dm.heightPixels : dm.widthPixels;
		return (int) (screenWidth * MAX_FRAME_WIDTH_RATE);
	}
}
