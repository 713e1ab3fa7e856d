/*
 * Receiving a group call's audio: RTP packets (out of order, one gap later filled, one lost) fed
 * to a channel go through its GCJitterBuffer and TEAudioManager to the AudioTrack, and the end
 * packets end the call through endGCRecieve; a private call's buffer ends by itself when packets
 * stop. The voice comes from AudioInput, fed a tone through ShadowAudioRecord.
 */
package com.zalvidor.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.motorola.wsm.android.audio.AudioInput;
import com.motorola.wsm.android.audio.PhoneAudioHelper;
import com.motorola.wsm.android.transport.Connection;
import com.zalvidor.service.Device;
import com.zalvidor.service.WPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class GCJitterBufferTest {

	/**
	 * Collects every PCM byte the shadow AudioTrack is given; both the listener and the final read
	 * lock it, since playback can write while the test reads.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener trackListener = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
	};

	@After
	public void tearDown() {
		// The track listener and the audio source are static on the shadows, so they are removed
		// here or they would feed later tests.
		ShadowAudioTrack.removeAudioDataListener(trackListener);
		ShadowAudioRecord.clearSource();
	}

	/** 100 ms of a 400 Hz tone captured and encoded by AudioInput: ten G.729 frames. */
	private static byte[] voice() {
		// The tone source must be installed before init so AudioInput's recorder reads it.
		Device.microphone();
		AudioInput input = PhoneAudioHelper.getInstance().getAudioInput();
		assertTrue(input.init(false));
		input.start();
		// 100 bytes for ten frames is 10 bytes a frame; 100 ms at the tone's 8000 samples a second
		// is 800 samples.
		byte[] frames = new byte[100];
		assertEquals(100, input.read(frames, 0, frames.length));
		input.stop();
		input.halt();
		return frames;
	}

	@Test
	public void playsOrderedVoiceAndEndsOnEndPackets() throws Exception {
		WPhone.context = RuntimeEnvironment.getApplication();
		ShadowAudioTrack.addAudioDataListener(trackListener);
		byte[] frames = voice();
		String xml = "<Channel id='1' name='Home' type='Home' replyable='true' priority='1' preemptor='false' cdr='false'/>";
		Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		List<TEChannelEvent> events = new CopyOnWriteArrayList<TEChannelEvent>();
		// The channel reports its events straight into this list; CopyOnWriteArrayList lets the
		// test read it while other threads add.
		TEChannel channel = new TEChannel(node, events::add);
		Connection talker = new Connection(null, "127.0.0.2", 5000);

		// 65535 and 0 cross the 16-bit wrap; 1 arrives after 2 (a gap filled); 3 never comes
		int[] order = { 65535, 0, 2, 1, 4 };
		// 112 bytes is the 12-byte RTP header plus the 100 bytes of frames.
		channel.channelTransportListener.onReceivedData(talker, rtp(order[0], frames), 112);
		// The first packet creates the buffer; it is kept here because the channel drops it once
		// the call ends.
		GCJitterBuffer buffer = channel.getBuffer();
		assertEquals(TEChannelEvent.INCOMING_CALL_START, events.get(0));
		// Playback starts after the first packet and before the rest arrive, so ordering happens
		// while audio plays.
		channel.playAudio();
		for (int i = 1; i < order.length; i++)
			channel.channelTransportListener.onReceivedData(talker, rtp(order[i], frames), 112);
		// An end packet: sequence 5, timestamp 4000 (5 × 800), the same SSRC 7, marked as end and
		// carrying no frames; it is sent three times.
		byte[] eot = GCJitterBuffer.rtpPacket(5, 4000, 7, true, null, 0);
		for (int i = 0; i < 3; i++)
			channel.channelTransportListener.onReceivedData(talker, eot, eot.length);

		// waitFor keeps running the main looper, so posted events get delivered within the 3 s.
		assertTrue(Device.waitFor(() -> events.contains(TEChannelEvent.INCOMING_CALL_END), 3000));
		assertNull(channel.getBuffer());
		// Five voice packets arrived (65535, 0, 2, 1, 4), one gap was filled (1), one was lost
		// (3); the three end packets are counted apart.
		assertEquals(5, buffer.getReceivedPacket());
		assertEquals(1, buffer.getRecoveredPacket());
		assertEquals(1, buffer.getLostPacket());
		assertEquals(3, buffer.getNumberOfEOT());
		synchronized (played) {
			byte[] pcm = played.toByteArray();
			// Each 10-byte frame decodes to 80 16-bit samples, 160 bytes, so 5 packets × 10 frames
			// × 160 = 8000 bytes; the lost packet adds nothing.
			assertEquals(5 * 10 * 160, pcm.length);
			int peak = 0;
			// Samples are read as little-endian 16-bit values; the source tone peaks at 8000, so a
			// peak above 1000 shows real decoded audio.
			for (int i = 0; i + 1 < pcm.length; i += 2)
				peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
			assertTrue("decoded tone is silent", peak > 1000);
		}
	}

	@Test
	public void privateCallBufferEndsWhenPacketsStop() throws Exception {
		// A buffer built on its own, with no channel behind it.
		GCJitterBuffer buffer = new GCJitterBuffer(2, false, null);
		buffer.play();
		byte[] packet = rtp(1, new byte[100]);
		assertTrue(buffer.addPackets(packet, packet.length));
		// After 500 ms the buffer is still running, then it must end within 2 s more, so it ends
		// some time after the last packet rather than at once.
		Thread.sleep(500);
		assertFalse(buffer.isEnded());
		assertTrue(Device.waitFor(buffer::isEnded, 2000));
		assertEquals(1, buffer.getReceivedPacket());
		// A single packet leaves no gap, so nothing counts as lost.
		assertEquals(0, buffer.getLostPacket());
	}

	private static byte[] rtp(int seq, byte[] frames) {
		// The timestamp goes up by 800 a packet, one packet's 100 ms at 8000 samples a second;
		// SSRC is 7 and no packet is an end packet.
		return GCJitterBuffer.rtpPacket(seq, seq * 800L, 7, false, frames, frames.length);
	}
}
