/*
 * Checks for a newer app version in the background. onCreate starts a thread that reads the
 * installed versionName, downloads an XML descriptor from MyConstant.mXmlURL and, when the server
 * version is newer, launches UpgradeActivity with the version, package URL and tips as extras.
 * try_get_upgrade_version fills the static mApkUrl and mUpgradeTips, which the same thread reads
 * right after. Each failure is logged and ends the thread without a prompt.
 */
package com.ralsadex.update;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import com.ralsadex.epg.MyConstant;
import com.ralsadex.tvAssist.EPG;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class UpgradeService extends Service {

	private static String TAG = "UpgradeService";
	
	private static int mHttpTimeOut = 5000;
	private static String mApkUrl = "";
	private static String mUpgradeTips = "";
	
	/**
	 * Holds the last parsed descriptor; each successful fetch replaces it.
	 */
	private static UpdataInfo mUpgradeInfo = new UpdataInfo();
	
	public UpgradeService() {
		
	}
	
	@Override	
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();	
		Log.d(TAG,"upgrade service start...");
		Log.v("verchk", "--------->>>>>");
		
		// Network calls run on their own thread because Android rejects network access on the main
		// thread.
		new Thread() {
					public void run() {
						String currentVerNum = "";
						String serverVerNum = "";
						
						try {
							currentVerNum = try_get_pkgver();

						} catch (Exception e) {
							Log.v("verchk","currentVerNum error:"+currentVerNum);
							return;
						}
						
						Log.d(TAG, "this apk version = " + currentVerNum);
						
						try {
							serverVerNum = try_get_upgrade_version(MyConstant.mXmlURL);
							Log.v("verchk","serverVerNum :"+serverVerNum);
							// "downxmlerr" is the sentinel try_get_upgrade_version returns on any
							// failure, so the check stops here.
							if (serverVerNum!=null && serverVerNum.equals("downxmlerr"))
								return;

						} catch (Exception e) {
							Log.v("verchk","serverVerNum error:"+serverVerNum);
							return;
						}
						
						try{
							Log.v("verchk","currentVerNum :"+currentVerNum);
							Log.v("verchk","serverVerNum :"+serverVerNum);
							// A negative result means the server is newer. For example, current
							// 1.9 and server 1.10 give 9 - 10 = -1, so the activity is launched.
							// Non-numeric parts make parseInt throw, and the catch below logs it.
							if(compare_version(currentVerNum, serverVerNum)<0 && !serverVerNum.equals("downxmlerr") && 
									!currentVerNum.equals("getpkgstrerr") && !currentVerNum.equals(serverVerNum))
							{
								Log.d(TAG, "find new apk versiong = " + serverVerNum);
								Intent i = new Intent();
								// Starting an activity from a Service context requires
								// FLAG_ACTIVITY_NEW_TASK.
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.setClass(UpgradeService.this,
										com.ralsadex.update.UpgradeActivity.class);

								Bundle bundle = new Bundle();
								bundle.putString("newver", serverVerNum);
								bundle.putString("apkurl", mApkUrl);
								bundle.putString("uptips", mUpgradeTips);
								i.putExtras(bundle);

								startActivity(i);
						}
						}
						catch(Exception e){
							Log.v("verchk","upgrade check error:"+e);
						}
					}
				}.start();
	}
	
	@Override
	public void onDestroy(){
		Log.d(TAG,"upgrade service stop");
		super.onDestroy();
	}
	
	/**
	 * Returns the descriptor's version text and, as a side effect, stores its package URL and
	 * description in static fields. Any exception along the way yields "downxmlerr" instead.
	 */
	private String try_get_upgrade_version(String xmlurl)
	{
		URL url;
		String ver_ret = "";
		try {
			url = new URL(xmlurl);
			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
			conn.setConnectTimeout(mHttpTimeOut);
			InputStream is = conn.getInputStream();
			mUpgradeInfo = getUpdataInfo(is);
			is.close();
			conn.disconnect();
			ver_ret = mUpgradeInfo.getVersion();
			mApkUrl = mUpgradeInfo.getUrl();
			mUpgradeTips = mUpgradeInfo.getDescription();
		}
		catch (Exception e) {			
			ver_ret = "downxmlerr";
		}
		return ver_ret;
	}
	
	/**
	 * Walks the pull events and keeps the text of start tags named version, url or description, at
	 * any depth. Other tags are ignored, and a repeated tag overwrites the earlier value.
	 */
	public static UpdataInfo getUpdataInfo(InputStream is) throws Exception {  
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");
		int type = parser.getEventType();
		UpdataInfo info = new UpdataInfo();
		while (type != XmlPullParser.END_DOCUMENT) {
		switch (type) {
		case XmlPullParser.START_TAG:
			if ("version".equals(parser.getName())) {
				info.setVersion(parser.nextText());
			} else if ("url".equals(parser.getName())) {
				info.setUrl(parser.nextText());
			} else if ("description".equals(parser.getName())) {
				info.setDescription(parser.nextText());
			}
			break;
		}
		type = parser.next();
		}
		return info;
	}

	// Dotted versions compare part by part as numbers, so 1.10 is newer than 1.9.
	private static int compare_version(String a, String b) {
		// The dot is escaped because split takes a regex. Missing parts count as 0, so 1.2 equals
		// 1.2.0. The sign of the first nonzero difference decides the order.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private String try_get_pkgver() throws Exception {
		String pkgver = "";
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			// Besides being returned, the installed versionName is published in the static
			// EPG.version.
			EPG.version = packInfo.versionName;
			pkgver = packInfo.versionName;
		return pkgver;
	}
}
