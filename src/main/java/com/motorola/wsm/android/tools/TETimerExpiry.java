/*
 * Called when a TETimer runs out, with the id the timer was created with.
 */
package com.motorola.wsm.android.tools;

public interface TETimerExpiry {

	/** Names the state machine's timers. */
	enum TETimerID { GC_HANG, PC_HANG, GC_FLOOR_HOLD, PC_FLOOR_HOLD, MUTE_EXIT, ALTERNATIVE_CHANNEL }

	void onTimerExpiry(TETimerID id);
}
