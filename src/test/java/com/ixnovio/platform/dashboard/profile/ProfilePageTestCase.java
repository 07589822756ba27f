package com.ixnovio.platform.dashboard.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnovio.platform.api.dashboard.Dashboard;
import com.ixnovio.platform.channel.Kick9ChannelManager;
import com.ixnovio.platform.dashboard.DashboardPageTestCase;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Profile pages after a guest login: the dashboard as Dashboard's launch calls start it, and the
 * views, toasts and dialogs the user meets there.
 */
public abstract class ProfilePageTestCase extends DashboardPageTestCase {

	protected KNPlatformDashboardActivity dash;
	/** The shown dashboard's decor view. */
	protected View root;
	protected String uid, sessionId;

	@Before
	public void noChannelListener() {
		// no login activity has set the channel's listener (the quick login has none)
		Kick9ChannelManager.getInstance().setListener(null);
	}

	/** Logs a guest in and remembers its uid and session. */
	@Override
	protected void login() {
		super.login();
		String[] login = awaitEvent("login ").split(" ");
		uid = login[1];
		sessionId = login[3];
	}

	/** Runs a Dashboard launch call and builds the dashboard it started. */
	protected KNPlatformDashboardActivity launch(Runnable call) {
		call.run();
		idle();
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(KNPlatformDashboardActivity.class.getName(), started.getComponent().getClassName());
		dash = Robolectric.buildActivity(KNPlatformDashboardActivity.class, started).setup().get();
		root = dash.getWindow().getDecorView();
		return dash;
	}

	/** Dashboard.launchUserProfile, until the profile from the backend shows the user's name. */
	protected void openProfile() {
		launch(Dashboard::launchUserProfile);
		awaitText(PreferenceUtils.loadString(game, "nickname", ""));
	}

	/** The profile row with the label, scrolled into view, or null while no profile list shows. */
	protected View profileRow(String label) {
		ListView list = find(root, ListView.class);
		if (list == null) {
			return null;
		}
		for (int i = 0; row(root, label) == null && i < list.getCount(); i++) {
			list.setSelection(i);
			idle();
		}
		return row(root, label);
	}

	/** Taps the profile row labelled with the named string. */
	protected void tapRow(String name) {
		profileRow(string(name)).performClick();
		idle();
	}

	/** Waits until the dashboard shows the text. */
	protected void awaitText(final String text) {
		idleUntil(() -> findText(root, text) != null);
	}

	/** A string resource by name. */
	protected String string(String name) {
		return game.getString(game.getResources().getIdentifier(name, "string", game.getPackageName()));
	}

	/** The shown text fields of the dashboard, top to bottom as they were added. */
	protected List<EditText> fields() {
		return collect(root, new ArrayList<EditText>());
	}

	private static List<EditText> collect(View v, List<EditText> out) {
		if (v instanceof EditText && v.isShown()) {
			out.add((EditText) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	/** Fills the shown text fields in order. */
	protected void type(String... values) {
		List<EditText> fields = fields();
		for (int i = 0; i < values.length; i++) {
			fields.get(i).setText(values[i]);
		}
	}

	/** Taps a page's save button. */
	protected void save() {
		View button = findDrawable(root, dash.isLandscape() ? "k9_dashboard_save_button_landscape" : "k9_dashboard_save_button");
		button.performClick();
		idle();
	}

	/** The newest toast's text after the tap, or null. */
	protected static String toast() {
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until the newest shown dialog shows the text. */
	protected static void awaitDialogWith(final String text) {
		idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && findText(dialogView(), text) != null;
		});
	}

	/** Taps the shown dialog's OK button. */
	protected void ok() {
		findText(dialogView(), string("k9_common_dialog_ok_text")).performClick();
		idle();
	}

	/** Asks the stand-in backend directly, as another device would. */
	protected JSONObject backendGet(String path) throws Exception {
		InputStream in = new URL(backend.getDomain() + path).openStream();
		try {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			in.close();
		}
	}

	/** The logged-in user as the backend keeps it (nickname, sex, birthday, thumb). */
	protected JSONObject backendUser() throws Exception {
		return backendGet("/user/get/sessionid/" + sessionId + "/kuid/me").getJSONObject("user");
	}
}
