package com.ixnovio.platform.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reported to the game through the api listeners: a code (negative for SDK-side
 * failures, otherwise the server's own code) and a message.
 */
public class Error {

	private int code;
	private String message;

	public Error() {
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * {"code":<int>,"message":<string>}; a null message leaves the key out.
	 */
	public JSONObject buildJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("code", code);
			obj.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
