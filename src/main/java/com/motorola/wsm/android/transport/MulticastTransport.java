/*
 * A Transport over a multicast socket: bound to the wildcard address at the channel's port with
 * address reuse, joined to the group on the network interface of the local host, and sending to
 * the group on that interface (TTL 0 when the local host is a loopback address, so nothing leaves
 * the machine). Datagrams this socket sent itself come back over the multicast loop and are
 * dropped: packets that the device itself sent are not played back to it.
 */
package com.motorola.wsm.android.transport;

import com.motorola.wsm.android.tools.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

public class MulticastTransport extends Transport {
	private final InetAddress localAddress;
	private final InetSocketAddress groupAddress;
	private final NetworkInterface netInterface;
	private final Object owner;

	public MulticastTransport(String localHost, int port, String group, TransportListener listener, Object owner) throws IOException {
		super(openSocket(port), listener, false);
		this.owner = owner;
		MulticastSocket ms = (MulticastSocket) socket;
		try {
			localAddress = InetAddress.getByName(localHost);
			netInterface = NetworkInterface.getByInetAddress(localAddress);
			groupAddress = new InetSocketAddress(InetAddress.getByName(group), port);
			ms.setNetworkInterface(netInterface);
			if (localAddress.isLoopbackAddress())
				ms.setTimeToLive(0);
			ms.joinGroup(groupAddress, netInterface);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		Log.te.dbg2(Log.Module.CHL.name(), "Multicast transport " + transportId + " joined " + groupAddress + " on " + localHost + " for " + owner);
		startReader();
	}

	private static MulticastSocket openSocket(int port) throws IOException {
		MulticastSocket ms = new MulticastSocket(null);
		ms.setReuseAddress(true);
		ms.bind(new InetSocketAddress(port));
		return ms;
	}

	/** Drops what this socket sent itself: sender is the local host at this socket's port. */
	protected boolean accept(DatagramPacket packet) {
		return !(packet.getPort() == localPort() && localAddress.equals(packet.getAddress()));
	}

	/** Sends data to the group; 0 on success, -1 on failure. */
	public int send(byte[] data) {
		return send(data, data.length);
	}

	/** Sends the first len bytes of data to the group; 0 on success, -1 on failure. */
	public int send(byte[] data, int len) {
		try {
			socket.send(new DatagramPacket(data, len, groupAddress));
			return 0;
		} catch (Exception e) {
			Log.te.pe(e);
			return -1;
		}
	}

	/** Forgets the senders of the call that ended. */
	public void resetCallData() {
		forgetConnections();
	}

	/** Leaves the group and closes the socket. */
	public void halt() {
		try {
			((MulticastSocket) socket).leaveGroup(groupAddress, netInterface);
		} catch (Exception e) {
			Log.te.dbg2(Log.Module.CHL.name(), "Leaving " + groupAddress + " for " + owner + ": " + e);
		}
		super.halt();
	}
}
