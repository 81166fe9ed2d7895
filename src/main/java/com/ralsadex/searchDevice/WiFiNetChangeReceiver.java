package com.ralsadex.searchDevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

/**
 * Remembers the last SSID across broadcasts in a static field. Device state is cleared when the
 * SSID changes or wifi disconnects.
 */
public class WiFiNetChangeReceiver extends BroadcastReceiver 
{
	private static String wifiBeforeName=null;
	@Override
	public void onReceive(Context cont, Intent intent) 
	{
		WifiInfo inf;
		WifiManager wifiInfo;
		//获得网络连接服务 
        ConnectivityManager connManager = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo wifiNetInfo=connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifiNetInfo.isConnected())
        {
           // On the first connection the SSID is only recorded, and device state is kept.
           if(wifiBeforeName==null)
           {
        	   Toast.makeText(cont, "\ufffd\u047e\ufffdl\ufffd\ufffd",Toast.LENGTH_SHORT).show();
        	   wifiInfo= (WifiManager)cont.getSystemService(Context.WIFI_SERVICE);
        	   inf=wifiInfo.getConnectionInfo();    		   		  	    
        	   wifiBeforeName=inf.getSSID();//保存上次连接的wifi信息
           }
           else
           {
        	   wifiInfo= (WifiManager)cont.getSystemService(Context.WIFI_SERVICE);
        	   inf=wifiInfo.getConnectionInfo();    		   		  	    
        	   String wifiCurName=inf.getSSID();//当前连接的wifi名
        	   // Reconnecting to the same SSID keeps the devices already found.
        	   if(wifiCurName.equals(wifiBeforeName))
        	   {
        		   Toast.makeText(cont, "\ufffd\u047e\ufffdl\ufffd\ufffd",Toast.LENGTH_SHORT).show();
        	   }
        	   else
        	   {
        		   Toast.makeText(cont, "wifi\ufffd\ufffd\ufffd\ufffd\u0131\ufffd",Toast.LENGTH_SHORT).show();
        		   wifiBeforeName=wifiCurName;
               	   SearchDeviceService.InitDevice();
        	   }
           }
        }
        else
        	{
        	// Any state other than connected clears the device state.
        	Toast.makeText(cont, "l\uFFFD\u04F6\u03FF\uFFFD",Toast.LENGTH_SHORT).show();
            SearchDeviceService.InitDevice();
        	}
	}
}
