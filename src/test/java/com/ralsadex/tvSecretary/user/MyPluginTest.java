/*
 * Tests MyPlugin's account and Weibo actions against a local Cloud server. Before each test, the
 * Cloud's base URL replaces the user and Weibo URLs in MyConstant, and a fresh EPG is started.
 * Each test calls actions through Bridge and checks the JSON or message of the next result, or
 * what the Cloud recorded. Tokens are written with EPG.SaveToken and read with EPG.GetToken, which
 * lets tests plant expired, restricted or unknown tokens directly.
 */
package com.ralsadex.tvSecretary.user;

import static org.junit.Assert.*;

import com.ralsadex.Bridge;
import com.ralsadex.Bridge.Call;
import com.ralsadex.epg.MyConstant;
import com.ralsadex.tvAssist.EPG;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.Cloud;
import standin.tv.CommandServer;

@RunWith(RobolectricTestRunner.class)
public class MyPluginTest {
	private Cloud cloud;
	private EPG epg;

	@Before
	public void setUp() throws Exception {
		cloud = new Cloud(0).start();
		MyConstant.mUserURL = cloud.getBaseUrl() + "/uc/json";
		MyConstant.mWeiboURL = cloud.getBaseUrl() + "/2/";
		epg = Bridge.start();
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	private Call call(String action, Object... args) {
		return Bridge.call(epg, "MyPlugin", action, args);
	}

	private static boolean ok(PluginResult r) {
		return r.getStatus() == PluginResult.Status.OK.ordinal();
	}

	/**
	 * Asserts whether the next result is OK as expected and casts its value to JSON. postWeibo's
	 * failures still carry a JSON body, so ok=false is passed for them.
	 */
	private JSONObject json(Call c, boolean ok) {
		PluginResult r = c.next();
		assertEquals(ok, ok(r));
		return (JSONObject) c.value(r);
	}

	private Object error(Call c) {
		PluginResult r = c.next();
		assertFalse(ok(r));
		return c.value(r);
	}

	@Test
	public void register() throws Exception {
		JSONObject r = json(call("register", "a@b.cn", "pw", "张三"), true);
		assertEquals("a@b.cn", r.getString("mail"));
		assertEquals("pw", r.getString("pwd"));
		assertEquals("该邮箱已被注册", error(call("register", "a@b.cn", "x", "李四")));
	}

	@Test
	public void loginGetUserInfoExitLogin() throws Exception {
		// Before any login there is no user, so getUserInfo fails with a message ending in null.
		assertEquals("获取用户null", error(call("getUserInfo")));
		call("register", "a@b.cn", "密码pw", "张三").next();
		assertEquals("用户名或密码错误", error(call("login", "a@b.cn", "bad")));
		assertEquals("插入数据库成功", call("login", "a@b.cn", "密码pw").nextValue());
		JSONObject u = json(call("getUserInfo"), true);
		assertEquals("张三", u.getString("name"));
		// The first user the Cloud registers gets huanid 100001, which loginTV below also relies
		// on.
		assertEquals("100001", u.getString("huanid"));
		assertEquals(cloud.users.get("100001").token, u.getString("token"));

		CommandServer tv = new CommandServer();
		tv.start();
		try {
			// With a live TV link, exitLogin also has to close the command socket and leave an
			// empty token behind.
			EPG.myCmdSocket.connectToServce("127.0.0.1", CommandServer.PORT);
			assertEquals("退出登录", call("exitLogin").nextValue());
			assertFalse(EPG.myCmdSocket.isConnectToServced());
			assertEquals("", json(call("getUserInfo"), true).getString("token"));
		} finally {
			tv.stop();
		}
	}

	@Test
	public void loginTV() throws Exception {
		call("register", "tv@b.cn", "pw", "电视用户").next();
		// The Cloud issues a didtoken for device D1; loginTV with any other token is refused.
		String didtoken = cloud.addDevice("D1");
		assertEquals("设备认证失败", error(call("loginTV", "100001", "D1", "wrong")));
		assertEquals("插入数据库成功", call("loginTV", "100001", "D1", didtoken).nextValue());
		JSONObject u = json(call("getUserInfo"), true);
		assertEquals("电视用户", u.getString("name"));
		assertEquals("", u.getString("mail"));
	}

	@Test
	public void authorizeSendTokenCancel() throws Exception {
		JSONObject a = json(call("authorizeSina"), true);
		// With no saved token the state is off, and sendUrl is the OAuth authorize request with
		// the app-key placeholder, token response type and sina redirect.
		assertEquals("off", a.getString("state"));
		assertTrue(a.getString("sendUrl").contains("?client_id=YOUR_WEIBO_APP_KEY&response_type=token&redirect_uri=http%3A%2F%2Fwww.sina.com&display=mobile"));
		assertEquals("off", json(call("checkAuthorizeSina"), true).getString("state"));
		// sendToken reads the redirect URL. An error parameter gives a failure that ends with the
		// error value. An access_token fragment succeeds and saves T1 as the token.
		assertEquals("微博登录失败 :access_denied",
				error(call("sendToken", "http://www.sina.com/?error_uri=%2Foauth2%2Fauthorize&error=access_denied&error_code=21330")));
		assertEquals("微博登录成功", call("sendToken", "http://www.sina.com/#access_token=T1&remind_in=3600&expires_in=3600&refresh_token=R1").nextValue());
		assertEquals("T1", EPG.GetToken().get("token"));
		assertEquals("on", json(call("authorizeSina"), true).getString("state"));
		assertEquals("on", json(call("checkAuthorizeSina"), true).getString("state"));
		assertEquals("取消授权成功", call("cancelAuthorizeSina").nextValue());
		assertEquals("off", json(call("checkAuthorizeSina"), true).getString("state"));
		// a token past its expiry
		EPG.SaveToken("T1", "0", "R1");
		// A saved expires_in of 0 makes the token count as expired, so the state falls back to
		// off.
		assertEquals("off", json(call("checkAuthorizeSina"), true).getString("state"));
	}

	@Test
	public void postWeibo() throws Exception {
		JSONObject off = json(call("postWeibo", "好看", "新闻", ""), true);
		assertEquals("off", off.getString("state"));
		assertEquals("好看", off.getString("content"));
		assertTrue(off.has("sendUrl"));

		String token = cloud.issueWeiboToken(3600);
		EPG.SaveToken(token, "3600", "R");
		// With a valid token the status is posted, and the Cloud stores it with the title in 《》
		// ahead of the content.
		JSONObject ok = json(call("postWeibo", "好看", "新闻", ""), true);
		assertEquals("success", ok.getString("state"));
		assertTrue(cloud.statuses.get(0).endsWith("《新闻》:好看"));
		assertTrue(ok.getString("response").contains("\"id\":1"));

		// A token the Cloud issues with -1 s is already out of date on its side, giving OverTime
		// and a new sendUrl.
		EPG.SaveToken(cloud.issueWeiboToken(-1), "3600", "R");
		JSONObject over = json(call("postWeibo", "a", "b", ""), false);
		assertEquals("OverTime", over.getString("state"));
		assertTrue(over.has("sendUrl"));
		cloud.restricted.add(token);
		EPG.SaveToken(token, "3600", "R");
		assertEquals("UseRestriction", json(call("postWeibo", "a", "b", ""), false).getString("state"));
		EPG.SaveToken("unknown", "3600", "R");
		assertEquals("NotFoundError", json(call("postWeibo", "a", "b", ""), false).getString("state"));
		// Nothing listens on port 1, so the request itself fails and the state is
		// NotFoundException.
		MyConstant.mWeiboURL = "http://127.0.0.1:1/";
		assertEquals("NotFoundException", json(call("postWeibo", "a", "b", ""), false).getString("state"));
	}

	@Test
	public void sendTokenwithContent() throws Exception {
		String token = cloud.issueWeiboToken(3600);
		// One call both saves the redirect's token and posts the content, so exactly one status
		// appears.
		JSONObject ok = json(call("sendTokenwithContent", "好看", "http://www.sina.com/#access_token=" + token + "&expires_in=3600&refresh_token=R", "新闻", ""), true);
		assertEquals("success", ok.getString("state"));
		assertEquals(token, EPG.GetToken().get("token"));
		assertEquals(1, cloud.statuses.size());
		assertEquals("微博登录失败 :access_denied",
				json(call("sendTokenwithContent", "a", "http://www.sina.com/?error=access_denied&error_code=21330", "b", ""), false).getString("info"));
	}
}
