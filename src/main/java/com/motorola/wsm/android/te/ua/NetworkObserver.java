/*
 * Watches connectivity broadcasts and keeps the profile's sip_lochost set to the device's Wi-Fi
 * IPv4 address. It posts WIFI_STATE_CHANGED to the TE state machine with true when a new address
 * is in use and false when Wi-Fi is lost. startObserver stores a static context and the
 * WifiManager and registers the receiver once; every broadcast then runs networkStateChanged. The
 * static isNetworkConnected lets callers poll the same Wi-Fi check; it also fills an empty
 * sip_lochost and restarts logging while the default log name is in use.
 */
package com.motorola.wsm.android.te.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import com.motorola.wsm.android.tools.Log;
import com.zalvidor.channels.TEConfiguration;
import com.zalvidor.service.WPhone;

public class NetworkObserver implements ResourceObserver{
	private static NetworkObserver instance = null;
    /**
     * Static so the static Wi-Fi check can use it; until startObserver runs, that check always
     * reports false.
     */
    private static Context appContext = null;
    private WifiManager wifiManager; 
    BroadcastReceiver networkReceiver = null; 
    /**
     * Guards startObserver against registering a second receiver.
     */
    boolean isObserving = false;
    /**
     * Last address seen; null until getLocalIP or a changed address sets it.
     */
    private String localIP;
    
    private NetworkObserver(){
	}
	
	static public NetworkObserver getInstance(){
		if(instance == null)
			instance = new NetworkObserver();
		return instance;
	}
	
	public String getLocalIP(){
		// Once started, the value is refreshed from the live connection; before that, the cached
		// value is returned.
		if(wifiManager!=null) 
			localIP=intToIp(wifiManager.getConnectionInfo().getIpAddress());
		return localIP;
	}
	
	public void stopObserver(Object... objects){
		// Cleared first, so a later start registers again even if unregistering fails. An
		// exception, for example from a second stop with the same receiver, is only logged.
		isObserving = false;
		try{
			if(appContext != null && networkReceiver != null)
				appContext.unregisterReceiver(networkReceiver);	
		}catch (Exception e) {
			Log.te.dbg2(Log.Module.NOB.name(), "Exception occured while stopping observers"+e.getMessage());
		}
	}
	
	public void startObserver(Context context){
		if(isObserving == false){
			Log.te.dbg2(Log.Module.NOB.name(), "Starting the network observer!!");
			appContext = context;
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
			Log.te.inf("start Network Observer", "TES");
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			networkReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					networkStateChanged();
				}
			};
			appContext.registerReceiver(networkReceiver, intentfilter);
			isObserving = true;
		}
	}
	
	/**
	 * Takes the low byte first, matching how WifiInfo packs the address: for example, 0x0101A8C0
	 * gives 192.168.1.1. Masking with 0xFF keeps each octet in 0 to 255 even when the int is
	 * negative.
	 */
	public String intToIp(int i) {
	       return ( i & 0xFF) + "." +
	       ((i >> 8 ) & 0xFF) + "." +
	       ((i >> 16 ) & 0xFF) + "." +
	       ((i >> 24 ) & 0xFF);
	}
	
	/**
	 * quick check to test if WiFi is available
	 */
	private static boolean checkWiFiConnection() {
		// Wi-Fi counts only when the active network is of Wi-Fi type and connected; any other
		// active network type gives false.
		boolean check = false;
		if(appContext != null){ //TODO: why appContext might be null?
			ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if(ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected())
				check = true;
		}
		return check;
	}
	
	public static boolean isNetworkConnected(){
		boolean is_wifi_connected = checkWiFiConnection(); 
		//Reinit log path & level accordingly
		
		if (WPhone.getLogFileName().endsWith(Build.MODEL+"_PTT_log.txt") && is_wifi_connected) {
			WPhone.removeStream();
			int log_level = WPhone.logLevelString2Int( WPhone.getProfile().getStr( TEConfiguration.ApplicationConfigs.logLevel ) );
			WPhone.initLogging( log_level ); //Create log after Wifi connected if using default log name			
		}
		Log.te.dbg2(Log.Module.NOB.name(), "isNetworkConnected ? " + is_wifi_connected);
		// Only an empty sip_lochost is filled here; an existing value is left for
		// networkStateChanged to replace.
		if(is_wifi_connected && WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.sip_lochost).length() == 0){ //update in configuration profile
			WifiManager wim = (WifiManager) WPhone.context.getSystemService(Context.WIFI_SERVICE);
		    String ipAddress = Formatter.formatIpAddress(wim.getConnectionInfo().getIpAddress());
		    WPhone.getProfile().setParam(TEConfiguration.ApplicationConfigs.sip_lochost, ipAddress);
		}
		return is_wifi_connected;
	}
	
	/**
	 * Synchronized so overlapping callers update the profile and post events one at a time.
	 */
	private synchronized void networkStateChanged(){
		TEStateEvent event = TEStateEvent.WIFI_STATE_CHANGED;
		if(checkWiFiConnection()){
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		    int ipAddress = wifiInfo.getIpAddress();
		    String ip = intToIp(ipAddress);
		    String oldIP = WPhone.getProfile().getParam(TEConfiguration.ApplicationConfigs.sip_lochost);	    
			Log.te.inf("networkStateChanged: WIFI connected, old ip= "+oldIP+" new ip= "+ip+ ", BSSID = "+wifiInfo.getBSSID(), Log.Module.NOB.name());
			// Connected but no address yet: nothing is posted, and a later broadcast with a real
			// address proceeds.
			if(ip.equalsIgnoreCase("0.0.0.0")){
				Log.te.err(" networkStateChanged: IP Address invalid, NOT activating. ip= " + ip, Log.Module.NOB.name());			
			}else if(ip.equalsIgnoreCase(oldIP)){
				Log.te.inf("Ignoring same IP notification " + ip, Log.Module.NOB.name());
			}
			else{
				WPhone.getProfile().setParam(TEConfiguration.ApplicationConfigs.sip_lochost, ip);
				localIP=ip;
				event.setData(true);
				TEStateMachine.getInstance().postEvent(event);
			}
		}else{
			Log.te.inf("networkStateChanged: WIFI not connected");
			// Clearing sip_lochost makes the next connection differ from the stored value, so a
			// true event follows even when the same address is assigned again.
			WPhone.getProfile().setParam(TEConfiguration.ApplicationConfigs.sip_lochost, "");	
			event.setData(false);
			TEStateMachine.getInstance().postEvent(event);
		}
    }
	
	public String getMACAddress() {
		// Returns an empty string before startObserver has run.
		return wifiManager == null ? "" : wifiManager.getConnectionInfo().getMacAddress();			 
	}
}
