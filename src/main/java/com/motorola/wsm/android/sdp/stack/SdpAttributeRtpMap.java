/*
 * Models an rtpmap attribute. The value is kept as a parsed codec and clock rate rather than as
 * raw text, and value() rebuilds "payload name/rate" from those two fields.
 */
package com.motorola.wsm.android.sdp.stack;

/**
 * 
 * Represents an SDP rtpmap Attribute
 * 
 *
 */
public class SdpAttributeRtpMap extends SdpAttribute {
	

	private SdpCodecs codec;
	private int clockRate;

	public SdpAttributeRtpMap(SdpCodecs codecId) {
		// For G729 this builds "18 G729/8000", which setValue reads back into the codec and a
		// clock rate of 8000.
		super(SdpAttributes.RTPMAP, codecId.payloadType() + " " + codecId + "/8000");
	}

	@Override
	public void setValue(String newValue) {
		// Expects "18 G729/8000": token 1 is split on "/" into the codec name G729 and the rate
		// 8000, while the leading payload number is ignored.
		String[] tokens = newValue.split("\\s");
		tokens = tokens[1].split("/"); 
		this.codec = SdpCodecs.convert(tokens[0]);
		this.clockRate = Integer.parseInt(tokens[1]);
	}
	
	@Override
	public String value() {
		return codec.payloadType() + " " + SdpCodecs.toString(codec) + "/" + clockRate;
	}

}
