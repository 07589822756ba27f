/*
 * Tests the profile area's system messages, customer-service page and feedback page against the
 * running backend. Each test logs in first. It then opens a page through a Dashboard launcher and
 * waits on the shown views with the base class's idle helpers. Some tests also check backend state
 * over HTTP, using the uid and the saved login token.
 */
package com.ixnovio.platform.dashboard.profile.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnovio.platform.api.dashboard.Dashboard;
import com.ixnovio.platform.dashboard.profile.ProfilePageTestCase;
import com.ixnovio.platform.helper.PreferenceUtils;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** System messages, the customer-service page (FAQ and support chat) and feedback. */
public class MessageAndServiceTest extends ProfilePageTestCase {

	/**
	 * The saved login token, or an empty string if none is saved; it goes into backend query paths
	 * next to the uid.
	 */
	private String token() {
		return PreferenceUtils.loadString(game, "login_token", "");
	}

	@Test
	public void systemMessageOpensAndIsMarkedRead() throws Exception {
		login();
		launch(Dashboard::launchSystemMessage);
		// The message list loads asynchronously, so the test waits for the first row before
		// checking any other row.
		idleUntil(() -> row(root, "Welcome") != null);
		assertNotNull(row(root, "Tips"));
		TextView title = findText(root, "Welcome");
		// An unread message's title is drawn bold; after it is opened the list shows it in the
		// normal style.
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());

		row(root, "Welcome").performClick();
		awaitText("Welcome to the platform. Your account comes with 1000 coins.");
		// Opening the message reaches the backend, so its system-data query for this uid and token
		// now reports a sys_msg_count of 1.
		assertEquals(1, backendGet("/sys/data/get/uid/" + uid + "/token/" + token()).getInt("sys_msg_count"));
		// back to the list, where it shows read
		dash.getBackView().performClick();
		idle();
		assertEquals(Typeface.NORMAL, findText(root, "Welcome").getTypeface().getStyle());
	}

	@Test
	public void customServiceOpensOnTheUsersFaq() throws Exception {
		login();
		launch(Dashboard::launchCustomServiceChatRoom);
		// Robolectric records the last URL the FAQ WebView loaded; the test fetches that same URL
		// itself.
		String url = shadowOf(find(root, WebView.class)).getLastLoadedUrl();
		assertTrue(url, url.contains("/api/faq/getall"));
		InputStream in = new URL(url).openStream();
		// The \A delimiter makes Scanner return the whole stream as one token.
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// The FAQ page names the player's uid in parentheses, which shows the page was built for
		// the logged-in user.
		assertTrue(page, page.contains("(" + uid + ")"));
	}

	@Test
	public void customServiceShowsTheUnreadCount() {
		login();
		// The reply is added before the profile opens, so an unread reply already exists when the
		// row is tapped.
		backend.addCsReply(uid, "Hi");
		openProfile();
		tapRow("k9_dashbaord_profile_custom_service");
		assertEquals(View.VISIBLE, findDrawable(supportTab(), "k9_dashboard_cs_badge_1").getVisibility());
	}

	@Test
	public void supportChatShowsTheHistoryAndSends() {
		login();
		backend.addCsReply(uid, "Hello, how can we help?");
		launch(Dashboard::launchCustomServiceChatRoom);
		supportTab().performClick();
		awaitText("Hello, how can we help?");
		find(root, EditText.class).setText("Où sont mes pièces ?");
		findText(root, string("k9_cs_chat_send_button")).performClick();
		awaitText("Thank you, we received your message: Où sont mes pièces ?");
		assertNotNull(findText(root, "Où sont mes pièces ?"));
		// A successful send clears the input field.
		assertEquals("", find(root, EditText.class).getText().toString());
	}

	@Test
	public void feedbackOpensTheSupportChat() {
		login();
		backend.addCsReply(uid, "Tell us what you think.");
		launch(Dashboard::launchFeedbackPage);
		awaitText("Tell us what you think.");
		// The feedback page goes straight to the support chat: it has an input field but no FAQ
		// WebView.
		assertNull(find(root, WebView.class));
		assertNotNull(find(root, EditText.class));
	}

	@Test
	public void emptyMessageNoNetworkAndStaleLogin() {
		login();
		launch(Dashboard::launchCustomServiceChatRoom);
		supportTab().performClick();
		findText(root, string("k9_cs_chat_send_button")).performClick();
		// An empty message is refused locally with a toast, before any request is made.
		assertEquals(string("k9_cs_chat_empty_message_text"), toast());

		// With the backend down, the send fails and a network-retry dialog appears.
		backend.stop();
		find(root, EditText.class).setText("Hello?");
		findText(root, string("k9_cs_chat_send_button")).performClick();
		awaitDialogWith(string("k9_retry_by_network_error"));
		ok();
		// The backend runs again, so the next request gets the expired-login answer rather than a
		// network error.
		restartBackend();

		// the login was ended elsewhere: the server's message, then the logout
		backend.expireLogins();
		launch(Dashboard::launchSystemMessage);
		awaitDialogWith("login token invalid or expired, please log in again");
		ok();
		awaitEvent("logout");
		assertTrue(dash.isFinishing());
	}

	/** The support tab: next to the FAQ tab, before the FAQ page. */
	private View supportTab() {
		// Relies on layout order: the support tab is the second child (index 1) of the WebView's
		// parent.
		return ((ViewGroup) find(root, WebView.class).getParent()).getChildAt(1);
	}
}
