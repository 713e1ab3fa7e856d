/*
 * Builds an ACK for a final response. After the superclass copies from both messages, Call-ID
 * comes from the original request, To from the final response, and the CSeq number from the
 * original request.
 */
package zalvidor.sip.parser.methods;

import zalvidor.generic.exceptions.SyntaxParseException;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;
import zalvidor.sip.parser.headers.SipHeaderCSeq;
import zalvidor.sip.parser.headers.SipHeaderCallId;
import zalvidor.sip.parser.headers.SipHeaderTo;

public class SipAckRequest extends SipRequest {

	public SipAckRequest(SipResponse finalResponse, SipRequest originalRequest) {
		super(SipMethods.ACK, finalResponse, originalRequest);
		
		SipHeaderCallId o_callId = originalRequest.headerCallId();
		
		if (o_callId != null)
		{
			setHeader(o_callId);			
		}
		
		SipHeaderTo f_to = finalResponse.headerTo();
		
		if (f_to != null)
		{
			setHeader(f_to);
		}
		
		// Only the number is overwritten; the method stays as the superclass set it, and nothing
		// happens when no CSeq header exists.
		SipHeaderCSeq cseq = headerCSeq();
		
		if (cseq != null)
		{
			cseq.setSequenceNumber(originalRequest.sequenceNumber());
		}
	}

	public SipAckRequest(byte[] messageByteStream) throws SyntaxParseException {
		super(messageByteStream);
	}
	
	public SipAckRequest(SipRequest sipRequest) {
		super(sipRequest);
	}

}
