/*
 * Max-Forwards header kept as text; the no-argument constructor uses 70, and forwards() parses the
 * value back, throwing NumberFormatException on non-numeric text.
 */
package zalvidor.sip.parser.headers;

import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.parser.SipHeader;

public class SipHeaderMaxForwards extends SipHeader {

	public SipHeaderMaxForwards(int maxForwards) {
		super(SipHeaders.MAX_FORWARDS, Integer.toString(maxForwards));
	}

	public SipHeaderMaxForwards() {
		this(70);
	}

	public SipHeaderMaxForwards(String value) {
		super(SipHeaders.MAX_FORWARDS, value);
	}

	public int forwards() {
		return Integer.parseInt(value());
	}
}
