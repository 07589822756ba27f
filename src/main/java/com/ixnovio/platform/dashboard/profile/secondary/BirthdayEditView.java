/*
 * Builds a dashboard screen with a date picker and a save button, sized from the activity's
 * content size and scale factors captured at construction. createView must run first, because it
 * creates frameBound and fills it through buildBirthdayView. The picker starts at the stored
 * birthday when it passes the format check, otherwise at today. Its listener keeps year, month and
 * day current for the save button. Save calls resetBirthday, which rejects recent years and
 * otherwise sends a Volley request built from device and login data. The handler shows a progress
 * dialog around that request, and on success the chosen date goes back to the profile view.
 */
package com.ixnovio.platform.dashboard.profile.secondary;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovio.platform.KNPlatform;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.TextChecker;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BirthdayEditView {
	private static final String TAG = "BirthdayEditView";

	private KNPlatformDashboardActivity activity;
	private Handler handler;
	private float scale_w;
	private float scale_h;
	private int width_;
	private int height_;
	private boolean isLandscape;
	private RelativeLayout frameBound;

	/**
	 * Treated as month/day/year split on "/" once TextChecker accepts it.
	 */
	private String birthday;
	/**
	 * Set only when the user moves the picker; a successful save updates the profile view only if
	 * it is true.
	 */
	private boolean isDateSet;
	private int year;
	/**
	 * Held 1-based, while the picker works 0-based.
	 */
	private int month;
	private int day;

	public BirthdayEditView(KNPlatformDashboardActivity activity,
			Handler handler, String birthday) {
		this.activity = activity;
		this.handler = handler;
		isLandscape = activity.isLandscape();
		width_ = activity.getContentWidth();
		height_ = activity.getContentHeight();
		scale_w = activity.getWidthScale();
		scale_h = activity.getHeightScale();
		this.birthday = birthday;
	}

	public RelativeLayout getFrameBound() {
		return this.frameBound;
	}

	public void createView() {
		this.frameBound = new RelativeLayout(activity);
		RelativeLayout.LayoutParams frameBoundParams = new RelativeLayout.LayoutParams(
				width_, height_);
		frameBound.setLayoutParams(frameBoundParams);
		this.buildBirthdayView();
	}

	public void buildBirthdayView() {

		// The back view is shown here and, further down, wired to return to the profile screen.
		this.activity.getBackView().setVisibility(View.VISIBLE);

		// Subtracting 40 scaled units leaves a 20-unit margin on each side. The height reserves
		// the bottom for the save button: with height_ 800 and scale 1 the container spans 20 to
		// 675, and the button spans 680 to 780.
		int edit_w = (int) (width_ - 40 * scale_w);
		int edit_h = height_ - (int) (145 * scale_h);

		int done_w = (int) (width_ - 40 * scale_w);
		int done_h = (int) (100 * scale_h);

		RelativeLayout container = new RelativeLayout(this.activity);
		container.setBackgroundDrawable(UIUtils.getRoundCornerBackground(true,
				true, true, true, 5, UIUtils.CN_BG_GRAY, UIUtils.CN_BG_GRAY, 1));
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				edit_w, edit_h);
		containerParams.topMargin = (int) (20 * scale_h);
		containerParams.leftMargin = (int) (20 * scale_w);
		DatePicker picker = new DatePicker(activity);
		String[] dateArray = new String[3];
		// Element 0 is the month, 1 the day and 2 the year.
		if (TextChecker.isFormatedDate(birthday)) {
			// stored month is 1-based, the picker expects 0-based
			dateArray = birthday.split("/");
			dateArray[0] = String
					.valueOf(Integer.valueOf(dateArray[0]).intValue() - 1);

		} else {
			// Date.getYear counts from 1900 and getMonth is already 0-based, so this branch yields
			// the same layout as the stored one.
			Date today = new Date();
			dateArray[2] = String.valueOf(today.getYear() + 1900);
			dateArray[0] = String.valueOf(today.getMonth());
			dateArray[1] = String.valueOf(today.getDate());
		}
		// The fields start at the shown date, so saving an untouched picker sends that date.
		year = Integer.valueOf(dateArray[2]);
		// Back to 1-based: a stored month of 5 becomes 4 for the picker and 5 again here.
		month = Integer.valueOf(dateArray[0]) + 1;
		day = Integer.valueOf(dateArray[1]);
		picker.init(Integer.valueOf(dateArray[2]),
				Integer.valueOf(dateArray[0]), Integer.valueOf(dateArray[1]),
				new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Only year needs the outer-class qualifier, because the parameter named
						// year shadows the field; monthOfYear and dayOfMonth do not.
						isDateSet = true;
						BirthdayEditView.this.year = year;
						month = monthOfYear + 1;
						day = dayOfMonth;
					}
				});
		RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(
				edit_w, edit_h);
		editParams.topMargin = 0;
		editParams.leftMargin = (int) (20 * scale_w);
		container.addView(picker, editParams);

		TextView done = new TextView(this.activity);
		done.setBackgroundResource(KNPlatformResource.getInstance()
				.getDrawableResourceId(
						this.activity,
						this.isLandscape ? "k9_dashboard_save_button_landscape"
								: "k9_dashboard_save_button"));
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				BirthdayEditView.this.resetBirthday(
						BirthdayEditView.this.year,
						BirthdayEditView.this.month,
						BirthdayEditView.this.day);

			}
		});

		RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams(
				done_w, done_h);
		doneParams.leftMargin = (int) (20 * scale_w);
		// Places the button 120 scaled units above the bottom; at 100 units tall it ends 20 units
		// above the edge.
		doneParams.topMargin = (int) (height_ - 120 * scale_h);

		frameBound.addView(container, containerParams);
		frameBound.addView(done, doneParams);

		this.activity.getBackView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				BirthdayEditView.this.activity.setToProfileView();
			}
		});

	}

	/**
	 * Both listeners below read these final parameters, not the fields, so the values sent are the
	 * ones passed in here.
	 */
	public void resetBirthday(final int year, final int month, final int day) {
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		// The year must be at least two before the current one: with current year N, N-1 gives N
		// >= N and is rejected, while N-2 gives N-1 >= N and passes.
		if (year + 1 >= currentYear) {
			Toast.makeText(
					this.activity,
					KNPlatformResource.getInstance().getString(this.activity,
							"k9_reset_birthday_error_toast"), Toast.LENGTH_LONG)
					.show();
		} else {
			// Month and day are appended without zero padding, for example "-3-9". The numeric
			// pattern fields still parse these shorter values.
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			String date = new StringBuilder(String.valueOf(year)).append("-")
					.append(month).append("-").append(day).toString();
			BirthdayEditModel model = new BirthdayEditModel();
			model.setImei(KNPlatform.getInstance().getDeviceId());
			model.setImsi(KNPlatform.getInstance().getIMSI());
			model.setAndroidId(KNPlatform.getInstance().getAndroidId());
			model.setMac(KNPlatform.getInstance().getMacAddress());
			model.setOsVer(KNPlatform.getInstance().getOsver());
			model.setVer(String.valueOf(KNPlatform.getInstance().getAppVer()));
			model.setAppid(KNPlatform.getInstance().getAppId());
			model.setChcode(KNPlatform.getInstance().getChcode());
			model.setDeviceid(KNPlatform.getInstance().getDeviceId());
			model.setDevicename(KNPlatform.getInstance().getDeviceName());

			String uid = PreferenceUtils.loadString(this.activity, "user_id",
					"");
			String token = PreferenceUtils.loadString(this.activity,
					"login_token", "");
			// If parsing fails, the model's birthday stays unset and the request is still sent.
			try {
				model.setBirthday(dateformat.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			model.setUid(uid);
			model.setToken(token);
			// Shown before the request; both the error and response listeners hide it first.
			this.handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);

			KLog.d(TAG, model.toUrl());

			RequestQueue mQueue = NetworkHelper.getRequestQueue(this.activity
					.getApplicationContext());
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
					CommonDialog
							.onRequsetError(BirthdayEditView.this.activity);
					error.printStackTrace();
				}
			};
			// The map stays empty, so the model's fields reach the request only through
			// model.toUrl().
			Map<String, String> params = new HashMap<String, String>();
			CustomVolleyRequest request = new CustomVolleyRequest(
					model.toUrl(), params,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
							KLog.d(TAG, response.toString());
							int error = response.optInt("error");
							// optInt returns 0 for a missing key, so has() separates a missing
							// "error" from a real 0. A missing key falls through to the msg or
							// server-error branch.
							if (!response.has("error") || error != 0) {
								// Codes 1 to 19 show the server message with a callback that logs
								// the user out.
								if (error > 0 && error < 20) {
									String msg = response
											.optString("msg");
									CommonDialog.onErrorCodeWithCallback(
											activity, msg,
											new CommonDialog.CommonDialogCallback() {

												@Override
												public void callback() {
													LoginController
															.getInstance()
															.logout(activity,
																	handler);
												}
											}, false);
								} else {
									// Other failures show the server message if one exists, or
									// else a generic server error.
									if (response.has("msg")) {
										CommonDialog.onErrorCode(
												BirthdayEditView.this.activity,
												TextUtils
														.isEmpty(response
																.optString("msg")) ? ""
														: response
																.optString("msg"));
									} else {
										CommonDialog.onServerError(activity);
									}
								}

							} else {

								// The Intent carries the 1-based month under "year", "month" and
								// "day". The profile view is updated, shown, then invalidated so
								// it redraws.
								if (isDateSet) {
									Intent data = new Intent();
									data.putExtra("year", year);
									data.putExtra("month", month);
									data.putExtra("day", day);
									BirthdayEditView.this.activity.cnProfileView
											.updateView(
													"Birthday",
													data);
									BirthdayEditView.this.activity
											.setToProfileView();
									BirthdayEditView.this.activity.cnProfileView
											.getFrameBound().invalidate();
								}
								// Logged on every success, whether or not the profile view was
								// updated.
								LYPlatformAnalytics
										.onEvent(
												BirthdayEditView.this.activity,
												"update_birthday",
												null);
							}

						}
					}, errorListener);
			// The request runs asynchronously, so resetBirthday returns before either listener
			// fires.
			mQueue.add(request);

		}
	}

}
