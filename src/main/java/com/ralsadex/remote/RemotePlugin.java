/*
 * Cordova plugin that turns JavaScript actions into commands sent through EPG.myCmdSocket to the
 * device found by SearchDeviceService. execute dispatches three action names, each reading its
 * first JSON argument. Every sender follows the same steps: report the disconnect message when no
 * device UUID is known, connect to the device address on port 9342 if not connected, send the
 * command, then report success or close the socket and report failure. Every error message is a
 * string resource read through EPG.context.
 */
package com.ralsadex.remote;

import android.util.Log;

import com.ralsadex.multiscreen.util.Constant.TRKEYCODE;
import com.ralsadex.searchDevice.SearchDeviceService;
import com.ralsadex.tvAssist.EPG;
import com.ralsadex.tvAssist.R;

import java.io.IOException;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RemotePlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {

		// Stays false for an unknown action name, which tells Cordova the action was not found.
		boolean handled = false;
		Log.i("remotedev", "execute");
		if (action.equals("setKeyActionDown")) {
			// getString(0) throws JSONException when the argument is missing, and that exception
			// leaves execute.
			String keyName = data.getString(0);
			setKeyActionDown(keyName,callbackContext);
			handled = true;
		} else if(action.equals("one_key_send")){
			String channelName = data.getString(0);
			one_key_send(channelName, callbackContext);
			handled = true;
		} else if(action.equals("PlayVideo")){
			String url = data.getString(0);
			PlayVideo(url, callbackContext); 
			handled = true;
		}

		return handled;
	}

	private void PlayVideo(String url, CallbackContext callbackContext){
		String deviceUdnID = SearchDeviceService.GetDeviceUuidID();
		// No known device UUID means no device is selected, so nothing is sent.
		if(deviceUdnID == null){
			callbackContext.error(EPG.context.getString(R.string.disconnect_text));
		}
		else{
			if(EPG.myCmdSocket.isConnectToServced() == false){
				try {
					EPG.myCmdSocket.connectToServce(SearchDeviceService.GetDeviceIpAddr(), 9342);
				} catch (IOException e1) {
					try {
						// The socket is closed after a failed connect so it is not left half open,
						// then the failure is reported and the send is skipped.
						EPG.myCmdSocket.disConnectToServce();
					} catch (IOException e) {
						e.printStackTrace();
					}
					callbackContext.error(EPG.context.getString(R.string.connect_fail));
					return;
				} 
			}
			// The returned boolean decides the callback; on false the connection is closed before
			// the error is reported.
			boolean setKeyResult = EPG.myCmdSocket.PlayVideo(url);
			if(setKeyResult){		
				callbackContext.success();
			} else {
				try {
					EPG.myCmdSocket.disConnectToServce();
				} catch (IOException e) {
					e.printStackTrace();
				}
				callbackContext.error(EPG.context.getString(R.string.connect_fail));
			}	
			Log.v("lyr", "url:"+url);
		}  
	}
	
	
	private void one_key_send(String channelName, CallbackContext callbackContext) { 
		String deviceUdnID = SearchDeviceService.GetDeviceUuidID();
		if(deviceUdnID == null){
			callbackContext.error(EPG.context.getString(R.string.disconnect_text));
		}
		else
		{
			if(EPG.myCmdSocket.isConnectToServced() == false){
				try {
					// The same fixed port 9342 is used by every sender in this class.
					EPG.myCmdSocket.connectToServce(SearchDeviceService.GetDeviceIpAddr(), 9342);
				} catch (IOException e1) {
					e1.printStackTrace();
					Log.i("remotedev","@@@@@@@@@@@@@@@e="+e1);
					try {
						EPG.myCmdSocket.disConnectToServce();
					} catch (IOException e) {
						e.printStackTrace();
					}
					callbackContext.error(EPG.context.getString(R.string.connect_fail)); 
					return;
				}
			}
			// Asks the device to tune to the given channel name; the result is handled exactly as
			// in PlayVideo.
			boolean setKeyResult = EPG.myCmdSocket.TuneChannel(channelName);
			if(setKeyResult){		
				callbackContext.success();
			} else {
				Log.i("remotedev","tunechannel--error");
				try {
					EPG.myCmdSocket.disConnectToServce();
				} catch (IOException e) {
					e.printStackTrace();
				}
				callbackContext.error(EPG.context.getString(R.string.connect_fail));
			}	
			Log.v("lyr", "channelName:"+channelName);
		}  
	}
	
	/**
	 * Only the key names listed here are mapped to TRKEYCODE values. Any other name sends nothing
	 * and never invokes callbackContext.
	 */
	private void setKeyActionDown(String keyName, CallbackContext callbackContext) throws JSONException {
		Log.i("remotedev","java setKeyActionDown");
		
		// Each branch passes the TRKEYCODE constant whose name equals the incoming string, so
		// matching is case sensitive.
		if(keyName.equals("TR_KEY_POWER")){
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_POWER,callbackContext);
		} else if(keyName.equals("TR_KEY_MUTE")){
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_MUTE,callbackContext);
		} else if(keyName.equals("TR_KEY_VOL_UP")){
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_VOL_UP,callbackContext);
		} else if(keyName.equals("TR_KEY_VOL_DOWN")){
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_VOL_DOWN,callbackContext);
		} 
		else if(keyName.equals("TR_KEY_CH_UP")){
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_CH_UP,callbackContext);
		} 
		else if( keyName.equals("TR_KEY_CH_DOWN")){	
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_CH_DOWN,callbackContext);
		} 
		else if(keyName.equals("TR_KEY_MAINMENU")){	
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_MAINMENU,callbackContext);
		} 
		else if(keyName.equals("TR_KEY_INFOWINDOW")){
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_INFOWINDOW,callbackContext);
		} 
		else if(keyName.equals("TR_KEY_BACK")){	
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_BACK,callbackContext);
		} 
		else if(keyName.equals("TR_KEY_OK")){	
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_OK,callbackContext);
		} 
		else if(keyName.equals("TR_KEY_LEFT")){	
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_LEFT,callbackContext);
		} 
		else if(keyName.equals("TR_KEY_UP")){	
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_UP,callbackContext);
		} 
		else if(keyName.equals("TR_KEY_RIGHT")){	
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_RIGHT,callbackContext);
		} 
		else if(keyName.equals("TR_KEY_DOWN")){	
			Log.i("remotedev","sendkey");
			setKeyActionDown(TRKEYCODE.TR_KEY_DOWN,callbackContext);
		}
	}

	/**
	 * Public overload that does the sending; unlike the other two senders, a failed connect here
	 * reports connect_error, not connect_fail.
	 */
	public void setKeyActionDown(TRKEYCODE keyCode, CallbackContext callbackContext) { 
		Log.i("remotedev","1111111111111111");
		String deviceUdnID = SearchDeviceService.GetDeviceUuidID();
		Log.i("remotedev","uuid="+deviceUdnID);
		if(deviceUdnID == null){
			callbackContext.error(EPG.context.getString(R.string.disconnect_text));
		}
		else{
			Log.i("remotedev","2222222222222222");
			if(EPG.myCmdSocket.isConnectToServced() == false){
				Log.i("remotedev","not connect");
				try {
					EPG.myCmdSocket.connectToServce(SearchDeviceService.GetDeviceIpAddr(), 9342);				
				} catch (IOException e1) {
					e1.printStackTrace();
					Log.i("remotedev","connect to server fail");
					try {
						EPG.myCmdSocket.disConnectToServce();
					} catch (IOException e) {
						e.printStackTrace();
					}
					callbackContext.error(EPG.context.getString(R.string.connect_error)); 							
					return;
				}
			}
			Log.i("remotedev","3333333333333333333");
			// A false result closes the connection and reports connect_fail; true calls success
			// with no payload.
			boolean setKeyResult = EPG.myCmdSocket.SendKey(keyCode);
			if(setKeyResult){		
				callbackContext.success();
			} else {
				try {
					EPG.myCmdSocket.disConnectToServce();
				} catch (IOException e) {
					e.printStackTrace();
				}
				callbackContext.error(EPG.context.getString(R.string.connect_fail));
			}
		}
	}

}
