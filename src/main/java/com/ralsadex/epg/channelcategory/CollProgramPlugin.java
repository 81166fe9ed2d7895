/*
 * Handles favourite programmes through the newer CordovaPlugin API, replying through
 * CallbackContext. It saves, checks, deletes and lists rows keyed by programme id, time string and
 * huanid, the same key format the booking plugin uses, and it sets no reminders. Here too iflogon
 * must set EPG.huanid before the other actions build keys, and the database helper is created
 * lazily on the first call.
 */
package com.ralsadex.epg.channelcategory;

import android.content.ContentValues;
import android.util.Log;

import com.ralsadex.epg.common.DBHelper;
import com.ralsadex.tvAssist.EPG;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollProgramPlugin extends CordovaPlugin {
	private static final String TBL_COLL = "CollTbl";
	
	DBHelper helper = null;

	/**
	 * Returns true for a known action and false otherwise, which Cordova treats as an invalid
	 * action. JSONExceptions propagate to the caller.
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
	        throws JSONException {
		boolean result = false;
		Log.i("EpgPlugin", "execute");
		if (null == helper) {
			helper = new DBHelper(EPG.context);
		}
		if (action.equals("iflogon")) {
			result = true;
			iflogon(callbackContext);
		} else if (action.equals("collProgram")) {
			result = true;
			collProgram(args, callbackContext);
		} else if (action.equals("queryCollState")) {
			result = true;
			queryCollState(args, callbackContext);
		} else if (action.equals("cancelColl")) {
			result = true;
			cancelColl(args, callbackContext);
		} else if (action.equals("getDataSetByhuanid")) {
			result = true;
			getDataSetByhuanid(callbackContext);
		}
		return result;
	}

	/**
	 * A missing user or an empty token goes to the error callback. Otherwise the huanid is stored
	 * and success is sent with no payload.
	 */
	public void iflogon(CallbackContext callbackContext) throws JSONException {
		Log.i("EpgPlugin", "iflogon");
		JSONObject user = helper.query_user();
		if(user == null){
			Log.i("EpgPlugin", "no logon");
			callbackContext.error("no logon");
		}else{
			String token = (String)user.get("token");
			if(token.length()<1){
				callbackContext.error("no logon");
			}else{
				EPG.huanid = (String)user.get("huanid");
				Log.i("EpgPlugin", "huanid="+EPG.huanid);
                callbackContext.success();
			}
		}
	}

	/**
	 * The state is sent as a success message in both cases. Only the collState text differs.
	 */
	public void queryCollState(JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.i("EpgPlugin", "query");
		JSONObject msg = new JSONObject();
        if (!helper.findId(TBL_COLL,args.getString(0) + args.getString(1) + EPG.huanid)) {
        	Log.i("EpgPlugin", "no coll");
        	msg.put("collState", "no coll");
            callbackContext.success(msg);
        }else{
        	Log.i("EpgPlugin", "hascoll");
        	msg.put("collState", "hasbook");
            callbackContext.success(msg);
        }
	}
	
	/**
	 * Expected args: 0 programme id, 1 time, 2 name, 3 image URL, 4 episode.
	 */
	public void collProgram(JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.i("EpgPlugin", "huanid="+EPG.huanid);
		ContentValues values = new ContentValues();
		values.put("id", args.getString(0));
		Log.i("EpgPlugin","get-id"+ values.getAsString("id"));
		values.put("time", args.getString(1));
		values.put("name", args.getString(2));
		values.put("huanid", EPG.huanid);
		// Stored under the column name bookinfo, and holds the key that findId and delID match on.
		values.put("bookinfo", args.getString(0)+args.getString(1)+EPG.huanid);
		values.put("imageurl", args.getString(3));
		values.put("episode", args.getString(4));
		helper.insert(TBL_COLL, values);
		callbackContext.success();
	}
	
	/**
	 * The result of delID is not checked, so success is reported even when no row matched.
	 */
	public void cancelColl(JSONArray args, CallbackContext callbackContext) throws JSONException {
		helper.delID(TBL_COLL, args.getString(0) + args.getString(1) + EPG.huanid);
		callbackContext.success();
	}
	
	/**
	 * Lists every favourite for the current huanid.
	 */
	public void getDataSetByhuanid(CallbackContext callbackContext) throws JSONException {
    	JSONArray result_obj = helper.getCollDataset(TBL_COLL, EPG.huanid);
        callbackContext.success(result_obj);
	}
}
