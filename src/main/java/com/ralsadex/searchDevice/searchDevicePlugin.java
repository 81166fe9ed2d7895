/*
 * Cordova plugin that connects a JavaScript device-selection page to the shared
 * SearchDeviceService state. execute refreshes the current Wi-Fi SSID, dispatches on the action
 * name, and each handler replies asynchronously through success or error with the callback id.
 * Discovery results come from SearchDeviceService as parallel arrays of names, ids and IPs. The
 * plugin caches these in fields and turns them into JSON entries with a truncated title, an "IP:"
 * string and a connect/disconnect state. The selected device and the SSID it was found on live in
 * SearchDeviceService, and onListItemClick indexes into the cached arrays, so initDeviceList or a
 * search must run before it.
 */
package com.ralsadex.searchDevice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ralsadex.multiscreen.mediacontrol.MediaControl;
import com.ralsadex.tvAssist.EPG;
import com.ralsadex.tvAssist.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class searchDevicePlugin extends Plugin {
	/**
	 * When true, SearchDevice builds no list and sends no reply; it writes the cached fields back
	 * into SearchDeviceService instead.
	 */
	private boolean keyBack = false;
	 /**
	  * Maximum title length passed to getSubName; longer device names are cut to this many
	  * characters plus "...".
	  */
	 private int  subNum = 14;
	private int Position = 0;//current connecting device
	/**
	 * Parallel to RendererId_list and DeviceIp_list: index i of each describes the same device,
	 * and Num says how many entries are valid.
	 */
	private String []Renderer_list = null;
 	private String []RendererId_list =  null;
 
 
	private String []DeviceIp_list = null;
	 private String DeviceUuid  =  null;
	/**
	 * SSID read by CheckWifiName; stays null until Wi-Fi has been seen CONNECTED.
	 */
	private String wifiName = null;
 	int Num = 0;
 	/**
 	 * Display maps mirroring each JSON entry (title, info, state) built by initDevice and
 	 * SearchDevice; cleared before each rebuild.
 	 */
 	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private String deviceName = null;
	private MediaControl mc = new MediaControl(null); 
 
	/**
	 * Set true when SearchDevice selects or finds the connected device, and false when a search
	 * finds none.
	 */
	private boolean connectflag = false;	
	private JSONObject jsonObj = new JSONObject();
	/**
	 * Reused for every no-Wi-Fi reply; its "wifiState" key is overwritten each time.
	 */
	private JSONObject wifiState_jsonObj =new  JSONObject();
	/**
	 * Result of initDevice; it is replaced with a fresh empty array at the start of each call, so
	 * it stays empty on an early return.
	 */
	private JSONArray deviceInfoList_jsonArray = new JSONArray();
	private String mcallbackId=null;
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId)
	{
  		// The returned result only reports the dispatch outcome with an empty message; device data
  		// reaches JavaScript through the success or error calls each handler makes with
  		// callbackId.
  		PluginResult.Status status = PluginResult.Status.OK;
  		Log.i("liyulin","execute-searchDevicePlugin");  
  		PluginResult result;
  		// Refreshes wifiName before every action, so initDevice compares against the current SSID
  		// and onListItemClick stores it.
  		CheckWifiName();
  		try{
  			String info="";
  			if (action.equals("initDeviceList")) {
  				initDeviceList(callbackId);
  			} else if(action.equals("searchDevice")){
  				SearchDevice(callbackId);
  			}else if(action.equals("onClickFresh")){
  				onClickFresh(callbackId);
  			}else if(action.equals("onListItemClick")){
  				onListItemClick(args.getString(0),callbackId);
  			}else if(action.equals("GetDeviceStatus")){
  				GetDeviceStatus(callbackId);
  			}
  			else {
  				status = PluginResult.Status.INVALID_ACTION;
  			} 	
  			result = new PluginResult(status, info);
  		}catch( JSONException e) {
  			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
  		}
  		return result;
	}
	
	
	private void GetDeviceStatus(String callbackId){
 		Log.i("liyulin","000000"); 
		String uuid =SearchDeviceService.GetDeviceUuidID();
		Log.i("liyulin","111111"); 
		// No selected device id in the shared service means nothing is connected, so the localized
		// disconnect text is sent as an error.
		if(uuid==null){
			Log.i("liyulin","2222"); 
			error(EPG.context.getString(R.string.disconnect_tv), callbackId);
		}else{
 			Log.i("liyulin","333333"); 
			success(SearchDeviceService.GetDeviceName(), callbackId);
		}
	}
	
	private void initDeviceList(String callbackId) throws JSONException {
		// If Wi-Fi is connected or connecting, the cached list is shown. Otherwise the shared list
		// is reset and {"wifiState":"nowifi"} is sent so the page can show the no-Wi-Fi state.
		if(!checkNetworkInfo()){
			SearchDeviceService.InitDevice();//reinit deviceList to null
			wifiState_jsonObj.put("wifiState","nowifi");
 		 	success(new PluginResult(PluginResult.Status.OK,wifiState_jsonObj),callbackId);
			
		}else{
		
 	  		initDevice();
  	  		// An empty array sends no callback at all, for example after an SSID change or when no
  	  		// device is selected.
  	  		if(deviceInfoList_jsonArray.length()>0){
  	  			success(new PluginResult(PluginResult.Status.OK,deviceInfoList_jsonArray),callbackId);
  	  		}
  	  		
		}
		
	}
	
	 public void onClickFresh(String callbackId) throws JSONException{		 
		  Log.i("liyulin", "onClickFresh");
		  
			// Gives the same no-Wi-Fi reply as initDeviceList; with Wi-Fi a fresh discovery runs
			// and SearchDevice sends the list.
			if(!checkNetworkInfo()){
				SearchDeviceService.InitDevice();//reinit deviceList to null
 			 	wifiState_jsonObj.put("wifiState","nowifi");
	 		 	success(new PluginResult(PluginResult.Status.OK,wifiState_jsonObj),callbackId);
				
			}else{
				Log.i("liyulin", "start to search");
 			 	SearchDevice(callbackId);
			}
	 }
	  
	 
	 public void onListItemClick( String position,String callbackId) throws JSONException
	    {
		 // position is the decimal index of the tapped row and is used directly on the arrays
		 // cached by the last initDevice or SearchDevice call.
		 Position = Integer.parseInt(position);
 		 SearchDeviceService.SetWifiName(wifiName);
		 SearchDeviceService.SetDeviceUuidID(RendererId_list[Position]) ;
		 SearchDeviceService.SetDeviceName(Renderer_list[Position]) ;
		 SearchDeviceService.SetDeviceIpAddr(DeviceIp_list[Position]);
		 SearchDeviceService.SetDeviceConnectState(true);
		
		 ConnectInfo connectInfo = new ConnectInfo(EPG.context);
		 // Persists the chosen device name; the read-back on the next line only feeds the log.
		 connectInfo.SaveConnectInfoToFile(Renderer_list[Position]);
		 Log.v("lyr","mulitscreen info is "+connectInfo.GetConnectInfoFromFile());
		 // Any existing command connection is closed first, so the socket is reconnected to the
		 // newly chosen device's IP on port 9342.
		 try {
			EPG.myCmdSocket.disConnectToServce();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	     if(!EPG.myCmdSocket.isConnectToServced()){
			try {
	    		 EPG.myCmdSocket.connectToServce(SearchDeviceService.GetDeviceIpAddr(), 9342);
	    	 }catch (IOException e) {
 				// On a failed connect the socket is closed again and an error with an empty
 				// message is sent; a successful connect sends no reply.
 				try {
					EPG.myCmdSocket.disConnectToServce();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				error("", callbackId);
	    	}
	     }
	  }
	  
	 /**
	  * Example with subNum 14: "Living Room Television" (22 characters) becomes "Living Room
	  * Te...". A null name or negative subNum gives a single space, and a subNum of 0 or at least
	  * the name's length returns the name unchanged.
	  */
	 String  getSubName(String name , int subNum)
	 {
	    if(name  == null || subNum<0){
	    	name = " ";
	    	return name;
	    }
	   
	    String  subName;
	    if(subNum == 0 )
	    {
	    	subName = name;
	  	}
	    else if(subNum>= name.length())
	    {
	    	subName = name;
	     }
	    else 
	    {
	    	 subName = name.substring(0,subNum);
	    	subName += "...";
	    }
	    
 	    return subName;
	  }
	 
	 public void initDevice() throws JSONException {
		 deviceInfoList_jsonArray = new JSONArray();
 		 String beforeWifiName =SearchDeviceService.GetWifiName();
 	  	 // A missing stored or current SSID leaves the array empty.
 	  	 if(beforeWifiName==null||wifiName==null){
 	  	
 	  	
 	  		 return;
 	  	 }else if(beforeWifiName.equals(wifiName)){
 	  		 
 	  		 
 	  		// The SSID matches the one the list was stored with, so the cached discovery result is
 	  		// still valid and is reloaded from the service.
 	  		list.clear();
 	  		Renderer_list = SearchDeviceService.GetDeviceUuidListName();
		 	RendererId_list = SearchDeviceService.GetDeviceUuidListID();
		 	DeviceIp_list = SearchDeviceService.GetDeviceIpAddrList();
		 	Num = SearchDeviceService.GetDeviceCount();
		 	Log.v("lyr","initDeviceList dev num is "+Num);
		 	DeviceUuid  =  SearchDeviceService.GetDeviceUuidID();
			// Entries are built only while a device is selected; with no selected id the array
			// stays empty and initDeviceList sends nothing.
			if(DeviceUuid != null)	{
			deviceName =  SearchDeviceService.GetDeviceName();
					
			for(int i = 0; i < Num ; i++)									
			{		if(DeviceIp_list[i]==null){
				   DeviceIp_list[i]="IpInfo";
			   }
				Map<String, Object> map = new HashMap<String, Object>();
 				map.put("title", getSubName(Renderer_list[i],subNum));
				map.put("info", "IP:"+DeviceIp_list[i] );
 				JSONObject deviceInfo = new JSONObject();
 				deviceInfo.put("title", getSubName(Renderer_list[i],subNum));
 				deviceInfo.put("ip", "IP:"+DeviceIp_list[i] );
				
 				// Only the entry whose id equals the selected id is marked "connect".
 				if(DeviceUuid.equals(RendererId_list[i])){
					map.put("state", "connect");
 					deviceInfo.put("state", "connect");
					
					list.add(map);
				}else{
					map.put("state", "disconnect");
 					deviceInfo.put("state", "disconnect");
					
					list.add(map);
				}	
				
 				deviceInfoList_jsonArray.put(deviceInfo);
				
			}
  		}
			
 	}else{
		// A different SSID means the stored results belong to another network, so the shared list
		// is reset and nothing is shown.
		SearchDeviceService.InitDevice();  	
	}
 	 }
	 public void SearchDevice(String callbackId) throws JSONException{
		 
		 	Log.v("lyr","SearchDevice");
		 	Log.i("liyulin", "send message to js fresh device list");
		 	JSONArray deviceInfoList_tmpjsonArray = new JSONArray();
         // Runs discovery; the results are then read back through the SearchDeviceService getters
         // below.
         SearchDeviceService.searchDevice();
 	   	if(!keyBack)
 		{
			 list.clear();
	 		 Renderer_list = SearchDeviceService.GetDeviceUuidListName();
			 RendererId_list = SearchDeviceService.GetDeviceUuidListID();
			 DeviceIp_list = SearchDeviceService.GetDeviceIpAddrList();
			 Num = SearchDeviceService.GetDeviceCount();
			 Log.v("lyr","yaya SearchDevice dev num is "+Num);
			 DeviceUuid  =  SearchDeviceService.GetDeviceUuidID();
			 for(int i = 0; i < Num ; i++) {
				 if(DeviceIp_list[i]==null){
					   DeviceIp_list[i]="IpInfo";
				 }
				 
			 }	
			 // Three cases by device count: none resets the shared state, exactly one is selected
			 // automatically, and several keep the previous selection if it is still present.
			 if(Num == 0)
			 
 			 {	                     		
  
 			 	 SearchDeviceService.InitDevice();  //reinit deviceList to null   
			 	 SearchDeviceService.SetDeviceConnectState(false);		
		           	 			 
		           	 if(!keyBack)
		           	 {
		           		 Log.i("liyulin", "num=0");  
		           		 
		           	 }                
			 	connectflag=false;
		         Log.v("lyr","sendmessage 0");
		         
		     }
			 else if(Num == 1)		
			 {		
				 
			 	
 			 	// The single device found becomes the selected one without user action. It is
 			 	// recorded with the current SSID so a later initDeviceList reuses it.
 			 	SearchDeviceService.SetDeviceUuidID(RendererId_list[0]) ;
			 	SearchDeviceService.SetDeviceName(Renderer_list[0]) ;
			 	SearchDeviceService.SetDeviceIpAddr(DeviceIp_list[0]);
			 	SearchDeviceService.SetDeviceConnectState(true);	
			 	SearchDeviceService.SetWifiName(wifiName);
 
				
					JSONObject deviceInfo = new JSONObject();
					deviceInfo.put("title", getSubName(Renderer_list[0],subNum));
						deviceInfo.put("ip", "IP:"+DeviceIp_list[0] );
						deviceInfo.put("state", "connect");
						deviceInfoList_tmpjsonArray.put(deviceInfo);
					
					connectflag=true;
					
	        	Log.i("liyulin", "send message to js fresh device list");  
 		 		
 			 	// With Num equal to 1 this loop sleeps once, so the reply is delayed by about one
 			 	// second on the calling thread.
 			 	for(int i = 0; i < Num ; i++) {
			            try 
			             	{
			                   Thread.sleep(1000);
			            	} 
			             	catch (InterruptedException e) 
			             	{
			                   e.printStackTrace();
			            	}	
		        	}
					
 		            Log.i("liyulin", "send message to js fresh device list");  
		     }			
			 else
			 {	
				 
				 for(int i = 0; i < Num ; i++) {
	        		Log.i("liyulin", "send message to js fresh device list");
		         
					JSONObject deviceInfo = new JSONObject();
		             if( DeviceIp_list[i] == null){						
		      		   deviceInfo.put("ip","IpInfo");
		            }
		             else{
				    	deviceInfo.put("ip", "IP:"+DeviceIp_list[i] );
		            }
			    
			  	if(DeviceUuid != null)	 
			 	{                                             
                    // The previously selected device is stored again with the current SSID and its
                    // name saved via ConnectInfo, so a later initDeviceList on this network finds
                    // it.
                    if(DeviceUuid.equals(RendererId_list[i])){
                    	connectflag = true;
    				 	deviceInfo.put("title", getSubName(Renderer_list[i],subNum));
						deviceInfo.put("state", "connect");
						deviceInfoList_tmpjsonArray.put(deviceInfo);
 	        			
 			            SearchDeviceService.SetWifiName(wifiName);
 	        			SearchDeviceService.SetDeviceUuidID(RendererId_list[i]) ;
 	        			SearchDeviceService.SetDeviceName(Renderer_list[i]) ;
 	        			SearchDeviceService.SetDeviceIpAddr(DeviceIp_list[i]);
 		         		SearchDeviceService.SetDeviceConnectState(true);
                           			
                         ConnectInfo connectInfo = new ConnectInfo(EPG.context);
                         connectInfo.SaveConnectInfoToFile(Renderer_list[i]);
                         Log.v("lyr","mulitscreen info is "+connectInfo.GetConnectInfoFromFile());
                     }	                         
                     else{                        	
                    	deviceInfo.put("title", getSubName(Renderer_list[i],subNum));
 						deviceInfo.put("state", "disconnect");
 						deviceInfoList_tmpjsonArray.put(deviceInfo);                                     
                     }	                     
			     }else							 		 						
			 	 {                  
	                  // With no previous selection, every entry shows "disconnect" and nothing is
	                  // selected automatically.
	                  deviceInfo.put("title", getSubName(Renderer_list[i],subNum));
						deviceInfo.put("state", "disconnect");
						deviceInfoList_tmpjsonArray.put(deviceInfo);                               
			 	 }	
			  	
			}	
			}
 		      Log.i("liyulin", "deviceInfoList_tmpjsonArray.length="+deviceInfoList_tmpjsonArray.length());  
		
			// Sent in all three cases; when no device is found this is an empty array.
			success(new PluginResult(PluginResult.Status.OK,deviceInfoList_tmpjsonArray),callbackId);
				 	
 		}
     	else 		{			
 		 	// Pushes the plugin's cached arrays, count, selected id and name back into the shared
 		 	// service; deviceName is only assigned by initDevice.
 		 	SearchDeviceService.SetDeviceUuidListID(RendererId_list);
 		 	SearchDeviceService.SetDeviceUuidListName(Renderer_list);
 		 	SearchDeviceService.SetDeviceCount(Num);
 		 	SearchDeviceService.SetDeviceIpAddrList(DeviceIp_list);	
 			SearchDeviceService.SetDeviceUuidID(DeviceUuid) ;
  			SearchDeviceService.SetDeviceName(deviceName) ;
    	}	 
	 }
	 
		

	 
	 /**
	  * Counts CONNECTING as available, whereas CheckWifiName reads the SSID only once the state is
	  * CONNECTED.
	  */
	 public boolean checkNetworkInfo(){
	        ConnectivityManager conMan = (ConnectivityManager)EPG.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        //wifi
	        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	        
	        if(wifi == NetworkInfo.State.CONNECTED||wifi == NetworkInfo.State.CONNECTING){
	            return true;
	        }
	        else
	        {
	            return false;
	        }
	         
	    }
	 
	 
	 void CheckWifiName(){
		 ConnectivityManager conMan = (ConnectivityManager)EPG.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        //wifi
	        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	        
	        // In any other state wifiName keeps its previous value, which may be an SSID from an
	        // earlier network.
	        if(wifi == NetworkInfo.State.CONNECTED){
	            WifiManager wifiManager =(WifiManager) EPG.context.getSystemService(Context.WIFI_SERVICE);
	            WifiInfo info = wifiManager.getConnectionInfo();
	            String afterName = info.getSSID();	     
	            wifiName = afterName;
	             
	             Log.i("liyulin","after name "+afterName);
	             Log.i("liyulin","before name "+SearchDeviceService.GetWifiName());
	             if(SearchDeviceService.GetWifiName()!=null){
	             	if(!afterName.equals(SearchDeviceService.GetWifiName())){
	             		
	             		
	             	}
	             }
	        }
	      
	 }
}
