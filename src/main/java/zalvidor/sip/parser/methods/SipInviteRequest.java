/*
 * INVITE request built by parsing bytes, copying another request, or from a request URI and From
 * header, optionally with a Contact.
 */
package zalvidor.sip.parser.methods;

import zalvidor.generic.exceptions.SyntaxParseException;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipUri;
import zalvidor.sip.parser.SipUriHeader;
import zalvidor.sip.parser.headers.SipHeaderContact;

public class SipInviteRequest extends SipRequest {

	public SipInviteRequest(byte[] messageByteStream) throws SyntaxParseException {
		super(messageByteStream);
	}

	public SipInviteRequest(SipUri requestUri, SipUriHeader headerFrom) {
		super(SipMethods.INVITE, requestUri, headerFrom);
	}

	public SipInviteRequest(SipUri requestUri, SipUriHeader headerFrom, SipUri contactUri) {
		this(requestUri, headerFrom);
		
		// The Contact is added after the delegated constructor has built the base request,
		// wrapping contactUri without setting q or expires.
		setHeader(new SipHeaderContact(contactUri));
	}
	
	public SipInviteRequest(SipRequest sipRequest) {
		super(sipRequest);
	}
}
