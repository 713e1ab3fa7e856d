/*
 * Lists the attribute keys this stack knows. It also maps between a constant and the "a=key"
 * header name used by SdpAttribute.
 */
package com.motorola.wsm.android.sdp.stack;

/**
 * 
 * The media attributes supported
 * 
 */
public enum SdpAttributes {
	
	CAT,
	CHARSET,
	FMTP,
	FRAMERATE,
	INACTIVE,
	KEYWDS,
	LANG,	
	MAXPTIME,
	ORIENT,
	PTIME,
	QUALITY,
	RECVONLY,
	RTPMAP,
	SDPLANG,
	SENDONLY,
	SENDRECV,
	SILENCESUPP,
	TOOL,
	TYPE;
	
	public static String toString(SdpAttributes attributeId) {
		// RTPMAP becomes "a=RTPMAP"; SdpHeader.name() lowercases it when it is read.
		return "a=" + attributeId.toString();
	}

	public static SdpAttributes convert(String attributeString) {
		// Accepts both "a=sendonly" and "sendonly": the prefix is stripped when present and the
		// rest is uppercased to SENDONLY, and an unknown key, such as rtcp-mux, gives null.
		String[] tokens = attributeString.split("a=", 2);
		try {
			if (tokens.length == 2) {
				return SdpAttributes.valueOf(tokens[1].toUpperCase());
			}
			return SdpAttributes.valueOf(attributeString.toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}


}
