/*
 * The states of the TE state machine; getCurrentState gives the one it is in (null before start).
 */
package com.motorola.wsm.android.te.ua;

public enum TEState {
	CLIENT_DISABLED,
	DISABLED,
	NOWIFI,
	IDLE,
	GC_IDLE,
	GC_SENDING,
	GC_LISTENONLY_RECEIVING,
	GC_REPLYABLE_RECEIVING,
	PC_INITIATING,
	PC_SENDING,
	PC_RECEIVING,
	PC_IDLE;

	private static volatile TEState currentState = null;

	public static TEState getCurrentState() {
		return currentState;
	}

	static void setCurrentState(TEState state) {
		currentState = state;
	}
}
