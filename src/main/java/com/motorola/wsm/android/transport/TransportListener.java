/*
 * Receives what a Transport reads: each datagram with the Connection of its sender, and the
 * transport's end.
 */
package com.motorola.wsm.android.transport;

import org.apache.http.HttpResponse;

public interface TransportListener {
	public Connection getConnection(Transport transport, String ip, int port);
	public void onReceivedData(Connection connection, byte[] data, int len);
	public void onReceivedHttpResponse(Connection connection, HttpResponse resp);
	public void resetData();
	public void onTransportTerminated(Transport transport, Exception e);
}
