/*
 * Via header that splits its core text "SIP/2.0/PROTO host:port" into protocol, host and port
 * fields, rebuilds it from them in coreValue(), and keeps branch as a parameter. The protocol must
 * be known before the host is set, because setSentBy picks the default port from it. Generated
 * constructors append a unique value after the z9hG4bK prefix.
 */
package zalvidor.sip.parser.headers;

import com.motorola.wsm.android.transport.NetProtocols;

import zalvidor.generic.exceptions.SyntaxParseException;
import zalvidor.interfaces.SipConnectionInterface;
import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipParameters;
import zalvidor.sip.parser.SipHeader;
import zalvidor.sip.parser.SipMessage;

public class SipHeaderVia extends SipHeader {

	private String _host;
	private int _port;
	private NetProtocols _protocol;

	public SipHeaderVia(SipConnectionInterface sipConnection) {
		super(SipHeaders.VIA, "SIP/2.0/" + sipConnection.protocol() + " " + sipConnection.localIp() + ":" + sipConnection.localPort() + ";branch=z9hG4bK"
				+ SipMessage.uniqueValue());
	}

	public SipHeaderVia(String protocol, String sentBy, String branch) {
		super(SipHeaders.VIA, "SIP/2.0/" + protocol + " " + sentBy + ";branch=" + branch);
	}

	public SipHeaderVia(String protocol, String sentBy) {
		this(protocol, sentBy, "z9hG4bK" + SipMessage.uniqueValue());
	}

	public SipHeaderVia(String headerValue) throws SyntaxParseException {
		super(SipHeaders.VIA, headerValue);

		// Rejects text that left no protocol or host after the superclass handled it, or that
		// lacks a branch.
		if (_protocol == null || _host == null)
			throw new SyntaxParseException("No protocol or sentBy specified");

		if (!hasParameter(SipParameters.BRANCH))
			throw new SyntaxParseException("Parameter 'branch' is missing");
	}

	public String branch() {
		return parameterValue(SipParameters.BRANCH);
	}

	public NetProtocols protocol() {
		return _protocol;
	}

	public String sentBy() {
		return _host + ":" + _port;
	}

	public int port() {
		return _port;
	}

	public void setBranch(String newValue) {
		setParameter(SipParameters.BRANCH, newValue);
	}

	public void setProtocol(NetProtocols newValue) {
		_protocol = newValue;
	}

	public void setSentBy(String newValue) {
		String[] tokens = newValue.split(":", 2);
		_host = tokens[0];

		// With no explicit port, "host" gives 5061 when the protocol is TLS and 5060 otherwise;
		// "host:5070" gives 5070.
		if (tokens.length == 2)
			_port = Integer.parseInt(tokens[1]);
		else if (_protocol == NetProtocols.TLS)
			_port = 5061;
		else
			_port = 5060;

	}
	
	public String host()
	{
		return _host;
	}

	public @Override
	String coreValue() {
		return "SIP/2.0/" + protocol() + " " + sentBy();
	}

	public @Override
	void setCoreValue(String newValue) {
		String[] tokens = newValue.split("\\s", 2);

		if (tokens.length == 2) {
			// "SIP/2.0/UDP" splits into three parts, and the trimmed third part names the
			// protocol. It is read before setSentBy so the default port sees it. Text without
			// whitespace leaves every field untouched.
			String[] protocolTokens = tokens[0].split("/", 3);

			if (protocolTokens.length == 3)
				_protocol = NetProtocols.valueOf(protocolTokens[2].trim());
				
			setSentBy(tokens[1]);
		}
	}
}
