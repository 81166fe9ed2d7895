/*
 * Bridges JavaScript calls from a Cordova web view to native account and Weibo sharing code. It
 * covers three kinds of work: account login or registration through JsonUtil HTTP calls, with the
 * user record kept in UserInfoManager; Weibo OAuth token checks, storage and clearing through
 * static EPG helpers; and status posts through StatusesAPI. When no valid Weibo token exists,
 * authorizeSina and postWeibo answer with an authorization URL from prepareURL. The redirect URL
 * that results is then passed to sendToken or sendTokenwithContent, which parse and save the
 * token. Besides EPG's stored token and EPG.huanid, the handlers share the accessToken field,
 * which several of them rebuild from EPG on each call.
 */
package com.ralsadex.tvSecretary.user;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ralsadex.tvAssist.EPG;
import com.ralsadex.tvSecretary.share.Oauth2AccessToken;
import com.ralsadex.tvSecretary.share.RequestListener;
import com.ralsadex.tvSecretary.share.StatusesAPI;
import com.ralsadex.tvSecretary.share.Utility;
import com.ralsadex.tvSecretary.share.WeiboException;
import com.ralsadex.tvSecretary.share.WeiboParameters;

import java.io.IOException;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each handler replies exactly once through the CallbackContext it is given. statusUpdate and
 * uploadUrlText are the exception: they reply later, from inside the Weibo request listener.
 */
public class MyPlugin extends CordovaPlugin { 
	 private String tag = "MyPlugin";
	 private JsonUtil jsonUtil = new JsonUtil();
	 String result="";
	 PluginResult pluginResult = null;
	 /**
	  * Local store for the signed-in user record; login and loginTV write it, getuserInfo reads it
	  * and exitLogin updates it.
	  */
	 UserInfoManager userManager = new UserInfoManager();
	 /**
	  * Rebuilt from EPG's stored token values by authorizeSina, checkAuthorizeSina and postWeibo,
	  * and from a parsed redirect URL by sendTokenwithContent.
	  */
	 public Oauth2AccessToken accessToken = null;
	 public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException { 
	     boolean isLegalAction = false; 
	     if (action.equals("register")) {
	    	 String mail = data.getString(0);
	    	 String pwd = data.getString(1);
	    	 String name = data.getString(2);
	    	 Log.i(tag, "register-request: "+mail + " " + name );
	    	 register(mail,pwd,name,callbackContext);
	    	 isLegalAction = true;
	     }else if (action.equals("login")) {
	    	 String mail = data.getString(0);
	    	 String pwd = data.getString(1);
	    	 login(mail,pwd,callbackContext);
	    	 Log.i(tag, "login-request: "+mail );
	    	 isLegalAction = true;
	     }else if (action.equals("getUserInfo")) {
	        	getuserInfo(callbackContext);
	        	isLegalAction = true;
	     }else if (action.equals("checkAuthorizeSina")) {
	        	checkAuthorizeSina(callbackContext);
	        	isLegalAction = true;
	     }else if (action.equals("authorizeSina")) {
	        	authorizeSina(callbackContext);
	        	isLegalAction = true;
	     }else if (action.equals("sendToken")) {
		    	 String url = data.getString(0);
		    	 Log.i("xiaox", "response received" );
		    	 sendToken(url,callbackContext);
		    	 isLegalAction = true;
	     } else if (action.equals("cancelAuthorizeSina")) {
		    	 cancelAuthorizeSina(callbackContext);
		    	 isLegalAction = true;
	     } else if (action.equals("postWeibo")) {
	    	 String content = data.getString(0);
	    	 String pname = data.getString(1);
	    	 String imgurl = data.getString(2);
	    	 Log.i("xiaox", "content: "+content );
	    	 postWeibo(content,pname,imgurl,callbackContext);
	    	 isLegalAction = true;
	     } else if (action.equals("exitLogin")) {
	    	 exitLogin(callbackContext);
	    	 isLegalAction = true;
	     } else if (action.equals("sendTokenwithContent")) {
	    	 String content = data.getString(0);
	    	 String url = data.getString(1);
	    	 String pname = data.getString(2);
	    	 String imgurl = data.getString(3);
	    	 sendTokenwithContent(content,url,pname,imgurl,callbackContext);
	    	 isLegalAction = true;
	     }else if (action.equals("loginTV")) {
	    	 String huanid = data.getString(0);
	    	 String dnum = data.getString(1);
	    	 String didtoken = data.getString(2);
	    	
	    	 loginTV(huanid,dnum,didtoken,callbackContext);
	    	 isLegalAction = true;
	     }else if (action.equals("getSDKVersion")) {
	    	
	    	 getSDKVersion(callbackContext);
	    	 isLegalAction = true;
	     }else if (action.equals("getPkgVersion")) {
	    	
	    	 getPkgVersion(callbackContext);
	    	 isLegalAction = true;
	     }else { 
	         isLegalAction = false; 
	     } 
	     return isLegalAction; 
	 } 
	 
	 
	private void getPkgVersion(CallbackContext callbackContext) {
		// Replies with EPG.version exactly as stored.
		callbackContext.success(EPG.version);
	}
	private void getSDKVersion(CallbackContext callbackContext) {
		String version=""; 
		try{ 
		   
		 // Build.VERSION.SDK is the API level as a string. If reading it throws, the reply is the
		 // empty string set above.
		 version =Build.VERSION.SDK; 
		}catch(Exception e){ 
		 e.printStackTrace(); 
		} 
		Log.i("xiaox", Build.MODEL + "," + version +"," + Build.VERSION.RELEASE);
		callbackContext.success(version);
	}
	/**
	 * Performs a two-step login. The first call returns a map whose "code" parses to 0 on success,
	 * together with huanid and token. Those two values are then used to fetch the user's profile.
	 * Only if both calls report code 0 is the user record stored.
	 */
	private void loginTV(String huanid, String dnum, String didtoken, CallbackContext callbackContext) {
		
		JSONObject jsono = new JSONObject();
		try {
						
				Map<String,String> loginData = jsonUtil.HttpPostDataTCLLogin(huanid,dnum,didtoken);
				
				
				if(Integer.parseInt(loginData.get("code")) == 0){
					Map<String,String> userData = jsonUtil.HttpPostDataGetUserInfo(loginData.get("huanid"),loginData.get("token"));
					if(Integer.parseInt(userData.get("code")) == 0){
						
						
						
						jsono.put("huanid", loginData.get("huanid"));
						jsono.put("token", loginData.get("token"));
						jsono.put("name", userData.get("name"));
						// This path supplies no mail or password, so empty strings fill those
						// fields of the stored record.
						jsono.put("mail","");
						jsono.put("pwd", "");
						// Set before insert_user, so EPG.huanid already points at the new user
						// even if the insert has side effects that read it.
						EPG.huanid = loginData.get("huanid");
						userManager.insert_user(jsono);
						Log.i("xiaox", "插入数据库成功");
						callbackContext.success("插入数据库成功");
					}else{
						callbackContext.error("获取用户信息出错");
					}
					
				}else{
					
					// A non-zero code is reported with the server's "info" text as the error
					// message.
					callbackContext.error(loginData.get("info"));
				}
				
			
		
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			} catch (JSONException e) {
				
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			} catch (IOException e) {
				
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			}
		
		
		
	}


	/**
	 * Finishes authorization and posts in one call: the content, program name and image URL that
	 * postWeibo returned are passed back here with the OAuth redirect URL. The image URL is not
	 * used when posting.
	 */
	private void sendTokenwithContent(String content, String url,
			String pname, String imgurl, CallbackContext callbackContext) {
		// Utility.parseUrl turns the redirect URL's parameters into a Bundle. A key that is absent
		// reads as null, which is how success is detected below.
		Bundle values = Utility.parseUrl(url);
	    JSONObject jsono = new JSONObject();
	    String error = values.getString("error");
		String error_code = values.getString("error_code");
		String token = values.getString("access_token");
		String expire = values.getString("expires_in");
		String refreshToken = values.getString("refresh_token");
	    if (error == null && error_code == null) {
	    	accessToken = new Oauth2AccessToken();
	    	accessToken.setToken(token);
	    	accessToken.setExpiresIn(expire);
	    	accessToken.setRefreshToken(refreshToken);
		    // The token is saved through EPG before posting, so later postWeibo or
		    // checkAuthorizeSina calls find it. SaveToken's result is ignored here.
		    EPG.SaveToken(token,expire,refreshToken);
		    statusUpdate("我正在用TCL电视秘书观看《"+pname+"》:"+content, accessToken, callbackContext); 
		   
	    } else {
	    	try {
				// The failure reply is a JSON object with an "info" field, unlike sendToken, which
				// replies with a plain string.
				jsono.put("info", "微博登录失败 :" + error);
				callbackContext.error(jsono);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	}


	private void exitLogin(CallbackContext callbackContext) {
		
		// Updates the stored user record first, then closes EPG's command socket. A socket
		// IOException is only logged, and success is still reported.
		userManager.update_user();
		try {
			EPG.myCmdSocket.disConnectToServce();
		} catch (IOException e) {
		
			e.printStackTrace();
		}
		callbackContext.success("退出登录");
		
	}


	/**
	 * Posts straight away when EPG holds a usable token. Otherwise it replies success with state
	 * "off", an authorization sendUrl and the original content, so the caller can authorize and
	 * then hand the content to sendTokenwithContent.
	 */
	private void postWeibo(final String content, String pname, final String imgurl, CallbackContext callbackContext) {
		JSONObject jsono = new JSONObject();
		Map<String,String> tokenInfo = EPG.GetToken();
	    if (tokenInfo.get("token")==null || tokenInfo.get("token")=="") {
	    	try {
				jsono.put("sendUrl", prepareURL());
				jsono.put("content", content);
				jsono.put("state", "off");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    callbackContext.success(jsono);
	    }else{
		    
		    // The token is rebuilt from EPG's stored strings each time rather than reusing the
		    // field, so a token saved by sendToken is always picked up.
		    accessToken = new Oauth2AccessToken();
	    	accessToken.setToken(tokenInfo.get("token"));
	    	accessToken.setExpiresIn((tokenInfo.get("expire")));
	    	accessToken.setRefreshToken(tokenInfo.get("refreshToken"));
	    	// Only a token that Oauth2AccessToken reports as valid is used. An expired one takes
	    	// the same "off" path as a missing one.
	    	if(accessToken.isSessionValid()){
	    		statusUpdate("我正在用TCL电视秘书观看《"+pname+"》:"+content, accessToken, callbackContext);
	    	}else{
	    		
	    		try {
					jsono.put("sendUrl", prepareURL());
					jsono.put("content", content);
					jsono.put("state", "off");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    		callbackContext.success(jsono);
	    	}
	    
	    }
		
		
		
	}
	
	/**
	 * Sends the status asynchronously; the reply comes from the listener callbacks below, not from
	 * this method. Inside the anonymous listener, callbackContext resolves to the
	 * myRequestListener field set by its constructor. jsono is shared by all three callbacks.
	 */
	private void statusUpdate(String content,Oauth2AccessToken accessToken,CallbackContext callbackContext) {
		StatusesAPI status = new StatusesAPI(accessToken);
		JSONObject jsono = new JSONObject();
		status.update(content,"","",new myRequestListener(callbackContext){
			@Override 
			public void onComplete(String response) {
				try {
				
						// The reply carries state "success" plus the raw response body from the
						// Weibo API.
						jsono.put("state", "success");
						jsono.put("response", response);
					
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				}
				Log.i("xiaox", "postWeibo Success: "+response);
				callbackContext.success(jsono);
			}
		
			@Override 
			public void onIOException(IOException e) {
				
				try {
				
						// Network failures get state "NotFoundException" and the exception message
						// under "info".
						jsono.put("state", "NotFoundException");
						jsono.put("info", e.getMessage());
				
						callbackContext.error(jsono);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				Log.i("xiaox", "postWeibo Exception: "+e.getMessage());
			}
			
			@Override 
			public void onError(WeiboException e) {  
				
				try {
					jsono.put("info", e.getMessage());
					// the numeric error code follows the first comma, after the colon
					String error = e.getMessage().split(",")[1].split(":")[1];
					
					// For example, "error:x,error_code:21327" splits at the first comma to
					// "error_code:21327" and then at the colon to "21327". Codes 21327 and 21321
					// map to states "OverTime" and "UseRestriction", each with a fresh sendUrl so
					// the user can authorize again. Any other code yields "NotFoundError" with no
					// URL.
					if(Integer.parseInt(error)==21327){
						jsono.put("state", "OverTime");
						jsono.put("sendUrl", prepareURL());
						
						callbackContext.error(jsono);
					}else if(Integer.parseInt(error)==21321){
						jsono.put("state", "UseRestriction");
						jsono.put("sendUrl", prepareURL());
						
						callbackContext.error(jsono);
					}else{
						jsono.put("state", "NotFoundError");
						
						
						callbackContext.error(jsono);
					}	
				} catch (JSONException e1) {
					e1.printStackTrace();
				}  
				Log.i("xiaox", "postWeibo Error: "+e.getMessage());
				
			}
		});
	}
	
	
	/**
	 * A base listener with empty callbacks that only holds the CallbackContext. statusUpdate and
	 * uploadUrlText subclass it anonymously and override every callback.
	 */
	class myRequestListener implements RequestListener {
		CallbackContext callbackContext;
		myRequestListener(CallbackContext callbackContext_in){
			callbackContext =callbackContext_in;
			
		}
		
		@Override 
		public void onComplete(String response) {
		}
	
		@Override 
		public void onIOException(IOException e) {
		}
		
		@Override 
		public void onError(WeiboException e) {  
		}
	}
	/**
	 * Works like statusUpdate but posts the text together with an image URL. Its failures reply
	 * with the bare exception message rather than a state object.
	 */
	private void uploadUrlText( String content,String imgurl,Oauth2AccessToken accessToken,CallbackContext callbackContext) {
		StatusesAPI status = new StatusesAPI(accessToken);
		JSONObject jsono = new JSONObject();
		status.uploadUrlText(content,imgurl,"","",new myRequestListener(callbackContext){
			@Override 
			public void onComplete(String response) {
				try {
				
						jsono.put("state", "success");
						jsono.put("response", response);
					
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				}
				Log.i("xiaox", "postWeibo Success: "+response);
				callbackContext.success(jsono);
			}
		
			@Override 
			public void onIOException(IOException e) {
				
				try {
					jsono.put("info", e.getMessage());
				} catch (JSONException e1) {
					e1.printStackTrace();
					callbackContext.error(e1.getMessage());
				}
				Log.i("xiaox", "postWeibo Exception: "+e.getMessage());
				callbackContext.error(e.getMessage());
			}
			
			
		
			
			@Override 
			public void onError(WeiboException e) {  
				
				try {
					jsono.put("info", e.getMessage());
				} catch (JSONException e1) {
					e1.printStackTrace();
					callbackContext.error(e1.getMessage());
				}
				Log.i("xiaox", "postWeibo Error: "+e.getMessage());
				callbackContext.error(e.getMessage());
				
				
				
			}
		});
	}
	
	

	private void cancelAuthorizeSina(CallbackContext callbackContext) {
		// Clears EPG's stored token, so later checks report "off" until sendToken saves a new one.
		EPG.setTokenNull();
		callbackContext.success("取消授权成功");
		
	}
	

	/**
	 * Saves a token taken from the OAuth redirect URL without posting anything. An "error" or
	 * "error_code" parameter in the URL, or a false result from EPG.SaveToken, ends in an error
	 * reply.
	 */
	private void sendToken(String url, CallbackContext callbackContext) {
		Bundle values = Utility.parseUrl(url);
		String error = values.getString("error");
		String error_code = values.getString("error_code");
		String token = values.getString("access_token");
		String expire = values.getString("expires_in");
		String refreshToken = values.getString("refresh_token");
		if (error == null && error_code == null) {
			if(EPG.SaveToken(token,expire,refreshToken)){
				callbackContext.success("微博登录成功");
			}else{
				callbackContext.error("微博登录失败 :"+ "插入数据出错");
			}
		    
		} else {
		    	callbackContext.error("微博登录失败 :"+ error);
		 }

	       
	}

	
	/**
	 * Replies {"state":"on"} when a stored token is valid. A missing, empty or invalid token gets
	 * {"state":"off"} plus a sendUrl to open for authorization. Both cases are success replies;
	 * only a JSONException produces an error.
	 */
	private void authorizeSina(CallbackContext callbackContext) {
		JSONObject jsono = new JSONObject();
		Map<String,String> tokenInfo = EPG.GetToken();
		Log.i("xiaox", "EPG.GetToken() : "+ (tokenInfo.get("token") != null) );
		try {
			if (tokenInfo.get("token")!=null && tokenInfo.get("token")!= "") {
				accessToken = new Oauth2AccessToken();
				accessToken.setToken(tokenInfo.get("token"));
				accessToken.setExpiresIn(tokenInfo.get("expire"));
				accessToken.setRefreshToken(tokenInfo.get("refreshToken"));
				if (accessToken.isSessionValid()) {
					jsono.put("state", "on");
					callbackContext.success(jsono);
				} else {

					jsono.put("sendUrl", prepareURL());
					jsono.put("state", "off");
					callbackContext.success(jsono);
				}

			} else if (tokenInfo.get("token")!=null && tokenInfo.get("token")!= "") {

				jsono.put("error", "error");
				callbackContext.error("error");

			} else {
				jsono.put("sendUrl", prepareURL());
		    	jsono.put("state", "off");
				callbackContext.success(jsono);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}
	
    /**
     * Uses the same token checks as authorizeSina but never builds an authorization URL; it only
     * reports "on" or "off".
     */
    private void checkAuthorizeSina(CallbackContext callbackContext) {
    	JSONObject jsono = new JSONObject();
    	Map<String,String> tokenInfo = EPG.GetToken();
    	if (tokenInfo.get("token")!=null && tokenInfo.get("token")!= "") {
    		accessToken = new Oauth2AccessToken();
    		accessToken.setToken(tokenInfo.get("token"));
    		accessToken.setExpiresIn((tokenInfo.get("expire")));
    		accessToken.setRefreshToken(tokenInfo.get("refreshToken"));
    		try {
				if(accessToken.isSessionValid()){
					jsono.put("state", "on");
					callbackContext.success(jsono);
				}else{
					jsono.put("state", "off");
					callbackContext.success(jsono);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			}
    	}else if(tokenInfo.get("token")!=null && tokenInfo.get("token")!= ""){
    	
    		try {
				jsono.put("error", "error");
				callbackContext.success(jsono);
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			}
    	}else{
    		try {
				jsono.put("state", "off");
				callbackContext.success(jsono);
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			}
    	}
		
	}

	/**
	 * query_user yields null when no user is stored, which is reported as an error. When a user is
	 * found, EPG.huanid is restored from the record so later calls know the current user.
	 */
	private void getuserInfo(CallbackContext callbackContext) {
		
		
		try {
			JSONObject jsono = userManager.query_user();
			if(jsono!=null){
				EPG.huanid = jsono.getString("huanid");
				callbackContext.success(jsono);
			}else{
			
				
				callbackContext.error("获取用户null");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}

	}

	/**
	 * Uses the same two-step flow as loginTV. Here the request sends the mail and password, and
	 * both are kept in the stored record next to huanid, token and name.
	 */
	private void login(String mail, String pwd, CallbackContext callbackContext) {
		JSONObject jsono = new JSONObject();
		
		try {
						
				Map<String,String> loginData = jsonUtil.HttpPostDataLogin(mail,pwd);
				
				
				if(Integer.parseInt(loginData.get("code")) == 0){
					Map<String,String> userData = jsonUtil.HttpPostDataGetUserInfo(loginData.get("huanid"),loginData.get("token"));
					if(Integer.parseInt(userData.get("code")) == 0){
						
						
						
						jsono.put("huanid", loginData.get("huanid"));
						jsono.put("token", loginData.get("token"));
						jsono.put("name", userData.get("name"));
						jsono.put("mail",mail);
						jsono.put("pwd", pwd);
						EPG.huanid = loginData.get("huanid");
						userManager.insert_user(jsono);
						Log.i("xiaox", "插入数据库成功");
						callbackContext.success("插入数据库成功");
					}else{
						callbackContext.error("获取用户信息出错");
					}
					
				}else{
					
					callbackContext.error(loginData.get("info"));
				}
				
			
		
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			} catch (JSONException e) {
				
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			} catch (IOException e) {
				
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			}
		
	}

	/**
	 * On code 0, replies with the mail and password that were just registered. A non-zero code
	 * replies with the server's "info" text, while HTTP and I/O failures reply with fixed
	 * messages.
	 */
	private void register(String mail, String pwd,String name, CallbackContext callbackContext) {
		JSONObject jsono = new JSONObject();
		try {
			
				Map<String,String> registerData = jsonUtil.HttpPostDataRegister(mail,name,pwd);
				if(Integer.parseInt(registerData.get("code")) == 0){
					
					jsono.put("mail", mail);
					jsono.put("pwd", pwd);
					callbackContext.success(jsono);
				}else{
					
					callbackContext.error(registerData.get("info"));
				}
				
			
		
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				callbackContext.error("HTTP协议出错");
			}catch (IOException e) {
				e.printStackTrace();
				callbackContext.error("IO出错");
			} catch (JSONException e) {
				
				e.printStackTrace();
				
			}
		
		
	}
	
	

/**
 * Builds the Weibo OAuth2 authorize URL. response_type "token" asks the server to return the
 * access token directly in the redirect to CALLBACK_URL. That redirect URL is what sendToken and
 * sendTokenwithContent parse. The display "mobile" parameter requests the mobile login page.
 */
public String prepareURL() {
		
		
		
		String URL_OAUTH2_ACCESS_AUTHORIZE= "https://open.weibo.cn/oauth2/authorize";
		String CALLBACK_URL = "http://www.sina.com";
		String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
		WeiboParameters requestParams = new WeiboParameters();
		requestParams.add("client_id", CONSUMER_KEY);
        requestParams.add("response_type", "token");
        requestParams.add("redirect_uri", CALLBACK_URL);
        requestParams.add("display", "mobile");
		// Utility.encodeUrl turns the four parameters into the query string that follows the "?".
		String url = URL_OAUTH2_ACCESS_AUTHORIZE + "?" + Utility.encodeUrl(requestParams);
		
		return url;
        
	}
}
