/*
 * Holds the server base URLs, endpoint path segments, method name strings, store URI prefixes and
 * page sizes that the platform's request code combines into calls. Each endpoint is a path
 * constant that starts and ends with '/' followed by one or more method names that belong with it.
 * Several paths are shared by more than one group of methods, and some method names have no path
 * constant next to them. Apart from the four base URLs, every value is final.
 */
package com.ixnovio.platform.helper;

/**
 * This class used for keep some constants.
 * 
 */
public class Constants {

	/**
	 * These four base URLs are public static but not final, so any code can reassign them at run
	 * time. Every other constant here is fixed at compile time.
	 */
	public static String PF_DOMAIN = "http://pf.platform.example";
	public static String PF_LOGIN_DOMAIN = "https://lg.platform.example";
	public static String CHARGE_DOMAIN = "https://charge.platform.example";
	public static String OPEN_PF_DOMAIN = "https://openpf.platform.example";

	/**
	 * These method names are kept apart from any path constant, unlike most of the pairs below.
	 */
	public static final String HOME_BANNER_METHOD = "get_home";
	public static final String GAME_LIST_BANNER_METHOD = "get_glist";
	public static final String GAME_DETAIL_BANNER_METHOD = "get_gdetail";
	/**
	 * An app's package id is appended to this prefix, giving a store URI that the device can open
	 * directly. The web prefix below is the browser alternative for the same id.
	 */
	public static final String GOOGLE_PLAY_MARKET_SCHEMA = "market://details?id=";
	public static final String GOOGLE_PLAY_WEB_SCHEMA = "http://play.google.com/store/apps/details?id=";

	/**
	 * Page sizes, counted in items per request or per page, for game lists, chat messages, system
	 * messages, products and recharge history.
	 */
	public static final int GAME_LIST_PAGE_NUM = 10;
	public static final int CS_MESSAGE_NUM = 20;
	public static final int SYS_MESSAGE_PAGE_NUM = 10;
	public static final int PRODUCT_LIST_NUM = 10;
	public static final int RECHARGE_HISTORY_NUM = 10;

	/**
	 * From here on, most endpoints come as a PATH constant followed by the METHOD name or names
	 * that go with it.
	 */
	public static final String GCM_PUSH_PATH = "/push/push/";
	public static final String GCM_PUSH_METHOD = "update";

	public static final String GCM_TOKEN_PATH = "/sys/device/";
	public static final String GCM_TOKEN_METHOD = "add_token";

	public static final String FAQ_PAGE_PATH = "/api/faq/";
	public static final String FAQ_PAGE_METHOD = "getall";

	public static final String SYS_FEED_PATH = "/sys/feedback/";
	public static final String SYS_FEED_METHOD = "submit";

	public static final String SYS_MSG_PATH = "/sys/msg/";
	public static final String SYS_MSG_METHOD = "get_list";

	public static final String SYS_PULL_PATH = "/sys/data/";
	public static final String SYS_PULL_METHOD = "get";

	public static final String X_PROMO_PATH = "/xpromo/xp/";
	public static final String X_PROMO_METHOD = "get";

	public static final String PEOPLE_API_PATH = "/user/";
	public static final String PEOPLE_API_METHOD = "get";

	public static final String GAME_LIST_PATH = "/game/game/";
	public static final String GET_GAMELIST_METHOD = "get_list";
	public static final String GAME_DETAIL_METHOD = "get";

	public static final String TRANSACTION_PATH = "/billing/";
	public static final String APPLY_TRANSACTION_METHOD = "apply_transaction";
	/**
	 * The spelling of this value and of COMFIRM_ORDER_METHOD is part of the string that gets sent,
	 * so correcting it changes what the server receives.
	 */
	public static final String COMFIRM_TRANSACTION_METHOD = "comfirm_transaction";

	public static final String PRODUCT_LIST_PATH = "/charge/product/";
	public static final String GET_PRODUCT_LIST_METHOD = "get";

	public static final String RESET_PROFILE_PATH = "/user/conf/";
	public static final String RESET_EMAIL_METHOD = "reset_email";
	public static final String RESET_NAME_METHOD = "reset_name";
	public static final String RESET_PWD_METHOD = "reset_pwd";
	public static final String RESET_BIRTH_METHOD = "reset_birth";
	public static final String RESET_GENDER_METHOD = "reset_sex";

	/**
	 * Same path as EASY_BIND_PATH further down, so bind calls of both groups share one endpoint.
	 */
	public static final String SAVE_TP_INFO_PATH = "/api/bind/";
	public static final String SAVE_TP_INFO_METHOD = "save_tp_info";

	public static final String USER_PROFILE_PATH = "/user/profile/";
	public static final String USER_PROFILE_METHOD = "get";

	public static final String CHARGE_HISTORY_PATH = "/charge/order/";
	public static final String CHARGE_HISTORY_METHOD = "get_history";

	/**
	 * Has no path constant of its own and sits right after the charge history group.
	 */
	public static final String DELETE_CHARGE_HISTORY_METHOD = "del_history_item";
	
	public static final String INFO_UPLOAD_PATH = "/user/info_upload/";
	public static final String INFO_UPLOAD_METHOD = "upload";
	
	public static final String CHARGE_BALANCE_PATH = "/charge/balance/";
	public static final String CHARGE_BALANCE_METHOD = "get_balance";
	
	/**
	 * ORDER_ROUTER_PATH has this same value, and ORDER_METHOD equals CHARGE_DIRECT_METHOD, so both
	 * groups can produce the same path and method pair.
	 */
	public static final String CHARGE_DIRECT_PATH = "/charge/router/";
	public static final String CHARGE_DIRECT_METHOD = "dispatch";
	
	public static final String ORDER_ROUTER_PATH = "/charge/router/";	
	public static final String APPLY_ORDER_METHOD = "apply_order";
	public static final String COMFIRM_ORDER_METHOD = "comfirm_order";
	public static final String ORDER_METHOD = "dispatch";
	
	/**
	 * These three chat and message methods have no path constant beside them.
	 */
	public static final String GET_CS_MESSAGE = "get_msg";
	public static final String SEND_CS_MESSAGE ="send_msg";
	public static final String MSG_DETAIL_METHOD = "get";
	
	public static final String SYS_CS_PATH = "/sys/cs/";
	public static final String INSTALL_REFERRER_METHOD = "feedback";
	
	public static final String PRE_LG_PATH = "/sys/prelg/";
	public static final String PRE_LOG_METHOD = "get";
	
	public static final String SIGN_UP_PATH = "/api/reg/";
	public static final String EMAIL_SIGN_UP_METHOD = "email_reg";
	public static final String PHONE_SIGN_UP_METHOD = "phone_reg";
	public static final String PHONE_VERIFY_METHOD = "phone_verify";
	
	/**
	 * A path for the auth endpoint. AUTH_TOKEN_METHOD, further down, is declared on its own, away
	 * from it.
	 */
	public static final String API_AUTH_TOKEN = "/api/auth/";

	public static final String AD_BANNER_PATH = "/ad/banner/";

	/**
	 * SSO_LOGIN_PATH below holds this same value, so account, token and SSO login all share one
	 * path.
	 */
	public static final String LOGIN_PATH = "/api/lg/";
	public static final String LOGIN_BY_ACCOUNT_METHOD = "lg_np";
	public static final String LOGIN_BY_TOKEN_METHOD = "lg_t";
	public static final String LOGIN_BY_SSO_METHOD = "sso_lg";
	public static final String LOGOUT_METHOD = "logout";
	
	public static final String THIRD_PARTY_LOGIN_PATH = "/api/plg/";
	public static final String THIRD_LOGIN_METHOD = "lg";
	
	public static final String EASY_BIND_PATH = "/api/bind/";
	public static final String EASY_BIND_USER_METHOD = "bind_user";
	
	public static final String FORGET_PWD_PATH = "/api/pwd/";
	public static final String FORGET_PWD_GET_VERICODE = "get_verify_code";
	public static final String FORGET_PWD_RESET_PWD = "reset_pwd";
	
	
	/**
	 * These two methods sit apart from their likely paths. EASY_BIND_THIRD_METHOD is listed next
	 * to AUTH_TOKEN_METHOD rather than with EASY_BIND_PATH.
	 */
	public static final String AUTH_TOKEN_METHOD = "update_session";
	public static final String EASY_BIND_THIRD_METHOD = "bind_party";

	public static final String EASY_LOGIN_PATH = "/api/elg/";
	public static final String EASY_LOGIN_METHOD = "easy_lg";

	public static final String SSO_LOGIN_PATH = "/api/lg/";

	public static final String USER_AGENT = "";
}
