/*
 * An RThread that owns listening transports. createServerTransport opens a UDP socket on
 * "UDP:host:port" whose datagrams come to this thread; getClientConnection gives a connection to a
 * remote end over the first listening socket, so UDP client connections share it. Only UDP is
 * carried; the certificate file name of the TLS constructor is not used.
 */
package com.motorola.wsm.android.transport;

import com.motorola.wsm.android.exception.ExceptionGeneralNetworkError;
import com.motorola.wsm.android.tools.Log;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public abstract class ServerThread extends RThread {
	private final ArrayList<Transport> transports = new ArrayList<Transport>();

	public ServerThread(Log logObj) {
		super(logObj);
	}

	public ServerThread(String cert_fname, Log logObj) {
		super(logObj);
	}

	/** Listens on "UDP:host:port". */
	public Transport createServerTransport(String address) throws ExceptionGeneralNetworkError {
		String[] parts = address.split(":", 2);
		int colon = parts.length == 2 ? parts[1].lastIndexOf(':') : -1;
		if (colon < 0 || !parts[0].equalsIgnoreCase(NetProtocols.UDP.name()))
			throw new ExceptionGeneralNetworkError("Unsupported listening address " + address);
		try {
			DatagramSocket socket = new DatagramSocket(new InetSocketAddress(parts[1].substring(0, colon),
					Integer.parseInt(parts[1].substring(colon + 1))));
			Transport transport = new Transport(socket, this);
			synchronized (transports) {
				transports.add(transport);
			}
			return transport;
		} catch (Exception e) {
			throw new ExceptionGeneralNetworkError("Cannot listen on " + address + ": " + e.getMessage());
		}
	}

	public Connection getClientConnection(String protocol, String remoteIp, int remotePort) throws ExceptionGeneralNetworkError {
		if (!NetProtocols.UDP.name().equalsIgnoreCase(protocol))
			throw new ExceptionGeneralNetworkError("Unsupported protocol " + protocol);
		synchronized (transports) {
			for (Transport transport : transports)
				if (transport.isRunning())
					return getConnection(transport, remoteIp, remotePort);
		}
		throw new ExceptionGeneralNetworkError("No open UDP transport to reach " + remoteIp + ":" + remotePort);
	}

	/** Closes the listening transports and ends the thread. */
	public void halt() {
		synchronized (transports) {
			for (Transport transport : transports)
				transport.halt();
			transports.clear();
		}
		super.halt();
	}
}
