/*
 * Models one SDP attribute line as an SdpHeader named "a=" plus the attribute key, for example
 * "a=ptime" with value "20". It can be built from an SdpAttributes constant or parsed from text.
 * It prints as "a=key:value", or just "a=key" when the value is empty. This overrides the
 * one-letter "x=value" form of SdpHeader.
 */
package com.motorola.wsm.android.sdp.stack;

/**
 * 
 * Represents an SDP Attribute
 * 
 */
public class SdpAttribute extends SdpHeader {

	/**
	 * Set only by the enum-based constructors; the string-parsing constructor leaves it null.
	 */
	private SdpAttributes attributeId;

	public SdpAttribute(SdpAttributes attributeId) {
		this(attributeId, "");
	}

	public SdpAttribute(SdpAttributes attributeId, String attributeValue) {
		super(SdpAttributes.toString(attributeId), attributeValue);
		this.attributeId = attributeId;
	}

	public SdpAttribute(String attributeString) throws Exception {
		super(attributeString);

		// The limit of 2 splits only at the first colon, so "a=fmtp:18 annexb=no" gives the name
		// "a=fmtp" and the value "18 annexb=no".
		String[] tokens = attributeString.split(":", 2);

		setName(tokens[0]);

		if (tokens.length == 2) {
			setValue(tokens[1]);
		}
	}

	public SdpAttributes attributeId() {
		return attributeId;
	}

	@Override
	public String separator() {
		return ":";
	}

	@Override
	public String toString() {
		// Flag attributes such as sendonly carry an empty value and must print without a trailing
		// colon.
		if (value() != null && value().length() > 0) {
			return name() + ":" + value();
		}
		return name();
	}

}
