/*
 * Test helper that plays the device under Robolectric: a connected Wi-Fi network with the given
 * address, mounted external storage, an optional configuration file, the service's start and
 * stop, and waiting on the main looper for a condition.
 */
package com.zalvidor.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.garnera.cec.android.tools.CDRLoger;
import com.motorola.wsm.android.sip.call.SipCall;
import com.motorola.wsm.android.te.ua.TEAgentListener;
import com.zalvidor.channels.GCJitterBuffer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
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

	/** The shipped configuration with the Application attributes given added. */
	public static File shippedConfig(String applicationAttributes) throws Exception {
		Context c = context();
		String xml = new String(c.getResources().openRawResource(com.zalvidor.pttexpress.R.raw.ptt_config).readAllBytes(), "UTF-8");
		return config(xml.replace("<Application ", "<Application " + applicationAttributes + " "));
	}

	/** A second device on this machine: a multicast socket on 127.0.0.2 sending on the loopback interface. */
	public static MulticastSocket peer() throws Exception {
		MulticastSocket peer = new MulticastSocket(new InetSocketAddress("127.0.0.2", 0));
		peer.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
		peer.setTimeToLive(0);
		return peer;
	}

	/** Sends a group call of packets voice packets, 100 ms apart, then the three end packets, to group:port. */
	public static void sendCall(MulticastSocket peer, int port, int packets, boolean end) throws Exception {
		InetAddress group = InetAddress.getByName("239.192.2.2");
		byte[] frames = new byte[100];
		for (int i = 0; i < frames.length; i++)
			frames[i] = (byte) (i * 37);
		int ssrc = port;
		for (int seq = 0; seq < packets + (end ? 3 : 0); seq++) {
			byte[] rtp = GCJitterBuffer.rtpPacket(seq, seq * 800L, ssrc, seq >= packets, seq >= packets ? null : frames, seq >= packets ? 0 : frames.length);
			peer.send(new DatagramPacket(rtp, rtp.length, group, port));
			if (seq < packets)
				Thread.sleep(100);
		}
	}

	/** Lets the next CDR go to this test's storage. */
	public static void resetCdrLog() throws Exception {
		java.lang.reflect.Field instance = CDRLoger.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The rows of the CDR file, header first. */
	public static List<String> cdrRows() {
		File[] files = new File(Environment.getExternalStorageDirectory(), "ptt").listFiles((d, n) -> n.endsWith("_PTT_cdr.csv"));
		try {
			return files == null || files.length == 0 ? new ArrayList<String>() : Files.readAllLines(files[0].toPath());
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Feeds the microphone a 400 Hz tone. */
	public static void microphone() {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			int sample = 0;

			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i + 1 < size; i += 2, sample++) {
					short v = (short) (8000 * Math.sin(2 * Math.PI * 400 * sample / 8000.0));
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				return size;
			}
		});
	}

	/** Records a user agent's callbacks as "state ACCEPTED", "talking true" or "status 486 Busy Here". */
	public static class Events extends LinkedBlockingQueue<String> implements TEAgentListener {
		public void onTEUpdateTalkGroup() {}
		public void onTEPrvtCallState(SipCall sipCall) { add("state " + sipCall.getState()); }
		public void onTEPeerTalking(Boolean isPlaying) { add("talking " + isPlaying); }
		public void onTEStatus(String status) { add("status " + status); }

		public void expect(String... events) throws InterruptedException {
			for (String event : events)
				assertEquals(event, poll(5, TimeUnit.SECONDS));
		}
	}

	/** Each action on the key's intent, then 100 ms as a hand would take. */
	public static void key(String key, int... actions) throws InterruptedException {
		for (int action : actions) {
			context().sendBroadcast(new Intent("com.zalvidor.button." + key)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_UNKNOWN)));
			waitFor(() -> false, 100);
		}
	}

	/** Whether a state broadcast with extra has told of callState ("START" or "END"). */
	public static boolean broadcast(String extra, String callState) {
		return broadcasts(TEIntentManager.stateChangedAction).stream()
				.anyMatch(i -> i.hasExtra(extra) && callState.equals(i.getStringExtra("CALLSTATE")));
	}

	/** The broadcasts sent with action so far; read again when another thread sent one meanwhile. */
	public static List<Intent> broadcasts(String action) {
		while (true) {
			List<Intent> result = new ArrayList<Intent>();
			try {
				for (Intent i : shadowOf((android.app.Application) context()).getBroadcastIntents())
					if (action.equals(i.getAction()))
						result.add(i);
				return result;
			} catch (java.util.ConcurrentModificationException e) {
				// the service's threads broadcast too
			}
		}
	}
}
