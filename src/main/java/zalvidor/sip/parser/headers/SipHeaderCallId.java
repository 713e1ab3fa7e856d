/*
 * Wraps the Call-ID header; the no-argument constructor fills it with a fresh
 * SipMessage.uniqueValue() so each new instance gets its own identifier.
 */
package zalvidor.sip.parser.headers;

import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.parser.SipHeader;
import zalvidor.sip.parser.SipMessage;

public class SipHeaderCallId extends SipHeader {

	public SipHeaderCallId(String callId) {
		super(SipHeaders.CALL_ID, callId);
	}

	public SipHeaderCallId() {
		this(SipMessage.uniqueValue());
	}

}
