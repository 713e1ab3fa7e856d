/*
 * Represents the "o=" line with a session id, a version and a unicast address. The username is
 * always "-" and the type is always IN IP4. The one-argument constructor picks a random id and
 * starts at version 1, and setValue parses all three fields back out of the text.
 */
package com.motorola.wsm.android.sdp.stack;

import java.security.SecureRandom;

/**
 * 
 * Represents an SDP origin header
 * 
 */
public class SdpHeaderOrigin extends SdpHeader {

	private long sessionId;
	private long sessionVersion;
	private String unicastAddress;

	public static SdpHeaderOrigin createFromValue(String value) {
		SdpHeaderOrigin result = new SdpHeaderOrigin(null);
		result.setValue(value);
		return result;
	}

	public SdpHeaderOrigin(String unicastAddress) {
		// The random id is in the range 0 to 2^30-1, so it always fits well inside a long.
		this(new SecureRandom().nextInt(1 << 30), 1, unicastAddress);
	}

	public SdpHeaderOrigin(long sessionId, long sessionVersion, String unicastAddress) {
		super(SdpHeaders.SESSION_O, "- " + sessionId + " " + sessionVersion + " IN IP4 " + unicastAddress);
	}

	public long sessionId() {
		return sessionId;
	}

	public long sessionVersion() {
		return sessionVersion;
	}

	public String unicastAddress() {
		return unicastAddress;
	}

	/**
	 * Returns this so a version bump can be chained into building the message.
	 */
	public SdpHeaderOrigin setSessionVersion(long newValue) {
		this.sessionVersion = newValue;
		return this;
	}

	@Override
	public String value() {
		return "- " + this.sessionId + " " + this.sessionVersion + " IN IP4 " + this.unicastAddress;
	}

	@Override
	public void setValue(String newValue) {
		// "- 123 1 IN IP4 addr" splits into six tokens: index 1 is the id, 2 the version and 5 the
		// address.
		String[] tokens = newValue.split("\\s");
		this.sessionId = Long.parseLong(tokens[1]);
		this.sessionVersion = Long.parseLong(tokens[2]);
		this.unicastAddress = tokens[5];
	}

}
