/*
 * Builds a "t=" line holding the start and stop times separated by a space, for example "t=0 0".
 */
package com.motorola.wsm.android.sdp.stack;

/**
 * 
 * Represents an SDP timing header
 * 
 */
public class SdpHeaderTiming extends SdpHeader {

	public SdpHeaderTiming(int startTime, int stopTime) {
		super(SdpHeaders.TIME_T, startTime + " " + stopTime); 
	}

}
