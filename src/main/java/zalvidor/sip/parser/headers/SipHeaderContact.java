/*
 * Contact header built on SipUriHeader that reads its q and expires parameters as numbers and
 * orders contacts by q.
 */
package zalvidor.sip.parser.headers;

import java.util.ArrayList;

import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipParameters;
import zalvidor.sip.parser.SipUri;
import zalvidor.sip.parser.SipUriHeader;

public class SipHeaderContact extends SipUriHeader implements Comparable<SipHeaderContact> {

	public SipHeaderContact(SipUri uri) {
		super(SipHeaders.CONTACT, uri);
	}

	public SipHeaderContact(String value) {
		super(SipHeaders.CONTACT, value);
	}

	public double priority() {
		// Returns -1.0 when q is absent, so in compareTo contacts without q sort before any with
		// q; a non-numeric q throws NumberFormatException.
		return hasParameter(SipParameters.Q) ? Double.parseDouble(parameterValue(SipParameters.Q)) : -1.0;
	}

	public ArrayList<String> simRingNumbers() {
		ArrayList<String> result = new ArrayList<String>();

		// Collects flw1, flw2 and flw3 in that order, skipping any that are missing, so the list
		// holds zero to three entries.
		if (hasParameterInHeaderField("flw1"))
			result.add(parameterValueInHeaderField("flw1"));

		if (hasParameterInHeaderField("flw2"))
			result.add(parameterValueInHeaderField("flw2"));

		if (hasParameterInHeaderField("flw3"))
			result.add(parameterValueInHeaderField("flw3"));

		return result;
	}

	public long expires() {
		// -1 marks a missing expires parameter, distinct from a zero lifetime.
		return hasParameter(SipParameters.EXPIRES) ? Long.parseLong(parameterValue(SipParameters.EXPIRES)) : -1;
	}

	public void setExpires(long newValue) {
		setParameter(SipParameters.EXPIRES, "" + newValue);
	}

	public void setPriority(double newValue) {
		setParameter(SipParameters.Q, "" + newValue);
	}

	@Override
	public int compareTo(SipHeaderContact contact) {
		return (priority() < contact.priority() ? -1 : (priority() > contact.priority() ? 1 : 0));
	}
}
