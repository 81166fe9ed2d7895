/*
 * Builds display rows (maps with "title", "info" and "state" keys) for the media renderers found
 * on the network and keeps them in list. init first rebuilds the rows from the results cached in
 * SearchDeviceService, provided the current Wi-Fi SSID matches the one saved there; if the SSID
 * differs, it clears that cache instead. It then starts a SearchDevice thread, which runs a new
 * search and rebuilds the rows. onClick restarts the search only once the previous thread has
 * ended. SearchDeviceService's static fields are the state shared with the search and with the
 * Wi-Fi receiver, and the thread writes this instance's fields and list without locking.
 */
package com.ralsadex.searchDevice;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;

import com.ralsadex.multiscreen.mediacontrol.MediaControl;
import com.ralsadex.tvAssist.EPG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceConnect {
	/**
	 * While false, run() rebuilds the rows from a new search. When true, run() instead writes this
	 * instance's arrays back into SearchDeviceService.
	 */
	private boolean  keyBack = false;
	/**
	 * Longest device name shown before getSubName cuts it and appends "...".
	 */
	private int subNum=14;//从前开始取字符个数
	SearchDevice  searchDevice = null;
	private int Position=0;
	/**
	 * Parallel arrays with Num entries each, indexed by device: names, UDNs and IPs. They are the
	 * same array objects that SearchDeviceService returns.
	 */
	private String []Renderer_list = null;
	private String []RendererId_list = null;
	private String []DeviceIp_list = null;
	private String  DeviceUuid=null;
	private String wifiName=null;
    int Num = 0;
    /**
     * Rows for the device list; cleared and refilled by both initDeviceList and the search thread.
     */
    List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
    private String deviceName=null;
	private MediaControl mc = new MediaControl(null);
    private boolean connectflag = false;
    public void init(){
		Log.i("liyulin", "nihao!");		 
		// Runs before the thread starts, so the rows are built from the cached results before the
		// new search replaces them.
		initDeviceList();
		searchDevice = new  SearchDevice();
		searchDevice.start();
	}
    /**
     * Shortens a name for display. For example, "LivingRoomTelevision" (20 characters) with subNum
     * 14 gives "LivingRoomTele...". A null name gives a single space, and a name no longer than
     * subNum is returned unchanged.
     */
    String getSubName(String name, int subNum)
    {
    	String s;
    	if (name == null || subNum<0)
    	{
    		s = " ";
    	}
    	else if (subNum == 0)
    	{
    		s = name;
    	}
    	else if (subNum >= name.length())
    	{
    		s = name;
    	}
    	else
    	{
    		s = name.substring(0, subNum);		    		
    		s += "...";
    	}
    	return s;  
    }
    public void initDeviceList()
    {
    	// Depends on EPG.context having been set before this call.
    	wifiName = ((WifiManager) EPG.context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
    	String beforeWifiName=SearchDeviceService.GetWifiName();//获得当前wifi名
		// When either SSID is null, nothing happens: list keeps its old rows and the cache is left
		// as it is.
		if(beforeWifiName!=null&&wifiName!=null)
		{
			if(beforeWifiName.equals(wifiName))
			{
		    	list.clear();
		     	Renderer_list = SearchDeviceService.GetDeviceUuidListName();
		    	RendererId_list = SearchDeviceService.GetDeviceUuidListID();
		    	DeviceIp_list=SearchDeviceService.GetDeviceIpAddrList(); 
		    	Num=SearchDeviceService.GetDeviceCount();
		    	Log.v("lyr","initDeviceList dev num is " + Num);//debug
		    	DeviceUuid=SearchDeviceService.GetDeviceUuidID();
		    	// Rows are built only while a connected device ID is cached; otherwise list stays
		    	// empty.
		    	if(DeviceUuid !=null)
		    	{
					deviceName = SearchDeviceService.GetDeviceName();
					for (int i = 0; i < Num; i++)
					{
						// The placeholder is written into the array that SearchDeviceService
						// holds, so later readers see "IpInfo" instead of null.
						if(DeviceIp_list[i]==null)
						{
							DeviceIp_list[i]="IpInfo";
						}
						Map<String, Object> map=new HashMap<String, Object>();
						map.put("title",getSubName(Renderer_list[i], subNum));
						map.put("info","IP:"+DeviceIp_list[i]);	
						// Only the device whose UDN matches the cached connected ID is marked as
						// connected.
						if(DeviceUuid.equals(RendererId_list[i]))
						{
		   					map.put("state","connect_text");
		   					list.add(map);	
						}
						else
						{
							map.put("state","disconnect_text");
		   					list.add(map);	
						}
					}					
		    	}
			}
			else
			{
				// The SSID changed, so the cached devices belong to the old network and are
				// discarded.
				SearchDeviceService.InitDevice();
			}
		}
    }
	public void onClick(View v) {
		keyBack = false;				
		// The isAlive check means at most one search thread from this instance runs at a time, and
		// nothing starts before init has created the first thread.
		if(searchDevice != null && !searchDevice.isAlive())
		{
			searchDevice =new  SearchDevice();
			searchDevice.start();
		} 				
	}
	public class SearchDevice extends Thread
	{		
		public void run() 
		{
				
			// The SSID is read again here so it can be saved if exactly one device is found.
			wifiName = ((WifiManager) EPG.context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
			Log.v("lyr","SearchDevice");//debug
			Log.i("liyulin", "send message to js fresh device list");
			// Blocks for at least 5 seconds of discovery, plus the device lookup, before the
			// cached arrays are read.
			SearchDeviceService.searchDevice();
			if (!keyBack) 
			{
				list.clear();
		     	Renderer_list = SearchDeviceService.GetDeviceUuidListName();
		    	RendererId_list = SearchDeviceService.GetDeviceUuidListID();
		    	DeviceIp_list=SearchDeviceService.GetDeviceIpAddrList();
		    	Num=SearchDeviceService.GetDeviceCount();
		    	Log.v("lyr","yaya SearchDevice dev num is " + Num);//debug
		    	DeviceUuid=SearchDeviceService.GetDeviceUuidID();
		    	for (int i = 0; i < Num; i++) 
		    	{
			    	if(DeviceIp_list[i]==null)
					{
						DeviceIp_list[i]="IpInfo";
					}
		    	}
				// No devices were found: the cache is cleared, the connection is marked false, and
				// list stays empty.
				if(Num==0)
				{		    	
			    	SearchDeviceService.InitDevice();
			    	SearchDeviceService.SetDeviceConnectState(false);
			    	if (!keyBack) 
			    	{
			    		Log.i("liyulin", "num=0");
			    	}
			    	connectflag = false;
					Log.v("lyr","sendmessage 0");//debug					
				}
				else
				{
					// With exactly one device, it is chosen automatically. Its ID, name, IP and
					// the current SSID are saved as the connected device. This is the only branch
					// that saves the SSID.
					if (Num == 1)
					{					
						Map<String, Object> map=new HashMap<String, Object>();
						map.put("title",getSubName(Renderer_list[0],subNum));
						map.put("info","IP:"+DeviceIp_list[0]);	
						map.put("state","connect_text");	
						list.add(map);	
						SearchDeviceService.SetDeviceUuidID(RendererId_list[0]);
						SearchDeviceService.SetDeviceName(Renderer_list[0]);
						SearchDeviceService.SetDeviceIpAddr(DeviceIp_list[0]);
			    		SearchDeviceService.SetDeviceConnectState(true);
			    		SearchDeviceService.SetWifiName(wifiName);
						connectflag = true;

					
						Log.i("liyulin", "send message to js fresh device list");
						// With Num equal to 1, this waits one second.
						for(int i=0;i<Num;i++)
						{
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();

							}
							
						}
						Log.i("liyulin", "send message to js fresh device list");

					}
					else 
					{
						// With several devices, a device whose UDN matches the cached ID is marked
						// connected and its details are saved again. All the others, or every
						// device when no ID is cached, are marked disconnected. Rows are added one
						// second apart, so three devices fill list over about three seconds.
						for (int i = 0; i < Num; i++) 
				    	{
							Log.i("liyulin", "send message to js fresh device list");
							Map<String, Object> map=new HashMap<String, Object>();
							if(DeviceIp_list[i]==null)
							{
								map.put("info","IpInfo");	
							}
							else
							{
								map.put("info","IP:"+DeviceIp_list[i]);								
							}
							if(DeviceUuid !=null)
							{
								if(DeviceUuid.equals(RendererId_list[i]))
								{
									connectflag = true;
									map.put("state","connect_text");	
									map.put("title",getSubName(Renderer_list[i],subNum));
									list.add(map);	
									SearchDeviceService.SetDeviceUuidID(RendererId_list[i]);
									SearchDeviceService.SetDeviceName(Renderer_list[i]);
									SearchDeviceService.SetDeviceIpAddr(DeviceIp_list[i]);
						    		SearchDeviceService.SetDeviceConnectState(true);

								}
								else
								{
									map.put("title",getSubName(Renderer_list[i],subNum));
									map.put("state","disconnect_text");	
									list.add(map);	
								}
							}
							else
							{
								map.put("state","disconnect_text");
								map.put("title",getSubName(Renderer_list[i],subNum));
								list.add(map);	
							}
				    		Log.i("liyulin", "send message to js fresh device list");
				    		try 
				    		{
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();

							}			 		
				    	}
					}				
				}
								
			}				
			else			
			{
				// Writes this instance's arrays, count, connected ID and name back into the
				// service. deviceName is set only in initDeviceList, so it is null unless a cached
				// connected ID was found there.
				SearchDeviceService.SetDeviceUuidListID(RendererId_list);
				SearchDeviceService.SetDeviceUuidListName(Renderer_list);
				SearchDeviceService.SetDeviceCount(Num);
				SearchDeviceService.SetDeviceIpAddrList(DeviceIp_list);
				SearchDeviceService.SetDeviceUuidID(DeviceUuid);
				SearchDeviceService.SetDeviceName(deviceName);
			}			
		}
	}
}
