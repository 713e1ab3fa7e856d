/*
 * Jitter buffer of one received call. addPackets takes RTP packets (12-byte header, version 2,
 * payload type 18, ten 10-byte G.729 frames = 100 ms per packet) and keeps them ordered by
 * sequence number; an end-of-transmission packet is a header with the marker bit set and no
 * payload. Once size packets are held (or the end has arrived), the playout thread of its own
 * plays one packet each 100 ms through TEAudioManager while playout is allowed, and consumes it
 * silently otherwise; a packet missing at its turn is counted lost, and one that fills a gap in
 * time is counted recovered. When the end-of-transmission packets arrive and the rest is played,
 * or no packet comes for CALL_TIMEOUT, the call ends: a group call through the channel's
 * endGCRecieve (once, and only while this is still the channel's buffer), a private call (no
 * channel) by stopping playout, which isEnded then reports. The buffer is locked on itself; the
 * playout thread never holds that lock while it calls the channel or the audio manager.
 */
package com.zalvidor.channels;

import com.motorola.wsm.android.audio.PhoneAudioHelper;
import com.motorola.wsm.android.tools.Log;
import com.zalvidor.service.TEAudioManager;

import java.util.Map;
import java.util.TreeMap;

public class GCJitterBuffer implements Runnable {

	public static final int RTP_HEADER_SIZE = 12;
	public static final int PAYLOAD_TYPE = 18;
	/** Milliseconds of audio in one packet. */
	public static final int PACKET_TIME = 100;
	/** Milliseconds without packets after which the call ends. */
	public static final int CALL_TIMEOUT = 1000;

	private final int size;
	private final boolean isGroupCall;
	private final TEChannel channel;
	/** Payloads waiting for playout, by extended sequence number. */
	private final TreeMap<Integer, byte[]> packets = new TreeMap<Integer, byte[]>();
	private boolean haveSeq = false;
	private int highestSeq;
	/** Whether a packet of this sequence has been played; nextSeq is the one due next. */
	private boolean started = false;
	private int nextSeq;
	private boolean buffering = true;
	private boolean eotReceived = false;
	private boolean ended = false;
	private long lastPacketTime = System.currentTimeMillis();
	private volatile boolean allowPlayout = false;
	private volatile boolean running = false;
	private Thread playoutThread;

	private int receivedPackets;
	private int lostPackets;
	private int recoveredPackets;
	private int numberOfEOT;

	public GCJitterBuffer(int size, boolean isGroupCall, TEChannel channel) {
		this.size = size;
		this.isGroupCall = isGroupCall;
		this.channel = channel;
	}

	/**
	 * Builds an RTP packet: version 2, payload type 18, the marker bit as given, then len bytes of
	 * payload (none for an end-of-transmission packet).
	 */
	public static byte[] rtpPacket(int seq, long timestamp, int ssrc, boolean marker, byte[] payload, int len) {
		byte[] packet = new byte[RTP_HEADER_SIZE + len];
		packet[0] = (byte) 0x80;
		packet[1] = (byte) ((marker ? 0x80 : 0) | PAYLOAD_TYPE);
		packet[2] = (byte) (seq >> 8);
		packet[3] = (byte) seq;
		for (int i = 0; i < 4; i++) {
			packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
		}
		if (len > 0)
			System.arraycopy(payload, 0, packet, RTP_HEADER_SIZE, len);
		return packet;
	}

	/**
	 * Takes one received packet. Returns true for a voice packet and false for an
	 * end-of-transmission packet or anything that is not RTP version 2.
	 */
	public boolean addPackets(byte[] data, int len) {
		if (len < RTP_HEADER_SIZE || (data[0] & 0xc0) != 0x80)
			return false;
		boolean marker = (data[1] & 0x80) != 0;
		synchronized (this) {
			lastPacketTime = System.currentTimeMillis();
			if (len == RTP_HEADER_SIZE) {
				if (marker) {
					numberOfEOT++;
					eotReceived = true;
				}
				return false;
			}
			receivedPackets++;
			int seq = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
			// the 16-bit number extended by its distance from the highest one seen
			int ext = haveSeq ? highestSeq + (short) (seq - highestSeq) : seq;
			if (!haveSeq) {
				haveSeq = true;
				highestSeq = ext;
			}
			if ((started && ext < nextSeq) || packets.containsKey(ext))
				return true; // too late or a duplicate
			if (ext < highestSeq)
				recoveredPackets++;
			else
				highestSeq = ext;
			byte[] payload = new byte[len - RTP_HEADER_SIZE];
			System.arraycopy(data, RTP_HEADER_SIZE, payload, 0, payload.length);
			packets.put(ext, payload);
			return true;
		}
	}

	/** Starts the playout thread unless it runs already. */
	public synchronized void play() {
		if (running)
			return;
		running = true;
		ended = false;
		lastPacketTime = System.currentTimeMillis();
		playoutThread = new Thread(this, isGroupCall ? "GCPlayout" : "PCPlayout");
		playoutThread.setDaemon(true);
		playoutThread.start();
	}

	/** Stops the playout thread; the call is not ended through the channel. */
	public synchronized void stopPlay(CDR.CDREndCallMode mode) {
		Log.te.dbg2(Log.Module.CHL.name(), "Playout stopped: " + mode);
		running = false;
		notifyAll();
	}

	/**
	 * Drops the packets waiting for playout and starts the sequence and the end detection anew;
	 * the counts stay.
	 */
	public synchronized void flushAndReset() {
		packets.clear();
		haveSeq = false;
		started = false;
		buffering = true;
		eotReceived = false;
		lastPacketTime = System.currentTimeMillis();
	}

	public void setAllowPlayout(boolean allow) {
		allowPlayout = allow;
	}

	/** True once the stream ended (end-of-transmission or timeout) and playout stopped. */
	public synchronized boolean isEnded() {
		return ended;
	}

	public void run() {
		long tick = System.currentTimeMillis();
		while (true) {
			byte[] payload = null;
			CDR.CDREndCallMode endMode = null;
			synchronized (this) {
				long now = System.currentTimeMillis();
				try {
					while (running && now < tick) {
						wait(tick - now);
						now = System.currentTimeMillis();
					}
				} catch (InterruptedException e) {
					running = false;
				}
				if (!running || Thread.currentThread() != playoutThread)
					return;
				boolean timedOut = now - lastPacketTime >= CALL_TIMEOUT;
				if (buffering && (packets.size() >= size || eotReceived || timedOut))
					buffering = false;
				if (!buffering && !packets.isEmpty()) {
					Map.Entry<Integer, byte[]> first = packets.pollFirstEntry();
					if (started)
						lostPackets += first.getKey() - nextSeq;
					started = true;
					nextSeq = first.getKey() + 1;
					payload = first.getValue();
				} else if (packets.isEmpty()) {
					if (eotReceived)
						endMode = CDR.CDREndCallMode.NORMAL;
					else if (timedOut)
						endMode = numberOfEOT > 0 ? CDR.CDREndCallMode.NORMAL : CDR.CDREndCallMode.TIMEOUT;
					else
						buffering = true; // ran dry: hold size packets again
				}
				if (endMode != null) {
					running = false;
					ended = true;
				}
				tick = Math.max(tick + PACKET_TIME, now);
			}
			if (payload != null && allowPlayout) {
				try {
					TEAudioManager audioManager = PhoneAudioHelper.getInstance().getAudioManager();
					audioManager.write(payload, 0, payload.length);
				} catch (Exception e) {
					Log.te.pe(e);
				}
			}
			if (endMode != null) {
				endCall(endMode);
				return;
			}
		}
	}

	private void endCall(CDR.CDREndCallMode mode) {
		Log.te.dbg2(Log.Module.CHL.name(), (isGroupCall ? "Group" : "Private") + " call stream ended: " + mode);
		if (channel == null)
			return;
		synchronized (channel) {
			if (channel.getBuffer() == this)
				channel.endGCRecieve(mode);
		}
	}

	public synchronized void showStatistics() {
		Log.te.inf2(Log.Module.CHL.name(), "Jitter buffer statistics: received = " + receivedPackets + ", lost = " + lostPackets
				+ ", recovered = " + recoveredPackets + ", EOT = " + numberOfEOT);
	}

	public synchronized int getLostPacket() {
		return lostPackets;
	}

	public synchronized int getReceivedPacket() {
		return receivedPackets;
	}

	public synchronized int getRecoveredPacket() {
		return recoveredPackets;
	}

	public synchronized int getNumberOfEOT() {
		return numberOfEOT;
	}
}
