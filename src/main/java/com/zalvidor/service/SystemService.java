/*
 * The background service: loads the configuration into the profile, opens the log file, creates
 * TEIntentManager and starts TEStateMachine, which brings the service to the configured state.
 * onDestroy stops what onCreate started.
 */
package com.zalvidor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.motorola.wsm.android.te.ua.TEStateMachine;
import com.zalvidor.channels.TEConfiguration;

public class SystemService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		WPhone.context = this;
		TEStateMachine.service = this;
		WPhone.loadProfile();
		WPhone.initLogging(WPhone.logLevelString2Int(WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.logLevel)));
		TEIntentManager.getInstance();
		TEStateMachine.getInstance().start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		TEStateMachine.getInstance().stop();
		TEIntentManager.getInstance().unregisterCoexistingIntents();
		TEIntentManager.instance = null;
		TEStateMachine.service = null;
		WPhone.initLogging(-1);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Shows text as a toast on the main thread. */
	public void showToast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(SystemService.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
