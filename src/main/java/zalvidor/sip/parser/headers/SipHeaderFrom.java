/*
 * From header whose URI-based constructors always attach a new tag from SipMessage.uniqueValue(),
 * while the text constructor adds no tag of its own.
 */
package zalvidor.sip.parser.headers;

import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipParameters;
import zalvidor.sip.parser.SipMessage;
import zalvidor.sip.parser.SipUri;
import zalvidor.sip.parser.SipUriHeader;

public class SipHeaderFrom extends SipUriHeader {

	public SipHeaderFrom(String displayName, SipUri uri) {
		super(SipHeaders.FROM, displayName, uri);

		setTag(SipMessage.uniqueValue());
	}

	public SipHeaderFrom(SipUri uri) {
		// Delegates with an empty display name, so this constructor also gets a tag.
		this("", uri);
	}

	public SipHeaderFrom(String value) {
		super(SipHeaders.FROM, value);
	}

	public String tag() {
		return parameterValue(SipParameters.TAG);
	}

	public void setTag(String newValue) {
		setParameter(SipParameters.TAG, newValue);
	}

}
