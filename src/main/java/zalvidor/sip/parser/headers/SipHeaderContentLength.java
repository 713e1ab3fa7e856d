/*
 * Content-Length header that stores the count as text, defaulting to 0; length() parses it back
 * and throws NumberFormatException if the value is not an integer.
 */
package zalvidor.sip.parser.headers;

import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.parser.SipHeader;

public class SipHeaderContentLength extends SipHeader {

	public SipHeaderContentLength(String contentLength) {
		super(SipHeaders.CONTENT_LENGTH, contentLength);
	}

	public SipHeaderContentLength(int contentLength) {
		this(Integer.toString(contentLength));
	}

	public SipHeaderContentLength() {
		this(0);
	}

	public int length() {
		return Integer.parseInt(value());
	}
}
