/*
 * Runs the SIP transport layer on a ServerThread. It opens listening and client connections, wraps
 * outgoing ones as SipConnection objects held in _sipConnections, checks incoming requests and
 * responses, and writes encoded messages onto connections. Every local host:port it listens or
 * sends from is recorded in _localHostPortStrings, and validateResponse accepts only responses
 * whose top Via sent-by is one of those. Responses go out either through a SipServerTransaction,
 * which calls back into this class as its transaction user, or directly, routed by their top Via
 * header. When a transport closes, the SIP connections on it are dropped and the user agent is
 * told.
 */
package zalvidor.sip;

import com.motorola.wsm.android.exception.ExceptionGeneralNetworkError;
import com.motorola.wsm.android.tools.Log;
import com.motorola.wsm.android.transport.Connection;
import com.motorola.wsm.android.transport.NetProtocols;
import com.motorola.wsm.android.transport.ServerThread;
import com.motorola.wsm.android.transport.SipConnection;
import com.motorola.wsm.android.transport.Transport;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import zalvidor.generic.exceptions.SipServerTransactionFailure;
import zalvidor.interfaces.NetConnectionInterface;
import zalvidor.interfaces.SipClientTransactionInterface;
import zalvidor.interfaces.SipConnectionInterface;
import zalvidor.interfaces.SipServerTransactionInterface;
import zalvidor.interfaces.SipServerTransactionListenerInterface;
import zalvidor.interfaces.SipTransportListenerInterface;
import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.enumerators.SipParameters;
import zalvidor.sip.parser.SipMessage;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;
import zalvidor.sip.parser.headers.SipHeaderMaxForwards;
import zalvidor.sip.parser.headers.SipHeaderVia;
import zalvidor.sip.parser.methods.SipAckRequest;
import zalvidor.sip.parser.methods.SipCancelRequest;

public class SipNetManager extends ServerThread implements SipServerTransactionListenerInterface {

	/**
	 * Keyed by SipConnection id. sipConnection() matches entries on the second hyphen-separated
	 * segment of that key.
	 */
	private HashMap<String,SipConnectionInterface> _sipConnections = new HashMap<String,SipConnectionInterface>();
	/**
	 * Every local host:port this manager listens or sends from. validateResponse checks a
	 * response's Via sent-by against this set.
	 */
	private HashSet<String> _localHostPortStrings = new HashSet<String>();
	private SipTransportListenerInterface _userAgent;

	protected static final String paddingIn = "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\n";
	protected static final String paddingOut = ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n";
	
	/**
	 * Neither of these two constructors sets _userAgent or calls start().
	 */
	public SipNetManager(Log logObj) {
		super(logObj);
	}
	public SipNetManager( String cert_fname, Log logObj ) {
		super(cert_fname,logObj);
	}

	public SipNetManager(SipTransportListenerInterface userAgent ) {
		this(userAgent,null);
	}

	/**
	 * Uses the shared SIP log, names the thread and starts it at once, so the thread is already
	 * running when the constructor returns.
	 */
	public SipNetManager(SipTransportListenerInterface userAgent, String cert_fname) {
		super(cert_fname, com.motorola.wsm.android.tools.Log.sip);
		curThrName = "SIP";
		_userAgent = userAgent;
		start();
	}

	public Transport addListener(String listeningAddress) throws ExceptionGeneralNetworkError {
		_localHostPortStrings.add(listeningAddress.split(":", 2)[1]);
		return createServerTransport(listeningAddress);
	}

	@Override
	public void onNewData(Connection netConnection, byte[] messageStream, int len) {
		log("Received " + len + " bytes using connection " + netConnection);
		logDbg(paddingIn + new String(messageStream, 0, len) + paddingIn);
		// A message from an end reached before comes on that end's SipConnection.
		SipConnectionInterface sipConnection = _sipConnections.get(netConnection.id());
		if (sipConnection == null)
			sipConnection = new SipConnection(netConnection, this);
		SipPacketizer packetizer = new SipPacketizer();
		packetizer.addMessage(Arrays.copyOf(messageStream, len), sipConnection);
		for (SipMessage message : packetizer) {
			if (message instanceof SipRequest) {
				// A request of a known transaction goes to it; a new one goes to the user agent.
				SipRequest request = (SipRequest) message;
				if (validateRequest(request, sipConnection)) {
					SipServerTransactionInterface serverTransaction = SipTransaction.serverTransaction(request);
					if (serverTransaction != null)
						serverTransaction.onRequest(request, sipConnection);
					else
						_userAgent.onRequestFromNetwork(request, sipConnection);
				}
			} else if (message instanceof SipResponse) {
				SipResponse response = (SipResponse) message;
				if (validateResponse(response)) {
					SipClientTransactionInterface clientTransaction = SipTransaction.clientTransaction(response);
					if (clientTransaction != null)
						clientTransaction.onResponse(response, sipConnection);
					else
						logWrn("No client transaction for response [" + response.startLine() + "]");
				}
			}
		}
	}

	@Override
	public void resetData() {
	}

	@Override
	public Connection getClientConnection(String protocol, String remoteIp, int remotePort) throws ExceptionGeneralNetworkError {
		Connection result = super.getClientConnection(protocol, remoteIp, remotePort);
		// Records the local end of every outgoing connection, so that responses whose Via names it
		// pass validateResponse.
		_localHostPortStrings.add(result.localIp() + ":" + result.localPort());
		return result;
	}

	public SipConnectionInterface createSipConnection(String protocol, String remoteIp, int remotePort) throws ExceptionGeneralNetworkError {
		// The new SipConnection is registered under its own id. onTransportClosed later matches
		// that id against the ids of a closed transport's connections.
		SipConnection result = new SipConnection(getClientConnection(protocol, remoteIp, remotePort), this);
		_sipConnections.put(result.id(), result);
		return result;
	}

	public SipConnectionInterface sipConnection(String remoteHostPort) {
		SipConnectionInterface result = null;
		for (Map.Entry<String, SipConnectionInterface> entry : _sipConnections.entrySet() ) {
			if (entry.getKey().split("-")[1].equals(remoteHostPort)) {
				result = entry.getValue();
				break;
			}
		}
		return result;
	}
	
	protected boolean validateRequest(SipRequest sipRequest, SipConnectionInterface sipConnection)
	{
		String reasonPhrase = null;
		// A missing Max-Forwards is added to the request itself before the checks run, so its
		// absence never causes a rejection.
		if (!sipRequest.hasHeader(SipHeaders.MAX_FORWARDS))
			sipRequest.appendHeader(new SipHeaderMaxForwards());
		// Checks run in a fixed order and only the first failure is reported: the mandatory
		// headers, then Content-Type without Content-Length, then Contact for INVITE.
		if (!(sipRequest.hasHeader(SipHeaders.CALL_ID) &&
			sipRequest.hasHeader(SipHeaders.CSEQ) &&
			sipRequest.hasHeader(SipHeaders.FROM) &&
			sipRequest.hasHeader(SipHeaders.TO) &&
			sipRequest.hasHeader(SipHeaders.VIA)))
			reasonPhrase = "Missing either CALL-ID,CSEQ,FROM,TO or VIA header field";
		else
			if (sipRequest.hasHeader(SipHeaders.CONTENT_TYPE) && sipRequest.headerContentLength() == null)
				reasonPhrase = "Content-Type header is present but Content-Length header is missing";
			else {
				SipMethods method = sipRequest.method();
				switch (method) {
					case INVITE:
						if (!sipRequest.hasHeader(SipHeaders.CONTACT))
							reasonPhrase = "Header CONTACT is missing";
						break;
				}
			}
		// A rejected request has already been answered with a 400 carrying the reason as its
		// phrase, so callers must drop it when false comes back.
		if (reasonPhrase != null) {
			logErr("Received badly constructed request: " + reasonPhrase);
			sipConnection.sendResponse(sipRequest.response(400, reasonPhrase));
			return false;
		}
		else
			return true;
	}

	/**
	 * Unlike validateRequest, a bad response is only logged and never answered.
	 */
	protected boolean validateResponse(SipResponse response)
	{
		String errorMessage = null;
		SipHeaderVia viaHeader = response.headerVia();
		if (!(response.hasHeader(SipHeaders.VIA) && viaHeader != null)) {
			errorMessage = "ERROR: Header VIA is missing";
		}
		else {
			// sent-by must equal a recorded local host:port exactly as a string. A host name or
			// another spelling of the same endpoint is therefore rejected.
			if (!_localHostPortStrings.contains(viaHeader.sentBy()))
				errorMessage = "ERROR: Value of the \"sent-by\" parameter in Via header does not correspond to allowed values";
			else {
				int code = response.statusCode();
				switch (code) {
					// Only a 200 to an INVITE needs Contact. Every other status passes once the
					// Via check succeeds.
					case 200:
						if (response.method() == SipMethods.INVITE && !response.hasHeader(SipHeaders.CONTACT))
							errorMessage = "ERROR: Header CONTACT is missing";
						break;
				}
			}
		}

		if (errorMessage == null)
			return true;
		else {
			logErr(errorMessage);
			return false;
		}
	}

	@Override
	public void onTransportClosed(Transport transport, Exception ex) {
		logDbg("SipNetManager onTransportClosed() " + transport.getTransportId());
		// Only network connections whose id is a key of _sipConnections are treated as SIP
		// connections. The user agent is notified once for each entry removed.
		for (NetConnectionInterface netConnection : transport.getAssociatedConnections()) {
			SipConnectionInterface sipConnection = _sipConnections.get(netConnection.id());
			if (sipConnection != null) {
				_sipConnections.remove(sipConnection.id());
				logWrn("SIP connection have been closed: " + sipConnection);
				_userAgent.onSipConnectionClosed(sipConnection);
			}
		}
	}

	/**
	 * Returns the live set rather than a copy, so later additions show through and any change made
	 * by the caller affects validation.
	 */
	public Collection<String> listeningHosts() {
		return _localHostPortStrings;
	}

	public boolean sendRequest(SipRequest requestToSend, NetConnectionInterface connection) {
		return sendMessage(requestToSend.message(), connection);
	}

	public boolean sendResponse(SipResponse   responseToSend,
                                SipRequest    originalRequest,
								SipConnectionInterface sipConnection) {
		boolean retValue = false;
		try {
			// Reuses the transaction already registered for the original request. Otherwise a new
			// one is created with this manager as its transaction user, and for an INVITE its
			// constructor sends a 100 before this response goes out.
			SipServerTransactionInterface serverTransaction = SipTransaction.serverTransaction(originalRequest);
			if (serverTransaction == null) {
				serverTransaction = new SipServerTransaction(originalRequest, sipConnection, this);
			}
			serverTransaction.sendResponse(responseToSend);
			retValue = true; 
		} catch (SipServerTransactionFailure e) {
			// The caller learns of the failure only through the false return and the log.
			logErr("sendResponse() failed!");
		}
		return retValue;
	}

	public boolean sendResponse(SipResponse responseToSend, NetConnectionInterface connection) {
		log("About to send a response [" + responseToSend.startLine() + "] using connection " + connection);
		boolean retValue = false;
		byte[] responsePayload = responseToSend.message();

		// Without a top Via, the response goes back on the given connection as it is.
		SipHeaderVia topVia = responseToSend.headerVia();
		if ( topVia == null )
			retValue = sendMessage(responsePayload, connection);
		else {
			NetProtocols protocol;
			protocol = topVia.protocol();
			// The received parameter, when present, replaces the Via host as the destination.
			String host = topVia.parameterValue(SipParameters.RECEIVED);
			if ( host==null )
				host = topVia.host();
			int port = topVia.port();
	
			try {
				// Non-UDP responses must reuse the request's connection. If it has closed, nothing
				// new is opened and false is returned.
				if ( !protocol.toString().equals("UDP") ) {
					if (connection.isConnected())
						retValue = sendMessage(responsePayload, connection);
					else
						logWrn("Connection " + connection + " is no longer connected");
				} else {
					if ((protocol == connection.protocol()) && host.equals(connection.remoteIp()) && port == connection.remotePort())
						retValue = sendMessage(responsePayload, connection);
					else {
						// UDP response to an address other than the request's source: open a connection to the Via address
						Connection newConnection = getClientConnection(protocol.toString(), host, port);
						_localHostPortStrings.add(newConnection.localIp() + ":" + newConnection.localPort());
						log("Created new connection " + newConnection.getId());
						retValue = sendMessage(responsePayload, newConnection);
					}
				}
			}
			catch (Exception e) {
				// Any exception raised here, including one from opening the connection, leaves the
				// result false.
				logErr("Failed to establish a new connection");
			}
		}
		return retValue;
	}

	private boolean sendMessage(byte[] messageToSend, NetConnectionInterface connection) {
		boolean retValue;
		// The connection's sendMessage returns 0 for success; any other value counts as a failure.
		if (connection.sendMessage(messageToSend) == 0) {
			logDbg(paddingOut + new String(messageToSend) + paddingOut);
			log("Successfully sent " + messageToSend.length + " bytes using connection " + connection);
			retValue = true;
		}
		else {
			logErr("Failed to send message using connection " + connection);
			retValue = false;
		}
		return retValue;
	}

	@Override
	public void onAckMissed(SipServerTransaction serverTransaction) {
	}

	@Override
	public void onCancel(SipCancelRequest     cancelRequest,
                         SipServerTransaction serverTransaction) {
	}

	@Override
	public void onAck(SipAckRequest     ackRequest,
			          SipServerTransaction serverTransaction) {
	}
	
	/**
	 * All logging goes to the SIP log under the TRANSPORT tag.
	 */
	protected void log(String text) { Log.sip.inf(text, "TRANSPORT"); }
	protected void logDbg(String text) { Log.sip.dbg(text, "TRANSPORT"); }
	protected void logWrn(String text) { Log.sip.wrn(text, "TRANSPORT"); }
	protected void logErr(String text) { Log.sip.err(text, "TRANSPORT"); }
}
