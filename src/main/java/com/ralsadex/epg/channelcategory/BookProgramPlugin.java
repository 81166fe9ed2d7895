/*
 * Exposes booked TV programmes to the web layer through the older Cordova Plugin API: it saves
 * bookings, reports whether one exists, deletes them, lists them, and schedules or cancels alarm
 * reminders. Each booking is identified by the text of the programme id, its start time string and
 * the user's huanid joined together; the same text is stored in the table and hashed to make the
 * reminder id. EPG.huanid is a shared static that only iflogon sets, so iflogon must run before
 * the other actions build their keys. Data goes back to the caller through success callbacks,
 * separately from the result that execute returns.
 */
package com.ralsadex.epg.channelcategory;

import android.content.ContentValues;
import android.util.Log;

import com.ralsadex.epg.common.DBHelper;
import com.ralsadex.epg.common.ReminderSetting;
import com.ralsadex.tvAssist.EPG;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookProgramPlugin extends Plugin {
	/**
	 * Table that bookProgram, queryBookState, cancelBook and getDataSetByhuanid all read and
	 * write.
	 */
	private static final String TBL_BOOK = "BookTbl";
	
	/**
	 * Created on the first execute call, because EPG.context is used to build it.
	 */
	DBHelper helper = null;

	/**
	 * Dispatches by action name. Each handler sends its own data through this.success, so the
	 * returned result carries only the status with an empty message. An unknown action gives
	 * INVALID_ACTION, and a JSONException from any handler gives JSON_EXCEPTION.
	 */
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		String result = "";
		PluginResult pluginResult = null;
		Status status = PluginResult.Status.OK;
		Log.i("EpgPlugin", "execute-BookProgramPlugin");
		if(null == helper){
			helper = new DBHelper(EPG.context);
		}
		try {
			if (action.equals("iflogon")) {
				iflogon(callbackId);
			} else if (action.equals("bookProgram")) {
				bookProgram(args,callbackId);
			} else if (action.equals("queryBookState")) {
				queryBookState(args,callbackId);
			} else if (action.equals("cancelBook")) {
				cancelBook(args,callbackId);	
			} else if (action.equals("getDataSetByhuanid")) {
				getDataSetByhuanid(callbackId);
			} else if (action.equals("setReminder")) {
				setReminder(args);			
			} else if (action.equals("cancelReminder")) {
				cancelReminder(args);
			}else{
				status = PluginResult.Status.INVALID_ACTION;
			}
			pluginResult = new PluginResult(status, result);
		} catch (JSONException e) {
			pluginResult = new PluginResult(Status.JSON_EXCEPTION);
		}
		return pluginResult;
	}

	/**
	 * Reports "logon" only when a stored user exists and its token is non-empty. Both a missing
	 * user and an empty token report "no logon".
	 */
	public void iflogon(String callbackId) throws JSONException {
		Log.i("EpgPlugin", "iflogon");
		JSONObject msg = new JSONObject();
		JSONObject user = helper.query_user();
		if(user == null){
			msg.put("logonstate", "no logon");
            this.success(msg, callbackId);
		}else{
			String token =  (String)user.get("token");
			Log.i("EpgPlugin", "token read");
			if(token.length()<1){
				Log.i("EpgPlugin", "token==null");
				msg.put("logonstate", "no logon");
                this.success(msg, callbackId);
			}else{
				// Sets the shared huanid that every later booking key and reminder id is built
				// from.
				EPG.huanid = (String)user.get("huanid");
				Log.i("EpgPlugin", "huanid="+EPG.huanid);
				msg.put("logonstate", "logon");
                this.success(msg, callbackId);
			}
		}
	}

	/**
	 * args[0] and args[1] form the key with huanid. args[2] is echoed back as bookindex so the
	 * page can match the reply to the item it asked about.
	 */
	public void queryBookState(JSONArray args, String callbackId) throws JSONException {
		Log.i("EpgPlugin", "query");
		JSONObject msg = new JSONObject();
        if (!helper.findId(TBL_BOOK,args.getString(0) + args.getString(1) + EPG.huanid)) {
        	Log.i("EpgPlugin", "no book");
        	msg.put("bookState", "no book");
        	msg.put("bookindex", args.getString(2));
            this.success(msg, callbackId);
        }else{
        	Log.i("EpgPlugin", "hasbook");
        	msg.put("bookState", "hasbook");
        	msg.put("bookindex", args.getString(2));
            this.success(msg, callbackId);
        }
	}
	
	/**
	 * Expected args: 0 programme id, 1 start time as "date time", 2 title, 3 name, 4 image URL, 5
	 * channel code.
	 */
	public void bookProgram(JSONArray args, String callbackId) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d HH:mm");
		Log.i("EpgPlugin", "huanid="+EPG.huanid);
		ContentValues values = new ContentValues();
		values.put("id", args.getString(0));
		Log.i("EpgPlugin","get-id"+ values.getAsString("id"));
		values.put("time", args.getString(1));
		values.put("title", args.getString(2));
		values.put("name", args.getString(3));
		values.put("huanid", EPG.huanid);
		// Composite key that findId and delID later look up.
		values.put("bookinfo", args.getString(0)+args.getString(1)+EPG.huanid); 
		values.put("imageurl", args.getString(4));
		values.put("channelcode", args.getString(5));
		helper.insert(TBL_BOOK, values);
		// A reminder is added only when the alarm switch is on, using the stored lead time in
		// minutes.
		if(EPG.GetAlarmSwitchInfoFromFile()){
			setBookReminder(args,EPG.GetAlarmTimeInfoFromFile());
		}
	}
	
	public void setReminder(JSONArray args) throws JSONException {
		if(EPG.GetAlarmSwitchInfoFromFile()){
			setBookReminder(args,EPG.GetAlarmTimeInfoFromFile());				
		}
	}
	
    /**
     * Schedules an alarm ahead_minute minutes before the start time in args[1]. It parses the
     * string by hand, subtracts the lead time with Calendar and rebuilds zero-padded date and time
     * strings.
     */
    public void setBookReminder(JSONArray args, int ahead_minute) throws JSONException {
    	ReminderSetting set = new ReminderSetting(EPG.context);
    	// Splits at the first space. Without a space, indexOf returns -1 and substring throws.
    	String date = args.getString(1).substring(0,args.getString(1).indexOf(' '));
    	Log.i("EpgPlugin","date="+date);
    	String time=  args.getString(1).substring(args.getString(1).indexOf(' ')+1);
    	Log.i("EpgPlugin","time="+time);
    	// Rebuilt from the unshifted parts, so it still holds the programme's real start time.
    	String playTime = date+" "+time;
			
    	Calendar calendar = Calendar.getInstance();

		int year = Integer.parseInt(date.substring(0, date.indexOf('-')));
		String tmp = date.substring(date.indexOf('-') + 1);
		int month = Integer.parseInt(tmp.substring(0, tmp.indexOf('-')));
		int day = Integer.parseInt(tmp.substring(tmp.indexOf('-') + 1));
		int hour = Integer.parseInt(time.substring(0, time.indexOf(':')));
		int minute = Integer.parseInt(time.substring(time.indexOf(':') + 1));
        Log.i("EpgPlugin", "year=" + year + ";month=" + month + ";day=" + day + ";hour=" + hour
                + ";minute=" + minute);
    	// Calendar months are zero-based
    	calendar.set(year, month - 1, day,hour,minute);
		// Calendar rolls over across hour, day, month and year. For example, a start of 00:10 with
		// a 15-minute lead becomes 23:55 on the previous day.
		calendar.add(Calendar.MINUTE, -ahead_minute);
			
		String newyear = String.valueOf(calendar.get(Calendar.YEAR));
		String newmonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		String newday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		// Pads single digits, so month 3 becomes "03" and minute 5 becomes "05".
		if(newmonth.length()<2){
			newmonth = "0"+newmonth;
		}
		if(newday.length()<2){
			newday = "0"+newday;
		}
		date=newyear+"-"+newmonth+"-"+newday;
		Log.i("EpgPlugin","newdate="+date);
			
		String newhour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		String newminute = String.valueOf(calendar.get(Calendar.MINUTE));
		if(newhour.length()<2){
			newhour = "0"+newhour;
		}
		if(newminute.length()<2){
			newminute = "0"+newminute;
		}
		Log.i("EpgPlugin","newhour="+newhour+";newminute="+newminute);
		time=newhour+":"+newminute;
		Log.i("EpgPlugin","newtime="+time);
    	//Use id, time and huanid to compute the hash value as the unique id.
    	Log.i("EpgPlugin", "book-setreminder--id="+(args.getString(0) + args.getString(1) + EPG.huanid).hashCode());
    	// The id must be hashed from exactly the same concatenation that cancelReminder and
    	// cancelBook use, or cancelling will not find this alarm.
    	set.setReminder(date, time,(args.getString(0) + args.getString(1) + EPG.huanid).hashCode(),
    			args.getString(2), args.getString(3),playTime,args.getString(4));
    }
    
    /**
     * Removes only the alarm and leaves the booking row in place.
     */
    public void cancelReminder(JSONArray args) throws JSONException {
    	ReminderSetting set = new ReminderSetting(EPG.context);
    	//Use id, time and huanid to compute the hash value as the unique id.
    	int id = (args.getString(0) + args.getString(1) + EPG.huanid).hashCode();
    	Log.i("EpgPlugin", "cancelbook----then---delBookReminder id="+id);
    	set.cancelReminder(id);
    }
	
	/**
	 * The alarm is cancelled only when delID reports that the row was deleted.
	 */
	public void cancelBook(JSONArray args, String callbackId) throws JSONException {
    	PluginResult result;
    	if (!helper.delID(TBL_BOOK,args.getString(0) + args.getString(1) + EPG.huanid)) {
            result = new PluginResult(Status.ERROR);
            this.success(result, callbackId);
        }else{
        	ReminderSetting set = new ReminderSetting(EPG.context);
        	//Use id, time and huanid to compute the hash value as the unique id.
        	int id = (args.getString(0) + args.getString(1) + EPG.huanid).hashCode();
        	Log.i("EpgPlugin", "cancelbook----then---delBookReminder id="+id);
        	set.cancelReminder(id);
        }
	}
	
	/**
	 * Returns every booking row stored for the current huanid.
	 */
	public void getDataSetByhuanid(String callbackId) throws JSONException {
		PluginResult result;
    	JSONArray result_obj = helper.getBookDataset(TBL_BOOK, EPG.huanid);
        result = new PluginResult(Status.OK, result_obj);
        this.success(result, callbackId);
	}
}
