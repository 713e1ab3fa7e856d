/*
 * A UDP socket for media, with the address it is reached at from outside. No STUN server is
 * configured, so the external address is the local one it is bound to. isAndroid is set when
 * running on the device.
 */
package com.motorola.wsm.android.transport;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class StunSocket {
	public static boolean isAndroid = false;

	private final DatagramSocket udpSocket;
	private final String extIp;

	/** Binds localIp:localPort; port 0 takes a free port. */
	public StunSocket(String localIp, int localPort) throws SocketException {
		udpSocket = new DatagramSocket(new InetSocketAddress(localIp, localPort));
		extIp = localIp;
	}

	public DatagramSocket getUdpSocket() {
		return udpSocket;
	}

	public String getExtIp() {
		return extIp;
	}

	public int getExtPort() {
		return udpSocket.getLocalPort();
	}
}
