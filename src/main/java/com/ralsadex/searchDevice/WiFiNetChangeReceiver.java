/*
 * Tracks the connected Wi-Fi SSID across connectivity broadcasts. It clears SearchDeviceService's
 * cached devices when the SSID changes or Wi-Fi disconnects, and shows a short toast in each case.
 */
package com.ralsadex.searchDevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

public class WiFiNetChangeReceiver extends BroadcastReceiver 
{
	/**
	 * Static, so the last SSID is kept across broadcasts and receiver instances.
	 */
	private static String wifiBeforeName=null;
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		WifiInfo info;
		WifiManager wifiManager;
		//获得网络连接服务 
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo wifiNetInfo=connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifiNetInfo.isConnected())
        {
           // First connection seen: only the SSID is recorded, and the cache is kept.
           if(wifiBeforeName==null)
           {
        	   Toast.makeText(context, "\ufffd\u047e\ufffdl\ufffd\ufffd",Toast.LENGTH_SHORT).show();
        	   wifiManager= (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        	   info=wifiManager.getConnectionInfo();    		   		  	    
        	   wifiBeforeName=info.getSSID();//保存上次连接的wifi信息
           }
           else
           {
        	   wifiManager= (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        	   info=wifiManager.getConnectionInfo();    		   		  	    
        	   String wifiCurName=info.getSSID();//当前连接的wifi名
        	   // Same network as before: only a toast is shown, and the cached devices stay.
        	   if(wifiCurName.equals(wifiBeforeName))
        	   {
        		   Toast.makeText(context, "\ufffd\u047e\ufffdl\ufffd\ufffd",Toast.LENGTH_SHORT).show();
        	   }
        	   else
        	   {
        		   // New network: its SSID is remembered and the old network's devices are
        		   // cleared.
        		   Toast.makeText(context, "wifi\ufffd\ufffd\ufffd\ufffd\u0131\ufffd",Toast.LENGTH_SHORT).show();
        		   wifiBeforeName=wifiCurName;
               	   SearchDeviceService.InitDevice();
        	   }
           }
        }
        else
        	{
        	// Wi-Fi is not connected: the cache is cleared, but wifiBeforeName is kept, so
        	// reconnecting to the same SSID does not clear it again.
        	Toast.makeText(context, "l\uFFFD\u04F6\u03FF\uFFFD",Toast.LENGTH_SHORT).show();
            SearchDeviceService.InitDevice();
        	}
	}
}
