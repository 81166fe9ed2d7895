/*
 * Handles the page's alarm-reminder actions: execute routes each action name to one method, which
 * reads the JSON arguments, works with ReminderSetting or with EPG's stored switch and lead-time
 * settings, and answers through the callback. A programme's reminder is keyed by the hashCode of
 * its wiki_ID, its "time" string and EPG.huanid, so opening, updating and closing the same
 * programme reach the same reminder. Opening and updating both move the programme's start back by
 * a lead time in minutes, then pass the shifted date and time, plus the original start, to
 * ReminderSetting.setReminder.
 */
package com.ralsadex.tvSecretary.user;

import android.util.Log;

import com.ralsadex.epg.common.DBHelper;
import com.ralsadex.epg.common.ReminderSetting;
import com.ralsadex.tvAssist.EPG;

import java.util.Calendar;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupAlarmPlugin extends CordovaPlugin {
	private static final String TBL_BOOK = "BookTbl";

	DBHelper helper = null;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Stays false for any action not matched below, which tells Cordova the action is invalid.
		boolean ret = false;
		Log.i("tvsecretary","execute-action="+action);
		// The helper is built lazily on the first call, so EPG.context must already be set by
		// then.
		if(helper==null){
			helper=new DBHelper(EPG.context);
		}
		if (action.equals("getSetupAlarmInfo")) {
			ret = true;
			getSetupAlarmInfo(callbackContext);
		}else if (action.equals("setSetupAlarmInfo")) {
			ret = true;
			setSetupAlarmInfo(args,callbackContext);
		}else if (action.equals("closeBookReminder")) {
			ret = true;
			closeBookReminder(args,callbackContext);
		}else if (action.equals("openBookReminder")) {
			ret = true;
			openBookReminder(args,callbackContext);		
		}else if (action.equals("updateBookReminder")) {
			ret = true;
			updateBookReminder(args,callbackContext);	
		}
		
		return ret;
	}
	/**
	 * args holds the programme array at index 0 and the lead time in minutes at index 1. When the
	 * stored alarm switch is off nothing is rescheduled, yet the page still gets success.
	 */
	public void updateBookReminder(JSONArray args,CallbackContext callbackContext) throws JSONException{
		if(EPG.GetAlarmSwitchInfoFromFile()){
	
			Log.i("tvsecretary","00000");
			JSONArray jsonArray = (JSONArray)args.get(0);
			Log.i("tvsecretary","jsonArray.length()="+jsonArray.length());
			for(int i= 0;i<jsonArray.length();i++){
				JSONObject datas = jsonArray.getJSONObject(i);
				
				updateReminder(datas,args.getInt(1));
			}
		}
		callbackContext.success();
	}
	/**
	 * The "time" field must be year-month-day, one space, then hour:minute; with no space
	 * substring throws, and seconds after the minute make parseInt throw NumberFormatException.
	 */
	public void updateReminder(JSONObject jsonObject,int minute) throws JSONException {
			ReminderSetting rs = new ReminderSetting(EPG.context);
			String date =((String) jsonObject.get("time")).substring(0,((String) jsonObject.get("time")).indexOf(' '));
			Log.i("tvsecretary","date="+date);
			String time = ((String) jsonObject.get("time")).substring(((String) jsonObject.get("time")).indexOf(' ')+1);
			Log.i("tvsecretary","time="+time);
			String 	playTime = date+" "+ time;
			Calendar cal = Calendar.getInstance();
			
			int year = Integer.parseInt(date.substring(0,date.indexOf('-')));
			String date1 = date.substring(date.indexOf('-')+1);
			int month = Integer.parseInt(date1.substring(0,date1.indexOf('-')));
			int day = Integer.parseInt(date1.substring(date1.indexOf('-')+1));
			int hour = Integer.parseInt(time.substring(0,time.indexOf(':')));
			int minutes = Integer.parseInt(time.substring(time.indexOf(':')+1));
			Log.i("tvsecretary","year="+year+";month="+month+";day="+day+";hour="+hour+";minute="+minutes);
			// Calendar months count from zero, hence month-1; the seconds of the current moment
			// stay in cal but are never read.
			cal.set(year,month-1,day,hour,minutes);
			// Calendar.add carries into the date fields, so a 00:05 start with a 10-minute lead
			// gives 23:55 on the previous day.
			cal.add(Calendar.MINUTE,-minute);
			String y = String.valueOf(cal.get(Calendar.YEAR));  
	        String m = String.valueOf(cal.get(Calendar.MONTH)+1);  
	        String d = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)); 
	        // Month, day, hour and minute are zero-padded to two digits, so 9:05 becomes "09:05";
	        // the year is used as Calendar gives it.
	        if(m.length()<2)
	        	m="0"+m;
	        if(d.length()<2)
	        	d="0"+d;
	        date = y+"-"+m+"-"+d;
	        Log.i("tvsecretary","newdate="+date);
			String h = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			String mi = String.valueOf(cal.get(Calendar.MINUTE)); 
			if(h.length()<2)
				h="0"+h;
			if(mi.length()<2)
				mi = "0"+mi;
			Log.i("tvsecretary","newhour="+h+";newminute="+mi);
			time = h+":"+mi;
			Log.i("tvsecretary","newtime="+time);
			// The id formula matches closeBookReminder, so a later close finds this reminder only
			// while EPG.huanid is unchanged; playTime keeps the unshifted start.
			rs.setReminder(date, time,((String)jsonObject.get("wiki_ID")+jsonObject.get("time")+EPG.huanid).hashCode() ,(String) jsonObject.get("title"),(String)jsonObject.get("name"),playTime,(String)jsonObject.get("channelcode"));  		
	}
	/**
	 * Cancels one reminder per programme in args[0], rebuilding each id from the same three values
	 * used when it was set.
	 */
	public void closeBookReminder(JSONArray args,CallbackContext callbackContext) throws JSONException{
		
		Log.i("tvsecretary","closeReminder");
		ReminderSetting rm = new ReminderSetting(EPG.context);
		
		JSONArray jsonArray = (JSONArray)args.get(0);
		Log.i("tvsecretary","jsonArray.length()="+jsonArray.length());
		for(int i= 0;i<jsonArray.length();i++){
			Log.i("tvsecretary","closeBookReminder---i="+i);
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			int id =((String)jsonObject.get("wiki_ID")+jsonObject.get("time")+EPG.huanid).hashCode();
					Log.i("tvsecretary","delBookReminder id="+id);
			rm.cancelReminder(id);
		}
		callbackContext.success();
	}
	/**
	 * Unlike updateBookReminder, this does not check the alarm switch and reads the lead time from
	 * EPG's stored setting, once per programme.
	 */
	public void openBookReminder(JSONArray args,CallbackContext callbackContext) throws JSONException{
		
		
		Log.i("tvsecretary","openBookReminder");
		ReminderSetting rm = new ReminderSetting(EPG.context);
		
		JSONArray jsonArray = (JSONArray)args.get(0);
		Log.i("tvsecretary","jsonArray.length()="+jsonArray.length());
		for(int i= 0;i<jsonArray.length();i++){
			Log.i("tvsecretary","openBookReminder---i="+i);
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			int id =((String)jsonObject.get("wiki_ID")+jsonObject.get("time")+EPG.huanid).hashCode();
					Log.i("tvsecretary","openBookReminder id="+id);
			// Splits "time" at the first space, with the same format rule as updateReminder.
			String date = jsonObject.get("time").toString().substring(0,jsonObject.get("time").toString().indexOf(" "));
			String time = jsonObject.get("time").toString().substring(jsonObject.get("time").toString().indexOf(" ")+1);
			String channelname = (String) jsonObject.get("title");
			Log.i("tvsecretary","getchannelname");
			String proname = (String) jsonObject.get("name");
			String channelcode =(String) jsonObject.get("channelcode");
			Log.i("tvsecretary","openBookReminder--date="+date+";time="+time+"channelname="+channelname+"proname="+proname+"channelcode"+channelcode);
			int aheadTime = EPG.GetAlarmTimeInfoFromFile();
			Log.i("tvsecretary","aheadTime="+aheadTime);
			
			setopenBookReminder(id,date,time,channelname,proname,aheadTime,channelcode);
		}
		callbackContext.success();
	}
	/**
	 * Same shift-and-format steps as updateReminder, but with an id and fields the caller has
	 * already extracted.
	 */
	private void setopenBookReminder(int id,String date, String time, String channelname, String proname,
			int minute,String channelcode) throws JSONException {
		ReminderSetting rs = new ReminderSetting(EPG.context);
		String 	playTime = date+" "+ time;
		Calendar cal = Calendar.getInstance();
		
		int year = Integer.parseInt(date.substring(0,date.indexOf('-')));
		String date1 = date.substring(date.indexOf('-')+1);
		int month = Integer.parseInt(date1.substring(0,date1.indexOf('-')));
		int day = Integer.parseInt(date1.substring(date1.indexOf('-')+1));
		int hour = Integer.parseInt(time.substring(0,time.indexOf(':')));
		Log.i("tvsecretary","time="+time+";hour="+hour);
		int minutes = Integer.parseInt(time.substring(time.indexOf(':')+1));
		Log.i("tvsecretary","year="+year+";month="+month+";day="+day+";hour="+hour+";minute="+minutes);
		cal.set(year,month-1,day,hour,minutes);
		cal.add(Calendar.MINUTE,-minute);
		String y = String.valueOf(cal.get(Calendar.YEAR));  
        String m = String.valueOf(cal.get(Calendar.MONTH)+1);  
        String d = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)); 
        if(m.length()<2)
        	m="0"+m;
        if(d.length()<2)
        	d="0"+d;
        date = y+"-"+m+"-"+d;
        Log.i("tvsecretary","newdate="+date);
		String h = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		String mi = String.valueOf(cal.get(Calendar.MINUTE)); 
		if(h.length()<2)
			h="0"+h;
		if(mi.length()<2)
			mi = "0"+mi;
		Log.i("tvsecretary","newhour="+h+";newminute="+mi);
		time = h+":"+mi;
		Log.i("tvsecretary","newtime="+time);
		rs.setReminder(date, time,id ,channelname,proname,playTime,channelcode);  
	}
	
	/**
	 * Replies with the stored switch as "onoff" and the lead minutes as "aheadTime".
	 */
	public void getSetupAlarmInfo(CallbackContext callbackContext) throws JSONException{
		JSONObject json_alarmInfo = new JSONObject();
		json_alarmInfo.put("onoff",EPG.GetAlarmSwitchInfoFromFile());
		json_alarmInfo.put("aheadTime",EPG.GetAlarmTimeInfoFromFile());
		Log.i("tvsecretary","onoff="+json_alarmInfo.getBoolean("onoff")
				+";aheadTime="+json_alarmInfo.getInt("aheadTime"));
		callbackContext.success(json_alarmInfo);
	}
	
	/**
	 * Expects [switch, minutes]; the switch is written before args.getInt(1) is read, so a bad
	 * second argument throws after the switch is already saved.
	 */
	public void setSetupAlarmInfo(JSONArray args,CallbackContext callbackContext) throws JSONException{
		EPG.SetAlarmSwitchInfoToFile(args.getBoolean(0));
		EPG.SetAlarmTimeToFile(args.getInt(1));
		callbackContext.success();
	}
	

}
