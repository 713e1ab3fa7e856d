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

	public int codec = ULAW_CODEC;
	
	public AudioBase( int i_codec ) {
		codec = i_codec;
	}
}
