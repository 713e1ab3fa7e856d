/*
 * Sending group calls: the gcKey's intents and TEActivity's talk button send the
 * microphone's audio as RTP to the active channel's group, with the end packets on release; the
 * key observer's single and double presses and its busy toast.
 */
package com.zalvidor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalvidor.service.Device.broadcast;
import static com.zalvidor.service.Device.key;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.wsm.android.te.ua.TEState;
import com.motorola.wsm.android.te.ua.TEStateMachine;
import com.zalvidor.pttexpress.R;
import com.zalvidor.pttexpress.TEActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendGroupCallTest {
	/**
	 * Null until Device.start returns; tearDown checks it before destroying.
	 */
	private ServiceController<SystemService> service;
	/**
	 * Joined to the group the service sends to; it receives the calls.
	 */
	private MulticastSocket listener;

	/**
	 * With null the shipped profile is used as is; otherwise the given attributes go into the
	 * Profile element.
	 */
	private void start(String profileAttributes) throws Exception {
		Device.microphone();
		Device.wifi("127.0.0.1");
		Device.resetCdrLog();
		Device.shippedConfig("gcHangTimer=\"1000\" enableCDR=\"true\"");
		if (profileAttributes != null) {
			// Device.config(null) gives the configuration file; its UTF-8 text is written back
			// with the attributes after every "<Profile ", for example "<Profile
			// pcKey=\"R2-Double\" muteKey=\"L2-Double\" ".
			String xml = new String(java.nio.file.Files.readAllBytes(Device.config(null).toPath()), "UTF-8");
			Device.config(xml.replace("<Profile ", "<Profile " + profileAttributes + " "));
		}
		// Made unbound so address reuse can be switched on before the bind, so port 5000 can be
		// shared with other sockets on it.
		listener = new MulticastSocket(null);
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(5000));
		listener.joinGroup(new InetSocketAddress("239.192.2.2", 5000), NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
		// A 3000 ms receive timeout ends receiveCall when the end packets do not come.
		listener.setSoTimeout(3000);
		// The service starts only after the listener has joined, so no packet of a call is lost.
		service = Device.start();
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.IDLE, 5000));
		assertTrue(Device.waitFor(() -> TEStateMachine.getInstance().getActiveHome().getMulticastTransport() != null, 5000));
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
		if (listener != null)
			listener.close();
		if (service != null)
			service.destroy();
	}

	/** The packets the group gets until the end packets. */
	private List<byte[]> receiveCall() throws Exception {
		List<byte[]> packets = new ArrayList<byte[]>();
		int ends = 0;
		try {
			// Stops after three packets with the RTP marker bit (the top bit of byte 1) set; on a
			// timeout it returns what it has and assertCall fails on it.
			while (ends < 3) {
				DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
				listener.receive(p);
				// Each packet gets a fresh 2048-byte buffer and is trimmed to its real length, so
				// the length checks in assertCall work.
				packets.add(java.util.Arrays.copyOf(p.getData(), p.getLength()));
				if ((p.getData()[1] & 0x80) != 0)
					ends++;
			}
		} catch (SocketTimeoutException e) {
			// counted below
		}
		return packets;
	}

	private static void assertCall(List<byte[]> packets) {
		// At least one voice packet besides the three end packets.
		assertTrue(packets.size() >= 4);
		for (int i = 0; i < packets.size(); i++) {
			byte[] p = packets.get(i);
			// The last three are end packets: with 10 packets, indices 7, 8 and 9.
			boolean end = i >= packets.size() - 3;
			// Byte 0 of 0x80 is RTP version 2 with no padding, extension or CSRC entries.
			assertEquals(0x80, p[0] & 0xff);
			// Byte 1 holds payload type 18, with the marker bit added on end packets: 0x80 | 18 =
			// 146.
			assertEquals(end ? 0x80 | 18 : 18, p[1] & 0xff);
			// End packets are a bare 12-byte RTP header; voice packets are 112 bytes, the header
			// plus 100 bytes of payload.
			assertEquals(end ? 12 : 112, p.length);
		}
	}

	@Test
	public void gcKeySendsAGroupCall() throws Exception {
		start(null);
		key("L2", KeyEvent.ACTION_DOWN);
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.GC_SENDING, 3000));
		// Holds the key for 600 ms so some voice is sent before the release.
		Thread.sleep(600);
		key("L2", KeyEvent.ACTION_UP);
		assertCall(receiveCall());
		assertTrue(Device.waitFor(() -> broadcast("GROUP_CALL_SENDING", "END"), 3000));
		assertTrue(broadcast("GROUP_CALL_SENDING", "START"));
		// Right after the end packets the call is in its 1000 ms gcHangTimer, so GC_IDLE, not
		// IDLE, is expected.
		assertEquals(TEState.GC_IDLE, TEState.getCurrentState());
		String[] cdr = Device.cdrRows().get(1).split(",");
		// The send row holds SEND and the service's own address.
		assertEquals("SEND", cdr[3]);
		assertEquals("127.0.0.1", cdr[4]);
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.IDLE, 3000));
	}

	@Test
	public void singleAndDoublePressesAndBusyKey() throws Exception {
		// Moves the PC key to R2 and puts mute on a double press of L2.
		start("pcKey=\"R2-Double\" muteKey=\"L2-Double\"");
		// Two short presses of L2 now mute the client and start no call.
		key("L2", KeyEvent.ACTION_DOWN);
		key("L2", KeyEvent.ACTION_UP);
		key("L2", KeyEvent.ACTION_DOWN);
		key("L2", KeyEvent.ACTION_UP);
		assertTrue(Device.waitFor(() -> TEStateMachine.getInstance().isClientMutedFromUI(), 3000));
		assertEquals(TEState.IDLE, TEState.getCurrentState());

		// A single held press of L2 still starts a group call.
		key("L2", KeyEvent.ACTION_DOWN);
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.GC_SENDING, 3000));
		// Another key pressed while sending is refused with the busy toast, and the call goes on.
		key("L1", KeyEvent.ACTION_DOWN);
		String busy = Device.context().getString(R.string.toast_busy);
		assertTrue(Device.waitFor(() -> busy.equals(ShadowToast.getTextOfLatestToast()), 3000));
		key("L2", KeyEvent.ACTION_UP);
		assertCall(receiveCall());
		assertEquals(TEState.GC_IDLE, TEState.getCurrentState());
	}

	@Test
	public void talkButtonSendsAGroupCall() throws Exception {
		start(null);
		// Setting up the activity asks for SystemService to be started; the next line checks that
		// request.
		ActivityController<TEActivity> activity = Robolectric.buildActivity(TEActivity.class).setup();
		assertEquals(SystemService.class.getName(), org.robolectric.Shadows.shadowOf(activity.get()).getNextStartedService().getComponent().getClassName());
		View talk = activity.get().findViewById(R.id.talk);
		long now = SystemClock.uptimeMillis();
		// Pressing the talk button at (0, 0) starts a group call, as the key does.
		talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.GC_SENDING, 3000));
		assertTrue(activity.get().isButtonPressed());
		// The L2 key pressed while the button is sending gets the busy toast.
		key("L2", KeyEvent.ACTION_DOWN);
		String busy = Device.context().getString(R.string.toast_busy);
		assertTrue(Device.waitFor(() -> busy.equals(ShadowToast.getTextOfLatestToast()), 3000));
		Thread.sleep(300);
		// The release is stamped 600 ms after the press.
		talk.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, 0, 0, 0));
		assertCall(receiveCall());
		assertTrue(Device.waitFor(() -> TEState.getCurrentState() == TEState.GC_IDLE, 3000));
		// The activity is taken through the rest of its life cycle before tearDown destroys the
		// service.
		activity.pause().stop().destroy();
	}
}
