/*
 * Private calls between user agents on 127.0.0.1, 127.0.0.2 and 127.0.0.3: INVITE/200/ACK sets a
 * call up on both sides, the caller's captured tone reaches the callee's AudioTrack while the
 * callee reports the peer talking and then silent, and BYE ends both sides; a callee already in a
 * call refuses a second caller with 486, which ends that call.
 */
package com.motorola.wsm.android.sip.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvidor.channels.TEConfiguration.ApplicationConfigs;
import com.zalvidor.service.Device;
import com.zalvidor.service.Device.Events;
import com.zalvidor.service.WPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TeamExpressUserAgentTest {

	private final ArrayList<TeamExpressUserAgent> agents = new ArrayList<TeamExpressUserAgent>();
	private final AtomicInteger loudBytes = new AtomicInteger();
	/**
	 * Reads the data as 16-bit little-endian samples and counts 2 bytes per sample louder than
	 * 1000. For example, bytes E9 03 give 1001 and are counted, while E8 03 give exactly 1000 and
	 * are not.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener trackListener = (track, data, format) -> {
		for (int i = 0; i + 1 < data.length; i += 2)
			if (Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))) > 1000)
				loudBytes.addAndGet(2);
	};


	/**
	 * The profile is set before the agent is built, so each agent takes its own host. All agents
	 * share ports 14080 and 15010, and only their loopback addresses tell them apart.
	 */
	private Events agent(String host) {
		WPhone.getProfile().setParam(ApplicationConfigs.sip_lochost, host);
		WPhone.getProfile().setParam(ApplicationConfigs.sipLocalPort, "14080");
		WPhone.getProfile().setParam(ApplicationConfigs.sip_rtp_port1, "15010");
		Events events = new Events();
		agents.add(new TeamExpressUserAgent(events));
		return events;
	}

	@After
	public void tearDown() {
		for (TeamExpressUserAgent agent : agents)
			agent.halt();
		// The three profile values are cleared so the next test builds its agents from a clean
		// profile.
		for (ApplicationConfigs key : new ApplicationConfigs[] { ApplicationConfigs.sip_lochost,
				ApplicationConfigs.sipLocalPort, ApplicationConfigs.sip_rtp_port1 })
			WPhone.getProfile().setParam(key, null);
		ShadowAudioTrack.removeAudioDataListener(trackListener);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void callCarriesVoiceAndByeEndsIt() throws Exception {
		Device.microphone();
		ShadowAudioTrack.addAudioDataListener(trackListener);
		Events caller = agent("127.0.0.1");
		Events callee = agent("127.0.0.2");
		TeamExpressUserAgent a = agents.get(0), b = agents.get(1);

		assertTrue(a.makeCall("127.0.0.2"));
		caller.expect("state ACCEPTED", "state ACTIVE");
		callee.expect("state ACCEPTED", "state ACTIVE");
		// Equal Call-IDs show that both sides hold the same call.
		assertEquals(a.getCall().getCallId(), b.getCall().getCallId());

		a.startTalking();
		callee.expect("talking true");
		// Half a second of talking must put more than 500 loud samples, or 1000 bytes, through the
		// callee's track.
		Thread.sleep(500);
		a.stopTalking();
		callee.expect("talking false");
		assertTrue("decoded voice played: " + loudBytes, loudBytes.get() > 1000);

		a.hangup();
		caller.expect("state ENDED");
		callee.expect("state ENDED");
		// After BYE the callee no longer holds a call.
		assertNull(b.getCall());
		assertTrue(caller.isEmpty() && callee.isEmpty());
	}

	@Test
	public void busyCalleeRefusesWith486() throws Exception {
		Events first = agent("127.0.0.1");
		Events callee = agent("127.0.0.2");
		Events second = agent("127.0.0.3");
		assertTrue(agents.get(0).makeCall("127.0.0.2"));
		first.expect("state ACCEPTED", "state ACTIVE");
		callee.expect("state ACCEPTED", "state ACTIVE");

		// makeCall still returns true here; the refusal arrives later as a 486 status followed by
		// ENDED.
		assertTrue(agents.get(2).makeCall("127.0.0.2"));
		second.expect("status 486 Busy Here", "state ENDED");
		assertNull(agents.get(2).getCall());
		// the first call goes on
		assertEquals(agents.get(0).getCall().getCallId(), agents.get(1).getCall().getCallId());
		assertTrue(first.isEmpty() && callee.isEmpty());
	}
}
