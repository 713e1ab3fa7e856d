/*
 * The start: the service reaches the state its configuration gives and broadcasts it.
 */
package com.zalvidor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.motorola.wsm.android.te.ua.TEState;
import com.motorola.wsm.android.tools.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SystemServiceTest {
	private ServiceController<SystemService> service;

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
	}

	@Test
	public void shippedConfigurationReachesIdle() throws Exception {
		// Device.config(null) is called before the start, and the file must exist once IDLE is
		// reached.
		File config = Device.config(null);
		Device.wifi("127.0.0.1");
		service = Device.start();
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.IDLE, 5000));
		assertTrue(config.exists());
		assertTrue(Device.waitFor(() -> !Device.broadcasts(TEIntentManager.stateChangedAction).isEmpty(), 2000));
		// The first state broadcast tells that the service is enabled on profile 1, channel 1; -1
		// and false are only the defaults for a missing extra.
		Intent enabled = Device.broadcasts(TEIntentManager.stateChangedAction).get(0);
		assertTrue(enabled.hasExtra("SERVICE"));
		assertTrue(enabled.getBooleanExtra("ENABLE", false));
		assertEquals(1, enabled.getIntExtra("PROFILE_ID", -1));
		assertEquals(1, enabled.getIntExtra("CHANNEL_ID", -1));
		assertTrue(new File(WPhone.getLogFileName()).exists());
	}

	@Test
	public void logFileFollowsTheSdCard() throws Exception {
		Device.config(null);
		Device.wifi("127.0.0.1");
		service = Device.start();
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.IDLE, 5000));
		// The log path is read before the eject, so it can be compared after the remount.
		File log = new File(WPhone.getLogFileName());
		// Ejecting the card closes the log stream, and mounting it opens a new one.
		Device.context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
		assertTrue(Device.waitFor(() -> Log.te.getStream() == null, 2000));
		Device.context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		assertTrue(Device.waitFor(() -> Log.te.getStream() != null, 2000));
		// After the remount a non-empty ".bck" copy sits beside a new log file.
		assertTrue(new File(log.getPath() + ".bck").length() > 0);
		assertTrue(log.exists());
	}

	@Test
	public void disabledAndClientDisabledFromConfiguration() throws Exception {
		Device.wifi("127.0.0.1");
		File config = Device.config(null);
		service = Device.start();
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.IDLE, 5000));
		// Each configuration change is tested on a new service, so the current one is destroyed
		// first.
		service.destroy();
		String shipped = new String(Files.readAllBytes(config.toPath()), "UTF-8");

		// Every enable="true" in the shipped text becomes false, which must bring the service to
		// DISABLED and a broadcast with ENABLE false.
		Device.config(shipped.replace("enable=\"true\"", "enable=\"false\""));
		service = Device.start();
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.DISABLED, 5000));
		assertTrue(Device.waitFor(() -> Device.broadcasts(TEIntentManager.stateChangedAction).stream()
				.anyMatch(i -> i.hasExtra("SERVICE") && !i.getBooleanExtra("ENABLE", true)), 2000));
		service.destroy();

		// disablePTTClient on the Application element gives CLIENT_DISABLED instead.
		Device.config(shipped.replace("<Application ", "<Application disablePTTClient=\"true\" "));
		service = Device.start();
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.CLIENT_DISABLED, 5000));
		Intent request = new Intent(TEIntentManager.requestAction).putExtra("SERVICE", "").putExtra("ENABLE", true);
		// The application is granted requestPermission before the enable request is sent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TEIntentManager.requestPermission);
		Device.context().sendBroadcast(request);
		// The request is answered with a SERVICE_DISABLED error broadcast; the client stays
		// disabled.
		assertTrue(Device.waitFor(() -> Device.broadcasts(TEIntentManager.errorAction).stream()
				.anyMatch(i -> "SERVICE_DISABLED".equals(i.getStringExtra(TEIntentManager.errorMsg))), 2000));
	}
}
