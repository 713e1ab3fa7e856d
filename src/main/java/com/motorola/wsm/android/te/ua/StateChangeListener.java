/*
 * Callback that receives each new TEState; CoexistanceObserver implements it.
 */
package com.motorola.wsm.android.te.ua;

public interface StateChangeListener {
	void onStateChange(TEState state);
}
