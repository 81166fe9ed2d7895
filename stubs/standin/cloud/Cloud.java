/*
 * Stands in for the app's cloud servers, all on one JDK HttpServer at 127.0.0.1:
 * the user centre (/uc/json: UserRegister, UserLoginMT, GetUserInfo; users kept in memory),
 * the Weibo API (/2/statuses/update.json, /2/statuses/upload_url_text.json; tokens it issued),
 * the update server (/update/version.xml and /update/UpdateRelease.apk)
 * and the identify service (/i_audio/, IdentifyService).
 * Point MyConstant (mUserURL, mWeiboURL, mXmlURL) at getBaseUrl() + those paths.
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cloud {
	public static class User {
		public String email, nickname, pwd, huanid, token;
	}

	// the user centre: users by huanid; devices that may sign their user in, dnum -> didtoken
	public final Map<String, User> users = new ConcurrentHashMap<String, User>();
	public final Map<String, String> devices = new ConcurrentHashMap<String, String>();
	// the Weibo API: access token -> expiry (ms); tokens of an unaudited app; the statuses posted
	public final Map<String, Long> weiboTokens = new ConcurrentHashMap<String, Long>();
	public final Set<String> restricted = ConcurrentHashMap.newKeySet();
	public final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
	// the update server: what version.xml says, the APK served (null: 404)
	public volatile String version = "1.0";
	public volatile String description = "新版本";
	public volatile byte[] apk = new byte[64 * 1024];

	private final int port;
	private HttpServer server;
	private ExecutorService executor;

	public Cloud(int port) {
		this.port = port;
	}

	public Cloud start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/uc/json", this::userCentre);
		server.createContext("/2/statuses/", this::weibo);
		server.createContext("/update/", this::update);
		server.createContext("/i_audio/", new IdentifyService());
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String issueWeiboToken(long seconds) {
		String token = UUID.randomUUID().toString();
		weiboTokens.put(token, System.currentTimeMillis() + seconds * 1000);
		return token;
	}

	public String addDevice(String dnum) {
		String didtoken = UUID.randomUUID().toString();
		devices.put(dnum, didtoken);
		return didtoken;
	}

	private User byEmail(String email) {
		for (User u : users.values()) {
			if (u.email != null && u.email.equals(email)) {
				return u;
			}
		}
		return null;
	}

	private synchronized void userCentre(HttpExchange ex) throws IOException {
		JSONObject req = JSON.parseObject(read(ex));
		JSONObject user = req.getJSONObject("user");
		JSONObject device = req.getJSONObject("device");
		String action = req.getString("action");
		User u = null;
		String err = null;
		if ("UserRegister".equals(action)) {
			if (byEmail(user.getString("email")) != null) {
				err = "该邮箱已被注册";
			} else {
				u = new User();
				u.email = user.getString("email");
				u.nickname = user.getString("nickname");
				u.pwd = user.getString("pwd");
				u.huanid = String.valueOf(100001 + users.size());
				users.put(u.huanid, u);
			}
		} else if ("UserLoginMT".equals(action)) {
			if (user.getIntValue("logintype") == 1) {
				u = users.get(user.getString("loginput"));
				String dnum = device == null ? null : device.getString("dnum");
				if (u == null || dnum == null || !devices.containsKey(dnum) || !devices.get(dnum).equals(device.getString("didtoken"))) {
					u = null;
					err = "设备认证失败";
				}
			} else {
				u = byEmail(user.getString("loginput"));
				if (u == null || !u.pwd.equals(user.getString("pwd"))) {
					u = null;
					err = "用户名或密码错误";
				}
			}
			if (u != null) {
				u.token = UUID.randomUUID().toString();
			}
		} else if ("GetUserInfo".equals(action)) {
			u = users.get(user.getString("huanid"));
			if (u == null || u.token == null || !u.token.equals(user.getString("token"))) {
				u = null;
				err = "token无效";
			}
		} else {
			err = "未知的action";
		}
		JSONObject out = new JSONObject(true);
		JSONObject error = new JSONObject(true);
		error.put("code", err == null ? 0 : 1);
		error.put("info", err == null ? "成功" : err);
		out.put("error", error);
		if (u != null) {
			JSONObject o = new JSONObject(true);
			o.put("huanid", u.huanid);
			o.put("token", u.token);
			o.put("nickname", u.nickname);
			out.put("user", o);
		}
		send(ex, 200, out.toJSONString(), "application/json;charset=utf-8");
	}

	private void weibo(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : read(ex).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String token = form.get("access_token");
		Long expiry = token == null ? null : weiboTokens.get(token);
		String status = form.get("status");
		if (!path.equals("/2/statuses/update.json") && !path.equals("/2/statuses/upload_url_text.json")) {
			weiboError(ex, 404, "Request Api not found!", 10014, path);
		} else if (expiry == null) {
			weiboError(ex, 401, "invalid_access_token", 21332, path);
		} else if (expiry < System.currentTimeMillis()) {
			weiboError(ex, 401, "expired_token", 21327, path);
		} else if (restricted.contains(token)) {
			weiboError(ex, 403, "applications over the unaudited use restrictions!", 21321, path);
		} else if (status == null || status.isEmpty()) {
			weiboError(ex, 400, "miss required parameter (status)", 10016, path);
		} else {
			JSONObject out = new JSONObject(true);
			synchronized (statuses) {
				statuses.add(status);
				out.put("id", statuses.size());
			}
			out.put("text", status);
			if (form.containsKey("url")) {
				out.put("pic", form.get("url"));
			}
			send(ex, 200, out.toJSONString(), "application/json;charset=utf-8");
		}
	}

	// error_code comes second: the app reads the number after the first comma
	private static void weiboError(HttpExchange ex, int status, String error, int code, String path) throws IOException {
		send(ex, status, "{\"error\":\"" + error + "\",\"error_code\":" + code + ",\"request\":\"" + path + "\"}",
				"application/json;charset=utf-8");
	}

	private void update(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = apk;
		if (path.equals("/update/version.xml")) {
			send(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<info>\n<version>" + version + "</version>\n<url>"
					+ getBaseUrl() + "/update/UpdateRelease.apk</url>\n<description>" + description
					+ "</description>\n</info>\n", "text/xml;charset=utf-8");
		} else if (path.equals("/update/UpdateRelease.apk") && body != null) {
			send(ex, 200, body, "application/vnd.android.package-archive");
		} else {
			send(ex, 404, "not found", "text/plain");
		}
	}

	private static String read(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int status, String body, String type) throws IOException {
		send(ex, status, body.getBytes(StandardCharsets.UTF_8), type);
	}

	static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		Cloud cloud = new Cloud(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
		String base = cloud.getBaseUrl();
		System.out.println("cloud at " + base + ": mUserURL=" + base + "/uc/json mWeiboURL=" + base + "/2/ mXmlURL=" + base
				+ "/update/version.xml");
		System.out.println("device didtoken for dnum 0: " + cloud.addDevice("0") + ", weibo token: " + cloud.issueWeiboToken(86400));
	}
}
