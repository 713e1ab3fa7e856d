/*
 * A SIP connection: a transport Connection and the SipNetManager that writes SIP messages onto it.
 * Its id, endpoints and protocol are those of the Connection.
 */
package com.motorola.wsm.android.transport;

import zalvidor.interfaces.SipConnectionInterface;
import zalvidor.sip.SipNetManager;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;

public class SipConnection implements SipConnectionInterface {
	private final Connection _connection;
	private final SipNetManager _netManager;

	public SipConnection(Connection connection, SipNetManager netManager) {
		_connection = connection;
		_netManager = netManager;
	}

	public String id() {
		return _connection.id();
	}

	public NetProtocols protocol() {
		return _connection.protocol();
	}

	public String localIp() {
		return _connection.localIp();
	}

	public int localPort() {
		return _connection.localPort();
	}

	public String remoteIp() {
		return _connection.remoteIp();
	}

	public int remotePort() {
		return _connection.remotePort();
	}

	public String remoteHostPort() {
		return _connection.remoteHostPort();
	}

	public String localHostPort() {
		return localIp() + ":" + localPort();
	}

	public boolean isConnected() {
		return _connection.isConnected();
	}

	public void close() {
		_connection.halt();
	}

	public boolean sendRequest(SipRequest sipRequest) {
		return _netManager.sendRequest(sipRequest, _connection);
	}

	/** Sends the response as it is, routed by its top Via. */
	public boolean sendResponse(SipResponse sipResponse) {
		return _netManager.sendResponse(sipResponse, _connection);
	}

	/** Sends the response through the server transaction of sipRequest, made if there is none. */
	public boolean sendResponse(SipResponse sipResponse, SipRequest sipRequest) {
		return _netManager.sendResponse(sipResponse, sipRequest, this);
	}

	public String toString() {
		return id();
	}
}
