/*
 * Test helper that plays the device under Robolectric: a connected Wi-Fi network with the given
 * address, mounted external storage, an optional configuration file, the service's start and
 * stop, and waiting on the main looper for a condition.
 */
package com.zalvidor.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Device {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Wi-Fi connected with address ip (null: Wi-Fi down). */
	public static void wifi(String ip) throws Exception {
		Context c = context();
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		if (ip == null) {
			shadowOf(cm).setActiveNetworkInfo(null);
			shadowOf(info).setInetAddress(InetAddress.getByName("0.0.0.0"));
		} else {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, true));
			shadowOf(info).setInetAddress(InetAddress.getByName(ip));
			shadowOf(info).setMacAddress("02:00:00:00:00:01");
		}
		shadowOf(wm).setConnectionInfo(info);
	}

	/** The configuration file; written from xml when xml is not null. */
	public static File config(String xml) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File f = new File(Environment.getExternalStorageDirectory(), "ptt/PTTConfig.xml");
		if (xml != null) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), xml.getBytes("UTF-8"));
		}
		return f;
	}

	public static ServiceController<SystemService> start() {
		return Robolectric.buildService(SystemService.class).create();
	}

	/** Runs the main looper until cond holds; false after ms milliseconds. */
	public static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return cond.getAsBoolean();
	}

	/** The broadcasts sent with action so far. */
	public static List<Intent> broadcasts(String action) {
		List<Intent> result = new ArrayList<Intent>();
		for (Intent i : shadowOf((android.app.Application) context()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				result.add(i);
		return result;
	}
}
