package com.ixnovio.platform.helper.http;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.webkit.CookieManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixnovio.platform.login.LoginController;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to the platform with every value in the URL. It is a GET, or a form POST when params
 * holds fields. The answer goes to the listener as a JSONObject, or as the raw text when the
 * listener takes a String. Session cookies travel as in MultipartRequest.
 */
public class CustomVolleyRequest extends Request<Object> {

	private static final String COOKIE_KEY = "Cookie";
	private static final String SET_COOKIE_KEY = "Set-Cookie";
	private static final String LOGIN_TOKEN = "k9lg_cookie";
	private static final String PF_COOKIE_STRING = "k9pf_cookie";
	private static final String CHARGE_COOKIE_STRING = "k9pay_cookie";

	@SuppressWarnings("rawtypes")
	private final Response.Listener mListener;
	private final Map<String, String> mParams;
	/** True when the listener's onResponse takes a String. */
	private final boolean mTextListener;

	public CustomVolleyRequest(String url, Map<String, String> params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		super(params == null || params.isEmpty() ? Method.GET : Method.POST, url, errorListener);
		mListener = listener;
		mParams = params;
		boolean text;
		try {
			listener.getClass().getMethod("onResponse", String.class);
			text = true;
		} catch (NoSuchMethodException e) {
			text = false;
		}
		mTextListener = text;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mParams;
	}

	@Override
	protected Response<Object> parseNetworkResponse(NetworkResponse response) {
		try {
			String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			checkSessionCookie(response.headers);
			Object parsed = mTextListener ? body : new JSONObject(body);
			return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void deliverResponse(Object response) {
		mListener.onResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
		addSessionCookie(headers);
		return headers;
	}

	/** Saves the answer's Set-Cookie under this request's host. */
	private void checkSessionCookie(Map<String, String> headers) {
		if (headers.containsKey(SET_COOKIE_KEY)) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(Uri.parse(getUrl()).getHost(), headers.get(SET_COOKIE_KEY));
			cookieManager.flush();
		}
	}

	/** Sends every saved k9 session cookie of this request's host, as MultipartRequest does. */
	private void addSessionCookie(Map<String, String> headers) {
		String cookies = CookieManager.getInstance().getCookie(Uri.parse(getUrl()).getHost());
		if (cookies == null || cookies.length() == 0) {
			return;
		}
		for (String cookie : cookies.split(";")) {
			if (cookie.contains(LOGIN_TOKEN) || cookie.contains(PF_COOKIE_STRING)
					|| cookie.contains(CHARGE_COOKIE_STRING)) {
				String sent = headers.get(COOKIE_KEY);
				headers.put(COOKIE_KEY, sent == null ? cookie.trim() : sent + "; " + cookie.trim());
			}
		}
	}

	/**
	 * After a failed request. When no answer arrived (response is null) or the server refused the
	 * session (401, 403) and the device is online, the session is refreshed and
	 * listener.onComplete is called so the caller can send its request once more. Otherwise, or
	 * when the refresh fails, listener.onError. The listener is called through handler when one is
	 * given.
	 */
	public static void onNetworkResponse(Activity activity, NetworkResponse response,
			final Handler handler, final OnNetworkReconnectListener listener) {
		boolean worthRetry = response == null || response.statusCode == 401
				|| response.statusCode == 403;
		if (!worthRetry || !NetworkHelper.isNetworkConnected(activity)) {
			call(handler, listener, false);
			return;
		}
		LoginController.getInstance().updateSessionId(new LoginController.UpdateSessionIdListener() {
			@Override
			public void onComplete() {
				call(handler, listener, true);
			}

			@Override
			public void onError() {
				call(handler, listener, false);
			}
		});
	}

	private static void call(Handler handler, final OnNetworkReconnectListener listener,
			final boolean reconnected) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (reconnected) {
					listener.onComplete();
				} else {
					listener.onError();
				}
			}
		};
		if (handler != null) {
			handler.post(runnable);
		} else {
			runnable.run();
		}
	}

	public interface OnNetworkReconnectListener {
		void onComplete();

		void onError();
	}
}
