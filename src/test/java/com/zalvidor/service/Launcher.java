/*
 * Starts the program for a user: SystemService under Robolectric on a device whose Wi-Fi address
 * is 127.0.0.1, with the configuration file -Dptt.config names (default: the shipped one), for
 * -Dptt.seconds seconds (default 30), printing each state change and each broadcast the service
 * sends. Run it with: mvn -q test -Dtest=Launcher [-Dptt.config=FILE] [-Dptt.seconds=N]
 * It is left out of the default test run.
 */
package com.zalvidor.service;

import android.content.Intent;
import android.os.Bundle;

import com.motorola.wsm.android.te.ua.TEState;
import com.motorola.wsm.android.te.ua.TEStateMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		String config = System.getProperty("ptt.config", "");
		long seconds = Long.parseLong(System.getProperty("ptt.seconds", "30"));
		Device.config(config.isEmpty() ? null : new String(Files.readAllBytes(Paths.get(config)), "UTF-8"));
		Device.wifi("127.0.0.1");
		TEStateMachine.getInstance().registerStateChangeListeners((TEState state) -> System.out.println("PTT state: " + state));
		ServiceController<SystemService> service = Device.start();
		int printed = 0;
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			Device.waitFor(() -> false, 200);
			List<Intent> sent = org.robolectric.Shadows.shadowOf((android.app.Application) Device.context()).getBroadcastIntents();
			for (; printed < sent.size(); printed++) {
				StringBuilder text = new StringBuilder("PTT broadcast: " + sent.get(printed).getAction());
				Bundle extras = sent.get(printed).getExtras();
				for (String key : extras == null ? java.util.Collections.<String>emptySet() : extras.keySet())
					text.append(" ").append(key).append("=").append(extras.get(key));
				System.out.println(text);
			}
		}
		service.destroy();
	}
}
