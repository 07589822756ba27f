/*
 * Base class for the profile pages that edit text and save it with one request. The constructor
 * copies the activity's content size, scales and orientation once. createView makes the root
 * layout and calls the subclass's buildView, which lays out the page with buildPage and addField.
 * The save button calls the subclass's save, which checks the fields and calls send. When the
 * reply has error code 0, send passes the value it was given to onSaved.
 */
package com.ixnovio.platform.dashboard.profile.secondary;

import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.CommonDialog.CommonDialogCallback;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A profile page that edits text fields and saves them with one request (nickname, password):
 * a title, a gray container with the fields and the save button, laid out like the gender page.
 * Back returns to the profile.
 */
@SuppressWarnings("deprecation")
abstract class ProfileEditView {

	/**
	 * Log tag for the URL and reply that send writes.
	 */
	private final String tag;

	protected KNPlatformDashboardActivity activity;
	protected Handler handler;
	protected boolean isLandscape;
	/**
	 * Read from the activity once, in the constructor; every size in buildPage and addField is
	 * derived from them.
	 */
	protected int width_, height_;
	protected float scale_w, scale_h;
	/**
	 * Null until createView has run; buildPage adds its views to it.
	 */
	protected RelativeLayout frameBound;

	protected ProfileEditView(String tag, KNPlatformDashboardActivity activity, Handler handler) {
		this.tag = tag;
		this.activity = activity;
		this.handler = handler;
		this.isLandscape = activity.isLandscape();
		this.width_ = activity.getContentWidth();
		this.height_ = activity.getContentHeight();
		this.scale_w = activity.getWidthScale();
		this.scale_h = activity.getHeightScale();
	}

	public RelativeLayout getFrameBound() {
		return frameBound;
	}

	/**
	 * The root must exist before buildView runs, because buildPage adds the title, container and
	 * button straight to it.
	 */
	public void createView() {
		frameBound = new RelativeLayout(activity);
		RelativeLayout.LayoutParams frameBoundParams = new RelativeLayout.LayoutParams(width_, height_);
		frameBound.setLayoutParams(frameBoundParams);

		buildView();
	}

	/**
	 * Builds the page (buildPage) and its fields (addField).
	 */
	protected abstract void buildView();

	/**
	 * The save button: checks the fields and sends them.
	 */
	protected abstract void save();

	/**
	 * The server took the value that send was given (the new nickname or password).
	 */
	protected abstract void onSaved(String value);

	/**
	 * The title, the container (returned, for the fields) and the save button.
	 */
	protected RelativeLayout buildPage(String titleName) {
		// The back view belongs to the activity and is shared; it is shown here, and its click
		// handler is replaced further down.
		activity.getBackView().setVisibility(View.VISIBLE);

		// With a width of 720, height 1000 and both scales 1: the title is 640 wide, the container
		// 680×795 and the button 680×100.
		int title_w = (int) (width_ - 80 * scale_w);
		int title_h = (int) (40 * scale_h);
		int container_w = (int) (width_ - 40 * scale_w);
		// The scaled value is cast to int before it is subtracted, whereas the widths are cast
		// after.
		int container_h = (height_ - (int) (205 * scale_h));
		int done_w = (int) (width_ - 40 * scale_w);
		int done_h = (int) (100 * scale_h);
		int word_s = (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h);

		TextView title = new TextView(activity);
		title.setText(KNPlatformResource.getInstance().getString(activity, titleName));
		title.setTextColor(UIUtils.TEXT_SOLID_COLOR);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, word_s);
		title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		title.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(title_w, title_h);
		titleParams.topMargin = (int) (20 * scale_h);
		titleParams.leftMargin = (int) (40 * scale_w);
		frameBound.addView(title, titleParams);

		RelativeLayout container = new RelativeLayout(activity);
		container.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true, true, true, true, isLandscape ? 5f * scale_h : 5f * scale_w, UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, 1));
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(container_w, container_h);
		containerParams.topMargin = (int) (80 * scale_h);
		containerParams.leftMargin = (int) (20 * scale_w);

		RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams(done_w, done_h);
		doneParams.leftMargin = (int) (20 * scale_w);
		// The button's top is 120 units above the bottom, so a 100-unit button leaves 20 below it.
		// The container ends at 80 + (height − 205), which is 5 units above the button.
		doneParams.topMargin = (int) (height_ - 120 * scale_h);
		TextView done = new TextView(activity);
		done.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity, isLandscape ? "k9_dashboard_save_button_landscape" : "k9_dashboard_save_button"));
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				save();
			}
		});

		frameBound.addView(container, containerParams);
		frameBound.addView(done, doneParams);

		// This replaces any earlier listener on the shared back view, so back from this page
		// always goes to the profile.
		activity.getBackView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.setToProfileView();
			}
		});
		return container;
	}

	/**
	 * One field, 80 units high, at the given row of the container (rows 90 units apart); a
	 * password field hides its text.
	 */
	protected EditText addField(RelativeLayout container, String hint, int row, boolean isPassword) {
		// The field is 40 units narrower than the container and has a left margin of 20, so it
		// sits 20 units in from each side.
		int edit_w = (int) (width_ - 80 * scale_w);
		int edit_h = (int) (80 * scale_h);
		EditText field = new EditText(activity);
		field.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (UIUtils.MEDIUM_TEXT_SIZE * scale_h));
		field.setHint(KNPlatformResource.getInstance().getString(activity, hint));
		field.setHintTextColor(UIUtils.HINT_COLOR);
		field.setBackgroundResource(KNPlatformResource.getInstance().getDrawableResourceId(activity, "k9_edit_box"));
		field.setGravity(Gravity.CENTER_VERTICAL);
		field.setSingleLine();
		field.setPadding((int) (20 * scale_w), 0, 0, 0);
		if (isPassword) {
			field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			field.setTransformationMethod(new PasswordTransformationMethod());
		}
		RelativeLayout.LayoutParams fieldParams = new RelativeLayout.LayoutParams(edit_w, edit_h);
		// Row 0 starts 20 units down, row 1 at 110 and row 2 at 200. Each field is 80 high, which
		// leaves a 10-unit gap between rows.
		fieldParams.topMargin = (int) ((20 + row * 90) * scale_h);
		fieldParams.leftMargin = (int) (20 * scale_w);
		container.addView(field, fieldParams);
		return field;
	}

	/**
	 * textName is a string resource name, looked up through KNPlatformResource, not literal text.
	 */
	protected void toast(String textName) {
		Toast.makeText(activity, KNPlatformResource.getInstance().getString(activity, textName), Toast.LENGTH_LONG).show();
	}

	/**
	 * Sends the request; message 11 before it is matched by one 12 on every reply or failure.
	 * No "error" key is a server error; codes 1 to 19 show the server message and log the user
	 * out once the dialog's callback runs; 0 hands the value to onSaved.
	 */
	protected void send(String url, final String value) {
		// Every path in both listeners sends HIDE_PROGRESS_DIALOG first, so the dialog shown here
		// is always closed.
		handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);
		KLog.d(tag, url);
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
				CommonDialog.onRequsetError(activity);
				error.printStackTrace();
			}
		};
		// The map is empty; all values travel in the URL built by the model.
		Map<String, String> params = new HashMap<String, String>();
		CustomVolleyRequest request = new CustomVolleyRequest(url, params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
				KLog.d(tag, response.toString());
				// A reply without an "error" key counts as a server error, and onSaved is not
				// called.
				if (!response.has("error")) {
					CommonDialog.onServerError(activity);
					return;
				}
				int error = response.optInt("error");
				// Example: error 3 shows the server's "msg" and logs out only after the dialog's
				// callback runs. Error 20 or −1 shows the message without logging out.
				if (error > 0 && error < 20) {
					CommonDialog.onErrorCodeWithCallback(activity, response.optString("msg"), new CommonDialogCallback() {
						@Override
						public void callback() {
							LoginController.getInstance().logout(activity, handler);
						}
					}, false);
				} else if (error == 0) {
					// Only code 0 reaches onSaved, which runs on the listener's callback with the
					// value passed to send, not a value read from the reply.
					onSaved(value);
				} else {
					String message = response.optString("msg");
					CommonDialog.onErrorCode(activity, TextUtils.isEmpty(message) ? "" : message);
				}
			}
		}, errorListener);
		mQueue.add(request);
	}
}
