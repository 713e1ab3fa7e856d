/*
 * Lists the SDP line kinds. The last letter of each name becomes the line letter that
 * SdpHeader.toString prints.
 */
package com.motorola.wsm.android.sdp.stack;

/**
 * 
 * The header types supported
 * 
 */
public enum SdpHeaders {
	
	SESSION_V, 
	SESSION_O, 
	SESSION_S, 
	SESSION_I, 
	SESSION_U, 
	SESSION_E, 
	SESSION_P, 
	SESSION_C, 
	SESSION_B, 
	SESSION_Z, 
	SESSION_K, 
	SESSION_A,
	TIME_T, 
	TIME_R, 
	MEDIA_M,
	MEDIA_I, 
	MEDIA_C, 
	MEDIA_B,
	MEDIA_K,
	MEDIA_A;

}
