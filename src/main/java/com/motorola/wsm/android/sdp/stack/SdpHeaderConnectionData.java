/*
 * Represents the "c=" line. Only the connection address is kept, and "IN IP4" is always put back
 * in front of it when the value is printed.
 */
package com.motorola.wsm.android.sdp.stack;

/**
 * 
 * Represents an SDP connection data header
 * 
 */
public class SdpHeaderConnectionData extends SdpHeader {

	private String connectionAddress;

	public static SdpHeaderConnectionData createFromValue(String value) {
		// Passing null just fills the base value; the real address comes from parsing the given
		// text with setValue.
		SdpHeaderConnectionData result = new SdpHeaderConnectionData(null);
		result.setValue(value);
		return result;
	}
	
	public SdpHeaderConnectionData(String connectionAddress) {
		super(SdpHeaders.SESSION_C, "IN IP4 " + connectionAddress); 
	}
	
	
	public String connectionAddress() {
		return connectionAddress;
	}

	@Override
	public String value() {
		return "IN IP4 " + this.connectionAddress;
	}
	
	@Override
	public void setValue(String newValue) {
		// Takes the third whitespace token, so for "IN IP4 addr" the address is the token after
		// IP4.
		this.connectionAddress = newValue.split("\\s")[2];
	}

}
