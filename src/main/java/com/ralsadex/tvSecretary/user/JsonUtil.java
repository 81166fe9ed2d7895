/*
 * Talks to the user account server. Each public method builds a JSON body with an action name,
 * posts it to MyConstant.mUserURL through a client from getNewHttpClient, and maps the reply into
 * a string map. Every reply is read the same way: an error object with code and info and, when
 * code is 0, a user object whose fields replace the "0" placeholders. A non-200 status yields an
 * empty map, while malformed JSON or a non-numeric code throws to the caller. SSLSocketFactoryEx
 * supplies the https sockets for that client.
 */
package com.ralsadex.tvSecretary.user;

import android.util.Log;

import com.ralsadex.epg.MyConstant;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Email and password login: logintype 4 with the email as loginput, hold and auto-login flags
	 * at 0, and a placeholder device with dnum "0" and an empty didtoken.
	 */
	public Map<String, String> HttpPostDataLogin(String email,String pwd) throws JSONException,
			ClientProtocolException, IOException {
		Map<String, String> loginData =new HashMap<String,String>();
		HttpClient httpClient = getNewHttpClient();
		String url = MyConstant.mUserURL;
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-Type", "application/json;charset=utf-8");

		JSONObject user = null;
		JSONObject device = null;
		JSONObject object = new JSONObject();
		object.put("action", "UserLoginMT");

		device = new JSONObject();
		device.put("dnum", "0");
		device.put("didtoken", "");

		user = new JSONObject();
		user.put("logintype", 4);
		user.put("loginput", email);
		user.put("pwd", pwd);
		user.put("holdhuanid", 0);
		user.put("holdpwd", 0);
		user.put("autologin", 0);
		user.put("loginstatus", 1);
		
		object.put("device",device);
		object.put("user",user);
		httpPost.setEntity(new StringEntity(object.toString(), "UTF-8"));
		
		HttpResponse response = httpClient.execute(httpPost);
		int status = response.getStatusLine().getStatusCode();
		// These placeholders stay when code isn't 0. Example:
		// {"error":{"code":"0","info":"ok"},"user":{"token":"t1","huanid":"h1"}} yields token t1
		// and huanid h1, while code "2" yields token and huanid "0" with that code and info.
		String token = "0";
		String huanid = "0";
		if (status == HttpStatus.SC_OK) {
			String rev = EntityUtils.toString(response.getEntity());
			JSONObject jsonObject = new JSONObject(rev);
			String code = jsonObject.getJSONObject("error").getString("code");
			String info = jsonObject.getJSONObject("error").getString("info");
			// parseInt throws NumberFormatException for a non-numeric code; getJSONObject throws
			// JSONException when error is missing, or when user is missing on code 0.
			if (Integer.parseInt(code) == 0) {
				token = jsonObject.getJSONObject("user").getString("token");
				huanid = jsonObject.getJSONObject("user").getString("huanid");
			}
			loginData.put("code", code);
			loginData.put("info", info);
			loginData.put("token", token);
			loginData.put("huanid", huanid);
			Log.i("xiaox","Login Success code: "+code+" info: "+info+" huanid: "+huanid);
		} 
		// The map is empty, not null, when the status isn't 200, so callers must check for the
		// code key before reading it.
		return loginData;
	}
	
	public Map<String, String> HttpPostDataRegister(String email,String nickname,String pwd) throws JSONException,
	ClientProtocolException, IOException {
		Map<String, String> registerData =new HashMap<String,String>();
		HttpClient httpClient = getNewHttpClient();
		String url = MyConstant.mUserURL;
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-Type", "application/json;charset=utf-8");
		JSONObject device = null;
		JSONObject user = null;
		JSONObject object = new JSONObject();
		object.put("action", "UserRegister");
		// Registration sends a fixed zh_CN locale along with the account fields.
		object.put("locale", "zh_CN");
		
		device = new JSONObject();
		device.put("dnum", "0");
		device.put("didtoken", "");
		
		user = new JSONObject();
		user.put("pwd",pwd);
		user.put("email",email);
		user.put("nickname",nickname);
		
		object.put("device",device);
		object.put("user",user);
		// As in password login, the body is encoded explicitly as UTF-8, so a nickname with
		// characters outside Latin-1 is sent unchanged.
		StringEntity stringEntity = new StringEntity(object.toString(), "UTF-8");
		stringEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
		httpPost.setEntity(stringEntity);

		HttpResponse response = httpClient.execute(httpPost);
		int status = response.getStatusLine().getStatusCode();
		String huanid = "0";
		if (status == HttpStatus.SC_OK) {
			String rev = EntityUtils.toString(response.getEntity());
			Log.i("xiaox", rev+"");
			JSONObject jsonObject = new JSONObject(rev);
			String code = jsonObject.getJSONObject("error").getString("code");
			String info = jsonObject.getJSONObject("error").getString("info");
			if (Integer.parseInt(code) == 0) {
				huanid = jsonObject.getJSONObject("user").getString("huanid");
			}
			registerData.put("code", code);
			registerData.put("info", info);
			registerData.put("huanid", huanid);
			// Echoes the caller's nickname, email and password back in the result, next to the
			// server's code, info and huanid.
			registerData.put("name",nickname);
			registerData.put("email",email);
			registerData.put("pwd",pwd);
			Log.i("xiaox","Register Success code: "+code+" info: "+info+" huanid: "+huanid);
		} 
		return registerData;
	}
	
	public Map<String, String> HttpPostDataGetUserInfo(String huanid,String token) throws JSONException,
	ClientProtocolException, IOException {
		Map<String, String> userData =new HashMap<String,String>();
		HttpClient httpClient = getNewHttpClient();
		String url = MyConstant.mUserURL;
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-Type", "application/json;charset=utf-8");
		JSONObject user = null;
		JSONObject object = new JSONObject();
		object.put("action", "GetUserInfo");
		
		user = new JSONObject();
		user.put("huanid", huanid);
		user.put("token", token);
		
		object.put("user",user);
		// With no charset argument, StringEntity encodes with the library default, ISO-8859-1,
		// unlike the UTF-8 bodies of the email login and registration requests.
		httpPost.setEntity(new StringEntity(object.toString()));
		
		HttpResponse response = httpClient.execute(httpPost);
		int status = response.getStatusLine().getStatusCode();
		String nickname = "0";
		if (status == HttpStatus.SC_OK) {
			String rev = EntityUtils.toString(response.getEntity());
			Log.i("xiaox", rev+"");
			JSONObject jsonObject = new JSONObject(rev);
			String code = jsonObject.getJSONObject("error").getString("code");
			String info = jsonObject.getJSONObject("error").getString("info");
			if (Integer.parseInt(code) == 0) {
				nickname = jsonObject.getJSONObject("user").getString("nickname");
			}
			// name stays "0" unless code is 0; this call returns no token.
			userData.put("name", nickname);
			userData.put("code", code);
			userData.put("info", info);
			Log.i("xiaox","GetUserInfo Success code: "+code+" info: "+info+" nickname: "+nickname);
		} 
		return userData;
	}
	
	
	/**
	 * Builds a new client on every call. The key store is empty after load with null arguments and
	 * only satisfies the superclass constructor, since sockets come from SSLSocketFactoryEx's own
	 * context. http uses port 80 and https port 443, both through a thread-safe connection
	 * manager.
	 */
	public HttpClient getNewHttpClient() {
		DefaultHttpClient ret = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
			// The browser-compatible verifier lets a wildcard certificate name match hosts at any
			// subdomain depth.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			ret = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			ret = new DefaultHttpClient();
		}
		return ret;
	}
	
	/**
	 * Non-static inner class, so it is created through a JsonUtil instance, as in
	 * getNewHttpClient. It overrides socket creation so sockets come from its own SSLContext and
	 * not from a factory built on the key store.
	 */
	public class SSLSocketFactoryEx extends SSLSocketFactory {

		/**
		 * Created with each instance; getInstance can throw NoSuchAlgorithmException, which the
		 * constructor declares.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			// The superclass requires a key store, which here is the empty store passed in from
			// getNewHttpClient.
			super(truststore);

			// Use the platform's default trust managers
			sslContext.init(null, null, null);
		}

		/**
		 * Layered form: wraps an already connected socket, such as one opened through a proxy, in
		 * TLS for the given host and port.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
	
	/**
	 * Device-based login: logintype 1 with a huanid as loginput, an empty password, hold and
	 * auto-login flags at 1, and the caller's dnum and didtoken as the device.
	 */
	public Map<String, String> HttpPostDataTCLLogin(String huanid,String dnum,String didtoken) throws JSONException,
	ClientProtocolException, IOException {
		Map<String, String> loginData =new HashMap<String,String>();
		HttpClient httpClient = getNewHttpClient();
		String url = MyConstant.mUserURL;
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-Type", "application/json;charset=utf-8");

		JSONObject user = null;
		JSONObject device = null;
		JSONObject object = new JSONObject();
		object.put("action", "UserLoginMT");

		device = new JSONObject();
		device.put("dnum", dnum);
		device.put("didtoken", didtoken);

		user = new JSONObject();
		user.put("logintype", 1);
		user.put("loginput", huanid);
		user.put("pwd", "");
		user.put("holdhuanid", 1);
		user.put("holdpwd", 1);
		user.put("autologin", 1);
		user.put("loginstatus", 1);
		
		object.put("device",device);
		object.put("user",user);
		// Uses the same default charset as HttpPostDataGetUserInfo, not UTF-8.
		httpPost.setEntity(new StringEntity(object.toString()));
		
		HttpResponse response = httpClient.execute(httpPost);
		int status = response.getStatusLine().getStatusCode();
		// Same result keys and "0" placeholders as HttpPostDataLogin.
		String usertoken = "0";
		String hid = "0";
		if (status == HttpStatus.SC_OK) {
			String rev = EntityUtils.toString(response.getEntity());
			JSONObject jsonObject = new JSONObject(rev);
			String code = jsonObject.getJSONObject("error").getString("code");
			String info = jsonObject.getJSONObject("error").getString("info");
			if (Integer.parseInt(code) == 0) {
				usertoken = jsonObject.getJSONObject("user").getString("token");
				hid = jsonObject.getJSONObject("user").getString("huanid");
			}
			loginData.put("code", code);
			loginData.put("info", info);
			loginData.put("token", usertoken);
			loginData.put("huanid", hid);
			Log.i("xiaox","Login Success code: "+code+" info: "+info+" huanid: "+hid);
		} 
		return loginData;
	}
}
