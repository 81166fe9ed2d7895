/*
 * Hosts the Cordova web app in a WebView activity and holds process-wide static state that other
 * classes read, chiefly the context used by its static preference helpers. onCreate picks the
 * start page from a first-launch flag, records the context, creates the command socket holder and
 * starts the upgrade service. onPause stops that service, and onDestroy disconnects from the TV
 * before ending the process. The static helpers keep the alarm switch, reminder lead time and
 * token fields in private preference files, and they need onCreate to have assigned context first.
 */
package com.ralsadex.tvAssist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralsadex.epg.MyCmdSocket;
import com.ralsadex.searchDevice.SearchDeviceService;
import com.ralsadex.update.UpgradeService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.DroidGap;

public class EPG extends DroidGap {
	public static Socket MySocket = null;
	/**
	 * Fallback for GetAlarmTimeInfoFromFile when no aheadMinute value has been stored.
	 */
	private static int defaultTime = 30;

	public static Socket cmdSocket = null;
	public static ObjectInputStream is = null;
	public static ObjectOutputStream os = null;
	public static MyCmdSocket myCmdSocket = null;
	/**
	 * Set in onCreate; every static preference helper here and the network plugin dereference it,
	 * so calling them before that throws NullPointerException.
	 */
	public static Context context = null;
	public static String huanid = null;
	public static String version = "";

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag reads "true" when it was never stored, so the first launch loads index.html?0
		// and flips the flag to "false"; later launches load index.html?1.
		if (GetLoadInfoFromFile().equals("true")) {
			SaveLoadInfoToFile("false");
			super.loadUrl("file:///android_asset/www/index.html?0");
		} else if (GetLoadInfoFromFile().equals("false")) {
			super.loadUrl("file:///android_asset/www/index.html?1");
		}
		context = this;
		myCmdSocket = new MyCmdSocket();
		start_upgradeserver();
	}

	public void start_upgradeserver() {
		Intent intent = new Intent(this, UpgradeService.class);
		Log.v("zxs", "start service");
		startService(intent);
	}

	public void stop_upgradeserver() {
		Intent intent = new Intent();
		// Addresses the service by action name rather than by the class that start_upgradeserver
		// used to start it.
		intent
				.setAction("com.ralsadex.familycloud.update.UpgradeService");
		stopService(intent);
	}

	@Override
	protected void onPause() {
		// Runs on every pause; within this class only onCreate starts the service, so it is not
		// restarted on resume.
		stop_upgradeserver();
		super.onPause();

	}

	public void onDestroy() {
		disconnectFromTv();
		super.onDestroy();
		// Ends the whole process after teardown, which discards the static sockets and fields
		// declared above.
		System.exit(0);
	}

	void disconnectFromTv() {
		String uuid = SearchDeviceService.GetDeviceUuidID();
		// Disconnects only when a device UUID has been found; an IOException is printed and
		// swallowed so onDestroy still completes.
		if (uuid != null) {

			try {
				myCmdSocket.disConnectToServce();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		Log.i("liyulin", "onDestroy--disconnectFromTv");

	}

	public String GetLoadInfoFromFile() {

		SharedPreferences myinfo = getSharedPreferences("firstload",
				MODE_PRIVATE);

		// A missing entry counts as a first load, so a fresh install reads "true".
		return myinfo.getString("isfirstload", "true");

	}

	public boolean SaveLoadInfoToFile(String isFirstLoad) {

		SharedPreferences myinfo = getSharedPreferences("firstload",
				MODE_PRIVATE);

		myinfo.edit().putString("isfirstload", isFirstLoad).commit();
		// Returns true whatever commit reports.
		return true;

	}

	public static Boolean GetAlarmSwitchInfoFromFile() {

		SharedPreferences myinfo = context.getSharedPreferences("swtich",
				MODE_PRIVATE);
		Log.i("liyulin",
				"isswtich=" + myinfo.getBoolean("isswtich", Boolean.TRUE));

		// Defaults to true (switch on) when nothing is stored.
		return myinfo.getBoolean("isswtich", Boolean.TRUE);

	}

	public static boolean SetAlarmSwitchInfoToFile(Boolean alarmSwitch) {

		SharedPreferences myinfo = context.getSharedPreferences("swtich",
				MODE_PRIVATE);

		myinfo.edit().putBoolean("isswtich", alarmSwitch).commit();
		return true;

	}

	public static int GetAlarmTimeInfoFromFile() {

		SharedPreferences myinfo = context.getSharedPreferences("minute",
				MODE_PRIVATE);

		return myinfo.getInt("aheadMinute", defaultTime);

	}

	public static boolean SetAlarmTimeToFile(int aheadMinute) {

		SharedPreferences myinfo = context.getSharedPreferences("minute",
				MODE_PRIVATE);

		myinfo.edit().putInt("aheadMinute", aheadMinute).commit();
		return true;

	}

	/*
	 * Sina token storage
	 */

	public static Map<String, String> GetToken() {
		// The map always holds all three keys; a value is null when it is not stored, including
		// after setTokenNull has cleared the file.
		Map<String, String> tokeninfo = new HashMap<String, String>();
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"sinaToken", Context.MODE_PRIVATE);
		String token = sharedPreferences.getString("token", null);
		String expire_in = sharedPreferences.getString("expire", null);
		String refreshToken = sharedPreferences.getString("refreshToken", null);
		tokeninfo.put("token", token);
		tokeninfo.put("expire", expire_in);
		tokeninfo.put("refreshToken", refreshToken);
		Log.i("xiaox", "gettoken expire: " + expire_in);
		return tokeninfo;
	}

	public static boolean SaveToken(String token, String expire,
			String refreshToken) {

		SharedPreferences myinfo = context.getSharedPreferences("sinaToken",
				MODE_PRIVATE);

		// Each field uses its own editor and commit, so the three writes are persisted one by one
		// in this order.
		myinfo.edit().putString("token", token).commit();
		myinfo.edit().putString("expire", expire).commit();
		myinfo.edit().putString("refreshToken", refreshToken).commit();
		Log.i("xiaox", "savetoken expire: " + expire);
		return true;

	}

	public static boolean setTokenNull() {

		SharedPreferences myinfo = context.getSharedPreferences("sinaToken",
				MODE_PRIVATE);
		myinfo.edit().putString("token", "").commit();
		myinfo.edit().putString("expire", "").commit();
		myinfo.edit().putString("refreshToken", "").commit();
		// clear then removes every entry in the file, so later reads return their defaults, which
		// is null here, in GetToken and in the log below.
		myinfo.edit().clear().commit();
		// The sync manager is created before CookieManager is used; removeAllCookie then drops
		// every WebView cookie, not only cookies tied to the token.
		CookieSyncManager.createInstance(context);     
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
		Log.i("xiaox",
				"setNull token:" + myinfo.getString("token", null));
		return true;

	}

}
