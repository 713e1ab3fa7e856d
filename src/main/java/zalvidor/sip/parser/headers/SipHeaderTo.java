/*
 * To header that, unlike From, gets no tag when constructed; a tag is added later through
 * setTag(), either a supplied value or a fresh SipMessage.uniqueValue().
 */
package zalvidor.sip.parser.headers;

import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipParameters;
import zalvidor.sip.parser.SipMessage;
import zalvidor.sip.parser.SipUri;
import zalvidor.sip.parser.SipUriHeader;

public class SipHeaderTo extends SipUriHeader {

	public SipHeaderTo(String displayName, SipUri uri) {
		super(SipHeaders.TO, displayName, uri);
	}

	public SipHeaderTo(SipUri uri) {
		this("", uri);
	}

	public SipHeaderTo(String value) {
		super(SipHeaders.TO, value);
	}

	public String tag() {
		return parameterValue(SipParameters.TAG);
	}

	public void setTag() {
		// The no-argument form generates the tag so callers need not supply one.
		setTag(SipMessage.uniqueValue());
	}

	public void setTag(String newValue) {
		setParameter(SipParameters.TAG, newValue);
	}

}
