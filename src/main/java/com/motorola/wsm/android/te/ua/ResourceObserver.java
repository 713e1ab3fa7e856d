/*
 * Start and stop contract shared by the network, SD card and coexistence observers.
 */
package com.motorola.wsm.android.te.ua;

import android.content.Context;

public interface ResourceObserver {
	public void startObserver(Context context);
	public void stopObserver(Object... objects);
}
