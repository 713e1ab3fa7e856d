/*
 * One remote end reached over a Transport's socket. Its id reads
 * PROTO-remoteHost:port-localHost:port.
 */
package com.motorola.wsm.android.transport;

import zalvidor.interfaces.NetConnectionInterface;

/**
 * Local address, liveness and sending all come from the shared Transport, so every connection over
 * one socket reports the same local end and state.
 */
public class Connection implements NetConnectionInterface {
	private final Transport transport;
	private final String remoteIp;
	private final int remotePort;

	public Connection(Transport transport, String remoteIp, int remotePort) {
		this.transport = transport;
		this.remoteIp = remoteIp;
		this.remotePort = remotePort;
	}

	public String id() {
		return protocolName() + "-" + remoteHostPort() + "-" + localIp() + ":" + localPort();
	}

	public String getId() {
		return id();
	}

	public NetProtocols protocol() {
		// Fixed to UDP whatever the transport, since Transport only carries datagrams.
		return NetProtocols.UDP;
	}

	public String protocolName() {
		return protocol().name();
	}

	public String localIp() {
		return transport.localIp();
	}

	public int localPort() {
		return transport.localPort();
	}

	public String remoteIp() {
		return remoteIp;
	}

	public int remotePort() {
		return remotePort;
	}

	public String remoteHostPort() {
		return remoteIp + ":" + remotePort;
	}

	public boolean isConnected() {
		// True until the transport halts or its reader fails, whatever the remote end does.
		return transport.isRunning();
	}

	/** The socket is shared with the transport's other connections, so it stays open. */
	public void halt() {
	}

	public int sendMessage(byte[] message) {
		// Returns 0 once the socket takes the datagram, and -1 on any failure, including a
		// remoteIp that cannot be resolved.
		return transport.send(this, message);
	}

	public Transport netTransport() {
		return transport;
	}

	public String toString() {
		return id();
	}
}
