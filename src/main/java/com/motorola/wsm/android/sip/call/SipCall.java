/*
 * One private call as TeamExpressUserAgent keeps it: the dialog (Call-ID, the local and remote URI
 * and tag, the local CSeq, the remote target and the SIP connection), the INVITE and the
 * transaction that carries it, and the remote media address from the remote SDP. Its
 * SipCallStates is null until the call is accepted. newRequest builds a request inside the dialog, with the next local CSeq.
 */
package com.motorola.wsm.android.sip.call;

import com.motorola.wsm.android.sdp.stack.SdpMessage;

import java.net.InetSocketAddress;

import zalvidor.interfaces.SipConnectionInterface;
import zalvidor.interfaces.SipTransactionInterface;
import zalvidor.sip.enumerators.SipCallStates;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipUri;
import zalvidor.sip.parser.headers.SipHeaderCSeq;
import zalvidor.sip.parser.headers.SipHeaderCallId;
import zalvidor.sip.parser.headers.SipHeaderFrom;
import zalvidor.sip.parser.headers.SipHeaderTo;

public class SipCall {

	private final boolean incoming;
	private final String callId;
	private final SipUri localUri;
	private final SipUri remoteUri;
	private String localTag;
	private String remoteTag;
	private int localCSeq;
	private SipUri remoteTarget;
	private SipConnectionInterface sipConnection;
	private SipRequest invite;
	private SipTransactionInterface inviteTransaction;
	private InetSocketAddress remoteMediaAddress;
	private SipCallStates state = null;

	/**
	 * An outgoing call takes the dialog from its INVITE (the remote tag comes with the answer); an
	 * incoming one from the INVITE received, with a local tag of its own for the To header.
	 */
	public SipCall(SipRequest invite, boolean incoming, SipConnectionInterface sipConnection) {
		this.incoming = incoming;
		this.invite = invite;
		this.sipConnection = sipConnection;
		callId = invite.headerCallId().value();
		localCSeq = incoming ? 0 : invite.sequenceNumber();
		if (incoming) {
			localUri = invite.headerTo().uri();
			localTag = invite.headerTo().tag();
			remoteUri = invite.headerFrom().uri();
			remoteTag = invite.headerFrom().tag();
			remoteTarget = invite.headerContact() != null ? invite.headerContact().uri() : remoteUri;
		} else {
			localUri = invite.headerFrom().uri();
			localTag = invite.headerFrom().tag();
			remoteUri = invite.headerTo().uri();
			remoteTarget = invite.requestUri();
		}
	}

	/**
	 * A request within the dialog: the remote target as request URI, the local URI and tag in
	 * From, the remote ones in To, the Call-ID and the next local CSeq. The Via is left to the
	 * sender.
	 */
	public SipRequest newRequest(SipMethods method) {
		SipHeaderFrom from = new SipHeaderFrom(localUri);
		from.setTag(localTag);
		SipRequest result = new SipRequest(method, remoteTarget, from);
		SipHeaderTo to = new SipHeaderTo(remoteUri);
		if (remoteTag != null)
			to.setTag(remoteTag);
		result.setHeader(to);
		result.setHeader(new SipHeaderCallId(callId));
		result.setHeader(new SipHeaderCSeq(method, ++localCSeq));
		return result;
	}

	/** True for a call received, false for one this side placed. */
	public boolean isIncoming() {
		return incoming;
	}

	public String getCallId() {
		return callId;
	}

	public void setLocalTag(String localTag) {
		this.localTag = localTag;
	}

	public String getRemoteTag() {
		return remoteTag;
	}

	public void setRemoteTag(String remoteTag) {
		this.remoteTag = remoteTag;
	}

	public void setRemoteTarget(SipUri remoteTarget) {
		this.remoteTarget = remoteTarget;
	}

	public SipConnectionInterface getSipConnection() {
		return sipConnection;
	}

	public SipRequest getInvite() {
		return invite;
	}

	public SipTransactionInterface getInviteTransaction() {
		return inviteTransaction;
	}

	public void setInviteTransaction(SipTransactionInterface inviteTransaction) {
		this.inviteTransaction = inviteTransaction;
	}

	/**
	 * Also sets the remote media address from the SDP's connection address and media port.
	 */
	public void setRemoteSdp(SdpMessage remoteSdp) {
		remoteMediaAddress = new InetSocketAddress(remoteSdp.connectionData().connectionAddress(),
				Integer.parseInt(remoteSdp.mediaDescription().mediaPort()));
	}

	public InetSocketAddress getRemoteMediaAddress() {
		return remoteMediaAddress;
	}

	/** Null until the call is accepted, then ACCEPTED, ACTIVE and finally ENDED. */
	public SipCallStates getState() {
		return state;
	}

	public void setState(SipCallStates state) {
		this.state = state;
	}

	/** True from acceptance until the call ends. */
	public boolean isEstablished() {
		return state == SipCallStates.ACCEPTED || state == SipCallStates.ACTIVE;
	}

	public boolean isEnded() {
		return state == SipCallStates.ENDED;
	}

	@Override
	public String toString() {
		return "SipCall " + callId + " " + (incoming ? "from " : "to ") + remoteUri + " " + state;
	}
}
