/*
 * Wraps DBHelper's user table for Java callers in this package, taking user fields from a keyed
 * JSONObject rather than the positional array UserInfoPlugin uses.
 */
package com.ralsadex.tvSecretary.user;

import android.content.ContentValues;

import com.ralsadex.epg.common.DBHelper;
import com.ralsadex.tvAssist.EPG;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoManager {
	DBHelper userhelper = null;
	
	UserInfoManager(){
		if(userhelper==null){
			userhelper = new DBHelper(EPG.context);
		}
	}
	/**
	 * Every key must be present: getString throws JSONException before the row is inserted.
	 */
	public void insert_user(JSONObject args) throws JSONException{
		ContentValues cv = new ContentValues();
		cv.put("name", args.getString("name"));
		cv.put("pwd", args.getString("pwd"));
		cv.put("mail",args.getString("mail"));
		cv.put("huanid",args.getString("huanid"));
		cv.put("token", args.getString("token"));
		userhelper.insert_user(cv);
	}
	public void update_user(){
		userhelper.update_user();
	}
	
	public JSONObject query_user() throws JSONException{		
		JSONObject json_UserInfo = userhelper.query_user();
		return json_UserInfo;
	}
}
