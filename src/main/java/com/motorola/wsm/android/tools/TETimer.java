/*
 * One-shot timer of the state machine and the key observer. scheduleTimer replaces any pending
 * expiry; stopTimer drops it.
 */
package com.motorola.wsm.android.tools;

import java.util.Timer;
import java.util.TimerTask;

public class TETimer {
	private static final Timer timer = new Timer("TETimer", true);
	private final TETimerExpiry.TETimerID id;
	private TimerTask task;

	public TETimer(TETimerExpiry.TETimerID id) {
		this.id = id;
	}

	public synchronized void scheduleTimer(long ms, final TETimerExpiry expiry) {
		stopTimer();
		task = new TimerTask() {
			@Override
			public void run() {
				synchronized (TETimer.this) {
					if (task != this)
						return;
					task = null;
				}
				try {
					expiry.onTimerExpiry(id);
				} catch (RuntimeException e) {
					Log.te.pe(e);
				}
			}
		};
		timer.schedule(task, ms);
	}

	public synchronized void stopTimer() {
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
}
