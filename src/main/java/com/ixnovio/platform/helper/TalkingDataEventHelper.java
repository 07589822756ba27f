/*
 * Holds fixed string keys, one per user action or screen (login, registration, account binding,
 * charge, profile, feedback, push and game list), that other code passes as event names. Each key
 * is a public static final String, so it is a compile-time constant, and the string value, not the
 * field name, is what callers send. The values do not always match their field names; for example,
 * LOGIN_BY_ACCOUNT holds "login_by_kick9_account". Two keys can share a description but still
 * differ by screen, as the two charge-history keys do.
 */
package com.ixnovio.platform.helper;

/**
 * Has no methods and is never instantiated in the shown code; it exists only to group the
 * constants so callers refer to them by name.
 */
public class TalkingDataEventHelper {
	/** 启动初始化时 */
	public static final String INIT_KICK9 = "init_kick9";
	/** 预登陆界面 */
	public static final String PRE_LOGIN_IMPRESSION = "pre_login_impression";
	/** KICK9账号登陆 */
	public static final String LOGIN_BY_ACCOUNT = "login_by_kick9_account";
	/** 第三方授权登陆 */
	public static final String LOGIN_BY_CHANNEL = "login_by_channel";
	/** 跨游戏登陆 */
	public static final String LOGIN_BY_SSO = "login_by_sso";
	/** 常用第三方登陆 */
	public static final String LOGIN_BY_FACEBOOK = "login_by_facebook";
	/**
	 * Belongs to the common third-party login group described above; changing this value changes
	 * the key that every caller reports.
	 */
	public static final String LOGIN_BY_TWITTER = "login_by_twitter";
	/**
	 * Same login group as the two keys above; the value is the field name in lower case.
	 */
	public static final String LOGIN_BY_GOOGLEPLUS = "login_by_googleplus";

	/** 注册账号 */
	public static final String REGISTER_BY_ACCOUNT = "register_by_account";
	/** 游客账号注册并转换 */
	public static final String REGISTER_BY_WEAK_ACCOUNT = "register_by_weak_account";
	/** 常用第三方社交账号直接注册 */
	public static final String REGISTER_BY_FACEBOOK = "register_by_facebook";
	/**
	 * Part of the direct social-account registration group described above, alongside the Facebook
	 * key.
	 */
	public static final String REGISTER_BY_TWITTER = "register_by_twitter";
	/**
	 * Last key of the registration group; each registration key is a distinct string, so channels
	 * can be told apart.
	 */
	public static final String REGISTER_BY_GOOGLEPLUS = "register_by_googleplus";

	/** 绑定KICK9账号 */
	public static final String BIND_BY_SINAWEIBO = "bind_by_sinaweibo";
	/**
	 * Belongs to the binding group started by the Sina Weibo key; there is one key per third-party
	 * platform.
	 */
	public static final String BIND_BY_QQ = "bind_by_qq";
	/**
	 * Binding key for Facebook, separate from the login and registration keys for the same
	 * platform.
	 */
	public static final String BIND_BY_FACEBOOK = "bind_by_facebook";
	/**
	 * Binding key for Twitter; its value differs from the login and registration Twitter keys only
	 * by prefix.
	 */
	public static final String BIND_BY_TWITTER = "bind_by_twitter";
	/**
	 * Last binding key; adding a platform here means adding a new constant, since nothing derives
	 * these keys.
	 */
	public static final String BIND_BY_GOOGLEPLUS = "bind_by_googleplus";

	/** 查看充值历史记录 */
	public static final String CLICK_CHARGE_HISTORY_IN_CHARGE = "click_charge_history_in_charge";
	/** 生成订单时 */
	public static final String ENTER_CHARGE = "enter_charge";
	/** 游戏内设置界面 */
	public static final String ENTER_PROFILE = "enter_profile";
	/** 查看充值历史记录 */
	public static final String CLICK_CHARGE_HISTORY_IN_PROFILE = "click_charge_history_in_profile";
	/** 游戏内个人中心 */
	public static final String ENTER_DASHBOARD = "enter_dashboard";
	/** 投诉成功后 */
	public static final String SEND_FEEDBACK = "send_feedback";
	/** 进入反馈界面时 */
	public static final String ENTER_FEEDBACK = "enter_feedback";
	/** 游戏内点击个人中心  */
	public static final String CLICK_NOTIFICATION_BUTTON = "click_notification_button";
	/** 返回客户端时 */
	public static final String CLICK_BACK_GAME_BUTTON = "click_back_game_button";
	/** 游戏内登出时 */
	public static final String LOGOUT_IN_DASHBOARD = "logout_in_dashboard";
	/** 进入客户主页时 */
	public static final String ENTER_KICK9 = "enter_kick9";
	/** 收到推送 */
	public static final String RECEIVE_PUSH_MESSAGE = "receive_push_message";
	/** 进入客服系统 */
	public static final String ENTER_CUSTOM_SERVICE = "enter_custom_service";
	/** 发送客服系统消息 */
	public static final String SEND_CUSTOM_SERVICE_MESSAGE = "send_custom_service_message";

	/** 修改头像 */
	public static final String UPDATE_AVATAR = "update_avatar";
	/** 修改昵称 */
	public static final String UPDATE_NICKNAME = "update_nickname";
	/** 修改邮件 */
	public static final String UPDATE_EMAIL = "update_email";
	/** 修改性别 */
	public static final String UPDATE_GENDER = "update_gender";
	/** 修改生日 */
	public static final String UPDATE_BIRTHDAY = "update_birthday";
	/** 设置界面保存时 */
	public static final String UPDATE_PROFILE = "update_profile";
	
	/** gameList 点击banner次数 */
	public static final String GAMELIST_BANNER_CLICK = "gamelist_banner_click";
	/** gameList impression次数 */
	public static final String GAMELIST_BANNER_IMPRESSION = "gamelist_banner_impression";
	/** gameDetail banner次数 */
	public static final String GAMEDETAIL_BANNER_IMPRESSION = "gamedetail_banner_impression";
	/** gameList 点击游戏 */
	public static final String GAMELIST_ITEM_CLICK = "gamelist_item_click";
	/** 点击游戏右上角 gamelist 设置按钮 */
	public static final String GAMELIST_SETUP_CLICK = "gamelist_setup_click";
	/** 点击游戏右上角 gamedetail 设置按钮 */
	public static final String GAMEDETAIL_SETUP_CLICK = "gamedetail_setup_click";
	
}
