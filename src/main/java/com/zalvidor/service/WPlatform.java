package com.zalvidor.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.motorola.wsm.android.tools.Log;

/**
 * Platform dependent code
 * It takes the necessary Wi-Fi locks and partial wake lock.
 * 
 * 
 */
public class WPlatform {
	static final String appName = "PTTExpress";
	static WifiManager.MulticastLock mlock = null;
	static WifiManager.WifiLock wlock = null;
	static WifiManager wm = null;
	static PowerManager pMgr = null;
	static PowerManager.WakeLock wakeLock = null;

    /**
     * Enable or disable Multicast
     */
    private static void enableMulticast (boolean enable) {
      if (wm!=null) { //no Wi-Fi manager, nothing to do
        if (enable) {
          if (mlock==null) mlock = wm.createMulticastLock(appName);
          mlock.setReferenceCounted(false);
          mlock.acquire();
          Log.te.dbg2(Log.Module.NOB.name(), "Multicast Lock acquired");
        }
        else 
          if (mlock!=null) { 
            mlock.release();
            Log.te.dbg2(Log.Module.NOB.name(), "Multicast Lock released");
          }
      }
    }

	/**
	 * Acquires the Wi-Fi lock, the multicast lock and a partial wake lock
	 * This should be invoked when Team Express service starts
	 */
	public static void grabWifiLock()
	{

	  if (wm==null) wm = (WifiManager) WPhone.context.getSystemService(Context.WIFI_SERVICE);

    if (wlock==null) wlock = wm.createWifiLock(appName);  //One single object
    wlock.setReferenceCounted(false);
    wlock.acquire();
    Log.te.dbg2(Log.Module.NOB.name(), "Wifi Lock acquired");
    
    enableMulticast(true);

	  if (pMgr==null) pMgr = (PowerManager) WPhone.context.getSystemService(Context.POWER_SERVICE) ;

    if (wakeLock==null) wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, appName);
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire();
    Log.te.dbg2(Log.Module.NOB.name(), "Partial Wake Lock acquired");
    
	}

	/**
	 * Releases the wake lock, the multicast lock and the Wi-Fi lock.
	 * This should be invoked when Team Express service stops
	 */
	public static void releaseWifiLock()
	{
    if (wakeLock!=null) wakeLock.release();
    Log.te.dbg2(Log.Module.NOB.name(), "Partial Wake Lock released");
    
    enableMulticast(false);
    
    if (wlock!=null) wlock.release();
    Log.te.dbg2(Log.Module.NOB.name(), "Wifi Lock released");
    
    wakeLock = null;
    wlock = null;
    wm = null;
    pMgr = null;
	}
}
