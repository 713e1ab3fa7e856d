/*
 * Session-Expires header holding an interval with a refresher parameter; the two-argument
 * constructor formats the interval as text first and then sets refresher on top of it.
 */
package zalvidor.sip.parser.headers;

import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipParameters;
import zalvidor.sip.parser.SipHeader;

public class SipHeaderSessionExprires extends SipHeader {

	public SipHeaderSessionExprires(int sessionInterval, String refresher) {
		this(Integer.toString(sessionInterval));
		setParameter(SipParameters.REFRESHER, refresher);
	}

	public SipHeaderSessionExprires(String headerValue) {
		super(SipHeaders.SESSION_EXPIRES, headerValue);
	}

	public String refresher() {
		return parameterValue(SipParameters.REFRESHER);
	}

	public void setRefresher(String newValue) {
		setParameter(SipParameters.REFRESHER, newValue);
	}

	public int sessionInterval() {
		// Parses coreValue() rather than value(); non-numeric text throws NumberFormatException.
		return Integer.parseInt(coreValue());
	}
}
