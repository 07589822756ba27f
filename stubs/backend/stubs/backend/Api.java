package stubs.backend;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in backend's state (all in memory) and one handler per route. A handler returns the
 * payload of a successful answer or throws Fail; BackendServer puts either into the route's
 * envelope: A {"status":{error,msg,..}}, B {error,msg,..}, C {code,msg,data}, D {status,data},
 * E the bare payload, H an HTML page.
 */
final class Api {

	// Error codes. 1..19 make the SDK drop the login; the others are shown with their msg.
	static final int E_TOKEN = 1, E_SESSION = 2, E_PARAM = 21, E_NO_ACCOUNT = 22, E_PASSWORD = 23,
			E_EXISTS = 24, E_VCODE = 25, E_COINS = 26, E_NOT_FOUND = 27, E_DONE = 29, E_BOUND = 30,
			E_WEAK = 31, E_ORDER_FAILED = 156, E_ORDER_DONE = 158;

	static final class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	interface Handler {
		Object handle(Req r) throws Fail, JSONException;
	}

	static final class Route {
		final char envelope;
		final Handler handler;

		Route(char envelope, Handler handler) {
			this.envelope = envelope;
			this.handler = handler;
		}
	}

	/** An HTML answer (the FAQ page). */
	static final class Html {
		final String text;

		Html(String text) {
			this.text = text;
		}
	}

	static final class Account {
		final String uid;
		String name, email, phone, pid, puid, password, nickname = "", birthday = "", thumb;
		int sex;
		boolean weak;
		long balance;
		int csUnread;
		final Set<String> apps = new LinkedHashSet<String>();
		final Set<Integer> readMsgs = new HashSet<Integer>();
		final List<JSONObject> chat = new ArrayList<JSONObject>();

		Account(String uid) {
			this.uid = uid;
		}
	}

	static final class Token {
		final String value, uid;
		long expires;

		Token(String value, String uid, long expires) {
			this.value = value;
			this.uid = uid;
			this.expires = expires;
		}
	}

	static final class Order {
		long id, coins, price, date;
		String uid, kind, productId, itemName, thirdOrderId, appId, receipt;
		int status; // 0 processing, 1 complete, 2 cancelled
		boolean deleted;
	}

	static final class Txn {
		String id, uid, productId, productName, thirdBillingId;
		int quantity;
		double unitPrice;
		boolean done;
	}

	static final class Game {
		final String appId, name, des;

		Game(String appId, String name, String des) {
			this.appId = appId;
			this.name = name;
			this.des = des;
		}
	}

	final Map<String, Route> routes = new HashMap<String, Route>();
	String base = "http://127.0.0.1/";
	JSONObject announce, update;
	long startingBalance = 1000;
	long tokenTtl = 30L * 24 * 3600, sessionTtl = 3600;

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Account> byThirdParty = new HashMap<String, Account>();
	final Map<String, Token> tokens = new HashMap<String, Token>();
	final Map<String, String> deviceLogins = new HashMap<String, String>(); // device -> its latest login token
	final Map<String, Token> sessions = new HashMap<String, Token>();
	final Map<String, String> sessionToken = new HashMap<String, String>();
	final Map<String, String[]> codes = new HashMap<String, String[]>(); // key -> {code, expires}
	final Map<String, String> lastCodes = new HashMap<String, String>(); // what was asked -> code
	final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();
	final Map<String, Txn> txns = new HashMap<String, Txn>();
	final List<JSONObject> sysMsgs = new ArrayList<JSONObject>();
	final Map<String, String> pushIds = new HashMap<String, String>();
	final Map<String, byte[][]> uploads = new HashMap<String, byte[][]>(); // name -> {data, type}
	final List<Game> games = new ArrayList<Game>();
	final List<JSONObject> products = new ArrayList<JSONObject>();
	private final SecureRandom random = new SecureRandom();
	private int nextUid = 10001, nextMsg = 1, nextChat = 1, nextUpload = 1;
	private long nextOrder = 100001, nextTxn = 500001;

	Api() {
		reg("/api/elg/easy_lg", 'A', this::easyLogin);
		reg("/api/lg/lg_np", 'A', this::loginByAccount);
		reg("/api/lg/lg_t", 'A', this::loginByToken);
		reg("/api/lg/sso_lg", 'A', this::ssoLogin);
		reg("/api/lg/logout", 'A', this::logout);
		reg("/api/plg/lg", 'A', this::partyLogin);
		reg("/api/reg/email_reg", 'A', this::emailSignUp);
		reg("/api/reg/phone_reg", 'A', this::phoneSignUp);
		reg("/api/reg/phone_verify", 'A', this::phoneVerify);
		reg("/api/pwd/get_verify_code", 'A', this::forgotGetCode);
		reg("/api/pwd/reset_pwd", 'A', this::forgotReset);
		reg("/api/bind/bind_user", 'A', this::bindUser);
		reg("/api/auth/update_session", 'B', this::updateSession);
		reg("/api/faq/getall", 'H', this::faq);
		reg("/user/profile/get", 'B', this::profile);
		reg("/user/conf/reset_email", 'B', this::resetEmail);
		reg("/user/conf/reset_name", 'B', this::resetName);
		reg("/user/conf/reset_pwd", 'B', this::resetPassword);
		reg("/user/conf/reset_sex", 'B', this::resetSex);
		reg("/user/conf/reset_birth", 'B', this::resetBirthday);
		reg("/user/info_upload/upload", 'B', this::infoUpload);
		reg("/user/get", 'B', this::people);
		reg("/charge/balance/get_balance", 'B', this::balance);
		reg("/charge/router/dispatch", 'B', this::dispatch);
		reg("/charge/router/comfirm_order", 'B', this::confirmOrder);
		reg("/charge/product/get", 'B', this::products);
		reg("/charge/order/get_history", 'B', this::history);
		reg("/charge/order/del_history_item", 'B', this::deleteHistory);
		reg("/billing/apply_transaction", 'C', this::applyTransaction);
		reg("/billing/comfirm_transaction", 'C', this::confirmTransaction);
		reg("/sys/msg/get_list", 'B', this::messages);
		reg("/sys/msg/get", 'B', this::message);
		reg("/sys/cs/get_msg", 'B', this::csMessages);
		reg("/sys/cs/send_msg", 'B', this::csSend);
		reg("/sys/data/get", 'B', this::poll);
		reg("/sys/prelg/get", 'E', this::preLogin);
		reg("/push/push/update", 'D', this::pushUpdate);
		reg("/game/game/get_list", 'B', this::gameList);
		reg("/game/game/get", 'B', this::game);
		reg("/ad/banner/get_glist", 'B', this::banners);

		games.add(new Game("20001", "Star Harbor", "Build a harbor among the stars and trade with your friends."));
		games.add(new Game("20002", "Dragon Lanes", "Race dragons through ten mountain lanes."));
		games.add(new Game("20003", "Tile Garden", "A quiet puzzle game of tiles and flowers."));
		product("coins_100", "100 Coins", 100, 1);
		product("coins_550", "550 Coins", 550, 5);
		product("coins_1200", "1200 Coins", 1200, 10);
		addMessage("Welcome", "Welcome to the platform. Your account comes with " + startingBalance + " coins.");
		addMessage("Tips", "Bind an e-mail address to keep your guest account safe.");
	}

	private void reg(String route, char envelope, Handler h) {
		routes.put(route, new Route(envelope, h));
	}

	private void product(String id, String name, long coins, long price) {
		try {
			products.add(new JSONObject().put("id", id).put("productid", id).put("name", name)
					.put("coins", coins).put("price", price).put("currency", "USD"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	int addMessage(String title, String content) {
		try {
			int id = nextMsg++;
			sysMsgs.add(new JSONObject().put("id", id).put("title", title).put("content", content)
					.put("time", now()));
			return id;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ helpers

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String date(long seconds, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(seconds * 1000));
	}

	private String randomString(String chars, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private static String need(String v, String what) throws Fail {
		if (v == null) {
			throw new Fail(E_PARAM, "missing " + what);
		}
		return v;
	}

	private static int toInt(String v, int dflt) {
		try {
			return v == null ? dflt : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static String uid(Req r) {
		return r.p("uid");
	}

	private static String tokenOf(Req r) {
		return r.p("token", "login_token");
	}

	private static String password(Req r) {
		return r.p("password");
	}

	private static void checkPassword(String pwd) throws Fail {
		if (pwd == null || pwd.length() < 6) {
			throw new Fail(E_PARAM, "the password needs at least 6 characters");
		}
	}

	private static void checkEmail(String email) throws Fail {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Fail(E_PARAM, "invalid e-mail address");
		}
	}

	/** The account of a valid login token; the uid, if sent, must be the token's. */
	Account byToken(Req r) throws Fail {
		String t = tokenOf(r);
		Token tk = t == null ? null : tokens.get(t);
		String uid = uid(r);
		if (tk == null || tk.expires < now() || (uid != null && !uid.equals(tk.uid))) {
			throw new Fail(E_TOKEN, "login token invalid or expired, please log in again");
		}
		return accounts.get(tk.uid);
	}

	/** byToken when the request carries a token, otherwise null. */
	private Account optToken(Req r) throws Fail {
		return tokenOf(r) == null ? null : byToken(r);
	}

	/** The account of a valid session id; the uid, if sent, must be the session's. */
	Account bySession(Req r) throws Fail {
		String s = r.p("sessionid");
		Token tk = s == null ? null : sessions.get(s);
		String uid = uid(r);
		if (tk == null || tk.expires < now() || (uid != null && !uid.equals(tk.uid))) {
			throw new Fail(E_SESSION, "session invalid or expired");
		}
		return accounts.get(tk.uid);
	}

	private Account newAccount() {
		Account a = new Account(String.valueOf(nextUid++));
		a.balance = startingBalance;
		accounts.put(a.uid, a);
		return a;
	}

	/** Finds an account by guest name, e-mail or phone number. */
	private Account find(String username) {
		for (Account a : accounts.values()) {
			if (username.equals(a.name) || username.equalsIgnoreCase(a.email == null ? "" : a.email)
					|| username.equals(a.phone)) {
				return a;
			}
		}
		return null;
	}

	private String newSession(Account a, String token) {
		String sid = randomString("0123456789abcdef", 24);
		sessions.put(sid, new Token(sid, a.uid, now() + sessionTtl));
		sessionToken.put(sid, token);
		return sid;
	}

	private void dropSessions(String token) {
		for (Iterator<Map.Entry<String, String>> it = sessionToken.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			if (e.getValue().equals(token)) {
				sessions.remove(e.getKey());
				it.remove();
			}
		}
	}

	/** The login answer: a login token (new unless given) and a new session. */
	private JSONObject login(Account a, Req r, Token reuse) throws JSONException {
		Token tk = reuse;
		if (tk == null) {
			tk = new Token(randomString("0123456789abcdef", 32), a.uid, 0);
			tokens.put(tk.value, tk);
		}
		tk.expires = now() + tokenTtl;
		deviceLogins.put(device(r), tk.value);
		String sid = newSession(a, tk.value);
		String appId = r.p("appid");
		if (appId != null) {
			a.apps.add(appId);
		}
		return new JSONObject().put("uid", a.uid).put("nickname", a.nickname)
				.put("login_token", tk.value).put("expire_t1", String.valueOf(tk.expires))
				.put("session_id", sid).put("expire_t2", sessions.get(sid).expires)
				.put("isweak", a.weak ? 1 : 0).put("weak_pop_time_limit", 24);
	}

	/** The device a request comes from, by the ids that every request carries. */
	private static String device(Req r) {
		return r.p("deviceid") + "/" + r.p("imei") + "/" + r.p("mac") + "/" + r.p("aid");
	}

	private String code(String key, String asked) {
		String c = randomString("0123456789", 6);
		codes.put(key, new String[] {c, String.valueOf(now() + 600)});
		lastCodes.put(asked, c);
		return c;
	}

	private void useCode(String key, String given) throws Fail {
		String[] c = codes.get(key);
		if (c == null || given == null || !c[0].equals(given) || Long.parseLong(c[1]) < now()) {
			throw new Fail(E_VCODE, "wrong or expired verify code");
		}
		codes.remove(key);
	}

	String thumb(Account a) {
		return a.thumb != null ? a.thumb : base + "img/avatar/" + a.uid + "_" + a.sex + ".png";
	}

	private JSONObject gameJson(Game g) throws JSONException {
		int players = 0;
		for (Account a : accounts.values()) {
			players += a.apps.contains(g.appId) ? 1 : 0;
		}
		JSONObject o = new JSONObject().put("app_id", g.appId).put("name", g.name).put("des", g.des)
				.put("icon", base + "img/icon/" + g.appId + ".png")
				.put("download_url", base + "download/" + g.appId + "/game" + g.appId + ".apk")
				.put("user_num", players);
		for (int i = 1; i <= 5; i++) {
			o.put("pic" + i, base + "img/banner/" + g.appId + "_" + i + ".png");
		}
		return o;
	}

	private Game findGame(String appId) {
		for (Game g : games) {
			if (g.appId.equals(appId)) {
				return g;
			}
		}
		return null;
	}

	/** Items [page*num, page*num+num) of a list; page counts from 0 as MessageView asks. */
	private static <T> List<T> page(Req r, List<T> all, int dfltNum) {
		int num = Math.max(1, toInt(r.p("num"), dfltNum));
		int from = Math.max(0, toInt(r.p("page"), 0)) * num;
		return from >= all.size() ? Collections.<T>emptyList() : all.subList(from, Math.min(all.size(), from + num));
	}

	/** Keeps an uploaded picture (served under /img/upload/) and answers its URL. */
	private String upload(Req.Part part) {
		byte[] d = part.data;
		boolean png = d.length > 1 && (d[0] & 0xff) == 0x89 && d[1] == 'P';
		String type = png ? "image/png" : d.length > 1 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8
				? "image/jpeg" : part.contentType;
		String name = "u" + (nextUpload++) + (png ? ".png" : ".jpg");
		uploads.put(name, new byte[][] {d, type.getBytes()});
		return base + "img/upload/" + name;
	}

	// ------------------------------------------------------------------ login and accounts

	private Object easyLogin(Req r) throws JSONException {
		Account a = newAccount();
		do {
			a.name = randomString("abcdefghijkmnpqrstuvwxyz23456789", 8);
		} while (find(a.name) != a);
		a.password = randomString("abcdefghijkmnpqrstuvwxyz23456789", 8);
		a.nickname = a.name;
		a.weak = true;
		return login(a, r, null).put("account", a.name).put("pwd", a.password);
	}

	private Object loginByAccount(Req r) throws Fail, JSONException {
		String name = need(r.p("username"), "username");
		String pwd = need(password(r), "password");
		Account a = find(name);
		boolean guestName = name.length() == 8 && name.indexOf('@') < 0;
		if (a == null) {
			throw guestName ? new Fail(E_WEAK, "invalid guest account") : new Fail(E_NO_ACCOUNT, "no such account");
		}
		if (!pwd.equals(a.password)) {
			throw a.weak ? new Fail(E_WEAK, "invalid guest account") : new Fail(E_PASSWORD, "wrong password");
		}
		return login(a, r, null);
	}

	private Object loginByToken(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		return login(a, r, tokens.get(tokenOf(r)));
	}

	private Object ssoLogin(Req r) throws Fail, JSONException {
		return login(byToken(r), r, null); // the other app's token proves the user
	}

	private Object logout(Req r) throws Fail, JSONException {
		byToken(r);
		String t = tokenOf(r);
		tokens.remove(t);
		dropSessions(t);
		return new JSONObject();
	}

	private Object partyLogin(Req r) throws Fail, JSONException {
		String pid = r.p("pid");
		String puid = need(r.p("puid"), "puid");
		String key = pid + ":" + puid;
		Account a = byThirdParty.get(key);
		boolean isNew = a == null;
		if (isNew) {
			// A party that no account has yet binds to the weak guest logged in on this device.
			Token last = tokens.get(deviceLogins.get(device(r)));
			Account guest = last == null || last.expires < now() ? null : accounts.get(last.uid);
			isNew = guest == null || !guest.weak;
			a = isNew ? newAccount() : guest;
			a.weak = false;
			a.pid = pid;
			a.puid = puid;
			String nick = r.p("nickname");
			if (nick != null && !nick.equals("0")) {
				a.nickname = nick;
			} else if (isNew) {
				a.nickname = "user" + a.uid;
			}
			a.sex = Math.max(0, Math.min(2, toInt(r.p("sex"), 0)));
			String thumb = r.p("thumb");
			if (thumb != null && !thumb.equals("0")) {
				a.thumb = thumb;
			}
			byThirdParty.put(key, a);
		}
		JSONObject s = login(a, r, null);
		return isNew ? s.put("isnew", 1) : s;
	}

	private Object emailSignUp(Req r) throws Fail, JSONException {
		String email = r.p("email");
		checkEmail(email);
		String pwd = password(r);
		checkPassword(pwd);
		if (find(email) != null) {
			throw new Fail(E_EXISTS, "this e-mail is already registered");
		}
		Account a = newAccount();
		a.email = email;
		a.password = pwd;
		a.nickname = email.substring(0, email.indexOf('@'));
		return login(a, r, null);
	}

	private Object phoneSignUp(Req r) throws Fail, JSONException {
		String phone = need(r.p("phone"), "phone");
		if (!phone.matches("\\+?[0-9]{5,20}")) {
			throw new Fail(E_PARAM, "invalid phone number");
		}
		if (find(phone) != null) {
			throw new Fail(E_EXISTS, "this phone number is already registered");
		}
		// A real server sends the code by SMS; the stand-in answers it.
		return new JSONObject().put("interval", 60).put("verify_code", code("reg:" + phone, phone));
	}

	private Object phoneVerify(Req r) throws Fail, JSONException {
		String phone = need(r.p("phone"), "phone");
		String pwd = password(r);
		checkPassword(pwd);
		useCode("reg:" + phone, r.p("vcode"));
		if (find(phone) != null) {
			throw new Fail(E_EXISTS, "this phone number is already registered");
		}
		Account a = newAccount();
		a.phone = phone;
		a.password = pwd;
		a.nickname = "user" + a.uid;
		return login(a, r, null);
	}

	private Object forgotGetCode(Req r) throws Fail, JSONException {
		String name = need(r.p("username"), "username");
		Account a = find(name);
		if (a == null) {
			throw new Fail(E_NO_ACCOUNT, "no such account");
		}
		// A real server mails or texts the code; the stand-in answers it.
		return new JSONObject().put("verify_code", code("pwd:" + a.uid, name));
	}

	private Object forgotReset(Req r) throws Fail, JSONException {
		String name = need(r.p("username"), "username");
		Account a = find(name);
		if (a == null) {
			throw new Fail(E_NO_ACCOUNT, "no such account");
		}
		String pwd = password(r);
		checkPassword(pwd);
		useCode("pwd:" + a.uid, r.p("vcode"));
		a.password = pwd;
		return new JSONObject();
	}

	private Object bindUser(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		String email = r.p("email");
		checkEmail(email);
		String pwd = password(r);
		checkPassword(pwd);
		if (!a.weak) {
			throw new Fail(E_BOUND, "this account is already bound");
		}
		Account other = find(email);
		if (other != null && other != a) {
			throw new Fail(E_EXISTS, "this e-mail is already registered");
		}
		a.email = email;
		a.password = pwd;
		a.weak = false;
		return new JSONObject().put("uid", a.uid).put("nickname", a.nickname)
				.put("sex", String.valueOf(a.sex)).put("thumb", Req.encode(thumb(a)));
	}

	private Object updateSession(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		String t = tokenOf(r);
		dropSessions(t);
		String sid = newSession(a, t);
		return new JSONObject().put("session_id", sid).put("expire_t", sessions.get(sid).expires);
	}

	// ------------------------------------------------------------------ profile

	private Object profile(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		JSONArray played = new JSONArray();
		for (String app : a.apps) {
			Game g = findGame(app);
			played.put(new JSONObject().put("app_id", app).put("name", g == null ? "Game " + app : g.name)
					.put("icon", base + "img/icon/" + app + ".png"));
		}
		JSONObject user = new JSONObject().put("user_id", a.uid).put("nickname", Req.encode(a.nickname))
				.put("birthday", a.birthday).put("thumb", thumb(a)).put("sex", a.sex < 0 ? "" : String.valueOf(a.sex))
				.put("account", a.name == null ? "" : a.name).put("email", a.email == null ? "" : Req.encode(a.email))
				.put("user_state", String.valueOf((a.phone != null ? 2 : 0) | (a.email != null ? 4 : 0)));
		if (a.pid != null) {
			user.put("party_id", a.pid);
		}
		return new JSONObject().put("charge_mode", 0).put("msg_num", unreadMessages(a))
				.put("cs_num", a.csUnread).put("balance", a.balance).put("user", user)
				.put("played_games", new JSONObject().put("games", played));
	}

	private Object resetEmail(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		String email = r.p("email");
		checkEmail(email);
		String pwd = password(r);
		if (a.password != null && !a.password.equals(pwd)) {
			throw new Fail(E_PASSWORD, "wrong password");
		}
		Account other = find(email);
		if (other != null && other != a) {
			throw new Fail(E_EXISTS, "this e-mail is already registered");
		}
		a.email = email;
		a.weak = false;
		return new JSONObject().put("email", email);
	}

	private Object resetName(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		a.nickname = need(r.p("nickname"), "nickname");
		return new JSONObject().put("nickname", a.nickname);
	}

	private Object resetPassword(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		String old = r.p("old_pwd");
		String pwd = r.p("new_pwd");
		checkPassword(pwd);
		if (a.password != null && !a.password.equals(old)) {
			throw new Fail(E_PASSWORD, "wrong password");
		}
		a.password = pwd;
		return new JSONObject();
	}

	private Object resetSex(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		int sex = toInt(r.p("sex"), -1);
		if (sex < 0 || sex > 2) {
			throw new Fail(E_PARAM, "sex must be 0, 1 or 2");
		}
		a.sex = sex;
		return new JSONObject().put("sex", String.valueOf(sex)).put("thumb", thumb(a));
	}

	private Object resetBirthday(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		String b = need(r.p("birthday"), "birthday");
		Date d = null;
		if (b.matches("[0-9]{9,}")) {
			long n = Long.parseLong(b);
			d = new Date(b.length() > 11 ? n : n * 1000);
		} else {
			String[] patterns = {"yyyy-MM-dd", "yyyy/MM/dd", "MM/dd/yyyy", "EEE MMM dd HH:mm:ss zzz yyyy"};
			for (int i = 0; i < patterns.length && d == null; i++) {
				try {
					SimpleDateFormat f = new SimpleDateFormat(patterns[i], Locale.US);
					f.setLenient(false);
					d = f.parse(b);
				} catch (ParseException e) {
					// try the next one
				}
			}
		}
		if (d == null) {
			throw new Fail(E_PARAM, "invalid birthday");
		}
		a.birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
		return new JSONObject().put("birthday", a.birthday);
	}

	/** Nickname, sex and avatar after sign-up or a third-party login (multipart, avatar in "thumb"). */
	private Object infoUpload(Req r) throws Fail, JSONException {
		Account a = optToken(r);
		if (a == null) {
			a = accounts.get(need(uid(r), "uid"));
			if (a == null) {
				throw new Fail(E_NO_ACCOUNT, "no such account");
			}
		}
		String nick = r.p("nickname");
		if (nick != null) {
			a.nickname = nick;
		}
		int sex = toInt(r.p("sex"), -1);
		if (sex >= 0 && sex <= 2) {
			a.sex = sex;
		}
		if (!r.files.isEmpty()) {
			a.thumb = upload(r.files.get(0));
		}
		return new JSONObject().put("uid", a.uid).put("nickname", a.nickname)
				.put("sex", String.valueOf(a.sex)).put("thumb", thumb(a));
	}

	private Object people(Req r) throws Fail, JSONException {
		Account self = bySession(r);
		String kuid = r.p("kuid");
		Account a = kuid == null || kuid.equals("me") ? self : accounts.get(kuid);
		if (a == null) {
			throw new Fail(E_NO_ACCOUNT, "no such user");
		}
		return new JSONObject().put("user", new JSONObject().put("user_id", a.uid)
				.put("nickname", a.nickname).put("sex", String.valueOf(a.sex))
				.put("birthday", a.birthday).put("thumb", thumb(a)));
	}

	// ------------------------------------------------------------------ coins, orders, items

	private Object balance(Req r) throws Fail, JSONException {
		return new JSONObject().put("balance", byToken(r).balance);
	}

	private Order newOrder(Account a, Req r, String kind, String productId) {
		Order o = new Order();
		o.id = nextOrder++;
		o.uid = a.uid;
		o.kind = kind;
		o.productId = productId;
		o.itemName = productId;
		o.appId = r.p("appid");
		o.date = now();
		for (JSONObject p : products) {
			if (p.optString("id").equals(productId)) {
				o.itemName = p.optString("name");
				o.coins = p.optLong("coins");
				o.price = p.optLong("price");
			}
		}
		orders.put(o.id, o);
		return o;
	}

	/** Direct charge: an order and the intent URI that opens the Google Play purchase. */
	private Object dispatch(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		String productId = need(r.p("productid"), "productid");
		Order o = newOrder(a, r, "direct", productId);
		o.thirdOrderId = r.p("3rd_orderid");
		String intent = "intent:#Intent;component=<packagename>/"
				+ "com.ixnovio.platform.dashboard.activity.SecondaryPageActivity;S.type=iab;S.productid="
				+ Req.encode(productId) + ";S.orderid=" + o.id + ";end";
		return new JSONObject().put("orderid", String.valueOf(o.id)).put("intent", intent);
	}

	/** A recharge order for one of the products: confirming it adds the product's coins. */
	private Object confirmOrder(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		Order o = orders.get((long) toInt(r.p("orderid"), -1));
		if (o == null || !o.uid.equals(a.uid)) {
			throw new Fail(E_ORDER_FAILED, "no such order");
		}
		String cancel = r.p("cancel");
		if ("1".equals(cancel) || "true".equals(cancel)) {
			if (o.status == 0) {
				o.status = 2;
			}
			return new JSONObject().put("orderid", String.valueOf(o.id));
		}
		if (o.status == 1) {
			throw new Fail(E_ORDER_DONE, "this order was already processed");
		}
		if (o.status == 2) {
			throw new Fail(E_ORDER_FAILED, "this order was cancelled");
		}
		o.status = 1;
		o.receipt = r.p("basestring");
		JSONObject out = new JSONObject().put("orderid", String.valueOf(o.id)).put("currency", o.price);
		if (o.kind.equals("recharge")) {
			a.balance += o.coins;
			return out.put("balance", a.balance);
		}
		return out.put("3rd_orderid", o.thirdOrderId == null ? "" : o.thirdOrderId);
	}

	private Object products(Req r) throws Fail, JSONException {
		optToken(r);
		return new JSONObject().put("products", new JSONArray(page(r, products, 10))).put("total", products.size());
	}

	private Object history(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Order o : orders.values()) {
			if (o.uid.equals(a.uid) && !o.deleted && o.status != 2) {
				Game g = o.appId == null ? null : findGame(o.appId);
				rows.add(0, new JSONObject().put("orderid", o.id)
						.put("app_name", g != null ? g.name : o.appId == null ? "" : "Game " + o.appId)
						.put("item_name", o.itemName).put("quantity", 1).put("price", o.price)
						.put("date", o.date).put("status", o.status));
			}
		}
		return new JSONObject().put("history", new JSONArray(page(r, rows, 10))).put("total", rows.size());
	}

	private Object deleteHistory(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		Order o = orders.get((long) toInt(r.p("orderid"), -1));
		if (o == null || !o.uid.equals(a.uid) || o.deleted) {
			throw new Fail(E_NOT_FOUND, "no such order");
		}
		o.deleted = true;
		return new JSONObject().put("orderid", String.valueOf(o.id));
	}

	private static long cost(Txn t) {
		return (long) Math.ceil(t.quantity * t.unitPrice - 1e-9);
	}

	private Object applyTransaction(Req r) throws Fail, JSONException {
		Account a = bySession(r);
		Txn t = new Txn();
		t.uid = a.uid;
		t.productId = need(r.p("productid"), "productid");
		t.productName = r.p("productname");
		t.thirdBillingId = r.p("thirdbillingid");
		t.quantity = toInt(r.p("quantity"), 0);
		try {
			t.unitPrice = Double.parseDouble(need(r.p("unitprice"), "unitprice"));
		} catch (NumberFormatException e) {
			t.unitPrice = -1;
		}
		if (t.quantity < 1 || t.unitPrice < 0) {
			throw new Fail(E_PARAM, "invalid quantity or unit price");
		}
		if (a.balance < cost(t)) {
			throw new Fail(E_COINS, "not enough coins");
		}
		t.id = String.valueOf(nextTxn++);
		txns.put(t.id, t);
		return new JSONObject().put("transaction_id", t.id).put("amount", cost(t));
	}

	private Object confirmTransaction(Req r) throws Fail, JSONException {
		Account a = bySession(r);
		Txn t = txns.get(r.p("transactionid"));
		if (t == null || !t.uid.equals(a.uid)) {
			throw new Fail(E_NOT_FOUND, "no such transaction");
		}
		if (t.done) {
			throw new Fail(E_DONE, "this transaction was already confirmed");
		}
		if (a.balance < cost(t)) {
			throw new Fail(E_COINS, "not enough coins");
		}
		a.balance -= cost(t);
		t.done = true;
		return new JSONObject().put("transaction_id", t.id).put("amount", cost(t)).put("balance", a.balance);
	}

	// ------------------------------------------------------------------ messages, service, poll

	private int unreadMessages(Account a) {
		int n = 0;
		for (JSONObject m : sysMsgs) {
			n += a.readMsgs.contains(m.optInt("id")) ? 0 : 1;
		}
		return n;
	}

	private Object messages(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject m : sysMsgs) {
			rows.add(0, new JSONObject().put("id", String.valueOf(m.getInt("id"))).put("title", m.getString("title"))
					.put("is_read", a.readMsgs.contains(m.getInt("id")) ? "1" : "0")
					.put("publish_time", date(m.getLong("time"), "yyyy-MM-dd HH:mm")));
		}
		return new JSONObject().put("msgs", new JSONObject().put("msg", new JSONArray(page(r, rows, 10))))
				.put("total", rows.size());
	}

	private Object message(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		int id = toInt(r.p("msgid"), -1);
		for (JSONObject m : sysMsgs) {
			if (m.getInt("id") == id) {
				a.readMsgs.add(id);
				return new JSONObject().put("detail", new JSONObject().put("id", String.valueOf(id))
						.put("title", m.getString("title")).put("content", m.getString("content"))
						.put("is_read", "1").put("publish_time", date(m.getLong("time"), "yyyy-MM-dd HH:mm")));
			}
		}
		throw new Fail(E_NOT_FOUND, "no such message");
	}

	JSONObject chatLine(Account a, String from, String content, String pic) throws JSONException {
		JSONObject m = new JSONObject().put("id", String.valueOf(nextChat++)).put("type", from)
				.put("content", content == null ? "" : content).put("pic", pic == null ? "" : pic)
				.put("time", date(now(), "yyyy-MM-dd HH:mm:ss"));
		a.chat.add(m);
		return m;
	}

	private Object csMessages(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		List<JSONObject> newestFirst = new ArrayList<JSONObject>(a.chat);
		Collections.reverse(newestFirst);
		List<JSONObject> rows = new ArrayList<JSONObject>(page(r, newestFirst, 20));
		Collections.reverse(rows);
		a.csUnread = 0;
		return new JSONObject().put("msgs", new JSONObject().put("msg", new JSONArray(rows))).put("total", a.chat.size());
	}

	/**
	 * A user's chat line (text and/or pictures in "thumb"); the stand-in staff answers it. The
	 * text comes percent-encoded (multipart sends text parts as ISO-8859-1).
	 */
	private Object csSend(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		String content = r.p("content");
		content = content == null ? null : Req.decodeSegment(content);
		if (content == null && r.files.isEmpty()) {
			throw new Fail(E_PARAM, "empty message");
		}
		JSONObject sent = null;
		if (content != null) {
			sent = chatLine(a, "0", content, null);
		}
		for (Req.Part f : r.files) {
			sent = chatLine(a, "0", "", upload(f));
		}
		chatLine(a, "1", "Thank you, we received your message" + (content == null ? "." : ": " + content), null);
		a.csUnread++;
		return new JSONObject(sent.toString());
	}

	private Object poll(Req r) throws Fail, JSONException {
		Account a = byToken(r);
		JSONObject cs = new JSONObject().put("type", "1")
				.put("email", "support@example.com").put("email_name", "E-mail")
				.put("phone", "+1 555 0100").put("phone_name", "Phone")
				.put("url", base + "api/faq/getall").put("url_name", "Help");
		return new JSONObject().put("sys_msg_count", unreadMessages(a)).put("cs_msg_count", a.csUnread)
				.put("cs_info", cs).put("xp", ad(a));
	}

	/** The poll's cross-promotion ad: a game the user has not played, its banner and its download; null for none. */
	private JSONObject ad(Account a) throws JSONException {
		for (Game g : games) {
			if (!a.apps.contains(g.appId)) {
				return new JSONObject().put("image", base + "img/banner/" + g.appId + "_1.png")
						.put("url", base + "download/" + g.appId + "/game" + g.appId + ".apk");
			}
		}
		return null;
	}

	private Object preLogin(Req r) throws JSONException {
		return new JSONObject().put("ver", update == null ? JSONObject.NULL : update)
				.put("announce", announce == null ? JSONObject.NULL : announce)
				.put("hide_fb", "0").put("hide_tw", "0").put("hide_gp", "0");
	}

	private Object pushUpdate(Req r) throws Fail, JSONException {
		String uid = need(uid(r), "uid");
		String id = need(r.p("registerid"), "registerid");
		if (!accounts.containsKey(uid)) {
			throw new Fail(E_NO_ACCOUNT, "no such user");
		}
		pushIds.put(uid, id);
		return new JSONObject().put("uid", uid).put("registerid", id);
	}

	// ------------------------------------------------------------------ games

	private Object gameList(Req r) throws Fail, JSONException {
		optToken(r);
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (Game g : games) {
			all.add(gameJson(g));
		}
		return new JSONObject().put("games", new JSONArray(page(r, all, 10))).put("total", all.size());
	}

	private Object game(Req r) throws Fail, JSONException {
		optToken(r);
		Game g = findGame(r.p("gid"));
		if (g == null) {
			throw new Fail(E_NOT_FOUND, "no such game");
		}
		return new JSONObject().put("game", gameJson(g));
	}

	/** Game-list banners: one per game. */
	private Object banners(Req r) throws Fail, JSONException {
		optToken(r);
		JSONArray out = new JSONArray();
		for (Game g : games) {
			out.put(new JSONObject().put("id", g.appId + "_1").put("app_id", g.appId)
					.put("title", g.name).put("thumb", base + "img/banner/" + g.appId + "_1.png"));
		}
		return new JSONObject().put("banners", out);
	}

	private Object faq(Req r) throws Fail {
		Account a = optToken(r);
		return new Html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>FAQ</title></head><body>"
				+ "<h1>Frequently asked questions</h1>"
				+ (a == null ? "" : "<p>Account " + Req.html(a.nickname) + " (" + a.uid + ")</p>")
				+ "<h2>How do I keep my guest account?</h2><p>Bind an e-mail address in your profile.</p>"
				+ "<h2>How do I get coins?</h2><p>Open the recharge center and choose a product.</p>"
				+ "<h2>I forgot my password</h2><p>Use \"Forgot password\" on the login screen.</p>"
				+ "</body></html>");
	}
}
