/*
 * Exposes user-record and device-query actions to the page through Cordova. User actions go
 * straight to DBHelper, and query_user also copies the stored huanid into EPG.huanid, which
 * SetupAlarmPlugin folds into its reminder ids. getDeviceInfo uses the shared EPG.myCmdSocket: it
 * connects to the discovered device if needed, sends a request, and races a background read
 * against an eight-second timer to answer the page.
 */
package com.ralsadex.tvSecretary.user;

import android.content.ContentValues;
import android.util.Log;

import com.ralsadex.epg.common.DBHelper;
import com.ralsadex.searchDevice.SearchDeviceService;
import com.ralsadex.tvAssist.EPG;
import com.ralsadex.tvAssist.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoPlugin extends CordovaPlugin {
	
	DBHelper userhelper = null;
	
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean ret = false;
		Log.i("tvsecretary","execute");
		if(userhelper==null){
			userhelper=new DBHelper(EPG.context);
		}
		if (action.equals("insert_user")) {
				ret = true;
				insert_user(args,callbackContext);
		} else if  (action.equals("update_user")) {
				ret = true;
				update_user(args,callbackContext);			
		} else if  (action.equals("query_user")) {
			ret = true;
			query_user(callbackContext);
			
		}else if  (action.equals("getDeviceInfo")) {
			ret = true;
			getDeviceInfo(callbackContext);
			
		}
		
		return ret;
	}
	/**
	 * Positional arguments are name, pwd, mail, huanid, token; a missing index throws
	 * JSONException before anything is inserted.
	 */
	public void insert_user(JSONArray args,CallbackContext callbackContext) throws JSONException{
		ContentValues cv = new ContentValues();
		cv.put("name", args.getString(0));
		cv.put("pwd", args.getString(1));
		cv.put("mail",args.getString(2));
		cv.put("huanid",args.getString(3));
		cv.put("token", args.getString(4));
		userhelper.insert_user(cv);
		callbackContext.success();
	}
	/**
	 * args is not read; DBHelper.update_user takes no values.
	 */
	public void update_user(JSONArray args,CallbackContext callbackContext) throws JSONException{
		userhelper.update_user();
		callbackContext.success();
	}
	
	public void query_user(CallbackContext callbackContext) throws JSONException{		
		JSONObject json_UserInfo = userhelper.query_user();
		// EPG.huanid keeps its previous value when no user row comes back, and the null is still
		// sent as success.
		if(json_UserInfo!=null){
		EPG.huanid = json_UserInfo.getString("huanid");
		}
		callbackContext.success(json_UserInfo);
	}
	
	public void getDeviceInfo(final CallbackContext callbackContext){
		
		// Without a device UUID from SearchDeviceService the call ends here with the disconnect
		// message.
		if(SearchDeviceService.GetDeviceUuidID()==null){
			callbackContext.error(EPG.context.getString(R.string.disconnect_text));
		}else{
			if(EPG.myCmdSocket.isConnectToServced()==false)
			{
				try {
					// Connects to the discovered device's IP on port 9342; on failure the socket
					// is disconnected and the method returns before any request is sent.
					EPG.myCmdSocket.connectToServce(SearchDeviceService.GetDeviceIpAddr(), 9342);
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("tvsecretary","tvsecretary--e="+e);
					callbackContext.error(EPG.context.getString(R.string.connect_error));
					try {
						EPG.myCmdSocket.disConnectToServce();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					return;
				}
			}
			Log.i("tvsecretary","send msg to get huanid");

			EPG.myCmdSocket.sendMsgGetDeviceInfo();
			Log.i("tvsecretary","userinfoplugin--getdeviceinfo--000");
			// Whatever the TV answers stops the timer, so the page gets one reply, and the timer ends.
			final Timer timer=new Timer();
			TimerTask timertask = new TimerTask() {
				
				@Override
				public void run() {
						 timer.cancel();
						 callbackContext.error(EPG.context.getString(R.string.forbid_logon_tv));

				}
			};
			// 1000*8 is 8000 ms; if that elapses first, the task reports forbid_logon_tv.
			timer.schedule(timertask, 1000*8);	
			// ReceiveMsg runs on its own thread so getDeviceInfo returns without waiting for the
			// TV; only a non-null reply is passed to success.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						JSONObject jsonObject = EPG.myCmdSocket.ReceiveMsg();
						Log.i("tvsecretary","@@@@@@@@@@@@@@@@@%%%%%%%%%");
						if(jsonObject != null){
							Log.i("tvsecretary","jsonObject!=null");
							callbackContext.success(jsonObject);
						}
						Log.i("tvsecretary","nullnullnull");
					}catch (JSONException e) {
						Log.i("tvsecretary","000000-getDeviceInfo--e="+e);
						e.printStackTrace();
						callbackContext.error(EPG.context.getString(R.string.forbid_logon_tv));
					} catch (IOException e) {
						e.printStackTrace();
						callbackContext.error(EPG.context.getString(R.string.ReceiveMsgError)+e);
					} catch (ClassNotFoundException e) {
						Log.i("tvsecretary","222222-getDeviceInfo--e="+e);
						e.printStackTrace();
						callbackContext.error(EPG.context.getString(R.string.ReceiveMsgError)+e);
					} finally {
						timer.cancel();
					}

				}
			}).start();

			
		}
			

	}
}
