/*
 * Events posted to the TE state machine; like TEChannelEvent, each constant carries one shared
 * data slot, which postEvent reads at the moment the event is posted.
 */
package com.motorola.wsm.android.te.ua;

public enum TEStateEvent {
	START,
	STOP,
	ENABLE,
	DISABLE,
	WIFI_STATE_CHANGED,
	VOICECALL_COEXIST,
	MUTE,
	PROFILE_SWITCH_REQUEST,
	ALTERNATIVE_CHANNEL_SWITCH_REQUEST,
	CONFIGURATION_XML_CHANGED,
	GC_KEY_PRESSED,
	GC_KEY_RELEASED,
	PC_KEY_PRESSED,
	PC_KEY_RELEASED,
	GC_CALL_RECEIVED,
	GC_CALL_RECEIVE_END,
	PC_CALL_STATE,
	PC_PEER_TALKING,
	TIMER_EXPIRED;

	Object data;

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
