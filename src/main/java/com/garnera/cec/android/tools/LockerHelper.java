package com.garnera.cec.android.tools;

import java.util.concurrent.Semaphore;

/**
 * Wraps a one-permit semaphore as a lock, with a flag that records whether the last lock call
 * acquired it.
 */
public class LockerHelper {
	    private Semaphore locker = null;
        private volatile boolean state;

        public LockerHelper(){
            locker = new Semaphore(1);
            state = false;
        }

        public void lock(){
            try {
				locker.acquire();
				state = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
				state = false;
			}
        }

        public void unlock(){
            state = false;
                        locker.release();
        }

        public boolean isLocked(){
            return state;
        }
}
