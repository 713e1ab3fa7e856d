/*
 * One-shot timer for the SIP transactions: after the given number of seconds it calls
 * owner.onTimerExpired(id) on its own daemon thread, unless cancel was called first.
 */
package com.motorola.wsm.android.tools;

import java.util.Timer;
import java.util.TimerTask;

import zalvidor.sip.SipTransaction;

public class DTimer {
	private static final Timer timer = new Timer("DTimer", true);
	private final TimerTask task;

	public DTimer(double seconds, final int id, final SipTransaction owner) {
		task = new TimerTask() {
			@Override
			public void run() {
				try {
					owner.onTimerExpired(id);
				} catch (RuntimeException e) {
					Log.sip.pe(e);
				}
			}
		};
		timer.schedule(task, (long) (seconds * 1000));
	}

	public void cancel() {
		task.cancel();
	}
}
