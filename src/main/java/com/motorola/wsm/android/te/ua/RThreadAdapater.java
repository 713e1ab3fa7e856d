/*
 * Gives RThread a concrete subclass whose thread is named "Private User Agent" and whose transport
 * callbacks are all empty. Data, HTTP responses and transport closures delivered to it are
 * therefore dropped, and resetData does nothing. The Log is passed to RThread and also kept in
 * teLog.
 */
package com.motorola.wsm.android.te.ua;

import com.motorola.wsm.android.tools.Log;
import com.motorola.wsm.android.transport.Connection;
import com.motorola.wsm.android.transport.RThread;
import com.motorola.wsm.android.transport.Transport;

import org.apache.http.HttpResponse;

public class RThreadAdapater extends RThread {
	Log teLog;
	public RThreadAdapater(Log teLog) {
		super(teLog);
		setName("Private User Agent"); 
		this.teLog = teLog;
	}

	
	@Override 
	public void onReceivedData(Connection connection, byte[] data, int len) {}	
	@Override 
	public void onReceivedHttpResponse(Connection connection, HttpResponse resp){}
	@Override 
	public void onNewData(Connection connection, byte[] data, int len)  {}
	@Override 
	public void onNewHttpResponse(Connection connection, HttpResponse resp) {}	
	@Override 
	public void onTransportClosed(Transport connection, Exception err) {}
	@Override 
	public void resetData()     {} 
	
}
