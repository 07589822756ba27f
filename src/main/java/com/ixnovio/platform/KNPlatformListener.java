/*
 * Singleton hub that stores the host's platform, customer-service and system-message callbacks and
 * tracks whether a user is logged in. Fetching the platform callback with LOGIN or LOGOUT also
 * serves as the login-state notification. In that same call it flips the flag, resets the
 * session-request state and reschedules session updates and ad polling. On logout it also clears
 * the stored user variables.
 */
package com.ixnovio.platform;

import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.poll.PullManager;
import com.ixnovio.platform.push.getui.GetuiUtils;

public class KNPlatformListener {
	private static KNPlatformListener listener;
	private PlatformCallback callback;
	private PlatformCustomServiceCallback csCallback;
	private PlatformSystemMessageCallback smCallback;
	/**
	 * Changed only by getPlatformCallback with LOGIN or LOGOUT and by destroy, so it reflects the
	 * last of those calls.
	 */
	private boolean isLogin = false;
	public enum TYPE{LOGIN,LOGOUT,FINISH,SYS_MSG,CS_MSG}

	private KNPlatformListener() {

	}

	public static synchronized KNPlatformListener getInstance() {
		if (null == listener) {
			listener = new KNPlatformListener();
		}
		return listener;
	}

	/**
	 * FINISH, SYS_MSG and CS_MSG skip both branches and just return the stored callback, which is
	 * null until setPlatformCallback has run.
	 */
	public PlatformCallback getPlatformCallback(TYPE type) {
		if(type == TYPE.LOGIN) {
			isLogin = true;
			//login anytime, we should refresh login status!
			LoginController.getInstance().setSessionRequestFailed(false);  
			// The push registration id is sent to the backend only on login; logout sends nothing.
			GetuiUtils.init().sendRegistrationIdToBackend();  
			LoginController.getInstance().scheduleSessionUpdate(false);  
			PullManager.getInstance().schedulePollAd(false);
		} else if(type == TYPE.LOGOUT) {
			isLogin = false;
			//logout anytime, we should refresh login status!
			LoginController.getInstance().setSessionRequestFailed(true);  
			LoginController.getInstance().scheduleSessionUpdate(true); 
			 PullManager.getInstance().schedulePollAd(true);
			 // Stored user variables are cleared only after the session and ad schedulers have
			 // been told about the logout.
			 VariableManager.getInstance().clear();
		}
		return callback;
	}
	
	public PlatformCustomServiceCallback getPlatformCustomServiceCallback() {
		return csCallback;
	}
	
	public PlatformSystemMessageCallback getPlatformSystemMessageCallback() {
		return smCallback;
	}

	public void setPlatformCallback(PlatformCallback callback) {
		this.callback = callback;
	}
	
	public void setPlatformCustomServiceCallback(PlatformCustomServiceCallback callback) {
		this.csCallback = callback;
	}
	
	public void setPlatformSystemMessageCallback(PlatformSystemMessageCallback callback) {
		this.smCallback = callback;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public interface ExitCallback {
		void onComfirmDialogNeeded();

		void onExit();
	}

	public interface PlatformCallback {
		void finishLogin(String channelId, String userId, String token);

		void finishLogout();

		void finishGame();
	}
	
	public interface PlatformCustomServiceCallback {
		void onNewCustomeServiceMessages(long unread);
	}
	
	public interface PlatformSystemMessageCallback {
		void onNewSystemMessages(long unread);
	}

	/**
	 * Resets only the login flag; all three callbacks stay registered.
	 */
	public void destroy() {
		isLogin = false;
	}
}
