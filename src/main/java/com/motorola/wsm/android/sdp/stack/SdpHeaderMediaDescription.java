/*
 * Represents the "m=" line as media type, port, protocol and an ordered list of codecs. Parsing
 * keeps only payload numbers that SdpCodecs knows. value() prints the codecs back as payload
 * numbers, in list order.
 */
package com.motorola.wsm.android.sdp.stack;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 
 * Represents an SDP media description header
 * 
 */
public class SdpHeaderMediaDescription extends SdpHeader {

	private String mediaType;
	private String mediaPort;
	private String mediaProtocol;
	/**
	 * Created only in setValue; addCodec appends to this list.
	 */
	private ArrayList<SdpCodecs> codecs;

	public static SdpHeaderMediaDescription createFromValue(String value) {
		// Null arguments make convert return null, so all fields come from setValue.
		SdpHeaderMediaDescription result = new SdpHeaderMediaDescription(null, null);
		result.setValue(value);
		return result;
	}
	
	public SdpHeaderMediaDescription(String port, Collection<SdpCodecs> codecs) {
		super(SdpHeaders.MEDIA_M, convert(port, codecs));
	}

	public void addCodec(SdpCodecs codecId) {
		this.codecs.add(codecId);
	}

	public ArrayList<SdpCodecs> codecs() {
		// Returns the live list, so changes made by a caller show in value().
		return this.codecs;
	}

	public String mediaPort() {
		return this.mediaPort;
	}

	@Override
	public String value() {
		StringBuffer result = new StringBuffer();
		result.append(mediaType + " " + mediaPort + " " + mediaProtocol);
		for (SdpCodecs codec : codecs) {
			result.append(" " + codec.payloadType());
		}
		return result.toString();
	}
	
	@Override
	public void setValue(String newValue) {
		// A null value leaves an empty codec list and does not change the type, port or protocol.
		codecs = new ArrayList<SdpCodecs>();
		if (newValue != null) {
			// A limit of 4 keeps the whole format list in token 3; "audio 4000 RTP/AVP 18 0" gives
			// "18 0", where 18 maps to G729 and 0 is dropped as unknown.
			String[] tokens = newValue.split("\\s", 4);
			this.mediaType = tokens[0];
			this.mediaPort = tokens[1];
			this.mediaProtocol = tokens[2];
			for (String payloadType : tokens[3].split("\\s")) {
				SdpCodecs codec = SdpCodecs.valueOf(Integer.parseInt(payloadType));
				if (codec != null) {
					codecs.add(codec);
				}
			}
		}
	}

	private static String convert(String port, Collection<SdpCodecs> codecs) {
		// With no port or no codecs there is no line to build, so the base value is null.
		if (port == null || codecs == null || codecs.size() == 0) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		// Offers built here are always audio over RTP/AVP; one G729 codec on port 4000 gives
		// "audio 4000 RTP/AVP 18".
		result.append("audio " + port + " RTP/AVP");
		for (SdpCodecs codec : codecs) {
			result.append(" " + codec.payloadType());
		}
		return result.toString();
	}

}
