/*
 * Call start and end events posted by TEChannel; each constant carries one shared data slot.
 */
package com.zalvidor.channels;

public enum TEChannelEvent {
	INCOMING_CALL_START,
	INCOMING_CALL_END;
	
	Object data;
	
	public void setData(Object data) {
		this.data = data;
	}
	
	public Object getData() {
		return data;
	}
	
	
}
