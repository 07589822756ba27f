package stubs.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the platform's backend server, which can't be had here. It answers every request
 * the SDK makes (logins, sign-up, profile, coins, orders, item transactions, messages, customer
 * service, games, pre-login, push) from what the requests carry and from what earlier requests
 * stored, all in memory (nothing survives stop()). It also serves the pictures the screens load
 * (icons, banners, avatars: small PNGs made in memory) and a game's apk to download
 * (a few KB, honouring Range with 206).
 *
 * Where a real server would send a verify code by SMS or e-mail, this one returns it in the
 * answer (status.verify_code) and through getVerifyCode(..).
 *
 * It listens on 127.0.0.1 only. Point the SDK's helper/Constants PF_DOMAIN, PF_LOGIN_DOMAIN,
 * CHARGE_DOMAIN and OPEN_PF_DOMAIN at getDomain() (the base URL without its trailing slash: the
 * SDK appends paths that start with "/"). Request URLs are DOMAIN + path + method +
 * "/key/value" segments; GET and POST (form or multipart) are accepted, and sig/nonce are not
 * checked. Command line: java stubs.backend.BackendServer [port] prints the port and runs.
 */
public class BackendServer {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final int requestedPort;
	private final Api api = new Api();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, List<String>> nonces = new HashMap<String, List<String>>();
	private HttpServer server;
	private ExecutorService executor;
	private boolean verbose;
	private final Object holdLock = new Object();
	private boolean holdDownloads;

	/** @param port the port to listen on; 0 takes any free port */
	public BackendServer(int port) {
		this.requestedPort = port;
	}

	public synchronized void start() {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-backend");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		synchronized (api) {
			api.base = getBaseUrl();
		}
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getPort() {
		return server == null ? requestedPort : server.getAddress().getPort();
	}

	/** "http://127.0.0.1:PORT/" */
	public String getBaseUrl() {
		return getDomain() + "/";
	}

	/** "http://127.0.0.1:PORT": the value for each domain in the SDK's helper/Constants. */
	public String getDomain() {
		return "http://127.0.0.1:" + getPort();
	}

	// ------------------------------------------------------------------ settings for tests

	/** The pre-login "announce" object ({isskip, content, title, url}); null (the default) for none. */
	public void setAnnounce(JSONObject announce) {
		synchronized (api) {
			api.announce = announce;
		}
	}

	/** The pre-login "ver" object ({isforce, info}); null (the default) for no update. */
	public void setUpdate(JSONObject update) {
		synchronized (api) {
			api.update = update;
		}
	}

	/** The last verify code sent for a phone number (sign-up) or user name (forgotten password). */
	public String getVerifyCode(String phoneOrUserName) {
		synchronized (api) {
			return api.lastCodes.get(phoneOrUserName);
		}
	}

	/** A user's coins, or -1 for an unknown uid. */
	public long getBalance(String uid) {
		synchronized (api) {
			Api.Account a = api.accounts.get(uid);
			return a == null ? -1 : a.balance;
		}
	}

	public void setBalance(String uid, long coins) {
		synchronized (api) {
			Api.Account a = api.accounts.get(uid);
			if (a != null) {
				a.balance = coins;
			}
		}
	}

	/** Publishes a system message to every user; returns its id. */
	public int addSystemMessage(String title, String content) {
		synchronized (api) {
			return api.addMessage(title, content);
		}
	}

	/** A customer-service answer to a user, unread until the user opens the chat. */
	public void addCsReply(String uid, String content) {
		synchronized (api) {
			Api.Account a = api.accounts.get(uid);
			try {
				api.chatLine(a, "1", content, null);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			a.csUnread++;
		}
	}

	/** The push (Getui) client id registered for a user, or null. */
	public String getPushId(String uid) {
		synchronized (api) {
			return api.pushIds.get(uid);
		}
	}

	/** Makes every current session id stale (login tokens stay valid). */
	public void expireSessions() {
		synchronized (api) {
			api.sessions.clear();
			api.sessionToken.clear();
		}
	}

	/** Ends every login (login tokens and sessions), as a logout elsewhere would. */
	public void expireLogins() {
		synchronized (api) {
			api.tokens.clear();
			expireSessions();
		}
	}

	/** The nonces that the requests to a route (e.g. "/api/reg/phone_reg") carried, in order. */
	public List<String> getNonces(String route) {
		synchronized (api) {
			return new ArrayList<String>(nonces.getOrDefault(route, new ArrayList<String>()));
		}
	}

	/** A user's sex (0 other, 1 male, 2 female, -1 unset: the profile sends "") and birthday ("yyyy-MM-dd"), as set earlier. */
	public void setUserInfo(String uid, int sex, String birthday) {
		synchronized (api) {
			Api.Account a = api.accounts.get(uid);
			a.sex = sex;
			a.birthday = birthday;
		}
	}

	/**
	 * While held, an apk answer sends its first half and then waits for holdDownloads(false) (or
	 * stop()) before the rest: a download caught in the middle.
	 */
	public void holdDownloads(boolean hold) {
		synchronized (holdLock) {
			holdDownloads = hold;
			holdLock.notifyAll();
		}
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			// The original text, since "DOMAIN/" + "/api/.." would parse as an authority "api".
			String target = ex.getRequestURI().toString();
			String rawPath = target.startsWith("http") ? ex.getRequestURI().getRawPath() : target.split("[?#]", 2)[0];
			Req r = Req.parse(method, rawPath, api.routes::containsKey);
			r.addForm(ex.getRequestURI().getRawQuery());
			r.addBody(ex.getRequestHeaders().getFirst("Content-Type"), Req.readAll(ex.getRequestBody()));
			if (!method.equals("GET") && !method.equals("POST") && !method.equals("HEAD")) {
				sendJson(ex, 405, error(405, "method not allowed"));
				return;
			}
			Api.Route route = api.routes.get(r.route);
			if (route != null) {
				Object out;
				synchronized (api) {
					nonces.computeIfAbsent(r.route, k -> new ArrayList<String>()).add(r.params.get("nonce"));
					try {
						out = wrap(route.envelope, route.handler.handle(r), null);
					} catch (Api.Fail f) {
						out = wrap(route.envelope, null, f);
					}
				}
				if (verbose) {
					System.err.println(method + " " + r.route + " -> " + String.valueOf(out).replace('\n', ' '));
				}
				if (out instanceof Api.Html) {
					send(ex, 200, "text/html; charset=utf-8", ((Api.Html) out).text.getBytes(UTF8));
				} else {
					sendJson(ex, 200, (JSONObject) out);
				}
			} else {
				serveFile(ex, r.route);
			}
		} catch (JSONException | RuntimeException e) {
			e.printStackTrace();
			sendJson(ex, 500, error(500, String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private static JSONObject error(int code, String msg) {
		try {
			return new JSONObject().put("error", code).put("msg", msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puts a payload or a failure into the route's envelope (see Api). */
	private static Object wrap(char envelope, Object payload, Api.Fail fail) throws JSONException {
		if (payload instanceof Api.Html) {
			return payload;
		}
		int code = fail == null ? 0 : fail.code;
		String msg = fail == null ? "ok" : fail.getMessage();
		JSONObject p = payload == null ? new JSONObject() : (JSONObject) payload;
		switch (envelope) {
		case 'A':
			// bind_user reads its error text from the top-level msg
			return new JSONObject().put("status", p.put("error", code).put("msg", msg)).put("msg", msg);
		case 'C':
			JSONObject c = new JSONObject().put("code", code).put("msg", msg);
			return fail == null ? c.put("data", p) : c;
		case 'D':
			return new JSONObject().put("status", code).put("data", fail == null ? p : msg);
		case 'E':
			return fail == null ? p : error(code, msg);
		default: // 'B'; order confirmation reads its error text from "message"
			p.put("error", code).put("msg", msg);
			return fail == null ? p : p.put("message", msg);
		}
	}

	/** Pictures (/img/KIND/NAME.png, /img/upload/NAME) and apks (/download/APPID/NAME.apk). */
	private void serveFile(HttpExchange ex, String path) throws IOException {
		String[] s = path.substring(1).split("/");
		byte[] data;
		String type;
		synchronized (api) {
			if (s.length == 3 && s[0].equals("img") && s[1].equals("upload") && api.uploads.containsKey(s[2])) {
				data = api.uploads.get(s[2])[0];
				type = new String(api.uploads.get(s[2])[1], UTF8);
			} else if (s.length == 3 && s[0].equals("img") && s[2].endsWith(".png")) {
				type = "image/png";
				data = files.get(path);
				if (data == null) {
					boolean banner = s[1].equals("banner");
					data = Media.png(path, banner ? 480 : 96, banner ? 200 : 96);
					files.put(path, data);
				}
			} else if (s.length == 3 && s[0].equals("download") && s[2].endsWith(".apk")) {
				type = "application/vnd.android.package-archive";
				data = files.get(path);
				if (data == null) {
					data = Media.apk(s[1]);
					files.put(path, data);
				}
			} else {
				sendJson(ex, 404, error(404, "not found: " + path));
				return;
			}
		}
		int from = 0, to = data.length - 1, status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.trim().startsWith("bytes=")) {
			String spec = range.trim().substring(6).split(",")[0].trim();
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					from = Math.max(0, data.length - Integer.parseInt(spec.substring(1)));
				} else if (dash > 0) {
					from = Integer.parseInt(spec.substring(0, dash));
					if (dash < spec.length() - 1) {
						to = Math.min(to, Integer.parseInt(spec.substring(dash + 1)));
					}
				}
				if (dash >= 0) {
					if (from >= data.length || from > to) {
						ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
						send(ex, 416, type, new byte[0]);
						return;
					}
					status = 206;
					ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
				}
			} catch (NumberFormatException e) {
				from = 0; // a malformed range: answer the whole file
			}
		}
		byte[] part = new byte[to - from + 1];
		System.arraycopy(data, from, part, 0, part.length);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (verbose) {
			System.err.println(ex.getRequestMethod() + " " + path + " -> " + status + " (" + part.length + " bytes)");
		}
		synchronized (holdLock) {
			if (holdDownloads && s[0].equals("download")) {
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(status, part.length);
				OutputStream out = ex.getResponseBody();
				out.write(part, 0, part.length / 2);
				out.flush();
				while (holdDownloads) {
					try {
						holdLock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				out.write(part, part.length / 2, part.length - part.length / 2);
				out.close();
				return;
			}
		}
		send(ex, status, type, part);
	}

	private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(UTF8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** Runs the stand-in on args[0] (default 0 = any free port), prints the port and keeps running. */
	public static void main(String[] args) throws InterruptedException {
		BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		s.verbose = true;
		s.start();
		System.out.println(s.getPort());
		System.out.flush();
		System.err.println("stand-in backend on " + s.getBaseUrl() + " (set the Constants domains to "
				+ s.getDomain() + ")");
		Thread.currentThread().join();
	}
}
