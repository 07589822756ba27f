/*
 * Sends files and string fields as one multipart POST through Volley and parses the reply as a
 * JSON object. The constructor stores the parts. For a few endpoint paths it then copies the login
 * cookies from the WebView CookieManager into extra form fields, and after that it builds the
 * entity once. Volley later calls getBodyContentType and getBody, which read that entity, and
 * getHeaders adds the same cookies as a Cookie header. Any Set-Cookie in the reply is written back
 * to CookieManager under the request's host. In this way CookieManager is the state shared with
 * WebViews and other requests.
 */
package com.ixnovio.platform.helper.http;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipartRequest extends Request<JSONObject> {

	/**
	 * Every file goes under this same part name, so an array of three files produces three parts
	 * all named "thumb".
	 */
	private static final String FILE_PART_NAME = "thumb";

	private static final String COOKIE_KEY = "Cookie";
	private static final String SET_COOKIE_KEY = "Set-Cookie";
	/**
	 * These three names are the only cookies forwarded. In the body they are renamed, so
	 * k9lg_cookie becomes the field k9lg_token.
	 */
	private static final String LOGIN_TOKEN = "k9lg_cookie";
	private static final String PF_COOKIE_STRING = "k9pf_cookie";
	private static final String CHARGE_COOKIE_STRING = "k9pay_cookie";
	private final Response.Listener<JSONObject> mListener;
	private final File[] mFileList;
	private HashMap<String, String> mStringList;
	/**
	 * Built once in the constructor; getBody serializes it again on every call.
	 */
	private MultipartEntity entity = new MultipartEntity();
	/**
	 * Zero retries with a 30000 ms timeout means one attempt that fails after 30 seconds.
	 */
	private static final int RETRY_TIMES = 0;
	private static final int TIMEOUT_MS = 30000; // 超时时间

	public MultipartRequest(String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, File[] file,
			HashMap<String, String> stringPart) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mFileList = file;
		mStringList = stringPart;		
		// Matching uses contains, so these paths match anywhere in the URL, including under any
		// host or prefix.
		if (url.contains("/user/info_upload/upload")
				|| url.contains("/sys/feedback/submit")
				|| url.contains("/sys/cs/send_msg")
				|| url.contains("/charge/router/dispatch")
				|| url.contains("/api/bind/save_tp_info")) {
			addCookieToBody();
		}
		// Must run after addCookieToBody, because fields added to mStringList after the entity is
		// built would never be sent.
		buildMultipartEntity();
		// The argument is ignored; the override below always installs the fixed timeout and retry
		// count.
		setRetryPolicy(null);
	}

	@Override
	public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
		return super.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS,
				RETRY_TIMES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	// this is to build multipart entity to contain
	// both string & binary file
	private void buildMultipartEntity() {

		// A null or empty file array simply adds no file parts.
		if (mFileList != null && mFileList.length != 0) {
			for (File file : mFileList) {
				entity.addPart(FILE_PART_NAME, new FileBody(file));
			}
		}

		try {
			if (mStringList != null && mStringList.size() != 0) {
				for (String key : mStringList.keySet()) {
					// Each value is sent as UTF-8. HashMap iteration order is unspecified, so
					// field order in the body is not fixed.
					entity.addPart(key, new StringBody(mStringList.get(key), Charset.forName("UTF-8")));
				}
			}

		} catch (UnsupportedEncodingException e) {
			// wont happen
			VolleyLog.d("UnsupportedEncodingException");
		}
	}

	// this is our multipart entity
	@Override
	public String getBodyContentType() {
		// The content type carries the boundary the entity generated, so the header and getBody
		// must come from the same entity object.
		return entity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// File parts are read from disk here. A read failure is rethrown as AuthFailureError
			// so Volley fails the request.
			entity.writeTo(bos);
		} catch (IOException e) {
			VolleyLog.d("IOException writing to ByteArrayOutputStream");
			throw new AuthFailureError("IOException writing to ByteArrayOutputStream", e);
		}
		return bos.toByteArray();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(
			NetworkResponse response) {
		Response<JSONObject> parsed;
		try {
			// Decodes with the charset named in Content-Type, or Volley's default when the header
			// names none.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			// Runs before JSON parsing, so a Set-Cookie is kept even when the body then fails to
			// parse.
			checkSessionCookie(response.headers);// 检查cookie
			// A non-JSON body throws JSONException, which becomes a ParseError for the error
			// listener.
			parsed = Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			parsed = Response.error(new ParseError(e));
		} catch (JSONException je) {
			parsed = Response.error(new ParseError(je));
		}
		return parsed;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}

	/**
	 * Gets the Headers used for the request, with the session cookie added.
	 * 
	 * @return A {@link Map} of request headers
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = super.getHeaders();
		// Volley's base implementation returns an immutable empty map, so it is replaced before
		// any put.
		if (headers == null || headers.equals(Collections.emptyMap())) {
			headers = new HashMap<String, String>();
		}
		addSessionCookie(headers);
		return headers;
	}

	/**
	 * Checks the response headers for session cookie and saves it if it finds
	 * it.
	 * 
	 * @param headers
	 *            Response Headers.
	 */
	final public void checkSessionCookie(Map<String, String> headers) {
		if (headers.containsKey(SET_COOKIE_KEY)) {
			String cookie = headers.get(SET_COOKIE_KEY);
			CookieManager cookieManager = CookieManager.getInstance();
			// Cookies are keyed by host only, without scheme or path, matching the lookup in
			// addSessionCookie and addCookieToBody.
			String domain = Uri.parse(getUrl()).getHost();
			cookieManager.setCookie(domain, cookie);
			// Flushes CookieManager's in-memory cookies to storage so other WebViews and later
			// runs see them.
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Adds session cookie to headers if exists.
	 * 
	 * @param headers
	 */
	final public void addSessionCookie(Map<String, String> headers) {
		CookieManager cookieManager = CookieManager.getInstance();
		String domain = Uri.parse(getUrl()).getHost();
		String cookies = cookieManager.getCookie(domain);
		if (cookies == null || cookies.length() == 0) {
			return;
		}
		// CookieManager joins cookies with "; ", so pieces after the first keep a leading space;
		// it is trimmed when the header value is built.
		String[] cookieArray = cookies.split(";");
		if (cookieArray == null || cookieArray.length == 0) {
			return;
		}

		for (String cookie : cookieArray) {
			if (cookie != null && cookie.length() > 0) {
				if (cookie.contains(LOGIN_TOKEN)	|| cookie.contains(PF_COOKIE_STRING)
						|| cookie.contains(CHARGE_COOKIE_STRING)) {
					// Every matching cookie is joined into the single Cookie header. For example,
					// "k9lg_cookie=a; k9pf_cookie=b" sends "k9lg_cookie=a; k9pf_cookie=b". Names are
					// matched with contains, not exactly.
					String sent = headers.get(COOKIE_KEY);
					headers.put(COOKIE_KEY, sent == null ? cookie.trim() : sent + "; " + cookie.trim());
				}
			}
		}
	}

	final public void addCookieToBody() {
		CookieManager cookieManager = CookieManager.getInstance();
		String domain = Uri.parse(getUrl()).getHost();
		String cookies = cookieManager.getCookie(domain);
		if (cookies == null || cookies.length() <= 0) {
			return;
		}
		String[] cookieArray = cookies.split(";");
		if (cookieArray == null || cookieArray.length == 0) {
			return;
		}

		for (String cookie : cookieArray) {
			// Trimming removes the space left by the split. A limit of 2 keeps any '=' inside the
			// value, so "k9pf_cookie=a=b" gives the value "a=b".
			String cookieKeyValue = cookie.trim();
			String[] keyValue = cookieKeyValue.split("=", 2);
			// Here names must match exactly, unlike the contains test used for headers.
			if (keyValue[0] != null
					&& (keyValue[0].equals(LOGIN_TOKEN)
							|| keyValue[0].equals(PF_COOKIE_STRING) || keyValue[0]
								.equals(CHARGE_COOKIE_STRING))) {
				// The map may be the caller's own HashMap, in which case the caller's map also
				// gains these fields.
				if (mStringList == null) {
					mStringList = new HashMap<String, String>();
				}
				// For example, "k9pay_cookie=xyz" is added as field k9pay_token with value xyz.
				mStringList
						.put(keyValue[0].replace("cookie", "token"), keyValue[1]);
			}
		}
	}
}
