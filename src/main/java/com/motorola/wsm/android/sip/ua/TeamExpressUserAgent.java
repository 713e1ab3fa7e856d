/*
 * The private-call user agent. It listens for SIP on sip_lochost:sipLocalPort through its own
 * SipNetManager and keeps one SipCall at a time. makeCall sends an INVITE with SdpManager's offer
 * through a SipClientTransaction; an incoming INVITE is answered by itself with 200 and
 * SdpManager's answer through a SipServerTransaction, or with 486 while a call is on. ACK confirms
 * a call, BYE ends it, CANCEL ends one not yet answered, and a final failure or a timeout ends one
 * being placed. Media is RTP over one StunSocket on sip_rtp_port1: while the PC key is held
 * (startTalking) a sender thread captures, encodes and sends a packet each 100 ms, with three
 * end-of-transmission packets on release; this agent's own thread ("Private User Agent") receives
 * the peer's packets into a GCJitterBuffer of pcJitterSize and reports when the peer starts and
 * stops talking. Call states, peer talking and status texts go to the TEAgentListener. SIP events
 * arrive on the SipNetManager's and the timers' threads, so call handling is locked on this object.
 */
package com.motorola.wsm.android.sip.ua;

import com.motorola.wsm.android.audio.VoiceSender;
import com.motorola.wsm.android.exception.ExceptionGeneralNetworkError;
import com.motorola.wsm.android.sdp.stack.SdpCodecs;
import com.motorola.wsm.android.sdp.stack.SdpManager;
import com.motorola.wsm.android.sdp.stack.SdpMessage;
import com.motorola.wsm.android.sip.call.SipCall;
import com.motorola.wsm.android.te.ua.RThreadAdapater;
import com.motorola.wsm.android.te.ua.TEAgentListener;
import com.motorola.wsm.android.tools.Log;
import com.motorola.wsm.android.transport.StunSocket;
import com.zalvidor.channels.CDR;
import com.zalvidor.channels.GCJitterBuffer;
import com.zalvidor.channels.TEConfiguration;
import com.zalvidor.service.WPhone;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import zalvidor.generic.exceptions.SipClientTransactionFailure;
import zalvidor.generic.exceptions.SipServerTransactionFailure;
import zalvidor.interfaces.SipClientTransactionListenerInterface;
import zalvidor.interfaces.SipConnectionInterface;
import zalvidor.interfaces.SipServerTransactionListenerInterface;
import zalvidor.interfaces.SipTransportListenerInterface;
import zalvidor.sip.SipClientTransaction;
import zalvidor.sip.SipNetManager;
import zalvidor.sip.SipServerTransaction;
import zalvidor.sip.enumerators.SipCallStates;
import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.enumerators.SipUriSchemes;
import zalvidor.sip.parser.SipHeader;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;
import zalvidor.sip.parser.SipUri;
import zalvidor.sip.parser.headers.SipHeaderContact;
import zalvidor.sip.parser.headers.SipHeaderFrom;
import zalvidor.sip.parser.headers.SipHeaderVia;
import zalvidor.sip.parser.methods.SipAckRequest;
import zalvidor.sip.parser.methods.SipCancelRequest;
import zalvidor.sip.parser.methods.SipInviteRequest;

public class TeamExpressUserAgent extends RThreadAdapater implements SipTransportListenerInterface,
		SipClientTransactionListenerInterface, SipServerTransactionListenerInterface {

	private static final String SDP_CONTENT_TYPE = "application/sdp";

	private final TEAgentListener listener;
	private final String localHost;
	private final int sipPort;
	private final SdpManager sdpManager = new SdpManager();
	private final SecureRandom random = new SecureRandom();
	private SipNetManager sipNetManager;
	private StunSocket rtpSocket;
	private SipCall call = null;
	private RtpSender sender = null;
	/** The peer's audio of the current call; a new one for each talk spurt. */
	private GCJitterBuffer buffer = null;
	private boolean peerTalking = false;
	private volatile boolean halted = false;
	/** RTP sequence number, timestamp and SSRC of what this side sends, kept across talk spurts. */
	private int rtpSeq;
	private long rtpTimestamp;
	private int rtpSsrc;

	public TeamExpressUserAgent(TEAgentListener listener) {
		super(Log.sip);
		this.listener = listener;
		localHost = WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.sip_lochost);
		sipPort = WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.sipLocalPort);
		int rtpPort = WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.sip_rtp_port1);
		sdpManager.addCodec(SdpCodecs.G729);
		try {
			rtpSocket = new StunSocket(localHost, rtpPort);
			sdpManager.addConnection(rtpSocket);
			sipNetManager = new SipNetManager(this);
			sipNetManager.addListener("UDP:" + localHost + ":" + sipPort);
			log("Listening for SIP on " + localHost + ":" + sipPort + ", RTP on port " + rtpPort);
		} catch (Exception e) {
			logErr("Cannot open the private call sockets: " + e.getMessage());
		}
		start();
	}

	/**
	 * Sends an INVITE to sip:remoteIp:sipLocalPort. False when a call is on or the INVITE could not
	 * be sent.
	 */
	public synchronized boolean makeCall(String remoteIp) {
		if (halted || rtpSocket == null || getCall() != null)
			return false;
		try {
			SipConnectionInterface connection = sipNetManager.createSipConnection("UDP", remoteIp, sipPort);
			SipUri localUri = localUri();
			SipInviteRequest invite = new SipInviteRequest(new SipUri(SipUriSchemes.SIP, remoteIp + ":" + sipPort),
					new SipHeaderFrom(localUri), localUri);
			invite.setHeader(new SipHeaderVia(connection));
			SdpMessage offer = sdpManager.newOffer();
			invite.setHeader(new SipHeader(SipHeaders.CONTENT_TYPE, SDP_CONTENT_TYPE));
			invite.setBody(offer.toString().getBytes(StandardCharsets.UTF_8));
			SipCall outgoing = newCall(invite, false, connection);
			// The lock is held, so an answer waits until the call is recorded.
			outgoing.setInviteTransaction(new SipClientTransaction(invite, connection, this));
			call = outgoing;
			log("Calling " + remoteIp);
			return true;
		} catch (ExceptionGeneralNetworkError e) {
			logErr("Cannot reach " + remoteIp + ": " + e.getMessage());
		} catch (SipClientTransactionFailure e) {
			logErr("Cannot send INVITE to " + remoteIp + ": " + e.getMessage());
		}
		return false;
	}

	/** PC key held: sends the microphone's audio on the current call. */
	public synchronized void startTalking() {
		if (call == null || !call.isEstablished() || call.getRemoteMediaAddress() == null || sender != null)
			return;
		sender = new RtpSender(call.getRemoteMediaAddress());
		sender.start();
	}

	/** PC key released: the sender ends with three end-of-transmission packets. */
	public synchronized void stopTalking() {
		if (sender != null) {
			sender.end();
			sender = null;
		}
	}

	/** Ends the current call: BYE once answered, CANCEL before. */
	public synchronized void hangup() {
		if (getCall() == null)
			return;
		if (call.getState() != null)
			sendBye(call);
		else if (!call.isIncoming())
			((SipClientTransaction) call.getInviteTransaction()).cancelInvite();
		endCall(null);
	}

	/** The call not yet ended, or null. */
	public synchronized SipCall getCall() {
		return call != null && !call.isEnded() ? call : null;
	}

	/** Ends any call, closes the SIP and RTP sockets and ends the threads. */
	@Override
	public void halt() {
		synchronized (this) {
			hangup();
			halted = true;
		}
		if (sipNetManager != null)
			sipNetManager.halt();
		if (rtpSocket != null)
			rtpSocket.getUdpSocket().close();
		super.halt();
	}

	/** Receives the peer's RTP until halt. */
	@Override
	public void run() {
		if (rtpSocket == null)
			return;
		DatagramSocket socket = rtpSocket.getUdpSocket();
		byte[] data = new byte[2048];
		try {
			// Wakes each packet time to see whether the peer's audio has ended.
			socket.setSoTimeout(GCJitterBuffer.PACKET_TIME);
		} catch (Exception e) {
			logErr("Cannot set the RTP socket timeout: " + e.getMessage());
		}
		while (!halted) {
			DatagramPacket packet = new DatagramPacket(data, data.length);
			try {
				socket.receive(packet);
				onRtpPacket((InetSocketAddress) packet.getSocketAddress(), packet.getData(), packet.getLength());
			} catch (SocketTimeoutException e) {
				// nothing came: only the end check below
			} catch (Exception e) {
				if (!halted)
					logErr("RTP receive failed: " + e.getMessage());
				break;
			}
			checkPeerTalkEnd();
		}
	}

	@Override
	public synchronized void onRequestFromNetwork(SipRequest sipRequest, SipConnectionInterface sipConnection) {
		boolean inCall = getCall() != null && call.getCallId().equals(sipRequest.headerCallId().value());
		switch (sipRequest.method()) {
		case INVITE:
			onInvite(sipRequest, sipConnection);
			break;
		case ACK:
			// The ACK of a 2xx that its transaction did not take (it had ended).
			if (inCall)
				confirm();
			break;
		case BYE:
			respond(sipRequest, inCall ? 200 : 481, sipConnection);
			if (inCall)
				endCall(null);
			break;
		case CANCEL:
			// A CANCEL whose INVITE transaction is gone.
			respond(sipRequest, 481, sipConnection);
			break;
		default:
			break;
		}
	}

	@Override
	public synchronized void onSipConnectionClosed(SipConnectionInterface sipConnection) {
		if (getCall() != null && call.getSipConnection() == sipConnection)
			endCall(null);
	}

	@Override
	public synchronized void onRequestTimeOut(SipRequest sipRequest, SipClientTransaction transaction) {
		if (getCall() != null && transaction == call.getInviteTransaction())
			endCall("408 " + SipResponse.reasonPhrase(408));
	}

	/**
	 * Only final responses to the INVITE of the current call count: a failure ends the call, a 2xx
	 * is acknowledged (again, when it is a retransmission) and, the first time, accepts and
	 * confirms the call; a 2xx to a call already hung up is acknowledged and ended with BYE.
	 */
	@Override
	public synchronized void onResponseFromClientTransaction(int statusCode, SipResponse sipResponse,
			SipClientTransaction transaction) {
		if (call == null || transaction != call.getInviteTransaction() || statusCode < 200)
			return;
		SipCall current = call;
		if (statusCode >= 300) {
			if (!current.isEnded())
				endCall(statusCode + " " + sipResponse.reasonPhrase());
			return;
		}
		// The remote tag comes with the first 2xx; a 2xx after it is a retransmission.
		boolean firstAnswer = current.getRemoteTag() == null;
		if (firstAnswer) {
			current.setRemoteTag(sipResponse.headerTo().tag());
			if (sipResponse.headerContact() != null)
				current.setRemoteTarget(sipResponse.headerContact().uri());
		}
		current.getSipConnection().sendRequest(new SipAckRequest(sipResponse, current.getInvite()));
		if (!firstAnswer)
			return;
		if (current.isEnded()) {
			sendBye(current);
			return;
		}
		try {
			current.setRemoteSdp(SdpMessage.createFromValue(new String(sipResponse.body(), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			logErr("Unusable SDP answer: " + e.getMessage());
			sendBye(current);
			endCall("488 " + SipResponse.reasonPhrase(488));
			return;
		}
		setState(SipCallStates.ACCEPTED);
		confirm();
	}

	/** The ACK of the 2xx confirms the call. */
	@Override
	public synchronized void onAck(SipAckRequest ackRequest, SipServerTransaction transaction) {
		if (call != null && transaction == call.getInviteTransaction())
			confirm();
	}

	/** Only refusals (486, 488) miss their ACK, and they leave no call behind. */
	@Override
	public void onAckMissed(SipServerTransaction transaction) {
		logWrn("ACK missed for " + transaction.id());
	}

	/** A CANCEL before the answer: the INVITE gets 487 and the call ends. */
	@Override
	public synchronized void onCancel(SipCancelRequest cancelRequest, SipServerTransaction transaction) {
		try {
			transaction.sendResponse(transaction.originalRequest().response(487));
		} catch (SipServerTransactionFailure e) {
			logErr("Cannot answer the cancelled INVITE: " + e.getMessage());
		}
		if (getCall() != null && transaction == call.getInviteTransaction())
			endCall(null);
	}

	/**
	 * Answers an INVITE by itself: 486 while a call is on, 488 when the offer has no codec in
	 * common, otherwise 100 and 200 with the SDP answer, and the call is ACCEPTED.
	 */
	private void onInvite(SipRequest invite, SipConnectionInterface sipConnection) {
		if (halted || getCall() != null) {
			respond(invite, 486, sipConnection);
			return;
		}
		SdpMessage offer;
		SdpMessage answer;
		try {
			offer = SdpMessage.createFromValue(new String(invite.body(), StandardCharsets.UTF_8));
			answer = sdpManager.newAnswer(offer);
		} catch (Exception e) {
			logErr("Unusable SDP offer: " + e.getMessage());
			answer = null;
			offer = null;
		}
		if (answer == null) {
			respond(invite, 488, sipConnection);
			return;
		}
		SipServerTransaction transaction = new SipServerTransaction(invite, sipConnection, this);
		SipResponse ok = invite.response(200);
		ok.headerTo().setTag();
		ok.setHeader(new SipHeaderContact(localUri()));
		ok.setHeader(new SipHeader(SipHeaders.CONTENT_TYPE, SDP_CONTENT_TYPE));
		ok.setBody(answer.toString().getBytes(StandardCharsets.UTF_8));
		SipCall incoming = newCall(invite, true, sipConnection);
		incoming.setLocalTag(ok.headerTo().tag());
		incoming.setRemoteSdp(offer);
		incoming.setInviteTransaction(transaction);
		try {
			transaction.sendResponse(ok);
		} catch (SipServerTransactionFailure e) {
			logErr("Cannot answer the INVITE: " + e.getMessage());
			return;
		}
		call = incoming;
		log("Answered " + incoming);
		setState(SipCallStates.ACCEPTED);
	}

	private SipCall newCall(SipRequest invite, boolean incoming, SipConnectionInterface connection) {
		SipCall result = new SipCall(invite, incoming, connection);
		rtpSeq = random.nextInt(0x10000);
		rtpTimestamp = random.nextInt() & 0xffffffffL;
		rtpSsrc = random.nextInt();
		return result;
	}

	private void confirm() {
		if (call.getState() == SipCallStates.ACCEPTED)
			setState(SipCallStates.ACTIVE);
	}

	private void setState(SipCallStates state) {
		call.setState(state);
		log("Call state " + call);
		listener.onTEPrvtCallState(call);
	}

	/** Stops the media both ways and reports the status, if any, then ENDED. */
	private void endCall(String status) {
		stopTalking();
		if (buffer != null) {
			buffer.stopPlay(CDR.CDREndCallMode.NORMAL);
			buffer = null;
		}
		if (peerTalking) {
			peerTalking = false;
			listener.onTEPeerTalking(false);
		}
		if (status != null) {
			logWrn("Call failed: " + status);
			listener.onTEStatus(status);
		}
		setState(SipCallStates.ENDED);
	}

	private void sendBye(SipCall sipCall) {
		SipRequest bye = sipCall.newRequest(SipMethods.BYE);
		bye.setHeader(new SipHeaderVia(sipCall.getSipConnection()));
		try {
			new SipClientTransaction(bye, sipCall.getSipConnection(), this);
		} catch (SipClientTransactionFailure e) {
			logErr("Cannot send BYE: " + e.getMessage());
		}
	}

	/** Answers a request through a server transaction of its own; the To gets a tag. */
	private void respond(SipRequest request, int statusCode, SipConnectionInterface sipConnection) {
		SipResponse response = request.response(statusCode);
		if (response.headerTo() != null && response.headerTo().tag() == null)
			response.headerTo().setTag();
		try {
			new SipServerTransaction(request, response, sipConnection, this);
		} catch (SipServerTransactionFailure e) {
			logErr("Cannot send " + statusCode + ": " + e.getMessage());
		}
	}

	private SipUri localUri() {
		return new SipUri(SipUriSchemes.SIP, localHost + ":" + sipPort);
	}

	/**
	 * A packet from the peer's media address on an accepted call goes to the jitter buffer; the
	 * first voice packet when no buffer plays starts a new one and reports the peer talking.
	 */
	private synchronized void onRtpPacket(InetSocketAddress from, byte[] data, int len) {
		if (call == null || !call.isEstablished() || !from.equals(call.getRemoteMediaAddress()))
			return;
		if (buffer == null || buffer.isEnded()) {
			if (len <= GCJitterBuffer.RTP_HEADER_SIZE)
				return;
			buffer = new GCJitterBuffer(WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.pcJitterSize), false, null);
			buffer.setAllowPlayout(true);
			buffer.play();
		}
		if (buffer.addPackets(data, len) && !peerTalking) {
			peerTalking = true;
			listener.onTEPeerTalking(true);
		}
	}

	/** The peer stops talking once its audio has been played out (or timed out). */
	private synchronized void checkPeerTalkEnd() {
		if (peerTalking && buffer != null && buffer.isEnded()) {
			peerTalking = false;
			listener.onTEPeerTalking(false);
		}
	}

	/**
	 * One talk spurt: captures and encodes 100 ms at a time and sends it as one RTP packet until
	 * talking is cleared, then sends three end-of-transmission packets.
	 */
	private class RtpSender extends VoiceSender {
		private final InetSocketAddress remote;

		RtpSender(InetSocketAddress remote) {
			super("PCSender");
			this.remote = remote;
		}

		@Override
		protected void send(boolean marker, byte[] frames, int len) throws Exception {
			byte[] packet = GCJitterBuffer.rtpPacket(rtpSeq, rtpTimestamp, rtpSsrc, marker, frames, len);
			rtpSocket.getUdpSocket().send(new DatagramPacket(packet, packet.length, remote));
			rtpSeq = (rtpSeq + 1) & 0xffff;
			rtpTimestamp += len * 8; // 80 samples per 10-byte frame
		}
	}

	/**
	 * All logging goes to the SIP log under the UA tag.
	 */
	private void log(String text) { Log.sip.inf(text, Log.Module.UA.name()); }
	private void logWrn(String text) { Log.sip.wrn(text, Log.Module.UA.name()); }
	private void logErr(String text) { Log.sip.err(text, Log.Module.UA.name()); }
}
