/*
 * Holds, in static fields, the results of the last media-renderer search: parallel arrays of
 * names, UDNs and IPs with their count Num. It also holds the chosen device's ID, name and IP, a
 * connection flag, and the SSID that device was chosen on. Both searchDevice overloads fill the
 * arrays from MediaControl's renderer list, and InitDevice clears everything except WifiName.
 * DeviceConnect reads and writes these fields through the getters and setters, and the Wi-Fi
 * receiver calls InitDevice when the network changes. Only the two searches are synchronized; the
 * getters and setters are not.
 */
package com.ralsadex.searchDevice;

import android.util.Log;

import com.ralsadex.multiscreen.controller.RemoteController;
import com.ralsadex.multiscreen.mediacontrol.MediaControl;
import com.ralsadex.multiscreen.mediacontrol.MediaDevice;

import java.util.ArrayList;

public class SearchDeviceService
{
	/**
	 * Holds the raw result only during a search and is set back to null afterwards.
	 */
	private static ArrayList<MediaDevice> servicelist =null;//保存搜索出来的设备列表
	private static String[] Renderer_list = null;//服务类的静态字段，记忆连接状态时设备列表
	private static String[] RendererId_list = null;//这个设备ID对应设备列表
	private static String[]DeviceIp_list = null;
	private static String  DeviceIp = null;
	private static String  RendererId=null;//当前连接设备ID
	private static boolean isPCTV=false;//判断当前设备是否为投屏 
	private static String RendererName=null;//当前连接设备名			
	private static boolean ConnectState=false;//连接状态字段
	/**
	 * Readers loop from 0 to Num over the three arrays, so Num must match their lengths.
	 */
	private static int Num = 0;//设备记忆连接时有几条设备
	private static String WifiName=null;//当前连接wifi名
	/**
	 * Shortens dash-separated names. "TCL-TV-55X9-A1B2" (16 characters, subNum 14) keeps the first
	 * two segments and the last one, giving "TCL-TV-A1B2". A shorter name such as "Box-AB12" gives
	 * "TCL-TV-AB12". A name without the dashes its branch needs (one for a short name, two for a
	 * long one) is kept as it is.
	 */
	static  private String getSubName(String name, int subNum)
    {
		Log.i("liyulin","name=" + name);
    	String s;
    	if (name == null || subNum<0)
    	{
    		s = " ";
    	}
    	else if (subNum == 0)
    	{
    		s = name;
    	}
    	else if (subNum >= name.length() && name.indexOf('-') >= 0)
    	{
    		s=name;
    		int len  = s.lastIndexOf('-');
    		Log.i("liyulin", "TCL-TV" + s.substring(len));
    		s ="TCL-TV" + s.substring(len);
    	}
    	else if (name.indexOf('-') == name.lastIndexOf('-'))
    	{
    		s = name;
    	}
    	else
    	{
    		String s0 = name.substring(name.indexOf('-')+1);
    		String s1 = name.substring(0, name.indexOf('-')+1);
    		int len  = s0.indexOf('-');
    		s = s1  +  s0.substring(0,len);//保留第一段和第二段
    		int len2 =s0.lastIndexOf('-');    		
    		s += s0.substring(len2);
    		Log.i("liyulin","s=" + s);
    	}
    	return s;  
    }
	//设置连接wifi名称
	public static void SetWifiName(String wifiname)
	{	
		WifiName=wifiname;		
	}
	//获取连接上wifi名
	public static String GetWifiName()
	{	
		return WifiName;		
	}
	//设置设备连接状态
	public static void SetDeviceConnectState(boolean state)
	{	
		ConnectState=state;		
	}
    //获取可连接设备ip
    public static String[] GetDeviceIpAddrList()
	{	
		return DeviceIp_list;		
	}
    //获取当前设备ip
    public static String GetDeviceIpAddr()
    {
    	return DeviceIp;
    }
    //设置设备ip列表
    public static void SetDeviceIpAddrList(String[] ip)
  	{	
    	DeviceIp_list=ip;		
  	}
    //设置当前连接设备ip
    public static void SetDeviceIpAddr(String ip)
    {
    	DeviceIp=ip;
    }
	//获取设备连接状态
	static boolean GetDeviceConnectState()
	{	
		return ConnectState;		
	}
	//获取设备数
	static int GetDeviceCount ()
	{	
		return Num;		
	}
	//设置设备数
	public static void SetDeviceCount (int n)
	{	
		Num=n;		
	}
	//获取设备名称列表
	public static String[] GetDeviceUuidListName()//获取设备名称
	{
		return Renderer_list;		
	}
	//设置设备名称列表
	public static void SetDeviceUuidListName(String[] UuidListName)
	{
		Renderer_list=UuidListName;
	}
	//清空设备信息
	public static void InitDevice()
	{
		servicelist=null;
		Renderer_list = null;
		RendererId_list = null;
		DeviceIp_list =null;
		RendererId=null;
		RendererName=null;
		ConnectState=false;
		DeviceIp=null;
		Num = 0;
		isPCTV=false;
	}
	//获取设备UID列表
	public static String[] GetDeviceUuidListID()
	{
		return RendererId_list;		
	}
	//设置设备UID列表
	public static void SetDeviceUuidListID(String[] UuidListID)
	{
		RendererId_list=UuidListID;	
	}
	//获取设备UID
	public static String GetDeviceUuidID()
	{
		return RendererId;		
	}
    public static boolean GetPCTVFlag()
    {
    	return isPCTV; 
    }
    //设置设备UID
    public static void SetDeviceUuidID(String id)
	{
    	RendererId=id;
	}
    //设置当前连接的设备名称
    public static void SetDeviceName(String name)
  	{
      	RendererName=name;
  	}
    //获得当前连接的设备名称
    public static String GetDeviceName()
  	{
      	return RendererName;
  	}
  //搜索设备
    public synchronized static void searchDevice()
    {
    	Log.v("lyr","searchDevice start");//debug
    	MediaControl mc = new MediaControl(null);
		if (mc == null)
		{
			Num = 0;	
   			Log.v("lyr","MediaControl handle is null!");			
   			Log.v("lyr","searchDevice end");			
		}
		else
		{
			if (mc.startController())
			{		
				secondsSleep(5);
				servicelist = mc.getAllDeviceByDeviceType(MediaControl.DEVICETYPE_MEDIARENDER, MediaControl.DEVICE_GET_MODE.LIST);
				// Num is reset before filling, so a null or empty result leaves 0, and InitDevice
				// then clears the rest.
				Num = 0;
				if (servicelist != null && servicelist.size()>0)
				{	
					Num = servicelist.size();
					Renderer_list = new String[Num];
					RendererId_list = new String[Num];
					DeviceIp_list = new String[Num];
					for(int i=0; i<Num; i++)
					{
						MediaDevice mdev = servicelist.get(i);
						// A null entry leaves that slot null in all three arrays while Num still
						// counts it.
						if (mdev != null)
						{
							// Names are shortened here with the limit 14, so DeviceConnect usually
							// receives names that are already shortened.
							Renderer_list[i] = getSubName(mdev.getName(), 14);
							RendererId_list[i] = mdev.getUdn();
							DeviceIp_list[i]= mdev.getIp();
  
						}
					}
					servicelist = null;	
				}
				else
				{
					InitDevice();
				}
			}
			else
			{
				Log.v("lyr","startController is false");
				try 
				{
					// When the controller fails to start, waits 2 seconds and then clears the
					// cache.
					Thread.sleep(2000);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				InitDevice();
			}				
			// The controller is stopped whether or not it started successfully.
			mc.stopController();
			Log.v("lyr","searchDevice end");
		}
    }
    
  	//搜索设备，获取DMR类型设备
    public synchronized static void searchDevice( MediaControl mc, RemoteController rmc,  int mTimeWaiting)
    {   
		if (mc == null)
		{
			Num = 0;	
   			Log.v("lyr","MediaControl handle is null!");			
		}
		else
		{
			if(mc != null)
			{
				mc.search ();
			}
			if(rmc != null)
			{
				rmc.search ();
			}
				
			secondsSleep(mTimeWaiting);
			servicelist = mc.getAllDeviceByDeviceType(MediaControl.DEVICETYPE_MEDIARENDER, MediaControl.DEVICE_GET_MODE.LIST);
			Num = 0;
			if (servicelist != null && servicelist.size()>0)
			{	
				Num = servicelist.size();
				Renderer_list = new String[Num];
				RendererId_list = new String[Num];
				DeviceIp_list = new String[Num];
				for(int i=0; i<Num; i++)
				{
					MediaDevice mdev= servicelist.get(i);
					if (mdev != null)
					{		
						Renderer_list[i] = mdev.getName();
						RendererId_list[i] = mdev.getUdn();
						DeviceIp_list[i] = mdev.getIp();		
					}
				}
				servicelist = null;	
			}
			else
			{
				InitDevice();
			}
		}
    }
    //开头延时
    private static void secondsSleep(int seconds)
	{	
		// A zero or negative wait becomes 5 seconds; for example, 0 waits 5000 ms.
		if (seconds <= 0)
		{
			seconds = 5;
		}
		try 
		{
			Thread.sleep(seconds*1000); // milliseconds
		} 
		catch (InterruptedException e) 
		{
			// An interruption is only logged, so the wait ends early and the search carries on
			// with whatever devices have been found.
			e.printStackTrace();
		}
		
	}
}
