package com.ixnovio.platform.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.ixnovio.platform.SdkTestCase;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared rules the jobs rest on: input checks, version order, the request's two listener
 * kinds, and the common dialog's buttons.
 */
public class HelperRulesTest extends SdkTestCase {

	@Test
	public void textCheckerRules() {
		assertTrue(TextChecker.isEmail("a.b@example.com"));
		assertFalse(TextChecker.isEmail("12345678"));
		assertFalse(TextChecker.isEmail("a@b"));
		assertTrue(TextChecker.isPasswordValid("123456"));
		assertFalse(TextChecker.isPasswordValid("12345"));
		assertFalse(TextChecker.isPasswordValid(null));
		assertTrue(TextChecker.isUrl("https://example.com/a?b=1"));
		assertFalse(TextChecker.isUrl("example.com"));
		assertFalse(TextChecker.isUrl("Update now"));
		assertTrue(TextChecker.isNull("null"));
		assertTrue(TextChecker.isNull(""));
		assertFalse(TextChecker.isNull("0"));
		assertTrue(TextChecker.isFormatedDate("02/29/2000"));
		assertFalse(TextChecker.isFormatedDate("2000-02-29"));
		assertFalse(TextChecker.isFormatedDate("13/01/2000"));
	}

	@Test
	public void versionOrder() {
		assertEquals(1, VersionHelper.compareKey("3.9.9", "3.9.16"));
		assertEquals(-1, VersionHelper.compareKey("3.10", "3.9.16"));
		assertEquals(0, VersionHelper.compareKey("3.9.16", "3.9.16.0"));
		assertEquals(-1, VersionHelper.compareKey("4.1.31-all [0] [PR] 1", "3.9.16"));
		assertEquals(1, VersionHelper.compareKey("3", "3.9.16"));
	}

	@Test
	public void requestsDeliverToBothListenerKindsAndErrors() throws Exception {
		final List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
		Response.ErrorListener onError = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				got.add(error);
			}
		};
		String url = backend.getDomain() + "/sys/prelg/get";
		Map<String, String> form = new HashMap<String, String>();
		form.put("appid", "1001");
		RequestQueue queue = Volley.newRequestQueue(game);
		queue.add(new CustomVolleyRequest(url, null, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				got.add(response);
			}
		}, onError));
		queue.add(new CustomVolleyRequest(url, form, new Response.Listener<String>() {
			public void onResponse(String response) {
				got.add(response);
			}
		}, onError));
		idleUntil(() -> got.size() == 2);
		JSONObject json = got.get(0) instanceof JSONObject ? (JSONObject) got.get(0) : (JSONObject) got.get(1);
		String text = got.get(0) instanceof String ? (String) got.get(0) : (String) got.get(1);
		assertEquals("0", json.getString("hide_fb"));
		assertEquals("0", new JSONObject(text).getString("hide_fb"));

		backend.stop();
		queue.add(new CustomVolleyRequest(url, null, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				got.add(response);
			}
		}, onError));
		idleUntil(() -> got.size() == 3);
		assertTrue(got.get(2) instanceof VolleyError);
	}

	@Test
	public void commonDialogButtonsCallOnFirstAndOnSecond() {
		final List<String> calls = new ArrayList<String>();
		for (final String label : new String[] { "Retry", "Cancel" }) {
			new CommonDialog(game, "Retry", "Cancel", "Network error", true) {
				public void onFirst() {
					calls.add("first");
				}

				public void onSecond() {
					calls.add("second");
				}
			}.show();
			assertNotNull(findText(dialogView(), "Network error"));
			findText(dialogView(), label).performClick();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		CommonDialog.onErrorCodeWithCallback(game, "Session expired", new CommonDialog.CommonDialogCallback() {
			public void callback() {
				calls.add("callback");
			}
		}, false);
		idle();
		findText(dialogView(), "OK").performClick();
		assertEquals("[first, second, callback]", calls.toString());
	}
}
