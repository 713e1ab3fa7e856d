/*
 * One SDP session description with a single audio media section: origin, session name,
 * connection data, timing "0 0", the media line and its attributes (kept in an
 * SdpAttributeManager). toString prints the v, o, s, c, t and m lines and the attributes, each
 * line ending in CRLF. createFromValue parses the text of a received description back; without a
 * "c=" line the connection address is the origin's address, as it is when none is given.
 */
package com.motorola.wsm.android.sdp.stack;

import java.util.ArrayList;

/**
 * 
 * Represents an SDP message
 * 
 */
public class SdpMessage {

	private SdpHeaderOrigin origin;
	private SdpHeader sessionName;
	private SdpHeaderConnectionData connectionData;
	private SdpHeaderTiming timing = new SdpHeaderTiming(0, 0);
	private SdpHeaderMediaDescription mediaDescription;
	private SdpAttributeManager mediaAttributes = new SdpAttributeManager();

	public static SdpMessage createFromValue(String value) throws Exception {
		SdpHeaderOrigin origin = null;
		String sessionName = "-";
		SdpHeaderConnectionData connectionData = null;
		SdpHeaderMediaDescription mediaDescription = null;
		ArrayList<SdpAttribute> attributes = new ArrayList<SdpAttribute>();
		for (String line : value.split("\r?\n")) {
			if (line.length() == 0) {
				continue;
			}
			if (line.indexOf('=') != 1) {
				throw new Exception("Bad SDP line: " + line);
			}
			String lineValue = line.substring(2);
			switch (line.charAt(0)) {
			case 'o':
				origin = SdpHeaderOrigin.createFromValue(lineValue);
				break;
			case 's':
				sessionName = lineValue;
				break;
			case 'c':
				connectionData = SdpHeaderConnectionData.createFromValue(lineValue);
				break;
			case 'm':
				mediaDescription = SdpHeaderMediaDescription.createFromValue(lineValue);
				break;
			case 'a':
				// Like unknown payload numbers on the media line, attributes that SdpAttributes
				// does not name are dropped.
				String[] tokens = lineValue.split(":", 2);
				SdpAttributes attributeId = SdpAttributes.convert(tokens[0]);
				if (attributeId != null)
					attributes.add(new SdpAttribute(attributeId, tokens.length == 2 ? tokens[1] : ""));
				break;
			default:
				// v= and t= are always printed as "0" and "0 0"; other lines are not kept.
				break;
			}
		}
		if (origin == null || mediaDescription == null) {
			throw new Exception("SDP without an origin or a media line");
		}
		SdpMessage result = new SdpMessage(origin, sessionName, mediaDescription, connectionData);
		for (SdpAttribute attribute : attributes) {
			result.addMediaAttribute(attribute);
		}
		return result;
	}

	/**
	 * A null connectionData takes the origin's unicast address.
	 */
	public SdpMessage(SdpHeaderOrigin origin, String sessionName, SdpHeaderMediaDescription mediaDescription, SdpHeaderConnectionData connectionData) {
		this.origin = origin;
		this.sessionName = new SdpHeader(SdpHeaders.SESSION_S, sessionName);
		this.mediaDescription = mediaDescription;
		this.connectionData = connectionData != null ? connectionData : new SdpHeaderConnectionData(origin.unicastAddress());
	}

	public SdpHeaderOrigin origin() {
		return origin;
	}

	public SdpHeaderConnectionData connectionData() {
		return connectionData;
	}

	public SdpHeaderMediaDescription mediaDescription() {
		return mediaDescription;
	}

	public ArrayList<SdpCodecs> codecs() {
		return mediaDescription.codecs();
	}

	public void addMediaAttribute(SdpAttribute attribute) {
		mediaAttributes.addAttribute(attribute);
	}

	public void setMediaAttributeValue(SdpAttributes attributeId, String newValue) {
		mediaAttributes.setAttributeValue(attributeId, newValue);
	}

	public SdpAttribute mediaAttribute(SdpAttributes attributeId) {
		return mediaAttributes.attribute(attributeId);
	}

	public boolean hasMediaAttribute(SdpAttributes attributeId) {
		return mediaAttributes.hasAttribute(attributeId);
	}

	@Override
	public String toString() {
		String attributes = mediaAttributes.toString();
		return "v=0\r\n" + origin + "\r\n" + sessionName + "\r\n" + connectionData + "\r\n" + timing + "\r\n"
				+ mediaDescription + "\r\n" + (attributes.length() > 0 ? attributes + "\r\n" : "");
	}

}
