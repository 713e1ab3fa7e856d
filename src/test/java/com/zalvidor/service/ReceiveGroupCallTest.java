/*
 * Receiving group calls in the running service: RTP from a second device on
 * 127.0.0.2 is played, broadcast and recorded; priorities, mute and Wi-Fi loss.
 */
package com.zalvidor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalvidor.service.Device.broadcast;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.motorola.wsm.android.te.ua.StateChangeListener;
import com.motorola.wsm.android.te.ua.TEState;
import com.motorola.wsm.android.te.ua.TEStateEvent;
import com.motorola.wsm.android.te.ua.TEStateMachine;
import com.zalvidor.channels.TEChannel;
import com.zalvidor.channels.TEChannelManager;
import com.zalvidor.channels.TEConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.MulticastSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ReceiveGroupCallTest {
	/**
	 * Null until Device.start returns; tearDown checks it before destroying.
	 */
	private ServiceController<SystemService> service;
	/**
	 * Stands for the second device that sends the group calls; closed in tearDown.
	 */
	private MulticastSocket peer;
	private final List<TEState> states = new CopyOnWriteArrayList<TEState>();
	/**
	 * Counts the bytes written to any AudioTrack; an AtomicInteger because the listener and the
	 * test can run on different threads.
	 */
	private final AtomicInteger played = new AtomicInteger();
	private final ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> played.addAndGet(data.length);

	@Before
	public void setUp() throws Exception {
		// Resetting the CDR log lets each test count its own rows.
		Device.resetCdrLog();
		Device.wifi("127.0.0.1");
		Device.shippedConfig("enableCDR=\"true\" gcHangTimer=\"1000\" muteExitTimer=\"2500\"");
		// The listener is static in the shadow, so it is removed in tearDown, or it would keep
		// counting in later tests.
		ShadowAudioTrack.addAudioDataListener(track);
		TEStateMachine.getInstance().registerStateChangeListeners((StateChangeListener) states::add);
		service = Device.start();
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.IDLE, 5000));
		// Channels 1 and 4 must both have multicast transports, since the preemption test receives
		// on both.
		assertTrue(Device.waitFor(() -> channel(1).getMulticastTransport() != null && channel(4).getMulticastTransport() != null, 5000));
		peer = Device.peer();
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(track);
		if (peer != null)
			peer.close();
		if (service != null)
			service.destroy();
	}

	private static TEChannel channel(int id) {
		// Linear search by id in the list given for 1; returns null when no channel has that id.
		for (TEChannel c : TEChannelManager.getInstance().getChannelList(1))
			if (c.getId() == id)
				return c;
		return null;
	}

	@Test
	public void groupCallIsPlayedBroadcastAndRecorded() throws Exception {
		// One group call, received on channel 1 (see the getPreviousCallIP check below).
		Device.sendCall(peer, 5000, 10, true);
		assertTrue(Device.waitFor(() -> broadcast("GROUP_CALL_RECEIVED", "END"), 3000));
		// Checked after END has arrived, since START must have been broadcast before it.
		assertTrue(broadcast("GROUP_CALL_RECEIVED", "START"));
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.IDLE, 3000));
		assertTrue(states.contains(TEState.GC_REPLYABLE_RECEIVING));
		// GC_IDLE must follow the receiving state, so the call went into its hang time instead of
		// straight to IDLE.
		assertTrue(states.indexOf(TEState.GC_IDLE) > states.indexOf(TEState.GC_REPLYABLE_RECEIVING));
		// At least 8 * 1600 = 12800 bytes of decoded audio must have reached the AudioTrack.
		assertTrue("decoded audio played", played.get() >= 8 * 1600);
		assertEquals("127.0.0.2", channel(1).getPreviousCallIP());
		List<String> rows = Device.cdrRows();
		// One call gives two rows; the call is the second row, index 1.
		assertEquals(2, rows.size());
		// Columns are read by position: 3 is the direction, 4 the sender, 9 matches the 10 passed
		// to sendCall, 13 and 15 are NORMAL.
		String[] row = rows.get(1).split(",");
		assertEquals("RECEIVE", row[3]);
		assertEquals("127.0.0.2", row[4]);
		assertEquals("10", row[9]);
		assertEquals("NORMAL", row[13]);
		assertEquals("NORMAL", row[15]);

		// A channel stopped right after it starts scanning stays closed.
		channel(2).startScanning();
		// Stopping at once must undo the start, even though the transport may still be opening.
		channel(2).stopScanning();
		// The condition is never true and the result is ignored, so this only lets up to 300 ms
		// pass before the check.
		Device.waitFor(() -> false, 300);
		assertEquals(null, channel(2).getMulticastTransport());
	}

	@Test
	public void higherPriorityPreemptorTakesOver() throws Exception {
		// The first call is sent from its own thread so the test thread can start the second call
		// while the first is still going; the checked exception is wrapped because a Runnable
		// cannot throw it.
		Thread home = new Thread(() -> {
			try {
				Device.sendCall(peer, 5000, 20, true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		home.start();
		// The first call must be received on channel 1 before the second call starts.
		assertTrue(Device.waitFor(() -> TEStateMachine.getInstance().prevReceivedChannel == channel(1), 3000));
		try (MulticastSocket emergency = Device.peer()) {
			// The second call goes to port 5003, and reception then moves to channel 4, which
			// takes over.
			Device.sendCall(emergency, 5003, 5, false);
			assertTrue(Device.waitFor(() -> TEStateMachine.getInstance().prevReceivedChannel == channel(4), 2000));
		}
		// Joins the sender thread before checking that both calls are over.
		home.join();
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.IDLE, 5000));
		List<String> rows = Device.cdrRows();
		// Two calls give three rows, one more than the single call in the first test.
		assertEquals(3, rows.size());
	}

	@Test
	public void mutedCallIsMissed() throws Exception {
		// MUTE carries true as its data, which mutes the client from the UI.
		TEStateEvent mute = TEStateEvent.MUTE;
		mute.setData(true);
		TEStateMachine.getInstance().postEvent(mute);
		assertTrue(Device.waitFor(() -> TEStateMachine.getInstance().isClientMutedFromUI(), 2000));
		Device.sendCall(peer, 5000, 5, true);
		// The muted call is still logged: two rows, the call in row 1.
		assertTrue(Device.waitFor(() -> Device.cdrRows().size() == 2, 3000));
		String[] row = Device.cdrRows().get(1).split(",");
		assertEquals("MISSED", row[13]);
		assertEquals("MUTED", row[14]);
		// While muted, no audio is written to the AudioTrack and the receiving state is never
		// entered.
		assertEquals(0, played.get());
		assertTrue(!states.contains(TEState.GC_REPLYABLE_RECEIVING));
		// The mute lifts by itself: muteExitTimer is 2500 ms in setUp, inside this 3000 ms wait.
		assertTrue(Device.waitFor(() -> !TEStateMachine.getInstance().isClientMutedFromUI(), 3000));
	}

	@Test
	public void wifiLossEndsTheCall() throws Exception {
		Device.sendCall(peer, 5000, 5, false);
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.GC_REPLYABLE_RECEIVING, 2000));
		// Taking the address away is noticed only after the connectivity broadcast that follows.
		Device.wifi(null);
		Device.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.NOWIFI, 3000));
		assertTrue(Device.waitFor(() -> broadcast("GROUP_CALL_RECEIVED", "END"), 2000));
		assertTrue(Device.waitFor(() -> Device.cdrRows().size() == 2, 3000));
		// The call's row ends with NO_WIFI in column 15, and channel 1 loses its transport.
		assertEquals("NO_WIFI", Device.cdrRows().get(1).split(",")[15]);
		assertEquals(null, channel(1).getMulticastTransport());
		Device.wifi("127.0.0.1");
		Device.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.IDLE, 3000));
		assertEquals("127.0.0.1", WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.sip_lochost));
		assertTrue(Device.waitFor(() -> channel(1).getMulticastTransport() != null, 3000));
	}
}
