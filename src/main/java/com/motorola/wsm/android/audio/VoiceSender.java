/*
 * Sends the microphone's audio while running: captures and encodes ten G.729 frames (100 ms) at a
 * time through AudioInput, hands each packet's frames to send, one each packet time even when the
 * capture does not block, and once ended sends the end of transmission (marker set, no frames)
 * three times. The group call's and the private call's senders say how a packet goes out.
 */
package com.motorola.wsm.android.audio;

import com.motorola.wsm.android.tools.Log;
import com.zalvidor.channels.GCJitterBuffer;

public abstract class VoiceSender extends Thread {
	/** Encoded bytes in one packet: ten 10-byte G.729 frames. */
	public static final int PACKET_PAYLOAD = 100;

	private volatile boolean running = true;

	protected VoiceSender(String name) {
		super(name);
		setDaemon(true);
	}

	/** Sends one packet: len encoded bytes of frames, or with marker set the end of transmission. */
	protected abstract void send(boolean marker, byte[] frames, int len) throws Exception;

	/** Stops the capture; the end of transmission follows on the sender's thread. */
	public void end() {
		running = false;
	}

	@Override
	public void run() {
		AudioInput input = PhoneAudioHelper.getInstance().getAudioInput();
		input.setHighThreadPriority(this);
		byte[] frames = new byte[PACKET_PAYLOAD];
		try {
			if (input.init(false) && input.start()) {
				try {
					long next = System.currentTimeMillis();
					while (running) {
						int len = input.read(frames, 0, frames.length);
						if (len < 0)
							break;
						if (len > 0)
							send(false, frames, len);
						next += GCJitterBuffer.PACKET_TIME;
						long wait = next - System.currentTimeMillis();
						if (wait > 0)
							Thread.sleep(wait);
					}
				} catch (InterruptedException e) {
					// an interrupt ends the capture as end() does
				}
				input.stop();
			} else
				Log.te.err2(Log.Module.AUD.name(), "Cannot start audio capture");
			for (int i = 0; i < 3; i++)
				send(true, null, 0);
		} catch (Exception e) {
			Log.te.err2(Log.Module.AUD.name(), getName() + ": sending failed: " + e.getMessage());
		}
		input.halt();
	}
}
