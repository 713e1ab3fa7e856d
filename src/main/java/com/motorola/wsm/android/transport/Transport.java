/*
 * A UDP socket with a reader thread of its own. Each datagram goes to the listener with the
 * Connection of its sender; connections to one remote host:port share the socket and are kept
 * until halt. A read failure that halt did not cause ends the transport and is reported through
 * onTransportTerminated.
 */
package com.motorola.wsm.android.transport;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class Transport implements Runnable {
	protected final DatagramSocket socket;
	protected final TransportListener listener;
	protected final String transportId;
	private final String localIp;
	private final int localPort;
	private final LinkedHashMap<String, Connection> connections = new LinkedHashMap<String, Connection>();
	private volatile boolean running = true;

	public Transport(DatagramSocket socket, TransportListener listener) {
		this(socket, listener, true);
	}

	/** With startReader false, the subclass calls startReader once it is ready to receive. */
	protected Transport(DatagramSocket socket, TransportListener listener, boolean startReader) {
		this.socket = socket;
		this.listener = listener;
		localIp = socket.getLocalAddress().getHostAddress();
		localPort = socket.getLocalPort();
		transportId = "UDP-" + localIp + ":" + localPort;
		if (startReader)
			startReader();
	}

	protected void startReader() {
		Thread reader = new Thread(this, transportId);
		reader.setDaemon(true);
		reader.start();
	}

	/** Whether a received datagram goes to the listener: all do here. */
	protected boolean accept(DatagramPacket packet) {
		return true;
	}

	/** Drops the connections made so far; a sender's next datagram makes it anew. */
	protected void forgetConnections() {
		synchronized (connections) {
			connections.clear();
		}
	}

	public String getTransportId() {
		return transportId;
	}

	public String localIp() {
		return localIp;
	}

	public int localPort() {
		return localPort;
	}

	public boolean isRunning() {
		return running;
	}

	public Collection<Connection> getAssociatedConnections() {
		synchronized (connections) {
			return new ArrayList<Connection>(connections.values());
		}
	}

	/** The connection to remoteIp:remotePort over this socket, made on first use. */
	public Connection connection(String remoteIp, int remotePort) {
		synchronized (connections) {
			String key = remoteIp + ":" + remotePort;
			Connection c = connections.get(key);
			if (c == null) {
				c = new Connection(this, remoteIp, remotePort);
				connections.put(key, c);
			}
			return c;
		}
	}

	/** Sends data to the connection's remote end; 0 on success, -1 on failure. */
	public int send(Connection connection, byte[] data) {
		try {
			socket.send(new DatagramPacket(data, data.length,
					java.net.InetAddress.getByName(connection.remoteIp()), connection.remotePort()));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public void run() {
		byte[] buf = new byte[65536];
		while (running) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				if (!accept(packet))
					continue;
				byte[] data = new byte[packet.getLength()];
				System.arraycopy(buf, 0, data, 0, data.length);
				Connection c = connection(packet.getAddress().getHostAddress(), packet.getPort());
				listener.onReceivedData(c, data, data.length);
			} catch (Exception e) {
				if (running) {
					running = false;
					socket.close();
					listener.onTransportTerminated(this, e);
				}
			}
		}
	}

	public void halt() {
		running = false;
		socket.close();
	}
}
