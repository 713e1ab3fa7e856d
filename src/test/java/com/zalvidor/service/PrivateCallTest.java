/*
 * Private calls in the running service: after a group call from a second device on 127.0.0.2,
 * the PC key (L2 double press, held) calls that device's user agent, talks, hears its answer and
 * hangs up after pcHangTimer; a busy peer refuses the call.
 */
package com.zalvidor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalvidor.service.Device.broadcast;
import static com.zalvidor.service.Device.key;

import android.view.KeyEvent;

import com.motorola.wsm.android.sip.ua.TeamExpressUserAgent;
import com.motorola.wsm.android.te.ua.StateChangeListener;
import com.motorola.wsm.android.te.ua.TEState;
import com.motorola.wsm.android.te.ua.TEStateMachine;
import com.zalvidor.channels.TEConfiguration.ApplicationConfigs;
import com.zalvidor.service.Device.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrivateCallTest {
	/**
	 * Null until Device.start returns, which is why tearDown checks it before destroying.
	 */
	private ServiceController<SystemService> service;
	/**
	 * Filled in order by the listener registered in setUp; a copy-on-write list lets the tests
	 * read it with indexOf and contains while the listener appends.
	 */
	private final List<TEState> states = new CopyOnWriteArrayList<TEState>();
	/**
	 * Every user agent made by agent(), kept so tearDown can halt each one.
	 */
	private final List<TeamExpressUserAgent> agents = new ArrayList<TeamExpressUserAgent>();


	@Before
	public void setUp() throws Exception {
		// Microphone, Wi-Fi address and shipped configuration are set before Device.start, so they
		// are in place when the service comes up.
		Device.microphone();
		Device.wifi("127.0.0.1");
		Device.shippedConfig("pcHangTimer=\"1000\" gcHangTimer=\"1000\"");
		// Registered before the start, so every state from startup on is recorded.
		TEStateMachine.getInstance().registerStateChangeListeners((StateChangeListener) states::add);
		service = Device.start();
		// The group call below is sent only once the service is IDLE and the active home channel
		// has a multicast transport to receive it.
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.IDLE, 5000));
		assertTrue(Device.waitFor(() -> TEStateMachine.getInstance().getActiveHome().getMulticastTransport() != null, 5000));
		// The try block closes the sending socket as soon as the call is sent.
		try (MulticastSocket peer = Device.peer()) {
			Device.sendCall(peer, 5000, 3, true);
		}
		// Waiting for the END broadcast means the received group call is over before any test
		// presses the PC key.
		assertTrue(Device.waitFor(() -> broadcast("GROUP_CALL_RECEIVED", "END"), 3000));
	}

	@After
	public void tearDown() {
		// The extra user agents are halted before the service is destroyed.
		for (TeamExpressUserAgent agent : agents)
			agent.halt();
		ShadowAudioRecord.clearSource();
		if (service != null)
			service.destroy();
	}

	/** A user agent of another device on host, beside the service's, on the same SIP port. */
	private Events agent(String host, String rtpPort) {
		// The local host and first RTP port are saved first, because the profile is shared with
		// the service and must be put back.
		String lochost = WPhone.getProfile().getStr(ApplicationConfigs.sip_lochost);
		String rtp = WPhone.getProfile().getStr(ApplicationConfigs.sip_rtp_port1);
		WPhone.getProfile().setParam(ApplicationConfigs.sip_lochost, host);
		WPhone.getProfile().setParam(ApplicationConfigs.sip_rtp_port1, rtpPort);
		Events events = new Events();
		agents.add(new TeamExpressUserAgent(events));
		// Restoring both values right after construction leaves the service's profile as it was.
		WPhone.getProfile().setParam(ApplicationConfigs.sip_lochost, lochost);
		WPhone.getProfile().setParam(ApplicationConfigs.sip_rtp_port1, rtp);
		// Only the event queue is returned; the agent itself is reached by its index in agents.
		return events;
	}

	/** The PC key: a double press, then held. */
	private static void pcKeyDown() throws InterruptedException {
		// Down, up, down: two presses, the second one held; the caller ends the hold with
		// ACTION_UP.
		key("L2", KeyEvent.ACTION_DOWN);
		key("L2", KeyEvent.ACTION_UP);
		key("L2", KeyEvent.ACTION_DOWN);
	}

	/**
	 * True once the state machine reports the given state, or false when ms runs out first.
	 */
	private static boolean state(TEState state, long ms) throws InterruptedException {
		return Device.waitFor(() -> TEState.getCurrentState() == state, ms);
	}

	@Test
	public void privateCallToTheLastTalker() throws Exception {
		Events peer = agent("127.0.0.2", "50012");
		TeamExpressUserAgent b = agents.get(0);
		pcKeyDown();
		// Waits up to 3000 ms for PC_SENDING, after the double press with the second press held.
		assertTrue(state(TEState.PC_SENDING, 3000));
		// The listener records states in the order they come, so this checks that PC_INITIATING
		// was recorded before PC_SENDING.
		assertTrue(states.indexOf(TEState.PC_INITIATING) < states.indexOf(TEState.PC_SENDING));
		assertTrue(Device.waitFor(() -> broadcast("PRIVATE_CALL_SENDING", "START"), 1000));
		// The peer's user agent first reports the incoming private call as accepted; the ACTIVE
		// state and the first voice may then come in either order.
		peer.expect("state ACCEPTED");
		// The first voice packet may come before the ACK is handled.
		assertEquals(new HashSet<String>(Arrays.asList("state ACTIVE", "talking true")),
				new HashSet<String>(Arrays.asList(peer.poll(5, TimeUnit.SECONDS), peer.poll(5, TimeUnit.SECONDS))));

		// Releasing the held key ends the sending half only: the call stays up in PC_IDLE and the
		// peer sees the talk stop.
		key("L2", KeyEvent.ACTION_UP);
		assertTrue(state(TEState.PC_IDLE, 2000));
		assertTrue(Device.waitFor(() -> broadcast("PRIVATE_CALL_SENDING", "END"), 1000));
		peer.expect("talking false");

		// The peer now talks back over the same call, so the service must move from PC_IDLE to
		// PC_RECEIVING.
		b.startTalking();
		assertTrue(state(TEState.PC_RECEIVING, 2000));
		assertTrue(Device.waitFor(() -> broadcast("PRIVATE_CALL_RECEIVED", "START"), 1000));
		// Keeps the peer talking for 300 ms before it stops.
		Thread.sleep(300);
		b.stopTalking();
		assertTrue(state(TEState.PC_IDLE, 2000));
		assertTrue(Device.waitFor(() -> broadcast("PRIVATE_CALL_RECEIVED", "END"), 1000));

		// With no more talk, the 1000 ms pcHangTimer set in setUp ends the call, so IDLE is
		// expected within 3000 ms and the peer then sees ENDED.
		assertTrue(state(TEState.IDLE, 3000));
		peer.expect("state ENDED");
		// After the hang-up, the peer's user agent holds no call.
		assertEquals(null, b.getCall());
	}

	@Test
	public void busyPeerRefuses() throws Exception {
		// Two extra user agents on their own hosts and RTP ports; agents.get(0) is the peer and
		// agents.get(1) is the third.
		Events peer = agent("127.0.0.2", "50012");
		Events third = agent("127.0.0.3", "50014");
		// The third device calls the peer first, so the peer is already in a call when the PC key
		// is pressed.
		assertTrue(agents.get(1).makeCall("127.0.0.2"));
		third.expect("state ACCEPTED", "state ACTIVE");
		peer.expect("state ACCEPTED", "state ACTIVE");

		pcKeyDown();
		// The service still starts a private call, but since the peer is busy it must fall back to
		// IDLE without ever reaching PC_SENDING.
		assertTrue(Device.waitFor(() -> states.contains(TEState.PC_INITIATING), 2000));
		assertTrue(state(TEState.IDLE, 3000));
		// The key is released only after IDLE is reached, so the refusal does not depend on the
		// release.
		key("L2", KeyEvent.ACTION_UP);
		assertTrue(!states.contains(TEState.PC_SENDING));
		// The peer's own events were all taken by the expect call above, so an empty queue means
		// the refused call produced nothing on the peer.
		assertTrue(peer.isEmpty());
	}
}
