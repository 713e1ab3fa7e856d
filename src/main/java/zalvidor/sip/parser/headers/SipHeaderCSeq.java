/*
 * Models the CSeq header as a sequence number plus a method, kept in fields and rebuilt by value()
 * as text such as "1 INVITE". incrementSequenceNumber() returns the new number.
 */
package zalvidor.sip.parser.headers;

import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.parser.SipHeader;

public class SipHeaderCSeq extends SipHeader {

	private SipMethods _method;
	private int _seqNumber;

	public SipHeaderCSeq(SipMethods methodId, int sequenceNumber) {
		super(SipHeaders.CSEQ, sequenceNumber + " " + methodId);

		// A zero number, which the one-argument constructor passes, becomes 1 once the superclass
		// has taken the text.
		if (sequenceNumber == 0) {
			setSequenceNumber(1);
		}
	}

	public SipHeaderCSeq(SipMethods methodId) {
		this(methodId, 0);
	}

	public SipHeaderCSeq(String value) {
		super(SipHeaders.CSEQ, value);
	}

	public int incrementSequenceNumber() {
		_seqNumber++;
		return _seqNumber;
	}

	public SipMethods method() {
		return _method;
	}

	public int sequenceNumber() {
		return _seqNumber;
	}

	public void setSequenceNumber(int newValue) {
		_seqNumber = newValue;
	}

	public @Override
	String value() {
		return _seqNumber + " " + _method;
	}

	public @Override
	void setCoreValue(String newValue) {
		// Splits at the first whitespace only, so "314 INVITE" gives 314 and INVITE. The second
		// token must name a SipMethods constant.
		String[] tokens = newValue.split("\\s", 2);
		_seqNumber = Integer.parseInt(tokens[0]);
		_method = SipMethods.valueOf(tokens[1]);
	}

}
