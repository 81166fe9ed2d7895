/*
 * Saves one device name to the private SharedPreferences file "connectInfo" under the key
 * "DeveName" and reads it back, using the Context given to the constructor.
 */
package com.ralsadex.searchDevice;

import android.content.Context;
import android.content.SharedPreferences;

public class ConnectInfo 
{
	Context ct = null;
	public ConnectInfo(Context context)
	{
		ct = context;
	}
	public String GetConnectInfoFromFile()//从文件中读取出设备名称
	{
		SharedPreferences userInfo = ct.getSharedPreferences("connectInfo", Context.MODE_PRIVATE);
		// Returns null when no name has been saved yet.
		return userInfo.getString("DeveName", null);
	}
	public boolean SaveConnectInfoToFile(String DeviceName)//将设备名称写到文件中
	{
		SharedPreferences userInfo = ct.getSharedPreferences("connectInfo", Context.MODE_PRIVATE);	
		// commit() writes synchronously, but its result is ignored, so the method returns true
		// whether or not the write succeeded.
		userInfo.edit().putString("DeveName", DeviceName).commit();
		return true;
	}
	
	
}
