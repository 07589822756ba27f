/*
 * Bridges a Cocos2d-x native layer and the platform SDK with JSON strings. Inbound, native code
 * calls handleMessageFromNative with an object holding a method name and an optional params
 * object. The singleton matches the name against fixed strings and runs the matching instance
 * method, which builds SDK items from the params. Outbound, SDK listeners and synchronous queries
 * call sendMessageToNative, which wraps a callback name and a result object in the same two-key
 * envelope and passes it to the native handleMessageFromJava. setActivity must run before init and
 * the dashboard calls, because both use the stored Activity.
 */
package com.ixnovio.platform.cocos2dx;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.KNPlatformListener;
import com.ixnovio.platform.api.ad.AdView;
import com.ixnovio.platform.api.charge.Balance;
import com.ixnovio.platform.api.charge.Charge;
import com.ixnovio.platform.api.charge.ChargeItem;
import com.ixnovio.platform.api.dashboard.Dashboard;
import com.ixnovio.platform.api.notification.LocalNotification;
import com.ixnovio.platform.api.notification.LocalNotificationItem;
import com.ixnovio.platform.api.notification.LocalNotificationListener;
import com.ixnovio.platform.api.people.People;
import com.ixnovio.platform.api.people.User;
import com.ixnovio.platform.api.session.Session;
import com.ixnovio.platform.api.share.QQShareItem;
import com.ixnovio.platform.api.share.Share;
import com.ixnovio.platform.api.share.SinaweiboShareItem;
import com.ixnovio.platform.api.share.WeixinShareItem;
import com.ixnovio.platform.api.transaction.BillingItem;
import com.ixnovio.platform.api.transaction.Transaction;
import com.ixnovio.platform.helper.KLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one lazily created instance whose only per-instance state is the activity field;
 * nativeHandler is static but is assigned by the constructor.
 */
public class KNPlatformCocos2dxHelper {
	
	private final static String TAG = "KNPlatformCocos2dxHelper";
	
	/**
	 * String names placed in the method key of an envelope. Several, such as the FINISH_*, ON_*
	 * and many *_COMPLETE and *_ERROR names, are sent to native by listeners, while INIT_METHOD,
	 * CALLBACK_METHOD, EXIT_METHOD, SET_CUSTOM_SERVICE_CALLBACK_METHOD and LOGIN_METHOD are
	 * compared against inbound names.
	 */
	private static final String CALLBACK_METHOD = "kick9_cocos2dx_set_callback_method";
	private static final String DASHBOARD_CHARGE_CENTER_COMPLETE_METHOD = "kick9_cocos2dx_dashboard_charge_center_complete_method";
	private static final String DASHBOARD_CHARGE_CENTER_ERROR_METHOD = "kick9_cocos2dx_dashboard_charge_center_error_method";
	private static final String DASHBOARD_GAME_LIST_COMPLETE_METHOD = "kick9_cocos2dx_dashboard_game_list_complete_method";
	private static final String DASHBOARD_GAME_LIST_ERROR_METHOD = "kick9_cocos2dx_dashboard_game_list_error_method";
	private static final String DASHBOARD_USER_PROFILE_COMPLETE_METHOD = "kick9_cocos2dx_dashboard_user_profile_complete_method";
	private static final String DASHBOARD_USER_PROFILE_ERROR_METHOD = "kick9_cocos2dx_dashboard_user_profile_error_method";
	private static final String DIRECT_CHARGE_COMPLETE_METHOD = "kick9_cocos2dx_direct_charge_complete_method";
	private static final String DIRECT_CHARGE_ERROR_METHOD = "kick9_cocos2dx_direct_charge_error_method";
	private static final String EXIT_METHOD = "kick9_cocos2dx_exit_method";
	private static final String FINISH_GAME_METHOD = "kick9_cocos2dx_finish_game_method";
	private static final String FINISH_LOGIN_METHOD = "kick9_cocos2dx_finish_login_method";
	private static final String FINISH_LOGOUT_METHOD = "kick9_cocos2dx_finish_logout_method";
	private static final String GET_BALANCE_COMPLETE_METHOD = "kick9_cocos2dx_get_balance_complete_method";
	private static final String GET_BALANCE_ERROR_METHOD = "kick9_cocos2dx_get_balance_error_method";
	private static final String GET_CURRENT_USER_COMPLETE_METHOD = "kick9_cocos2dx_get_current_user_complete_method";
	private static final String GET_CURRENT_USER_ERROR_METHOD = "kick9_cocos2dx_get_current_user_error_method";
	private static final String GET_SESSION_COMPLETE_METHOD = "kick9_cocos2dx_get_session_complete_method";
	private static final String GET_USER_COMPLETE_METHOD = "kick9_cocos2dx_get_user_complete_method";
	private static final String GET_USER_ERROR_METHOD = "kick9_cocos2dx_get_user_error_method";
	private static final String INIT_METHOD = "kick9_cocos2dx_init_method";
	private static final String LOCAL_NOTIFICATION_COMPLETE_METHOD = "kick9_cocos2dx_local_notification_complete_method";
	private static final String LOGIN_METHOD = "kick9_cocos2dx_login_method";
	/**
	 * Value of Message.what that nativeHandler treats as a reflective call request; any other what
	 * value is ignored.
	 */
	private static final int NATIVE_CPP_CALL = 99;
	private static final String ON_COMFIRM_DIALOG_NEEDED = "kick9_cocos2dx_on_comfirm_dialog_needed_method";
	private static final String ON_EXIT = "kick9_cocos2dx_on_exit_method";
	private static final String ON_NEW_CUSTOM_SERVICE_MESSAGES_METHOD = "kick9_cocos2dx_on_new_custom_service_messages_method";
	private static final String ON_NEW_SYSTEM_MESSAGES_METHOD = "kick9_cocos2dx_on_new_system_messages_method";
	private static final String QQ_SHARE_COMPLETE_METHOD = "kick9_cocos2dx_qq_share_complete_method";
	private static final String QQ_SHARE_ERROR_METHOD = "kick9_cocos2dx_qq_share_error_method";
	private static final String QZONE_SHARE_COMPLETE_METHOD = "kick9_cocos2dx_qzone_share_complete_method";
	private static final String QZONE_SHARE_ERROR_METHOD = "kick9_cocos2dx_qzone_share_error_method";
	private static final String SESSION_IS_VALIDE_METHOD = "kick9_cocos2dx_session_is_valid_method";
	private static final String SET_CUSTOM_SERVICE_CALLBACK_METHOD = "kick9_cocos2dx_set_custom_service_callback_method";
	private static final String SET_SYSTEM_MESSAGES_CALLBACK_METHOD = "kick9_cocos2dx_set_system_messages_callback_method";
	private static final String SINAWEIBO_SHARE_COMPLETE_METHOD = "kick9_cocos2dx_sinaweibo_share_complete_method";
	private static final String SINAWEIBO_SHARE_ERROR_METHOD = "kick9_cocos2dx_sinaweibo_share_error_method";
	private static final String TRANSACTION_PURCHASE_ITEM_CANCEL_METHOD = "kick9_cocos2dx_transaction_purchase_item_cancel_method";
	private static final String TRANSACTION_PURCHASE_ITEM_COMPLETE_METHOD = "kick9_cocos2dx_transaction_purchase_item_complete_method";
	private static final String TRANSACTION_PURCHASE_ITEM_ERROR_METHOD = "kick9_cocos2dx_transaction_purchase_item_error_method";
	private static final String WEIXIN_SHARE_COMPLETE_METHOD = "kick9_cocos2dx_weixin_share_complete_method";
	private static final String WEIXIN_SHARE_ERROR_METHOD = "kick9_cocos2dx_weixin_share_error_method";
	
	/**
	 * Keys of the two-field JSON envelope used in both directions: one for the method name string
	 * and one for the params object.
	 */
	private static String KNPLATFORM_COCOS2DX_METHOD = "kick9_cocos2dx_method";
	private static String KNPLATFORM_COCOS2DX_PARAMS = "kick9_cocos2dx_params";
	
	/**
	 * Its constants repeat the names of some of the string constants above, such as INIT_METHOD
	 * and GET_BALANCE_ERROR_METHOD, but carry no string values; the dispatcher in this class
	 * compares strings, not these constants.
	 */
	public static enum NATIVE_2_JAVA_FUNCS {
		INIT_METHOD,
		
		LOGIN_METHOD,
		
		GET_CURRENT_USER_COMPLETE_METHOD,
		GET_CURRENT_USER_ERROR_METHOD,
		
		GET_USER_COMPLETE_METHOD,
		GET_USER_ERROR_METHOD,
		
		GET_BALANCE_COMPLETE_METHOD,
		GET_BALANCE_ERROR_METHOD,
		
		DIRECT_CHARGE_COMPLETE_METHOD,
		DIRECT_CHARGE_ERROR_METHOD,
		
		DASHBOARD_USER_PROFILE_COMPLETE_METHOD,
		DASHBOARD_USER_PROFILE_ERROR_METHOD,
		
		DASHBOARD_GAME_LIST_COMPLETE_METHOD,
		DASHBOARD_GAME_LIST_ERROR_METHOD,
		
		DASHBOARD_CHARGE_CENTER_COMPLETE_METHOD,
		DASHBOARD_CHARGE_CENTER_ERROR_METHOD,
		
		LOCAL_NOTIFICATION_COMPLETE_METHOD,
		
		TRANSACTION_PURCHASE_ITEM_COMPLETE_METHOD,
		TRANSACTION_PURCHASE_ITEM_CANCEL_METHOD,
		TRANSACTION_PURCHASE_ITEM_ERROR_METHOD,
		
		SESSION_IS_VALIDE_METHOD
	}
	
	/**
	 * Implemented in native code and receives every envelope built by sendMessageToNative. The
	 * native library has to be loaded first, or the call throws UnsatisfiedLinkError, which is an
	 * Error and so not caught by the catch of Exception in sendMessageToNative.
	 */
	private static native void handleMessageFromJava(String msg);

	/**
	 * Created by the first getInstance call; nothing in this class resets it, so it lives for the
	 * process.
	 */
	private static KNPlatformCocos2dxHelper helper;
	/**
	 * The no-argument Handler constructor binds to the Looper of the current thread, so this
	 * handler runs on whichever thread first calls getInstance, and that thread must have a Looper
	 * or construction throws.
	 */
	private static Handler nativeHandler;
	/**
	 * Set by setActivity and read by init and by the dashboard branches of
	 * handleMessageFromNative, which use it to reach the UI thread.
	 */
	private Activity activity;
	
	/**
	 * Private so that instances come only from getInstance; its only work is installing the static
	 * handler.
	 */
	private KNPlatformCocos2dxHelper() {
		
		// 初始化　handler
		nativeHandler = new Handler(){
			@Override 
			public void handleMessage(Message msg) {
				// Only NATIVE_CPP_CALL messages are acted on, and their obj must be a
				// KNPlatformCocos2dxMessage carrying the Method to call and its argument array.
				switch(msg.what) {
					case NATIVE_CPP_CALL:
						KNPlatformCocos2dxMessage helperMsg;
						try {
							helperMsg = (KNPlatformCocos2dxMessage) msg.obj;
							
							Method method = helperMsg.methodToCall;
							
							// Calls the stored Method on the singleton with methodParams as its
							// arguments. A wrong argument count or type raises
							// IllegalArgumentException, and an exception thrown by the target
							// arrives wrapped in InvocationTargetException; all of these are only
							// printed.
							method.invoke(KNPlatformCocos2dxHelper.getInstance(), helperMsg.methodParams);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
						break;
						
					default:
						break;
				}
			}
		};
	}
	
	/**
	 * Creates the instance on first use, so the first caller's thread also decides where
	 * nativeHandler runs.
	 */
	public static KNPlatformCocos2dxHelper getInstance() {
		
		if (helper == null) {
			
			helper = new KNPlatformCocos2dxHelper();
		}
		
		return helper;
	}

	/**
	 * Must be called before init or any dashboard request, since both read this field.
	 */
	public void setActivity(Activity activity) {
		
		this.activity = activity;
	}
	
	/**
	 * Entry point for native code. It parses msg as JSON, reads the method name and any params
	 * object, then runs the matching instance method. A null msg, a missing method key or an
	 * unknown name does nothing, and invalid JSON is caught and printed. Most branches run on the
	 * calling thread; only the three dashboard branches are posted to the UI thread.
	 */
	public static void handleMessageFromNative(String msg) {
		
		try
		{
			if (msg != null)
			{
				JSONObject obj = new JSONObject(msg);
				
				KNPlatformCocos2dxHelper instance = KNPlatformCocos2dxHelper.getInstance();
				
				if (obj.has(KNPLATFORM_COCOS2DX_METHOD)) {
					
					final String methodName = obj.getString(KNPLATFORM_COCOS2DX_METHOD);
					
					// only the method name is logged, the params may hold the app key
					KLog.d(TAG, methodName);
					
					// Stays null when the params key is absent or is not an object, because
					// getJSONObject then throws and the exception is swallowed. Branches that read
					// params, such as init calling optString on it, need the object to be present.
					JSONObject methodParams = null;
					try {
						methodParams = obj.getJSONObject(KNPLATFORM_COCOS2DX_PARAMS);
					} catch (JSONException e1) {
					}
					
					// Each comparison is exact and case-sensitive; the first name that matches
					// runs and the remaining comparisons are skipped.
					if (methodName.equals(INIT_METHOD)) {
						
						instance.kick9_cocos2dx_init_method(methodParams);
					}
					else if (methodName.equals(CALLBACK_METHOD)) {
						
						instance.kick9_cocos2dx_set_callback_method();
					}
					else if (methodName.equals(EXIT_METHOD)) {
						
						instance.kick9_cocos2dx_exit_method();
					}
					else if (methodName.equals("kick9_cocos2dx_customize_method")) {
						
						instance.kick9_cocos2dx_customize_method();
					}
					else if (methodName.equals(SET_CUSTOM_SERVICE_CALLBACK_METHOD)) {
						
						instance.kick9_cocos2dx_set_custom_service_callback_method();
					}
					else if (methodName.equals("kick9_cocos2dx_set_system_message_callback_method")) {
						
						instance.kick9_cocos2dx_set_system_message_callback_method();
					}
					else if (methodName.equals(LOGIN_METHOD)) {
						
						instance.kick9_cocos2dx_login_method();
					}
					else if (methodName.equals("kick9_cocos2dx_get_current_user_method")) {
						
						instance.kick9_cocos2dx_get_current_user_method();
					}
					else if (methodName.equals("kick9_cocos2dx_get_session_method")) {
						
						instance.kick9_cocos2dx_get_session_method();
					}
					else if (methodName.equals("kick9_cocos2dx_local_notification_method")) {
	
						instance.kick9_cocos2dx_local_notification_method(methodParams);
					}
					else if (methodName.equals("kick9_cocos2dx_local_notification_cancel_method")) {
						
						instance.kick9_cocos2dx_local_notification_cancel_method();
					}
					else if (methodName.equals("kick9_cocos2dx_dashboard_method")) {
	
						// Copied into a final local so the anonymous Runnable can capture it.
						final JSONObject methodParams_ = methodParams;
						// Dashboard work is posted to the UI thread through the stored Activity,
						// so setActivity must already have run; this call returns before the page
						// opens.
						instance.activity.runOnUiThread(new Runnable(){
	
							@Override
							public void run() {
								KNPlatformCocos2dxHelper.getInstance().kick9_cocos2dx_dashboard_method(methodParams_);
							}
						});
					}
					else if (methodName.equals("kick9_cocos2dx_show_dashboard_button_method")) {
	
						instance.activity.runOnUiThread(new Runnable(){
	
							@Override
							public void run() {
								KNPlatformCocos2dxHelper.getInstance().kick9_cocos2dx_show_dashboard_button_method();
							}
						});
					}
					else if (methodName.equals("kick9_cocos2dx_hide_dashboard_button_method")) {
	
						instance.activity.runOnUiThread(new Runnable(){
	
							@Override
							public void run() {
								KNPlatformCocos2dxHelper.getInstance().kick9_cocos2dx_hide_dashboard_button_method();
							}
						});
					}
					else if (methodName.equals("kick9_cocos2dx_get_balance_method")) {
						
						instance.kick9_cocos2dx_get_balance_method();
					}
					else if (methodName.equals("kick9_cocos2dx_direct_charge_method")) {
						
						instance.kick9_cocos2dx_direct_charge_method(methodParams);
					}
					else if (methodName.equals("kick9_cocos2dx_transaction_purchase_item_method")) {
						// The purchase, ad and share branches from here on all read fields from
						// methodParams, so they need a params object in the envelope.
						instance.kick9_cocos2dx_transaction_purchase_item_method(methodParams);
					} else if (methodName.equals("kick9_cocos2dx_adview_popup_ad_method")) {
						instance.kick9_cocos2dx_adview_popup_ad_method(methodParams);
					} else if (methodName.equals("kick9_cocos2dx_qq_share_method")) {
						instance.kick9_cocos2dx_qq_share_method(methodParams);
					} else if (methodName.equals("kick9_cocos2dx_qzone_share_method")) {
						instance.kick9_cocos2dx_qzone_share_method(methodParams);
					} else if (methodName.equals("kick9_cocos2dx_weixin_share_method")) {
						instance.kick9_cocos2dx_weixin_share_method(methodParams);
					} else if (methodName.equals("kick9_cocos2dx_sinaweibo_share_method")) {
						instance.kick9_cocos2dx_sinaweibo_share_method(methodParams);
					}
				}	
			}
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
	}
	
	/**
	 * Wraps methodName and paramList as a two-key object and hands its string form to native. With
	 * a null paramList, org.json's put removes the key, so the envelope holds only the method
	 * name; FINISH_LOGOUT_METHOD, for example, is sent with no params key at all.
	 */
	public static void sendMessageToNative(String methodName, JSONObject paramList) {
		
		JSONObject obj = new JSONObject();
		try
		{
			obj.put(KNPLATFORM_COCOS2DX_METHOD, methodName);
			obj.put(KNPLATFORM_COCOS2DX_PARAMS, paramList);
			
			handleMessageFromJava(obj.toString());
		}
		catch (Exception e)
		{
			// Any exception thrown while building or sending is printed, and the message is
			// dropped.
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the SDK configuration from appid, appkey, region and servertype, then initialises the
	 * platform with the stored Activity. region and servertype are upper-cased before
	 * Enum.valueOf, so a name in any case is accepted, but a missing or unknown value makes
	 * valueOf throw IllegalArgumentException.
	 */
	public void kick9_cocos2dx_init_method(JSONObject  obj) {
		
		KNInitConfiguration configuration = new KNInitConfiguration();
		
		configuration.setAppId(obj.optString("appid"));
		configuration.setAppKey(obj.optString("appkey"));
		configuration.setRegion(KNInitConfiguration.KNPlatformRegion.valueOf(obj.optString("region").toUpperCase()));
		configuration.setServerMode(KNInitConfiguration.KNPlatformServerMode.valueOf(obj.optString("servertype").toUpperCase()));

		KNPlatform.getInstance().init(activity, configuration);
	}
	
	/**
	 * Registers one platform callback that turns login, logout and game-finish events into
	 * outgoing messages. Login carries userid, nickname and sessionid; the other two events carry
	 * no params.
	 */
	public void kick9_cocos2dx_set_callback_method() {
		
		KNPlatform.getInstance().setKNPlatformCallback(new KNPlatformListener.PlatformCallback() {
			
			@Override
			public void finishLogin(String uid, String nickname, String sessionId) {
				
				try
				{
					JSONObject paramList = new JSONObject();
					paramList.put("userid", uid);
					paramList.put("nickname", nickname);
					paramList.put("sessionid", sessionId);
					
					KNPlatformCocos2dxHelper.sendMessageToNative(FINISH_LOGIN_METHOD, paramList);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void finishLogout() {

				KNPlatformCocos2dxHelper.sendMessageToNative(FINISH_LOGOUT_METHOD, null);
			}
			
			@Override
			public void finishGame() {

				KNPlatformCocos2dxHelper.sendMessageToNative(FINISH_GAME_METHOD, null);
			}
		});
	}
	
	/**
	 * Private, but reached through the dispatcher. Asks the platform to exit and reports either
	 * ON_EXIT or ON_COMFIRM_DIALOG_NEEDED to native, neither with params.
	 */
	private void kick9_cocos2dx_exit_method() {
		
		KNPlatform.getInstance().exit(new KNPlatformListener.ExitCallback() {
			
			@Override
			public void onExit() {

				KNPlatformCocos2dxHelper.sendMessageToNative(ON_EXIT, null);
			}
			
			@Override
			public void onComfirmDialogNeeded() {

				KNPlatformCocos2dxHelper.sendMessageToNative(ON_COMFIRM_DIALOG_NEEDED, null);
			}
		});
	}
	
	/**
	 * Forwards each new custom service message count as a number field; for example, a count of 3
	 * is sent as {"number":3}.
	 */
	public void kick9_cocos2dx_set_custom_service_callback_method() {
		
		KNPlatform.getInstance().setKNPlatformCustomServiceCallback(new KNPlatformListener.PlatformCustomServiceCallback() {
			
			@Override
			public void onNewCustomeServiceMessages(long number) {
				
				try
				{
					JSONObject paramList = new JSONObject();
					paramList.put("number", number);
					
					KNPlatformCocos2dxHelper.sendMessageToNative(ON_NEW_CUSTOM_SERVICE_MESSAGES_METHOD, paramList);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Forwards straight to the platform's customize call and takes no params.
	 */
	public void kick9_cocos2dx_customize_method() {
		
		KNPlatform.getInstance().customize();
	}

	/**
	 * Same shape as the custom service callback, but the count is sent under
	 * ON_NEW_SYSTEM_MESSAGES_METHOD.
	 */
	public void kick9_cocos2dx_set_system_message_callback_method() {
		
		KNPlatform.getInstance().setKNPlatformSystemMessageCallback(new KNPlatformListener.PlatformSystemMessageCallback() {
			
			@Override
			public void onNewSystemMessages(long number) {
				
				try
				{
					JSONObject paramList = new JSONObject();
					paramList.put("number", number);
					
					KNPlatformCocos2dxHelper.sendMessageToNative(ON_NEW_SYSTEM_MESSAGES_METHOD, paramList);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Starts login and returns at once. The outcome arrives through the callback registered by
	 * kick9_cocos2dx_set_callback_method, so native sees it only if that callback was registered.
	 */
	public void kick9_cocos2dx_login_method() {
		
		KNPlatform.getInstance().login();
	}
	
	/**
	 * Asynchronous. On success the user's own buildJson output is sent under the current-user
	 * complete name; on failure the error's buildJson output is sent under the error name.
	 */
	public void kick9_cocos2dx_get_current_user_method() {
		
		People.getCurrentUser(new People.GetPeopleListener() {
			
			@Override
			public void onComplete(User user) {
				
				KNPlatformCocos2dxHelper.sendMessageToNative(GET_CURRENT_USER_COMPLETE_METHOD, user.buildJson());
			}
			
			@Override
			public void onError(com.ixnovio.platform.api.Error error) {
				
				KNPlatformCocos2dxHelper.sendMessageToNative(GET_CURRENT_USER_ERROR_METHOD, error.buildJson());

			}
		});
	}
	
	/**
	 * Synchronous, unlike most calls here: reads the session id now and sends it at once as
	 * sessionid. A null id leaves the params object empty, because put with a null value removes
	 * the key.
	 */
	public void kick9_cocos2dx_get_session_method() {
		
		String sid = Session.getSessionId();
		
		try
		{
			JSONObject obj = new JSONObject();
			obj.put("sessionid", sid);
			
			sendMessageToNative(GET_SESSION_COMPLETE_METHOD, obj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Schedules one local notification from title, message, barmessage, notifyid, interval and
	 * callbackparams. Missing numbers default to 0 through optInt, and missing strings to empty.
	 * When the notification fires, the stored callbackparams string is echoed back to native
	 * unchanged.
	 */
	public void kick9_cocos2dx_local_notification_method(JSONObject obj) {
		
		LocalNotificationItem item = new LocalNotificationItem();
		
		item.setTitle(obj.optString("title"));
		item.setMessage(obj.optString("message"));
		item.setBarMessage(obj.optString("barmessage"));
		item.setNotifyId(obj.optInt("notifyid"));
		item.setInterval(obj.optInt("interval"));
		item.setCallbackParams(obj.optString("callbackparams"));

		LocalNotification.set(item, new LocalNotificationListener() {
			
			@Override
			public void onNotified(String callbackParams) {
				
				try
				{
					JSONObject obj = new JSONObject();
					obj.put("callbackparams", callbackParams);
					
					KNPlatformCocos2dxHelper.sendMessageToNative(LOCAL_NOTIFICATION_COMPLETE_METHOD, obj);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});

	}
	
	/**
	 * Cancels through LocalNotification.cancel, which takes no notification id here.
	 */
	public void kick9_cocos2dx_local_notification_cancel_method() {
		
		LocalNotification.cancel();
	}
	
	/**
	 * Opens the dashboard page named by page: userprofile, rechargecenter, cschat, feedback or
	 * systemmessage. An empty, missing or unrecognised value opens nothing. When reached from the
	 * dispatcher, it runs on the UI thread.
	 */
	public void kick9_cocos2dx_dashboard_method(JSONObject obj) {
		
		String page = obj.optString("page");
		if (!TextUtils.isEmpty(page)) {
			if (page.equals("userprofile")) {
				Dashboard.launchUserProfile();
			} else if (page.equals("rechargecenter")) {
				Dashboard.launchRechargeCenter();
			} else if (page.equals("gamecenter")) {
				// no page is launched for the game center
			} else if (page.equals("cschat")) {
				Dashboard.launchCustomServiceChatRoom();
			} else if (page.equals("feedback")) {
				Dashboard.launchFeedbackPage();
			} else if (page.equals("systemmessage")) {
				Dashboard.launchSystemMessage();
			}
		}
	}
	
	/**
	 * Reached on the UI thread from the dispatcher, like the hide method below.
	 */
	public void kick9_cocos2dx_show_dashboard_button_method() {
		
		Dashboard.showDashboardButton();
	}
	
	public void kick9_cocos2dx_hide_dashboard_button_method() {
		
		Dashboard.hideDashboardButton();
	}
	
	/**
	 * Static and not reached by the dispatcher; it returns a boolean directly to its caller. A
	 * null params gives false without asking the session, and any non-null value returns
	 * Session.isValid().
	 */
	public static boolean kick9_cocos2dx_session_is_valid_method(String params) {
		
		if (params != null) {
			
			return Session.isValid();
		}
		
		return false;
	}
	
	/**
	 * On success it sends the balance under the key balance, for example {"balance":120}; on
	 * failure it sends the error's JSON.
	 */
	public void kick9_cocos2dx_get_balance_method() {
		
		Balance.getBalance(new Balance.GetBalanceListener() {
			
			@Override
			public void onComplete(long number) {
				
				try
				{
					JSONObject obj = new JSONObject();
					obj.put("balance", number);
					KNPlatformCocos2dxHelper.sendMessageToNative(GET_BALANCE_COMPLETE_METHOD, obj);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onError(com.ixnovio.platform.api.Error error) {
				
				KNPlatformCocos2dxHelper.sendMessageToNative(GET_BALANCE_ERROR_METHOD, error.buildJson());
			}
		});
	}
	
	/**
	 * Builds a ChargeItem from orderid and productid and starts a direct game-coin charge. On
	 * success the thirdOrderId from the SDK is sent under the key 3rdorderid; on failure the
	 * error's JSON is sent.
	 */
	public void kick9_cocos2dx_direct_charge_method(JSONObject obj) {
		
		String orderId = obj.optString("orderid");
		String orderId2 = obj.optString("orderid2");
		String productId = obj.optString("productid");
		long coinNumber = obj.optLong("coinnumber");
		
		ChargeItem item = new ChargeItem();
		item.setOrderId(orderId);
		item.setProductId(productId);
		
		Charge.directChargeForGameCoin(item, new Charge.DirectChargeListener() {
			
			@Override
			public void onComplete(String thirdOrderId) {
				
				try
				{
					JSONObject obj = new JSONObject();
					obj.put("3rdorderid", thirdOrderId);
					
					KNPlatformCocos2dxHelper.sendMessageToNative(DIRECT_CHARGE_COMPLETE_METHOD, obj);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onError(com.ixnovio.platform.api.Error error) {
				
				KNPlatformCocos2dxHelper.sendMessageToNative(DIRECT_CHARGE_ERROR_METHOD, error.buildJson());
			}
		});
	}
	
	/**
	 * Builds a BillingItem from the params and starts a purchase with three outcomes: the error's
	 * JSON, a cancel with no params, or the transaction id under transactionid. unitprice and
	 * quantity become 0 when missing, because optLong returns 0.
	 */
	public void kick9_cocos2dx_transaction_purchase_item_method(JSONObject obj) {
		// The thirdbillingid value is passed to setThirdBillingId below.
		String thirdOrderId = obj.optString("thirdbillingid");
		String productId = obj.optString("productid");
		String productName = obj.optString("productname");
		long unitPrice = obj.optLong("unitprice");
		long quantity = obj.optLong("quantity");
		String description = obj.optString("description");

		BillingItem info = new BillingItem();
		info.setProductId(productId);
		info.setProductName(productName);
		info.setDescription(description);
		info.setQuantity(quantity);
		info.setUnitPrice(unitPrice);
		info.setThirdBillingId(thirdOrderId);
		Transaction.purchaseItem(info, new Transaction.ApplyTransacationListener() {

			@Override
			public void onError(com.ixnovio.platform.api.Error error) {

				KNPlatformCocos2dxHelper.sendMessageToNative(TRANSACTION_PURCHASE_ITEM_ERROR_METHOD, error.buildJson());
			}

			@Override
			public void onCancel() {

				KNPlatformCocos2dxHelper.sendMessageToNative(TRANSACTION_PURCHASE_ITEM_CANCEL_METHOD, null);

			}

			@Override
			public void onComplete(String transactionId) {

				try
				{
					JSONObject obj = new JSONObject();
					obj.put("transactionid", transactionId);
					
					KNPlatformCocos2dxHelper.sendMessageToNative(TRANSACTION_PURCHASE_ITEM_COMPLETE_METHOD, obj);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
		});
	}
	
	/**
	 * Maps the position word to the integer that AdView.popupAd takes: top gives 1, center gives 0
	 * and bottom gives 2. Any other value, or a missing one, shows no ad.
	 */
	public void kick9_cocos2dx_adview_popup_ad_method(JSONObject obj) {
		String position = obj.optString("position");
		if (position.equals("top")) {
			AdView.popupAd(1);
		} else if (position.equals("center")) {
			AdView.popupAd(0);
		} else if (position.equals("bottom")) {
			AdView.popupAd(2);
		}
	}
	
	/**
	 * Logs the full params, then builds a QQShareItem. type "0" selects QQImageShare, "1"
	 * QQImageTextShare, "2" QQAppShare and "3" QQAudioShare. An empty or other value falls back to
	 * QQImageTextShare, so "7" gives QQImageTextShare.
	 */
	public void kick9_cocos2dx_qq_share_method(JSONObject obj) {
		KLog.d(TAG, obj.toString());
		
		QQShareItem item = new QQShareItem();
		item.setAppName(obj.optString("appname")); 
		item.setSummary(obj.optString("summary"));
		item.setTargetUrl(obj.optString("targeturl"));
		item.setTitle(obj.optString("title"));
		item.setPath(obj.optString("path"));
		item.setImageUrl(obj.optString("imageurl"));
		item.setAudioUrl(obj.optString("audiourl"));
		String type = obj.optString("type");
		if (TextUtils.isEmpty(type)) {
			item.setShareType(QQShareItem.SHARE_TYPE.QQImageTextShare);
		} else if (type.equals("0")) {
			item.setShareType(QQShareItem.SHARE_TYPE.QQImageShare);
		} else if (type.equals("1")) {
			item.setShareType(QQShareItem.SHARE_TYPE.QQImageTextShare);
		} else if (type.equals("2")) {
			item.setShareType(QQShareItem.SHARE_TYPE.QQAppShare);
		} else if (type.equals("3")) {
			item.setShareType(QQShareItem.SHARE_TYPE.QQAudioShare);
		} else {
			item.setShareType(QQShareItem.SHARE_TYPE.QQImageTextShare);
		}
		
		Share.shareToQQ(item, new Share.QQShareListener() {
			@Override
			public void onError(com.ixnovio.platform.api.Error error) {
				
				KNPlatformCocos2dxHelper.sendMessageToNative(QQ_SHARE_ERROR_METHOD, error.buildJson());
			}
			
			@Override
			public void onComplete() {
				
				KNPlatformCocos2dxHelper.sendMessageToNative(QQ_SHARE_COMPLETE_METHOD, null);
			}
		});
	}
	
	/**
	 * Reuses QQShareItem for a Qzone share, but fixes the type to QQImageTextShare and reads no
	 * type, path or audiourl.
	 */
	public void kick9_cocos2dx_qzone_share_method(JSONObject obj) {
		KLog.d(TAG, obj.toString());
		
		QQShareItem item = new QQShareItem();
		item.setAppName(obj.optString("appname")); 
		item.setSummary(obj.optString("summary"));
		item.setTargetUrl(obj.optString("targeturl"));
		item.setTitle(obj.optString("title"));
		item.setImageUrl(obj.optString("imageurl"));
		item.setShareType(QQShareItem.SHARE_TYPE.QQImageTextShare);
		
		Share.shareToQzone(item, new Share.QzoneShareListener() {

			@Override
			public void onError(com.ixnovio.platform.api.Error error) {
				
				KNPlatformCocos2dxHelper.sendMessageToNative(QZONE_SHARE_ERROR_METHOD, error.buildJson());
			}

			@Override
			public void onComplete() {
				
				KNPlatformCocos2dxHelper.sendMessageToNative(QZONE_SHARE_COMPLETE_METHOD, null);
				
			}
		});
	}
	
	/**
	 * type "0" to "5" selects TEXT, IMAGE, REMOTE_IMAGE, REMOTE_MUSIC, REMOTE_VIDEO or WEB_PAGE,
	 * with TEXT for empty or unknown values. scope "1" selects SESSION, and every other value,
	 * empty included, selects TIMELINE. All text and URL fields are set whatever the type.
	 */
	public void kick9_cocos2dx_weixin_share_method(JSONObject obj) {
		KLog.d(TAG, obj.toString());
		
		WeixinShareItem item = new WeixinShareItem();
		
		item.setText(obj.optString("text"));
		item.setMessage(obj.optString("message"));
		item.setDescription(obj.optString("description"));
		item.setPath(obj.optString("path"));
		item.setImageUrl(obj.optString("imageurl"));
		item.setMusicUrl(obj.optString("musicurl"));
		item.setVideoUrl(obj.optString("videourl"));
		item.setWebPageUrl(obj.optString("webpageurl"));
		String type = obj.optString("type");
		if (TextUtils.isEmpty(type)) {
			item.setShareType(WeixinShareItem.SHARE_TYPE.TEXT);
		} else if (type.equals("0")) {
			item.setShareType(WeixinShareItem.SHARE_TYPE.TEXT);
		} else if (type.equals("1")) {
			item.setShareType(WeixinShareItem.SHARE_TYPE.IMAGE);
		} else if (type.equals("2")) {
			item.setShareType(WeixinShareItem.SHARE_TYPE.REMOTE_IMAGE);
		}else if (type.equals("3")) {
			item.setShareType(WeixinShareItem.SHARE_TYPE.REMOTE_MUSIC);
		}else if (type.equals("4")) {
			item.setShareType(WeixinShareItem.SHARE_TYPE.REMOTE_VIDEO);
		}else if (type.equals("5")) {
			item.setShareType(WeixinShareItem.SHARE_TYPE.WEB_PAGE);
		} else {
			item.setShareType(WeixinShareItem.SHARE_TYPE.TEXT);
		}
		
		String scope = obj.optString("scope");
		if (TextUtils.isEmpty(scope)) {
			item.setShareScope(WeixinShareItem.SHARE_SCOPE.TIMELINE);
		} else if (scope.equals("0")) {
			item.setShareScope(WeixinShareItem.SHARE_SCOPE.TIMELINE);
		} else if (scope.equals("1")) {
			item.setShareScope(WeixinShareItem.SHARE_SCOPE.SESSION);
		} else {
			item.setShareScope(WeixinShareItem.SHARE_SCOPE.TIMELINE);
		}
		
		Share.shareToWeixin(item, new Share.WeixinShareListener() {

			@Override
			public void onComplete() {
				KNPlatformCocos2dxHelper.sendMessageToNative(WEIXIN_SHARE_COMPLETE_METHOD, null);
				
			}

			@Override
			public void onError(com.ixnovio.platform.api.Error error) {
				KNPlatformCocos2dxHelper.sendMessageToNative(WEIXIN_SHARE_ERROR_METHOD, error.buildJson());
			}
		});
	}
	
	public void kick9_cocos2dx_sinaweibo_share_method(JSONObject obj) {
		KLog.d(TAG, obj.toString());
		
		SinaweiboShareItem item = new SinaweiboShareItem();
		
		item.setTitle(obj.optString("title"));
		item.setDescription(obj.optString("description"));
		item.setText(obj.optString("text"));
		item.setImage(obj.optString("image"));
		item.setWebPage(obj.optString("webpage"));
		item.setThumbUrl(obj.optString("thumburl"));
		item.setActionUrl(obj.optString("actionurl"));
		item.setDataUrl(obj.optString("dataurl"));
		item.setDataHdUrl(obj.optString("datahdurl"));
		item.setDefaultText(obj.optString("defaulttext"));
		item.setMusic(obj.optString("music"));
		item.setVoice(obj.optString("voice"));
		item.setVideo(obj.optString("video"));
		// duration falls back to "0" when missing or empty, so "15" gives 15 and a missing key
		// gives 0. A non-numeric value makes parseInt throw NumberFormatException, which is not a
		// JSONException, so the dispatcher's catch does not handle it.
		item.setDuration(Integer.parseInt(!TextUtils.isEmpty(obj.optString("duration")) ? obj.optString("duration") : "0"));

		Share.shareToSinaweibo(item, new Share.SinaweiboShareListener() {
			@Override
			public void onError(com.ixnovio.platform.api.Error error) {
				KNPlatformCocos2dxHelper.sendMessageToNative(SINAWEIBO_SHARE_ERROR_METHOD, error.buildJson());
			}

			@Override
			public void onComplete() {
				// Logs at error level before forwarding the completion with no params.
				KLog.e(TAG, "onComplete");
				KNPlatformCocos2dxHelper.sendMessageToNative(SINAWEIBO_SHARE_COMPLETE_METHOD, null);
			}
		});
	}
}
