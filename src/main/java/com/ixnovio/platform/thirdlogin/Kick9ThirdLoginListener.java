/*
 * Callback contract through which third-party login and logout outcomes arrive as string-keyed
 * maps of result fields.
 */
package com.ixnovio.platform.thirdlogin;

import java.util.HashMap;

public interface Kick9ThirdLoginListener
{
	public void onLoginSuccess(HashMap<String, Object> params);
	public void onLoginFailed(HashMap<String, Object> params);
	public void onLogoutSuccess(HashMap<String, Object> params);
	public void onLogoutFailed(HashMap<String, Object> params);
}
