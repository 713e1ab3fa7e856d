/*
 * A thread that handles what its transports deliver, one item at a time in arrival order:
 * onReceivedData and onTransportTerminated queue, and the thread's own loop calls onNewData or
 * onTransportClosed. curThrName names the thread in log lines.
 */
package com.motorola.wsm.android.transport;

import com.motorola.wsm.android.tools.Log;

import org.apache.http.HttpResponse;

import java.util.concurrent.LinkedBlockingQueue;

public abstract class RThread extends Thread implements TransportListener {
	protected Log log;
	protected String curThrName = "RT";
	private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
	private volatile boolean running = true;

	public RThread(Log logObj) {
		log = logObj;
		setDaemon(true);
	}

	/** The curThrName of the calling RThread, or the calling thread's name. */
	public static String getCurThreadName() {
		Thread t = Thread.currentThread();
		return (t instanceof RThread) ? ((RThread) t).curThrName : t.getName();
	}

	public abstract void onNewData(Connection connection, byte[] data, int len);

	public void onNewHttpResponse(Connection connection, HttpResponse resp) {
	}

	public void onTransportClosed(Transport transport, Exception err) {
	}

	public Connection getConnection(Transport transport, String ip, int port) {
		return transport.connection(ip, port);
	}

	public void onReceivedData(Connection connection, byte[] data, int len) {
		queue.add(new Object[] { connection, data, len });
	}

	public void onReceivedHttpResponse(Connection connection, HttpResponse resp) {
		queue.add(new Object[] { connection, resp });
	}

	public void onTransportTerminated(Transport transport, Exception e) {
		queue.add(new Object[] { transport, e });
	}

	public void run() {
		while (running) {
			try {
				Object[] item = queue.take();
				if (item.length == 3)
					onNewData((Connection) item[0], (byte[]) item[1], (Integer) item[2]);
				else if (item[0] instanceof Connection)
					onNewHttpResponse((Connection) item[0], (HttpResponse) item[1]);
				else if (item[0] instanceof Transport)
					onTransportClosed((Transport) item[0], (Exception) item[1]);
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				if (log != null)
					log.pe(e);
			}
		}
	}

	/** Ends the thread; items still queued are dropped. */
	public void halt() {
		running = false;
		interrupt();
	}
}
