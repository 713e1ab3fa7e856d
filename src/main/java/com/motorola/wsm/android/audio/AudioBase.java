package com.motorola.wsm.android.audio;

/**
 * Holds the codec id chosen at construction, with constants for μ-law, A-law and G.729 and
 * ULAW_CODEC as the default.
 */
public class AudioBase {

	// 8-bit
	public static final int ULAW_CODEC = 0;
	// 8-bit
	public static final int ALAW_CODEC = 8; 
	public static final int G729_CODEC = 18;

	// G.729 over 8 kHz mono 16-bit PCM: one 10-byte frame per 80 samples (160 bytes)
	public static final int SAMPLE_RATE = 8000;
	public static final int FRAME_SIZE = 10;
	public static final int PCM_FRAME_SIZE = 160;

	public int codec = ULAW_CODEC;
	
	public AudioBase( int i_codec ) {
		codec = i_codec;
	}

	public void setHighThreadPriority(Thread aThread) {
		aThread.setPriority(Thread.MAX_PRIORITY);
	}
}
