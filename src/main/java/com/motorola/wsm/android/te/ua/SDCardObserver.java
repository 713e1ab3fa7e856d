/*
 * Restarts or stops file logging as external media is mounted or ejected. startObserver stores the
 * context and registers one receiver for both media actions, and stopObserver unregisters it,
 * logging any failure. On each broadcast, the configured log level is converted with
 * logLevelString2Int. When that gives -1 the broadcast is ignored; otherwise a mount restarts
 * logging at that level and an eject passes -1 to initLogging.
 */
package com.motorola.wsm.android.te.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zalvidor.channels.TEConfiguration;
import com.zalvidor.service.WPhone;

public class SDCardObserver implements ResourceObserver{
	static SDCardObserver instance = null;
	Context context;
	BroadcastReceiver mSDCardStateChangeListener;
	
	private SDCardObserver(){
		
	}
	
	static public SDCardObserver getInstance(){
		if(instance == null)
			instance = new SDCardObserver();
		return instance;
	}

	public void startObserver(Context context) {
		this.context = context;
		 mSDCardStateChangeListener = new BroadcastReceiver() {
			
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				int log_level = WPhone.logLevelString2Int( WPhone.getProfile().getStr( TEConfiguration.ApplicationConfigs.logLevel ) );
				if( log_level != -1 ) {
					if(action==null){
						Log.e( "PTT", "registerSDCardStateChangeListener() action is null!" );			
					}else if(action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {
						Log.i( "PTT", "sdcard is available now, restarting logging" );
						WPhone.initLogging( log_level );
					} else if(action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
						Log.i( "PTT", "sdcard ejected, stop logging" );
						WPhone.initLogging( -1 );
					}
				}
			}
		};
	
		IntentFilter	filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media intents carry a file URI, so the filter must name that scheme or it would not
		// match them.
		filter.addDataScheme("file");
		context.registerReceiver( mSDCardStateChangeListener, filter );
	}

	/**
	 * Does nothing before startObserver, since context is still null then.
	 */
	public void stopObserver(Object... objects) {
		try{
			if(context != null && mSDCardStateChangeListener != null)
				context.unregisterReceiver(mSDCardStateChangeListener);
		}catch(Exception e){
			com.motorola.wsm.android.tools.Log.te.err2("SDCard", "Exception at OnInterceptTouchEvent "+e);
			com.motorola.wsm.android.tools.Log.te.pe(e);
			e.printStackTrace();		
		}
	}

}
