/*
 * Constants for SDP media kinds; the media lines built in this stack always use "audio".
 */
package com.motorola.wsm.android.sdp.stack;

/**
 * 
 * The media types supported
 * 
 */
public enum SdpMediaTypes {
	
	AUDIO, 
	VIDEO, 
	TEXT, 
	APPLICATION, 
	MESSAGE;

}
