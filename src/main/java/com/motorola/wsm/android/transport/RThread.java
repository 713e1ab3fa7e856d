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
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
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
		queue.add(() -> onNewData(connection, data, len));
	}

	public void onReceivedHttpResponse(Connection connection, HttpResponse resp) {
		queue.add(() -> onNewHttpResponse(connection, resp));
	}

	public void onTransportTerminated(Transport transport, Exception e) {
		queue.add(() -> onTransportClosed(transport, e));
	}

	public void run() {
		while (running) {
			try {
				queue.take().run();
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
