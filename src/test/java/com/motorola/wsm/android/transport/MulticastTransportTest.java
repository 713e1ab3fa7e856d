/*
 * MulticastTransport on loopback: a packet another socket sends to the group reaches the
 * listener with its sender's connection; what the transport sends itself does not come back.
 */
package com.motorola.wsm.android.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.http.HttpResponse;
import org.junit.Test;

import com.zalvidor.service.Device;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MulticastTransportTest {

	@Test
	public void deliversGroupPacketsButNotItsOwn() throws Exception {
		final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// The listener records only onReceivedData, as "remote-ip text", so the queue shows both
		// who sent each packet and what it carried; the other callbacks do nothing.
		TransportListener listener = new TransportListener() {
			public Connection getConnection(Transport transport, String ip, int port) {
				return null;
			}

			public void onReceivedData(Connection connection, byte[] data, int len) {
				received.add(connection.remoteIp() + " " + new String(data, 0, len, StandardCharsets.UTF_8));
			}

			public void onReceivedHttpResponse(Connection connection, HttpResponse resp) {
			}

			public void resetData() {
			}

			public void onTransportTerminated(Transport transport, Exception e) {
			}
		};
		InetAddress group = InetAddress.getByName("239.192.2.9");
		// The transport listens on port 5391 in the group, the same port the peer sends to below.
		MulticastTransport transport = new MulticastTransport("127.0.0.1", 5391, group.getHostAddress(), listener, this);
		MulticastSocket peer = Device.peer();
		try {
			// The test expects 0 back from send; the "own" packet it sends must never show up in
			// the queue.
			assertEquals(0, transport.send("own".getBytes(StandardCharsets.UTF_8)));
			byte[] data = "peer".getBytes(StandardCharsets.UTF_8);
			peer.send(new DatagramPacket(data, data.length, group, 5391));
			assertEquals("127.0.0.2 peer", received.poll(2, TimeUnit.SECONDS));
			// Another 300 ms with nothing queued shows the transport's own "own" packet did not
			// come back to the listener.
			assertNull(received.poll(300, TimeUnit.MILLISECONDS));
		} finally {
			// Runs even when an assertion fails, so neither the peer socket nor the transport
			// outlives the test.
			peer.close();
			transport.halt();
		}
	}
}
