/*
 * Base class for SDP lines held as a name/value pair. The name is always read back lowercased, and
 * only its last character is printed as the line type.
 */
package com.motorola.wsm.android.sdp.stack;

import zalvidor.generic.NameValuePair;

/**
 * 
 * Represents an SDP Header
 * 
 */
public class SdpHeader extends NameValuePair {

	public SdpHeader(String headerName, String headerValue) {
		super(headerName, headerValue);
	}

	public SdpHeader(SdpHeaders headerId, String headerValue) {
		super(headerId.toString(), headerValue);
	}

	public SdpHeader(String headerString) throws Exception {
		super(headerString);
	}
	
	@Override
	public String toString() {
		// SdpHeaders.SESSION_C gives the name "session_c", so the line prints as "c=" followed by
		// the value.
		return name().substring(name().length() - 1) + "=" + value();
	}

	@Override
	public String name() {
		return super.name().toLowerCase();
	}

}
