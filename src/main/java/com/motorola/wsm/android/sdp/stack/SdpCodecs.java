/*
 * Lists the codecs this stack can negotiate, each with its RTP payload number. It also maps
 * between a constant's name, with underscores shown as dashes, and its number.
 */
package com.motorola.wsm.android.sdp.stack;

/**
 * 
 * The media codecs supported
 * 
 */

public enum SdpCodecs {
	
	G729(18); // supported
	
	public static String toString(SdpCodecs codecId) {
		return codecId.toString().replace('_', '-');
	}

	public static SdpCodecs convert(String codecString) {
		// Reverses toString, so a dashed name maps back to its underscored constant; an unknown
		// name throws.
		return SdpCodecs.valueOf(codecString.replace('-', '_'));
	}

	
	private final int payloadType;

	private SdpCodecs(int payloadType) {
		this.payloadType = payloadType;
	}
	
	public int payloadType() {
		return payloadType;
	}

	/**
	 * Finds a codec by its payload number and returns null when none matches;
	 * SdpHeaderMediaDescription uses that null to skip unsupported formats.
	 */
	public static SdpCodecs valueOf(int payloadType) {
		for (SdpCodecs codec : SdpCodecs.values()) {
			if (codec.payloadType == payloadType) {
				return codec;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		return super.toString().replace('_', '-');
	}
}
