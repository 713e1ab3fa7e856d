/*
 * Builds CANCEL requests by parsing bytes, copying a request, or deriving one from an INVITE so it
 * matches that INVITE's To, Call-ID, sequence number, Via and Route headers.
 */
package zalvidor.sip.parser.methods;

import zalvidor.generic.exceptions.SyntaxParseException;
import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipUri;
import zalvidor.sip.parser.SipUriHeader;
import zalvidor.sip.parser.headers.SipHeaderCallId;
import zalvidor.sip.parser.headers.SipHeaderMaxForwards;
import zalvidor.sip.parser.headers.SipHeaderTo;
import zalvidor.sip.parser.headers.SipHeaderVia;

public class SipCancelRequest extends SipRequest {

	public SipCancelRequest(byte[] messageByteStream) throws SyntaxParseException {
		super(messageByteStream);
	}
	
	public SipCancelRequest(SipUri requestUri, SipUriHeader headerFrom) {
		super(SipMethods.CANCEL, requestUri, headerFrom);
	}

	public SipCancelRequest(SipInviteRequest inviteToCancel) {
		super(SipMethods.CANCEL, inviteToCancel);
		
		SipHeaderTo to = inviteToCancel.headerTo();
		SipHeaderCallId callId = inviteToCancel.headerCallId();
		SipHeaderVia via = inviteToCancel.headerVia();
		
		// Headers missing from the INVITE are skipped rather than set.
		if(to != null)
		{
			this.setHeader(to);
		}
		
		if(callId != null)
		{			
			this.setHeader(callId);
		}
		
		this.setSequenceNumber(inviteToCancel.sequenceNumber());
		
		if(via != null)
		{
			this.setHeader(via);
		}
		
		// Route headers from the INVITE are appended as a group; Require and Proxy-Require are
		// then removed so the CANCEL carries neither.
		this.appendHeaders(inviteToCancel.headers(SipHeaders.ROUTE));
		
		this.deleteHeader(SipHeaders.REQUIRE);
		this.deleteHeader(SipHeaders.PROXY_REQUIRE);
		
		// Set last, one below the INVITE's value, so 70 becomes 69.
		this.setHeader(new SipHeaderMaxForwards(inviteToCancel.maxForwards() - 1));
	}
	
	public SipCancelRequest(SipRequest sipRequest) {
		super(sipRequest);
	}

}
