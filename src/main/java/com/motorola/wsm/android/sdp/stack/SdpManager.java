/*
 * Builds SDP offers and answers from a local codec list and a set of STUN-mapped UDP sockets.
 * Offers without an explicit address take the next socket in round-robin order and use its
 * external IP and port. Answers take the first codec from the offer that is also local. They are
 * built as single-codec offers, with the offer's ptime carried over, and the session-aware answer
 * also mirrors the offer's direction. connection() maps an advertised IP and port back to the
 * socket that owns it.
 */
package com.motorola.wsm.android.sdp.stack;

import com.motorola.wsm.android.tools.Log;
import com.motorola.wsm.android.transport.StunSocket;

import java.net.DatagramSocket;
import java.util.ArrayList;

/**
 * 
 * Manages an SDP stack
 * 
 */
public class SdpManager {

	/**
	 * Index of the next socket for nextConnection; it wraps to 0 once it reaches the list size.
	 */
	private int ipPortIndex = 0;
	private String sessionName = "SIP UA Call";
	private ArrayList<StunSocket> udpServers = new ArrayList<StunSocket>();
	private ArrayList<SdpCodecs> codecs = new ArrayList<SdpCodecs>();

	public ArrayList<SdpCodecs> codecs() {
		// Returns the live list, so callers can change the supported set.
		return codecs;
	}

	public void addCodec(SdpCodecs newCodec) {
		codecs.add(newCodec);
	}

	public void addCodecs(SdpCodecs[] codecs) {
		for (SdpCodecs codec : codecs) {
			addCodec(codec);
		}
	}

	public void addConnection(StunSocket newConnection) {
		udpServers.add(newConnection);
	}

	public StunSocket nextConnection() {
		// The wrap check comes before get, so with three sockets the calls return 0, 1, 2, 0, and
		// so on, even if sockets were removed in the meantime.
		if (ipPortIndex >= udpServers.size()) {
			ipPortIndex = 0;
		}
		return udpServers.get(ipPortIndex++);
	}
	
	public SdpMessage newAnswer(SdpMessage sdpOffer) {
		SdpMessage result = null;
		ArrayList<SdpCodecs> offerCodecs = sdpOffer.codecs();
		if (offerCodecs != null) {
			for (SdpCodecs codec : offerCodecs) {
				// The offer's order wins: the first offered codec found locally is chosen, and the
				// answer lists only that codec.
				if (codecs.contains(codec)) {
					Log.sip.inf("Found supported audio codec " + codec, "SDPMANAGER");
					
					ArrayList<SdpCodecs> sdpCodecs = new ArrayList<SdpCodecs>();
					sdpCodecs.add(codec);
					
					result = newOffer(sdpCodecs);
					
					SdpAttribute ptimeAttribute = sdpOffer.mediaAttribute(SdpAttributes.PTIME);
					if (ptimeAttribute != null) {
					    // Passes the offer's packet time to the answer in place of the default
					    // that newOffer puts in.
					    result.setMediaAttributeValue(SdpAttributes.PTIME, ptimeAttribute.value());
					}
					
					break;
				}
			}
		}
		// Null when the offer has no codecs or none of them is supported locally.
		return result;
	}
	
	public SdpMessage newAnswer(SdpMessage sdpOffer, String mediaIp, String mediaPort) {
		SdpMessage result = null;
		ArrayList<SdpCodecs> offerCodecs = sdpOffer.codecs();
		if (offerCodecs != null) {
			for (SdpCodecs codec : offerCodecs) {
				if (codecs.contains(codec)) {
					// The codec is chosen here, and the four-argument overload builds the answer
					// for it.
					result = newAnswer(sdpOffer, mediaIp, mediaPort, codec);
					break;
				}
			}
		}
		return result;
	}

	public SdpMessage newAnswer(SdpMessage sdpOffer, String mediaIp, String mediaPort, SdpCodecs codec) {
		Log.sip.inf("Found supported audio codec " + codec, "SDPMANAGER");

		ArrayList<SdpCodecs> sdpCodecs = new ArrayList<SdpCodecs>();
		sdpCodecs.add(codec);
		// The address and port are given by the caller, so no socket is taken from the rotation.
		SdpMessage result = newOffer(sdpCodecs, mediaIp, mediaPort);
		
		SdpAttribute ptimeAttribute = sdpOffer.mediaAttribute(SdpAttributes.PTIME);
		if (ptimeAttribute != null) {
		    result.setMediaAttributeValue(SdpAttributes.PTIME, ptimeAttribute.value());
		}

		return result;
	}
	
	public SdpMessage newAnswer(SdpMessage sdpOffer, long sessionId, long sessionVersion, String port) {
		SdpMessage result = null;
		ArrayList<SdpCodecs> offerCodecs = sdpOffer.codecs();
		if (offerCodecs != null) {
			for (SdpCodecs codec : offerCodecs) {
				if (codecs.contains(codec)) {
					Log.sip.inf("Found supported audio codec " + codec, "SDPMANAGER");

					ArrayList<SdpCodecs> sdpCodecs = new ArrayList<SdpCodecs>();
					sdpCodecs.add(codec);
					// Keeps the caller's session id and version so that the answer continues an
					// existing session.
					result = newOffer(sdpCodecs, sessionId, sessionVersion, port);

					// Mirrors the offer's direction: sendonly gets recvonly, recvonly gets
					// sendonly, inactive stays inactive, and anything else adds no direction
					// attribute.
					if (sdpOffer.hasMediaAttribute(SdpAttributes.SENDONLY)) { 
						result.addMediaAttribute(new SdpAttribute(SdpAttributes.RECVONLY));
					} else if (sdpOffer.hasMediaAttribute(SdpAttributes.RECVONLY)) {
						result.addMediaAttribute(new SdpAttribute(SdpAttributes.SENDONLY));
					} else if (sdpOffer.hasMediaAttribute(SdpAttributes.INACTIVE)) {
						result.addMediaAttribute(new SdpAttribute(SdpAttributes.INACTIVE));
					}		
					
					SdpAttribute ptimeAttribute = sdpOffer.mediaAttribute(SdpAttributes.PTIME);
					if (ptimeAttribute != null) {
					    result.setMediaAttributeValue(SdpAttributes.PTIME, ptimeAttribute.value());
					}

					break;
				}
			}
		}
		return result;
	}

	
	public SdpMessage newOffer() {
		return newOffer(codecs);
	}

	public SdpMessage newOffer(ArrayList<SdpCodecs> codecs) {
		// A session id of 0 tells the four-argument overload to make a new random origin.
		return newOffer(codecs, 0, 0, null);
	}	
	
	public SdpMessage newOffer(ArrayList<SdpCodecs> codecs, long sessionId, long sessionVersion, String port) {
		// A socket is always taken, even when an explicit session is given, so every offer moves
		// the rotation forward.
		StunSocket connection = nextConnection();
		SdpMessage result;
		if (sessionId == 0) {
			// A new session uses the socket's external IP for the origin and its external port for
			// the media line.
			result = new SdpMessage(new SdpHeaderOrigin(connection.getExtIp()), sessionName, new SdpHeaderMediaDescription("" + connection.getExtPort(), codecs), null);
		} else {
			// An existing session keeps the socket's external IP for the origin, but the media
			// port comes from the caller, and a null port becomes the text "null".
			result = new SdpMessage(new SdpHeaderOrigin(sessionId, sessionVersion, connection.getExtIp()), sessionName, new SdpHeaderMediaDescription("" + port, codecs), null);
		}
		result.addMediaAttribute(new SdpAttribute(SdpAttributes.PTIME, "100"));
		// The fmtp parameter names payload 18, which is G729's number in SdpCodecs.
		result.addMediaAttribute(new SdpAttribute(SdpAttributes.FMTP, "18 annexb=no"));
		return result;
	}

	public SdpMessage newOffer(ArrayList<SdpCodecs> codecs, String mediaIp, String mediaPort) {
		SdpMessage result = new SdpMessage(new SdpHeaderOrigin(mediaIp), sessionName, new SdpHeaderMediaDescription(mediaPort, codecs), null);
		// This overload uses a ptime of 20 rather than the 100 used by the socket-based overload.
		result.addMediaAttribute(new SdpAttribute(SdpAttributes.PTIME, "20"));
		result.addMediaAttribute(new SdpAttribute(SdpAttributes.FMTP, "18 annexb=no"));
		return result;
	}

	public DatagramSocket connection(String ip, String port) {
		for (StunSocket connection : udpServers) {
			// The port is compared as text, so the port must be given in plain decimal form to
			// match.
			if (connection.getExtIp().equals(ip) && ("" + connection.getExtPort()).equals(port)) {
				return connection.getUdpSocket();
			}
		}
		return null;
	}

	public ArrayList<StunSocket> connections() {
		// Returns the live socket list that the rotation walks through.
		return udpServers;
	}

	public void setSessionName(String newValue) {
		sessionName = newValue;
	}

}
