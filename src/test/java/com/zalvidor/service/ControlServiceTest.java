/*
 * Controlling the running service: request intents with their broadcasts
 * and errors, the profile and channel keys, coexistence with a phone call, and a configuration
 * file rewritten with a bad value.
 */
package com.zalvidor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zalvidor.service.Device.key;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.motorola.wsm.android.te.ua.CoexistanceObserver;
import com.motorola.wsm.android.te.ua.TEState;
import com.motorola.wsm.android.te.ua.TEStateMachine;
import com.zalvidor.channels.TEChannelManager;
import com.zalvidor.channels.TEConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {
	/**
	 * Kept in a field so tearDown can destroy the service even when a test fails midway.
	 */
	private ServiceController<SystemService> service;

	private File start(String profileAttributes) throws Exception {
		Device.wifi("127.0.0.1");
		File config = Device.shippedConfig("");
		String xml = new String(Files.readAllBytes(config.toPath()), "UTF-8").replace("<Profile ", "<Profile " + profileAttributes + " ");
		Device.config(xml.replace("</PTTConfig>", "<Profile profileId=\"2\" profileName=\"Second\">"
				+ "<Channel id=\"5\" name=\"Two\" type=\"Home\" replyable=\"true\" priority=\"1\" preemptor=\"false\" cdr=\"false\"/>"
				+ "</Profile></PTTConfig>"));
		service = Device.start();
		// Requests are only sent once the state machine has reached IDLE.
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.IDLE, 5000));
		return config;
	}

	@After
	public void tearDown() {
		// Null when start failed before the service was built.
		if (service != null)
			service.destroy();
	}

	private static void request(String extra, String key, Object value) {
		// The command is an extra with an empty value; value adds a Boolean or Integer extra under
		// key, and null adds nothing more.
		Intent intent = new Intent(TEIntentManager.requestAction).putExtra(extra, "");
		if (value instanceof Boolean)
			intent.putExtra(key, (Boolean) value);
		else if (value != null)
			intent.putExtra(key, (Integer) value);
		// Granted right before sending, so the receiver accepts this broadcast; the profile test's
		// first broadcast goes out before any grant.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TEIntentManager.requestPermission);
		Device.context().sendBroadcast(intent);
	}

	/**
	 * Looks through every error broadcast sent so far, so an older one with the same message also
	 * counts; false after 2 s.
	 */
	private static boolean error(String error) throws InterruptedException {
		return Device.waitFor(() -> Device.broadcasts(TEIntentManager.errorAction).stream()
				.anyMatch(i -> error.equals(i.getStringExtra(TEIntentManager.errorMsg))), 2000);
	}

	/**
	 * Needs the command extra and key equal to value; the -1 default means a missing key never
	 * matches a real ID.
	 */
	private static boolean changed(String extra, String key, int value) throws InterruptedException {
		return Device.waitFor(() -> Device.broadcasts(TEIntentManager.stateChangedAction).stream()
				.anyMatch(i -> i.hasExtra(extra) && i.getIntExtra(key, -1) == value), 3000);
	}

	@Test
	public void enableDisableAndTheirErrors() throws Exception {
		start("");
		// Enabling a service that is already enabled is answered with SERVICE_ENABLED.
		request("SERVICE", "ENABLE", true);
		assertTrue(error("SERVICE_ENABLED"));
		request("SERVICE", "ENABLE", false);
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.DISABLED, 3000));
		// While disabled, a profile switch is refused with SERVICE_DISABLED.
		request("SWITCH_PROFILE", "PROFILE_ID", 2);
		assertTrue(error("SERVICE_DISABLED"));
		request("SERVICE", "ENABLE", true);
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.IDLE, 3000));
		// Counts every SERVICE broadcast with ENABLE true since start; exactly two are expected.
		assertTrue(Device.waitFor(() -> Device.broadcasts(TEIntentManager.stateChangedAction).stream()
				.filter(i -> i.hasExtra("SERVICE") && i.getBooleanExtra("ENABLE", false)).count() == 2, 2000));
		// After re-enabling, the Home channel gets its multicast transport back.
		assertTrue(Device.waitFor(() -> TEStateMachine.getInstance().getActiveHome().getMulticastTransport() != null, 3000));
	}

	@Test
	public void profileAndChannelSwitches() throws Exception {
		start("");
		// A sender without the request permission is not heard.
		Device.context().sendBroadcast(new Intent(TEIntentManager.requestAction).putExtra("SWITCH_PROFILE", "").putExtra("PROFILE_ID", 9));
		// assertFalse here waits the whole 2 s, showing the unpermitted request got no answer.
		assertFalse(error("INVALID_PROFILE_ID"));
		request("SWITCH_PROFILE", "PROFILE_ID", 9);
		assertTrue(error("INVALID_PROFILE_ID"));
		request("SWITCH_PROFILE", "PROFILE_ID", 2);
		assertTrue(changed("PROFILE_CHANGED", "PROFILE_ID", 2));
		// Profile 2's Home channel is channel 5.
		assertEquals(5, TEStateMachine.getInstance().getActiveHome().getId());
		assertEquals("Second", WPhone.getProfile().getStr(TEConfiguration.ProfileConfigs.profileName));
		// Two presses of L1 switch the profile back to 1.
		key("L1", KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP);
		assertTrue(Device.waitFor(() -> TEChannelManager.getCurrentProfileID() == 1, 3000));
		assertTrue(changed("PROFILE_CHANGED", "PROFILE_ID", 1));

		// Channel 3 is refused by type, channel 5 belongs to profile 2, and channel 2 is accepted.
		request("SWITCH_CHANNEL", "CHANNEL_ID", 3);
		assertTrue(error("INVALID_CHANNEL_TYPE"));
		request("SWITCH_CHANNEL", "CHANNEL_ID", 5);
		assertTrue(error("INVALID_CHANNEL_FOR_PROFILE"));
		request("SWITCH_CHANNEL", "CHANNEL_ID", 2);
		assertTrue(changed("CHANNEL_CHANGED", "CHANNEL_ID", 2));
		// From channel 2 one L1 press lands on 4 and the next on 1, passing over 3, the channel
		// refused above.
		key("L1", KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP);
		assertTrue(changed("CHANNEL_CHANGED", "CHANNEL_ID", 4));
		key("L1", KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP);
		assertTrue(changed("CHANNEL_CHANGED", "CHANNEL_ID", 1));
		assertTrue(Device.waitFor(() -> TEStateMachine.getInstance().getActiveHome().getMulticastTransport() != null, 3000));
	}

	@Test
	public void alternativeChannelTimerBringsHomeBack() throws Exception {
		// With a 500 ms timer on the profile, a switch to alternative channel 2 is followed, with
		// no request, by a change back to Home channel 1.
		start("alternativeChannelSwitchTimer=\"500\"");
		request("SWITCH_CHANNEL", "CHANNEL_ID", 2);
		assertTrue(changed("CHANNEL_CHANGED", "CHANNEL_ID", 2));
		assertTrue(changed("CHANNEL_CHANGED", "CHANNEL_ID", 1));
		assertEquals(1, TEStateMachine.getInstance().getActiveHome().getId());
	}

	@Test
	public void phoneCallCoexists() throws Exception {
		start("");
		Context c = Device.context();
		AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		// Both the call state and the audio mode are set before the phone-state broadcast tells
		// the service to check them.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		am.setMode(AudioManager.MODE_IN_CALL);
		c.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		assertTrue(Device.waitFor(() -> TEStateMachine.getInstance().isCoexisting(), 3000));
		// A press of L2 held for 900 ms during a phone call leaves the state IDLE.
		key("L2", KeyEvent.ACTION_DOWN);
		Device.waitFor(() -> false, 900);
		assertEquals(TEState.IDLE, TEState.getCurrentState());
		key("L2", KeyEvent.ACTION_UP);
		// Asking to coexist while already coexisting is answered with SERVICE_COEXISTING.
		request("COEXIST", "ENABLE", true);
		assertTrue(error("SERVICE_COEXISTING"));

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		am.setMode(AudioManager.MODE_NORMAL);
		c.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		assertTrue(Device.waitFor(() -> !TEStateMachine.getInstance().isCoexisting(), 3000));
		request("COEXIST", "ENABLE", false);
		assertTrue(error("SERVICE_NOT_COEXISTING"));
		// A newer audio mode such as call screening is checked like the others.
		am.setMode(AudioManager.MODE_CALL_SCREENING);
		CoexistanceObserver.getInstance().checkStateAndUpdateTE();
	}

	@Test
	public void rewrittenConfigurationReloadsWithDefaults() throws Exception {
		File config = start("");
		String xml = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		// The live file is rewritten with gcJitterSize 9, which is invalid, and gcHangTimer 2000;
		// seeing 2000 in the profile shows the service reloaded the file.
		Files.write(config.toPath(), xml.replace("<Application ", "<Application gcJitterSize=\"9\" gcHangTimer=\"2000\" ").getBytes("UTF-8"));
		assertTrue(Device.waitFor(() -> WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.gcHangTimer) == 2000, 5000));
		// The rejected entry is reported in a toast naming gcJitterSize.
		assertTrue(Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("gcJitterSize"), 3000));
		assertEquals(3, WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.gcJitterSize));
		String corrected = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		// The file is corrected on disk too: 3 is in and 9 is gone.
		assertTrue(corrected.contains("gcJitterSize=\"3\""));
		assertFalse(corrected.contains("gcJitterSize=\"9\""));
		// After the reload the state machine is back in IDLE.
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.IDLE, 3000));
	}
}
